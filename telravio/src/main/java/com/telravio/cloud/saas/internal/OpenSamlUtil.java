package com.telravio.cloud.saas.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.util.XMLObjectHelper;

/**
 * This class holds only static helpers; the private constructor prevents instances.
 */
public final class OpenSamlUtil {
    
    private OpenSamlUtil() { }
    
    /**
     * Marshall a SAML {@link org.opensaml.xml.XMLObject} object into string representation.
     * 
     * @param xmlObject the object to marshall out
     * @return the String representation
     * @throws  MarshallingException
     */
    public static String toXml(/*not-null*/ XMLObject xmlObject) throws MarshallingException {
        StringWriter writer = new StringWriter();
        
        // The whole object is marshalled, so it must have a registered marshaller and the library
        // must be initialized.
        XMLObjectHelper.marshallToWriter(xmlObject, writer);
        try {
            return writer.toString();
        } finally {
            try {
                // StringWriter.close has no effect; the catch exists only because close declares
                // IOException.
                writer.close();
            }
            catch(IOException e) {
                //nop
            }
        }
    }
    
    /**
     * Parse a string representation of an XML document and return the
     * {@link org.opensaml.xml.XMLObject} representation.
     * 
     * @param xml the XML document to parse
     * @return the XML object parsed
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static XMLObject toXmlObject(/*not-null*/ String xml) throws XMLParserException, UnmarshallingException {
        // The reader is closed even when parsing fails. The Reader and InputStream overloads leave
        // closing to the caller.
        StringReader stringReader = new StringReader(xml);
        try {
            return toXmlObject(stringReader);
        }
        finally {
            stringReader.close();
        }
    }

    /**
     * Parse a string representation of an XML document and return the expected
     * {@link org.opensaml.xml.XMLObject} object representation.
     * 
     * @param xml the XML document to parse
     * @param expectedClass the expected class of the XML object created
     * @return the XML object parsed
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static <T extends XMLObject> T toXmlObject(/*not-null*/ String xml, /*not-null*/ Class<T> expectedClass)
            throws XMLParserException, UnmarshallingException {
        StringReader stringReader = new StringReader(xml);
        try {
            return toXmlObject(stringReader, expectedClass);
        }
        finally {
            stringReader.close();
        }
    }

    /**
     * Parse an XML document read from a {@link Reader} and cast the resulting object as an instance of the provided
     * expected class.
     * 
     * @param reader the reader
     * @param expectedClass the expected class of the XML object created
     * @return the XML object parsed
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static <T extends XMLObject> T toXmlObject(/*not-null*/ Reader reader, /*not-null*/ Class<T> expectedClass)
            throws XMLParserException, UnmarshallingException {
        // If the root element unmarshals to another type, this throws ClassCastException rather
        // than a parse exception.
        return expectedClass.cast(toXmlObject(reader));
    }

    /**
     * Parse an XML document read from an {@link InputStream} and cast the resulting object as an instance of the
     * provided expected class.
     * 
     * @param is the InputStream
     * @param expectedClass the expected class of the XML object created
     * @return the XML object parsed
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static <T extends XMLObject> T toXmlObject(/*not-null*/ InputStream is, /*not-null*/ Class<T> expectedClass)
            throws XMLParserException, UnmarshallingException {
        return expectedClass.cast(toXmlObject(is));
    }

    /**
     * Parse an XML document read from a Reader and return the resulting object.
     * 
     * @param reader reader from which XML document is read
     * @return unmarshalled XML document
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static XMLObject toXmlObject(/*not-null*/ Reader reader) throws XMLParserException, UnmarshallingException {
        // A new parser pool is made on each call, so no parser state is shared between calls.
        BasicParserPool parserPool = new BasicParserPool();
        return XMLObjectHelper.unmarshallFromReader(parserPool, reader);
    }
    
    /**
     * Parse an XML document read from an {@link InputStream} and return the resulting object.
     * 
     * @param is inputstream from which XML document is read
     * @return unmarshalled XML document
     * @throws XMLParserException
     * @throws UnmarshallingException
     */
    public static XMLObject toXmlObject(/*not-null*/ InputStream is) throws XMLParserException, UnmarshallingException {
        BasicParserPool parserPool = new BasicParserPool();
        return XMLObjectHelper.unmarshallFromInputStream(parserPool, is);
    }
    
    /**
     * Sign the {@link SignableSAMLObject} that represents a SAML 2 message/assertion.
     * 
     * @param obj SAML message/assertion to be signed
     * @param privateKey the key used to do signing
     * @param x509 the X509V3 credential to be included in the XML signature that can be verified by SPs 
     * @throws SignatureException
     * @throws SecurityException
     * @throws MarshallingException
     */
    public static void sign(/*not-null*/ SignableSAMLObject obj, /*not-null*/ PrivateKey privateKey, /*not-null*/ X509Certificate x509)
            throws SignatureException, org.opensaml.xml.security.SecurityException, MarshallingException {
        BasicX509Credential signingCredential = new BasicX509Credential();
        signingCredential.setPrivateKey(privateKey);
        signingCredential.setEntityCertificate(x509);

        Signature signature = new SignatureBuilder().buildObject();
        signature.setSigningCredential(signingCredential);
        
        // With a null configuration, the algorithm and canonicalization come from the global
        // security configuration.
        SecurityHelper.prepareSignatureParams(signature, signingCredential, null, null);
        
        // The signature is attached before marshalling so its element is part of the DOM that
        // signObject then signs. Any change to obj after signing breaks the signature.
        obj.setSignature(signature);
        
        // Need to marshall obj so that Signature can be signed
        Configuration.getMarshallerFactory().getMarshaller(obj).marshall(obj);
        
        // Sign the object
        Signer.signObject(signature);
    }

}
