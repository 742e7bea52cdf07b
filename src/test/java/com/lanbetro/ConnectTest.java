/*
 * Robolectric tests that connect with the openvpn, cisco and ikev2 engines from the main screen
 * and check each engine's own state after connect, disconnect or failure. Each test starts the
 * stub API, logs in as ok and waits for MainActivity after the splash. Failures are set up by
 * editing server data in place through StaticContext.Services and StaticContext.Settings. server()
 * picks a service's first DE server for those edits.
 */
package com.lanbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbetro.Activities.ConnectedActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.SharedPreferenceHelper;
import com.lanbetro.stub.AccountApiServer;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String[] SERVICES = {"openvpn", "cisco", "ikev2"};
    /**
     * Kept so a test can close the stub while connected.
     */
    private AccountApiServer api;

    private Activity main() throws Exception {
        api = Host.startApi();
        SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), "ok", "secret");
        return Host.until(Host.start(SplashScreen.class), MainActivity.class, 10000);
    }

    /** Chooses the service in the spinner, taps the button and runs the app until ms pass or it shows ConnectedActivity. */
    static Activity tap(Activity main, String service, int button, long ms) throws Exception {
        Spinner spinner = main.findViewById(R.id.spn_services);
        // Every match is selected, so the last match wins; a name that isn't listed leaves the
        // spinner unchanged.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(service)) spinner.setSelection(i);
        // Runs the app for 300 ms so the selection is applied before the button is tapped.
        main = Host.run(main, 300);
        main.findViewById(button).performClick();
        return Host.until(main, ConnectedActivity.class, ms);
    }

    private static JSONObject server(String service) throws Exception {
        return StaticContext.Services.getJSONObject(service).getJSONArray("DE").getJSONObject(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Reads each engine's own idle state: VpnStatus for openvpn, the openconnect service state for
     * cisco, and the strongSwan VpnStateService for ikev2, which is the default branch.
     */
    private static boolean engineStopped(String service) {
        switch (service) {
            case "openvpn": return VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED;
            case "cisco": return Host.service(app.openconnect.core.OpenVpnService.class).getConnectionState() == 6;
            default: return Host.service(VpnStateService.class).getState() == VpnStateService.State.DISABLED;
        }
    }

    @Test
    public void eachProtocolConnectsAndDisconnects() throws Exception {
        Activity a = main();
        for (String service : SERVICES) {
            a = tap(a, service, R.id.btn_connect, 10000);
            assertTrue(service, a instanceof ConnectedActivity);
            assertEquals(service, text(a, R.id.txtServiceName));
            assertEquals("Germany", text(a, R.id.txtCountry));
            String since = text(a, R.id.txtConnectionDuration);
            // After 1.1 s the duration text must have changed, so the timer is running.
            assertNotEquals(since, text(Host.run(a, 1100), R.id.txtConnectionDuration));
            assertFalse(engineStopped(service));
            a.findViewById(R.id.btnDisconnect).performClick();
            a = Host.until(a, MainActivity.class, 3000);
            assertTrue(a instanceof MainActivity);
            assertTrue(service, engineStopped(service));
        }
    }

    @Test
    public void droppedTunnelReturnsToMainScreen() throws Exception {
        for (String service : new String[]{"openvpn", "cisco"}) {
            Activity a = tap(main(), service, R.id.btn_connect, 10000);
            assertTrue(service, a instanceof ConnectedActivity);
            // Closing the stub while connected must bring the app back to MainActivity within 5 s.
            api.close();
            assertTrue(service, Host.until(a, MainActivity.class, 5000) instanceof MainActivity);
        }
    }

    @Test
    public void serverThatDoesNotAnswerLeavesTheMainScreenWithTheError() throws Exception {
        Activity a = main();
        int closed;
        // Binds a free port and closes it at once, leaving a local port where nothing is listening
        // for the cisco failure.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        server("openvpn").put("ProfileUrl", "https://127.0.0.1:" + api.port() + "/missing.ovpn");
        server("cisco").put("Address", "127.0.0.1:" + closed);
        // openvpn gets a profile URL the stub doesn't serve, cisco gets the closed port, and ikev2
        // gets a gateway name that can't resolve.
        server("ikev2").put("Address", "[no-such-gateway]");
        // Only the openvpn failure leaves a dialog showing; null means the latest dialog is no
        // longer showing.
        String[] errors = {"عدم برقراری ارتباط با سرور", null, null};
        for (int i = 0; i < SERVICES.length; i++) {
            a = tap(a, SERVICES[i], R.id.btn_connect, 2000);
            assertTrue(SERVICES[i], a instanceof MainActivity);
            assertEquals(SERVICES[i], errors[i], dialogMessage());
            assertTrue(engineStopped(SERVICES[i]));
        }
        // Empties openvpn's DE list and restarts MainActivity with openvpn selected, so the next
        // connect finds no server.
        StaticContext.Services.getJSONObject("openvpn").put("DE", new JSONArray());
        SharedPreferenceHelper.setSelectedService(a, "openvpn");
        a.startActivity(new Intent(a, MainActivity.class));
        a = tap(Host.run(a, 300), "openvpn", R.id.btn_connect, 1000);
        assertTrue(a instanceof MainActivity);
        assertEquals("هیچ سروری یافت نشد", dialogMessage());
    }

    @Test
    public void fastConnectUsesTheRecommendedServer() throws Exception {
        Activity a = tap(main(), "cisco", R.id.btnFastConnect, 10000);
        assertTrue(a instanceof ConnectedActivity);
        a.findViewById(R.id.btnDisconnect).performClick();
        a = Host.until(a, MainActivity.class, 3000);
        // Without the recommended IKEv2 setting, fast connect with ikev2 must report that no
        // server was found.
        StaticContext.Settings.remove("Recommended_IKEv2");
        a = tap(a, "ikev2", R.id.btnFastConnect, 1000);
        assertTrue(a instanceof MainActivity);
        assertEquals("هیچ سروری یافت نشد", dialogMessage());
    }
}
