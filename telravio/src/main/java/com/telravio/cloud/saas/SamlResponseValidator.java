/*
 * Takes an IdP response as Base64 text or as raw XML, parses it with OpenSamlUtil.toXmlObject and
 * passes it to the SAML 2.0 or the SAML 1.1 validator according to the type of the parsed root.
 * Both validators are built once in the constructor and get the same key, issuer name and
 * audience. A parse or unmarshalling failure becomes InvalidSamlFormatException, and a root that
 * is neither kind of Response becomes ValidationException. The checks themselves are done by the
 * delegates; this class decodes, parses and routes.
 */
package com.telravio.cloud.saas;

import com.telravio.cloud.saas.internal.TelravioBootstrap;
import com.telravio.cloud.saas.internal.OpenSamlUtil;

import java.nio.charset.Charset;
import java.security.PublicKey;

import org.opensaml.saml2.core.Response;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlResponseValidator implements ISamlResponseValidator {

  static {
    TelravioBootstrap.bootstrap();
  }

  private static final Charset UTF8 = Charset.forName("UTF8");

  private final Logger log = LoggerFactory.getLogger(SamlResponseValidator.class);

  private final SamlResponseValidator11 validator11;
  private final SamlResponseValidator20 validator20;

  /**
   * All three arguments are required and are checked before the delegates are built, so neither
   * validator is handed a null.
   */
  public SamlResponseValidator(final PublicKey idpPublicKey, final String idpIssuerName, final String audience) {
    if (idpPublicKey == null) {
      throw new NullPointerException("idpPublicKey");
    }
    if (audience == null) {
      throw new NullPointerException("audience");
    }
    if (idpIssuerName == null) {
      throw new NullPointerException("idpIssuerName");
    }

    // The audience is logged under the label spEntityId, because it is the SP entity ID expected
    // in the response.
    log.debug("idpPublicKey = " + idpPublicKey.toString());
    log.debug("spEntityId = " + audience);
    log.debug("idpIssuerName = " + idpIssuerName);

    validator11 = new SamlResponseValidator11(idpPublicKey, idpIssuerName, audience);
    validator20 = new SamlResponseValidator20(idpPublicKey, idpIssuerName, audience);
  }

  /* (non-Javadoc)
   * @see com.telravio.cloud.saas.ISamlResponseValidator#processSamlResponse(java.lang.String)
   */
  @Override
  public SamlResponse processSamlResponse(final String samlResponse)
      throws ValidationException, StatusException, TelravioSaasException {
    if (samlResponse == null) {
      throw new NullPointerException("samlResponse");
    }

    // The input is expected to be standard Base64 holding the XML bytes.
    byte[] decoded = Base64.decode(samlResponse);

    // The decoded bytes are always read as UTF-8, whatever encoding the XML declaration names.
    return processSamlResponseXml(new String(decoded, UTF8));
  }

  /* (non-Javadoc)
   * @see com.telravio.cloud.saas.ISamlResponseValidator#processSamlResponseXml(java.lang.String)
   */
  @Override
  public SamlResponse processSamlResponseXml(final String samlResponseXml)
      throws ValidationException, StatusException, TelravioSaasException {
    if (samlResponseXml == null) {
      throw new NullPointerException("samlResponseXml");
    }

    // At trace level the whole response XML is written to the log.
    log.trace("samlResponseXml = " + samlResponseXml);

    XMLObject response;
    try {
      response = OpenSamlUtil.toXmlObject(samlResponseXml);
    } catch (XMLParserException e) {
      // A syntax error and an unmarshalling error both map to the same format exception.
      throw new InvalidSamlFormatException(e);
    } catch (UnmarshallingException e) {
      throw new InvalidSamlFormatException(e);
    }

    SamlResponse result;
    // For example, a SAML 2.0 samlp:Response root goes to validator20, a SAML 1.x Response goes to
    // validator11, and any other root, such as an AuthnRequest, reaches the else branch.
    if (response instanceof org.opensaml.saml2.core.Response) {
      result = validator20.processSamlResponse((Response) response);
    } else if (response instanceof org.opensaml.saml1.core.Response) {
      result = validator11.processSamlResponse((org.opensaml.saml1.core.Response) response);
    } else {
      // The message names the root element's QName, so it shows what arrived instead of a
      // Response.
      throw new ValidationException("Expecting the input type to be SAML Response " +
          "but received " + response.getElementQName());
    }

    return result;
  }
}
