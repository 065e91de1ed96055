package com.telravio.cloud.saas;

import com.telravio.URLInputstreamHandler;
import com.telravio.cloud.saas.internal.TelravioBootstrap;
import com.telravio.cloud.saas.internal.OpenSamlUtil;
import com.telravio.cloud.saas.internal.Util;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the IdP metadata once and builds the response validator, request generator, POST URL and
 * signing certificate. The static block runs the bootstrap before any parsing.
 */
public class TelravioSamlFactory {
    static {
        TelravioBootstrap.bootstrap();
    }

    private final Logger log = LoggerFactory.getLogger(TelravioSamlFactory.class);
    private ISamlResponseValidator responseValidator;
    private ISamlRequestGenerator requestGenerator;
    private String idpPostUrl;
    private X509Certificate certificate;

    /**
     * Constructs an instance of TelravioSamlFactory
     *
     * @param idpMetadataUrl the URL of IDP(Identity Provider) SAML metadata XML.
     *                       Alternatively, you can also use {@link #TelravioSamlFactory(String, String, String, String)} to provide the XML string directly and avoiding downloading it.
     * @param idpIssuerName  the name of the IDP issuer. null means to use the EntityID defined in the metadata.
     * @param spIssuerName   the name of your company to use for SP(Service Provider)
     * @param spAudience     the Audience of your SP. For instance "https://sp.example/"
     */
    public TelravioSamlFactory(URL idpMetadataUrl, String idpIssuerName, String spIssuerName, String spAudience)
            throws IOException, InvalidSamlFormatException, CertificateException {
        // Downloads the metadata XML as UTF-8. The IOException comes from the handler, which
        // rethrows the cause of any HandlerException.
        URLInputstreamHandler.URLInputstreamHandlerString handler = new URLInputstreamHandler.URLInputstreamHandlerString(log);
        handler.handle(idpMetadataUrl);
        init(handler.getValue(), idpIssuerName, spIssuerName, spAudience);
    }

    /**
     * Constructs an instance of TelravioSamlFactory.
     * This is an alias of {@link #TelravioSamlFactory(URL, String, String, String)} but with idpIssuerName == null
     *
     * @param idpMetadataUrl the URL of IDP(Identity Provider) SAML metadata XML.
     *                       Alternatively, you can also use {@link #TelravioSamlFactory(String, String, String)} to provide the XML string directly and avoiding downloading it.
     * @param spIssuerName   the name of your company to use for SP(Service Provider)
     * @param spAudience     the Audience of your SP. For instance "https://sp.example/"
     */
    public TelravioSamlFactory(URL idpMetadataUrl, String spIssuerName, String spAudience) throws IOException, InvalidSamlFormatException, CertificateException {
        this(idpMetadataUrl, null, spIssuerName, spAudience);
    }

    /**
     * Constructs an instance of TelravioSamlFactory
     *
     * @param idpMetadataXml the XML string of IDP(Identity Provider) SAML metadata.
     * @param idpIssuerName  the name of the IDP issuer. null means to use the EntityID defined in the metadata.
     * @param spIssuerName   the name of your company to use for SP(Service Provider)
     * @param spAudience     the Audience of your SP. For instance "https://sp.example/"
     */
    public TelravioSamlFactory(String idpMetadataXml, String idpIssuerName, String spIssuerName, String spAudience) throws InvalidSamlFormatException, CertificateException {
        init(idpMetadataXml, idpIssuerName, spIssuerName, spAudience);
    }

    /**
     * Constructs an instance of TelravioSamlFactory.
     * This is an alias of {@link #TelravioSamlFactory(String, String, String, String)} but with idpIssuerName == null
     *
     * @param idpMetadataXml the XML string of IDP(Identity Provider) SAML metadata.
     * @param spIssuerName   the name of your company to use for SP(Service Provider)
     * @param spAudience     the Audience of your SP. For instance "https://sp.example/"
     */
    public TelravioSamlFactory(String idpMetadataXml, String spIssuerName, String spAudience) throws InvalidSamlFormatException, CertificateException {
        this(idpMetadataXml, null, spIssuerName, spAudience);
    }


