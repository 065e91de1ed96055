/*
 * Validates a SAML 2.0 Response and turns it into a SamlResponse, as the SAML 2.0 subclass of
 * SamlResponseValidatorBase. The base processSamlResponse checks the signature first, then calls
 * checkState, checkIssuer, extract and checkAudience in that order, so each step can assume the
 * earlier ones passed. extract runs before checkAudience because extract throws
 * ValidationException when there is no assertion, while checkAudience reads the first assertion
 * directly. The validators keep no per-response state, so the configured key, issuer and audience
 * are the only data shared between calls.
 */
package com.telravio.cloud.saas;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.slf4j.LoggerFactory;

/**
 * Class to do SAML 2.0 response validation
 * 
 */
class SamlResponseValidator20 extends SamlResponseValidatorBase<Response> {
    /**
     * Constructor.
     * 
     * @param idpPublicKey   the IdP's public key
     * @param idpIssuerName  the IdP's identifier
     * @param audience       the SP entity ID
     */
    SamlResponseValidator20(PublicKey idpPublicKey, String idpIssuerName, String audience) {
        // The base constructor throws NullPointerException for a null key, issuer or audience, so
        // later checks can call equals on those values without a null test.
        super(idpPublicKey, idpIssuerName, audience, LoggerFactory.getLogger(SamlResponseValidator20.class));
    }
    @Override
    String format(Response response, String message) {
        // Prefixes each log message with the response ID in brackets, so lines from one response
        // can be grouped.
        return "[" + response.getID() + "] " + message;
    }
    
