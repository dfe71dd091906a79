/*
 * Keeps one state Bundle per SIM slot, built from the constructor's numbers, and answers the
 * activation calls from it under the object's lock. Each method that takes a response looks its
 * slot up through sim. For an index out of range, or an empty slot where a SIM is required, sim
 * reports ERROR_NO_SIM through onError and nothing else is answered. startActivateSim marks a slot
 * activated, which hasLocalGateway and verifySimToken then report as true. The invalidate calls
 * raise the slot's ticket counter, so a phone ticket of "5551234-0" becomes "5551234-1".
 * getPhoneNumber instead returns its Bundle directly, and gives null for a bad or empty slot.
 */
package host;

import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.accountsdk.activate.IActivateService;
import com.xiaomi.accountsdk.activate.IActivateServiceResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the activation host service, the package "com.xiaomi.simactivate.service" that
 * ActivateSdkHelper binds. It is not that host: it keeps each SIM's state in memory and answers
 * every request through its response, with Bundles computed from the arguments and that state.
 * Hand its binder to bindService for the intent that AmTaskSession.bind builds.
 */
public class ActivateHostService extends IActivateService.Stub {
    /** Answered through onError for a SIM index that has no SIM. */
    public static final int ERROR_NO_SIM = 2;
    public static final int STATUS_UNACTIVATED = 1;
    public static final int STATUS_ACTIVATED = 3;

    /** The methods isSupport answers 1 for. */
    public final Set<String> supported = new HashSet<>(Arrays.asList("getActivateInfo2", "getPhoneNumber"));
    private final Bundle[] mSims;
    private final int[] mTicketVersions;
    private int mNonce;

    /**
     * One slot per number; a null number leaves that slot empty.
     */
    public ActivateHostService(String... phoneNumbers) {
        mSims = new Bundle[phoneNumbers.length];
        mTicketVersions = new int[phoneNumbers.length];
        for (int i = 0; i < phoneNumbers.length; i++) {
            mSims[i] = new Bundle();
            mSims[i].putInt("sim_index", i);
            mSims[i].putBoolean("sim_inserted", phoneNumbers[i] != null);
            mSims[i].putInt("activate_status", STATUS_UNACTIVATED);
            mSims[i].putString("phone", phoneNumbers[i]);
        }
    }

    /**
     * The state of the SIM at simIndex, or null after answering ERROR_NO_SIM. Only activate info
     * is given for an empty slot, with sim_inserted false.
     */
    private Bundle sim(int simIndex, IActivateServiceResponse response, boolean mustBeInserted) throws RemoteException {
        if (simIndex >= 0 && simIndex < mSims.length && (!mustBeInserted || mSims[simIndex].getBoolean("sim_inserted"))) {
            return mSims[simIndex];
        }
        response.onError(ERROR_NO_SIM, "no sim at index " + simIndex);
        return null;
    }

    private Bundle insertedSim(int simIndex, IActivateServiceResponse response) throws RemoteException {
        return sim(simIndex, response, true);
    }

    /**
     * Answers whether the SIM is activated, under the given key.
     */
    private void answerActivated(int simIndex, IActivateServiceResponse response, String key) throws RemoteException {
        Bundle sim = insertedSim(simIndex, response);
        if (sim != null) {
            Bundle result = new Bundle();
            result.putBoolean(key, sim.getInt("activate_status") == STATUS_ACTIVATED);
            response.onResult(result);
        }
    }

    private void answer(IActivateServiceResponse response, String key, String value) throws RemoteException {
        Bundle result = new Bundle();
        result.putString(key, value);
        response.onResult(result);
    }

    @Override
    public synchronized void startActivateSim(int simIndex, int activateMethod, Bundle options, Bundle extras, IActivateServiceResponse response, int activateFeature, boolean userConfirmedSmsSending) throws RemoteException {
        Bundle sim = insertedSim(simIndex, response);
        if (sim != null) {
            sim.putInt("activate_status", STATUS_ACTIVATED);
            sim.putInt("activate_method", activateMethod);
            sim.putInt("activate_feature", activateFeature);
            response.onResult(new Bundle(sim));
        }
    }

    @Override
    public synchronized int isSupport(int version, String method) {
        return supported.contains(method) ? 1 : 0;
    }

    @Override
    public synchronized void getActivateInfo(int simIndex, IActivateServiceResponse response) throws RemoteException {
        Bundle sim = sim(simIndex, response, false);
        if (sim != null) {
            response.onResult(new Bundle(sim));
        }
    }

    /**
     * The same info as getActivateInfo, marked with the version asked for.
     */
    @Override
    public synchronized void getActivateInfo2(int version, int simIndex, IActivateServiceResponse response, Bundle options) throws RemoteException {
        Bundle sim = sim(simIndex, response, false);
        if (sim != null) {
            Bundle info = new Bundle(sim);
            info.putInt("version", version);
            response.onResult(info);
        }
    }

    @Override
    public synchronized void getMXPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException {
        Bundle sim = insertedSim(simIndex, response);
        if (sim != null) {
            answer(response, "mx_phone_ticket", "mx-" + sim.getString("phone") + "-" + mTicketVersions[simIndex]);
        }
    }

    @Override
    public synchronized Bundle getPhoneNumber(int version, int slotId, String packageName, String featureId, Bundle options) {
        if (slotId < 0 || slotId >= mSims.length || !mSims[slotId].getBoolean("sim_inserted")) {
            return null;
        }
        Bundle result = new Bundle();
        result.putString("phone", mSims[slotId].getString("phone"));
        result.putString("package_name", packageName);
        result.putString("feature_id", featureId);
        return result;
    }

    @Override
    public synchronized void getPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException {
        Bundle sim = insertedSim(simIndex, response);
        if (sim != null) {
            answer(response, "phone_ticket", sim.getString("phone") + "-" + mTicketVersions[simIndex]);
        }
    }

    @Override
    public synchronized void getSimAuthToken(int simIndex, String serviceId, IActivateServiceResponse response) throws RemoteException {
        Bundle sim = insertedSim(simIndex, response);
        if (sim != null) {
            answer(response, "sim_auth_token", serviceId + "-" + sim.getString("phone"));
        }
    }

    @Override
    public synchronized void getVKey2Nonce(int simIndex, IActivateServiceResponse response) throws RemoteException {
        if (insertedSim(simIndex, response) != null) {
            answer(response, "vkey2_nonce", simIndex + "-" + (++mNonce));
        }
    }

    @Override
    public synchronized void hasLocalGateway(int simIndex, IActivateServiceResponse response) throws RemoteException {
        answerActivated(simIndex, response, "has_local_gateway");
    }

    /**
     * Both invalidations move the SIM to new tickets.
     */
    @Override
    public synchronized void invalidateMXPhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException {
        invalidatePhoneticket(simIndex, response);
    }

    @Override
    public synchronized void invalidatePhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException {
        if (insertedSim(simIndex, response) != null) {
            mTicketVersions[simIndex]++;
            response.onResult(new Bundle());
        }
    }

    @Override
    public synchronized void verifySimToken(int simIndex, IActivateServiceResponse response) throws RemoteException {
        answerActivated(simIndex, response, "verified");
    }
}
