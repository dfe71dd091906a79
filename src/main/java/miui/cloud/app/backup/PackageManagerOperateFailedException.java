package miui.cloud.app.backup;

public class PackageManagerOperateFailedException extends Exception{
    /**
     * Corresponding {@link android.content.pm.PackageManager} error code.
     */
    public final int errCode;

    /**
     * Default constructor.
     * @param errCode
     * @param message
     */
    public PackageManagerOperateFailedException(int errCode, String message) {
        // Holds the delete observer's return code, never DELETE_SUCCEEDED when thrown by
        // PackageManagerAdapter.
        super(message);
        this.errCode = errCode;
    }
}
