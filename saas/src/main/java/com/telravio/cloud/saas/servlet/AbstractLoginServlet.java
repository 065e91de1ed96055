package com.telravio.cloud.saas.servlet;

import com.telravio.cloud.saas.TelravioSaasException;
import com.telravio.cloud.saas.ISamlResponseValidator;
import com.telravio.cloud.saas.SamlPrincipal;
import com.telravio.cloud.saas.SamlResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is responsible for receiving the SAML 2 response from Telravio after a successful login. 
 *
 */
public abstract class AbstractLoginServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final String HTTP_PARAM_RELAY_STATE = "RelayState";
    private static final String HTTP_PARAM_SAML_RESPONSE = "SAMLResponse";

    protected final Logger log; 

    public AbstractLoginServlet()
    {
        log = LoggerFactory.getLogger(getClass());
    }
 
    /**
     * Return the validator used to validate the SAML response.
     */
    protected abstract ISamlResponseValidator getValidator();


    /**
     * If the relayState parameter is not specified. Return the default url where the user should be redirected once login.
     */
    protected abstract String  getDefaultHomepage();

    @Override
    protected void doPost(HttpServletRequest hreq, HttpServletResponse hresp) throws ServletException, IOException
    {

        // If the user is already signed in, any posted SAMLResponse is not read, and only the
        // RelayState decides the redirect.
        SamlPrincipal principal = SamlPrincipal.getPrincipal(hreq);
        if(principal != null) {
            log.debug("The user is already login.");
        } else {
            String samlResponse64 = hreq.getParameter(HTTP_PARAM_SAML_RESPONSE);

            if(samlResponse64 != null) { 
                try {
                    // A response that fails validation with TelravioSaasException is only logged
                    // and leaves principal null, which ends in 401 below. Other exceptions pass
                    // out of doPost.
                    SamlResponse result = getValidator().processSamlResponse(samlResponse64);
                    principal = new SamlPrincipal(result);
                    // A new session ID once signed in, so an ID known before the login is of no use
                    hreq.changeSessionId();
                    principal.setPrincipal(hreq);
                } catch(TelravioSaasException e) {
                    log.warn("", e);
                }
            }
        }


        if(principal != null) {
            // the user is indeed login.  
            log.debug("user is login as '"+ principal.getName()+"'");
            

            // Get the RelayState from the http request parameter if specified. The RelayState is a Url that was passed originaly 
            // by the redirect filter if the user was access a resource that was not autorize.
            String redirectUrl =  hreq.getParameter(HTTP_PARAM_RELAY_STATE); 

            // A missing or non-local RelayState falls back to the default homepage rather than
            // failing, since the user is signed in either way.
            if(redirectUrl == null) {
                log.warn("RelayState is missing in the http request parameter. Will redirect to default home page. ");
                redirectUrl = getDefaultHomepage();
            } else if(!isLocalPath(redirectUrl)) {
                log.warn("RelayState is not a path on this server. Will redirect to default home page. ");
                redirectUrl = getDefaultHomepage();
            }
            hresp.sendRedirect(redirectUrl);
        } else {
            log.debug("Fail to login "+ hreq.getRemoteAddr());
            hresp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * True only for a path on this server. "//host/x" is protocol-relative, and browsers read "/\"
     * like "//", so both would leave the site.
     */
    private static boolean isLocalPath(String url) {
        if(!url.startsWith("/") || url.startsWith("//") || url.startsWith("/\\")) {
            return false;
        }
        // Control characters are refused too, because browsers drop tab and newline from URLs,
        // which could turn "/\t/host" into "//host".
        for(int i = 0; i < url.length(); i++) {
            if(Character.isISOControl(url.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
