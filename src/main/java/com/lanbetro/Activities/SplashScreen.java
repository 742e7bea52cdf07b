/*
 * Startup screen that authenticates the stored credentials and decides where the user goes next.
 * downloadData sends the request to API_URL, or to API_URL_BACKUP when retrying. The callback
 * parses "Services", "User" and "Settings" into StaticContext, and HttpService.getUserState
 * chooses between MainActivity, an expiry dialog and LoginActivity. Network and parsing errors
 * show a non-cancelable dialog with a retry button and a close or exit button that finishes the
 * activity.
 */
package com.lanbetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanbetro.HttpService;
import com.lanbetro.R;
import com.lanbetro.StaticContext;
import com.lanbetro.Utils.DialogTools;
import com.lanbetro.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        downloadData();
    }

    void downloadData() {
        // The first attempt always goes to the primary URL; later attempts choose their URL
        // through the overload.
        downloadData(HttpService.API_URL);
    }

    void downloadData(String url) {
        // These keys are "USERNAME" and "PASSWORD" without a leading underscore. When nothing is
        // stored, empty strings are sent and the server reply decides the route.
        String username = SharedPreferenceHelper.getSharedPreferenceString(SplashScreen.this, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceSecret(SplashScreen.this, "PASSWORD", "");
        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(url, username, password)).enqueue(getServerDataCallback());
    }

    private Callback getServerDataCallback() {

        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If isFailSafe is true, the user chooses between retrying from the primary URL
                // and closing. Otherwise the request moves on to the backup URL without showing
                // any dialog.
                if (HttpService.isFailSafe(call.request()))
                    SplashScreen.this.runOnUiThread(() -> DialogTools.showError(SplashScreen.this, "عدم دسترسی به سرور", "تلاش مجدد", (dialog, which) -> downloadData(HttpService.API_URL), "بستن", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }, false));
                else downloadData(HttpService.API_URL_BACKUP);
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // Reading the body on the worker thread can fail, for example on a null body;
                    // that goes to the outer catch, whose retry button chooses its URL the same
                    // way.
                    String responseData = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            JSONObject mainObject = new JSONObject(responseData);
                            // getJSONObject throws if a key is missing. Fields assigned before the
                            // failing key keep their new values in StaticContext.
                            StaticContext.Services = mainObject.getJSONObject("Services");

                            StaticContext.User = mainObject.getJSONObject("User");
                            StaticContext.Settings = mainObject.getJSONObject("Settings");


                            // 1 opens MainActivity, 2 shows the expiry dialog and 0 opens
                            // LoginActivity; any other value matches no case and leaves the splash
                            // screen showing.
                            switch (HttpService.getUserState(StaticContext.User)) {
                                case 1:
                                    showMainActivity();
                                    break;
                                case 2:
                                    showExpired();
                                    break;
                                case 0:
                                    showLoginActivity();
                                    break;

                            }


                        } catch (Exception e) {
                            // The retry button targets the primary URL when isFailSafe is true for
                            // this request and the backup URL otherwise.
                            DialogTools.showError(SplashScreen.this, "خطا در خواندن اطلاعات", "تلاش مجدد",
                                    (dialog, which) ->
                                            downloadData(HttpService.isFailSafe(call.request()) ?
                                                    HttpService.API_URL : HttpService.API_URL_BACKUP), "خروج", (dialog, which) -> {
                                        dialog.dismiss();
                                        finish();
                                    }, false);
                        }
                    });

                } catch (Exception e) {

                    SplashScreen.this.runOnUiThread(() -> DialogTools.showError(SplashScreen.this, "خطا در دریافت اطلاعات", "تلاش مجدد",
                            (dialog, which) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP), "خروج", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            }, false));

                }
            }
        };
    }

    private void showExpired() {
        // The dialog is non-cancelable and has only a positive button, so renewal is its only way
        // forward: it opens the renewal action, then moves to LoginActivity.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.VPNProgressDialog)
                .setMessage("اعتبار حساب شما به اتمام رسیده")
                .setCancelable(false)
                .setOnCancelListener(dialog1 -> showLoginActivity())
                .setPositiveButton("تمدید", (dialog1, which) -> {
                    HttpService.performAction(this, "RenewURL");
                    dialog1.dismiss();
                    showLoginActivity();
                })
                .create();

        // The reply can arrive after the activity has started finishing, so the dialog is shown
        // only while it is still active.
        if (!isFinishing())
            dialog.show();
    }


    private void showMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task before MainActivity starts, so neither
        // the splash screen nor anything below it stays in the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void showLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        // The same flags are used so that LoginActivity becomes the task's only activity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
