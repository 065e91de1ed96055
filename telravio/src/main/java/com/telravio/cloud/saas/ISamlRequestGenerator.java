package com.telravio.cloud.saas;

/**
 * This is to generate a SAML Request.
 */
public interface ISamlRequestGenerator {
    /**
     * Generate a base64 string representation of SAML Request, to send to the IDP(Identity Provider)
     *
     * @return base64 string representation of SAML Request.
     */
    String generateRequest() throws TelravioSaasException;

    /**
     * Generate a XML string representation of SAML Request, to send to the IDP
     *
     * @return XML string representation of SAML Request
     */

    String generateRequestXml() throws TelravioSaasException;
}
