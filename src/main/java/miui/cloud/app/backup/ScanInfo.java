package miui.cloud.app.backup;

/**
 * Result of InstalldAdapter.getDataFileInfo: a ScanFileInfo or a ScanDirInfo.
 */
public interface ScanInfo {
}
