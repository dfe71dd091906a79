package miui.cloud.app.backup;

/**
 * The package manager did not report in time.
 */
public class PackageManagerInvokeTimeoutException extends Exception {
}
