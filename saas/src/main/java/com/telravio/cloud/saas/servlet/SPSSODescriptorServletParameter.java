package com.telravio.cloud.saas.servlet;

/**
 * Constant Parameter used
 *
 */
interface SPSSODescriptorServletParameter
{
    // Uniue ID of the service provider
    String ENTITY_ID = "entityID";

    // Url containing the X509 certificate
    String SIGNING_CERT = "signingCertURL";

    /**
     * Name of the parameter holding the HTTP-POST endpoint URL.
     */
    String POST_URL = "httpPostUrl";
}
