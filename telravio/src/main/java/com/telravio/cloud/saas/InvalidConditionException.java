/*
 * Validation failure for a broken condition; only code in this package can construct it.
 */
package com.telravio.cloud.saas;

public class InvalidConditionException extends ValidationException {
    private static final long serialVersionUID = 1L;


    InvalidConditionException(String message) {
        super(message);
    }

}
