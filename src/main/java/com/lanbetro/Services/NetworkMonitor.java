/*
 * Watches for the loss of a VPN network and starts BlackholeService when the kill switch
 * preference is on at that moment. The single shared instance holds the connectivity manager and
 * at most one registered callback. startWatcher first calls stopWatcher, so a second start
 * replaces the old callback rather than adding another.
 */
package com.lanbetro.Services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.lanbetro.Utils.SharedPreferenceHelper;

public class NetworkMonitor {

    public static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mCallback;

    public void startWatcher(Context context) {
        stopWatcher();
        Context appContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The builder's default request includes NET_CAPABILITY_NOT_VPN, which would exclude every
        // VPN network, so it is removed to let this request match VPN transports.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                // The preference is read when the loss happens, not at registration, so toggling
                // the switch takes effect without restarting the watcher.
                if (SharedPreferenceHelper.getSharedPreferenceBoolean(appContext, SharedPreferenceHelper.SHOULD_ENABLE_KS, false))
                    BlackholeService.Companion.start(appContext);
            }
        };
        mConnectivityManager.registerNetworkCallback(request, mCallback);
    }

    public void stopWatcher() {
        // Returns early when nothing is registered, which also keeps mConnectivityManager from
        // being used before startWatcher has set it.
        if (mCallback == null) return;
        mConnectivityManager.unregisterNetworkCallback(mCallback);
        mCallback = null;
    }
}
