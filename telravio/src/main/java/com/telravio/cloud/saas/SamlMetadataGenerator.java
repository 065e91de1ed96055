package com.telravio.cloud.saas;

import com.telravio.cloud.saas.internal.TelravioBootstrap;
import com.telravio.cloud.saas.internal.OpenSamlUtil;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.KeyInfo;

/**
 * Generates SAML 2.0 Metadata for Telravio SSO
 *
 * SAML Metadata (entityDescriptor xml file) is something that
 * Telravio IdP metadata parser can read and set up Telravio Cloud
 * for receiving AuthnRequests from your SP and generating
 * Assertions for it.
 *
 */
public class SamlMetadataGenerator {

  static {
    // Runs once per class load; the OpenSAML builders used below need the bootstrap first.
    TelravioBootstrap.bootstrap();
  }

  /**
   * SAML Metadata generation configuration parameters
   */
  public static class Configuration {
    /**
     * Written into the descriptor's entityID attribute; it is not checked for null.
     */
    final String entityId;
    X509Certificate signingCert;
    String postBindingUrl;

    /**
     * Creates new instance of the configuration object
     *
     * @param entityId The Entity Id for the service provider (will be referenced in the IdP)
     */
    public Configuration(final String entityId) {
      this.entityId = entityId;
    }

    /**
     * Set the service provider signing key (so that AuthnRequests will be signed)
     *
     * @param signingCert
     */
    public void setSigningKey(final X509Certificate signingCert) {
      this.signingCert = signingCert;
    }

    /**
     * Set the HTTP-POST binding Url which needs to accept assertions from the IdP
     *
     * @param postBindingUrl
     */
    public void setPostBindingUrl(final String postBindingUrl) {
      this.postBindingUrl = postBindingUrl;
    }
  }

  /**
   * Generates the SAML Metadata (entityDescriptor) xml document
   *
   * @param config the Configuration object
   *
   * @return the SAML Metadata xml document
   */
  public String generateEntityDescriptorForSP(final Configuration config) {
    EntityDescriptor entityDescriptor;
    try {
      entityDescriptor = generate(config);
    } catch (org.opensaml.xml.security.SecurityException e) {
      // Key info failures are wrapped unchecked, so callers of this method see no checked
      // exception.
      throw new RuntimeException(e);
    }

    try {
      return OpenSamlUtil.toXml(entityDescriptor);
    } catch (MarshallingException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Builds one SPSSODescriptor holding an optional signing key and a single HTTP-POST consumer
   * service.
   */
  private EntityDescriptor generate(final Configuration config) throws org.opensaml.xml.security.SecurityException {
    EntityDescriptor entityDescriptor = new EntityDescriptorBuilder().buildObject();
    entityDescriptor.setEntityID(config.entityId);

    SPSSODescriptor spSSODescriptor = new SPSSODescriptorBuilder().buildObject();

    // Without a certificate, AuthnRequestsSigned is left unset and no KeyDescriptor is emitted.
    if (config.signingCert != null) {
      spSSODescriptor.setAuthnRequestsSigned(true);

      KeyDescriptor keyDescriptor = new KeyDescriptorBuilder().buildObject();
      keyDescriptor.setUse(UsageType.SIGNING);

      X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
      // Puts the certificate itself into KeyInfo, so the IdP can verify signatures from the
      // metadata alone.
      keyInfoGeneratorFactory.setEmitEntityCertificate(true);
      KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();

      // Only the certificate is set; the private key is not needed to describe the key.
      org.opensaml.xml.security.x509.BasicX509Credential credential = new BasicX509Credential();
      credential.setEntityCertificate(config.signingCert);

      KeyInfo keyInfo = keyInfoGenerator.generate(credential);
      assert keyInfo != null;

      keyDescriptor.setKeyInfo(keyInfo);

      spSSODescriptor.getKeyDescriptors().add(keyDescriptor);
    }

    AssertionConsumerService assertionConsumerService = new AssertionConsumerServiceBuilder().buildObject();
    assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
    // Set as the endpoint's Location; a null URL leaves the attribute out.
    assertionConsumerService.setLocation(config.postBindingUrl);
    // Index 0 is the only consumer service, so it is the one the IdP uses.
    assertionConsumerService.setIndex(0);

    spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);

    entityDescriptor.getRoleDescriptors().add(spSSODescriptor);
    return entityDescriptor;
  }
}
