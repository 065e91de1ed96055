/*
 * Runs end-to-end checks of the SAML library against a cloud server started by CloudStub and an
 * app server, both on free ports, started once in start and stopped in stop. start downloads the
 * IdP metadata through TelravioSaasService and builds the factory shared by the app's filter and
 * login servlet. It also writes the factory's certificate to a temporary file for the signed
 * metadata servlet and records the filter's FilterConfig for the wrapper test. Browser sends
 * requests by hand and follows no redirects, so tests can check status codes, Location headers and
 * the session cookie between steps. field pulls form values out of the HTML that either server
 * returns.
 */
package com.telravio.cloud.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telravio.cloud.saas.filter.AbstractSamlFilter;
import com.telravio.cloud.saas.filter.FilterConfigWrapper;
import com.telravio.cloud.saas.internal.OpenSamlUtil;
import com.telravio.cloud.saas.servlet.AbstractLoginServlet;
import com.telravio.cloud.saas.servlet.SPSSODescriptorServlet;
import com.telravio.cloud.saas.servlet.ServletConfigWrapper;
import com.telravio.cloud.stub.CloudStub;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.security.credential.UsageType;

/**
 * Sign-in, sign-out, metadata and init parameters in Jetty, with the filter and the login servlet
 * subclassed as a web application does it, signing in at the stand-in cloud as a browser does.
 */
public class SamlWebTest {
    /**
     * Passed as both factory arguments; signInAtCloud checks that the AuthnRequest's issuer equals
     * it.
     */
    static final String SP = "https://sp.example/";
    static Server cloud;
    static Server app;
    static String appUrl;
    static TelravioSamlFactory factory;
    static ServletContextHandler context;
    static ServletHolder metadataServlet;
    static ServletHolder metadataServletWithoutEntityId;
    /**
     * Set inside the filter's init override, so it holds a value only after Jetty has initialized
     * the filter.
     */
    static FilterConfig filterConfig;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for a free port; port reads back the one actually bound.
        cloud = CloudStub.start(0);
        TelravioSaasService service = new TelravioSaasService("https://localhost:" + port(cloud), "acme", "alice",
                "alice-secret".toCharArray());
        // Only the metadata string is needed afterwards, so the service is closed straight after
        // this call.
        factory = new TelravioSamlFactory(service.getSAMLMetadataForApp("demo"), SP, SP);
        service.close();

        File cert = File.createTempFile("sp-signing", ".cer");
        cert.deleteOnExit();
        // getEncoded writes the certificate in DER form; its file URI becomes signingCertURL
        // below, and the metadata test compares what the servlet publishes with this same
        // certificate.
        Files.write(cert.toPath(), factory.getCertificate().getEncoded());

