/*
 * Runs a VPN whose interface claims every IPv4 and IPv6 route and which is never read.
 * Companion.start sends a start intent; onStartCommand then records the running instance in a
 * static and builds the interface once. Companion.stop uses that static to close the interface and
 * stop the service, so it does nothing before onStartCommand has run. onDestroy closes the
 * interface too, and clears the static only if it still points at the instance being destroyed.
 */
package com.lanbetro.Services;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Kill switch: a VPN that takes all traffic and never reads it, so nothing leaks while the real VPN is down. */
public class BlackholeService extends VpnService {

    public static final Companion Companion = new Companion();
    /**
     * Set by onStartCommand and cleared by Companion.stop or onDestroy; it is the only way
     * Companion.stop finds the service.
     */
    private static BlackholeService sRunning;

    private ParcelFileDescriptor mInterface;

    public static class Companion {
        public void start(Context context) {
            context.startService(new Intent(context, BlackholeService.class));
        }

        public void stop(Context context) {
            if (sRunning == null) return;
            sRunning.closeInterface();
            sRunning.stopSelf();
            sRunning = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sRunning = this;
        // InetAddress overloads: the String ones need Android's own InetAddress.parseNumericAddress.
        if (mInterface == null) try {
            // The 0/0 routes for both families send all traffic into this interface, and the if
            // keeps a repeated start from opening a second interface.
            mInterface = new Builder()
                    .setSession("Kill switch")
                    .addAddress(InetAddress.getByName("10.255.255.1"), 32)
                    .addAddress(InetAddress.getByName("fd00::1"), 128)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addRoute(InetAddress.getByName("::"), 0)
                    .establish();
        } catch (UnknownHostException ignored) {
        }
        // START_STICKY asks Android to restart the service if its process is killed, which keeps
        // the block in place.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        closeInterface();
        // A newer instance may already have replaced sRunning, and its entry must not be erased.
        if (sRunning == this) sRunning = null;
        super.onDestroy();
    }

    private void closeInterface() {
        try {
            if (mInterface != null) mInterface.close();
        } catch (IOException ignored) {
        }
        // Clearing the field makes a second close a no-op and lets a later onStartCommand build a
        // new interface.
        mInterface = null;
    }
}
