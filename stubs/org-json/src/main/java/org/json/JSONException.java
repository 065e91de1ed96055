/*
 * Stand-in for the org.json variant that the Telravio web-service client is written against.
 */
package org.json;

/**
 * Thrown when a text is not the JSON that was asked for.
 */
public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
