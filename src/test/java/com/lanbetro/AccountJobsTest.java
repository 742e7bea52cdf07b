/*
 * Robolectric tests of the account screens against a stub API started by Host.startApi: splash
 * routing, login answers, main screen dialogs, server spinners, drawer links and the MenuTools
 * popup. Each test optionally stores a logged-in user, starts SplashScreen, and runs the app with
 * Host.run or Host.until until a given activity is on top. Helpers read the message of the dialog
 * that is showing and the data of the newest opened intent. The user names ok, expired, locked and
 * ending lead to different outcomes in the checks.
 */
package com.lanbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lanbetro.Activities.AccountDetailsActivity;
import com.lanbetro.Activities.LoginActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.PerAppActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.MenuTools;
import com.lanbetro.Utils.SharedPreferenceHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-4, 8, 11 and 12: splash, login, main screen, server choice, account details, drawer, MenuTools. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A loopback port where requests are expected to fail; tests swap it in for the primary or the
     * backup API URL.
     */
    private static final String DEAD = "https://127.0.0.1:1/api";

    /**
     * A null user starts logged out; otherwise a session with password secret is stored before the
     * splash launches.
     */
    private static Activity launch(String user, Class<? extends Activity> want) throws Exception {
        if (user != null) SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), user, "secret");
        return Host.until(Host.start(SplashScreen.class), want, 10000);
    }

    private static Dialog shown() {
        Dialog shown = null;
        // Keeps the last dialog that is still showing, so when dialogs are stacked the newest open
        // one is returned, and null when none is open.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown = d;
        return shown;
    }

    private static String dialog() {
        // Returns an empty string when no dialog or no message view exists, so assertEquals
        // against text fails instead of throwing.
        TextView message = shown() == null ? null : shown().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static Activity click(Activity top, int button) throws Exception {
        ((AlertDialog) shown()).getButton(button).performClick();
        return Host.run(top, 300);
    }

    private static String opened(Activity top) throws Exception {
        Host.run(top, 100);
        // Takes the last entry of Host.opened() as the newest intent and returns its URL string.
        return Host.opened().get(Host.opened().size() - 1).getDataString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void splashRoutesEachStatus() throws Exception {
        Host.startApi();
        assertTrue(launch(null, LoginActivity.class) instanceof LoginActivity);
        assertTrue(launch("ok", MainActivity.class) instanceof MainActivity);
        // An expired account stays on the splash, so the app runs for 3 s and the expiry dialog is
        // checked; its positive button goes to LoginActivity and opens the renew page.
        Activity top = Host.run(launch("expired", null), 3000);
        assertTrue(dialog().contains("اعتبار حساب شما"));
        assertTrue(click(top, DialogInterface.BUTTON_POSITIVE) instanceof LoginActivity);
        assertTrue(opened(top).endsWith("/renew"));
    }

    @Test
    public void splashUsesBackupThenOffersRetry() throws Exception {
        Host.startApi();
        HttpService.API_URL = DEAD;
        // The primary URL is dead, yet MainActivity is still reached, which shows the backup URL
        // is tried.
        assertTrue(launch("ok", MainActivity.class) instanceof MainActivity);
        String backup = HttpService.API_URL_BACKUP;
        HttpService.API_URL_BACKUP = DEAD;
        Activity top = Host.run(launch("ok", null), 3000);
        assertEquals("عدم دسترسی به سرور", dialog());
        // With both URLs dead the retry dialog shows; pointing the primary at the working backup
        // address before tapping retry lets the retry reach MainActivity.
        HttpService.API_URL = backup;
        top = click(top, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(top, MainActivity.class, 10000) instanceof MainActivity);
    }

    @Test
    public void loginHandlesEachAnswer() throws Exception {
        Host.startApi();
        Activity login = launch(null, LoginActivity.class);
        // Each row holds username, password and the expected dialog text: empty fields, wrong
        // password, a locked account, and an expired account.
        String[][] cases = {{"", "", "لطفا اطلاعات حساب خود را به صورت کامل وارد کنید"}, {"ok", "bad", "نام کاربری یا کلمه عبور اشتباه است."},
                {"locked", "secret", "حساب کاربری شما موقتا مسدود شده است."}, {"expired", "secret", "اعتبار حساب شما به اتمام رسیده است"}};
        for (String[] c : cases) {
            ((TextView) login.findViewById(R.id.txtUsername)).setText(c[0]);
            ((TextView) login.findViewById(R.id.txtPassword)).setText(c[1]);
            login.findViewById(R.id.btnLogin).performClick();
            Host.run(login, 1500);
            assertEquals(c[2], dialog());
        }
        // The last dialog is the expired one, whose positive button opens the renew page.
        click(login, DialogInterface.BUTTON_POSITIVE);
        assertTrue(opened(login).endsWith("/renew"));
        login.findViewById(R.id.btnBuyAccount).performClick();
        assertTrue(opened(login).endsWith("/shop"));
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertTrue(opened(login).endsWith("/forgot-password"));
        // With both URLs dead, a login attempt must show the connection-failure message.
        HttpService.API_URL = HttpService.API_URL_BACKUP = DEAD;
        login.findViewById(R.id.btnLogin).performClick();
        Host.run(login, 2000);
        assertEquals("عدم برقراری ارتباط با سرور", dialog());
        // Host.startApi is called again before the login that must succeed.
        Host.startApi();
        ((TextView) login.findViewById(R.id.txtUsername)).setText("first");
        login.findViewById(R.id.btnLogin).performClick();
        Activity main = Host.until(login, MainActivity.class, 10000);
        assertEquals("first", text(main, R.id.txtUsername));
        assertEquals("پس از اولین اتصال", text(main, R.id.txtExpireDate));
        // No value in the PREF preferences may equal the plain password, yet a fresh LoginActivity
        // still fills the password in.
        assertFalse(main.getSharedPreferences("PREF", 0).getAll().containsValue("secret"));
        assertEquals("secret", text(Host.start(LoginActivity.class), R.id.txtPassword));
    }

    @Test
    public void mainScreenShowsAccountAndItsDialogs() throws Exception {
        // Copies the stub accounts file with AppVersion raised from 300 to 301 and points the stub
        // at the copy through stub.accounts; the property is cleared once the stub has started.
        Path data = Files.createTempFile("accounts", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), "UTF-8")
                .replace("\"AppVersion\": \"300\"", "\"AppVersion\": \"301\"").getBytes("UTF-8"));
        System.setProperty("stub.accounts", data.toString());
        Host.startApi();
        System.clearProperty("stub.accounts");
        Activity main = Host.run(launch("ok", MainActivity.class), 300);
        assertEquals("به LanbeTro خوش آمدید", dialog());
        // The welcome dialog is on top; dismissing it reveals the new-version dialog under it.
        shown().dismiss();
        assertEquals("نسخه جدید برنامه آماده شده است", dialog());
        assertEquals("2027-01-16 12:00:00", text(main, R.id.txtExpireDate));
        assertEquals("30", text(main, R.id.txtExpireAt));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Tab 1 must hide the connect tab and show the user tab.
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, main.findViewById(R.id.connect_tab).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_tab).getVisibility());
        // The update button leads back to MainActivity, where the new-version dialog shows again.
        main.findViewById(R.id.btnUpdate).performClick();
        main = Host.until(Host.run(main, 100), MainActivity.class, 10000);
        assertEquals("نسخه جدید برنامه آماده شده است", dialog());
        Host.startApi();
        // The ending account must get the warning that less than 24 hours remain.
        Host.run(launch("ending", MainActivity.class), 300);
        assertTrue(dialog().startsWith("اعتبار شما در کمتر از 24 ساعت"));
    }

    @Test
    public void serverChoiceFillsSpinnersAndIsKept() throws Exception {
        Host.startApi();
        Activity main = Host.run(launch("ok", MainActivity.class), 300);
        Spinner services = main.findViewById(R.id.spn_services), countries = main.findViewById(R.id.spn_countries);
        Spinner servers = main.findViewById(R.id.spn_servers);
        // The stub offers five services; after selecting index 1, that service has one country.
        assertEquals(5, services.getCount());
        assertEquals("NL", countries.getItemAtPosition(1));
        assertEquals("Server #1", servers.getItemAtPosition(1));
        services.setSelection(1);
        Host.run(main, 300);
        assertEquals(1, countries.getCount());
        // A fresh launch must show cisco and DE selected, proving the earlier choice was saved.
        main = Host.run(launch("ok", MainActivity.class), 300);
        assertEquals("cisco", ((Spinner) main.findViewById(R.id.spn_services)).getSelectedItem());
        assertEquals("DE", ((Spinner) main.findViewById(R.id.spn_countries)).getSelectedItem());
    }

    @Test
    public void drawerOpensScreensAndLinks() throws Exception {
        Host.startApi();
        Activity main = launch("ok", MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_renew, R.id.nav_support_request, R.id.nav_support_request_instagram, R.id.nav_homepage,
                R.id.nav_telegram_channel, R.id.nav_change_password};
        // Parallel to items: each drawer item must open a URL ending in the path at the same
        // index.
        String[] paths = {"/renew", "/support", "/instagram", "/", "/telegram", "/change-password"};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertTrue(opened(main).endsWith(paths[i]));
        }
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        Activity details = Host.until(main, AccountDetailsActivity.class, 3000);
        assertEquals("2027-01-16", text(details, R.id.txtExpireDate));
        assertEquals("2026-12-17", text(details, R.id.txtStartDate));
        details.finish();
        // Finishing the details screen must return to the same MainActivity instance.
        assertTrue(Host.run(details, 300) == main);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(Host.until(main, LoginActivity.class, 10000) instanceof LoginActivity);
        // Logout must clear the stored USERNAME.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(main, "USERNAME", ""));
        // Opening account details while logged out must redirect to LoginActivity.
        assertTrue(Host.until(Host.start(AccountDetailsActivity.class), LoginActivity.class, 10000) instanceof LoginActivity);
    }

    @Test
    public void menuToolsItemsDoWhatTheirTagsSay() throws Exception {
        Host.startApi();
        Activity main = launch("ok", MainActivity.class);
        MenuTools menu = new MenuTools((MainActivity) main);
        menu.getMenu().showAsDropDown(main.findViewById(R.id.imgMenu));
        assertTrue(menu.getMenu().isShowing());
        ListView list = menu.getMenu().getMenuListView();
        // List positions 0 to 2 open links, 3 and 4 open screens, and 5 logs out.
        String[] paths = {"/telegram", "/support", "/"};
        for (int i = 0; i < paths.length; i++) {
            list.performItemClick(null, i, i);
            assertTrue(opened(main).endsWith(paths[i]));
        }
        Class<?>[] screens = {PerAppActivity.class, AccountDetailsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, 3 + i, 3 + i);
            Activity screen = Host.until(main, screens[i].asSubclass(Activity.class), 3000);
            assertTrue(screens[i].isInstance(screen));
            screen.finish();
            assertTrue(Host.run(screen, 300) == main);
        }
        list.performItemClick(null, 5, 5);
        assertTrue(Host.until(main, LoginActivity.class, 10000) instanceof LoginActivity);
    }
}
