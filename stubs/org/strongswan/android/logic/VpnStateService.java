// Stand-in for the IKEv2 engine's state service: resolves the profile's gateway name and reports
// CONNECTING, then CONNECTED or DISABLED with LOOKUP_FAILED; not the real engine.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike strongSwan, whose connect hands the profile to its charon VPN service, this stub builds
 * no tunnel, lacks the DISCONNECTING state and most error states, and ignores the fromScratch
 * argument along with the username and password keys.
 */
public class VpnStateService extends Service {
    public static final String KEY_UUID = "uuid", KEY_GATEWAY = "gateway", KEY_USERNAME = "username", KEY_PASSWORD = "password";

    public enum State { DISABLED, CONNECTING, CONNECTED }

    public enum ErrorState { NO_ERROR, LOOKUP_FAILED }

    public interface VpnStateListener {
        void stateChanged();
    }

    public static class VpnProfile {
        private final UUID mUuid;

        VpnProfile(UUID uuid) {
            mUuid = uuid;
        }

        public UUID getUUID() {
            return mUuid;
        }
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private VpnProfile mProfile;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    // Called on the main thread, where all state changes happen.
    public void connect(Bundle profile, boolean fromScratch) {
        VpnProfile p = new VpnProfile(UUID.fromString(profile.getString(KEY_UUID)));
        String gateway = profile.getString(KEY_GATEWAY);
        mProfile = p;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        new Thread(() -> {
            boolean resolved = resolves(gateway);
            mMain.post(() -> {
                if (mProfile == p && mState == State.CONNECTING)
                    setState(resolved ? State.CONNECTED : State.DISABLED, resolved ? ErrorState.NO_ERROR : ErrorState.LOOKUP_FAILED);
            });
        }).start();
    }

    private static boolean resolves(String name) {
        try {
            InetAddress.getByName(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void disconnect() {
        if (mState != State.DISABLED)
            setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    // Listeners read the state when their update runs, after the changes posted before it.
    private void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        mMain.post(() -> {
            for (VpnStateListener listener : new ArrayList<>(mListeners))
                listener.stateChanged();
        });
    }
}
