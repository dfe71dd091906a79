/*
 * Tests the find-device binder interfaces and parcelables. A local Host stub answers each call
 * through its callbacks, and RemoteBinder wrappers make both the service and the callbacks go
 * through proxies, so every object crosses a Parcel. Further tests drive the stub directly with
 * raw transactions, round-trip FindDeviceInfo and LockMessage through a parcel, and check that
 * GuardLoginLinkReceiver posts its callbacks to its handler's looper.
 */
package miui.cloud.finddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.RemoteBinder;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceTest {
    /**
     * The host's side: each operation answers its callback with a result named after it.
     */
    static class Host extends IFindDeviceStatusManagerAsync.Stub {
        /**
         * The object the next server-info call sends to the info callback; it may be null or hold
         * null fields, and the test sets all three cases.
         */
        FindDeviceInfoWithLockMessage withLockMessage;

        /**
         * Sends the result to the callback first, then returns true for any non-zero code, so code
         * 0 gives false; for open(false) that is code 0 with a null message.
         */
        private boolean answer(IFindDeviceOperationResultCallback callback, int code, String message) throws android.os.RemoteException {
            callback.onData(new FindDeviceOperationResult(code, message));
            return code != 0;
        }

        public boolean getFindDeviceInfo(IFindDeviceInfoCallback callback) throws android.os.RemoteException {
            FindDeviceInfo info = new FindDeviceInfo();
            info.isOpen = true;
            info.fid = "fid";
            info.phone = "138";
            callback.onData(info);
            return true;
        }

        public boolean open(boolean enable, IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, enable ? 1 : 0, enable ? "opened" : null);
        }

        public boolean close(IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, 3, "close");
        }

        public boolean purge(IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, 4, "purge");
        }

        public boolean unlock(IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, 5, "unlock");
        }

        public boolean ft(IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, 6, "ft");
        }

        public boolean withdraw(IFindDeviceOperationResultCallback callback) throws android.os.RemoteException {
            return answer(callback, 0, "withdraw");
        }

        public boolean getFindDeviceInfoWithLockMessageFromServer(IFindDeviceOperationResultCallback callback, IFindDeviceInfoWithLockMessageCallback infoCallback) throws android.os.RemoteException {
            // The info callback fires before the result callback, so each call adds an info entry,
            // then a code-7 result, to received.
            infoCallback.onData(withLockMessage);
            return answer(callback, 7, "server");
        }
    }

    private final List<Object> received = new ArrayList<>();

    @Test
    public void callsCrossTheProxyAndCallbacksGetTheirObjects() throws Exception {
        Host host = new Host();
        // Wrapping the host in RemoteBinder gives a proxy, so arguments and callbacks are
        // marshalled as in a real cross-process call.
        IFindDeviceStatusManagerAsync service = IFindDeviceStatusManagerAsync.Stub.asInterface(new RemoteBinder(host));
        // The callbacks are remote too, so their objects cross a parcel.
        IFindDeviceOperationResultCallback results = IFindDeviceOperationResultCallback.Stub.asInterface(new RemoteBinder(new IFindDeviceOperationResultCallback.Stub() {
            public void onData(FindDeviceOperationResult result) {
                received.add(result);
            }
        }));
        IFindDeviceInfoWithLockMessageCallback infos = IFindDeviceInfoWithLockMessageCallback.Stub.asInterface(new RemoteBinder(new IFindDeviceInfoWithLockMessageCallback.Stub() {
            public void onData(FindDeviceInfoWithLockMessage message) {
                received.add(message);
            }
        }));

        assertTrue(service.getFindDeviceInfo(IFindDeviceInfoCallback.Stub.asInterface(new RemoteBinder(new IFindDeviceInfoCallback.Stub() {
            public void onData(FindDeviceInfo info) {
                received.add(info);
            }
        }))));
        FindDeviceInfo info = (FindDeviceInfo) received.get(0);
        assertTrue(info.isOpen);
        assertEquals("fid", info.fid);
        assertEquals("138", info.phone);
        // The host never sets email, so it comes back null after crossing the parcel.
        assertNull(info.email);

        received.clear();
        assertTrue(service.open(true, results));
        assertFalse(service.open(false, results));
        assertTrue(service.close(results));
        assertTrue(service.purge(results));
        assertTrue(service.unlock(results));
        assertTrue(service.ft(results));
        assertFalse(service.withdraw(results));
        // Expected messages and codes in call order; entry 1 is open(false), code 0 with a null
        // message.
        String[] messages = {"opened", null, "close", "purge", "unlock", "ft", "withdraw"};
        int[] codes = {1, 0, 3, 4, 5, 6, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], ((FindDeviceOperationResult) received.get(i)).code);
            assertEquals(messages[i], ((FindDeviceOperationResult) received.get(i)).message);
        }

        received.clear();
        FindDeviceInfo lockedInfo = new FindDeviceInfo();
        lockedInfo.isLocked = true;
        host.withLockMessage = new FindDeviceInfoWithLockMessage(lockedInfo, new LockMessage("Hi", null));
        assertTrue(service.getFindDeviceInfoWithLockMessageFromServer(results, infos));
        host.withLockMessage = new FindDeviceInfoWithLockMessage(null, null);
        service.getFindDeviceInfoWithLockMessageFromServer(results, infos);
        host.withLockMessage = null;
        service.getFindDeviceInfoWithLockMessageFromServer(results, infos);
        // Received order is full, result, empty, result, null, result, so index 2 is the object
        // whose fields are both null.
        FindDeviceInfoWithLockMessage full = (FindDeviceInfoWithLockMessage) received.get(0);
        assertTrue(full.findDeviceInfo.isLocked);
        assertEquals("Hi", full.lockMessage.prompt);
        assertNull(full.lockMessage.phone);
        assertEquals(7, ((FindDeviceOperationResult) received.get(1)).code);
        FindDeviceInfoWithLockMessage empty = (FindDeviceInfoWithLockMessage) received.get(2);
        assertNull(empty.findDeviceInfo);
        assertNull(empty.lockMessage);
        // Index 4 is what the callback got when host.withLockMessage was null: a null reference
        // survives the trip as null instead of an empty object.
        assertNull(received.get(4));
    }

    @Test
    public void stubsRefuseWrongTokensAndUnknownCodesAndAnswerTheDescriptor() throws Exception {
        // The Host is used as a plain IBinder here, with no proxy, so the stub's own checks are
        // what runs.
        IBinder binder = new Host();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A token for another interface fails the stub's descriptor check.
        data.writeInterfaceToken("other.Interface");
        // A local transact, like the binder driver, hands the failure back in the reply.
        binder.transact(3, data, reply, 0);
        try {
            reply.readException();
            fail();
        } catch (SecurityException expected) {
        }
        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken(IFindDeviceStatusManagerAsync.DESCRIPTOR);
        // An unknown code with the right token is not handled, and transact returns false.
        assertFalse(binder.transact(99, unknown, reply, 0));
        // Rewinding first makes the descriptor reply start at position 0, where it is read back
        // after a second rewind.
        reply.setDataPosition(0);
        // The interface transaction needs no token and writes the descriptor string into the
        // reply.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals(IFindDeviceStatusManagerAsync.DESCRIPTOR, reply.readString());
        data.recycle();
        reply.recycle();
    }

    @Test
    public void infoAndLockMessageParcelCopyAndDescribeThemselves() {
        FindDeviceInfo info = new FindDeviceInfo();
        info.isLocked = true;
        info.sessionUserId = "u";
        info.displayId = "d";
        info.email = "e";
        info.findToken = "t";
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The LockMessage is written right after the FindDeviceInfo, so both must be read back in
        // that same order from one rewound parcel.
        new LockMessage("prompt", "phone").writeToParcel(parcel);
        parcel.setDataPosition(0);
        FindDeviceInfo read = FindDeviceInfo.CREATOR.createFromParcel(parcel);
        LockMessage message = new LockMessage();
        message.readFromParcel(parcel);
        parcel.recycle();
        // The round trip and the copy constructor are checked by comparing debug strings, which
        // covers every field that string shows.
        assertEquals(FindDeviceInfo.getDebugString(info), FindDeviceInfo.getDebugString(read));
        assertEquals(FindDeviceInfo.getDebugString(info), FindDeviceInfo.getDebugString(new FindDeviceInfo(read)));
        assertEquals("LockMessage{prompt='prompt', phone='phone'}", LockMessage.getDebugString(message));
        LockMessage copy = new LockMessage();
        copy.copyFrom(message);
        assertEquals(LockMessage.getDebugString(message), LockMessage.getDebugString(copy));
        // Both debug helpers accept null and return "NULL" instead of throwing.
        assertEquals("NULL", FindDeviceInfo.getDebugString(null));
        assertEquals("NULL", LockMessage.getDebugString(null));
    }

    @Test
    public void guardLoginLinkRunsCallbacksOnTheHandlersLooper() throws Exception {
        GuardLoginLinkReceiver receiver = new GuardLoginLinkReceiver(new Handler(Looper.getMainLooper())) {
            protected void onStartProcess() {
                received.add("start");
            }

            protected void onLoginSuccess() {
                received.add("success");
            }

            protected void onLoginFailed(int errorCode, String errorMessage) {
                received.add(errorCode + " " + errorMessage);
            }
        };
        // The receiver's binder is taken from the Bundle returned by asParcelable, under
        // PACELABLE_BINDER_KEY, as a caller in another process would get it.
        IBinder link = ((Bundle) receiver.asParcelable()).getBinder(GuardLoginLinkReceiver.PACELABLE_BINDER_KEY);
        Parcel failure = Parcel.obtain();
        // The failure parcel holds the error code, then the message, and becomes "9 denied" in
        // onLoginFailed.
        failure.writeInt(9);
        failure.writeString("denied");
        assertTrue(link.transact(GuardLoginLinkReceiver.START_PROCESS_CODE, Parcel.obtain(), null, 0));
        assertTrue(link.transact(GuardLoginLinkReceiver.SUCCESS_CODE, Parcel.obtain(), null, 0));
        assertTrue(link.transact(GuardLoginLinkReceiver.FAILURE_CODE, failure, null, 0));
        // Code 5 is not handled, and transact returns false.
        assertFalse(link.transact(5, Parcel.obtain(), null, 0));
        // Nothing has run yet, because each transaction only posts its callback to the handler's
        // main looper.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the looper runs the posted callbacks in the order the transactions arrived.
        assertEquals(List.of("start", "success", "9 denied"), received);
    }
}
