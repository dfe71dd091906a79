package miui.app.backup;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Replacement for the platform's backup callback of the same name, which no registry serves:
 * the one call that CallbackPool receives.
 */
public interface IListDirCallback {
    void onListDataDirEnd(int errCode, String path, String[] fileNames, long timeStamp) throws RemoteException;

    /**
     * Empty, unlike AIDL Stubs dispatching through onTransact.
     */
    abstract class Stub extends Binder implements IListDirCallback {
    }
}
