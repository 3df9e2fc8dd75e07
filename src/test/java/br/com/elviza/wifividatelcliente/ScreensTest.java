/*
 * Opens each secondary screen directly and checks what it shows or starts. It covers the IP line
 * on login, the prefilled birthday, the masked CPF in settings, the version, network details taken
 * from the shadow WifiManager, the options menus and share intent, and each entry of the about
 * list. Only the base class's setup is relied on, and no service runs.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import br.com.elviza.wifividatelcliente.dao.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class ScreensTest extends HotspotTest {

    /**
     * Unlike the base class's next, this returns the raw intent without checking its class or
     * creating an activity. It returns null when nothing was started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginAndRegisterOpen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The gateway and IP come from the DhcpInfo set in the base class's setup.
        assertEquals("Gateway: 127.0.0.1 / IP: 127.0.0.1", text(login, R.id.txv_ip));
        RegisterActivity register = open(RegisterActivity.class, RegisterActivity.EXTRA_ENVIRONMENT, "1");
        // The birthday field starts filled with a date of the form dd/MM/yyyy.
        assertTrue(text(register, R.id.edt_birthday).matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void settingsShowsTheMaskedCpf() {
        Preferences.storeUserInformation("52998224725", "", "1", true);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frl_content);
        // The summary hides the first five digits, e.g. 52998224725 is shown as xxx.xx2.247-25.
        assertEquals("xxx.xx2.247-25", fragment.findPreference("KEY_ACCOUNT_CPF").getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        assertEquals("Versão 1.0 (1)", text(Robolectric.setupActivity(AboutActivity.class), R.id.txv_version));
    }

    @Test
    public void networkInfoShowsTheHotspotDetails() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        dhcp.serverAddress = 0x0201A8C0;
        dhcp.ipAddress = 0x6401A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.dns1 = 0x08080808;
        dhcp.dns2 = 0x04040808;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set with surrounding quotes and must be shown without them. The BSSID must
        // be shown in upper case.
        shadowOf(info).setSSID("\"Hotspot Praça\"");
        shadowOf(info).setBSSID("aa:bb:cc:00:11:22");
        shadowOf(wifi).setConnectionInfo(info);

        NetworkInfoActivity screen = Robolectric.setupActivity(NetworkInfoActivity.class);
        assertEquals("192.168.1.1", text(screen, R.id.txv_default_gateway));
        assertEquals("192.168.1.2", text(screen, R.id.txv_dhcp));
        assertEquals("192.168.1.100", text(screen, R.id.txv_ip));
        assertEquals("255.255.255.0", text(screen, R.id.txv_netmask));
        assertEquals("8.8.8.8\n8.8.4.4", text(screen, R.id.txv_dns));
        assertEquals("Hotspot Praça", text(screen, R.id.txv_ssid));
        assertEquals("AA:BB:CC:00:11:22", text(screen, R.id.txv_mac_ap));
        // The pattern's empty alternative also accepts a blank text.
        assertTrue(text(screen, R.id.txv_mac_user).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));

        // Wi-Fi on but joined to no network: the platform gives no BSSID.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        screen = Robolectric.setupActivity(NetworkInfoActivity.class);
        assertEquals(screen.getString(R.string.net_value_no_value), text(screen, R.id.txv_mac_ap));
    }

    @Test
    public void menusOpenTheirScreensAndShare() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The PopupMenu only supplies an empty Menu for the activity to inflate into.
        Menu menu = new PopupMenu(login, null).getMenu();
        login.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        shadowOf(login).clickMenuItem(R.id.action_register);
        assertEquals(RegisterActivity.class.getName(), next(login).getComponent().getClassName());
        shadowOf(login).clickMenuItem(R.id.action_share);
        Intent share = next(login);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(login.getString(R.string.share_msg), share.getStringExtra(Intent.EXTRA_TEXT));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
        shadowOf(main).clickMenuItem(R.id.action_support);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void aboutListOpensSiteEmailPhonesRateAndNetworkInfo() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        ListView list = about.findViewById(R.id.lsv_options);

        shadowOf(list).performItemClick(0);
        assertEquals("https://provider.example", next(about).getDataString());

        shadowOf(list).performItemClick(1);
        // The started intent carries the email intent in EXTRA_INTENT, as a chooser does.
        Intent email = next(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Versão do app: 1.0"));

        shadowOf(list).performItemClick(2);
        // Picks the second number in the phone list, which must start a dial intent.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent dial = next(about);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0000000002", dial.getDataString());

        shadowOf(list).performItemClick(3);
        // The rate entry is expected to show the rate_exception toast here.
        assertEquals(about.getString(R.string.rate_exception), ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(4);
        assertEquals(NetworkInfoActivity.class.getName(), next(about).getComponent().getClassName());
    }
}
