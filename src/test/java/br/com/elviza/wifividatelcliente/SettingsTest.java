/*
 * Drives SettingsActivity in Robolectric by clicking its preferences, then checks both what the
 * app stores on the device and what the backend reports through the call helper from HotspotTest.
 * tap looks up a preference in the fragment at R.id.frl_content and clicks the preference screen
 * at that preference's position. edit builds on tap: it opens an EditTextPreference dialog, types
 * a value, presses the positive button and then calls runServices. Each test must assign settings
 * with setupActivity before it calls tap or edit, because both read that field.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends HotspotTest {

    private SettingsActivity settings;

    private Preference tap(String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frl_content);
        Preference preference = fragment.findPreference(key);
        // The list position passed here is the preference's order, so this clicks the intended row
        // only while orders match positions in the screen's list.
        fragment.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
        return preference;
    }

    private void edit(String key, String value) {
        EditTextPreference preference = (EditTextPreference) tap(key);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
    }

    @Test
    public void editsNamePhoneAndPassword() throws Exception {
        String cpf = signedIn();
        settings = Robolectric.setupActivity(SettingsActivity.class);
        edit("KEY_ACCOUNT_NAME", "Joana Souza");
        edit("KEY_ACCOUNT_PHONE", "81977776666");
        edit("KEY_ACCOUNT_PASSWORD", "nova-senha");
        assertEquals("Joana Souza", Settings.getAccountName());
        assertEquals("81977776666", Settings.getAccountPhone());
        // The password is kept as its SHA-512 hex digest under the PASSWORD key, not as it was
        // typed.
        assertEquals(DigestUtils.sha512Hex("nova-senha"), Preferences.getSharedPreferences().getString("PASSWORD", null));
        assertEquals("Joana Souza", call("lista_usuario_status.php", cpf).getString("nome"));
        // Code 4 for a different hash shows that the backend now checks logins against the new
        // password.
        assertEquals(4, call("valida_usuario.php", cpf, "senha", DigestUtils.sha512Hex("errada")).getInt("codigo"));
    }

    @Test
    public void refusedEditShowsAToastAndKeepsTheValue() {
        Preferences.storeUserInformation(newCpf(), "", "1", true);
        settings = Robolectric.setupActivity(SettingsActivity.class);
        edit("KEY_ACCOUNT_NAME", "Joana");
        // The update is refused here, so the toast names the field and the account name stays
        // unset.
        assertEquals(settings.getString(R.string.error_update_field, "Nome"), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.getAccountName());
    }

    @Test
    public void websiteAndLogOut() throws Exception {
        String cpf = signedIn();
        Settings.storeUserInformation("Maria", "11999990000");
        settings = Robolectric.setupActivity(SettingsActivity.class);
        tap("KEY_ACCESS_WEBSITE");
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString()
                .startsWith("https://wifi.provider.example/cliente/index.php?cliente=app_client&cpf=" + cpf));
        tap("KEY_LOGOUT");
        // Logging out leaves an empty CPF rather than null, clears the account name and opens
        // MainActivity.
        assertEquals("", Preferences.getCPF());
        assertNull(Settings.getAccountName());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
