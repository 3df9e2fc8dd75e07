/*
 * Tests the sign-in screen's outcomes for a CPF: a field error, a direct sign-in, a second
 * password step, a wrong password, a choice among several environments, and a handoff to
 * registration. Each test first registers a fresh CPF on the local server through the web service
 * when it needs one. It then types into LoginActivity and lets the queued requests run before
 * checking the stored preferences and the next activity.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends HotspotTest {


    /**
     * Every step clicks the same sign button. runServices then delivers the answer, so the
     * assertions that follow see its effect.
     */
    private static void sign(LoginActivity login, int field, String value) {
        ((EditText) login.findViewById(field)).setText(value);
        login.findViewById(R.id.btn_sign).performClick();
        runServices();
    }

    /**
     * Sets the password in plain text through the web service. The answer to this call is not
     * checked.
     */
    private static String withPassword(String password) throws Exception {
        String cpf = register("1", "1990-05-20");
        call("alterar_dados_usuario.php", cpf, "local", "1", "senha_alterada", password);
        return cpf;
    }

    @Test
    public void invalidCpfMarksTheField() {
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, "1");
        // The nine base digits 123456789 give a first check digit of 0 (sum 210, 210 % 11 = 1).
        // The second sum is 255, and 255 % 11 = 2 gives 9, so the trailing 0 makes this CPF
        // invalid.
        sign(login, R.id.edt_cpf, "12345678900");
        assertEquals(login.getString(R.string.error_invalid_cpf),
                ((TextInputLayout) login.findViewById(R.id.input_cpf)).getError().toString());
    }

    @Test
    public void oneStepStoresTheUserAndOpensMain() throws Exception {
        String cpf = register("1", "1990-05-20");
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, "1");
        sign(login, R.id.edt_cpf, cpf);
        next(login, MainActivity.class);
        assertEquals(cpf, Preferences.getCPF());
        assertEquals("1", Preferences.getEnvironment());
        assertEquals("Maria", Settings.getAccountName());
    }

    @Test
    public void userWithPasswordSignsInTwoSteps() throws Exception {
        String cpf = withPassword("segredo");
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, "1");
        sign(login, R.id.edt_cpf, cpf);
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_password).getVisibility());
        assertEquals(login.getString(R.string.ws_has_password), ShadowToast.getTextOfLatestToast());
        sign(login, R.id.edt_password, "segredo");
        next(login, MainActivity.class);
        // The stored value must be the SHA-512 hex digest of the typed password.
        String digest = DigestUtils.sha512Hex("segredo");
        assertEquals(digest, Preferences.getSharedPreferences().getString("PASSWORD", null));
        // Creating MainActivity queues exactly one UPDATE_INFO request.
        assertEquals(Arrays.asList("UPDATE_INFO"), runServices());
        // No request target the server recorded may contain the digest.
        for (String target : standIn.targets) {
            assertFalse(target, target.contains(digest));
        }
    }

    @Test
    public void wrongPasswordOnTheSecondStepShowsAToast() throws Exception {
        String cpf = withPassword("segredo");
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, "1");
        sign(login, R.id.edt_cpf, cpf);
        sign(login, R.id.edt_password, "errada");
        assertEquals(login.getString(R.string.ws_invalid_password), ShadowToast.getTextOfLatestToast());
        // A refused password leaves no CPF stored.
        assertEquals("", Preferences.getCPF());
    }

    @Test
    public void severalEnvironmentsArePickedInADialog() throws Exception {
        String cpf = register("1", "1990-05-20");
        // Registers the same CPF in environment 3 as well, so the lookup returns two environments.
        // The answer is not checked.
        call("cadastrar_usuario.php", cpf, "local", "3", "data_nascimento", "1990-05-20");
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, null);
        sign(login, R.id.edt_cpf, cpf);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Picks the second entry, which the test expects to be environment 3.
        shadowOf(dialog).clickOnItem(1);
        next(login, MainActivity.class);
        assertEquals("3", Preferences.getEnvironment());
    }

    @Test
    public void unregisteredCpfOpensRegistration() {
        String cpf = newCpf();
        LoginActivity login = open(LoginActivity.class, LoginActivity.EXTRA_ENVIRONMENT, "1");
        sign(login, R.id.edt_cpf, cpf);
        assertEquals(login.getString(R.string.ws_not_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_register).getVisibility());
        // The CPF that was typed and the environment extra are carried over to RegisterActivity.
        RegisterActivity register = next(login, RegisterActivity.class);
        assertEquals(cpf, text(register, R.id.edt_cpf));
        assertEquals("1", register.getIntent().getStringExtra(RegisterActivity.EXTRA_ENVIRONMENT));
    }
}