    @Override
    void checkState(Response response) throws StatusException {
        // status
        if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(response.getStatus().getStatusCode().getValue())) {
            // Any status code other than the Success URI fails here, before the issuer is read;
            // the exception copies the code and any status message and detail.
            throw new StatusException(response.getStatus());
        }
    }

    /** 
     * 
     *  - /Response/Issuer is there and
     *  - /Response/Issuer matches the expected value.
     */
    @Override
    void checkIssuer(Response response, String issuerName) throws ValidationException {
        
        log.trace(format(response, "enter"));
        
        // Issuer string check
        Issuer issuer = response.getIssuer();
        if ( issuer == null ) {
            throw new ValidationException("/Response/Issuer is missing");
        }
        
        log.debug(format(response, issuerName + " vs " + issuer.getValue()));
        // The match is an exact, case-sensitive string comparison with no trimming.
        if ( !issuerName.equals(issuer.getValue()) ) {
            throw new ValidationException("/Response/Issuer doesn't match the expected value.");
        }
        log.trace(format(response, "exit"));
    }
    
    /**
     * Check the following:
     * 
     *  - /Response/Assertion/Condition/Audience matches the expected audience and
     *  - inside /Response/Assertion/Condition, Conditions @NotBefore is not later than now and
     *  - inside /Response/Assertion/Condition, Conditions @NotOnOrAfter is later than now
     */
    @Override
    void checkAudience(Response response, String audienceValue) throws ValidationException {
        log.trace(format(response, "enter"));
        
        // assertion
        assert response.getAssertions().size() == 1;

        //  inside /Response/Assertion/Condition, Conditions @NotBefore is not later than now and
        //  inside /Response/Assertion/Condition, Conditions @NotOnOrAfter is later than now
        Conditions allConditions = response.getAssertions().get(0).getConditions();
        // With no Conditions element, both the validity window and the audience restriction are
        // skipped and the response passes this check.
        if ( allConditions == null ) {
            return;
        }
        // One timestamp is read for both bounds, so NotBefore and NotOnOrAfter are compared
        // against the same instant.
        long currentTime = System.currentTimeMillis();
        DateTime notBefore = allConditions.getNotBefore();
        if ( notBefore != null ) {
            // The window is half-open: with currentTime 1000, a NotBefore of 1000 passes, but a
            // NotOnOrAfter of 1000 fails at the check below.
            if ( notBefore.getMillis() > currentTime ) {
                throw new InvalidConditionException("/Response/Conditions@NotBefore");
            }
        }
        DateTime notAfter = allConditions.getNotOnOrAfter();
        if ( notAfter != null ) {
            if ( notAfter.getMillis() <= currentTime ) {
                throw new InvalidConditionException("/Response/Conditions@NotOnOrAfter: " + notAfter.toString());
            }
        }
        log.debug(format(response, "/Response/Conditions @NotBefore and @NotOnOrAfter ok"));

        // /Response/Conditions/AudienceRestriction/Audience should match expected value.
        List<AudienceRestriction> audienceRestrictions = allConditions.getAudienceRestrictions();
        // Every AudienceRestriction must list the expected audience. For example, with
        // restrictions [A, B] and [C], audience A passes the first but throws on the second.
        if ( audienceRestrictions != null ) {
            for ( AudienceRestriction audienceRestriction : audienceRestrictions ) {
                List<Audience> audiences = audienceRestriction.getAudiences();
                // Assertions only run when the JVM has them enabled, so an empty audience list is
                // not rejected; it leaves isInTheList false and throws.
                assert ( audiences != null && audiences.size() >= 1 );
                
                boolean isInTheList = false;
                for ( Audience audience : audiences ) {
                    
                    String compareToAudience = audience.getAudienceURI();
                    log.debug("comparing audience " + audienceValue + " vs " + compareToAudience);
                    if ( audienceValue.equals(compareToAudience) ) {
                        isInTheList = true;
                        break;
                    }
                }
                
                if ( !isInTheList ) {
                    throw new ValidationException("/Response/Conditions/AudienceRestriction/Audience");
                }
            }
        }
        log.debug(format(response, "/Response/Conditions audienceRestrictions ok"));
        
        log.trace(format(response, "exit"));
    }

    @Override
    SamlResponse extract(Response response) throws ValidationException {
        
        // assertion
        List<Assertion> assertions = response.getAssertions();
        // Both a null and an empty list are rejected, so checkAudience, which runs later, can read
        // the first assertion.
        if ( assertions == null || assertions.isEmpty() ) {
            throw new ValidationException("/Response/Assertion is missing");
        }
        // Only the first assertion is read. With assertions disabled, any later ones are ignored.
        assert assertions.size() == 1;
        Assertion assertion = assertions.get(0);
        
        // check attributes
        List<com.telravio.cloud.saas.SamlResponse.Attribute> resAttributes = extractAttributes(assertion.getAttributeStatements());

        // return
        SamlResponse res = new SamlResponse(
                    assertion.getSubject().getNameID().getValue(),
                    assertion.getSubject().getNameID().getFormat(),
                    resAttributes);
        return res;
    }

    /**
     * Flattens all attribute statements into one list in document order. A null statement list
     * gives an empty list, and a statement with a null attribute list is skipped.
     */
    private List<com.telravio.cloud.saas.SamlResponse.Attribute> extractAttributes(List<AttributeStatement> attributeStatements) {
        List<com.telravio.cloud.saas.SamlResponse.Attribute> resAttributes = new ArrayList<com.telravio.cloud.saas.SamlResponse.Attribute>();
        if ( attributeStatements == null ) {
            return resAttributes;
        }
            
        for ( AttributeStatement attributeStatement : attributeStatements ) {
            List<Attribute> attributes = attributeStatement.getAttributes();
            if ( attributes == null ) {
                continue;
            }

            for ( Attribute attribute : attributes ) {
                // Value conversion is shared with the base class: nil values become null, and
                // empty text becomes an empty string.
                List<com.telravio.cloud.saas.SamlResponse.AttributeValue> attributeValues = extractAttributeValues(attribute.getAttributeValues());
                resAttributes.add(new com.telravio.cloud.saas.SamlResponse.Attribute(attribute.getName(), attribute.getNameFormat(), attribute.getFriendlyName(), attributeValues));
            }
        }
        return resAttributes;
    }
}
