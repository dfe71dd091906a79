/*
 * Process-wide singleton built eagerly in a static field. Its one method forwards to the
 * platform's static lookup, so the instance holds no state.
 */
package miui.cloud.telephony;

/**
 * Thin adapter over the platform's SubscriptionManager.
 */
public class SubscriptionManager {
    private static final SubscriptionManager sInstance = new SubscriptionManager();

    public static SubscriptionManager getDefault() {
        return sInstance;
    }

    /**
     * The subscription id of the SIM in the slot, or the platform's invalid id when it has none.
     */
    public int getSubscriptionIdForSlot(int slot) {
        return android.telephony.SubscriptionManager.getSubscriptionId(slot);
    }
}
