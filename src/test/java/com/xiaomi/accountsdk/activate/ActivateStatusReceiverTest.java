/*
 * Checks that ActivateStatusReceiver turns activation and SIM-state broadcasts into listener
 * events, and that its static getters return the info and status it cached. An ActivateHostService
 * is installed first so the receiver has a host to bind to and fetch per-SIM info from.
 * Registration, listeners and the cache are static and survive between tests, so every test must
 * add and register, then remove and unregister.
 */
package com.xiaomi.accountsdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import host.ActivateHostService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateStatusReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Records each callback as a three-element array of SIM index, event and info, so the
     * assertions can index into events in arrival order.
     */
    private final ActivateStatusReceiver.ActivateStatusListener listener = (simIndex, event, info) -> events.add(new Object[]{simIndex, event, info});

    /**
     * Undoes the static registration and listener after each test; otherwise later tests in the
     * same JVM would still receive broadcasts or collect stale events.
     */
    @After
    public void tearDown() {
        ActivateStatusReceiver.removeListener(listener);
        ActivateStatusReceiver.unregister(app);
    }

    /**
     * Returns the first event recorded after this broadcast, or null if none arrives. The loop
     * idles the main looper and sleeps up to 2500 times at 2 ms, about five seconds, because the
     * listener fires only after info reaches the receiver, which can take more than one looper
     * pass.
     */
    private Object[] nextEvent(Intent broadcast) throws InterruptedException {
        int seen = events.size();
        app.sendBroadcast(broadcast);
        for (int i = 0; i < 2500 && events.size() == seen; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return events.size() == seen ? null : events.get(seen);
    }

    @Test
    public void listenersGetEventsWithFreshInfoAndGettersReturnTheCache() throws Exception {
        // The host answers with phone "13800138000"; the info delivered below must carry that
        // phone, which shows it came from the host and not from the broadcast extras.
        ActivateManagerTest.installHost(app, "13800138000", null);
        ActivateStatusReceiver.register(app);
        ActivateStatusReceiver.addListener(listener);
        Object[] activated = nextEvent(new Intent("com.xiaomi.action.ACTIVATE_STATUS_CHANGED")
                .putExtra("extra_sim_index", 0).putExtra("extra_activate_status", 3).putExtra("extra_activate_feature_indices", 5));
        assertEquals(0, activated[0]);
        assertEquals(ActivateStatusReceiver.Event.EVENT_ACTIVATED, activated[1]);
        Bundle info = (Bundle) activated[2];
        assertEquals("13800138000", info.getString("phone"));
        assertEquals(5, info.getInt("extra_activate_feature_indices"));
        // The getter returns the very Bundle the listener got, not a copy.
        assertSame(info, ActivateStatusReceiver.getActivateInfo(0));
        // The cached status is the host's STATUS_UNACTIVATED even though the broadcast carried 3,
        // so the getter reports what the host answered.
        assertEquals(ActivateHostService.STATUS_UNACTIVATED, ActivateStatusReceiver.getActivateStatus(0));
        assertTrue(ActivateStatusReceiver.isSimInserted(0));

        Object[] removed = nextEvent(new Intent("com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED")
                .putExtra("extra_sim_index", 1).putExtra("extra_sim_inserted", false));
        assertEquals(ActivateStatusReceiver.Event.EVENT_REMOVED, removed[1]);
        assertFalse(ActivateStatusReceiver.isSimInserted(1));

        // After unregistering, a listener is added back to show that unregistering alone stops
        // delivery: the count stays at the two events already seen.
        ActivateStatusReceiver.removeListener(listener);
        ActivateStatusReceiver.unregister(app);
        ActivateStatusReceiver.addListener(listener);
        app.sendBroadcast(new Intent("com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED").putExtra("extra_sim_index", 0).putExtra("extra_sim_inserted", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }
}
