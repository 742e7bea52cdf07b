// Stand-in for the SSL VPN (cisco) engine's service: a TCP connection to host[:port] (443 by
// default), states 4 connecting, 5 connected, 6 disconnected; not the real engine.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.openconnect.VpnProfile;

/**
 * A plain Service that only holds a TCP socket, unlike the engine's OpenVpnService, which extends
 * VpnService and builds a tun interface.
 */
public class OpenVpnService extends Service {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    private static final int CONNECTING = 4, CONNECTED = 5, DISCONNECTED = 6;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> mConnectors = new ArrayList<>();
    private int mState = DISCONNECTED;
    private Socket mSocket;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile != null)
            connect(profile.mAddress);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
    }

    public int getConnectionState() {
        return mState;
    }

    public String getConnectionStateName() {
        return mState == CONNECTING ? "CONNECTING" : mState == CONNECTED ? "CONNECTED" : "DISCONNECTED";
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    private void connect(String address) {
        stopVPN();
        String[] hostPort = address.split(":");
        Socket socket = new Socket();
        mSocket = socket;
        setState(CONNECTING);
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443), 10000);
                mMain.post(() -> {
                    if (mSocket == socket)
                        setState(CONNECTED);
                });
                while (socket.getInputStream().read() != -1) ;
            } catch (Exception e) {
            }
            mMain.post(() -> {
                if (mSocket == socket)
                    stopVPN();
            });
        }).start();
    }

    public void stopVPN() {
        stopVPN(true);
    }

    // Runs on the main thread, as do all changes of mSocket and mState.
    public void stopVPN(boolean userRequested) {
        if (mSocket == null)
            return;
        try {
            mSocket.close();
        } catch (IOException e) {
        }
        mSocket = null;
        setState(DISCONNECTED);
    }

    // Each connector reads the state when its update runs, after the changes posted before it.
    private void setState(int state) {
        mState = state;
        mMain.post(() -> {
            for (VPNConnector connector : new ArrayList<>(mConnectors))
                connector.onUpdate(this);
        });
    }
}
