/*
 * Stand-in for the Telravio cloud, which cannot be had here: its web service (security/Login,
 * security/Logout, SaaSManage/DownloadSAMLMetadataForApp, uprest/getSSOToken) and its SAML 2.0
 * sign-in (saml/sso/APP_KEY), served over HTTPS by Jetty with the settings in cloud.properties.
 */
package com.telravio.cloud.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.util.XMLObjectHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in cloud: {@code main} on the port of its settings, {@link #start(int)} on any.
 */
public final class CloudStub {
    private static final Logger log = LoggerFactory.getLogger(CloudStub.class);
    private static final String KEYSTORE = "/cloud.p12";
    private static final String KEYSTORE_PASSWORD = "changeit";

    private CloudStub() { }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(settings().getProperty("port", "8443"))).join();
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port the port, 0 for a free one
     * @return the started server; its connector tells the bound port
     */
    public static Server start(int port) throws Exception {
        DefaultBootstrap.bootstrap();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = CloudStub.class.getResourceAsStream(KEYSTORE)) {
            keyStore.load(is, KEYSTORE_PASSWORD.toCharArray());
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("cloud", KEYSTORE_PASSWORD.toCharArray());
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("cloud");

        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore);
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new CloudServlet(settings(), key, cert)), "/*");
        server.setHandler(context);
        server.start();
        log.info("Telravio cloud stand-in listening on https://localhost:{}/", connector.getLocalPort());
        return server;
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream is = CloudStub.class.getResourceAsStream("/cloud.properties")) {
            settings.load(is);
        }
        return settings;
    }

    /**
     * Answers every path: the web service for native clients, the SAML sign-in for browsers.
     */
    static class CloudServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private static final String USER = "user";
        private static final String SIGN_IN_PATH = "/saml/sso/";

        private final Properties settings;
        private final PrivateKey key;
        private final X509Certificate cert;

        CloudServlet(Properties settings, PrivateKey key, X509Certificate cert) {
            this.settings = settings;
            this.key = key;
            this.cert = cert;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            if (path.startsWith(SIGN_IN_PATH)) {
                signIn(req, resp, path.substring(SIGN_IN_PATH.length()));
                return;
            }
            if (!"true".equals(req.getHeader("X-TELRAVIO-NATIVE-CLIENT"))) {
                error(req, resp, "NotNativeClient", "The web service answers native clients only");
                return;
            }
            String route = req.getMethod() + " " + path;
            if ("POST /security/Login".equals(route)) {
                login(req, resp);
            } else if ("POST /security/Logout".equals(route)) {
                if (signedInUser(req) == null) {
                    error(req, resp, "NotSignedIn", "No session to log out of");
                } else {
                    req.getSession().invalidate();
                    json(resp, new JSONObject().put("success", true));
                }
            } else if ("GET /SaaSManage/DownloadSAMLMetadataForApp".equals(route)) {
                String appKey = req.getParameter("appKey");
                if (checkSignedInForApp(req, resp, appKey)) {
                    resp.setContentType("application/xml;charset=UTF-8");
                    resp.getWriter().write(metadata(req, appKey));
                }
            } else if ("GET /uprest/getSSOToken".equals(route)) {
                if (checkSignedInForApp(req, resp, req.getParameter("appkey"))) {
                    resp.setContentType("text/plain;charset=UTF-8");
                    resp.getWriter().write(UUID.randomUUID().toString());
                }
            } else {
                error(req, resp, "NotFound", "No such service: " + route);
            }
        }

        private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            JSONObject body;
            try {
                body = new JSONObject(req.getReader().lines().collect(Collectors.joining("\n")));
            } catch (JSONException e) {
                error(req, resp, "BadRequest", "The login request is not a JSON object");
                return;
            }
            String user = body.optString("user");
            if (!settings.getProperty("systemID").equals(body.optString("systemID"))
                    || !isPassword(user, body.optString("password"))) {
                error(req, resp, "LoginFailed", "Wrong system ID, user or password");
                return;
            }
            req.getSession().setAttribute(USER, user);
            json(resp, new JSONObject().put("success", true));
        }

        private boolean isPassword(String user, String password) {
            return password != null && password.equals(settings.getProperty("user." + user + ".password"));
        }

        private static String signedInUser(HttpServletRequest req) {
            HttpSession session = req.getSession(false);
            return session == null ? null : (String) session.getAttribute(USER);
        }

        /**
         * Answers the JSON error and returns false unless a user is signed in and the app is known.
         */
        private boolean checkSignedInForApp(HttpServletRequest req, HttpServletResponse resp, String appKey)
                throws IOException {
            if (signedInUser(req) == null) {
                error(req, resp, "NotSignedIn", "Log in first");
                return false;
            }
            if (settings.getProperty("app." + appKey + ".acs") == null) {
                error(req, resp, "UnknownApp", "No app with the key " + appKey);
                return false;
            }
            return true;
        }

        private String metadata(HttpServletRequest req, String appKey) throws IOException {
            try {
                return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                        + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\""
                        + escape(settings.getProperty("entityID")) + "\">"
                        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                        + Base64.getEncoder().encodeToString(cert.getEncoded())
                        + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                        + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                        + " Location=\"" + escape("https://" + req.getServerName() + ":" + req.getLocalPort()
                        + SIGN_IN_PATH + appKey) + "\"/>"
                        + "</md:IDPSSODescriptor></md:EntityDescriptor>";
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e);
            }
        }

        /**
         * The browser's sign-in: a form until the user and password are right, then a form that
         * posts the signed SAMLResponse and the RelayState to the app.
         */
        private void signIn(HttpServletRequest req, HttpServletResponse resp, String appKey) throws IOException {
            String acs = settings.getProperty("app." + appKey + ".acs");
            String samlRequest = req.getParameter("SAMLRequest");
            if (acs == null || samlRequest == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown app or no SAMLRequest");
                return;
            }
            AuthnRequest authnRequest;
            try {
                String xml = new String(Base64.getMimeDecoder().decode(samlRequest), StandardCharsets.UTF_8);
                authnRequest = (AuthnRequest) XMLObjectHelper.unmarshallFromReader(new BasicParserPool(),
                        new StringReader(xml));
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "SAMLRequest is not an AuthnRequest");
                return;
            }
            String user = req.getParameter("user");
            String relayState = req.getParameter("RelayState");
            String hiddenFields = hidden("RelayState", relayState);
            if (user == null || !isPassword(user, req.getParameter("password"))) {
                html(resp, "<h1>Telravio sign-in</h1>"
                        + (user == null ? "" : "<p>Wrong user or password.</p>")
                        + "<form method=\"post\" action=\"" + escape(req.getRequestURI()) + "\">"
                        + "<p>User <input name=\"user\"/></p>"
                        + "<p>Password <input type=\"password\" name=\"password\"/></p>"
                        + hidden("SAMLRequest", samlRequest) + hiddenFields
                        + "<button type=\"submit\">Sign in</button></form>", "");
                return;
            }
            String samlResponse;
            try {
                samlResponse = Base64.getEncoder().encodeToString(
                        signedResponse(authnRequest, user, acs).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
            html(resp, "<form method=\"post\" action=\"" + escape(acs) + "\">"
                    + hidden("SAMLResponse", samlResponse) + hiddenFields
                    + "<noscript><button type=\"submit\">Continue</button></noscript></form>",
                    " onload=\"document.forms[0].submit()\"");
        }

        private String signedResponse(AuthnRequest request, String user, String acs) throws Exception {
            DateTime now = new DateTime();
            Response response = build(Response.DEFAULT_ELEMENT_NAME);
            response.setID("_" + UUID.randomUUID());
            response.setInResponseTo(request.getID());
            response.setIssueInstant(now);
            response.setDestination(acs);
            response.setIssuer(issuer());
            StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
            statusCode.setValue(StatusCode.SUCCESS_URI);
            Status status = build(Status.DEFAULT_ELEMENT_NAME);
            status.setStatusCode(statusCode);
            response.setStatus(status);

            Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
            assertion.setID("_" + UUID.randomUUID());
            assertion.setIssueInstant(now);
            assertion.setIssuer(issuer());
            NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
            nameId.setValue(user);
            nameId.setFormat(NameIDType.UNSPECIFIED);
            Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
            subject.setNameID(nameId);
            assertion.setSubject(subject);

            Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
            audience.setAudienceURI(request.getIssuer().getValue());
            AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
            audienceRestriction.getAudiences().add(audience);
            Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
            conditions.setNotBefore(now.minusMinutes(1));
            conditions.setNotOnOrAfter(now.plusMinutes(5));
            conditions.getAudienceRestrictions().add(audienceRestriction);
            assertion.setConditions(conditions);

            AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
            String prefix = "user." + user + ".attr.";
            for (String name : settings.stringPropertyNames()) {
                if (!name.startsWith(prefix)) {
                    continue;
                }
                Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
                attribute.setName(name.substring(prefix.length()));
                attribute.setNameFormat(Attribute.BASIC);
                for (String value : settings.getProperty(name).split(",")) {
                    XSString xsValue = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                            XSString.TYPE_NAME);
                    xsValue.setValue(value.trim());
                    attribute.getAttributeValues().add(xsValue);
                }
                attributeStatement.getAttributes().add(attribute);
            }
            assertion.getAttributeStatements().add(attributeStatement);
            response.getAssertions().add(assertion);

            BasicX509Credential credential = new BasicX509Credential();
            credential.setPrivateKey(key);
            credential.setEntityCertificate(cert);
            Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(credential);
            SecurityHelper.prepareSignatureParams(signature, credential, null, null);
            response.setSignature(signature);
            Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
            Signer.signObject(signature);
            return XMLHelper.nodeToString(response.getDOM());
        }

        private Issuer issuer() {
            Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
            issuer.setValue(settings.getProperty("entityID"));
            return issuer;
        }

        @SuppressWarnings("unchecked")
        private static <T> T build(QName name) {
            return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
        }

        private static String hidden(String name, String value) {
            return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        }

        private static void html(HttpServletResponse resp, String body, String bodyAttributes) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<!DOCTYPE html><html><head><title>Telravio cloud (stand-in)</title></head><body"
                    + bodyAttributes + ">" + body + "</body></html>");
        }

        private static void json(HttpServletResponse resp, JSONObject body) throws IOException {
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(body.toString());
        }

        /**
         * The web service's errors: HTTP 200 with a JSON body, since the client reads errors there.
         */
        private static void error(HttpServletRequest req, HttpServletResponse resp, String errorId, String message)
                throws IOException {
            json(resp, new JSONObject().put("success", false).put("Message", message).put("ErrorID", errorId)
                    .put("Exception", "at " + req.getMethod() + " " + req.getRequestURI()));
        }
    }
}
