// Stand-in for the OpenVPN client engine's status hub: levels go to the listeners on the main thread; not the real engine.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the OpenVPN engine, this stub passes the state string as the log message with resource id
 * 0, and never calls setConnectedVPN.
 */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> sListeners = new ArrayList<>();

    public static synchronized void addStateListener(StateListener listener) {
        if (!sListeners.contains(listener))
            sListeners.add(listener);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        sListeners.remove(listener);
    }

    static void updateState(String state, ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLastLevel = level;
            List<StateListener> listeners;
            synchronized (VpnStatus.class) {
                listeners = new ArrayList<>(sListeners);
            }
            for (StateListener l : listeners)
                l.updateState(state, state, 0, level);
        });
    }
}
