/*
 * Runs the web-service client against a local HTTPS server started from CloudStub once for the
 * class. One test records every answer passed to the success-check hook. It expects exactly one
 * checked answer across metadata, token and raw calls, and a second only after close. The other
 * test checks that a wrong password, an unknown app and a plain-HTTP base URL each raise an
 * exception carrying the error text.
 */
package com.telravio.cloud.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telravio.cloud.stub.CloudStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.IJSONStructure;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-service client against the stand-in cloud.
 */
public class TelravioSaasServiceTest {
    static Server cloud;
    static String url;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from the first
        // connector to build the base URL.
        cloud = CloudStub.start(0);
        url = "https://localhost:" + ((ServerConnector) cloud.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    @Test
    public void signsInOnceCallsAndLogsOutOnClose() throws Exception {
        final List<String> answers = new ArrayList<String>();
        // The anonymous subclass records each output given to checkSuccessResponse before
        // delegating to it.
        TelravioSaasService service = new TelravioSaasService(url, "acme", "alice", "alice-secret".toCharArray()) {
            @Override
            protected void checkSuccessResponse(IJSONStructure output) throws TelravioSaasException {
                answers.add(output.toString());
                super.checkSuccessResponse(output);
            }
        };
        TelravioSamlFactory factory = new TelravioSamlFactory(service.getSAMLMetadataForApp("demo"), "sp", "sp");
        assertEquals(url + "saml/sso/demo", factory.getIdpPostUrl());
        String token = service.getSSOToken("demo");
        assertTrue(token.length() > 0);
        // A second token fetched by a raw call must differ from the first.
        assertNotEquals(token, service.call("uprest/getSSOToken?appkey=demo"));
        // A raw call with a body returns the answer text even when it reports failure. It adds no
        // entry to the recorded answers.
        String body = service.call("security/Login", new JSONObject().put("user", "nobody"));
        assertTrue(body, body.contains("\"success\":false"));
        assertEquals(Arrays.asList("{\"success\":true}"), answers);

        service.close();
        assertEquals(Arrays.asList("{\"success\":true}", "{\"success\":true}"), answers);
    }

    @Test
    public void serviceErrorsBecomeExceptions() throws Exception {
        try {
            // The expected message holds the error text and then its ID, separated by two spaces.
            new TelravioSaasService(url, "acme", "alice", "wrong".toCharArray()).getSSOToken("demo");
            fail();
        } catch (TelravioSaasServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong system ID, user or password  ErrorID:LoginFailed"));
        }
        TelravioSaasService service = new TelravioSaasService(url, "acme", "bob", "bob-secret".toCharArray());
        try {
            service.getSAMLMetadataForApp("no-such-app");
            fail();
        } catch (TelravioSaasServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("UnknownApp"));
        } finally {
            service.close();
        }
        try {
            // A non-HTTPS base URL is rejected with an IllegalArgumentException whose message
            // mentions https.
            new TelravioSaasService("http://localhost/", "acme", "bob", new char[0]);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("https"));
        }
    }
}
