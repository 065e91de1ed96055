package com.telravio;

/**
 * Checked exception raised by stream handlers; callers wrap it, for example into
 * TelravioSaasException.
 */
public class HandlerException extends Exception {
    private static final long serialVersionUID = 2L;

    public HandlerException(Throwable cause) {
        super(cause);
    }

    public HandlerException(String message) {
        super(message);
    }
}
