// Stand-in for the OpenVPN client engine's service: a TCP connection to the profile's remote, its
// levels reported through VpnStatus; not the real engine.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;

/**
 * A plain Service that only keeps a TCP socket open, unlike the engine's OpenVPNService, which
 * extends VpnService and runs OpenVPN over a tun interface.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Socket mSocket;

    private class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction()))
            stopVPN();
        else if (intent != null && intent.hasExtra(EXTRA_PROFILE_UUID))
            connect(ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE_UUID)));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
    }

    private void connect(VpnProfile profile) {
        stopVPN();
        Socket socket = new Socket();
        mSocket = socket;
        VpnStatus.updateState("CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), 10000);
                mMain.post(() -> {
                    if (mSocket == socket)
                        VpnStatus.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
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

    // Runs on the main thread, as do all changes of mSocket.
    private boolean stopVPN() {
        if (mSocket == null)
            return false;
        try {
            mSocket.close();
        } catch (IOException e) {
        }
        mSocket = null;
        VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
