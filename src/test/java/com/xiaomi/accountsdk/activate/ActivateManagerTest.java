/*
 * Robolectric tests that drive ActivateManager against ActivateHostService. The service is reached
 * through RemoteBinder, so every request crosses the IActivateService Proxy and Stub as a real
 * transaction would. Futures are read on a worker thread while the test thread pumps the main
 * looper. The tests cover answers relayed from the host, the started-service command and prompt,
 * parcel round trips, error code mapping, fallback when the host supports nothing, and a failed
 * bind or disconnect. setUp installs a fresh host for each test.
 */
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
    /**
     * Package of the host. The bind intent and the activate command intent are both addressed to
     * it.
     */
    static final String HOST = "com.xiaomi.simactivate.service";
    private Application app;
    private ActivateHostService host;
    private ActivateManager manager;

    /**
     * Answers the bind that AmTaskSession.bind makes with the host stand-in, through a remote
     * binder so that calls cross the Proxy and the Stub.
     */
    static ActivateHostService installHost(Application app, String... phoneNumbers) {
        // Each phone number is passed through to ActivateHostService in order, one per SIM. setUp
        // gives sim 0 a number and sim 1 null, and one test asks for sim 1 expecting ERROR_NO_SIM.
        ActivateHostService host = new ActivateHostService(phoneNumbers);
        // Must equal the intent the session binds with, or the shadow has no service to hand back.
        Intent bind = new Intent(HOST + ".action.BIND").setPackage(HOST);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(HOST, "ActivateService"), new RemoteBinder(host));
        return host;
    }

    /**
     * Reads the result off the main thread while the main looper runs, as an app would.
     */
    static <V> V await(ActivateManager.ActivateManagerFuture<V> future) throws Exception {
        // The worker thread is needed because getResult refuses the main thread while a result is
        // pending. The 5 second bound turns a request that never gets an answer into a failure
        // instead of a hang.
        FutureTask<V> task = new FutureTask<>(() -> future.getResult(5, TimeUnit.SECONDS));
        new Thread(task).start();
        while (!task.isDone()) {
            // The binding work goes through the main looper, which Robolectric only advances when
            // idled, so the result arrives only while this loop keeps pumping it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets tests catch IOException or CloudServiceFailureException
            // directly instead of ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One number for sim 0 and none for sim 1.
        host = installHost(app, "13800138000", null);
        manager = ActivateManager.get(app);
    }

    @Test
    public void requestsReachTheHostAndReturnItsAnswers() throws Exception {
        Bundle info = await(manager.getActivateInfo(0));
        assertTrue(info.getBoolean("sim_inserted"));
        assertEquals(ActivateHostService.STATUS_UNACTIVATED, info.getInt("activate_status"));
        assertEquals(1, info.getInt("version"));
        // Before activation the token does not verify. After activateSim the same call reports
        // verified, which shows that the host's state persists between sessions.
        assertFalse(await(manager.verifySimToken(0)).getBoolean("verified"));

        // Method 2 and feature 1 are only passed through; the host answers with the activated
        // status.
        assertEquals(ActivateHostService.STATUS_ACTIVATED, await(manager.activateSim(0, 2, 1, true)).getInt("activate_status"));
        assertEquals(ActivateHostService.STATUS_ACTIVATED, await(manager.getActivateInfo(0)).getInt("activate_status"));
        assertTrue(await(manager.verifySimToken(0)).getBoolean("verified"));
        assertTrue(await(manager.hasLocalGateway(0)).getBoolean("has_local_gateway"));
        assertEquals("sms-13800138000", await(manager.getSimAuthToken(0, "sms")).getString("sim_auth_token"));
        // Two requests in a row must return different nonces.
        assertNotEquals(await(manager.getVKey2Nonce(0)).getString("vkey2_nonce"), await(manager.getVKey2Nonce(0)).getString("vkey2_nonce"));
        Bundle number = await(manager.getPhoneNumber(0, "feature"));
        assertEquals("13800138000", number.getString("phone"));
        // The package name comes back from the host, which shows that getPhoneNumber sends the
        // caller's package along with the request.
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
        // After invalidation, both kinds of ticket must be issued anew and differ from the ones
        // read earlier.
        assertNotEquals(ticket, await(manager.getPhoneTicket(0)).getString("phone_ticket"));
        assertNotEquals(mxTicket, await(manager.getMXPhoneTicket(0)).getString("mx_phone_ticket"));
    }

    @Test
    public void startActivateSimCommandStartsTheHostServiceAndRelaysItsReply() {
        // Without SMS capability the command is skipped entirely, as the next test shows.
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        Bundle[] replies = new Bundle[1];
        ActivateServiceResponse response = new ActivateServiceResponse(new IActivateServiceResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                replies[0] = bundle;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        ComponentName receiver = new ComponentName(app, "Done");
        manager.startActivateSimCommand(1, 2, 4, true, receiver, response);

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("com.xiaomi.activate.service.ACTION_ACTIVATE_SIM_COMMEND", command.getAction());
        assertEquals(HOST, command.getPackage());
        assertEquals(1, command.getIntExtra("sim_index", -1));
        assertEquals(2, command.getIntExtra("activate_method", -1));
        assertEquals(4, command.getIntExtra("activate_feature", -1));
        assertTrue(command.getBooleanExtra("userconfirmed_smssending", false));
        assertEquals(receiver, command.getParcelableExtra("complete_receiver"));
        // The caller's uid travels as a decimal string, not an int extra.
        assertEquals("" + android.os.Process.myUid(), command.getStringExtra("caller_uid"));
        Bundle reply = new Bundle();
        // The response is taken back out of the intent and called directly. assertSame holds
        // because the callback runs in-process, so the very same Bundle object reaches the Stub.
        command.<ActivateServiceResponse>getParcelableExtra("response").onResult(reply);
        assertSame(reply, replies[0]);

        ActivateManager.promptActivate(app, 0, 3, response);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals("com.xiaomi.action.PROMPT_ACTIVATE_SIM", prompt.getAction());
        // No activity of the host resolves here, so the prompt falls back to com.xiaomi.xmsf.
        assertEquals("com.xiaomi.xmsf", prompt.getPackage());
        // The feature index passes through to the prompt intent unchanged.
        assertEquals(3, prompt.getIntExtra("extra_activate_feature_index", -1));
    }

    @Test
    public void startActivateSimCommandRejectsANegativeIndexAndNeedsSms() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        try {
            // With SMS available, a sim index of -1 is rejected with IllegalArgumentException.
            manager.startActivateSimCommand(-1, 0, 0, false, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(false);
        // The same -1 index returns quietly once SMS is unavailable and starts no service. So the
        // capability check runs before the index is validated.
        manager.startActivateSimCommand(-1, 0, 0, false, null, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void responseAndMigrationContractsCrossAParcel() throws Exception {
        int[] errors = new int[1];
        ActivateServiceResponse response = new ActivateServiceResponse(new IActivateServiceResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
            }

            @Override
            public void onError(int errorCode, String message) {
                errors[0] = errorCode;
            }
        });
        android.os.Parcel parcel = android.os.Parcel.obtain();
        response.writeToParcel(parcel, 0);
        // Rewinding to 0 is required before the creator reads; otherwise reading would start at
        // the end of the written data.
        parcel.setDataPosition(0);
        // The response rebuilt from the parcel still reaches the original Stub, so error code 7
        // lands in errors.
        ActivateServiceResponse.CREATOR.createFromParcel(parcel).onError(7, "failed");
        parcel.recycle();
        assertEquals(7, errors[0]);

        // Both true and false are checked, so a checkMigrated that always returned one fixed value
        // would fail.
        for (boolean migrated : new boolean[]{true, false}) {
            com.xiaomi.accountsdk.activate.legacy.IDataMigrationOutService.Stub service = new com.xiaomi.accountsdk.activate.legacy.IDataMigrationOutService.Stub() {
                @Override
                public boolean checkMigrated() {
                    return migrated;
                }
            };
            assertEquals(migrated, com.xiaomi.accountsdk.activate.legacy.IDataMigrationOutService.Stub.asInterface(new RemoteBinder(service)).checkMigrated());
        }
    }

    /**
     * A session whose host answers with the given error code.
     */
    private ActivateManager.ActivateManagerFuture<Bundle> failingWith(int errorCode) {
        // Builds a fresh helper rather than going through the manager, and overrides doWork so
        // that the host is answered with an error instead of a real request. bind starts the
        // session and returns its future.
        return new ActivateSdkHelper(app).new AmTaskSession() {
            @Override
            void doWork(IActivateService service, IActivateServiceResponse response) throws android.os.RemoteException {
                response.onError(errorCode, "failed");
            }
        }.bind();
    }

    @Test
    public void errorCodesMapToExceptions() throws Exception {
        // Codes 6 and 26 both surface as IOException, not as CloudServiceFailureException.
        for (int code : new int[]{6, 26}) {
            try {
                await(failingWith(code));
                fail();
            } catch (IOException expected) {
            }
        }
        try {
            await(manager.getPhoneTicket(1));
            fail();
        } catch (CloudServiceFailureException e) {
            // Any other error code reaches the caller unchanged in errCode.
            assertEquals(ActivateHostService.ERROR_NO_SIM, e.errCode);
        }
    }

    @Test
    public void unsupportedMethodsFallBackOrFail() throws Exception {
        host.supported.clear();
        // With no methods supported, getActivateInfo still succeeds but without the version key.
        // That shows it fell back to a request that does not carry a version.
        assertFalse(await(manager.getActivateInfo(0)).containsKey("version"));
        try {
            await(manager.getPhoneNumber(0, "feature"));
            fail();
        } catch (CloudServiceFailureException e) {
            // getPhoneNumber has no such fallback and fails with errCode 1.
            assertEquals(1, e.errCode);
        }
    }

    @Test
    public void failedBindOrDisconnectFailsTheRequest() throws Exception {
        ActivateManager.ActivateManagerFuture<Bundle> pending = manager.getActivateInfo(0);
        try {
            // Read on the test thread, which is the main thread, while the result is still
            // pending, so getResult throws instead of blocking.
            pending.getResult();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The host goes away before the connection is delivered.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        try {
            await(pending);
            fail();
        } catch (CloudServiceFailureException e) {
            // A disconnect before the connection is delivered fails the request with a
            // RemoteException as its cause.
            assertTrue(e.getCause() instanceof android.os.RemoteException);
        }

        // Once the action cannot be bound, bindService fails and the request reports the message
        // checked below.
        shadowOf(app).declareActionUnbindable(HOST + ".action.BIND");
        try {
            await(manager.getActivateInfo(0));
            fail();
        } catch (CloudServiceFailureException e) {
            assertEquals("bind service failed", e.getMessage());
        }
    }
}
