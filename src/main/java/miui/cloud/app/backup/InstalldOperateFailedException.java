package miui.cloud.app.backup;

/**
 * To indicate one operation failed when interact with native installd service.
 */
public class InstalldOperateFailedException extends Exception {
    /**
     * Error code from native command execution.
     */
    public final int errCode;

    /**
     * Default constructor.
     * @param errCode
     * @param message
     */
    public InstalldOperateFailedException(int errCode, String message) {
        // Holds the nonzero code reported by the service callback; InstalldAdapter never throws
        // this with 0.
        super(message);
        this.errCode = errCode;
    }
}
