// Android's part under Robolectric, for the start and the tests: it runs the activities and services that
// the app starts or binds (Robolectric records them but runs none), answers the VPN permission request as
// the system does once the user allows it, makes the VPN interfaces that the services ask for (Robolectric
// gives none), keeps the links that the app opens, and puts in the device's key store (AndroidKeyStoreProvider).
package com.lanbetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.IVpnManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import com.lanbetro.stub.AccountApiServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

public final class Host {
    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Set<ActivityController<? extends Activity>> sStopped = new HashSet<>();
    private static final Set<String> sBound = new HashSet<>();
    private static final List<Intent> sOpened = new ArrayList<>();
    private static final List<Tunnel> sTunnels = new ArrayList<>();
    private static AccountApiServer sApi;
    private static int sStartId;

    static {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The account API stand-in on a free port of 127.0.0.1, with the app's API URLs pointed at it. */
    public static AccountApiServer startApi() throws Exception {
        if (sApi != null) sApi.close();
        sApi = new AccountApiServer(0);
        HttpService.API_URL = "https://127.0.0.1:" + sApi.port() + "/api";
        HttpService.API_URL_BACKUP = "https://127.0.0.1:" + sApi.port() + "/backup";
        return sApi;
    }

    /** Starts the app anew (a new process: no loaded data, fresh services) on the given activity. */
    public static <T extends Activity> T start(Class<T> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        while (!sActivities.isEmpty()) {
            ActivityController<? extends Activity> c = sActivities.remove(0);
            if (c.get().getApplication() == app) end(c);
        }
        for (ServiceController<? extends Service> c : sServices.values()) if (c.get().getApplication() == app) c.destroy();
        sServices.clear();
        sBound.clear();
        sOpened.clear();
        sStopped.clear();
        sTunnels.clear();
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, (IVpnManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[]{IVpnManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("establishVpn")) return null;
                    Tunnel tunnel = new Tunnel((VpnConfig) args[0], ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE));
                    sTunnels.add(tunnel);
                    return tunnel.fd;
                }));
        // VpnService.Builder asks the system's package service about each allowed app; Robolectric has none.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> null));
        StaticContext.User = StaticContext.Settings = StaticContext.Services = null;
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
            startService(Class.forName(info.name).asSubclass(Service.class));
        return cls.cast(launch(new Intent(app, cls)));
    }

    /** Runs the app for ms of real time and returns the activity on top. */
    public static Activity run(Activity top, long ms) throws Exception {
        return until(top, null, ms);
    }

    /** Runs the app until an activity of class want is on top, or ms of real time have passed. */
    public static Activity until(Activity top, Class<? extends Activity> want, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            step();
            top = top();
        } while (System.currentTimeMillis() < end && (want == null || !want.isInstance(top)));
        return top;
    }

    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = sServices.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** A VPN interface that the system made for the app: its settings and its file descriptor. */
    public static final class Tunnel {
        public final VpnConfig config;
        public final ParcelFileDescriptor fd;

        Tunnel(VpnConfig config, ParcelFileDescriptor fd) {
            this.config = config;
            this.fd = fd;
        }
    }

    /** The VPN interfaces made since the start, oldest first. */
    public static List<Tunnel> tunnels() {
        return sTunnels;
    }

    /** The links and outside screens that the app opened, oldest first. */
    public static List<Intent> opened() {
        return sOpened;
    }

    private static Activity top() {
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1).get();
    }

    private static void step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> c = sServices.get(intent.getComponent() == null ? "" : intent.getComponent().getClassName());
            if (c != null) c.get().onStartCommand(intent, 0, ++sStartId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopIfUnbound(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(sServices.keySet()))
            if (shadowOf(sServices.get(name).get()).isStoppedBySelf()) stopIfUnbound(name);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Activity top = top();
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == intent) shadowOf(top).getNextStartedActivityForResult();
            else forResult = null;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) launch(intent);
            else if (forResult != null && forResult.requestCode >= 0) shadowOf(top).callOnActivityResult(forResult.requestCode, Activity.RESULT_OK, null);
            else sOpened.add(intent);
        }
        boolean topFinished = false;
        for (Iterator<ActivityController<? extends Activity>> it = sActivities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                topFinished |= !it.hasNext();
                it.remove();
                end(c);
            }
        }
        if (topFinished && !sActivities.isEmpty() && sStopped.remove(sActivities.get(sActivities.size() - 1)))
            sActivities.get(sActivities.size() - 1).restart().resume();
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        int from = -1;
        for (int i = 0; i < sActivities.size() && from < 0; i++)
            if (clearTask || (clearTop && cls.isInstance(sActivities.get(i).get()))) from = i;
        Activity top = top();
        if (top != null && sStopped.add(sActivities.get(sActivities.size() - 1)))
            sActivities.get(sActivities.size() - 1).pause().stop();
        while (from >= 0 && sActivities.size() > from) end(sActivities.remove(sActivities.size() - 1));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        sActivities.add(c);
        return c.setup().visible().get();
    }

    private static <T extends Service> void startService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> c = Robolectric.buildService(cls).create();
        sServices.put(cls.getName(), c);
        ComponentName name = new ComponentName(app, cls);
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent().setComponent(name));
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name))
            for (int i = 0; i < filter.countActions(); i++) intents.add(new Intent(filter.getAction(i)).setComponent(name));
        for (Intent intent : intents) {
            IBinder binder = c.get().onBind(intent);
            if (binder == null) continue;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            sBound.add(cls.getName());
        }
    }

    private static void end(ActivityController<? extends Activity> c) {
        if (!sStopped.remove(c)) c.pause().stop();
        c.destroy();
    }

    /** A service that activities bind stays while they hold it, as on Android; one with no binder ends. */
    private static void stopIfUnbound(String name) throws Exception {
        ServiceController<? extends Service> c = sServices.get(name);
        if (c == null || sBound.contains(name)) return;
        c.destroy();
        startService(Class.forName(name).asSubclass(Service.class));
    }
}
