/*
 * Keeps three lock-free queues of reusable binder callback stubs for the backup manager's
 * list-dir, file-info and transfer-data calls. getBinder hands out a queued stub of the requested
 * class, or builds a new one when that queue is empty. A caller sets a Listener, passes the stub
 * to the service, then calls recycle, which clears the listener and puts the stub back on its
 * queue. Each stub forwards the service's callback only while a listener is set. The queues are
 * static and concurrent, so all threads share them.
 */
package miui.cloud.app.backup;

import android.os.RemoteException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import miui.app.backup.BackupFileInfo;
import miui.app.backup.IGetFileInfoCallback;
import miui.app.backup.IListDirCallback;
import miui.app.backup.ITransferDataCallback;

/**
 * {@link miui.app.backup.BackupManager} related binder pool.
 */

public class CallbackPool {
    /**
     * Interface for pooled aidl.
     */
    public interface Pooled {
    }

    /**
     * Idle list-dir stubs; only recycle adds to this queue and only getBinder takes from it.
     */
    private static Queue<ListDirCallbackPooled> sListDirCallbackPool = new ConcurrentLinkedQueue<>();

    private static Queue<GetFileInfoCallbackPooled> sGetFileInfoCallbackPool = new ConcurrentLinkedQueue<>();

    private static Queue<TransferDataCallbackPooled> sTransferDataCallbackPool = new ConcurrentLinkedQueue<>();

    /**
     * The class must be exactly one of the three pooled types, since it is compared by identity;
     * any other Pooled class throws IllegalArgumentException. For example,
     * getBinder(GetFileInfoCallbackPooled.class) on an empty queue gets null from poll and builds
     * a fresh stub.
     */
    public static <T extends Pooled> T getBinder(Class<T> instanceClass) throws IllegalArgumentException {
        T instance = null;
        if (instanceClass == ListDirCallbackPooled.class) {
            // Casting null returns null, so an empty queue falls through to the construction
            // below.
            instance = instanceClass.cast(sListDirCallbackPool.poll());
            if (instance == null) {
                instance = instanceClass.cast(new ListDirCallbackPooled());
            }
        } else if (instanceClass == GetFileInfoCallbackPooled.class) {
            instance = instanceClass.cast(sGetFileInfoCallbackPool.poll());
            if (instance == null) {
                instance = instanceClass.cast(new GetFileInfoCallbackPooled());
            }
        } else if (instanceClass == TransferDataCallbackPooled.class) {
            instance = instanceClass.cast(sTransferDataCallbackPool.poll());
            if (instance == null) {
                instance = instanceClass.cast(new TransferDataCallbackPooled());
            }
        } else {
            throw new IllegalArgumentException("Illegal instanceClass!");
        }
        return instance;
    }

    public static class ListDirCallbackPooled extends IListDirCallback.Stub implements Pooled {
        public interface Listener {
            /**
             * Receives the service's result for one listDataDir call made with this stub.
             */
            void onListDataDirEnd(int errCode, String path, String[] fileNames, long timeStamp) throws RemoteException;
        }

        private Listener mListener;

        @Override
        public void onListDataDirEnd(int errCode, String path, String[] fileNames, long timeStamp) throws RemoteException {
            // The listener is null before setListener and after recycle, and the callback is then
            // ignored.
            if (mListener != null) {
                mListener.onListDataDirEnd(errCode, path, fileNames, timeStamp);
            }
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        /**
         * Clearing the listener first means a reused stub never reports to the previous caller.
         * The stub must not be used after this, because getBinder may hand it to another caller.
         */
        public void recycle() {
            mListener = null;
            sListDirCallbackPool.offer(this);
        }
    }

    public static class GetFileInfoCallbackPooled extends IGetFileInfoCallback.Stub implements Pooled {
        public interface Listener {
            void onGetDataFileInfoEnd(int errCode, String path, BackupFileInfo bakFileInfo) throws RemoteException;
        }

        private Listener mListener;

        @Override
        public void onGetDataFileInfoEnd(int errCode, String path, BackupFileInfo bakFileInfo) throws RemoteException {
            // Ignored while no listener is set, as in the list-dir stub.
            if (mListener != null) {
                mListener.onGetDataFileInfoEnd(errCode, path, bakFileInfo);
            }
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        public void recycle() {
            // Same reset-then-offer order as the list-dir stub.
            mListener = null;
            sGetFileInfoCallbackPool.offer(this);
        }
    }

    public static class TransferDataCallbackPooled extends ITransferDataCallback.Stub implements Pooled {
        public interface Listener {
            void onTransferDataEnd(int errCode, String src, String target) throws RemoteException;
        }

        private Listener mListener;

        @Override
        public void onTransferDataEnd(int errCode, String src, String target) throws RemoteException {
            if (mListener != null) {
                mListener.onTransferDataEnd(errCode, src, target);
            }
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        public void recycle() {
            // Same reset-then-offer order as the list-dir stub.
            mListener = null;
            sTransferDataCallbackPool.offer(this);
        }
    }
}
