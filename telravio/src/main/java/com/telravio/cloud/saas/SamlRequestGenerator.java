/*
 * Builds a SAML 2.0 AuthnRequest with a fresh random ID, the current issue instant, a NameIDPolicy
 * that allows creation and an Issuer holding the name given at construction, then marshals it to
 * XML through OpenSamlUtil. If both a private key and a certificate were set through setSigning,
 * the request is signed before it is marshalled. generateRequest wraps generateRequestXml and
 * Base64-encodes the UTF-8 bytes of the XML on a single line. Any signing or marshalling failure
 * is raised as a TelravioSaasException that carries the original exception as its cause.
 */
package com.telravio.cloud.saas;

import com.telravio.cloud.saas.internal.TelravioBootstrap;
import com.telravio.cloud.saas.internal.OpenSamlUtil;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.util.Base64;

/**
 * Generates SAML 2.0 AuthnRequest for Telravio SSO
 *
 */
public class SamlRequestGenerator implements ISamlRequestGenerator {

  static {
    // Runs once, when the class is loaded, so bootstrap has been called before any instance builds
    // OpenSAML objects.
    TelravioBootstrap.bootstrap();
  }

  /**
   * Encodes the XML, so a non-ASCII issuer name gives the same bytes wherever this runs.
   */
  private static final Charset UTF8 = Charset.forName("UTF8");

  /**
   * Null until setSigning is called; signing needs both this and cert.
   */
  PrivateKey privateKey;
  X509Certificate cert;
  final String issuerName;

  /**
   * Creates new instance of the generator
   *
   * @param spIssuerName The issuer name used in AuthnRequests
   */
  public SamlRequestGenerator(final String spIssuerName) {
    // A null name is rejected here, so every request carries an Issuer value.
    issuerName = spIssuerName;
    if (issuerName == null) {
      throw new NullPointerException("spIssuerName");
    }
  }

  /**
   * Sets the signing credentials (for signing the requests)
   *
   * @param privateKey
   * @param cert
   */
  void setSigning(final PrivateKey privateKey, final X509Certificate cert) {
    // Nothing is checked here; if only one of the two is non-null, requests stay unsigned.
    this.privateKey = privateKey;
    this.cert = cert;
  }

  /**
   * Generates base-64encoded AuthnRequest
   *
   * @return base-64encoded AuthnRequest
   * @throws TelravioSaasException
   */
  @Override
  public String generateRequest() throws TelravioSaasException {
    String xml = generateRequestXml();
    // DONT_BREAK_LINES keeps the encoded request on one line with no embedded newlines.
    return Base64.encodeBytes(xml.getBytes(UTF8), Base64.DONT_BREAK_LINES);
  }

  /**
   * Generates (raw) AuthnRequest
   *
   * @return (raw) AuthnRequest
   * @throws TelravioSaasException
   */
  @Override
  public String generateRequestXml() throws TelravioSaasException {

    final AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
    final AuthnRequest authRequest = authRequestBuilder.buildObject();

    // Each call gets a new random ID, so requests built by one instance do not share IDs.
    String id = UUID.randomUUID().toString();
    authRequest.setID(id);
    authRequest.setIssueInstant(new DateTime());

    final NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
    // Lets the IdP create a new identifier for a subject it has not seen.
    nameIDPolicy.setAllowCreate(true);
    authRequest.setNameIDPolicy(nameIDPolicy);

    Issuer issuer = new IssuerBuilder().buildObject();
    issuer.setValue(issuerName);

    authRequest.setIssuer(issuer);

    // Signing runs before toXml below, so the XML that is returned comes from the signed object.
    if (privateKey != null && cert != null) {
      try {
        OpenSamlUtil.sign(authRequest, privateKey, cert);
      } catch (SignatureException e) {
        // Each of the three checked exceptions is wrapped the same way.
        throw new TelravioSaasException(e);
      } catch (org.opensaml.xml.security.SecurityException e) {
        throw new TelravioSaasException(e);
      } catch (MarshallingException e) {
        throw new TelravioSaasException(e);
      }
    }

    try {
      return OpenSamlUtil.toXml(authRequest);
    } catch (MarshallingException e) {
      throw new TelravioSaasException(e);
    }
  }
}
