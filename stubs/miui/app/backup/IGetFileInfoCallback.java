package miui.app.backup;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Replacement for the platform's backup callback of the same name, which no registry serves:
 * the one call that CallbackPool receives.
 */
public interface IGetFileInfoCallback {
    void onGetDataFileInfoEnd(int errCode, String path, BackupFileInfo bakFileInfo) throws RemoteException;

    /**
     * Empty, unlike AIDL Stubs dispatching through onTransact.
     */
    abstract class Stub extends Binder implements IGetFileInfoCallback {
    }
}
