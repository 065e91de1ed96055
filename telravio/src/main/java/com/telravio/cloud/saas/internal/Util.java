package com.telravio.cloud.saas.internal;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.opensaml.xml.util.Base64;

/**
 * Static helpers that move keys and certificates to and from base64 strings.
 */
public final class Util {

    private Util() { }
    
    /**
     * Decodes base64 DER bytes into a certificate. UtilTest passes MIME base64 broken into lines
     * here.
     */
    public static X509Certificate loadX509Certificate(String base64String) throws CertificateException {
        
        byte[] decoded = Base64.decode(base64String);
        
        // Create the Certificate
        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(decoded));
        return cert;
    }
    
    /**
     * Encode an encoded key to a useful base 64 string representative of the key.
     * 
     * @param keySpec encoded key
     * @return base 64 representation
     */
    public static String toBase64String(EncodedKeySpec keySpec) {
        // DONT_BREAK_LINES keeps the output on one line, so it can be stored or sent as a single
        // value.
        return Base64.encodeBytes(keySpec.getEncoded(), Base64.DONT_BREAK_LINES);
    }

    /**
     * Encode a {@link PrivateKey} to a useful base 64 string representative of the {@link PrivateKey}.
     * 
     * @param privateKey private key
     * @return base 64 representation of the private key
     */
    public static String toBase64String(PrivateKey privateKey) {
        // The private key encoding is PKCS#8
        EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        return toBase64String(keySpec);
    }
    /**
     * Encode a {@link PublicKey} to a useful base 64 string representative of the {@link PublicKey}.
     * 
     * @param publicKey public key
     * @return base 64 representation of the public key
     */
    public static String toBase64String(PublicKey publicKey) {
        // A public key's encoding is X.509 SubjectPublicKeyInfo, which is the form loadPublicKey
        // expects.
        EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        return toBase64String(keySpec);
    }

    /**
     * Reverses toBase64String(PrivateKey): the input must be base64 PKCS#8 bytes. The algorithm
     * names the KeyFactory, for example "RSA", and has to match the key type or generatePrivate
     * fails.
     */
    public static PrivateKey loadPrivateKey(String base64, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        
        byte[] bytes = Base64.decode(base64);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
        return privateKey;
    }
    
    /**
     * Reverses toBase64String(PublicKey): the input must be base64 X.509-encoded key bytes, with
     * the same algorithm rule as loadPrivateKey.
     */
    public static PublicKey loadPublicKey(String base64, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        
        byte[] bytes = Base64.decode(base64);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        return publicKey;
    }
}
