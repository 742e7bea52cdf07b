// Stand-in for the SSL VPN (cisco) engine's client side: binds OpenVpnService and calls onUpdate on
// the main thread when bound and on each state change; not the real engine.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    // Stops the updates but keeps `service`, which callers still use after stop().
    public void stop() {
        if (service != null)
            service.removeConnector(this);
    }

    public void unbind() {
        stop();
        mContext.unbindService(mConnection);
    }
}
