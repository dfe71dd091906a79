package com.xiaomi.accountsdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import host.ActivateHostService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.RemoteBinder;

@RunWith(RobolectricTestRunner.class)
public class ActivateManagerTest {
    static final String HOST = "com.xiaomi.simactivate.service";
    private Application app;
    private ActivateHostService host;
    private ActivateManager manager;

    /**
     * Answers the bind that AmTaskSession.bind makes with the host stand-in, through a remote
     * binder so that calls cross the Proxy and the Stub.
     */
    static ActivateHostService installHost(Application app, String... phoneNumbers) {
        ActivateHostService host = new ActivateHostService(phoneNumbers);
        Intent bind = new Intent(HOST + ".action.BIND").setPackage(HOST);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(HOST, "ActivateService"), new RemoteBinder(host));
        return host;
    }

    /**
     * Reads the result off the main thread while the main looper runs, as an app would.
     */
    static <V> V await(ActivateManager.ActivateManagerFuture<V> future) throws Exception {
        FutureTask<V> task = new FutureTask<>(() -> future.getResult(5, TimeUnit.SECONDS));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = installHost(app, "13800138000", null);
        manager = ActivateManager.get(app);
    }

    @Test
    public void requestsReachTheHostAndReturnItsAnswers() throws Exception {
        Bundle info = await(manager.getActivateInfo(0));
        assertTrue(info.getBoolean("sim_inserted"));
        assertEquals(ActivateHostService.STATUS_UNACTIVATED, info.getInt("activate_status"));
        assertEquals(1, info.getInt("version"));
        assertFalse(await(manager.verifySimToken(0)).getBoolean("verified"));

        assertEquals(ActivateHostService.STATUS_ACTIVATED, await(manager.activateSim(0, 2, 1, true)).getInt("activate_status"));
        assertEquals(ActivateHostService.STATUS_ACTIVATED, await(manager.getActivateInfo(0)).getInt("activate_status"));
        assertTrue(await(manager.verifySimToken(0)).getBoolean("verified"));
        assertTrue(await(manager.hasLocalGateway(0)).getBoolean("has_local_gateway"));
        assertEquals("sms-13800138000", await(manager.getSimAuthToken(0, "sms")).getString("sim_auth_token"));
        assertNotEquals(await(manager.getVKey2Nonce(0)).getString("vkey2_nonce"), await(manager.getVKey2Nonce(0)).getString("vkey2_nonce"));
        Bundle number = await(manager.getPhoneNumber(0, "feature"));
        assertEquals("13800138000", number.getString("phone"));
        assertEquals(app.getPackageName(), number.getString("package_name"));

        String ticket = await(manager.getPhoneTicket(0)).getString("phone_ticket");
        String mxTicket = await(manager.getMXPhoneTicket(0)).getString("mx_phone_ticket");
        manager.invalidatePhoneTicket(0);
        manager.invalidateMXPhoneTicket(0);
        // The discarded sessions unbind once the host has answered them.
        while (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertNotEquals(ticket, await(manager.getPhoneTicket(0)).getString("phone_ticket"));
        assertNotEquals(mxTicket, await(manager.getMXPhoneTicket(0)).getString("mx_phone_ticket"));
    }
}
