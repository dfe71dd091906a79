package miui.cloud.app.backup;

/**
 * All restore service failure exception map to this exception type.
 */
public class InstalldInvokeFailedException extends Exception {
    public InstalldInvokeFailedException(String message) {
        super(message);
    }

    /**
     * Wraps an underlying cause; the message is then taken from that cause.
     */
    public InstalldInvokeFailedException(Throwable cause) {
        super(cause);
    }
}
