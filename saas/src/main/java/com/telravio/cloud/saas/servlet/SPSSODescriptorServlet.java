package com.telravio.cloud.saas.servlet;

import com.telravio.cloud.saas.SamlMetadataGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Publishes the SP metadata (an EntityDescriptor with an SPSSODescriptor) built from the init
 * parameters named in {@link SPSSODescriptorServletParameter}: entityID (required), signingCertURL
 * (the URL of a PEM or DER certificate) and httpPostUrl.
 */
public class SPSSODescriptorServlet extends HttpServlet
{ 
    private static final long serialVersionUID = 1L;

    /**
     * Built once in init and written unchanged on every GET.
     */
    private String metadata;

    /**
     * Builds the metadata once.
     *
     * @throws ServletException if entityID is missing or the certificate cannot be read
     */
    @Override
    public void init() throws ServletException
    {
        ServletConfigWrapper config = new ServletConfigWrapper(getServletConfig());
        // getString without a default throws a ServletException naming the parameter when entityID
        // is missing.
        SamlMetadataGenerator.Configuration configuration =
                new SamlMetadataGenerator.Configuration(config.getString(SPSSODescriptorServletParameter.ENTITY_ID));
        configuration.setPostBindingUrl(config.getString(SPSSODescriptorServletParameter.POST_URL, null));

        // This is optional. Without it the metadata has no KeyDescriptor and no
        // AuthnRequestsSigned attribute, as SamlWebTest checks.
        String signingCertUrl = config.getString(SPSSODescriptorServletParameter.SIGNING_CERT, null);
        if(signingCertUrl != null) {
            // This can be any URL that java.net.URL can open, such as a file: URL. The X.509
            // factory reads both DER and PEM.
            try (InputStream is = new URL(signingCertUrl).openStream()) {
                configuration.setSigningKey(
                        (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is));
            } catch (IOException | CertificateException e) {
                throw new ServletException("Unable to read the certificate at " + signingCertUrl, e);
            }
        }
        metadata = new SamlMetadataGenerator().generateEntityDescriptorForSP(configuration);
    }

    /**
     * Answers the SP metadata XML.
     */
    @Override
    protected void doGet(HttpServletRequest hreq, HttpServletResponse hresp) throws IOException
    {
        hresp.setContentType("application/xml;charset=UTF-8");
        hresp.getWriter().write(metadata);
    }
}
