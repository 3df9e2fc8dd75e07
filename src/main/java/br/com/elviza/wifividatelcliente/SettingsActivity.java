/*
 * Shows the account settings screen: the activity puts AccountPreferenceFragment on screen, and
 * the fragment fills summaries from stored values and attaches listeners. Logout and website
 * clicks go to the activity's onPreferenceClick. Edits to name, phone and password go through the
 * shared static preferenceListener, which sends only changed values to the server with
 * ElvizaWebServices.startActionEditUser. Because the listener returns false, the preference
 * framework never saves an edit itself; the value is stored only when the server reply reports
 * success.
 */
package br.com.elviza.wifividatelcliente;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;
import br.com.elviza.wifividatelcliente.dao.ElvizaWebServices;
import br.com.elviza.wifividatelcliente.util.Common;

public class SettingsActivity extends AppCompatActivity implements Preference.OnPreferenceClickListener {
    private static final String LOG_TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.frl_content, new AccountPreferenceFragment())
                .commit();
    }

    @SuppressWarnings("unused")
    public static class AccountPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);

            String cpf = Preferences.getCPF();
            Preference preference = findPreference("KEY_ACCOUNT_CPF");
            // The first five characters are replaced by a fixed mask and the rest are punctuated
            // as a CPF, so the stored CPF needs at least 11 characters.
            preference.setSummary("xxx.xx" + cpf.substring(5,6) + "." + cpf.substring(6,9) + "-" + cpf.substring(9,11));

            // The cast needs the fragment to be attached to a SettingsActivity, which is the only
            // host this activity's onCreate sets up.
            findPreference("KEY_LOGOUT").setOnPreferenceClickListener((SettingsActivity)getActivity());
            findPreference("KEY_ACCESS_WEBSITE").setOnPreferenceClickListener((SettingsActivity)getActivity());

            bindPreferenceListener(findPreference("KEY_ACCOUNT_NAME"));
            bindPreferenceListener(findPreference("KEY_ACCOUNT_PHONE"));

            // The password gets the change listener without bindPreferenceListener, so no stored
            // value is ever shown as its summary.
            Preference pwdPreference = findPreference("KEY_ACCOUNT_PASSWORD");
            pwdPreference.setOnPreferenceChangeListener(preferenceListener);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public boolean onPreferenceClick(Preference preference) {

        switch (preference.getKey()) {
            case "KEY_LOGOUT":
                    Common.disconnect(this);
                return true;

            case "KEY_ACCESS_WEBSITE":
                Common.goTo(this, "https://wifi.provider.example/cliente/index.php", LOG_TAG);
                return true;

            default:
                return false;
        }

    }


    /**
     * Listener para alteração de informações do usuário mantidas no sistema,
     * como nome e senha.
     */
    private static Preference.OnPreferenceChangeListener preferenceListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value) {
            final String item = value.toString();

            Handler.Callback updateUserCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    try {
                        String itemDescription ="";
                        // itemDescription is used only to name the field in the error toast.
                        switch (preference.getKey()) {
                            case "KEY_ACCOUNT_NAME":
                                itemDescription = "Nome";
                                break;

                            case "KEY_ACCOUNT_PASSWORD":
                                itemDescription = "Senha";
                                break;

                            case "KEY_ACCOUNT_PHONE":
                                itemDescription = "Telefone";
                                break;
                        }


                        if (msg.arg1 == ElvizaWebServices.SUCCESS) {
                            // On success the password goes to Preferences and other fields to
                            // Settings under the preference key, so the comparison in
                            // onPreferenceChange sees the new value next time.
                            if(preference.getKey().equals("KEY_ACCOUNT_PASSWORD")) {

                                Preferences.storePassword(item);

                            } else {
                                Settings.getSettings().edit().putString(preference.getKey(), item).apply();
                            }

                        } else {
                            Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.error_update_field, itemDescription), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error in user edit callback", e);
                    }
                    return true;
                }
            };


            Handler handler = new Handler(updateUserCallback);
            // A request is sent only when the new text differs from what Settings holds under this
            // key; unchanged input makes no server call.
            if(!Settings.getSettings().getString(preference.getKey(), "").equals(item)) {
                switch (preference.getKey()) {
                    case "KEY_ACCOUNT_NAME":
                        ElvizaWebServices.startActionEditUser(preference.getContext(), handler, item, null, null);
                        break;

                    case "KEY_ACCOUNT_PASSWORD":
                        ElvizaWebServices.startActionEditUser(preference.getContext(), handler, null, item, null);
                        break;

                    case "KEY_ACCOUNT_PHONE":
                        ElvizaWebServices.startActionEditUser(preference.getContext(), handler, null, null, item);
                        break;
                }
            }

            // The summary updates at once, before the server replies, and the password never
            // appears as summary text.
            if(!preference.getKey().equals("KEY_ACCOUNT_PASSWORD")) {
                preference.setSummary(item);
            }
            // Returning false stops the framework from saving the value; saving is left to the
            // reply callback.
            return false;
        }
    };


    /**
     * Associa o Listener de alterações ao campo passado.
     *
     * @param preference Campo, ou preferência, para observar alterações.
     */
    private static void bindPreferenceListener(Preference preference) {
        // Attaches the shared listener and shows the stored value as the summary, or an empty
        // summary when nothing is stored.
        preference.setOnPreferenceChangeListener(preferenceListener);

        SharedPreferences settings = Settings.getSettings();


        preference.setSummary(settings.getString(preference.getKey(), ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }
}
