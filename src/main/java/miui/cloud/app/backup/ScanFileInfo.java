/*
 * Immutable ScanInfo for a non-directory entry: its path, md5 and sha1 digest strings, and size,
 * all set once in the constructor.
 */
package miui.cloud.app.backup;

public class ScanFileInfo  implements ScanInfo {
    public final String path;

    public final String md5;

    public final String sha1;

    public final long size;

    public ScanFileInfo(String path, String md5, String sha1, long size) {
        this.path = path;
        this.md5 = md5;
        this.sha1 = sha1;
        this.size = size;
    }
}
