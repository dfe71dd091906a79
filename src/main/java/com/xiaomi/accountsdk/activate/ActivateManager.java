/*
 * Singleton front end over ActivateSdkHelper. get builds one instance around the application
 * context. Each request method hands its arguments to the helper and returns the helper's future
 * unchanged, so every binding, timing and error rule lives in the helper and its futures.
 * blockingGetActivateInfo is the only method here that waits on a result itself. promptActivate is
 * static and needs no instance.
 */
package com.xiaomi.accountsdk.activate;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Public face of the activation client: one instance per process, each request forwarded to
 * ActivateSdkHelper, which binds the host service for it.
 */
public class ActivateManager {
    private static final String TAG = "ActivateManager";
    /**
     * Created lazily on the first get and guarded by the class lock that get holds.
     */
    private static ActivateManager sInstance;
    private final ActivateSdkHelper mHelper;

    /**
     * The result of one request. getResult refuses the main thread while the result is pending.
     */
    public interface ActivateManagerFuture<V> {
        V getResult() throws IOException, OperationCancelledException, CloudServiceFailureException;

        /**
         * Bounded variant of getResult. The tests call it with 5 seconds so that a request that
         * never gets an answer cannot hang them.
         */
        V getResult(long timeout, TimeUnit unit) throws IOException, OperationCancelledException, CloudServiceFailureException;
    }

    private ActivateManager(Context context) {
        mHelper = new ActivateSdkHelper(context);
    }

    /**
     * Synchronized so that two threads calling first at the same moment share one instance. The
     * Context passed by any later caller is ignored: the first caller's application context is the
     * one kept.
     */
    public static synchronized ActivateManager get(Context context) {
        if (sInstance == null) {
            // Keeping the application context rather than the caller's means the singleton never
            // holds on to an Activity.
            sInstance = new ActivateManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Waits for the activate info of one SIM; null when the request fails. Must not run on the
     * main thread.
     */
    public Bundle blockingGetActivateInfo(int simIndex) {
        try {
            // Only the three checked exceptions are turned into null. Unchecked ones pass through
            // to the caller, such as the IllegalStateException that getResult throws on the main
            // thread while the result is pending.
            return getActivateInfo(simIndex).getResult();
        } catch (IOException | OperationCancelledException | CloudServiceFailureException e) {
            Log.w(TAG, "blockingGetActivateInfo failed for sim " + simIndex, e);
            return null;
        }
    }

    public ActivateManagerFuture<Bundle> activateSim(int simIndex, int activateMethod, int activateFeature, boolean userConfirmedSmsSending) {
        return mHelper.activateSim(simIndex, activateMethod, activateFeature, userConfirmedSmsSending);
    }

    public ActivateManagerFuture<Bundle> getActivateInfo(int simIndex) {
        return mHelper.getActivateInfo(simIndex);
    }

    public ActivateManagerFuture<Bundle> getMXPhoneTicket(int simIndex) {
        return mHelper.getMXPhoneTicket(simIndex);
    }

    public ActivateManagerFuture<Bundle> getPhoneNumber(int slotId, String featureId) {
        return mHelper.getPhoneNumber(slotId, featureId);
    }

    public ActivateManagerFuture<Bundle> getPhoneTicket(int simIndex) {
        return mHelper.getPhoneTicket(simIndex);
    }

    public ActivateManagerFuture<Bundle> getSimAuthToken(int simIndex, String serviceId) {
        return mHelper.getSimAuthToken(simIndex, serviceId);
    }

    public ActivateManagerFuture<Bundle> getVKey2Nonce(int simIndex) {
        return mHelper.getVKey2Nonce(simIndex);
    }

    public ActivateManagerFuture<Bundle> hasLocalGateway(int simIndex) {
        return mHelper.hasLocalGateway(simIndex);
    }

    /**
     * Returns nothing, so the caller cannot tell when the host has dropped the ticket. The tests
     * wait for every service connection to unbind before asking for a new ticket.
     */
    public void invalidateMXPhoneTicket(int simIndex) {
        mHelper.invalidateMXPhoneTicket(simIndex);
    }

    public void invalidatePhoneTicket(int simIndex) {
        mHelper.invalidatePhoneTicket(simIndex);
    }

    /**
     * The tests show what this does. It starts the host service with an intent that carries these
     * arguments as extras. It does nothing at all on a device without SMS capability. It rejects a
     * negative index with IllegalArgumentException only when SMS is available.
     */
    public void startActivateSimCommand(int simIndex, int activateMethod, int activateFeature, boolean userConfirmedSmsSending, ComponentName completeReceiver, ActivateServiceResponse response) {
        mHelper.startActivateSimCommand(simIndex, activateMethod, activateFeature, userConfirmedSmsSending, completeReceiver, response);
    }

    public ActivateManagerFuture<Bundle> verifySimToken(int simIndex) {
        return mHelper.verifySimToken(simIndex);
    }

    /**
     * Starts the host's prompt activity; context should be an Activity.
     */
    public static void promptActivate(Context context, int simIndex, int featureIndex, ActivateServiceResponse response) {
        ActivateSdkHelper.promptActivate(context, simIndex, featureIndex, response);
    }
}
