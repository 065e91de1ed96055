package com.telravio.cloud.saas;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.SignatureValidator;
import org.slf4j.Logger;

/**
 * Base class to do SAML response validation
 * 
 */
abstract class SamlResponseValidatorBase<_RESPONSE extends SignableXMLObject> {
    /**
     * The log must be non-null, because the constructor writes to it before returning. The other
     * three fields are never null once construction succeeds.
     */
    final Logger log;
    final PublicKey idpPublicKey;
    final String audience;
    final String idpIssuerName;
    
    /**
     * Constructor.
     * 
     * @param idpPublicKey   the IdP's public key
     * @param idpIssuerName  the IdP's identifier
     * @param audience       the SP entity ID
     * @param log            the logger
     */
    SamlResponseValidatorBase(
            PublicKey idpPublicKey,
            String idpIssuerName,
            String audience,
            Logger log) {
        this.log = log;
        
        // The null checks come before the debug lines, so the toString call on the key and the
        // logging of the other values never see null.
        if ( idpPublicKey == null ) {
            throw new NullPointerException("idpPublicKey");
        }
        if ( audience == null ) {
            throw new NullPointerException("audience");
        }
        if ( idpIssuerName == null ) {
            throw new NullPointerException("idpIssuerName");
        }
        log.debug("idpPublicKey = " + idpPublicKey.toString());
        log.debug("spEntityId = " + audience);
        log.debug("idpIssuerName = " + idpIssuerName);
        
        this.idpPublicKey = idpPublicKey;
        this.audience = audience;
        this.idpIssuerName = idpIssuerName;
    }
    
    /**
     * Get idp public key object created from the public key string provided by user
     * @return IdP public key
     */
    PublicKey getIdpPublicKey() {
        return idpPublicKey;
    }
    /**
     * Get audience for SAMLResponse validator
     * @return audience from SAMLResponse
     */
    String getAudience() {
        return audience;
    }

    /**
     * Get idp issuer name for SAMLResponse validator
     * @return idp issuer name for SAMLResponse
     */
    String getIdpIssuerName() {
        return idpIssuerName;
    }
    /**
     * Format log output.
     * 
     * @param response  SSO response
     * @param message  log message
     * @return formattedlog message
     */
    abstract String format(_RESPONSE response, String message);
    
    /**
     * Process a SAML response to validate and return.
     * 
     * @param response the SAML response
     * @return a value object of SAML response
     * @throws  ValidationException   the response message is invalid
     * @throws  StatusException       the response has a non-successful status
     * @throws  TelravioSaasException the processing of the SAML response has failed
     */
    public SamlResponse processSamlResponse(_RESPONSE response)
            throws ValidationException, StatusException, TelravioSaasException {
        
        // Each step throws on failure, so a result is returned only when the signature, status,
        // issuer and audience checks all pass. The signature is checked first, so the later steps
        // read a response whose signature has verified. format is called here on the raw,
        // unvalidated response and must cope with any content.
        log.trace(format(response, "enter"));
        
        /*
         * Signature
         */ 
        checkSignature(response, idpPublicKey);
        
        /*
         * status
         */
        checkState(response);


        /*
         * Issuer string check
         */
        checkIssuer(response, idpIssuerName);
        
        /*
         * Assertion, found before the audience check reads its conditions
         */
        SamlResponse result = extract(response);

        /*
         * Audience Check
         */
        checkAudience(response, audience);

        log.trace(format(response, "exit"));
        return result;
    }
    
