package com.telravio.example;

import com.telravio.cloud.saas.ISamlRequestGenerator;
import com.telravio.cloud.saas.ISamlResponseValidator;
import com.telravio.cloud.saas.SamlPrincipal;
import com.telravio.cloud.saas.SamlResponse;
import com.telravio.cloud.saas.TelravioSaasService;
import com.telravio.cloud.saas.TelravioSamlFactory;
import com.telravio.cloud.saas.filter.AbstractSamlFilter;
import com.telravio.cloud.saas.servlet.AbstractLoginServlet;
import com.telravio.cloud.saas.servlet.SPSSODescriptorServlet;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example web application: gets its IdP metadata from the Telravio cloud, then serves /app/ to
 * signed-in users only, in Jetty. Its settings are system properties whose defaults fit the stand-in
 * cloud's shipped settings.
 */
public final class ExampleApp {

    private ExampleApp() { }

    public static void main(String[] args) throws Exception {
        // Integer.getInteger falls back to 8080 when the property is absent or not a parsable
        // number.
        int port = Integer.getInteger("example.port", 8080);
        String entityId = System.getProperty("example.entityID", "http://localhost:" + port + "/saml/metadata");
        String metadata;
        try (TelravioSaasService service = new TelravioSaasService(
                System.getProperty("example.cloudUrl", "https://localhost:8443/"),
                System.getProperty("example.systemID", "acme"),
                System.getProperty("example.user", "alice"),
                System.getProperty("example.password", "alice-secret").toCharArray())) {
            metadata = service.getSAMLMetadataForApp(System.getProperty("example.appKey", "demo"));
        }
        // The same entityId goes into both constructor arguments and into the metadata servlet's
        // entityID parameter, so the factory and the published metadata name the same entity.
        final TelravioSamlFactory factory = new TelravioSamlFactory(metadata, entityId, entityId);

        // SESSIONS gives the context Jetty's HTTP sessions, which keep a user signed in from one
        // request to the next and which SamlPrincipal.removePrincipal in AppServlet works on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new AbstractSamlFilter() {
            @Override
            protected ISamlRequestGenerator getSamlRequestGenerator() {
                return factory.getRequestGenerator();
            }

            @Override
            protected String getIdpHttpPostUrl() {
                return factory.getIdpPostUrl();
            }
        }), "/app/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new AbstractLoginServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected ISamlResponseValidator getValidator() {
                return factory.getResponseValidator();
            }

            @Override
            protected String getDefaultHomepage() {
                return "/app/";
            }
        }), "/saml/acs");
        // Jetty creates this servlet from its class, so it is configured through init parameters
        // rather than by subclassing.
        ServletHolder metadataServlet = context.addServlet(SPSSODescriptorServlet.class, "/saml/metadata");
        metadataServlet.setInitParameter("entityID", entityId);
        metadataServlet.setInitParameter("httpPostUrl", "http://localhost:" + port + "/saml/acs");
        // Mapped to the same pattern as the filter, so every request that reaches AppServlet has
        // gone through the filter first.
        context.addServlet(new ServletHolder(new AppServlet()), "/app/*");

        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        // start returns once the connector listens; join then blocks main until the server stops.
        server.join();
    }

    /**
     * The signed-in user's page, and /app/logout.
     */
    static class AppServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // getPathInfo is the part after /app, so /app/logout gives "/logout".
            if ("/logout".equals(req.getPathInfo())) {
                SamlPrincipal.removePrincipal(req);
                // The redirect goes back through the filter, which finds no principal and so
                // starts a new sign-in.
                resp.sendRedirect("/app/");
                return;
            }
            // The cast relies on the filter having set a SamlPrincipal as the request's user
            // principal.
            SamlPrincipal principal = (SamlPrincipal) req.getUserPrincipal();
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Signed in as ")
                    .append(escape(principal.getName())).append("</h1><ul>");
            // One list item per attribute, with its values joined by ", ", e.g. values a and b
            // give "role: a, b".
            for (SamlResponse.Attribute attribute : principal.getResponse().getAttributes()) {
                page.append("<li>").append(escape(attribute.getName())).append(": ")
                        .append(escape(String.join(", ", attribute.getStringValues()))).append("</li>");
            }
            page.append("</ul><p><a href=\"/app/logout\">Sign out</a></p></body></html>");
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write(page.toString());
        }

        /**
         * Replaces & first so the entities added afterwards are not escaped a second time, e.g.
         * "a<b" becomes "a&lt;b".
         */
        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
