/*
 * Checked exception that carries an optional service error code. The message-only and cause-only
 * constructors both leave the code at -1.
 */
package com.xiaomi.accountsdk.activate;

/**
 * A request to the activation host service failed: the bind, the call itself, or an error code
 * that the service answered.
 */
public class CloudServiceFailureException extends Exception {
    /**
     * Error code answered by the service, or -1 when the failure carries none.
     */
    public final int errCode;

    public CloudServiceFailureException(String message) {
        this(message, -1);
    }

    /**
     * Wraps a lower-level failure, such as a RemoteException, which getCause then returns.
     */
    public CloudServiceFailureException(Throwable cause) {
        super(cause);
        this.errCode = -1;
    }

    public CloudServiceFailureException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }
}
