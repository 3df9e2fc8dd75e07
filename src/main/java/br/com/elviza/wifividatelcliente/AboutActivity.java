/*
 * Shows the app version and a list of support options, and turns a tap on a list row into one
 * outside action: opening a web page, composing a support email, choosing a phone number to dial,
 * opening the store listing, or opening NetworkInfoActivity. The activity is its own item-click
 * listener, so onItemClick is the single dispatch point. Each helper builds and starts its own
 * intent and reports a missing handler with a toast.
 */
package br.com.elviza.wifividatelcliente;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.util.Util;
import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.util.Common;

public class AboutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTextView = findViewById(R.id.txv_version);
        // The version text fills the app_version format resource with the version name and the
        // version code, in that order.
        versionTextView.setText(getString(R.string.app_version, Util.getAppVersionName(), Util.getAppVersionCode()));

        ListView listView = findViewById(R.id.lsv_options);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map by order to the rows of the list, so reordering the rows in the layout
        // means reordering these cases. A position outside 0 to 4 matches no case, and the tap
        // does nothing.
        switch (position){
            case 0: goSite(); break;
            case 1: sendEmail(); break;
            case 2: showPhonesNumbers(); break;
            case 3: rateApp(); break;
            case 4: goNetworkInfoPage(); break;
        }
    }

    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // queryIntentActivities checks first whether any installed app can handle the market URI,
        // so startActivity runs only when a handler exists. An empty result shows the
        // rate_exception toast instead.
        if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
            startActivity(goToMarket);
        }else{
            Toast.makeText(this, R.string.rate_exception, Toast.LENGTH_LONG).show();
        }
    }

    private void goSite(){
        Common.browseIn(this, "https://provider.example");
    }

    private void goNetworkInfoPage() {
        startActivity(new Intent(this, NetworkInfoActivity.class));
    }

    private void sendEmail(){
        String[] TO = {"support@provider.example"};

        // ACTION_SENDTO with a bare mailto: URI limits the choices to email apps. The recipient,
        // subject and body are added as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        String mailer = "Enviando e-mail...";

        try {
            // The body fills the email_body format with, in order, the Android release, SDK level,
            // device model, product, app version name, local IP and the CPF stored in Preferences.
            // This argument order must match the placeholders in that resource.
            String body = getString(
                    R.string.email_body,
                    android.os.Build.VERSION.RELEASE,
                    android.os.Build.VERSION.SDK_INT,
                    android.os.Build.MODEL,
                    android.os.Build.PRODUCT,
                    Util.getAppVersionName(),
                    Common.getLocalIp(),
                    Preferences.getCPF());
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WiFi Example Android");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, mailer));
        } catch (ActivityNotFoundException exception) {
            //No application available to send mail intent
            Toast.makeText(this, R.string.send_email_exception, Toast.LENGTH_LONG).show();
        }

    }

    private void showPhonesNumbers(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.label_fechar, null).setItems(R.array.elviza_phones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String telefone = null;
                // which is the index of the tapped row of elviza_phones. Any index past 2 leaves
                // telefone null, and TextUtils.isEmpty treats null as empty, so nothing is dialed.
                switch (which){
                    case 0: telefone = "tel:0000000001"; break;
                    case 1: telefone = "tel:0000000002"; break;
                    case 2: telefone = "tel:0000000003"; break;
                }

                if(!TextUtils.isEmpty(telefone)) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in. Any failure
                        // to start it shows the dial_exception toast.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(telefone));
                        startActivity(callIntent);
                    } catch (Exception exception) {
                        Toast.makeText(AboutActivity.this, R.string.dial_exception, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
