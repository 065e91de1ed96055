package com.telravio.cloud.saas;

/**
 * An exception representing that the validation of a SAML response or assertion has failed.
 * 
 */
public class ValidationException extends TelravioSaasException {
    private static final long serialVersionUID = 1L;

    /**
     * The constructors are package-private, so only this package raises it; other code can only
     * catch it.
     */
    ValidationException() {
        super();
    }
    ValidationException(String message) {
        super(message);
    }
    ValidationException(Throwable cause) {
        super(cause);
    }
    ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
