package com.telravio.cloud.saas;

import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusDetail;
import org.opensaml.saml2.core.StatusMessage;

/**
 * The status of a SAML response is non-successful, indicating an error condition on IdP side.
 * 
 */
public class StatusException extends TelravioSaasException {
    private static final long serialVersionUID = 1L;

    final String statusCode;
    final String message;
    final String detail;
    
    /**
     * Message and detail stay null when the IdP omits StatusMessage or StatusDetail. StatusCode is
     * read without a null check.
     */
    StatusException(Status status) {
        super();
        statusCode = status.getStatusCode().getValue();
        StatusMessage message = status.getStatusMessage();
        this.message = message != null ? message.getMessage() : null;
        StatusDetail detail = status.getStatusDetail();
        // Only the detail's text content is kept, so any child element structure is lost.
        this.detail = detail != null ? detail.getDOM().getTextContent() : null;
    }

    StatusException(org.opensaml.saml1.core.Status status) {
        super();
        statusCode = status.getStatusCode().getValue().toString();
        org.opensaml.saml1.core.StatusMessage message = status.getStatusMessage();
        this.message = message != null ? message.getMessage() : null;
        org.opensaml.saml1.core.StatusDetail detail = status.getStatusDetail();
        this.detail = detail != null ? detail.getDOM().getTextContent() : null;
    }

    /**
     * Get the value of /Response/Status/StatusCode
     * @return the string representation
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Get the message found in /Response/Status/StatusMessage
     * @return the message
     */
    @Override
    public String getMessage() {
        // Replaces the Throwable message with the IdP's StatusMessage, which may be null.
        return message;
    }
    
    /**
     * Get the message found in /Response/Status/StatusDetail
     * @return the message
     */
    public String getDetail() {
        return detail;
    }
}
