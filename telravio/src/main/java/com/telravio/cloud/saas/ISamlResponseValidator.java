package com.telravio.cloud.saas;

/**
 * This is to validate a SAML Response from IDP(Identity Provider).
 */
public interface ISamlResponseValidator {
    /**
     * @param response the base64 string representation of SAML Response from IDP(Identity Provider).
     * @return The info extracted from the {@link SamlResponse}
     */
    SamlResponse processSamlResponse(String response) throws ValidationException, StatusException, TelravioSaasException;

    /**
     * @param responseXml the XML string representation of SAML Response from IDP(Identity Provider).
     * @return The info extracted from the {@link SamlResponse}
     */
    SamlResponse processSamlResponseXml(String responseXml) throws ValidationException, StatusException, TelravioSaasException;
}
