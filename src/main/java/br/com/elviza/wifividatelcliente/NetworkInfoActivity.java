/*
 * Shows the device's current Wi-Fi parameters: gateway, DHCP server, IP, netmask, two DNS servers,
 * SSID and both MAC addresses. They are read from WifiManager on every onStart, and each field
 * shows a no-value text when the service is unavailable.
 */
package br.com.elviza.wifividatelcliente;

import android.annotation.SuppressLint;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import br.com.elviza.wifividatelcliente.util.Common;

public class NetworkInfoActivity extends AppCompatActivity {

    private TextView mGatewayView;
    private TextView mDhcpView;
    private TextView mIpView;
    private TextView mNetmaskView;
    private TextView mDnsView;
    private TextView mSsidView;
    private TextView mMacApView;
    private TextView mMacUserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_info);

        mGatewayView = findViewById(R.id.txv_default_gateway);
        mDhcpView = findViewById(R.id.txv_dhcp);
        mIpView = findViewById(R.id.txv_ip);
        mNetmaskView = findViewById(R.id.txv_netmask);
        mDnsView = findViewById(R.id.txv_dns);
        mSsidView = findViewById(R.id.txv_ssid);
        mMacApView = findViewById(R.id.txv_mac_ap);
        mMacUserView = findViewById(R.id.txv_mac_user);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onStart() {
        super.onStart();

        // The service comes from the application context; if it is null, every field gets the
        // no-value text.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // DhcpInfo holds IPv4 addresses as ints, and format turns each into text.
            mGatewayView.setText(format(dhcpInfo.gateway));
            mDhcpView.setText(format(dhcpInfo.serverAddress));
            mIpView.setText(format(dhcpInfo.ipAddress));
            mNetmaskView.setText(format(dhcpInfo.netmask));
            // Both DNS servers share one view, one per line.
            mDnsView.setText(format(dhcpInfo.dns1) + "\n" + format(dhcpInfo.dns2));
            // All double quotes are removed, since the platform returns a UTF-8 SSID wrapped in
            // quotes.
            mSsidView.setText(wifiInfo.getSSID().replaceAll("[\"]", ""));
            // Without a joined network there is no BSSID.
            mMacApView.setText(wifiInfo.getBSSID() == null ? getString(R.string.net_value_no_value) : wifiInfo.getBSSID().toUpperCase());
            // The device's own MAC comes from Common.getMacAddr, not from WifiInfo.
            mMacUserView.setText(Common.getMacAddr());
        } else {
            mGatewayView.setText(getString(R.string.net_value_no_value));
            mDhcpView.setText(getString(R.string.net_value_no_value));
            mIpView.setText(getString(R.string.net_value_no_value));
            mNetmaskView.setText(getString(R.string.net_value_no_value));
            mDnsView.setText(getString(R.string.net_value_no_value));
            mSsidView.setText(getString(R.string.net_value_no_value));
            mMacApView.setText(getString(R.string.net_value_no_value));
            mMacUserView.setText(getString(R.string.net_value_no_value));
        }
    }

    /**
     * Turns an int address from DhcpInfo into dotted-decimal text through Common.intToInetAddress.
     */
    private String format(int ip) {

        return Common.intToInetAddress(ip).getHostAddress();
    }
}
