package miui.app.backup;

/**
 * Replacement for the platform's backup file description, which no registry serves: what
 * BackupManager.getDataFileInfo reports of a file or a dir.
 */
public class BackupFileInfo {
    public final String path;
    public final boolean isDir;
    public final String md5;
    public final String sha1;
    public final long size;

    public BackupFileInfo(String path, boolean isDir, String md5, String sha1, long size) {
        this.path = path;
        this.isDir = isDir;
        this.md5 = md5;
        this.sha1 = sha1;
        this.size = size;
    }
}
