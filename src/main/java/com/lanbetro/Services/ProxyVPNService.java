/*
 * Runs the stunnel mode. onStartCommand builds a TlsTunnel from the intent extras and connects on
 * a new thread. That thread starts the tunnel, establishes a VPN interface whose HTTP proxy is the
 * tunnel's local listener, and reports the result. Every report goes through post, which hands it
 * to the registered callback on the main thread. The tunnel's close() returns true for only one
 * caller, so exactly one of these paths reports the end: a failed connect, a dropped link, or
 * killProcesses.
 */
package com.lanbetro.Services;

import android.content.Intent;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.lanbetro.Utils.InstalledPackage;
import com.lanbetro.Utils.PerAppTools;
import com.lanbetro.Utils.SharedPreferenceHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stunnel client's work: a local HTTP proxy on 127.0.0.1 whose clients are relayed over TLS to
 * the tunnel server's HTTP proxy with the user's credentials, and the VPN interface that points at it.
 */
public class ProxyVPNService extends VpnService {
    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IProxyVPNService mCallback;
    private TlsTunnel mTunnel;
    private volatile ParcelFileDescriptor mInterface;

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE to manage the VPN and must get VpnService's own
        // binder; any other bind gets the LocalBinder, which exposes getService.
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CONNECT".equals(intent.getStringExtra("EVENT_KEY"))
                && "CONNECT_STUNNEL".equals(intent.getStringExtra("MODE_KEY"))) {
            // The local copy keeps the background thread on this tunnel even if mTunnel is
            // replaced later; protect is passed so the tunnel's own sockets bypass this VPN.
            TlsTunnel tunnel = mTunnel = new TlsTunnel(intent.getStringExtra("REMOTE_SERVER"), intent.getIntExtra("REMOTE_PORT", 0), this::protect);
            String credentials = intent.getStringExtra("LOCAL_USERNAME") + ":" + intent.getStringExtra("LOCAL_PASSWORD");
            // The credentials are user:password, encoded as UTF-8 and then Base64, forming a ready
            // header line that the handshake adds to each relayed request.
            String auth = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            // Opening the TLS link is network I/O, so it runs off the main thread.
            new Thread(() -> connect(tunnel, auth)).start();
        }
        return START_NOT_STICKY;
    }

    private void connect(TlsTunnel tunnel, String auth) {
        try {
            // Local port 0 lets the system pick a free port, which is read back through
            // localPort(). The handshake consumes only the client's request line and writes it
            // followed by the auth header; the client's remaining headers then flow through the
            // pipes unchanged.
            tunnel.start(0, (client, remote) -> {
                String requestLine = TlsTunnel.readLine(client.getInputStream());
                remote.getOutputStream().write((requestLine + "\r\n" + auth + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }, this::onStopped);
            Builder builder = new Builder().setSession("stunnel")
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", tunnel.localPort()));
            // Only non-system apps whose PER_APP_<package> preference is true are allowed; if none
            // is, no allowed app is added and the VPN covers every app.
            for (InstalledPackage app : PerAppTools.getInstalledApps(this, false))
                if (SharedPreferenceHelper.getSharedPreferenceBoolean(this, "PER_APP_" + app.pname, false))
                    builder.addAllowedApplication(app.pname);
            mInterface = builder.establish();
            // establish returns null when the app has no VPN permission; throwing sends this case
            // to the catch, which closes the tunnel.
            if (mInterface == null) throw new IOException("VPN interface not established");
            post("Connected", IProxyVPNService.EVENT_SUCCESS);
        } catch (Exception e) {
            // The error is posted only if this call was the one that closed the tunnel; valueOf
            // turns a null exception message into the text "null".
            if (tunnel.close()) post(String.valueOf(e.getMessage()), IProxyVPNService.EVENT_ERROR);
        }
    }

    /**
     * Runs when the tunnel's link drops or from killProcesses; it closes the interface and reports
     * the disconnection.
     */
    private void onStopped() {
        try {
            if (mInterface != null) mInterface.close();
        } catch (IOException ignored) { }
        mInterface = null;
        post("Disconnected", IProxyVPNService.EVENT_NOTCONNECTED);
    }

    @Override
    public void onDestroy() {
        killProcesses();
        super.onDestroy();
    }

    public void killProcesses() {
        // Because close() is true for only one caller, onStopped runs once per tunnel even if the
        // link-drop thread races with this call.
        if (mTunnel != null && mTunnel.close()) onStopped();
    }

    public void registerCallback(IProxyVPNService callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    private void post(String message, String event) {
        // mCallback is read on the main thread at delivery time, so a message posted before
        // unregisterCallback but delivered after it is dropped.
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onProxyVPNServiceMessage(message, event);
        });
    }
}
