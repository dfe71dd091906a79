/*
 * Runs operations on a SIM activation service in another package and returns their results to the
 * caller. Most operations create an AmTaskSession that binds to the service and, once connected,
 * makes one remote call on a shared thread pool. The service's response callback then completes
 * the session's future, and completing it also unbinds on the main thread. The caller blocks in
 * getResult, which turns failures into IOException, CloudServiceFailureException or
 * OperationCancelledException. Two operations use intents instead: promptActivate starts an
 * activity and startActivateSimCommand starts a service, both addressed through the static host
 * package field.
 */
package com.xiaomi.accountsdk.activate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ActivateSdkHelper {
    private static final String TAG = "ActivateSdkHelper";
    /**
     * Shared by all sessions. A cached pool creates threads on demand, so the remote call in
     * doWork never runs on the thread that delivers onServiceConnected.
     */
    private static Executor executor = Executors.newCachedThreadPool();
    /**
     * Package that the intent-based operations target. checkAndFillHostPackage throws if this is
     * null.
     */
    private static String sActivateServiceHostPackage = "com.xiaomi.simactivate.service";
    private Context mContext;

    ActivateSdkHelper(Context context) {
        // Holding the application context means a session that outlives an activity does not keep
        // that activity. bindService and unbindService both use this same context.
        mContext = context.getApplicationContext();
    }

    /**
     * Targets the host package only if it resolves an activity or service of the requested kind.
     * Otherwise it switches to a fixed alternate package, which is not checked for resolution. A
     * null host field throws IllegalStateException before the intent is touched.
     */
    private static void checkAndFillHostPackage(Intent intent, Context ctx, IntentType intentType) {
        boolean fallback = true;
        if (sActivateServiceHostPackage != null) {
            intent.setPackage(sActivateServiceHostPackage);
            PackageManager pm = ctx.getPackageManager();
            // For an activity, fallback comes straight from resolveActivity. For a service it
            // starts true and is cleared only when resolveService finds a match.
            if (intentType == IntentType.ACTIVITY) {
                fallback = pm.resolveActivity(intent, 0) == null;
            } else if (pm.resolveService(intent, 0) != null) {
                fallback = false;
            }
            if (fallback) {
                Log.w(TAG, "fallabck to com.xiaomi.xmsf," + intent.toString());
                intent.setPackage("com.xiaomi.xmsf");
                return;
            }
            return;
        }
        throw new IllegalStateException("ActivateManager.sActivateServiceHostPackage == null.");
    }

    private static boolean hasSmsCapability(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no SMS capability, so startActivateSimCommand then
        // does nothing.
        return telephonyManager != null && telephonyManager.isSmsCapable();
    }

    static void promptActivate(Context context, int simIndex, int featureIndex, ActivateServiceResponse activateServiceResponse) {
        Intent intent = new Intent("com.xiaomi.action.PROMPT_ACTIVATE_SIM");
        intent.putExtra("exempt_add_force_split_flag", true);
        checkAndFillHostPackage(intent, context, IntentType.ACTIVITY);
        intent.putExtra("extra_sim_index", simIndex);
        intent.putExtra("extra_activate_feature_index", featureIndex);
        // The response travels as a Parcelable extra, so the started activity receives its binder
        // and can answer the caller through it.
        intent.putExtra("extra_activate_prompt_extra", activateServiceResponse);
        context.startActivity(intent);
    }

    private void startForegroundService(Context context, Intent intent) {
        try {
            // A platform without startForegroundService gets a plain startService. Any other
            // reflection failure is printed and ends in IllegalStateException("not here").
            Method method = Context.class.getMethod("startForegroundService", Intent.class);
            method.setAccessible(true);
            method.invoke(context, intent);
            return;
        } catch (NoSuchMethodException e) {
            context.startService(intent);
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("not here");
    }

    /**
     * The callback handed to the service is this.mResponse, which is the same object doWork
     * receives as its second argument. The two nulls are passed through unchanged.
     */
    ActivateManager.ActivateManagerFuture<Bundle> activateSim(final int simIndex, final int activateMethod, final int activateFeature, final boolean userConfirmedSmsSending) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.startActivateSim(simIndex, activateMethod, null, null, this.mResponse, activateFeature, userConfirmedSmsSending);
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getActivateInfo(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                // When isSupport reports 0 for getActivateInfo2, the older getActivateInfo is
                // used. Any other value selects getActivateInfo2.
                if (iActivateService.isSupport(1, "getActivateInfo2") == 0) {
                    iActivateService.getActivateInfo(simIndex, iActivateServiceResponse);
                } else {
                    iActivateService.getActivateInfo2(1, simIndex, iActivateServiceResponse, null);
                }
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getMXPhoneTicket(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.getMXPhoneTicket(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getPhoneNumber(final int slotId, final String featureId) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                // getPhoneNumber returns its Bundle directly, so doWork delivers it to the
                // response itself. An unsupported service fails with error code 1, which
                // convertErrorCodeToException turns into CloudServiceFailureException.
                if (iActivateService.isSupport(1, "getPhoneNumber") == 0) {
                    iActivateServiceResponse.onError(1, "not support");
                } else {
                    iActivateServiceResponse.onResult(iActivateService.getPhoneNumber(1, slotId, ActivateSdkHelper.this.mContext.getPackageName(), featureId, null));
                }
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getPhoneTicket(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.getPhoneTicket(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getSimAuthToken(final int simIndex, final String serviceId) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.getSimAuthToken(simIndex, serviceId, iActivateServiceResponse);
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> getVKey2Nonce(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.getVKey2Nonce(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    ActivateManager.ActivateManagerFuture<Bundle> hasLocalGateway(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.hasLocalGateway(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    /**
     * The session's future is dropped, so the caller never learns the outcome. The session still
     * unbinds once the service responds, fails or disconnects.
     */
    void invalidateMXPhoneTicket(final int simIndex) {
        new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.invalidateMXPhoneticket(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    void invalidatePhoneTicket(final int simIndex) {
        new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.invalidatePhoneticket(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    /**
     * On a device without SMS capability this returns without doing anything. Otherwise a negative
     * index throws IllegalArgumentException before any intent is built. Nothing is returned, so
     * results can reach the caller only through the response binder and component carried as
     * extras.
     */
    void startActivateSimCommand(int simIndex, int activateMethod, int activateFeature, boolean userConfirmedSmsSending, ComponentName componentName, ActivateServiceResponse activateServiceResponse) {
        if (hasSmsCapability(this.mContext)) {
            if (simIndex >= 0) {
                Intent intent = new Intent("com.xiaomi.activate.service.ACTION_ACTIVATE_SIM_COMMEND");
                // The package is set directly, without the resolve check and fallback that
                // checkAndFillHostPackage applies.
                intent.setPackage(sActivateServiceHostPackage);
                intent.putExtra("sim_index", simIndex);
                intent.putExtra("activate_method", activateMethod);
                intent.putExtra("activate_feature", activateFeature);
                intent.putExtra("userconfirmed_smssending", userConfirmedSmsSending);
                intent.putExtra("complete_receiver", componentName);
                // The uid and pid are sent as decimal strings; for example, uid 10123 becomes
                // "10123".
                intent.putExtra("caller_uid", "" + android.os.Process.myUid());
                intent.putExtra("caller_pid", "" + android.os.Process.myPid());
                intent.putExtra("response", activateServiceResponse);
                startForegroundService(this.mContext, intent);
                return;
            }
            throw new IllegalArgumentException("negative sim index is not allowed");
        }
    }

    ActivateManager.ActivateManagerFuture<Bundle> verifySimToken(final int simIndex) {
        return new AmTaskSession() {
            @Override
            public void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException {
                iActivateService.verifySimToken(simIndex, iActivateServiceResponse);
            }
        }.bind();
    }

    /**
     * A FutureTask whose callable never runs. It is completed only through set() or
     * setException(): by the response callback, an exception thrown by doWork, a disconnect or a
     * failed bind. FutureTask keeps only the first completion, but every call still runs close().
     */
    abstract class AmTaskSession extends FutureTask<Bundle> implements ActivateManager.ActivateManagerFuture<Bundle>, ServiceConnection {
        /**
         * Set in onServiceConnected and cleared by unbind or a disconnect. A non-null value means
         * the session holds a binding that unbind will release.
         */
        IActivateService mActivateService;
        /**
         * Binder callback passed to the service. Its onError and onResult arrive on a binder
         * thread and complete this future.
         */
        IActivateServiceResponse mResponse;

        /**
         * Runs on an executor thread after connection. It must make sure mResponse is eventually
         * called, or the future stays pending until the caller times out or the service
         * disconnects. A RemoteException or RuntimeException thrown here fails the future.
         */
        abstract void doWork(IActivateService iActivateService, IActivateServiceResponse iActivateServiceResponse) throws RemoteException;

        AmTaskSession() {
            // The result is delivered through set()/setException(), never by running this callable.
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
            this.mResponse = new IActivateServiceResponse.Stub() {
                @Override
                public void onError(int errorCode, String message) throws RemoteException {
                    AmTaskSession.this.setException(AmTaskSession.this.convertErrorCodeToException(errorCode));
                }

                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    AmTaskSession.this.set(bundle);
                }
            };
        }

        /**
         * Called before every completion, so the binding is released whether a result, an error or
         * a disconnect ends the session.
         */
        private void close() {
            unbind();
        }

        /**
         * Codes 6 and 26 become IOException, which getResult rethrows unchanged. Any other code,
         * such as 1 from getPhoneNumber, becomes CloudServiceFailureException carrying that code.
         */
        private Exception convertErrorCodeToException(int errorCode) {
            if (errorCode == 6 || errorCode == 26) {
                return new IOException();
            }
            return new CloudServiceFailureException(null, errorCode);
        }

        /**
         * Threads without a looper pass this check. On the main thread it always logs, but it
         * throws only when the app's target SDK is FROYO or higher.
         */
        private void ensureNotOnMainThread() {
            Looper myLooper = Looper.myLooper();
            if (myLooper != null && myLooper == ActivateSdkHelper.this.mContext.getMainLooper()) {
                IllegalStateException illegalStateException = new IllegalStateException("calling this from your main thread can lead to deadlock");
                Log.e(TAG, "calling this from your main thread can lead to deadlock and/or ANRs", illegalStateException);
                if (ActivateSdkHelper.this.mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.FROYO) {
                    throw illegalStateException;
                }
            }
        }

        private Bundle internalGetResult(Long timeout, TimeUnit timeUnit) throws IOException, CloudServiceFailureException, OperationCancelledException {
            // The check is skipped once the future is done, because get() then returns without
            // blocking. A finished result can therefore be read on the main thread.
            if (!isDone()) {
                ensureNotOnMainThread();
            }
            // A null timeout waits indefinitely, so only the timed branch can time out. Both
            // branches map exceptions identically: cancellation, timeout and interruption all
            // become OperationCancelledException.
            if (timeout == null) {
                try {
                    return get();
                } catch (CancellationException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    throw new OperationCancelledException();
                } catch (InterruptedException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    throw new OperationCancelledException();
                } catch (ExecutionException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException) {
                        throw ((IOException) cause);
                    } else if (cause instanceof CloudServiceFailureException) {
                        throw ((CloudServiceFailureException) cause);
                    } else {
                        throw new CloudServiceFailureException(cause);
                    }
                } finally {
                    // cancel(true) has no effect on a completed future. After an interruption it
                    // marks the still-pending session cancelled, so a later response no longer
                    // changes the outcome, although its set call still runs close().
                    cancel(true);
                }
            } else {
                try {
                    // For example, getResult(5, SECONDS) with no response within five seconds ends
                    // in TimeoutException, which is rethrown as OperationCancelledException.
                    return get(timeout, timeUnit);
                } catch (CancellationException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    throw new OperationCancelledException();
                } catch (TimeoutException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    throw new OperationCancelledException();
                } catch (InterruptedException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    throw new OperationCancelledException();
                } catch (ExecutionException e) {
                    Log.w(TAG, "internalGetResult caught Exception and will re-throw", e);
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException) {
                        throw ((IOException) cause);
                    } else if (cause instanceof CloudServiceFailureException) {
                        throw ((CloudServiceFailureException) cause);
                    } else {
                        throw new CloudServiceFailureException(cause);
                    }
                } finally {
                    cancel(true);
                }
            }
        }

        /**
         * Reference clearing and unbindService run only on the main thread. From any other thread
         * this method reposts itself, so the unbind happens later, after this call has returned.
         */
        private void unbind() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Clearing the reference first means repeated close() calls unbind at most once.
                // If there was never a connection, nothing is unbound.
                if (this.mActivateService != null) {
                    this.mActivateService = null;
                    ActivateSdkHelper.this.mContext.unbindService(this);
                    return;
                }
                return;
            }
            // Unbinding is done on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AmTaskSession.this.unbind();
                }
            });
        }

        ActivateManager.ActivateManagerFuture<Bundle> bind() {
            Intent intent = new Intent("com.xiaomi.simactivate.service.action.BIND");
            // Binding always targets this fixed package, independent of
            // sActivateServiceHostPackage and its fallback.
            intent.setPackage("com.xiaomi.simactivate.service");
            // If binding fails, no callback will ever come, so the future is failed immediately.
            if (!ActivateSdkHelper.this.mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                setException(new CloudServiceFailureException("bind service failed"));
            }
            // Returns the session itself so the caller can block on getResult.
            return this;
        }

        @Override
        public Bundle getResult() throws IOException, OperationCancelledException, CloudServiceFailureException {
            return internalGetResult(null, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit timeUnit) throws IOException, OperationCancelledException, CloudServiceFailureException {
            return internalGetResult(timeout, timeUnit);
        }

        /**
         * The framework calls this on the main thread, and the remote call is handed to the
         * executor. The null check skips doWork when a disconnect or completion has already
         * cleared the reference before the task runs.
         */
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            this.mActivateService = IActivateService.Stub.asInterface(iBinder);
            ActivateSdkHelper.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AmTaskSession.this.mActivateService != null) {
                            AmTaskSession.this.doWork(AmTaskSession.this.mActivateService, AmTaskSession.this.mResponse);
                        }
                    } catch (RemoteException e) {
                        AmTaskSession.this.setException(e);
                    } catch (RuntimeException e) {
                        AmTaskSession.this.setException(e);
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Fails the session with a RemoteException, which getResult rethrows wrapped in
            // CloudServiceFailureException. The failure unbinds before the reference is cleared.
            setException(new RemoteException("onServiceDisconnected"));
            this.mActivateService = null;
        }

        @Override
        protected void set(Bundle bundle) {
            close();
            super.set(bundle);
        }

        @Override
        protected void setException(Throwable throwable) {
            close();
            super.setException(throwable);
        }
    }

    /**
     * Chooses between resolveActivity and resolveService in checkAndFillHostPackage.
     */
    private enum IntentType {
        ACTIVITY,
        SERVICE
    }
}
