/*
 * Robolectric tests of the per-app screen and the kill switch. Fake packages are installed through
 * the shadow package manager, and the app rows are read back as a compact string. A lost VPN is
 * simulated by calling onLost on every registered network callback, which includes the one
 * NetworkMonitor registers. Host.tunnels() is read as the list of VPN interfaces made since the
 * start, each with a file descriptor and a config.
 */
package com.lanbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.lanbetro.Activities.ConnectedActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.PerAppActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.SharedPreferenceHelper;
import com.lanbetro.stub.AccountApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 9 and 10: per-app VPN, kill switch. */
@RunWith(RobolectricTestRunner.class)
public class PerAppKillSwitchTest {
    /**
     * The routes string expected for an interface that covers every IPv4 and IPv6 address.
     */
    private static final String ALL = "[0.0.0.0/0 -> 0.0.0.0 mtu 0, 0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0]";
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountApiServer api;

    private Activity main() throws Exception {
        api = Host.startApi();
        SharedPreferenceHelper.setLoggedIn(app, "ok", "secret");
        return Host.until(Host.start(SplashScreen.class), MainActivity.class, 10000);
    }

    /**
     * Installs a fake package with the given name, label and flags, such as FLAG_SYSTEM.
     */
    private void install(String name, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Activity perApp(Activity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_per_app_settings, 0);
        return Host.until(main, PerAppActivity.class, 3000);
    }

    /** The rows: names, "+" after a checked one. */
    private static String rows(Activity a) throws Exception {
        // Runs the app for 300 ms so the list is laid out before its children are read.
        ViewGroup l = Host.run(a, 300).findViewById(R.id.recycler_apps);
        String s = "";
        for (int i = 0; i < l.getChildCount(); i++)
            s += ((TextView) l.getChildAt(i).findViewById(R.id.txt_app_name)).getText()
                    + (((CheckBox) l.getChildAt(i).findViewById(R.id.chk_app)).isChecked() ? "+ " : " ");
        return s;
    }

    @Test
    public void perAppScreen() throws Exception {
        install("b.app", "beta", 0);
        install("a.app", "Alpha", 0);
        install("s.app", "Aaa system", ApplicationInfo.FLAG_SYSTEM);
        Activity a = perApp(main());
        // The system app is hidden, and the rows are sorted without regard to case: Alpha, beta,
        // LanbeTro; a case-sensitive sort would put beta last.
        assertEquals("Alpha beta LanbeTro ", rows(a));
        // Checks the first row, Alpha; reopening the screen must show it checked and PER_APP_a.app
        // true, the key ProxyVPNService reads.
        a.findViewById(R.id.chk_app).performClick();
        a.onBackPressed();
        a = perApp(Host.run(a, 300));
        assertEquals("Alpha+ beta LanbeTro ", rows(a));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "PER_APP_a.app", false));
        shadowOf(a).clickMenuItem(R.id.nav_checkall);
        assertEquals("Alpha+ beta+ LanbeTro+ ", rows(a));
        shadowOf(a).clickMenuItem(R.id.nav_uncheckall);
        assertEquals("Alpha beta LanbeTro ", rows(a));
    }

    /** Connects, then Android reports the VPN network lost. */
    private Activity connectLose(Activity main) throws Exception {
        main.findViewById(R.id.btn_connect).performClick();
        Activity a = Host.until(main, ConnectedActivity.class, 5000);
        assertTrue(a instanceof ConnectedActivity);
        // Reports the loss of network 9 to every registered callback, as Android would when the
        // VPN drops.
        for (ConnectivityManager.NetworkCallback c : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
            c.onLost(ShadowNetwork.newInstance(9));
        return Host.run(a, 300);
    }

    /** The VPN interfaces made since the start: their routes, or "closed". */
    private static List<String> tun() {
        List<String> l = new ArrayList<>();
        // An interface whose file descriptor is still valid is listed by its routes; one that has
        // been closed becomes "closed".
        for (Host.Tunnel t : Host.tunnels()) l.add(t.fd.getFileDescriptor().valid() ? t.config.routes.toString() : "closed");
        return l;
    }

    @Test
    public void killSwitch() throws Exception {
        Activity a = main();
        // Turns the kill switch on before connecting.
        a.findViewById(R.id.sw_killswitch).performClick();
        a = connectLose(a);
        // The lost VPN left exactly one interface open, routing everything.
        assertEquals(List.of(ALL), tun());
        a.findViewById(R.id.btnDisconnect).performClick();
        // Disconnecting closes the first interface; a second connect and loss opens another one.
        a = connectLose(Host.until(a, MainActivity.class, 3000));
        assertEquals(List.of("closed", ALL), tun());
        api.close();
        a = Host.until(a, MainActivity.class, 5000);
        // After the stub is closed, the second interface must still be open.
        assertEquals(ALL, tun().get(1));
        a.findViewById(R.id.btn_connect).performClick();
        Host.run(a, 300);
        // A new connect must close that interface.
        assertEquals(List.of("closed", "closed"), tun());
        // After a fresh login the switch must still be on, so the choice was saved; tapping it
        // must store false, checked by reading with a default of true.
        SwitchCompat ks = (a = main()).findViewById(R.id.sw_killswitch);
        assertTrue(ks.isChecked());
        ks.performClick();
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(app, SharedPreferenceHelper.SHOULD_ENABLE_KS, true));
        connectLose(a);
        // With the kill switch off, a lost VPN must create no interface.
        assertEquals(0, Host.tunnels().size());
    }
}
