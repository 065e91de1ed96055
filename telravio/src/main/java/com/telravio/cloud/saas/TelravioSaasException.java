/*
 * Base checked exception of the SaaS client; every constructor is protected, so only subclasses
 * and classes in this package create it.
 */
package com.telravio.cloud.saas;

public class TelravioSaasException extends Exception {
    private static final long serialVersionUID = 1L;

    protected TelravioSaasException() {
        super();
    }

    protected TelravioSaasException(String message, Throwable cause){
        super(message, cause);
    }

    protected TelravioSaasException(String message){
        super(message);
    }

    protected TelravioSaasException(Throwable cause) {
        super(cause);
    }
}
