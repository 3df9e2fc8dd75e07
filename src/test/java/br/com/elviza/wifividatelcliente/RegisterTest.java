/*
 * Tests the registration screen. It loads the environment list when no environment is passed,
 * registers and stores the user, retries the list when the server is down, and accepts the send
 * action on the last field. It also reports invalid input as field errors without sending
 * anything. fill sets the text fields and leaves the birthday at the screen's own value.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends HotspotTest {


    private static void fill(RegisterActivity register, String cpf) {
        ((EditText) register.findViewById(R.id.edt_cpf)).setText(cpf);
        ((EditText) register.findViewById(R.id.edt_phone)).setText("81988887777");
        ((EditText) register.findViewById(R.id.edt_nickname)).setText("Joana");
    }

    /**
     * Returns null when the input layout shows no error.
     */
    private static String error(RegisterActivity register, int input) {
        CharSequence error = ((TextInputLayout) register.findViewById(input)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void environmentListThenRegistrationOpensMain() {
        RegisterActivity register = open(RegisterActivity.class, RegisterActivity.EXTRA_ENVIRONMENT, null);
        // Without an environment extra, opening the screen requests the environment list and
        // nothing else.
        assertEquals(Arrays.asList("LIST_ENVIRONMENTS"), runServices());
        Spinner environments = register.findViewById(R.id.spn_environments);
        assertEquals("Rodoviária", environments.getAdapter().getItem(1));
        // Selecting list position 1 is expected to store environment 2 after registering.
        environments.setSelection(1);
        String cpf = newCpf();
        fill(register, cpf);
        register.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList("REGISTER"), runServices());
        assertEquals(register.getString(R.string.msg_registered), ShadowToast.getTextOfLatestToast());
        next(register, MainActivity.class);
        assertEquals(cpf, Preferences.getCPF());
        assertEquals("2", Preferences.getEnvironment());
        assertEquals("Joana", Settings.getAccountName());
    }

    @Test
    public void unreachableEnvironmentListIsAskedAgainAfterAPause() throws Exception {
        // The server is closed before the screen opens, so the first list request fails.
        standIn.close();
        open(RegisterActivity.class, RegisterActivity.EXTRA_ENVIRONMENT, null);
        assertEquals(Arrays.asList("LIST_ENVIRONMENTS"), runServices());
        // After five seconds of looper time the list is requested once more.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("LIST_ENVIRONMENTS"), runServices());
    }

    @Test
    public void sendActionOnTheLastFieldRegisters() {
        RegisterActivity register = open(RegisterActivity.class, RegisterActivity.EXTRA_ENVIRONMENT, "1");
        String cpf = newCpf();
        fill(register, cpf);
        ((EditText) register.findViewById(R.id.edt_nickname)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        runServices();
        next(register, MainActivity.class);
        assertEquals(cpf, Preferences.getCPF());
    }

    @Test
    public void invalidCpfAndFutureBirthdayAreFieldErrors() {
        RegisterActivity register = open(RegisterActivity.class, RegisterActivity.EXTRA_ENVIRONMENT, "1");
        // The nine 1s give a first check digit of 1 (sum 54, 54 % 11 = 10, 11 - 10 = 1), and the
        // second is also 1 (sum 65). The trailing 2 therefore fails validation.
        fill(register, "11111111112");
        register.findViewById(R.id.btn_confirm).performClick();
        assertEquals(register.getString(R.string.error_invalid_cpf), error(register, R.id.input_cpf));

        fill(register, newCpf());
        register.findViewById(R.id.edt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The picked date is applied through the main looper before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        register.findViewById(R.id.btn_confirm).performClick();
        // The CPF error from the first attempt must be cleared once a valid CPF is entered.
        assertNull(error(register, R.id.input_cpf));
        assertEquals(register.getString(R.string.error_invalid_birthday), error(register, R.id.input_birthday));
        // A field error must stop registration before any request is started.
        assertEquals(0, runServices().size());
    }
}
