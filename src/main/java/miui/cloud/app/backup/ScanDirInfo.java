/*
 * Directory case of ScanInfo, holding nothing but the path it was created with.
 */
package miui.cloud.app.backup;

/**
 * Immutable result for a directory; it carries only its path.
 */
public class ScanDirInfo implements ScanInfo {
    public final String path;

    public ScanDirInfo(String path) {
        this.path = path;
    }
}
