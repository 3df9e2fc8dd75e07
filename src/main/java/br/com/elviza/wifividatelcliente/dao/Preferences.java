/*
 * Keeps the signed-in user's CPF, hashed password, environment, activation flag and a server clock
 * offset in a private SharedPreferences file. The file is fetched again on every call through the
 * app-wide context, so this class caches nothing. Both password writers hash the password before
 * storing it and save with a synchronous commit; the offset is saved with an asynchronous apply.
 */
package br.com.elviza.wifividatelcliente.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import br.com.nordenia.androidframework.util.App;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Preferences {

    private static final String APP_PREFS = "APP_PREFS";

    private static final String PREFS_DIFF_TIMESTAMP_SERVER = "DIFF_TIMESTAMP_SERVER";

    private static final String PREFS_ENVIRONMENT = "CURRENT_ENVIRONMENT";
    private static final String PREFS_ACTIVATED = "ACTIVATED";

    private static final String PREFS_CPF = "USER_CPF";
    private static final String PREFS_PASSWORD = "PASSWORD";


    public static String getCPF() {
        // Returns an empty string, not null, when no CPF has been stored, unlike getEnvironment
        // and getPassword.
        return getSharedPreferences().getString(PREFS_CPF, "");
    }

    static long getDiffTimestampServer() {
        // Defaults to 0 when no offset has been stored yet.
        return getSharedPreferences().getLong(PREFS_DIFF_TIMESTAMP_SERVER, 0);
    }

    static void storeDiffTimestampServer(long timestamp) {
        getSharedPreferences().edit().putLong(PREFS_DIFF_TIMESTAMP_SERVER, timestamp).apply();
    }

    @Nullable
    public static String getEnvironment() {
        return getSharedPreferences().getString(PREFS_ENVIRONMENT, null);
    }

    @Nullable
    static String getPassword() {
        return getSharedPreferences().getString(PREFS_PASSWORD, null);
    }

    @SuppressLint("ApplySharedPref")
    public static void storePassword(String password) {
        // A null or empty password is stored as "" without hashing. Any other value becomes the
        // 128-character lowercase hex form of its SHA-512 digest, so getPassword never returns the
        // plain text. commit writes synchronously before returning.
        getSharedPreferences().edit()
                .putString(PREFS_PASSWORD, TextUtils.isEmpty(password) ? "" : new String(Hex.encodeHex(DigestUtils.sha512(password))))
                .commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void storeUserInformation(String cpf, String password, String environment, boolean activated) {
        // All four values go through one editor and one commit, so they are written together; the
        // password is hashed the same way as in storePassword.
        getSharedPreferences().edit()
                .putString(PREFS_CPF, cpf)
                .putString(PREFS_PASSWORD, TextUtils.isEmpty(password) ? "" : new String(Hex.encodeHex(DigestUtils.sha512(password))))
                .putString(PREFS_ENVIRONMENT, environment)
                .putBoolean(PREFS_ACTIVATED, activated)
                .commit();
    }

    public static SharedPreferences getSharedPreferences() {
        return App.getContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

}
