package com.telravio.cloud.saas;

/**
 * The fall-back exception if the saml xml document is malformed.
 * It can happen when decoding saml document (using OpenSaml decoders)
 */
public class InvalidSamlFormatException extends TelravioSaasException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructors are package-private, so only classes in this package can raise this exception.
   */
  InvalidSamlFormatException(final String message, final Throwable cause) {
    super(message, cause);
  }

  InvalidSamlFormatException(final String message) {
    super(message);
  }

  /**
   * Wraps parser and unmarshalling failures so callers see one format error type.
   */
  InvalidSamlFormatException(final Throwable cause) {
    super(cause);
  }
}
