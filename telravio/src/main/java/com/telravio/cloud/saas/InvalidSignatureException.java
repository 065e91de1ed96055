package com.telravio.cloud.saas;

/**
 * Exception thrown when the saml document signature is not valid or cannot be
 * validated
 */
public class InvalidSignatureException extends ValidationException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructors are package-private, so only this package raises signature failures.
   */
  InvalidSignatureException(final String message, final Throwable cause) {
    super(message, cause);
  }

  InvalidSignatureException(final String message) {
    super(message);
  }

  InvalidSignatureException(final Throwable cause) {
    super(cause);
  }
}
