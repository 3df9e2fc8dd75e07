/*
 * Reads and writes the account name and phone in the app's default SharedPreferences, a store
 * separate from the APP_PREFS file used by Preferences; the public KEY_ constants name its
 * entries.
 */
package br.com.elviza.wifividatelcliente.dao;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import br.com.nordenia.androidframework.util.App;

@SuppressWarnings("ResourceType")
public class Settings {

    public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
    public static final String KEY_ACCOUNT_PHONE = "KEY_ACCOUNT_PHONE";
    public static final String KEY_ACCOUNT_CPF = "KEY_ACCOUNT_CPF";
    public static final String KEY_ACCOUNT_PASSWORD = "KEY_ACCOUNT_PASSWORD";

    public static final String KEY_ACCESS_WEBSITE = "KEY_ACCESS_WEBSITE";
    public static final String KEY_LOGOUT = "KEY_LOGOUT";


    @Nullable
    public static String getAccountName() {
        // Returns null when no name has been stored; getAccountPhone behaves the same way.
        return getSettings().getString(Settings.KEY_ACCOUNT_NAME, null);
    }

    @Nullable
    public static String getAccountPhone() {
        return getSettings().getString(Settings.KEY_ACCOUNT_PHONE, null);
    }

    public static void storeUserInformation(String name, String phone) {
        // apply finishes the write asynchronously. Only the name and phone are written here,
        // although more keys are declared above.
        getSettings().edit()
                .putString(KEY_ACCOUNT_NAME, name)
                .putString(KEY_ACCOUNT_PHONE, phone)
                .apply();
    }

    public static SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

}