    /**
     * Requires an IDPSSODescriptor, a signing certificate, and exactly one HTTP-POST
     * SingleSignOnService; otherwise it throws InvalidSamlFormatException.
     */
    private void init(String idpMetadataXml,
                      String idpIssuerName, String spIssuerName, String spAudience) throws InvalidSamlFormatException, CertificateException {
        EntityDescriptor entityDescriptor = getEntityDescriptor(idpMetadataXml);

        IDPSSODescriptor idPSSODescriptor = getIDPSSODescriptor(entityDescriptor);

        String cert = getCert(idPSSODescriptor);
        if (cert == null) {
            throw new InvalidSamlFormatException("Certificate is missing");
        }

        // The certificate's public key is the key the validator uses to check the IdP's responses.
        certificate = Util.loadX509Certificate(cert);
        PublicKey idpPublicKey = certificate.getPublicKey();

        // A null issuer falls back to the metadata EntityID.
        if (idpIssuerName == null) {
            idpIssuerName = entityDescriptor.getEntityID();
        }
        responseValidator = new SamlResponseValidator(idpPublicKey, idpIssuerName, spAudience);

        List<SingleSignOnService> singleSignOnServices = idPSSODescriptor.getSingleSignOnServices();
        if (singleSignOnServices != null) {
            for (SingleSignOnService singleSignOnService : singleSignOnServices) {
                if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(singleSignOnService.getBinding())) { //HTTP-POST
                    // A second HTTP-POST binding is rejected rather than overwritten, so the
                    // destination is never ambiguous.
                    if (idpPostUrl != null) {
                        throw new InvalidSamlFormatException("The binding for HTTP-POST is already defined");
                    }
                    idpPostUrl = singleSignOnService.getLocation();
                }
            }
        }

        if (idpPostUrl == null) {
            throw new InvalidSamlFormatException("The binding for HTTP-POST is not defined");
        }

        requestGenerator = new SamlRequestGenerator(spIssuerName);
    }

    public ISamlResponseValidator getResponseValidator() {
        return responseValidator;
    }

    public ISamlRequestGenerator getRequestGenerator() {
        return requestGenerator;
    }

    public String getIdpPostUrl() {
        return idpPostUrl;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    private EntityDescriptor getEntityDescriptor(String xml) throws InvalidSamlFormatException {
        try {
            return OpenSamlUtil.toXmlObject(xml, EntityDescriptor.class);
        } catch (XMLParserException e) {
            throw new InvalidSamlFormatException(e);
        } catch (UnmarshallingException e) {
            throw new InvalidSamlFormatException(e);
        }
    }

    /**
     * Returns the first IDPSSODescriptor in document order; any later ones are ignored.
     */
    private IDPSSODescriptor getIDPSSODescriptor(EntityDescriptor entityDescriptor) throws InvalidSamlFormatException {
        List<RoleDescriptor> roleDescriptors = entityDescriptor.getRoleDescriptors();
        for (RoleDescriptor roleDescriptor : roleDescriptors) {
            if (roleDescriptor instanceof IDPSSODescriptor) {
                return (IDPSSODescriptor) roleDescriptor;
            }
        }
        throw new InvalidSamlFormatException("wrong metadata. The xml doesn't contain IDPSSODescriptor");
    }

    /**
     * Returns the first certificate from a key whose use is signing or unspecified; returns null
     * if none is found. Keys marked for encryption are skipped.
     */
    private String getCert(IDPSSODescriptor idPSSODescriptor) {
        List<KeyDescriptor> keyDescriptors = idPSSODescriptor.getKeyDescriptors();
        if (keyDescriptors == null) {
            log.debug("/IDPSSODescriptor/KeyDescriptor is null");
            return null;
        }
        String cert = null;
        for (KeyDescriptor keyDescriptor : keyDescriptors) {
            if (keyDescriptor.getUse() != null
                    && !UsageType.SIGNING.equals(keyDescriptor.getUse())
                    && !UsageType.UNSPECIFIED.equals(keyDescriptor.getUse())) {
                //If not being "Signing" or "Both". "Both" means unspecified
                continue;
            }
            KeyInfo keyInfo = keyDescriptor.getKeyInfo();
            if (keyInfo == null) {
                log.debug("/IDPSSODescriptor/KeyDescriptor/KeyInfo is null");
                continue;
            }
            List<X509Data> x509Datas = keyInfo.getX509Datas();
            if (x509Datas == null) {
                log.debug("/IDPSSODescriptor/KeyDescriptor/KeyInfo/X509Data is null");
                continue;
            }
            if (x509Datas.isEmpty()) {
                log.debug("/IDPSSODescriptor/KeyDescriptor/KeyInfo/X509Data is empty");
                continue;
            }
            for (X509Data x509Data : x509Datas) {
                List<org.opensaml.xml.signature.X509Certificate> x509Certificates = x509Data.getX509Certificates();
                if (x509Certificates == null) {
                    log.debug("/IDPSSODescriptor/KeyDescriptor/KeyInfo/X509Data/X509Certificates is null");
                    continue;
                }
                if (x509Certificates.isEmpty()) {
                    log.debug("/IDPSSODescriptor/KeyDescriptor/KeyInfo/X509Data/X509Certificates is empty");
                    continue;
                }
                for (org.opensaml.xml.signature.X509Certificate x509Certificate : x509Certificates) {
                    // Only the first certificate is kept; each extra one produces a warning but is
                    // otherwise ignored.
                    if (cert == null) {
                        cert = x509Certificate.getValue();
                    } else {
                        log.warn("More than one certificate found, only the first one is returned.");
                    }
                }
            }
        }
        return cert;
    }
}
