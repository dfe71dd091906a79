/*
 * Relays login progress from a Binder to a Handler thread. asParcelable puts the inner Binder into
 * a Bundle so a sender can hold it and transact with code 2 (start), 3 (success) or 4 (failure).
 * Each transaction posts a Runnable to mHandler, which calls the matching hook. The hooks do
 * nothing unless a subclass overrides them.
 */
package miui.cloud.finddevice;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class GuardLoginLinkReceiver {
    public static final int FAILURE_CODE = 4;
    public static final String PACELABLE_BINDER_KEY = "link_binder";
    public static final int START_PROCESS_CODE = 2;
    public static final int SUCCESS_CODE = 3;
    /**
     * Set once in the constructor and never null afterwards, so the posts in onTransact never see
     * a null handler.
     */
    private Handler mHandler;
    private NakedLink mNakedLink = new NakedLink();

    private class NakedLink extends Binder {

        private NakedLink() {
        }

        /**
         * Callbacks are posted to mHandler, so they run on its looper rather than the binder thread.
         */
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == START_PROCESS_CODE) {
                GuardLoginLinkReceiver.this.mHandler.post(new Runnable() {
                    public void run() {
                        GuardLoginLinkReceiver.this.onStartProcess();
                    }
                });
                return true;
            }
            if (code == SUCCESS_CODE) {
                GuardLoginLinkReceiver.this.mHandler.post(new Runnable() {
                    public void run() {
                        GuardLoginLinkReceiver.this.onLoginSuccess();
                    }
                });
                return true;
            } else if (code != FAILURE_CODE) {
                // Codes other than 2, 3 and 4 fall back to the default Binder handling.
                return super.onTransact(code, data, reply, flags);
            } else {
                // The sender must write the int before the string, because the reads must match
                // the write order.
                final int errorCode = data.readInt();
                final String errorMessage = data.readString();
                GuardLoginLinkReceiver.this.mHandler.post(new Runnable() {
                    public void run() {
                        GuardLoginLinkReceiver.this.onLoginFailed(errorCode, errorMessage);
                    }
                });
                return true;
            }
        }
    }

    /**
     * Called on mHandler's looper with the values read from a code-4 transaction.
     */
    protected void onLoginFailed(int errorCode, String errorMessage) {
    }

    protected void onLoginSuccess() {
    }

    protected void onStartProcess() {
    }

    public GuardLoginLinkReceiver(Handler handler) {
        // A null handler makes callbacks run on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        this.mHandler = handler;
    }

    public Parcelable asParcelable() {
        Bundle b = new Bundle();
        b.putBinder(PACELABLE_BINDER_KEY, this.mNakedLink);
        return b;
    }
}
