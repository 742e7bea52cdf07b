/*
 * Sends the typed username and password as an authentication request through the HttpService
 * client, with both fields prefilled from shared preferences. onUserCallback both shows the
 * loading dialog and builds the callback, so every request goes through it, including each retry
 * against API_URL_BACKUP. The callback parses the JSON reply on the UI thread, stores its "User"
 * object in StaticContext and branches on that object's "Status": it saves the credentials and
 * opens MainActivity, offers renewal, or shows an error. The two link views hand off to
 * HttpService actions for buying an account and for recovering a password.
 */
package com.lanbetro.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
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

public class LoginActivity extends AppCompatActivity {

    /**
     * Kept as fields rather than locals because the callback reads their current text again when
     * it retries against the backup URL and when it saves credentials after a successful login.
     */
    TextInputEditText mPassword, mUsername;
    /**
     * Created lazily by showLoading and reused by every later request, including backup retries;
     * onDestroy dismisses it and drops the reference.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView txtForgetPassword = findViewById(R.id.txtForgetPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        TextView btnBuyAccount = findViewById(R.id.btnBuyAccount);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);

        // Prefills from the values saved after the last successful login; the password goes
        // through the secret accessor, which pairs with the secret setter used when saving.
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "_USERNAME", ""));
        mPassword.setText(SharedPreferenceHelper.getSharedPreferenceSecret(this, "_PASSWORD", ""));

        btnLogin.setOnClickListener(v -> {
            String username = mUsername.getText().toString();
            String password = mPassword.getText().toString();
            // Blank input is rejected before any request is sent; the check is an exact match on
            // "", so whitespace-only input still goes to the server.
            if (username.equals("") || password.equals("")) {
                onError("لطفا اطلاعات حساب خود را به صورت کامل وارد کنید");
                mUsername.requestFocus();
            } else
                HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL, username, password)).enqueue(onUserCallback());
        });
        btnBuyAccount.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, "ShopUrl"));
        txtForgetPassword.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, "ForgotPasswordUrl"));
    }

    /**
     * Each call posts showLoading to the UI thread as a side effect. A backup retry therefore
     * calls showLoading again, but that shows the same dialog instance instead of stacking a
     * second one.
     */
    private Callback onUserCallback() {
        runOnUiThread(this::showLoading);
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If isFailSafe is true for the failed request, the loading dialog is hidden and a
                // connection error is shown. Otherwise the login is resent to API_URL_BACKUP with
                // a fresh callback, using whatever text the fields hold at that moment.
                if (HttpService.isFailSafe(call.request())) {
                    runOnUiThread(() -> {
                        hideLoading();
                        onError("عدم برقراری ارتباط با سرور");
                    });
                } else
                    HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP, mUsername.getText().toString(), mPassword.getText().toString())).enqueue(onUserCallback());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the OkHttp worker thread and captured as a String before
                    // switching threads, because string() consumes the body and can only be read
                    // once.
                    String responseData = response.body().string();
                    // Any status other than 200 throws into the outer catch, so it gets the same
                    // error-or-backup handling as a failure to read the body.
                    if (response.code() == 200)
                        runOnUiThread(() -> {
                            try {
                                hideLoading();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // A reply without a "User" key is treated as wrong credentials
                                // rather than a server error.
                                if (jsonObject.has("User")) {
                                    StaticContext.User = jsonObject.getJSONObject("User");
                                    // getString throws if "Status" is missing, which lands in the
                                    // inner catch. A status matching no case leaves the screen as
                                    // it is, with the loading dialog already hidden.
                                    String userStatus = StaticContext.User.getString("Status");
                                    switch (userStatus) {
                                        case "FirstUse":
                                        case "OK":
                                            // Credentials are saved only for FirstUse and OK, so a
                                            // failed attempt never overwrites the stored values.
                                            SharedPreferenceHelper.setLoggedIn(LoginActivity.this, mUsername.getText().toString(), mPassword.getText().toString());
                                            SharedPreferenceHelper.setSharedPreferenceString(LoginActivity.this, "_USERNAME", mUsername.getText().toString());
                                            SharedPreferenceHelper.setSharedPreferenceSecret(LoginActivity.this, "_PASSWORD", mPassword.getText().toString());
                                            showMainActivity();
                                            break;
                                        case "Expired":
                                            new AlertDialog.Builder(LoginActivity.this, R.style.VPNProgressDialog)
                                                    .setMessage("اعتبار حساب شما به اتمام رسیده است")
                                                    .setPositiveButton("تمدید", (dialog, which) ->
                                                            HttpService.performAction(LoginActivity.this, "RenewURL"))
                                                    .setNegativeButton("بستن", (dialog, which) ->
                                                            dialog.dismiss())
                                                    .create()
                                                    .show();
                                            break;
                                        case "Wrong":
                                            onError("نام کاربری یا کلمه عبور اشتباه است.");
                                            break;
                                        case "Locked":
                                            DialogTools.showError(LoginActivity.this, "حساب کاربری شما موقتا مسدود شده است.", "بیشتر...", (dialog, which) -> HttpService.performAction(LoginActivity.this, "SecurityLocked"), true);
                                            break;
                                    }
                                } else {
                                    onError("نام کاربری یا کلمه عبور اشتباه است");
                                    mUsername.requestFocus();
                                }
                            } catch (Exception e) {
                                // JSON errors raised on the UI thread follow the same rule: show
                                // an error if isFailSafe is true for the request, otherwise retry
                                // on the backup URL.
                                if (HttpService.isFailSafe(call.request()))
                                    onError("خطا در خواندن اطلاعات");
                                else
                                    HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP, mUsername.getText().toString(), mPassword.getText().toString())).enqueue(onUserCallback());
                            }
                        });
                    else
                        throw new Exception();
                } catch (Exception e) {
                    // Catches body-read failures and the exception thrown for non-200 codes; this
                    // runs on the OkHttp thread, so the dialog work is posted to the UI thread.
                    if (HttpService.isFailSafe(call.request()))
                        runOnUiThread(() -> {
                            hideLoading();
                            onError("خطا در دریافت اطلاعات");
                        });
                    else
                        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP, mUsername.getText().toString(), mPassword.getText().toString())).enqueue(onUserCallback());
                }
            }
        };
    }


    private void showMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finish(), keeps the login screen out of the back
        // stack, so Back from MainActivity does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }


    private void onError(String message) {
        DialogTools.showError(this, message, true);
    }

    /**
     * The dialog is built once with a spinner and no cancel, so the user cannot dismiss it while a
     * request is in flight.
     */
    private void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.VPNProgress);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("درحال بارگذاری");
            mProgressDialog.setCancelable(false);
        }
        // The dialog is skipped when the activity is finishing, because a reply can arrive after
        // the user has left the screen.
        if (!isFinishing())
            mProgressDialog.show();
    }

    private void hideLoading() {
        // The same finishing check applies here, and the null check covers hideLoading calls
        // before showLoading has ever run.
        if (mProgressDialog != null && !isFinishing())
            mProgressDialog.dismiss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // Dismisses any visible spinner so the dialog does not outlive the activity window.
        super.onDestroy();
        hideLoading();
        mProgressDialog = null;
    }
}
