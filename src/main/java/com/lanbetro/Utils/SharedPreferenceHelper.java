package com.lanbetro.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SharedPreferenceHelper {
    private static final String PREF_FILE = "PREF";
    public static final String SHOULD_ENABLE_KS = "SHOULD_ENABLE_KS";

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preference.getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preference.getInt(key, defaultValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preference.getBoolean(key, defaultValue);
    }

    /* Logged in user utils */
    public static boolean setLoggedIn(Context context, String username, String password) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", username);
        SharedPreferenceHelper.setSharedPreferenceString(context, "PASSWORD", password);
        return true;
    }

    public static boolean setLoggedOut(Context context) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", null);
        SharedPreferenceHelper.setSharedPreferenceString(context, "PASSWORD", null);
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", null);
        return true;
    }

    public static boolean isLoggedIn(Context context) {
        String username = SharedPreferenceHelper.getSharedPreferenceString(context, "USERNAME", null);
        String password = SharedPreferenceHelper.getSharedPreferenceString(context, "PASSWORD", null);

        return username != null && password != null;
    }
    /* Last selected service utils */
    public static void setSelectedService(Context context, String service) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", service);

    }

    public static String getSelectedService(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", "");
    }

    public static String getSelectedService(Context context, String defaultService) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", defaultService);
    }

    public static void setConnectionTime(Context context) {
        String formatPattern = "yyyy-MM-dd HH:mm:ss";
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, Locale.ROOT);
        Date date = new Date();
        SharedPreferenceHelper.setSharedPreferenceString(context, "CONNECTION_TIME", dateFormat.format(date));

    }

    public static String getConnectionTime(Context context) {
        String formatPattern = "yyyy-MM-dd HH:mm:ss";
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, Locale.ROOT);
        String currentDateString = dateFormat.format(new Date());
        String propertyKey = "CONNECTION_TIME";

        String savedDateString = SharedPreferenceHelper.getSharedPreferenceString(context, propertyKey, "0");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        Date parsedDate = new Date();
        try {
            if (savedDateString.equals("0")) parsedDate = dateFormat.parse(currentDateString);
            else parsedDate = dateFormat.parse(savedDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long timePassed = new Date().getTime() - parsedDate.getTime();

        return (String.format(Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timePassed),
                TimeUnit.MILLISECONDS.toMinutes(timePassed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timePassed)),
                TimeUnit.MILLISECONDS.toSeconds(timePassed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timePassed))
        ));
    }

    public static void setSelectedCountry(Context context, String selectedCountry){
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_COUNTRY", selectedCountry);
    }

    public static String getSelectedCountry(Context context){
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_COUNTRY", "");
    }

    public static String getSelectedServer(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVER", "");

    }

    public static void setSelectedServer(Context context, String server) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVER", server);
    }
}
