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
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanbetro.Activities.ConnectedActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.PerAppActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.SharedPreferenceHelper;
import com.lanbetro.stub.AccountApiServer;
import com.android.internal.net.VpnConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowServiceManager;

/** Jobs 9 and 10: the per-app screen and the kill switch. */
@RunWith(RobolectricTestRunner.class)
public class PerAppKillSwitchTest {
    private static final String ALL = "[0.0.0.0/0 -> 0.0.0.0 mtu 0, 0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0]";
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountApiServer api;

    private Activity main() throws Exception {
        api = Host.startApi();
        SharedPreferenceHelper.setLoggedIn(app, "ok", "secret");
        return Host.until(Host.start(SplashScreen.class), MainActivity.class, 10000);
    }

    private void install(String name, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Activity perApp(Activity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_per_app_settings, 0);
        return Host.run(Host.until(main, PerAppActivity.class, 3000), 500);
    }

    /** Each row as its name, with "+" when checked. */
    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler_apps);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txt_app_name)).getText()
                    + (((CheckBox) row.findViewById(R.id.chk_app)).isChecked() ? "+" : ""));
        }
        return rows;
    }

    @Test
    public void perAppScreenSavesTheChoice() throws Exception {
        install("b.app", "beta", 0);
        install("a.app", "Alpha", 0);
        install("s.app", "Aaa system", ApplicationInfo.FLAG_SYSTEM);
        Activity a = perApp(main());
        assertEquals("[Alpha, beta, LanbeTro]", rows(a).toString());
        ((RecyclerView) a.findViewById(R.id.recycler_apps)).getChildAt(0).findViewById(R.id.chk_app).performClick();
        a.onBackPressed();
        a = perApp(Host.run(a, 300));
        assertEquals("[Alpha+, beta, LanbeTro]", rows(a).toString());
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "PER_APP_a.app", false));
        shadowOf(a).clickMenuItem(R.id.nav_checkall);
        assertEquals("[Alpha+, beta+, LanbeTro+]", rows(Host.run(a, 300)).toString());
        shadowOf(a).clickMenuItem(R.id.nav_uncheckall);
        assertEquals("[Alpha, beta, LanbeTro]", rows(Host.run(a, 300)).toString());
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "PER_APP_b.app", true));
    }

    private static Activity connect(Activity main) throws Exception {
        Spinner spinner = main.findViewById(R.id.spn_services);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals("cisco")) spinner.setSelection(i);
        main = Host.run(main, 300);
        main.findViewById(R.id.btn_connect).performClick();
        return Host.until(main, ConnectedActivity.class, 5000);
    }

    /** Android's part: the VPN network is lost. */
    private Activity lose(Activity a) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(ShadowNetwork.newInstance(9));
        return Host.run(a, 300);
    }

    @Test
    public void killSwitchBlocksTrafficWhenTheVpnIsLost() throws Exception {
        List<String> tun = new ArrayList<>();  // the system's VPN interfaces: routes while open, "closed" after
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, (IVpnManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[]{IVpnManager.class}, (p, m, args) -> {
                    int i = tun.size();
                    tun.add(((VpnConfig) args[0]).routes.toString());
                    return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                        public void close() {
                            tun.set(i, "closed");
                        }
                    };
                }));
        Activity a = main();
        a.findViewById(R.id.sw_killswitch).performClick();
        a = lose(connect(a));
        assertEquals("[" + ALL + "]", tun.toString());
        a.findViewById(R.id.btnDisconnect).performClick();
        a = lose(connect(Host.until(a, MainActivity.class, 3000)));
        assertEquals("[closed, " + ALL + "]", tun.toString());
        api.close();
        a = Host.until(a, MainActivity.class, 5000);
        assertEquals(ALL, tun.get(1));
        a.findViewById(R.id.btn_connect).performClick();
        Host.run(a, 300);
        assertEquals("[closed, closed]", tun.toString());

        SwitchCompat ks = (a = main()).findViewById(R.id.sw_killswitch);
        assertTrue(ks.isChecked());
        ks.performClick();
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(app, SharedPreferenceHelper.SHOULD_ENABLE_KS, true));
        lose(connect(a));
        assertEquals(2, tun.size());
    }
}