    /**
     * Check the following:
     * 
     *  - /Response is signed.
     *  - Signature passes SignatureProfileValidator validation.
     *  - Signature passes SignatureValidator validation.
     * 
     * @param response       SSO response
     * @param publickey      the public key to verify the signature
     * @throws ValidationException
     */
    private void checkSignature(_RESPONSE response, PublicKey publickey) throws ValidationException {
        log.trace(format(response, "enter"));
        
        // The profile check runs first, so a signature that does not conform to the SAML signature
        // profile is rejected before any cryptographic verification.
        SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
        // check if response xml object is signed
        if(response.getSignature() == null) {
            // An unsigned response always fails here; it is never passed on to the later checks.
            throw new InvalidSignatureException("/Response/Signature is missing");
        }
        try {
            profileValidator.validate(response.getSignature());
            log.debug(format(response, "SAMLSignatureProfileValidator ok"));
        }
        catch(org.opensaml.xml.validation.ValidationException e) {
            throw new InvalidSignatureException("/Response/Signature is invalid", e);
        }

        // The credential holds only the configured IdP key, so any key or certificate carried
        // inside the signature plays no part in verification.
        BasicCredential credential = new BasicCredential();
        credential.setPublicKey(publickey);
        SignatureValidator sigValidator = new SignatureValidator(credential);
        try {
            sigValidator.validate(response.getSignature());       
            log.debug(format(response, "SignatureValidator ok"));
        }
        catch(org.opensaml.xml.validation.ValidationException e) {
            // Indicates signature did not verify
            throw new InvalidSignatureException("/Response/Signature is invalid", e);
        }
        
        log.trace(format(response, "exit"));
    }

    /**
     * Check the following:
     * 
     *  - /Response/Status passes the validation with no exception thrown.
     * 
     * @param response       SSO response
     * @throws StatusException   the response has a non-successful status
     */
    abstract void checkState(_RESPONSE response) throws StatusException;
    
    /** 
     * Check the following:
     * 
     *  - /Response/Issuer is there and
     *  - /Response/Issuer matches the expected value.
     *  
     *  @param response       SSO response
     *  @param issuerName   the expected issuer name
     */
    abstract void checkIssuer(_RESPONSE response, String issuerName) throws ValidationException;
    
    /**
     * Check the following:
     * 
     *  - /Response/Assertion/Condition/Audience matches the Audience of Service Provider.
     *  - inside /Response/Assertion/Condition, Conditions @NotBefore is not later than now and
     *  - inside /Response/Assertion/Condition, Conditions @NotOnOrAfter is not earlier than now
     */
    abstract void checkAudience(_RESPONSE response, String audienceValue) throws ValidationException;

    /**
     * Extract and return the assertion attributes.
     * 
     * @param response       SSO response
     * @return the attributes
     */
    abstract SamlResponse extract(_RESPONSE response) throws ValidationException;
    
    /**
     * Extract attributes from the list of {@link org.opensaml.xml.XMLObject} that represent the values of a SAML
     * attribute, narrowed by the type of SAML attribute value represented.
     * 
     * @param attributeValues the list to process
     * @return the attributes extracted
     */
    List<SamlResponse.AttributeValue> extractAttributeValues(List<XMLObject> attributeValues) {
        // A null list gives an empty list, never null. Otherwise each input value yields exactly
        // one entry, in the same order.
        List<SamlResponse.AttributeValue> resAttrValues = new ArrayList<SamlResponse.AttributeValue>();
        if ( attributeValues == null ) {
            return resAttrValues;
        }
        
        for ( XMLObject attributeValue : attributeValues ) {                
            //attribute type
            String format;
            String value;
            if (attributeValue instanceof XSString) {
                format = attributeValue.getSchemaType().toString();
                // isNil may return null, which counts as not nil. xsi:nil="true" gives a null
                // value, while an empty element gives "".
                if (Boolean.TRUE.equals(attributeValue.isNil())) {
                    value = null;
                } else {
                    value = ((XSString) attributeValue).getValue();
                    if (value == null) {
                        value = "";
                    }
                }
            } else {
                // A value without xsi:type has no schema type, and then no format
                format = attributeValue.getSchemaType() == null ? null : attributeValue.getSchemaType().toString();
                if (Boolean.TRUE.equals(attributeValue.isNil())) {
                    value = null;
                } else {
                    // Other types are read as the text of the DOM kept from unmarshalling, so
                    // nested markup collapses into its text.
                    value = attributeValue.getDOM().getTextContent();
                    if ( value == null ) {
                        value = "";
                    }
                }
            }
            // Here format is null only for a value from the non-string branch that has no schema
            // type.
            resAttrValues.add(new SamlResponse.AttributeValue(format, value));
        }
        return resAttrValues;
    }
}