        app = new Server(0);
        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // A context-wide init parameter, read back through ServletContextConfigWrapper in the last
        // test.
        context.setInitParameter("flag", "true");
        FilterHolder filter = new FilterHolder(new AbstractSamlFilter() {
            @Override
            public void init(FilterConfig config) throws ServletException {
                // super.init runs first so the filter is fully set up before its config is kept
                // for the test.
                super.init(config);
                filterConfig = config;
            }

            @Override
            protected ISamlRequestGenerator getSamlRequestGenerator() {
                return factory.getRequestGenerator();
            }

            @Override
            protected String getIdpHttpPostUrl() {
                return factory.getIdpPostUrl();
            }
        });
        // A filter init parameter, later parsed as the integer 7 by FilterConfigWrapper.
        filter.setInitParameter("count", "7");
        context.addFilter(filter, "/app/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if ("/logout".equals(req.getPathInfo())) {
                    SamlPrincipal.removePrincipal(req);
                }
                // Writes the principal's name, a space and the auth type, e.g. the user followed
                // by " SAML". On /logout this still runs after removePrincipal, and the test
                // expects the signed-in name there, so removal shows only from the next request.
                resp.getWriter().write(req.getUserPrincipal().getName() + " " + req.getAuthType());
            }
        }), "/app/*");
        context.addServlet(new ServletHolder(new AbstractLoginServlet() {
            @Override
            protected ISamlResponseValidator getValidator() {
                return factory.getResponseValidator();
            }

            @Override
            protected String getDefaultHomepage() {
                // Used when RelayState is missing or points to another host, as the second test
                // checks.
                return "/app/home";
            }
        }), "/acs");
        // Three metadata servlets: one with a signing certificate, one with only an entityID, and
        // one without entityID, whose init the third test expects to fail.
        metadataServlet = context.addServlet(SPSSODescriptorServlet.class, "/metadata");
        metadataServlet.setInitParameter("entityID", "sp-entity");
        metadataServlet.setInitParameter("httpPostUrl", "http://sp.example/acs");
        metadataServlet.setInitParameter("signingCertURL", cert.toURI().toString());
        context.addServlet(SPSSODescriptorServlet.class, "/metadata-unsigned").setInitParameter("entityID", "sp2");
        metadataServletWithoutEntityId = context.addServlet(SPSSODescriptorServlet.class, "/metadata-bad");
        app.setHandler(context);
        app.start();
        // Browser compares URLs with this prefix to decide whether to send and store the app's
        // cookie.
        appUrl = "http://localhost:" + port(app);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        cloud.stop();
    }

    static int port(Server server) {
        // Reads the first connector's bound port, which is how the free ports chosen by port 0 are
        // found.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A browser: keeps the app's session cookie, follows no redirect. */
    static class Browser {
        /**
         * Holds only the "NAME=value" part of the app's last Set-Cookie. Cookies from the cloud
         * are never stored or sent.
         */
        String cookie;
        HttpURLConnection last;

        /**
         * formFields are name and value pairs; only values are URL-encoded, e.g. "SAMLRequest", "a
         * b", "RelayState", "/x" gives "SAMLRequest=a+b&RelayState=%2Fx". Writing a body makes
         * HttpURLConnection send a POST instead of a GET.
         */
        String send(String url, String... formFields) throws IOException {
            last = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the caller can read the status and Location of each
            // step from last.
            last.setInstanceFollowRedirects(false);
            if (cookie != null && url.startsWith(appUrl)) {
                last.setRequestProperty("Cookie", cookie);
            }
            if (formFields.length > 0) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < formFields.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(formFields[i]).append('=')
                            .append(URLEncoder.encode(formFields[i + 1], "UTF-8"));
                }
                last.setDoOutput(true);
                last.getOutputStream().write(form.toString().getBytes("UTF-8"));
            }
            if (url.startsWith(appUrl) && last.getHeaderField("Set-Cookie") != null) {
                // split(";")[0] drops attributes such as Path, e.g. "JSESSIONID=abc; Path=/" keeps
                // "JSESSIONID=abc".
                cookie = last.getHeaderField("Set-Cookie").split(";")[0];
            }
            // For error statuses getInputStream would throw, so an empty body is returned and
            // callers read the code from last.
            if (last.getResponseCode() >= 400) {
                return "";
            }
            // "\\A" makes the whole body one token; an empty body gives "".
            Scanner scanner = new Scanner(last.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }

        /** Signs in at the cloud from a protected page, and returns the SAMLResponse and RelayState. */
        String[] signInAtCloud(String page) throws Exception {
            // Unsigned, the protected page answers with a form to post to the IdP, whose action,
            // SAMLRequest and RelayState are checked and reused here.
            String form = send(appUrl + page);
            assertEquals(factory.getIdpPostUrl(), field(form, "action"));
            String samlRequest = field(form, "SAMLRequest");
            // The SAMLRequest is decoded as plain Base64 and parsed directly, so the test expects
            // it without further compression.
            AuthnRequest request = OpenSamlUtil.toXmlObject(
                    new String(Base64.getDecoder().decode(samlRequest), "UTF-8"), AuthnRequest.class);
            assertEquals(SP, request.getIssuer().getValue());
            String relayState = field(form, "RelayState");
            // Posts the request back with the credentials, which makes the cloud answer with the
            // form carrying the SAMLResponse instead of the sign-in form.
            String answer = send(factory.getIdpPostUrl(), "SAMLRequest", samlRequest, "RelayState", relayState,
                    "user", "alice", "password", "alice-secret");
            assertEquals(relayState, field(answer, "RelayState"));
            return new String[] {field(answer, "SAMLResponse"), relayState};
        }
    }

    static String field(String html, String name) {
        // "action" matches the form's action attribute; any other name needs a name attribute
        // directly followed by a value attribute, the order both servers write.
        Matcher m = Pattern.compile(name.equals("action") ? "action=\"([^\"]*)\""
                : "name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(name + " in " + html, m.find());
        // Only &amp; is undone, e.g. "/app/page?x=1&amp;y=2" gives "/app/page?x=1&y=2"; other
        // entities stay as written.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void signInFromAProtectedPageAndSignOut() throws Exception {
        // The form is XHTML: the "&" of the RelayState is written as "&amp;".
        assertTrue(new Browser().send(appUrl + "/app/page?x=1&y=2").contains("?x=1&amp;y=2\""));
        Browser browser = new Browser();
        String[] answer = browser.signInAtCloud("/app/page?x=1&y=2");
        // A new session: encodeURL puts its ID into the path.
        String sessionBeforeLogin = browser.cookie;
        // With the cookie "JSESSIONID=abc" the expected RelayState is
        // "/app/page;jsessionid=abc?x=1&y=2".
        assertEquals("/app/page;jsessionid=" + sessionBeforeLogin.split("=")[1] + "?x=1&y=2", answer[1]);

        // Posting the SAMLResponse with the RelayState should sign in and redirect with 302 back
        // to the page first asked for.
        browser.send(appUrl + "/acs", "SAMLResponse", answer[0], "RelayState", answer[1]);
        assertEquals(302, browser.last.getResponseCode());
        // Signing in gives the session a new ID.
        assertNotEquals(sessionBeforeLogin, browser.cookie);
        assertEquals(appUrl + answer[1], browser.last.getHeaderField("Location"));
        // Follows the redirect by hand with the cookie of the new session.
        assertEquals("alice SAML", browser.send(appUrl + answer[1]));

        assertEquals("alice SAML", browser.send(appUrl + "/app/logout"));
        // After logout the next protected request gets the sign-in form again.
        assertTrue(browser.send(appUrl + "/app/page").contains("name=\"SAMLRequest\""));
    }

    @Test
    public void loginServletRejectsBadResponsesAndForeignRelayStates() throws Exception {
        Browser browser = new Browser();
        String[] answer = browser.signInAtCloud("/app/page");
        String xml = new String(Base64.getDecoder().decode(answer[0]), "UTF-8");
        // Changing the user's name inside the signed XML must make the login servlet answer 401.
        String tampered = Base64.getEncoder().encodeToString(xml.replace(">alice<", ">bob<").getBytes("UTF-8"));
        browser.send(appUrl + "/acs", "SAMLResponse", tampered, "RelayState", answer[1]);
        assertEquals(401, browser.last.getResponseCode());
        // With no SAMLResponse and no session signed in yet, the servlet must answer 401 as well.
        browser.send(appUrl + "/acs", "RelayState", answer[1]);
        assertEquals(401, browser.last.getResponseCode());

        // A valid response without RelayState redirects to the default homepage.
        browser.send(appUrl + "/acs", "SAMLResponse", answer[0]);
        assertEquals(appUrl + "/app/home", browser.last.getHeaderField("Location"));
        // Signed in now: posting again redirects without a SAMLResponse to check.
        browser.send(appUrl + "/acs", "RelayState", "/app/other");
        assertEquals(appUrl + "/app/other", browser.last.getHeaderField("Location"));
        // A protocol-relative URL and an absolute URL to another host must both fall back to the
        // default homepage.
        for (String foreign : new String[] {"//evil.example/x", "http://evil.example/x"}) {
            browser.send(appUrl + "/acs", "RelayState", foreign);
            assertEquals(appUrl + "/app/home", browser.last.getHeaderField("Location"));
        }
    }

    @Test
    public void metadataServletPublishesTheSpMetadata() throws Exception {
        Browser browser = new Browser();
        EntityDescriptor entity = OpenSamlUtil.toXmlObject(browser.send(appUrl + "/metadata"), EntityDescriptor.class);
        assertEquals("sp-entity", entity.getEntityID());
        // The first role descriptor is expected to be the SP role.
        SPSSODescriptor sp = (SPSSODescriptor) entity.getRoleDescriptors().get(0);
        AssertionConsumerService acs = sp.getAssertionConsumerServices().get(0);
        assertEquals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", acs.getBinding());
        assertEquals("http://sp.example/acs", acs.getLocation());
        assertTrue(sp.isAuthnRequestsSigned());
        assertEquals(UsageType.SIGNING, sp.getKeyDescriptors().get(0).getUse());
        assertEquals(Base64.getEncoder().encodeToString(factory.getCertificate().getEncoded()), sp.getKeyDescriptors()
                .get(0).getKeyInfo().getX509Datas().get(0).getX509Certificates().get(0).getValue().replaceAll("\\s", ""));

        SPSSODescriptor unsigned = (SPSSODescriptor) OpenSamlUtil.toXmlObject(
                browser.send(appUrl + "/metadata-unsigned"), EntityDescriptor.class).getRoleDescriptors().get(0);
        // A null XSBoolean means the attribute is absent entirely, not just false, when no signing
        // certificate is set.
        assertNull(unsigned.isAuthnRequestsSignedXSBoolean());
        assertTrue(unsigned.getKeyDescriptors().isEmpty());
        try {
            // The test expects getServlet to fail with a ServletException that names the missing
            // entityID.
            metadataServletWithoutEntityId.getServlet();
            fail();
        } catch (ServletException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("entityID"));
        }
    }

    @Test
    public void configWrappersReadServletFilterAndContextParameters() throws Exception {
        ServletConfigWrapper servlet = new ServletConfigWrapper(metadataServlet.getServlet().getServletConfig());
        assertEquals("sp-entity", servlet.getString("entityID"));
        // With a default, a missing parameter gives the default; without one, the lookup below
        // throws a ServletException naming it.
        assertEquals("fallback", servlet.getString("missing", "fallback"));
        try {
            servlet.getString("missing");
            fail();
        } catch (ServletException e) {
            assertTrue(e.getMessage().contains("missing"));
        }
        FilterConfigWrapper filter = new FilterConfigWrapper(filterConfig);
        assertEquals(7, filter.getInteger("count"));
        // A parameter that is present wins over the default; only the missing one gives 3.
        assertEquals(7, filter.getInteger("count", 3));
        assertEquals(3, filter.getInteger("missing", 3));
        ServletContextConfigWrapper contextConfig = new ServletContextConfigWrapper(context.getServletContext());
        assertTrue(contextConfig.getBoolean("flag"));
        assertTrue(contextConfig.getBoolean("flag", false));
        // The default is used only because "missing" is not set; "flag" reads as true either way.
        assertTrue(contextConfig.getBoolean("missing", true));
    }
}
