/*
 * Implements the SAML 1.x form of the response checks by filling in the hooks of
 * SamlResponseValidatorBase. checkState requires a Success status code. checkIssuer requires every
 * assertion's Issuer to equal the expected name. checkAudience tests the first assertion's
 * Conditions: the time window must include the current moment, and each audience restriction must
 * list the SP audience. extract builds a SamlResponse from the subject of the first assertion's
 * first authentication statement and from every attribute statement in that assertion. The log
 * field used throughout comes from the base class and is fed the logger passed in the constructor.
 */
package com.telravio.cloud.saas;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml1.core.AttributeStatement;
import org.opensaml.saml1.core.Response;
import org.slf4j.LoggerFactory;

/**
 * SAML Response Validation Logic
 *
 */
class SamlResponseValidator11 extends SamlResponseValidatorBase<org.opensaml.saml1.core.Response> {

  SamlResponseValidator11(final PublicKey idpPublicKey, final String idpIssuerName, final String audience) {
    // Passes a logger named after this class, so the inherited log field reports messages under
    // SamlResponseValidator11.
    super(idpPublicKey, idpIssuerName, audience, LoggerFactory.getLogger(SamlResponseValidator11.class));
  }

  @Override
  String format(final Response response, final String message) {
    // Prefixes the message with the response ID; for example, an ID of _r1 and the message "enter"
    // give "[_r1] enter".
    return "[" + response.getID() + "] " + message;
  }

  @Override
  void checkState(final org.opensaml.saml1.core.Response response) throws StatusException {
    // Compares the status code's value with SUCCESS; any other code raises StatusException
    // carrying the whole Status element.
    if (!org.opensaml.saml1.core.StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
      throw new StatusException(response.getStatus());
    }
  }

  @Override
  void checkIssuer(final org.opensaml.saml1.core.Response response, final String issuerName) throws ValidationException {

    log.trace(format(response, "enter"));

    List<org.opensaml.saml1.core.Assertion> assertions = response.getAssertions();

    // Every assertion is checked, not just the first. A null list passes without error, and a
    // missing Issuer and a mismatched Issuer give different messages.
    if (assertions != null) {
      for (org.opensaml.saml1.core.Assertion assertion : assertions) {
        String issuer = assertion.getIssuer();
        if (issuer == null) {
          throw new ValidationException("/Response/Assertion/Issuer is missing");
        }
        log.debug(format(response, issuerName + " vs " + issuer));
        // The match is exact and case-sensitive.
        if (!(issuerName.equals(issuer))) {
          throw new ValidationException("/Response/Assertion/Issuer doesn't match the expected value.");
        }
      }
    }

    log.trace(format(response, "exit"));
  }

