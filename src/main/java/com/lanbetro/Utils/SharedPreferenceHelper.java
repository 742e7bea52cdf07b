/*
 * Typed get and set helpers over one private SharedPreferences file, plus app-level keys for
 * login, the selected service, country and server, and connection time. Secret values go through
 * an encrypted path whose key getSecretKey creates on first use and reuses afterwards. Writes use
 * apply, and storing a null string removes the key.
 */
package com.lanbetro.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class SharedPreferenceHelper {
    /**
     * Every key, plain or secret, lives in this one file, and every secret is encrypted with the
     * single key named by KEY_ALIAS.
     */
    private static final String PREF_FILE = "PREF";
    private static final String KEY_ALIAS = "PREF_KEY";
    public static final String SHOULD_ENABLE_KS = "SHOULD_ENABLE_KS";

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences preference = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this call already sees the new value.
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

    /* Secret values: AES-GCM under a key that the Android keystore holds (from API 23), stored as Base64 of IV and ciphertext */
    public static void setSharedPreferenceSecret(Context context, String key, String value) {
        // KeyGenParameterSpec needs API 23. Below that, the value is stored as plain text, and the
        // getter returns it unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setSharedPreferenceString(context, key, value);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Without explicit parameters, the keystore chooses a fresh random IV on each call;
            // getIV reads it back below.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes followed by the ciphertext and its 16-byte tag. For
            // example, a 5-byte UTF-8 value gives 21 sealed bytes, 33 bytes in all, and 44 Base64
            // characters.
            byte[] data = new byte[12 + sealed.length];
            System.arraycopy(cipher.getIV(), 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
            setSharedPreferenceString(context, key, Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IOException e) {
            // On failure the key is removed, so a later read returns the caller's default rather
            // than an older value.
            setSharedPreferenceString(context, key, null);
        }
    }

    public static String getSharedPreferenceSecret(Context context, String key, String defaultValue) {
        String value = getSharedPreferenceString(context, key, null);
        if (value == null) return defaultValue;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return value;
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes, and the 128-bit tag length matches what the setter
            // wrote.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // All of these end here and return the default: bad Base64, data shorter than 12
            // bytes, a keystore key that has changed, or a failed tag check.
            return defaultValue;
        }
    }

    private static Key getSecretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
        keyStore.load(null);
        // The first call generates and stores the key under the alias; later calls return that
        // same key.
        if (keyStore.containsAlias(KEY_ALIAS)) return keyStore.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The encrypt and decrypt purposes, GCM mode and no padding match the "AES/GCM/NoPadding"
        // cipher used by both secret methods.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /* Logged in user utils */
    public static boolean setLoggedIn(Context context, String username, String password) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", username);
        // The username is stored as plain text and the password through the secret path. The
        // method returns true regardless of the outcome.
        SharedPreferenceHelper.setSharedPreferenceSecret(context, "PASSWORD", password);
        return true;
    }

    public static boolean setLoggedOut(Context context) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", null);
        // PASSWORD is cleared with a plain null write, which removes the key whether it held plain
        // or encrypted text.
        SharedPreferenceHelper.setSharedPreferenceString(context, "PASSWORD", null);
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", null);
        return true;
    }

    public static boolean isLoggedIn(Context context) {
        String username = SharedPreferenceHelper.getSharedPreferenceString(context, "USERNAME", null);
        String password = SharedPreferenceHelper.getSharedPreferenceString(context, "PASSWORD", null);

        // This tests only presence and never decrypts, so any stored password counts. If
        // encryption failed and removed the key, this returns false.
        return username != null && password != null;
    }
    /* Last selected service utils */
    public static void setSelectedService(Context context, String service) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", service);

    }

    public static String getSelectedService(Context context) {
        // An empty string means no service has been chosen; the overload below lets the caller
        // pick another default.
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", "");
    }

    public static String getSelectedService(Context context, String defaultService) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", defaultService);
    }

    public static void setConnectionTime(Context context) {
        String formatPattern = "yyyy-MM-dd HH:mm:ss";
        // Locale.ROOT keeps the digits ASCII, so the getter can parse the text back with its
        // English format.
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, Locale.ROOT);
        Date date = new Date();
        SharedPreferenceHelper.setSharedPreferenceString(context, "CONNECTION_TIME", dateFormat.format(date));

    }

    public static String getConnectionTime(Context context) {
        String formatPattern = "yyyy-MM-dd HH:mm:ss";
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, Locale.ROOT);
        String currentDateString = dateFormat.format(new Date());

        // "0" marks a missing time. In that case the current time is formatted and parsed back, so
        // the elapsed time is near zero, normally 00:00:00.
        String savedDateString = SharedPreferenceHelper.getSharedPreferenceString(context, "CONNECTION_TIME", "0");
        dateFormat = new SimpleDateFormat(formatPattern, Locale.ENGLISH);

        // If parsing fails, this starting value is kept, and the elapsed time again comes out near
        // zero.
        Date parsedDate = new Date();
        try {
            if (savedDateString.equals("0")) parsedDate = dateFormat.parse(currentDateString);
            else parsedDate = dateFormat.parse(savedDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The stored text has no zone, so both formatting and parsing use the device's default
        // time zone.
        long timePassed = new Date().getTime() - parsedDate.getTime();

        // Each field subtracts the larger units already shown. For example, 3,725,000 ms gives 1
        // hour, 62 - 60 = 2 minutes and 3,725 - 3,720 = 5 seconds, so the result is 01:02:05.
        // Hours above 99 simply take more digits.
        return String.format(Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timePassed),
                TimeUnit.MILLISECONDS.toMinutes(timePassed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timePassed)),
                TimeUnit.MILLISECONDS.toSeconds(timePassed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timePassed))
        );
    }

    public static void setSelectedCountry(Context context, String selectedCountry){
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_COUNTRY", selectedCountry);
    }

    public static String getSelectedCountry(Context context){
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_COUNTRY", "");
    }

    /**
     * Like getSelectedCountry, this returns an empty string when nothing has been saved.
     */
    public static String getSelectedServer(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVER", "");

    }

    public static void setSelectedServer(Context context, String server) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVER", server);
    }
}
