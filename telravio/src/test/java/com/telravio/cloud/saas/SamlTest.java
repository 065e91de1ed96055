/*
 * Tests the SAML factory and its response validator end to end. A class-wide setup loads a key
 * store from the classpath and builds one factory from inline metadata that lists only the "idp"
 * signing certificate and one HTTP-POST endpoint. Helper methods assemble OpenSAML objects, sign
 * them with a chosen key alias and serialize them. Each test changes one element of a valid
 * message before signing, or alters the signed text afterwards, then checks which exception class
 * and message the validator raises. SAML 2.0 and SAML 1.1 responses go through the same validator.
 */
package com.telravio.cloud.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telravio.cloud.saas.internal.OpenSamlUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusDetail;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSStringBuilder;

/**
 * IdP metadata, AuthnRequests and SAML 2.0 and 1.1 responses, signed here as an IdP signs them.
 */
public class SamlTest {
    /**
     * IDP is both the entityID in the metadata and the issuer set on every built response, so an
     * unchanged response names the issuer the factory expects.
     */
    static final String IDP = "https://idp.example/";
    /**
     * SP is given to the factory twice and is the audience the built assertions name. It is also
     * the issuer the tests expect on generated AuthnRequests.
     */
    static final String SP = "https://sp.example/";
    /**
     * One HTTP-POST single sign-on endpoint. The metadata cases include it zero, one or two times
     * to test a missing, a valid and a duplicate binding.
     */
    static final String POST = "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " Location=\"https://idp.example/sso\"/>";
    /**
     * Holds the "idp" key, whose certificate goes into the metadata, and an "other" key, whose
     * certificate is never listed, so its signatures must be rejected.
     */
    static KeyStore keyStore;
    /**
     * Shared by all tests, which rely on setUp having run first.
     */
    static TelravioSamlFactory factory;

