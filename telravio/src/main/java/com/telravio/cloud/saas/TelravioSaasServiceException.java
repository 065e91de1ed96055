/*
 * Carries the error fields of a JSON error payload from the service and folds them into the
 * exception message.
 */
package com.telravio.cloud.saas;

import org.json.JSONObject;

/**
 * An exception thrown by Telravio Web Service Server
 */
public class TelravioSaasServiceException extends TelravioSaasException {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final String errorId;
    private final String stacktrace;

    public TelravioSaasServiceException(JSONObject jsonObject) {
        // optString yields "" for a missing key, so getMessage never prints null: Message
        // "Denied", ErrorID "7" and no Exception give "Denied  ErrorID:7  Exception:".
        this.message = jsonObject.optString("Message");
        this.errorId = jsonObject.optString("ErrorID");
        this.stacktrace = jsonObject.optString("Exception");
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        sb.append("  ErrorID:").append(errorId);
        sb.append("  Exception:").append(stacktrace);
        return sb.toString();
    }
}
