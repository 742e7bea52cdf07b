// The start (not a test): runs the app from its launcher activity under Robolectric as a user would, with
// the account API stand-in, and prints each screen it shows (texts, open dialog, PNG in target/screens/).
// -Duser=ok -Dpass=secret: typed on the login screen (-Dsaved=true: saved before the start instead);
// -Dservice=openvpn: chosen and connected on the main screen; -Ddisconnect=true: tapped once connected;
// -Dseconds=30: how long it runs.
package com.lanbetro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbetro.Activities.ConnectedActivity;
import com.lanbetro.Activities.LoginActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.SharedPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode lets root.draw in print render real pixels for the PNGs, and the qualifiers
 * fix a 360 by 640 dp screen at xhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /**
     * Counts printed screens; it numbers both the printout and the PNG file names.
     */
    private int mScreens;

    /**
     * Runs the start method through JUnit so Robolectric sets up Android, prints each failure's
     * stack trace and exits with 0 on success or 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // An empty user or service means that step is skipped.
        String user = System.getProperty("user", ""), service = System.getProperty("service", "");
        int tunnelPort = Host.startApi().tunnelPort();
        System.out.println("account API stand-in: " + HttpService.API_URL + " (tunnel server port " + tunnelPort + ")");
        // Stores the login before the start, so the app finds the user logged in instead of
        // showing the login screen with typed text.
        if (Boolean.getBoolean("saved"))
            SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), user, System.getProperty("pass", ""));
        Activity top = Host.start(SplashScreen.class), shown = top;
        Dialog shownDialog = null;
        print(top, null);
        boolean typed = false, chosen = false, disconnected = false;
        // A connectedAt of 0 means the connected screen has not been seen yet.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30), connectedAt = 0;
        while (top != null && System.currentTimeMillis() < end) {
            top = Host.run(top, 250);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning a dismissed dialog, so only a showing one counts.
            if (dialog != null && !dialog.isShowing()) dialog = null;
            // Prints only when the top activity or the showing dialog has changed since the last
            // round.
            if (top != shown || dialog != shownDialog) print(top, dialog);
            shown = top;
            shownDialog = dialog;
            if (top == null) continue;
            // Each action runs at most once: typed, chosen and disconnected turn true once its
            // click is handled.
            boolean login = top instanceof LoginActivity && !typed && !user.isEmpty();
            boolean main = top instanceof MainActivity && !chosen && !service.isEmpty();
            boolean connected = top instanceof ConnectedActivity && Boolean.getBoolean("disconnect") && !disconnected;
            // A showing dialog is dismissed before acting, so the fields and buttons underneath
            // are reachable.
            if (dialog != null && (login || main || connected)) dialog.dismiss();
            if (login) {
                ((TextView) top.findViewById(R.id.txtUsername)).setText(user);
                ((TextView) top.findViewById(R.id.txtPassword)).setText(System.getProperty("pass", ""));
                // performClick returns true only if a click listener ran, so the login is retried
                // on a later round if none did.
                typed = top.findViewById(R.id.btnLogin).performClick();
            } else if (main) {
                Spinner services = top.findViewById(R.id.spn_services);
                // Selects by each item's text; if several match the last wins, and if none does
                // the selection stays.
                for (int i = 0; i < services.getCount(); i++)
                    if (services.getItemAtPosition(i).toString().equals(service)) services.setSelection(i);
                // Half a second lets the selection's listener run before Connect is tapped.
                top = Host.run(top, 500);
                chosen = top.findViewById(R.id.btn_connect).performClick();
            } else if (connected) {
                if (connectedAt == 0) connectedAt = System.currentTimeMillis();
                // Waits over three seconds on the connected screen before tapping Disconnect, and
                // prints the screen first.
                if (System.currentTimeMillis() - connectedAt > 3000) {
                    print(top, null);
                    disconnected = top.findViewById(R.id.btnDisconnect).performClick();
                }
            }
        }
    }

    /**
     * Prints the visible texts of the activity and of the dialog, then saves the activity's window
     * as a PNG.
     */
    private void print(Activity activity, Dialog dialog) throws Exception {
        StringBuilder texts = new StringBuilder();
        View root = activity == null ? null : activity.getWindow().getDecorView();
        if (root != null) texts(root, texts);
        if (dialog != null) texts(dialog.getWindow().getDecorView(), texts.append("\n  dialog:"));
        String name = activity == null ? "none" : activity.getClass().getSimpleName();
        System.out.println("== screen " + (++mScreens) + ": " + name + "\n  " + texts);
        // A width of 0 means the window has not been laid out, and a bitmap of that size cannot be
        // made.
        if (root == null || root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Names files by screen number and activity, for example
        // target/screens/3-MainActivity.png.
        File file = new File("target/screens/" + mScreens + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE along with all its
     * children; buttons are TextViews, so their labels are collected too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append("]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