    @BeforeClass
    public static void setUp() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(SamlTest.class.getResourceAsStream("/idp.p12"), "changeit".toCharArray());
        // The same SP value is passed for both SP arguments.
        factory = new TelravioSamlFactory(metadata(keyDescriptor("idp") + POST), SP, SP);
    }

    static X509Certificate cert(String alias) throws Exception {
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /**
     * Embeds the alias's DER certificate as single-line base64 in a signing KeyDescriptor. The ds
     * prefix it uses is declared only by metadata(), so the fragment must be wrapped by it.
     */
    static String keyDescriptor(String alias) throws Exception {
        return "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert(alias).getEncoded())
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>";
    }

    /**
     * Declares the md and ds namespaces on the root so the fragments from keyDescriptor and POST
     * resolve. Empty content gives a descriptor with neither a key nor a binding.
     */
    static String metadata(String descriptorContent) {
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + IDP + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + descriptorContent + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * Builds from the registered builder and casts to whatever type the caller assigns. A wrong
     * target type only fails with a ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /**
     * Signs, then serializes. Tests change the object before this call, and tampering after
     * signing is done on the returned string.
     */
    static String sign(SignableSAMLObject object, String alias) throws Exception {
        OpenSamlUtil.sign(object, (PrivateKey) keyStore.getKey(alias, "changeit".toCharArray()), cert(alias));
        return OpenSamlUtil.toXml(object);
    }

    /**
     * Produces a value typed xs:string, unlike the XSAny value later in the test, which has no
     * xsi:type.
     */
    static XSString string(QName name, String value) {
        XSString xs = new XSStringBuilder().buildObject(name, XSString.TYPE_NAME);
        xs.setValue(value);
        return xs;
    }

    static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    /**
     * Holds only a top-level status code. A message or detail must be added by the caller.
     */
    static Status status(String code) {
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);
        return status;
    }

    /** A valid SAML 2.0 response for alice, unsigned, for the test to change before signing. */
    static Response response() {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        // The underscore prefix keeps the ID a valid XML ID, because a UUID can start with a
        // digit, which an NCName may not.
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setIssuer(issuer(IDP));
        response.setStatus(status(StatusCode.SUCCESS_URI));

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(new DateTime());
        assertion.setIssuer(issuer(IDP));
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue("alice");
        nameId.setFormat(NameID.EMAIL);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        assertion.setSubject(subject);

        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(SP);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        // The window runs from one minute before now to five after, so immediate validation sees
        // the assertion as current. timeWindowIsChecked moves one bound past now.
        conditions.setNotBefore(new DateTime().minusMinutes(1));
        conditions.setNotOnOrAfter(new DateTime().plusMinutes(5));
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        Attribute groups = build(Attribute.DEFAULT_ELEMENT_NAME);
        groups.setName("groups");
        groups.setNameFormat(Attribute.BASIC);
        // The values are added in order, staff then admins. The attribute test appends a third
        // value and expects this order kept.
        groups.getAttributeValues().add(string(AttributeValue.DEFAULT_ELEMENT_NAME, "staff"));
        groups.getAttributeValues().add(string(AttributeValue.DEFAULT_ELEMENT_NAME, "admins"));
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(groups);
        assertion.getAttributeStatements().add(statement);
        // This is the single assertion. The missing-assertion case clears this list.
        response.getAssertions().add(assertion);
        return response;
    }

    static TelravioSaasException failure(String responseXml) throws Exception {
        // Uses the shared factory's validator.
        return failure(factory.getResponseValidator(), responseXml);
    }

    /**
     * Returns the exception so callers can check its class and fields. An accepted input throws an
     * AssertionError, and an exception of any other type propagates and errors the test.
     */
    static TelravioSaasException failure(ISamlResponseValidator validator, String responseXml) throws Exception {
        try {
            validator.processSamlResponseXml(responseXml);
        } catch (TelravioSaasException e) {
            return e;
        }
        throw new AssertionError("accepted: " + responseXml);
    }

    /**
     * The class must match exactly, so a subclass fails the check. The message is also used as the
     * assertion text when the substring is absent.
     */
    static void assertFails(Class<?> expected, String messagePart, String responseXml) throws Exception {
        TelravioSaasException e = failure(responseXml);
        assertEquals(expected, e.getClass());
        assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }

    @Test
    public void metadataFromXmlAndUrl() throws Exception {
        assertEquals("https://idp.example/sso", factory.getIdpPostUrl());
        assertEquals(cert("idp"), factory.getCertificate());
        // The issuer defaults to the entityID: a response from it passes.
        assertEquals("alice", factory.getResponseValidator().processSamlResponseXml(sign(response(), "idp")).getNameid());

        // The same metadata is written to a temporary file to test the URL constructor.
        File file = File.createTempFile("idp", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), metadata(keyDescriptor("idp") + POST).getBytes(StandardCharsets.UTF_8));
        // An explicit expected issuer differs from the entityID. A response issued as IDP is
        // therefore rejected with ValidationException, even though its signature matches the
        // certificate from this metadata.
        TelravioSamlFactory fromUrl = new TelravioSamlFactory(file.toURI().toURL(), "https://other-idp/", SP, SP);
        assertEquals("https://idp.example/sso", fromUrl.getIdpPostUrl());
        assertEquals(ValidationException.class,
                failure(fromUrl.getResponseValidator(), sign(response(), "idp")).getClass());
    }

    @Test
    public void badMetadataIsRejectedWithItsReason() throws Exception {
        // Each row holds the expected message fragment, then the metadata. The "not xml" row is an
        // unclosed tag, and its message is not checked.
        String[][] cases = {
            {"not xml", "<md:EntityDescriptor"},
            {"IDPSSODescriptor", metadata(keyDescriptor("idp") + POST).replace("IDPSSODescriptor", "SPSSODescriptor")},
            {"Certificate is missing", metadata(POST)},
            {"HTTP-POST is not defined", metadata(keyDescriptor("idp"))},
            {"HTTP-POST is already defined", metadata(keyDescriptor("idp") + POST + POST)},
        };
        for (String[] c : cases) {
            try {
                new TelravioSamlFactory(c[1], SP, SP);
                // fail throws an AssertionError, which the catch below does not take, so a row
                // that is accepted is reported by its name.
                fail(c[0]);
            } catch (InvalidSamlFormatException e) {
                assertTrue(c[0] + ": " + e.getMessage(), c[0].equals("not xml") || e.getMessage().contains(c[0]));
            }
        }
    }

    @Test
    public void authnRequestCarriesTheSpIssuer() throws Exception {
        ISamlRequestGenerator generator = factory.getRequestGenerator();
        String xml = generator.generateRequestXml();
        // The generated request asks the IdP to allow creating a new identifier.
        assertTrue(xml, xml.contains("AllowCreate=\"true\""));
        AuthnRequest first = OpenSamlUtil.toXmlObject(xml, AuthnRequest.class);
        assertEquals(SP, first.getIssuer().getValue());

        String encoded = generator.generateRequest();
        // generateRequest returns base64 without line breaks. The basic decoder below would reject
        // line separators anyway.
        assertFalse(encoded.contains("\n"));
        AuthnRequest second = OpenSamlUtil.toXmlObject(
                new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8), AuthnRequest.class);
        assertEquals(SP, second.getIssuer().getValue());
        // Each call must produce a fresh request ID.
        assertNotEquals(first.getID(), second.getID());
    }

    @Test
    public void validSaml20ResponseGivesNameIdAndAttributes() throws Exception {
        Response response = response();
        // A value without xsi:type, which has no schema type
        XSAny untyped = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
        untyped.setTextContent("guests");
        response.getAssertions().get(0).getAttributeStatements().get(0).getAttributes().get(0)
                .getAttributeValues().add(untyped);
        String xml = sign(response, "idp");
        // processSamlResponse takes base64 of the XML, while processSamlResponseXml below takes
        // the raw XML. The same signed document is accepted through both.
        SamlResponse result = factory.getResponseValidator().processSamlResponse(
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("alice", result.getNameid());
        assertEquals(NameID.EMAIL, result.getNameFormat());
        assertEquals(Arrays.asList("staff", "admins", "guests"), result.getAttributeValues("groups"));
        assertEquals(Attribute.BASIC, result.getAttribute("groups").getNameFormat());
        assertEquals("alice", factory.getResponseValidator().processSamlResponseXml(xml).getNameid());
    }

    @Test
    public void signatureFailures() throws Exception {
        // An unsigned response fails as missing.
        assertFails(InvalidSignatureException.class, "missing", OpenSamlUtil.toXml(response()));
        // Changing the name ID text after signing breaks the digest, so the signature is reported
        // invalid.
        assertFails(InvalidSignatureException.class, "invalid",
                sign(response(), "idp").replace(">alice<", ">mallory<"));
        // A signature made with a key not listed in the metadata is also reported invalid.
        assertFails(InvalidSignatureException.class, "invalid", sign(response(), "other"));
    }

    @Test
    public void nonSuccessStatusGivesStatusException() throws Exception {
        Response response = response();
        response.setStatus(status(StatusCode.REQUESTER_URI));
        StatusMessage message = build(StatusMessage.DEFAULT_ELEMENT_NAME);
        message.setMessage("denied");
        response.getStatus().setStatusMessage(message);
        // An arbitrary element in a test namespace, with prefix t. The exception's detail is
        // expected to be its text, and the status message becomes the exception message.
        XSAny reason = new XSAnyBuilder().buildObject("urn:test", "Reason", "t");
        reason.setTextContent("locked out");
        StatusDetail detail = build(StatusDetail.DEFAULT_ELEMENT_NAME);
        detail.getUnknownXMLObjects().add(reason);
        response.getStatus().setStatusDetail(detail);

        StatusException e = (StatusException) failure(sign(response, "idp"));
        assertEquals(StatusCode.REQUESTER_URI, e.getStatusCode());
        assertEquals("denied", e.getMessage());
        assertEquals("locked out", e.getDetail());
    }

    @Test
    public void issuerAudienceAndAssertionAreChecked() throws Exception {
        // Each case changes one field of a valid response and is signed with the right key, so
        // only the named check can fail.
        Response otherIssuer = response();
        otherIssuer.getIssuer().setValue("https://evil.example/");
        assertFails(ValidationException.class, "Issuer", sign(otherIssuer, "idp"));

        Response otherAudience = response();
        otherAudience.getAssertions().get(0).getConditions().getAudienceRestrictions().get(0)
                .getAudiences().get(0).setAudienceURI("https://other-sp/");
        assertFails(ValidationException.class, "Audience", sign(otherAudience, "idp"));

        Response noAssertion = response();
        noAssertion.getAssertions().clear();
        // The signature covers the response itself, so removing the assertion still leaves a valid
        // signature.
        assertFails(ValidationException.class, "Assertion is missing", sign(noAssertion, "idp"));
    }

    @Test
    public void timeWindowIsChecked() throws Exception {
        Response early = response();
        // NotBefore one minute in the future makes the assertion not yet valid.
        early.getAssertions().get(0).getConditions().setNotBefore(new DateTime().plusMinutes(1));
        assertFails(InvalidConditionException.class, "NotBefore", sign(early, "idp"));

        Response late = response();
        // NotOnOrAfter one minute in the past makes it expired.
        late.getAssertions().get(0).getConditions().setNotOnOrAfter(new DateTime().minusMinutes(1));
        assertFails(InvalidConditionException.class, "NotOnOrAfter", sign(late, "idp"));
    }

    @Test
    public void inputThatIsNoResponseIsRejected() throws Exception {
        // Text that is not XML fails as a format error.
        assertEquals(InvalidSamlFormatException.class, failure("not xml").getClass());
        // Well-formed XML with the wrong root, here an AuthnRequest, fails validation instead,
        // naming the element.
        assertFails(ValidationException.class, "AuthnRequest", factory.getRequestGenerator().generateRequestXml());
    }

    /** A valid SAML 1.1 response for bob, unsigned. */
    static org.opensaml.saml1.core.Response response11(String assertionIssuer) {
        org.opensaml.saml1.core.NameIdentifier nameId = build(org.opensaml.saml1.core.NameIdentifier.DEFAULT_ELEMENT_NAME);
        nameId.setNameIdentifier("bob");
        nameId.setFormat(org.opensaml.saml1.core.NameIdentifier.UNSPECIFIED);
        org.opensaml.saml1.core.Subject subject = build(org.opensaml.saml1.core.Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameIdentifier(nameId);
        org.opensaml.saml1.core.AuthenticationStatement authentication =
                build(org.opensaml.saml1.core.AuthenticationStatement.DEFAULT_ELEMENT_NAME);
        authentication.setSubject(subject);
        // SAML 1.1 puts the subject inside the authentication statement, not directly on the
        // assertion.
        authentication.setAuthenticationInstant(new DateTime());

        org.opensaml.saml1.core.Attribute attribute = build(org.opensaml.saml1.core.Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setAttributeName("email");
        // The test expects this namespace to come back as the attribute's name format.
        attribute.setAttributeNamespace("urn:test:attributes");
        attribute.getAttributeValues().add(
                string(org.opensaml.saml1.core.AttributeValue.DEFAULT_ELEMENT_NAME, "bob@example.com"));
        org.opensaml.saml1.core.AttributeStatement statement =
                build(org.opensaml.saml1.core.AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(attribute);

        org.opensaml.saml1.core.Audience audience = build(org.opensaml.saml1.core.Audience.DEFAULT_ELEMENT_NAME);
        audience.setUri(SP);
        org.opensaml.saml1.core.AudienceRestrictionCondition restriction =
                build(org.opensaml.saml1.core.AudienceRestrictionCondition.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        org.opensaml.saml1.core.Conditions conditions = build(org.opensaml.saml1.core.Conditions.DEFAULT_ELEMENT_NAME);
        conditions.getAudienceRestrictionConditions().add(restriction);

        org.opensaml.saml1.core.Assertion assertion = build(org.opensaml.saml1.core.Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        // In SAML 1.1 the issuer is a plain string on the assertion, and the response carries
        // none. It is a parameter so a test can supply a wrong one.
        assertion.setIssuer(assertionIssuer);
        assertion.setIssueInstant(new DateTime());
        assertion.setConditions(conditions);
        assertion.getAuthenticationStatements().add(authentication);
        assertion.getAttributeStatements().add(statement);

        org.opensaml.saml1.core.StatusCode code = build(org.opensaml.saml1.core.StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(org.opensaml.saml1.core.StatusCode.SUCCESS);
        org.opensaml.saml1.core.Status status = build(org.opensaml.saml1.core.Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        org.opensaml.saml1.core.Response response = build(org.opensaml.saml1.core.Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setStatus(status);
        response.getAssertions().add(assertion);
        return response;
    }

    @Test
    public void saml11ResponseGoesThroughTheSameValidator() throws Exception {
        // The factory was built from SAML 2.0 metadata, yet the same validator accepts this 1.1
        // response signed by the listed key.
        SamlResponse result = factory.getResponseValidator().processSamlResponseXml(sign(response11(IDP), "idp"));
        assertEquals("bob", result.getNameid());
        assertEquals(org.opensaml.saml1.core.NameIdentifier.UNSPECIFIED, result.getNameFormat());
        assertEquals("urn:test:attributes", result.getAttribute("email").getNameFormat());
        assertEquals(Arrays.asList("bob@example.com"), result.getAttributeValues("email"));

        assertFails(ValidationException.class, "Issuer", sign(response11("https://evil.example/"), "idp"));

        org.opensaml.saml1.core.Response denied = response11(IDP);
        // Changing the 1.1 status code to Requester must raise the same StatusException type as a
        // SAML 2.0 failure.
        denied.getStatus().getStatusCode().setValue(org.opensaml.saml1.core.StatusCode.REQUESTER);
        assertEquals(StatusException.class, failure(sign(denied, "idp")).getClass());
    }
}
