package com.telravio.cloud.saas.filter;

import com.telravio.cloud.saas.TelravioSaasException;
import com.telravio.cloud.saas.ISamlRequestGenerator;
import com.telravio.cloud.saas.SamlPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * This abstract class can be use to create the filter to filter the logged in user
 * Call doFilter method always. If the user already login, call the chain.doFilter(). If not, go to the SAML login page.
 *
 */
public abstract class AbstractSamlFilter implements Filter
{

    /**
     * Set by init from loginformtemplate.xhtml. It is a String.format template whose three %s
     * take, in order, the IdP post URL, the SAMLRequest and the RelayState. It is null until init
     * runs, and String.format then throws NullPointerException, so a subclass that overrides init
     * must call super.init.
     */
    protected String responseHtmlFormTemplate;

    /**
     * Return the SamlRequestGenerator with the correct parameter.
     */
    protected abstract ISamlRequestGenerator getSamlRequestGenerator();



    /**
     * If the user is not login, redirect to the Telravio Cloud using SAML2. 
     * Call the getSamlRequestGenerator() and getIdpHttpPostUrl() when necessary
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hresp = ( HttpServletResponse)response;

        SamlPrincipal principal= SamlPrincipal.getPrincipal(hreq);

        if(principal != null) {
            //If the user is already logged in, wrap the request so it exposes the SAML principal
            // and pass the filter chain
            request = new HttpServletRequestWrapper(hreq) {
                @Override
                public String getAuthType() {
                    return "SAML";
                }
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }

            };

            chain.doFilter(request, response);
        } else {
            // this user is not login. Go to the telravio to start the login process

            // Get the request URI and the query string, if any, so it can be returned to the application
            // after a successful login
            ServletOutputStream os = hresp.getOutputStream();
            // The RelayState is the path and query only, e.g. "/app/page?x=1&y=2". The login
            // servlet redirects back only to such local paths.
            String redirectUrl = hreq.getRequestURI();
            String queryString = hreq.getQueryString();
            if(queryString != null && ! queryString.isEmpty()) {
                redirectUrl += "?"+ queryString;
            }

            String samlRequest;
            try
            {
                // A new request is generated on every unauthenticated hit. A TelravioSaasException
                // becomes a ServletException.
                samlRequest = getSamlRequestGenerator().generateRequest();
            }
            catch(TelravioSaasException e)
            {
                throw new ServletException(e);
            }
            // encodeURL may add ";jsessionid=ID" to the path while the container cannot yet tell
            // whether the browser keeps cookies, giving "/app/page;jsessionid=ID?x=1&y=2".
            os.print(generateForm(samlRequest,  hresp.encodeURL(redirectUrl)));
            os.close();
            hresp.setStatus(HttpServletResponse.SC_OK);
        }
    }

    /**
     * Return the Url of the telravio http post bindings so it can used to generate the form call this url with the
     * samlRequest and relayState parameter.
     * The samlRequest is already generate by calling the getSamlRequestGenerator()
     * The relayState parameter, if specified, should be the url that return after the successful login.
     */
    protected abstract String getIdpHttpPostUrl();
 

    protected String generateForm(String samlRequest, String relayState) {
        // getIdpHttpPostUrl is called each time a form is built.
        return String.format(responseHtmlFormTemplate, getIdpHttpPostUrl(), samlRequest, escapeXml(relayState));
    }

    /**
     * Escape a value for an attribute of the XHTML form, so the request URL stays text.
     */
    private static String escapeXml(String value) {
        // The form is XHTML, so a bare "&" would make it malformed: "?x=1&y=2" is written
        // "?x=1&amp;y=2". The quote is escaped because the value sits inside a double-quoted
        // attribute.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void destroy()
    { 
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // Read once per filter instance, from the class path.
        InputStream is = AbstractSamlFilter.class.getResourceAsStream("/com/telravio/cloud/saas/loginformtemplate.xhtml");
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte buffer[]  = new byte[256];
            int read;
            while((read = is.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new ServletException(e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if(baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        responseHtmlFormTemplate = new String(baos.toByteArray());
    }

}
