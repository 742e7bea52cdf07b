/*
 * Runs a local SOCKS5 front for a remote SOCKS5 server reached through TlsTunnel. A start intent
 * with EVENT_KEY "CONNECT" and MODE_KEY "CONNECT_STUNNEL" makes a tunnel from REMOTE_SERVER and
 * REMOTE_PORT, prepares the login packet from LOCAL_USERNAME and LOCAL_PASSWORD, and starts the
 * tunnel on a worker thread, passing handshake for each client and onStopped for the end. Other
 * start intents are ignored. Outcomes reach the bound client, which holds the service through
 * LocalBinder, as messages posted to the main thread for the callback registered at that moment.
 */
package com.lanbetro.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A SOCKS5 proxy without auth on 127.0.0.1:8001 (for Telegram); each client is relayed over TLS to
 * the tunnel server's SOCKS5 proxy after a username/password login (RFC 1929) there.
 */
public class DigitalResistanceService extends Service {
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IDigitalResistanceService mCallback;
    private TlsTunnel mTunnel;
    /**
     * volatile because the worker thread writes it while isConnected is read from other threads.
     */
    private volatile boolean mConnected;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CONNECT".equals(intent.getStringExtra("EVENT_KEY"))
                && "CONNECT_STUNNEL".equals(intent.getStringExtra("MODE_KEY"))) {
            // The thread below uses this local rather than mTunnel, so if a later connect replaces
            // mTunnel, a failure here still closes only its own tunnel.
            TlsTunnel tunnel = mTunnel = new TlsTunnel(intent.getStringExtra("REMOTE_SERVER"), intent.getIntExtra("REMOTE_PORT", 0), socket -> true);
            byte[] login = login(intent.getStringExtra("LOCAL_USERNAME"), intent.getStringExtra("LOCAL_PASSWORD"));
            new Thread(() -> {
                try {
                    tunnel.start(8001, (client, remote) -> handshake(client, remote, login), this::onStopped);
                    mConnected = true;
                    post("Connected", IDigitalResistanceService.EVENT_SUCCESS);
                } catch (IOException e) {
                    // The error is posted only when close() returns true, the same condition
                    // killProcesses uses before reporting a disconnect.
                    if (tunnel.close()) post(String.valueOf(e.getMessage()), IDigitalResistanceService.EVENT_ERROR);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the username/password login as version 1, the user length, the user bytes, the
     * password length, then the password bytes; for "ok" and "secret" that is 3 + 2 + 6 = 11
     * bytes: 1, 2, 'o', 'k', 6, then "secret". A missing extra becomes the four-letter text
     * "null".
     */
    private static byte[] login(String username, String password) {
        byte[] user = String.valueOf(username).getBytes(StandardCharsets.UTF_8);
        byte[] pass = String.valueOf(password).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + user.length + pass.length)
                .put((byte) 1).put((byte) user.length).put(user).put((byte) pass.length).put(pass).array();
    }

    /** Takes the client's greeting, logs in at the remote, then accepts the client without auth. */
    private static void handshake(Socket client, Socket remote, byte[] login) throws IOException {
        InputStream clientIn = client.getInputStream();
        InputStream remoteIn = remote.getInputStream();
        OutputStream remoteOut = remote.getOutputStream();
        // The client's greeting is two bytes whose second gives how many method bytes follow;
        // those are read and dropped, since the client is accepted without auth whatever it
        // offers.
        TlsTunnel.read(clientIn, TlsTunnel.read(clientIn, 2)[1] & 0xff);
        // Offers the remote only method 2 (username/password) in a SOCKS5 greeting of one method.
        remoteOut.write(new byte[]{5, 1, 2});
        if (TlsTunnel.read(remoteIn, 2)[1] != 2) throw new IOException("no username/password method");
        remoteOut.write(login);
        // A second byte other than 0 in the login reply means refusal; the client then gets 5 with
        // 0xff (no acceptable method) before the exception ends this client.
        if (TlsTunnel.read(remoteIn, 2)[1] != 0) {
            client.getOutputStream().write(new byte[]{5, (byte) 0xff});
            throw new IOException("login refused");
        }
        client.getOutputStream().write(new byte[]{5, 0});
    }

    /**
     * Reports the end through the callback; it runs from the tunnel's stop callback and from
     * killProcesses.
     */
    private void onStopped() {
        mConnected = false;
        post("Disconnected", IDigitalResistanceService.EVENT_NOTCONNECTED);
    }

    @Override
    public void onDestroy() {
        killProcesses();
        super.onDestroy();
    }

    public void killProcesses() {
        // onStopped runs only when close() returns true, so a tunnel that was never started or is
        // already closed posts no second "Disconnected".
        if (mTunnel != null && mTunnel.close()) onStopped();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void registerCallback(IDigitalResistanceService callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    private void post(String message, String event) {
        // mCallback is read when the posted task runs on the main thread, not when post is called,
        // so a callback removed in between gets nothing.
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onResistanceServiceMessage(message, event);
        });
    }
}
