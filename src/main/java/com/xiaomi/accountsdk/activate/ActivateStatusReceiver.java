/*
 * Keeps a two-slot cache of per-SIM activation info and tells registered listeners when it
 * changes. Broadcasts about SIM insertion or removal and about activation status arrive in
 * onReceive, which turns the intent extras into an Event and starts an update. The update fetches
 * fresh info for the slot on a background AsyncTask and stores it in sActivateInfos. Then, on the
 * main thread, it merges the broadcast extras into the cached Bundle and calls every listener.
 * register must run before any broadcast is seen, and the getters return whatever the cache holds,
 * logging an error until the first fetch has stored a value.
 */
package com.xiaomi.accountsdk.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * This class receives activate status changes.
 * Also maintain a simple cache for the info.
 */
public class ActivateStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivateStatusReceiver";

    /**
     * Called on the main thread from onPostExecute, once per refreshed slot; info is the cached
     * Bundle itself, so changes a listener makes to it stay in the cache.
     */
    public interface ActivateStatusListener {
        void onActivateStatusChanged(int simIndex, Event event, Bundle info);
    }

    /**
     * These values indicate which event is triggered.
     */
    public enum Event {
        /**
         * There is no event.
         */
        EVENT_NONE,

        /**
         * There is at lease one SIM that is newly inserted. The corresponding activate status may be outdate. It's recommended to update the info.
         */
        EVENT_INSERTED,

        /**
         * There is at lease one SIM that is removed. The corresponding activate status may be outdate. It's recommended to update the info.
         */
        EVENT_REMOVED,

        /**
         * There is at lease one SIM that goes to unactivated status!
         * The corresponding status may be outdate. It's recommended to update the info.
         */
        EVENT_UNACTIVATED,

        /**
         * There is at lease one SIM that goes in to activating status!
         * The corresponding status may be outdate. It's recommended to update the info.
         */
        EVENT_ACTIVATING,

        /**
         * There is at lease one SIM that goes in to activated status!
         * The corresponding status may be outdate. It's recommended to update the info.
         */
        EVENT_ACTIVATED
    }

    /**
     * Listeners are called in insertion order, and addListener keeps entries unique by equals, so
     * a listener added twice is called once.
     */
    private static ArrayList<ActivateStatusListener> sListeners = new ArrayList<ActivateStatusListener>();

    /**
     * Slots 0 and 1 each start with an empty Bundle, so the getters never see null; this length of
     * 2 is the bound onReceive checks indices against, and any index outside 0..1 makes get or set
     * throw IndexOutOfBoundsException.
     */
    private static final AtomicReferenceArray<Bundle> sActivateInfos = new AtomicReferenceArray<Bundle>(new Bundle[] {new Bundle(), new Bundle()});

    /**
     * Set by the first background fetch that stores a value for any slot and never cleared; after
     * that, compareAndSet(false, true) leaves it unchanged.
     */
    private static volatile AtomicBoolean mUpdateFlag = new AtomicBoolean(false);

    /**
     * The single registered receiver; non-null means register has run and unregister has not run
     * since.
     */
    private static ActivateStatusReceiver sInstance = null;

    // Same value as Context.RECEIVER_EXPORTED
    private static final int RECEIVER_EXPORTED = 2;

    /**
     * Update activate info for single sim
     *
     * @param context context
     * @param simIndex sim index
     */
    public static void updateActivateInfo(Context context, int simIndex) {
        // Passes neutral extras, so listeners receive EVENT_NONE with features 0, method 0, and -1
        // for the error code and both times; a simIndex of -1 refreshes both slots.
        updateActivateInfo(context, simIndex, Event.EVENT_NONE, 0, 0, -1, -1L, -1L);
    }

    private static void updateActivateInfo(Context context, final int simIndex, final Event event, final int activateFeatures, final int activateMethod, final int errCode, final long notifyTime, final long startActivateTime) {
        // The blocking fetch runs off the main thread in doInBackground, and listener dispatch
        // waits for onPostExecute, so listeners always see the refreshed cache.
        AsyncTask<Void, Void, Bundle[]> asyncTask = new AsyncTask<Void, Void, Bundle[]>() {
            @Override
            public Bundle[] doInBackground(Void... params) {
                Bundle[] activateInfos = new Bundle[2];
                // -1 means all slots: both are fetched, 0 then 1, and afterwards both are
                // dispatched with the same event and extras.
                if (simIndex != -1) {
                    internalUpdateActivateInfo(context, simIndex);
                } else {
                    internalUpdateActivateInfo(context, 0);
                    internalUpdateActivateInfo(context, 1);
                }
                return activateInfos;
            }

            @Override
            public void onPostExecute(Bundle[] result) {
                if (simIndex != -1) {
                    dispatchActivateStatusChangedEvent(simIndex, event, activateFeatures, activateMethod, errCode, notifyTime, startActivateTime);
                } else {
                    dispatchActivateStatusChangedEvent(0, event, activateFeatures, activateMethod, errCode, notifyTime, startActivateTime);
                    dispatchActivateStatusChangedEvent(1, event, activateFeatures, activateMethod, errCode, notifyTime, startActivateTime);
                }
            }
        };
        asyncTask.execute();
    }

    private static void internalUpdateActivateInfo(Context context, int simIndex) {
        // Blocks until the manager answers, which is why it is only called from doInBackground.
        Bundle activateInfo = ActivateManager.get(context.getApplicationContext()).blockingGetActivateInfo(simIndex);
        if (activateInfo == null) {
            Log.w(TAG, "Updating activate info with empty value");
            // A null result replaces the slot with a fresh empty Bundle instead of keeping the old
            // info, so getActivateStatus then falls back to 1 and isSimInserted to false.
            sActivateInfos.set(simIndex, new Bundle());
            mUpdateFlag.compareAndSet(false, true);
        } else {
            boolean simInserted = activateInfo.getBoolean("sim_inserted");
            // Read only for the log line; the whole Bundle is cached as returned.
            final int status = activateInfo.getInt("activate_status", -1);
            Log.v(TAG, "Updating activate info for sim " + simIndex + " inserted=" + simInserted + " status=" + status);
            sActivateInfos.set(simIndex, activateInfo);
            mUpdateFlag.compareAndSet(false, true);
        }
    }

    private static void dispatchActivateStatusChangedEvent(int simIndex, Event event, int activateFeatures, int activateMethod, int errCode, long notifyTime, long startActivateTime) {
        // Every slot always holds a Bundle, either the initial one, a reset one or a fetched
        // non-null one, so this check passes for valid indices.
        Bundle activateInfo = sActivateInfos.get(simIndex);
        if (activateInfo != null) {
            // Feature indices are written only for the three status events, so insertion, removal
            // and EVENT_NONE keep whatever value the cached Bundle already had.
            switch (event) {
                case EVENT_UNACTIVATED:
                    // FALL THROUGH
                case EVENT_ACTIVATING:
                    // FALL THROUGH
                case EVENT_ACTIVATED:
                    activateInfo.putInt("extra_activate_feature_indices", activateFeatures);
                    break;
                default:
                    break;
            }
            // The error code is written only for EVENT_UNACTIVATED, but notify time, start time
            // and method below are written for every event, so a plain refresh writes -1, -1 and 0
            // into the cache.
            if (event == Event.EVENT_UNACTIVATED) {
                activateInfo.putInt("extra_activate_err_code", errCode);
            }
            activateInfo.putLong("extra_activate_notify_time", notifyTime);
            activateInfo.putLong("extra_start_activate_up_time", startActivateTime);
            activateInfo.putInt("extra_activate_method", activateMethod);
            for (ActivateStatusListener listener : sListeners) {
                listener.onActivateStatusChanged(simIndex, event, activateInfo);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Stays -1 for unknown actions, and the final check then skips the update entirely.
        int simIndex = -1;

        Event event = Event.EVENT_NONE;
        int activateFeatures = 0;
        int errCode = -1;
        long notifyTime = -1;
        long startActivateTime = -1;
        int activateMethod = 0;
        // SIM state broadcasts carry only the slot and the insertion flag; the other extras keep
        // the defaults set above.
        if (TextUtils.equals("com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED", action)) {
            simIndex = intent.getIntExtra("extra_sim_index", -1);
            boolean simInserted = intent.getBooleanExtra("extra_sim_inserted", false);
            if (simInserted) {
                event = Event.EVENT_INSERTED;
            } else {
                event = Event.EVENT_REMOVED;
            }
        } else if (TextUtils.equals("com.xiaomi.action.ACTIVATE_STATUS_CHANGED", action)) {
            simIndex = intent.getIntExtra("extra_sim_index", -1);
            int status = intent.getIntExtra("extra_activate_status", -1);
            activateFeatures = intent.getIntExtra("extra_activate_feature_indices", 0);
            errCode = intent.getIntExtra("extra_activate_err_code", -1);
            notifyTime = intent.getLongExtra("extra_activate_notify_time", -1);
            startActivateTime = intent.getLongExtra("extra_start_activate_up_time", -1);
            activateMethod = intent.getIntExtra("extra_activate_method", 0);
            // For example, status 2 gives EVENT_ACTIVATING; any other status outside 1, 2 or 3,
            // including the missing-extra default -1, leaves EVENT_NONE but still refreshes the
            // slot.
            switch (status) {
                case 1:
                    event = Event.EVENT_UNACTIVATED;
                    break;
                case 2:
                    event = Event.EVENT_ACTIVATING;
                    break;
                case 3:
                    event = Event.EVENT_ACTIVATED;
                    break;
            }
        } else {
            Log.e(TAG, "Unknown action " + action);
        }
        if (simIndex != -1) {
            // Only 0 and 1 pass; an index of 2, for example, is logged and dropped before any
            // background work starts.
            if (simIndex < 0 || simIndex >= sActivateInfos.length()) {
                Log.e(TAG, "Invalid sim index " + simIndex);
                return;
            }
            updateActivateInfo(context, simIndex, event, activateFeatures, activateMethod, errCode, notifyTime, startActivateTime);
        }
    }

    /**
     * Add a listener of activate status updates.
     *
     * @param listener the listener to add
     */
    public static void addListener(ActivateStatusListener listener) {
        // The duplicate check uses equals, so adding the same listener again has no effect.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Register the receiver. Must be called to receive any update.
     *
     * @param context context
     */
    public static void register(Context context) {
        // A second call is ignored until unregister clears sInstance, so the receiver is never
        // registered twice.
        if (sInstance == null) {
            // Receive notification for updates
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.xiaomi.action.ACTIVATE_STATUS_CHANGED");
            filter.addAction("com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED");

            sInstance = new ActivateStatusReceiver();
            // The flags overload of registerReceiver with the exported flag lets broadcasts sent
            // by other apps reach this receiver.
            context.registerReceiver(sInstance, filter, ActivateStatusReceiver.RECEIVER_EXPORTED);
        }
    }

    /**
     * Remove a listener of activate status updates.
     *
     * @param listener the listener to remove
     */
    public static void removeListener(ActivateStatusListener listener) {
        // Removing a listener that was never added does nothing.
        sListeners.remove(listener);
    }

    /**
     * Unregister the receiver.
     *
     * @param context context
     */
    public static void unregister(Context context) {
        if (sInstance != null) {
            context.unregisterReceiver(sInstance);
            // Clearing the field lets a later register create and register a new receiver.
            sInstance = null;
        }
    }

    /**
     * Get activate information for specified SIM. If the information has never been updated, the returned Bundle object is empty.
     * The information can be updated via calling {@link #updateActivateInfo(Context, int)}
     *
     * @param simIndex sim index
     * @return information of the specified sim
     */
    public static Bundle getActivateInfo(int simIndex) {
        // Only logs; the cached Bundle, possibly still the initial empty one, is returned anyway.
        if (!mUpdateFlag.get()) {
            Log.e(TAG, "activateInfo not update yet");
        }
        return sActivateInfos.get(simIndex);
    }

    /**
     * Get activate status for specified SIM.
     *
     * @param simIndex sim index
     * @return activate status of the specified sim
     */
    public static int getActivateStatus(int simIndex) {
        if (!mUpdateFlag.get()) {
            Log.e(TAG, "activateInfo not update yet");
        }
        // Returns 1 when the key is missing, which is the value onReceive maps to
        // EVENT_UNACTIVATED, so an unfetched or reset slot reads as unactivated.
        return sActivateInfos.get(simIndex).getInt("activate_status", 1);
    }

    /**
     * Get the SIM inserted status for given slot.
     *
     * @param simIndex sim index
     * @return true if a SIM is inserted in the given slot, otherwise false
     */
    public static boolean isSimInserted(int simIndex) {
        if (!mUpdateFlag.get()) {
            Log.e(TAG, "activateInfo not update yet");
        }
        // Returns false when the key is missing, so an unfetched or reset slot reads as having no
        // SIM.
        return sActivateInfos.get(simIndex).getBoolean("sim_inserted");
    }
}
