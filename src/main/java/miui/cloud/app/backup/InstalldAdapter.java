package miui.cloud.app.backup;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miui.app.backup.BackupFileInfo;
import miui.app.backup.BackupManager;

/**
 * Adapter class for the restore service calls of {@link BackupManager},
 * define some of user-friendly method, and handle the communication timeout.
 * <p>
 * On timeout the callback binder is not returned to the pool, since the service may still call it.
 */
public class InstalldAdapter {
    /**
     * Written on a binder thread by the callback and read only after the latch's await returns,
     * which makes those writes visible to the waiting thread.
     */
    private static class CallbackResult<F, S> {
        public int errCode;
        public F arg1;
        public S arg2;
    }

    /**
     * A simple lazy init singleton.
     */
    private static class LazyInitRestoreServiceSupport {
        /**
         * Computed once, on the first isSupport call, through class initialization; a service that
         * registers later is not seen.
         */
        public static boolean sSupport;

        static {
            boolean support = false;
            if (ServiceManager.getService(MIUI_RESTORE_SERVICE_NAME) != null) {
                support = true;
            }
            sSupport = support;
        }
    }

    private static final String MIUI_RESTORE_SERVICE_NAME = "miui.restore.service";

    private InstalldAdapter() {

    }

    /**
     * Whether the restore service was registered when this was first called.
     */
    public static boolean isSupport() {
        return LazyInitRestoreServiceSupport.sSupport;
    }

    /**
     * List files in a dir.
     *
     * @param context       to get BackupManager
     * @param path          to list
     * @param space         passed to the service
     * @param uid           passed to the service
     * @param timeoutMillis max time used in invoke the list method, -1 to wait forever
     * @return fileNames with time stamp
     * @throws InterruptedException
     */
    public static ListDataDirResult listDataDir(Context context,
                                                String path,
                                                long space,
                                                int uid,
                                                long timeoutMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        // Counted down once by the callback, so await returns after that single call.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        final CallbackResult<String[], Long> callbackResult = new CallbackResult<>();
        CallbackPool.ListDirCallbackPooled callbackPooled = CallbackPool.getBinder(CallbackPool.ListDirCallbackPooled.class);
        // Cleared only on timeout, when the service may still call the binder later; pooling it
        // then could deliver that late call to another request's listener.
        boolean recycle = true;
        callbackPooled.setListener(new CallbackPool.ListDirCallbackPooled.Listener() {
            @Override
            public void onListDataDirEnd(int errCode, String path, String[] fileNames, long timeStamp) throws RemoteException {
                callbackResult.errCode = errCode;
                callbackResult.arg1 = fileNames;
                callbackResult.arg2 = timeStamp;
                countDownLatch.countDown();
            }
        });

        try {
            // false means the request was not accepted, so no callback is expected and no wait
            // happens.
            boolean rs = BackupManager.getBackupManager(context)
                    .listDataDir(path, space, uid, callbackPooled);
            if (rs) {
                // Only exactly -1 waits without limit. 0 or any other negative value makes the
                // timed await return at once, so the call times out unless the callback has
                // already run.
                if (-1L == timeoutMillis) {
                    countDownLatch.await();
                } else {
                    boolean completed = countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (!completed) {
                        recycle = false;
                        throw new InstalldInvokeTimeoutException();
                    }
                }

                // 0 is the only success code; any other value is kept in the exception's errCode.
                if (callbackResult.errCode == 0) {
                    return new ListDataDirResult(callbackResult.arg1, callbackResult.arg2);
                } else {
                    throw new InstalldOperateFailedException(callbackResult.errCode, "list data dir failed, path: "  + path + ", errCode: " + callbackResult.errCode);
                }
            } else {
                throw new InstalldInvokeFailedException("permission denied or args invalid, invoke failed. ");
            }
        } finally {
            // Reached on success, on both failure exceptions and on interrupt, so the binder goes
            // back to the pool in every case except a timeout.
            if (recycle) {
                callbackPooled.recycle();
            }
        }
    }

