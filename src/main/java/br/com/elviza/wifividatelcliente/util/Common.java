/*
 * Device and navigation helpers. They read the IPv4 address and gateway from Wi-Fi DHCP data, read
 * the Wi-Fi MAC, check CPF check digits, and launch browser and share intents. goTo combines them:
 * it builds a query string from the stored CPF and environment, the local IP, the MAC and the
 * shared static sServer, then opens the result through browseIn. disconnect wipes both preference
 * stores before starting MainActivity.
 */
package br.com.elviza.wifividatelcliente.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import br.com.nordenia.androidframework.util.App;
import br.com.nordenia.androidframework.util.Util;
import br.com.elviza.wifividatelcliente.MainActivity;
import br.com.elviza.wifividatelcliente.R;
import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class Common {

    public final static int CPF_STATUS_ACTIVATED = 2;
    public final static int BONUS_TYPE_FREE = 2;
    /**
     * Shared mutable value. When it is non-empty, goTo appends it as the server parameter and
     * isConnected returns true.
     */
    public static String sServer;

    public static InetAddress intToInetAddress(int hostAddress) {
        // The least significant byte becomes the first octet: 0x0101A8C0 gives bytes C0, A8, 01,
        // 01, that is 192.168.1.1.
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, and this array always holds
            // four bytes.
            throw new AssertionError();
        }
    }

    public static String getLocalIp() {
        final WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return "0.0.0.0";
        }

        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToInetAddress(dhcpInfo.ipAddress).getHostAddress();
    }

    public static String getDefaultGateway() {
        final WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return "0.0.0.0";
        }

        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToInetAddress(dhcpInfo.gateway).getHostAddress();
    }

    public static String getMacAddr() {
        if (Build.VERSION.SDK_INT >= 23) { // Android 6 or later: read the MAC from the wlan0 interface
            // Returned unchanged if no interface is named wlan0 or if listing the interfaces
            // throws.
            String strMacAddr = "02:00:00:00:00:00";
            try {
                final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface netInf : interfaces) {
                    if (!netInf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    final byte[] addr = netInf.getHardwareAddress();
                    if (addr == null) {
                        // A wlan0 without a hardware address returns an empty string instead of
                        // the default.
                        return "";
                    }

                    final StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // Each byte becomes two uppercase hex digits plus a colon, and the
                        // trailing colon is removed below, giving a form such as
                        // AA:BB:CC:DD:EE:FF.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    strMacAddr = buf.toString();
                }
            } catch (Exception e) {
                Log.e(Common.class.getSimpleName(), "error getting mac in android 6 or later", e);
            }

            return strMacAddr;
        }

        final WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static void browseIn(Context context, String url) {
        // Tries a Custom Tab tinted with the system_bg colour first, then a plain ACTION_VIEW
        // intent. A toast with the URL appears only when both attempts throw.
        try {
            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(context, R.color.system_bg));
            final CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(context, Util.fromHtml(R.string.msg_no_browser, 0, url), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean isValidCPF(String cpf) {
        // Exactly eleven characters are required: nine base digits followed by two check digits.
        if (TextUtils.isEmpty(cpf) || cpf.length() != 11) {
            return false;
        }

        int d1 = 0;
        int d2 = 0;
        // The loop visits indexes 0 to 8. d1 weights them 10 down to 2 and d2 weights them 11 down
        // to 3. A non-digit among these makes Integer.valueOf throw NumberFormatException.
        for (int nCount = 1; nCount < cpf.length() - 1; nCount++) {
            int digitoCPF = Integer.valueOf(cpf.substring(nCount - 1, nCount));

            d1 = d1 + (11 - nCount) * digitoCPF;

            d2 = d2 + (12 - nCount) * digitoCPF;
        }

        int resto = (d1 % 11);
        // A remainder of 0 or 1 gives check digit 0, otherwise 11 minus the remainder, so each
        // check digit stays within 0 to 9.
        if (resto < 2) {
            d1 = 0;
        } else {
            d1 = 11 - resto;
        }

        // The first check digit enters the second sum with weight 2, completing the weights 11
        // down to 2.
        d2 += 2 * d1;

        resto = (d2 % 11);
        if (resto < 2) {
            d2 = 0;
        } else {
            d2 = 11 - resto;
        }

        // For 11144477735: the d1 sum is 162, remainder 8, digit 3. The d2 sum is 198 + 6 = 204,
        // remainder 6, digit 5. "35" matches the last two characters, so the CPF is valid.
        return cpf.substring(cpf.length() - 2, cpf.length()).equals(String.valueOf(d1) + String.valueOf(d2));
    }

    public static void share(Context context) {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Below Lollipop the clear-when-task-reset flag is set; from Lollipop on,
        // FLAG_ACTIVITY_NEW_DOCUMENT, which replaced it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_msg));
        try {
            context.startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.share_exception, Toast.LENGTH_LONG).show();
        }
    }

    public static void goTo(Context context, String url, String tag) {
        try {
            // Assumes url has no query string yet. Only the MAC is URL-encoded; the CPF, IP,
            // environment and server are appended as stored.
            url += "?cliente=app_client";
            url += "&cpf=" + Preferences.getCPF();
            url += "&ip_user=" + Common.getLocalIp();
            url += "&mac=" + URLEncoder.encode(Common.getMacAddr(), "UTF-8");

            String environment = Preferences.getEnvironment();
            if (!TextUtils.isEmpty(environment)) {
                // Optional parameters are added only when non-empty, so a missing environment or
                // server leaves its parameter out entirely.
                url += "&local=" + environment;
            }

            if (!TextUtils.isEmpty(sServer)) {
                url += "&server=" + sServer;
            }

            Common.browseIn(context, url);
        } catch (Exception e) {
            Log.e(tag, "erro encode em Goto", e);
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void disconnect(Context context) {
        // Settings are cleared with asynchronous apply and Preferences with blocking commit, both
        // before MainActivity is started.
        Settings.getSettings().edit().clear().apply();
        Preferences.getSharedPreferences().edit().clear().commit();

        final Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static boolean isConnected() {
        // True when the framework reports a network, and also when sServer has been set even
        // though Util.isConnected returns false.
        return Util.isConnected() || !TextUtils.isEmpty(sServer);
    }

}
