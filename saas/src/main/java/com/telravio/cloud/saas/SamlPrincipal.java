package com.telravio.cloud.saas;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Object that represent user that already login into the application using SAML.
 */
public class SamlPrincipal implements Principal
{
    private static final String SESSION_SAML_PRINCIPAL = "saml-principal";
    private SamlResponse response;
    private String username;

    /**
     * The name is copied from the response's NameID once; a null response throws here.
     */
    public SamlPrincipal(SamlResponse response)
    {
        this.response =  response;
        this.username = response.getNameid();
    }

    /**
     * return the user id
     */
    @Override
    public String getName() {
        return username;
    }


    /**
     * return the SamlResponse so the application can retrieve additional attribute if needed.
     */
    public SamlResponse getResponse() {
        return response;
    }


    /**
     * Put this object to the http session in the attribute SESSION_SAML_PRINCIPAL
     */
    public void setPrincipal(HttpServletRequest hreq) {
        // getSession() creates a session when none exists, so the principal outlives this request.
        hreq.getSession().setAttribute(SESSION_SAML_PRINCIPAL, this);
    }

    /**
     * Get the SamlPrincipal stored in the http session in the attribute SESSION_SAML_PRINCIPAL.
     * If it doesn't exist or if it is not a SamlPrincipal object, return null
     *
     */
    public static SamlPrincipal getPrincipal(HttpServletRequest hreq) {
        SamlPrincipal principal = null;
        // This also creates an empty session when none exists; null comes back for an absent or
        // other-typed attribute.
        Object sessionObject = hreq.getSession().getAttribute(SESSION_SAML_PRINCIPAL);
        if(sessionObject != null && sessionObject instanceof SamlPrincipal) {
            principal = (SamlPrincipal)sessionObject;
        }
        return principal;
    }

    /**
     * remove the SESSION_SAML_PRINCIPAL from the http session.
     */
    public static void removePrincipal (HttpServletRequest hreq) {
        // Also opens a new session if none exists.
        hreq.getSession().removeAttribute(SESSION_SAML_PRINCIPAL);
    }
}