    /**
     * Get the info of a data file or dir.
     *
     * @param context       to get BackupManager
     * @param path          to scan
     * @param timeoutMillis max time used in invoke on SystemService side, -1 to wait forever
     * @return a {@link ScanDirInfo} for a dir, otherwise a {@link ScanFileInfo}
     */
    public static ScanInfo getDataFileInfo(Context context,
                                           String path,
                                           long timeoutMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        final CallbackResult<BackupFileInfo, Void> callbackResult = new CallbackResult<>();
        CallbackPool.GetFileInfoCallbackPooled callbackPooled = CallbackPool.getBinder(CallbackPool.GetFileInfoCallbackPooled.class);
        // Same wait, timeout and pooling rules as listDataDir.
        boolean recycle = true;
        callbackPooled.setListener(new CallbackPool.GetFileInfoCallbackPooled.Listener() {
            @Override
            public void onGetDataFileInfoEnd(int errCode, String path, BackupFileInfo bakFileInfo) throws RemoteException {
                callbackResult.errCode = errCode;
                callbackResult.arg1 = bakFileInfo;
                countDownLatch.countDown();
            }
        });

        try {
            boolean rs = BackupManager.getBackupManager(context).getDataFileInfo(path, callbackPooled);
            if (rs) {
                if (-1L == timeoutMillis) {
                    countDownLatch.await();
                } else {
                    boolean completed = countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (!completed) {
                        recycle = false;
                        throw new InstalldInvokeTimeoutException();
                    }
                }

                if (callbackResult.errCode == 0) {
                    BackupFileInfo fileInfo = callbackResult.arg1;
                    // A directory carries only its path; md5, sha1 and size are copied only for a
                    // file.
                    if (fileInfo.isDir) {
                        return new ScanDirInfo(fileInfo.path);
                    } else {
                        return new ScanFileInfo(fileInfo.path, fileInfo.md5, fileInfo.sha1, fileInfo.size);
                    }
                } else {
                    throw new InstalldOperateFailedException(callbackResult.errCode, "get data info failed, path: " + path + ", errCode: " + callbackResult.errCode);
                }
            } else {
                throw new InstalldInvokeFailedException("permission denied or args invalid, invoke failed. ");
            }
        } finally {
            if (recycle) {
                callbackPooled.recycle();
            }
        }
    }

    /**
     * Move user data from source to target path.
     *
     * @param context
     * @param srcBasePath      to move data at
     * @param targetBasePath   to move data to
     * @param targetPaths      data file name to move
     * @param seinfo           passed to the service
     * @param storageFlags     passed to the service
     * @param setSELinuxLabels whether set selinux label
     * @param serialNumber     passed to the service
     * @param timeoutMillis    max time used in invoke on SystemService side, -1 to wait forever
     * @throws InterruptedException
     */
    public static void moveData(Context context,
                                String srcBasePath,
                                String targetBasePath,
                                String targetPaths,
                                String seinfo,
                                int storageFlags,
                                boolean setSELinuxLabels,
                                int serialNumber,
                                long timeoutMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        // Same as the full overload with isInPredictedState set to false.
        moveData(context, srcBasePath, targetBasePath, targetPaths, seinfo, storageFlags, setSELinuxLabels, serialNumber, false, timeoutMillis);
    }

    /**
     * Same wait, timeout and pooling rules as listDataDir. A successful move returns nothing, so
     * the callback keeps only the error code.
     */
    public static void moveData(Context context,
                        String srcBasePath,
                        String targetBasePath,
                        String targetPaths,
                        String seinfo,
                        int storageFlags,
                        boolean setSELinuxLabels,
                        int serialNumber,
                        boolean isInPredictedState,
                        long timeoutMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        final CallbackResult<Void, Void> callbackResult = new CallbackResult<>();
        CallbackPool.TransferDataCallbackPooled callbackPooled = CallbackPool.getBinder(CallbackPool.TransferDataCallbackPooled.class);
        boolean recycle = true;
        callbackPooled.setListener(new CallbackPool.TransferDataCallbackPooled.Listener() {
            @Override
            public void onTransferDataEnd(int errCode, String src, String target) throws RemoteException {
                callbackResult.errCode = errCode;
                countDownLatch.countDown();
            }
        });

        try {
            boolean rs = BackupManager.getBackupManager(context).transferData(
                    srcBasePath,
                    targetBasePath,
                    targetPaths,
                    seinfo,
                    storageFlags,
                    setSELinuxLabels,
                    serialNumber,
                    isInPredictedState,
                    callbackPooled);
            if (rs) {
                if (-1L == timeoutMillis) {
                    countDownLatch.await();
                } else {
                    boolean completed = countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (!completed) {
                        recycle = false;
                        throw new InstalldInvokeTimeoutException();
                    }
                }

                if (callbackResult.errCode != 0) {
                    throw new InstalldOperateFailedException(callbackResult.errCode, "move data failed, src: " + srcBasePath + ", targetBase: " + targetBasePath + ", targetRelative: " + targetPaths + ", errCode: " + callbackResult.errCode);
                }
            } else {
                throw new InstalldInvokeFailedException("permission denied or args invalid, invoke failed. ");
            }

        } finally {
            if (recycle) {
                callbackPooled.recycle();
            }
        }
    }
}
