/*
 * Value holder whose fields are set once in the constructor; the array reference is kept exactly
 * as it was passed in.
 */
package miui.cloud.app.backup;

/**
 * Names listed in a data dir, with the time stamp the service reported for it.
 */
public class ListDataDirResult {
    public final String[] fileNames;

    public final long timeStamp;

    public ListDataDirResult(String[] fileNames, long timeStamp) {
        this.fileNames = fileNames;
        this.timeStamp = timeStamp;
    }
}