  @Override
  void checkAudience(final org.opensaml.saml1.core.Response response, final String audienceValue) throws ValidationException {
    log.trace(format(response, "enter"));

    // extract has already found the assertion; exactly one is assumed.
    assert response.getAssertions().size() == 1;
    // Only the first assertion's Conditions are examined.
    org.opensaml.saml1.core.Conditions allConditions = response.getAssertions().get(0).getConditions();
    if (allConditions == null) {
      // It's optional...
      return;
    }

    // A single timestamp is used for both bounds, so the two comparisons see the same moment.
    final long currentTime = System.currentTimeMillis();

    DateTime notBefore = allConditions.getNotBefore();
    // NotBefore is inclusive and NotOnOrAfter is exclusive: with both at 1000 ms and now at 1000
    // ms, the first check passes and the second fails because 1000 <= 1000.
    if (notBefore != null && notBefore.getMillis() > currentTime) {
      throw new InvalidConditionException("/Response/Conditions@NotBefore");
    }
    DateTime notAfter = allConditions.getNotOnOrAfter();
    if (notAfter != null && notAfter.getMillis() <= currentTime) {
      throw new InvalidConditionException("/Response/Conditions@NotOnOrAfter: " + notAfter.toString());
    }

    log.debug(format(response, "/Response/Conditions @NotBefore and @NotOnOrAfter ok"));

    List<org.opensaml.saml1.core.AudienceRestrictionCondition> audienceRestrictions = allConditions.getAudienceRestrictionConditions();

    if (audienceRestrictions != null) {
      // Each restriction must name the SP: with restrictions [A, B] and [C] and an SP audience of
      // A, the first passes and the second throws.
      for (org.opensaml.saml1.core.AudienceRestrictionCondition audienceRestriction : audienceRestrictions) {
        List<org.opensaml.saml1.core.Audience> audiences = audienceRestriction.getAudiences();
        assert (audiences != null) && (audiences.size() >= 1);
        boolean isInTheList = false;
        for (org.opensaml.saml1.core.Audience audience : audiences) {
          String compareToAudience = audience.getUri();
          log.debug("comparing audience " + audienceValue + " vs " + compareToAudience);
          // Calling equals on the expected value means an Audience with no URI counts as a
          // non-match rather than failing.
          if (audienceValue.equals(compareToAudience)) {
            isInTheList = true;
            break;
          }
        }
        if (!isInTheList) {
          // The <Audience> value does not match the SP value
          throw new ValidationException("/Response/Conditions/AudienceRestrictionCondition/Audience");
        }
      }
    }
    log.debug(format(response, "/Response/Conditions audienceRestrictions ok"));

    log.trace(format(response, "exit"));
  }

  @Override
  SamlResponse extract(final org.opensaml.saml1.core.Response response) throws ValidationException {
    List<org.opensaml.saml1.core.Assertion> assertions = response.getAssertions();

    // An absent or empty assertion list is rejected before the first element is read.
    if (assertions == null || assertions.isEmpty()) {
      throw new ValidationException("/Response/Assertion is missing");
    }

    assert assertions.size() == 1;

    org.opensaml.saml1.core.Assertion assertion = assertions.get(0);

    List<org.opensaml.saml1.core.AuthenticationStatement> authenticationStatements =
        assertion.getAuthenticationStatements();
    if (authenticationStatements == null || authenticationStatements.isEmpty()) {
      throw new ValidationException("/Response/Assertion/AuthenticationStatement is missing");
    }

    assert authenticationStatements.size() == 1;

    // The subject is taken from the first authentication statement only.
    org.opensaml.saml1.core.AuthenticationStatement authenticationStatement = authenticationStatements.get(0);

    // Attributes are gathered from all attribute statements of the same assertion that supplied
    // the subject.
    final List<SamlResponse.Attribute> resAttributes = extractAttributes(assertion.getAttributeStatements());

    // The subject's NameIdentifier supplies both the name ID value and its format.
    final SamlResponse res = new SamlResponse(
        authenticationStatement.getSubject().getNameIdentifier().getNameIdentifier(),
        authenticationStatement.getSubject().getNameIdentifier().getFormat(),
        resAttributes);

    return res;
  }

  private List<SamlResponse.Attribute> extractAttributes(final List<AttributeStatement> attributeStatements) {
    final List<SamlResponse.Attribute> resAttributes = new ArrayList<SamlResponse.Attribute>();
    // With no statements, an empty list is returned, so SamlResponse always receives a non-null
    // list.
    if (attributeStatements == null) {
      return resAttributes;
    }

    for (org.opensaml.saml1.core.AttributeStatement attributeStatement : attributeStatements) {
      final List<org.opensaml.saml1.core.Attribute> attributes = attributeStatement.getAttributes();
      // A statement without an attribute list is skipped rather than failing.
      if (attributes == null) {
        continue;
      }
      for (org.opensaml.saml1.core.Attribute attribute : attributes) {
        final List<SamlResponse.AttributeValue> attributeValues = extractAttributeValues(attribute.getAttributeValues());

        // The attribute namespace fills the nameFormat slot, and null is passed as the friendly
        // name.
        resAttributes.add(new SamlResponse.Attribute(
            attribute.getAttributeName(),
            attribute.getAttributeNamespace(),
            null,
            attributeValues));

      }
    }

    return resAttributes;
  }
}
