package miui.app.backup;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Replacement for the platform's backup manager, which no registry serves: the three restore
 * requests that InstalldAdapter makes, done on java.io. Each returns whether it was accepted and
 * answers later through its callback on another thread, with 0 on success or an errno-like code.
 */
public class BackupManager {
    private static final String TAG = "BackupManager";
    /** The path, or one of the entries to move, does not exist. */
    public static final int ERROR_NOT_FOUND = 2;
    /** A file could not be read or moved. */
    public static final int ERROR_IO = 5;
    private static final BackupManager sInstance = new BackupManager();

    public static BackupManager getBackupManager(Context context) {
        return sInstance;
    }

    private interface Answer {
        void run() throws RemoteException;
    }

    private static void answerLater(Answer answer) {
        new Thread(() -> {
            try {
                answer.run();
            } catch (RemoteException e) {
                Log.w(TAG, "callback failed", e);
            }
        }).start();
    }

    /**
     * Lists the names in the dir, sorted, with the dir's last-modified time as the time stamp.
     */
    public boolean listDataDir(String path, long space, int uid, IListDirCallback callback) {
        if (path == null || callback == null) {
            return false;
        }
        answerLater(() -> {
            File dir = new File(path);
            String[] names = dir.list();
            if (names == null) {
                callback.onListDataDirEnd(ERROR_NOT_FOUND, path, null, 0);
                return;
            }
            Arrays.sort(names);
            callback.onListDataDirEnd(0, path, names, dir.lastModified());
        });
        return true;
    }

    /**
     * A dir is reported with its flag alone; a file with its md5, sha1 (lower-case hex) and size.
     */
    public boolean getDataFileInfo(String path, IGetFileInfoCallback callback) {
        if (path == null || callback == null) {
            return false;
        }
        answerLater(() -> {
            File file = new File(path);
            if (!file.exists()) {
                callback.onGetDataFileInfoEnd(ERROR_NOT_FOUND, path, null);
            } else if (file.isDirectory()) {
                callback.onGetDataFileInfoEnd(0, path, new BackupFileInfo(path, true, null, null, 0));
            } else {
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            md5.update(buffer, 0, n);
                            sha1.update(buffer, 0, n);
                        }
                    }
                    callback.onGetDataFileInfoEnd(0, path, new BackupFileInfo(path, false, hex(md5.digest()), hex(sha1.digest()), file.length()));
                } catch (IOException | NoSuchAlgorithmException e) {
                    callback.onGetDataFileInfoEnd(ERROR_IO, path, null);
                }
            }
        });
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Moves each entry named in targetPaths (separated by ':') from srcBasePath to
     * targetBasePath, stopping at the first that fails. The SELinux and user arguments have no
     * effect here.
     */
    public boolean transferData(String srcBasePath, String targetBasePath, String targetPaths, String seinfo, int storageFlags, boolean setSELinuxLabels, int serialNumber, boolean isInPredictedState, ITransferDataCallback callback) {
        if (srcBasePath == null || targetBasePath == null || targetPaths == null || callback == null) {
            return false;
        }
        answerLater(() -> {
            int errCode = 0;
            for (String name : targetPaths.split(File.pathSeparator)) {
                File from = new File(srcBasePath, name);
                File to = new File(targetBasePath, name);
                if (!from.exists()) {
                    errCode = ERROR_NOT_FOUND;
                    break;
                }
                to.getParentFile().mkdirs();
                if (!from.renameTo(to)) {
                    errCode = ERROR_IO;
                    break;
                }
            }
            callback.onTransferDataEnd(errCode, srcBasePath, targetBasePath);
        });
        return true;
    }
}
