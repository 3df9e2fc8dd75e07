/*
 * Tests the main screen's behaviour for a signed-in user. Each test prepares server state by
 * calling the web service directly: a scratch-card recharge, a promotion, or nothing. It then
 * opens MainActivity, whose status requests are run, and checks which buttons show and what
 * clicking them starts. The field main is shared by the helpers, so open must run before
 * visibility, click, answer or startedPage. Every helper that may start a request runs the queued
 * services before returning.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import br.com.elviza.wifividatelcliente.dao.Preferences;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends HotspotTest {

    /**
     * Address prefix for the recharge page. Tests append the CPF and check the IP parameter that
     * follows it.
     */
    private static final String RECHARGE_PAGE = "https://wifi.company.example/cliente/recarregar.php?cliente=app_client&cpf=";

    private MainActivity main;

    private MainActivity open() {
        main = Robolectric.setupActivity(MainActivity.class);
        runServices();
        return main;
    }

    private int visibility(int button) {
        return main.findViewById(button).getVisibility();
    }

    private void click(int button) {
        main.findViewById(button).performClick();
        runServices();
    }

    /**
     * Clicks one of the latest AlertDialog's buttons, using the AlertDialog.BUTTON_* constants.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        runServices();
    }

    /**
     * Consumes the next started activity, so calling this twice reads two different launches. It
     * throws when nothing was started.
     */
    private String startedPage() {
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private static void scratch(String cpf, String code, String phoneIp) throws Exception {
        assertEquals(2, call("conectar_recarga_ssh.php", cpf, "chave", code, "ip", phoneIp).getInt("codigo"));
    }

    @Test
    public void statusShowsAConnectedPhone() throws Exception {
        // A recharge on this phone's address must show it as connected and hide the bonus.
        scratch(signedIn(), "RASPA0001", PHONE_IP);
        open();
        assertEquals(main.getString(R.string.label_connected), text(main, R.id.btn_connect));
        assertEquals(View.GONE, visibility(R.id.btn_bonus));
        assertTrue(text(main, R.id.txv_ip).endsWith("IP: 127.0.0.1"));
    }

    @Test
    public void statusShowsAFreeBonusConnectionAsPartner() throws Exception {
        // A promotion already taken on this address hides both connect and bonus, and relabels the
        // recharge button.
        call("conectar_promocao.php", signedIn(), "ip_user", PHONE_IP);
        open();
        assertEquals(View.GONE, visibility(R.id.btn_connect));
        assertEquals(View.GONE, visibility(R.id.btn_bonus));
        assertEquals(main.getString(R.string.btn_connect), text(main, R.id.btn_recharge));
    }

    @Test
    public void statusBlocksTheBonusAfterAPaidRecharge() throws Exception {
        // A recharge made from another address blocks the bonus but leaves this phone unconnected.
        scratch(signedIn(), "RASPA0001", "127.0.0.9");
        open();
        assertEquals(View.GONE, visibility(R.id.btn_bonus));
        assertEquals(View.VISIBLE, visibility(R.id.btn_connect));
        assertEquals(main.getString(R.string.btn_connect), text(main, R.id.btn_connect));
    }

    @Test
    public void connectWithCreditMarksConnected() throws Exception {
        scratch(signedIn(), "RASPA0003", "127.0.0.9");
        open();
        click(R.id.btn_connect);
        assertEquals(main.getString(R.string.label_connected), text(main, R.id.btn_connect));
    }

    @Test
    public void connectWithoutCreditOpensTheRechargePage() throws Exception {
        String cpf = signedIn();
        open();
        click(R.id.btn_connect);
        assertEquals(main.getString(R.string.elviza_response_no_recharge), ShadowToast.getTextOfLatestToast());
        // The page gets the CPF, the phone's IP and a mac parameter whose value is not checked.
        assertTrue(startedPage().startsWith(RECHARGE_PAGE + cpf + "&ip_user=127.0.0.1&mac="));
    }

    @Test
    public void bonusConnectsFreeOrOpensTheRechargePage() throws Exception {
        String cpf = signedIn();
        open();
        click(R.id.btn_bonus);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.ws_response_bonus_free), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.btn_connect));

        // The second round declines the dialog, which opens the recharge page instead of the free
        // connection.
        click(R.id.btn_bonus);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(startedPage().startsWith(RECHARGE_PAGE + cpf));
    }

    @Test
    public void bonusConnectsOnceThePermissionIsGranted() throws Exception {
        signedIn();
        open();
        // The permission is denied only after open, so the status requests have already run with
        // it granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        click(R.id.btn_bonus);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, runServices().size());
        // Nothing is sent while the permission is missing. The app instead requests it with
        // request code 2.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Delivering the grant for request code 2 resumes the pending bonus request.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertEquals(main.getString(R.string.ws_response_bonus_free), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedBonusShowsTheNoBonusText() throws Exception {
        // The promotion was used from another address, so the bonus button stays visible but the
        // server refuses it.
        call("conectar_promocao.php", signedIn(), "ip_user", "127.0.0.9");
        open();
        assertEquals(View.VISIBLE, visibility(R.id.btn_bonus));
        click(R.id.btn_bonus);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.elviza_response_no_bonus), ShadowToast.getTextOfLatestToast());
    }

    private void enterScratchCode(String code) {
        click(R.id.btn_scratch);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void scratchCardConnectsOnceAndAnEmptyCodeSendsNothing() throws Exception {
        signedIn();
        open();
        // An empty code starts no request and leaves the bonus offered.
        enterScratchCode("");
        assertEquals(0, runServices().size());
        assertEquals(View.VISIBLE, visibility(R.id.btn_bonus));

        enterScratchCode("RASPA0002");
        assertEquals(main.getString(R.string.elviza_response_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.label_connected), text(main, R.id.btn_connect));

        enterScratchCode("RASPA0002");
        // A literal rather than an app resource: reusing a code shows this message.
        assertEquals("Código inexistente ou já usado.", ShadowToast.getTextOfLatestToast());
    }

    private DatePickerDialog pickerOfAMinor() throws Exception {
        // The 2015 birthday makes the user a minor. Opening the screen then reports the CPF status
        // and shows a date picker.
        Preferences.storeUserInformation(register("1", "2015-03-01"), "", "1", true);
        open();
        assertEquals(main.getString(R.string.msg_status_cpf_wrong), ShadowToast.getTextOfLatestToast());
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void birthdayFixResumesPolling() throws Exception {
        DatePickerDialog picker = pickerOfAMinor();
        // DatePicker months start at 0, so this is 10 January 2012. That date is still too young,
        // so the picker comes back.
        picker.updateDate(2012, 0, 10);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("UPDATE_BIRTHDAY"), runServices());
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).isShowing());

        DatePickerDialog again = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 6 is July, so the birthday becomes 1 July 1985.
        again.updateDate(1985, 6, 1);
        again.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("UPDATE_BIRTHDAY"), runServices());
        // Sixty seconds of looper time must bring one status poll back.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("UPDATE_INFO"), runServices());
    }

    @Test
    public void birthdayPickerDisconnects() throws Exception {
        // Declining the picker clears the stored CPF and restarts MainActivity.
        pickerOfAMinor().getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Preferences.getCPF());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedHashResyncsTheClockAndRetries() throws Exception {
        signedIn();
        // commit() writes synchronously, so a three-hour clock offset is stored before the screen
        // opens.
        Preferences.getSharedPreferences().edit().putLong("DIFF_TIMESTAMP_SERVER", TimeUnit.HOURS.toMillis(3)).commit();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.btn_bonus));
        assertTrue(main.findViewById(R.id.btn_connect).isEnabled());
        // After opening, the offset must have been replaced by one within 61,000 ms of zero.
        assertTrue(Math.abs(Preferences.getSharedPreferences().getLong("DIFF_TIMESTAMP_SERVER", 0)) < 61000);
    }

    @Test
    public void rechargePartnersAndFiberOpenTheirPages() throws Exception {
        String cpf = signedIn();
        open();
        click(R.id.btn_recharge);
        assertTrue(startedPage().startsWith(RECHARGE_PAGE + cpf + "&ip_user=127.0.0.1&mac="));
        click(R.id.btn_elviza_fiber);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is vf_dialog_msg with the price 79,90 filled in.
        assertEquals(main.getString(R.string.vf_dialog_msg, "79,90"), shadowOf(dialog).getMessage().toString());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://company.example/internet-fibra-optica/", startedPage());
        click(R.id.btn_partners);
        assertEquals("https://company.example/parceiros/", startedPage());
    }
}
