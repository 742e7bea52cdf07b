/*
 * Builds the app's HTTP requests and clients and maps account answers to states.
 * getAuthenticateRequest posts username and password as a form and tags the request with its own
 * URL; isFailSafe later compares that tag with API_URL_BACKUP, so a request is known to go to the
 * backup address. Both URLs are mutable statics, read from system properties at class load and
 * reassigned by Host.startApi.
 */
package com.lanbetro;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class HttpService {
    // Set per run: -Dlanbetro.api_url=... and -Dlanbetro.api_url_backup=...
    public static String API_URL = System.getProperty("lanbetro.api_url", "");
    /**
     * Compared by isFailSafe; it has to hold the same string that was passed to
     * getAuthenticateRequest for a backup request to be recognised.
     */
    public static String API_URL_BACKUP = System.getProperty("lanbetro.api_url_backup", "");

    private static final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS))
            .build();

    public static OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public static OkHttpClient getHttpClientClearText() {
        return mHttpClient.newBuilder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();
    }

    public static Request getAuthenticateRequest(String url, String username, String password) {
        FormBody body = new FormBody.Builder().add("username", username).add("password", password).build();
        return new Request.Builder().url(url).tag(url).post(body).build();
    }

    public static boolean isFailSafe(Request request) {
        return API_URL_BACKUP.equals(request.tag());
    }

    /**
     * A missing Status reads as the empty string and falls to 0, like any unknown value; for
     * example "FirstUse" gives 1, "Expired" gives 2 and "Banned" gives 0.
     */
    public static int getUserState(JSONObject user) {
        switch (user.optString("Status")) {
            case "OK":
            case "FirstUse":
                return 1;
            case "Expired":
                return 2;
            default:
                return 0;
        }
    }

    public static void performAction(AppCompatActivity activity, String key) {
        try {
            // Any exception, from looking up the link or from starting the activity, is printed
            // and swallowed, so a bad link leaves the screen as it was.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticContext.Settings.getString(key))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
