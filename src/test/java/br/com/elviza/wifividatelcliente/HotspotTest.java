/*
 * Base class for the Robolectric tests. Before each test it starts a HotspotProviderStandIn and
 * routes the JVM's HTTP and HTTPS traffic to it as a proxy. It also clears Common.sServer, grants
 * READ_PHONE_STATE and gives the shadow WifiManager DHCP addresses of 127.0.0.1. After each test
 * it closes the server. Subclasses set up server-side state with call, register and signedIn, and
 * drive screens with open and next. After any action that starts ElvizaWebServices they must call
 * runServices, because started services only queue until runServices runs them.
 */
package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.elviza.wifividatelcliente.dao.ElvizaWebServices;
import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.util.Common;
import br.com.nordenia.androidframework.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HotspotProviderStandIn;

/**
 * A phone on the hotspot (Wi-Fi address 127.0.0.1, READ_PHONE_STATE granted) whose requests reach
 * a fresh stand-in of the provider's web service through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HotspotTest {

    static final String PHONE_IP = "127.0.0.1";

    static {
        // This sits in a static block so the trust store is set before the first HTTPS connection
        // initialises the JVM's default SSL context, which reads these properties once.
        System.setProperty("javax.net.ssl.trustStore", HotspotProviderStandIn.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", HotspotProviderStandIn.KEYSTORE_PASSWORD);
    }

    HotspotProviderStandIn standIn;
    private static int sCpfCount;

    @Before
    public void startPhoneAndStandIn() throws Exception {
        standIn = new HotspotProviderStandIn(0);
        standIn.start();
        // Both schemes are proxied to the local server, so the fixed host used in call and any URL
        // the app builds all reach it. getPort() is read only after start().
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(standIn.getPort()));
        }
        // A static field survives from test to test in the same JVM, so it is cleared here to keep
        // a value from leaking between tests.
        Common.sServer = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        dhcp.serverAddress = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Runs each service intent the app started, as Android would, and delivers the answers.
     * Returns the actions run, without their common prefix.
     */
    static List<String> runServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // The loop is capped at 20 rounds so services that keep starting one another cannot run
        // forever. Each round first idles the main looper, which applies the previous service's
        // answers and queues any services they start. When the poll then finds nothing, the last
        // answer has already been delivered.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            // Only the part after the last dot is kept, e.g. an action ending in .UPDATE_INFO is
            // recorded as UPDATE_INFO.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Runs the service's intent handling synchronously on the test thread, then destroys
            // the service.
            Robolectric.buildIntentService(ElvizaWebServices.class, intent).create().handleIntent().destroy();
        }
        return actions;
    }

    /** A valid CPF that no earlier call gave. */
    static String newCpf() {
        String cpf = String.format("%09d", 123456000 + ++sCpfCount);
        // Appends two check digits, with weights running from length+1 down to 2. For the first
        // call's base 123456001 the sum is 142, 142 % 11 = 10, so the digit is 1. Over 1234560011
        // with weights 11..2 the sum is 166, 166 % 11 = 1 < 2, so the digit is 0, giving
        // 12345600110.
        for (int digit = 0; digit < 2; digit++) {
            int sum = 0;
            for (int i = 0; i < cpf.length(); i++) {
                sum += (cpf.length() + 1 - i) * (cpf.charAt(i) - '0');
            }
            cpf += sum % 11 < 2 ? 0 : 11 - sum % 11;
        }
        return cpf;
    }

    /** A request to the web service as the app sends it, for the given CPF; returns the answer. */
    static JSONObject call(String page, String cpf, String... params) throws Exception {
        // Starts from the app's own default parameters, then adds params as name/value pairs, so a
        // pair replaces a default with the same name. An odd count of params throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> query = ElvizaWebServices.getDefaultParameters(cpf, null);
        for (int i = 0; i < params.length; i += 2) {
            query.put(params[i], params[i + 1]);
        }
        // An answer that is not a JSON object makes the constructor throw JSONException.
        return new JSONObject(Util.makeConnection("https://wifi.hotspot-provider.example/web_service/" + page,
                null, null, query, Util.MethodType.POST));
    }

    static String register(String environment, String birthday) throws Exception {
        String cpf = newCpf();
        assertEquals(2, call("cadastrar_usuario.php", cpf, "local", environment, "data_nascimento", birthday,
                "nome", "Maria", "telefone", "11999990000").getInt("codigo"));
        return cpf;
    }

    /** A registered adult whose CPF the app has stored. */
    static String signedIn() throws Exception {
        String cpf = register("1", "1990-05-20");
        Preferences.storeUserInformation(cpf, "", "1", true);
        return cpf;
    }

    /** The activity started with the given environment extra, or without it when null, and shown. */
    static <T extends Activity> T open(Class<T> type, String extra, String environment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (environment != null) {
            intent.putExtra(extra, environment);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the shadow's queue, so the next call sees the following one. When
        // nothing was started the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen as a user sees it: the activity and the texts of its shown views. */
    static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        describe(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextInputLayout adds its hint here. It is not a TextView, so it falls through to the
        // ViewGroup branch and its EditText is described as well.
        if (view instanceof TextInputLayout) {
            screen.append(" [").append(((TextInputLayout) view).getHint()).append("]");
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, and a view with neither adds nothing. Buttons and
            // EditTexts are TextViews, so they are read here and their children are not visited.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                screen.append(" [").append(shown).append("]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
