/*
 * Round-trips a freshly generated RSA key pair and a key-store certificate through Util's base64
 * conversions.
 */
package com.telravio.cloud.saas.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Test;

/**
 * Keys and certificates to base64 and back.
 */
public class UtilTest {

    @Test
    public void keysRoundTripThroughBase64() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Private keys are compared by their encoded bytes.
        assertArrayEquals(pair.getPrivate().getEncoded(),
                Util.loadPrivateKey(Util.toBase64String(pair.getPrivate()), "RSA").getEncoded());
        assertEquals(pair.getPublic(), Util.loadPublicKey(Util.toBase64String(pair.getPublic()), "RSA"));
    }

    @Test
    public void certificateFromBase64() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(UtilTest.class.getResourceAsStream("/idp.p12"), "changeit".toCharArray());
        Certificate cert = keyStore.getCertificate("idp");
        // The MIME encoder wraps lines, so this checks that loadX509Certificate accepts
        // line-broken base64.
        assertEquals(cert, Util.loadX509Certificate(Base64.getMimeEncoder().encodeToString(cert.getEncoded())));
    }
}
