package miui.cloud.app.backup;

/**
 * The restore service accepted a request but did not answer in time.
 */
public class InstalldInvokeTimeoutException extends Exception {
}
