/*
 * Shows the app-side flow: the host service is mapped to a bind intent, a listener is added, the
 * receiver is registered, and an activation broadcast is sent. The test waits until the listener
 * fires, then prints the event with its info and the status the receiver cached. Unregistering and
 * removing the listener at the end keeps the static state from leaking into other tests.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

import java.util.concurrent.atomic.AtomicReference;

import host.ActivateHostService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app follows SIM activation: register the receiver with a listener, and on a broadcast
 * the listener gets the event with the SIM's fresh info. The activation host stand-in answers the
 * bind. Run with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void followActivation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String host = "com.xiaomi.simactivate.service";
        // Robolectric hands this ActivateHostService binder to any bindService call whose intent
        // has the host's ".action.BIND" action and package, which is how the receiver reaches a
        // host here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(host + ".action.BIND").setPackage(host),
                new ComponentName(host, "ActivateService"), new ActivateHostService("13800138000"));

        // An AtomicReference makes the string written inside the listener visible to the polling
        // loop below, whichever thread the listener runs on.
        AtomicReference<String> received = new AtomicReference<>();
        ActivateStatusReceiver.ActivateStatusListener listener = (simIndex, event, info) ->
                received.set("SIM " + simIndex + ": " + event + ", info " + describe(info));
        ActivateStatusReceiver.addListener(listener);
        ActivateStatusReceiver.register(app);

        app.sendBroadcast(new Intent("com.xiaomi.action.ACTIVATE_STATUS_CHANGED")
                .putExtra("extra_sim_index", 0)
                .putExtra("extra_activate_status", 1));
        // No upper bound here, unlike the test's helper: if the listener never fires, this loop
        // spins until the test runner stops it.
        while (received.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        System.out.println(received.get());
        System.out.println("cached status of SIM 0: " + ActivateStatusReceiver.getActivateStatus(0));

        ActivateStatusReceiver.unregister(app);
        ActivateStatusReceiver.removeListener(listener);
    }

    /**
     * Builds a "{key=value, ...}" string with the keys sorted through a TreeSet, so the output is
     * the same on every run. A separator goes in only once the builder holds more than the opening
     * brace; for keys a and b this gives "{a=1, b=2}".
     */
    private static String describe(Bundle info) {
        StringBuilder builder = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(info.keySet())) {
            builder.append(builder.length() > 1 ? ", " : "").append(key).append('=').append(info.get(key));
        }
        return builder.append('}').toString();
    }
}
