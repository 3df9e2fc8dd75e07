/*
 * Runs the app's requests to a remote web service on an IntentService worker thread: each static
 * start method packs an action, a Messenger wrapping the caller's Handler and the request fields
 * into an Intent, and onHandleIntent routes it to the matching handler. Handlers build parameters
 * through getDefaultParameters, which signs each request with a SHA-1 hash over the estimated
 * server time and the device id. They call Util.makeConnection and turn the JSON reply into a
 * Message through processServerResponse: arg1 holds SUCCESS or FAIL, arg2 the server code, and obj
 * the text or data. On code 70 a handler refreshes the stored clock offset with
 * updateTimestampDiff and calls itself once more with the retry flag set. The environment lookup
 * writes the static Common.sServer, which later getDefaultParameters calls add whenever it is
 * non-empty.
 */
package br.com.elviza.wifividatelcliente.dao;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import br.com.nordenia.androidframework.util.Util;
import br.com.elviza.wifividatelcliente.R;
import br.com.elviza.wifividatelcliente.domain.UserInfo;
import br.com.elviza.wifividatelcliente.util.Common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so the
 * handlers may block on network calls and never run concurrently with each other.
 */
public class ElvizaWebServices extends IntentService {

    private final String LOG_TAG = ElvizaWebServices.class.getSimpleName();
    /**
     * Base address for every endpoint except the environment lookup, which uses its own fixed
     * address; it is set once in the constructor.
     */
    private String mUrlBase;
    /**
     * SUCCESS and FAIL are the only values written to Message.arg1 in every reply this service
     * sends.
     */
    public static final int SUCCESS = 1;
    public static final int FAIL = 0;

    /**
     * The RESPONSE_ codes are compared with Message.arg2, which holds the server's "codigo" value,
     * or -1 when no code was read.
     */
    public static final int RESPONSE_CPF_CLIENT_NOT_REGISTERED = 4;
    private static final int RESPONSE_APP_AUTHENTICATION_PROBLEM = 70;
    public static final int RESPONSE_RECHARGE_EXPIRED = 86;
    /**
     * Shares the value 0 with FAIL, but it is only ever compared with arg2, never with arg1.
     */
    public static final int RESPONSE_INEXISTENT_GENERIC_CODE = 0;

    /**
     * Public because callers read it as the Bundle key of the UserInfo[] array in the
     * list-environments reply, and it is also the intent extra for the environment id.
     */
    public static final String EXTRA_ENVIRONMENT = "br.com.nordenia.vidatelwifi.extra.ENVIRONMENT";

    private final int CONNECTION_TIME_OUT = 15000;
    private final int READ_TIME_OUT = 15000;

    /**
     * The action strings only need to match between the start methods and the switch in
     * onHandleIntent; an action with no case is ignored and no reply is sent.
     */
    private static final String ACTION_CONNECT_USER = "br.com.nordenia.vidatelwifi.action.CONNECT_USER";
    private static final String ACTION_CONNECT_SCRATCH = "br.com.nordenia.vidatelwifi.action.CONNECT_SCRATCH";
    private static final String ACTION_GET_ENVIRONMENT_INFO = "br.com.nordenia.vidatelwifi.action.GET_STATUS";
    private static final String ACTION_EDIT_USER = "br.com.nordenia.vidatelwifi.action.EDIT_USER";
    private static final String ACTION_LIST_ENVIRONMENTS = "br.com.nordenia.vidatelwifi.action.LIST_ENVIRONMENTS";
    private static final String ACTION_REGISTER = "br.com.nordenia.vidatelwifi.action.REGISTER";
    private static final String ACTION_UPDATE_BIRTHDAY = "br.com.nordenia.vidatelwifi.action.UPDATE_BIRTHDAY";
    private static final String ACTION_USER_INFO = "br.com.nordenia.vidatelwifi.action.USER_INFO";
    private static final String ACTION_UPDATE_INFO = "br.com.nordenia.vidatelwifi.action.UPDATE_INFO";

    /**
     * Besides their named use, EXTRA_NAME, EXTRA_NEW_PASSWORD and EXTRA_PHONE also carry the year,
     * month and day ints of the birthday update.
     */
    private static final String EXTRA_MESSENGER = "br.com.nordenia.vidatelwifi.extra.MESSENGER";
    private static final String EXTRA_TYPE = "br.com.nordenia.vidatelwifi.extra.TYPE";
    private static final String EXTRA_CODE = "br.com.nordenia.vidatelwifi.extra.CODE";
    private static final String EXTRA_NAME = "br.com.nordenia.vidatelwifi.extra.NAME";
    private static final String EXTRA_PASSWORD = "br.com.nordenia.vidatelwifi.extra.PASSWORD";
    private static final String EXTRA_BIRTHDAY = "br.com.nordenia.vidatelwifi.extra.BIRTHDAY";
    private static final String EXTRA_NEW_PASSWORD = "br.com.nordenia.vidatelwifi.extra.NEW_PASSWORD";
    private static final String EXTRA_PHONE = "br.com.nordenia.vidatelwifi.extra.PHONE";
    private static final String EXTRA_CPF = "br.com.nordenia.vidatelwifi.extra.CPF";

    public ElvizaWebServices() {
        // Passing a name to IntentService names its worker thread.
        super("ElvizaWebServices");
        mUrlBase = "https://wifi.hotspot-provider.example/web_service/";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The callback is null when no messenger extra was supplied; the request still runs,
            // but sendMessage then delivers nothing.
            Messenger callback = intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_MESSENGER) ? (Messenger) intent.getExtras().get(EXTRA_MESSENGER) : null;
            final String action = intent.getAction();
            switch (action) {
                case ACTION_CONNECT_USER: {
                    // A missing type extra reads as -1, which is not the free-bonus type, so the
                    // request goes to the regular connect endpoint.
                    handleActionConnectUser(callback, false, intent.getIntExtra(EXTRA_TYPE, -1));
                    break;
                }
                case ACTION_CONNECT_SCRATCH: {
                    handleActionConnectScratch(callback, false, intent.getStringExtra(EXTRA_CODE));
                    break;
                }
                case ACTION_GET_ENVIRONMENT_INFO: {
                    handleActionGetEnvironmentInfo(callback);
                    break;
                }
                case ACTION_EDIT_USER: {
                    handleActionEditUser(callback, false, intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_NEW_PASSWORD), intent.getStringExtra(EXTRA_PHONE));
                    break;
                }
                case ACTION_LIST_ENVIRONMENTS: {
                    handleActionListEnvironment(callback, false);
                    break;
                }
                case ACTION_REGISTER: {
                    handleActionRegister(callback, false, intent.getStringExtra(EXTRA_CPF), intent.getStringExtra(EXTRA_PHONE), intent.getStringExtra(EXTRA_BIRTHDAY), intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ENVIRONMENT));
                    break;
                }
                case ACTION_UPDATE_BIRTHDAY: {
                    // The birthday parts come back from the reused name, new-password and phone
                    // slots as ints, defaulting to 0 when absent.
                    handleActionUpdateBirthDay(callback, false, intent.getIntExtra(EXTRA_NAME, 0), intent.getIntExtra(EXTRA_NEW_PASSWORD, 0), intent.getIntExtra(EXTRA_PHONE, 0));
                    break;
                }
                case ACTION_UPDATE_INFO: {
                    handleActionUpdateInfo(callback, false);
                    break;
                }
                case ACTION_USER_INFO: {
                    handleActionUserInfo(callback, false, intent.getStringExtra(EXTRA_ENVIRONMENT), intent.getStringExtra(EXTRA_CPF), intent.getStringExtra(EXTRA_PASSWORD));
                    break;
                }

            }
        }
    }

    /**
     * Every start method wraps the caller's Handler in a Messenger, so the reply Message is
     * delivered to that Handler's thread rather than the worker thread.
     */
    public static void startActionConnectScratch(Context context,Handler callback, String code) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_CONNECT_SCRATCH);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        intent.putExtra(EXTRA_CODE, code);
        context.startService(intent);
    }

    /**
     * shouldUpdateTimeDiff false means first attempt; the recursive retry passes true so a second
     * code 70 is reported instead of looping.
     */
    private void handleActionConnectScratch(Messenger callback, boolean shouldUpdateTimeDiff, String code) {
        String url = mUrlBase + "conectar_recarga_ssh.php";

        // This Message is replaced by the one from processServerResponse; it is only used as-is
        // when makeConnection throws first.
        Message msg = Message.obtain();
        Map<String, String> params = getDefaultParameters();
        // getDefaultParameters omits "senha" when no password is stored, so it is sent as an empty
        // value here.
        if (!params.containsKey("senha")) {
            params.put("senha", "");
        }
        params.put("ip", Common.getLocalIp());
        params.put("chave", code);
        try {
            String response = Util.makeConnection(url, CONNECTION_TIME_OUT, null, params, Util.MethodType.GET);
            msg = processServerResponse(response);
            // Code 70 is checked before arg1 because processServerResponse always marks it FAIL.
            if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                // Re-sync the server clock and retry once
                updateTimestampDiff();
                handleActionConnectScratch(callback, true, code);
                return;
            } else if (msg.arg1 == SUCCESS) {
                // On success the server's text is replaced by a fixed local success string.
                msg.obj = getString(R.string.elviza_response_ok);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            // -1 in arg2 marks a failure for which no server code exists.
            msg.arg2 = -1;
            // IOExceptions are reported as a connection timeout; JSON and any other exceptions as
            // an unexpected error.
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        // One message per request reaches the caller: the retry path returns before this line, so
        // only the second attempt's reply is sent.
        sendMessage(callback, msg);
    }

    public static void startActionConnectUser(Context context, Handler callback, int type) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_CONNECT_USER);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        intent.putExtra(EXTRA_TYPE, type);
        context.startService(intent);
    }

    private void handleActionConnectUser(Messenger callback, boolean shouldUpdateTimeDiff, int type) {
        String url;
        // The free-bonus type selects the promotional connect endpoint; every other type uses the
        // regular one.
        if (type == Common.BONUS_TYPE_FREE) {
            url = mUrlBase + "conectar_promocao.php";
        } else {
            url = mUrlBase + "conectar.php";
        }
        Message msg = Message.obtain();

        Map<String, String> params = getDefaultParameters();
        if (!params.containsKey("senha")) {
            params.put("senha", "");
        }
        params.put("ip_user", Common.getLocalIp());
        params.put("mac", Common.getMacAddr());

        try {
            // POST with both timeout arguments null, unlike the scratch-code request.
            String response = Util.makeConnection(url, null, null, params, Util.MethodType.POST);
            msg = processServerResponse(response);
            if (msg.arg1 == FAIL) {
                if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                    updateTimestampDiff();
                    handleActionConnectUser(callback, true, type);
                    return;
                } else if (msg.arg2 == RESPONSE_INEXISTENT_GENERIC_CODE || msg.arg2 == RESPONSE_RECHARGE_EXPIRED) {
                    if (type == Common.BONUS_TYPE_FREE) {
                        msg.obj = getString(R.string.elviza_response_no_bonus);
                    } else {
                        msg.obj = getString(R.string.elviza_response_no_recharge);
                    }
                } else if (msg.arg2 == RESPONSE_CPF_CLIENT_NOT_REGISTERED) {
                    msg.obj = getString(R.string.elviza_response_not_registred);
                }
            } else {
                // On success obj carries the requested type as an Integer instead of text, so the
                // caller can tell which kind of connection succeeded.
                msg.obj = type;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    /**
     * Empty values are left out of the intent, so the handler receives null for them and leaves
     * those fields out of the request.
     */
    public static void startActionEditUser(Context context, Handler callback, @Nullable String name, @Nullable String newPassword, @Nullable String phone) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_EDIT_USER);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(EXTRA_NAME, name);
        }
        if (!TextUtils.isEmpty(newPassword)) {
            intent.putExtra(EXTRA_NEW_PASSWORD, newPassword);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(EXTRA_PHONE, phone);
        }
        context.startService(intent);
    }

    private void handleActionEditUser(Messenger callback, boolean shouldUpdateTimeDiff, String name, String newPassword, String phone) {
        String url = mUrlBase + "alterar_dados_usuario.php";
        Message msg = Message.obtain();

        Map<String, String> params = getDefaultParameters();
        // The environment comes from the stored preference, not from the caller.
        params.put("local", Preferences.getEnvironment());

        if (!TextUtils.isEmpty(name)) {
            params.put("nome", name);
        }

        if (!TextUtils.isEmpty(newPassword)) {
            // The new password travels as "senha_alterada", while "senha" carries the stored
            // current one.
            params.put("senha_alterada", newPassword);
        }

        if (!TextUtils.isEmpty(phone)) {
            params.put("telefone", phone);
        }

        if (!params.containsKey("senha")) {
            params.put("senha", "");
        }

        try {
            // Sent as GET with no timeouts, unlike the other user-data requests, which use POST.
            String response = Util.makeConnection(url, null, null, params, Util.MethodType.GET);
            msg = processServerResponse(response);
            if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionEditUser(callback, true, name, newPassword, phone);
                return;
            } else if (msg.arg1 == SUCCESS) {
                msg.obj = getString(R.string.elviza_response_user_edited_ok);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    public static void startActionGetEnvironmentInfo(Context context, Handler callback) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_GET_ENVIRONMENT_INFO);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Fetches the '@'-separated environment info; its third field selects the server
     * sent with later requests.
     */
    @Nullable
    private String[] handleActionGetEnvironmentInfo(Messenger callback) {
        // Fixed address outside mUrlBase, with a 1000 connect timeout and no parameters, so no
        // hash or cpf is sent.
        String url = "http://hs.hotspot-provider.example/consulta_chave.html";
        Message msg = Message.obtain();
        String[] infos = null;
        // Cleared before the request so that a failed or empty lookup leaves no "server" parameter
        // in later requests.
        Common.sServer = null;
        try {
            String response = Util.makeConnection(url, 1000, null, null, Util.MethodType.GET);
            // An empty body is reported as a wrong-format failure and sServer stays null.
            if (TextUtils.isEmpty(response)) {
                msg.arg1 = FAIL;
                msg.obj = Util.fromHtml(R.string.error_wrong_format, 0);
            } else {
                msg.arg1 = SUCCESS;
                // The character class "[@]" matches a literal '@'; for "x@y@z" the fields are
                // ["x","y","z"] and sServer becomes "z". With fewer than three fields the index
                // throws and the catch reports an unexpected error.
                infos = response.split("[@]");
                msg.obj = infos;
                Common.sServer = infos[2];
            }
        } catch (Exception e) {
            msg.arg1 = FAIL;
            // Here an IOException is shown as an invalid-environment text rather than the timeout
            // text the other handlers use.
            if(e instanceof IOException) {
                msg.obj = getText(R.string.elviza_response_invalid_environment);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
        // The parsed fields are also returned so handleActionUpdateInfo can reuse them without a
        // message; null when the request threw before the split or the body was empty.
        return infos;
    }

    public static void startActionListEnvironment(Context context, Handler callback) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_LIST_ENVIRONMENTS);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        context.startService(intent);
    }

    /**
     * Builds its parameters from scratch instead of getDefaultParameters, so this request carries
     * only "status".
     */
    public void handleActionListEnvironment(Messenger callback, boolean shouldUpdateTimeDiff) {
        String url = mUrlBase + "lista_ambientes.php";

        Message msg = Message.obtain();
        Map<String, String> params = new HashMap<>();
        params.put("status", "2");

        try {
            String response = Util.makeConnection(url, null, null, params, Util.MethodType.GET);
            msg = processServerResponse(response);
            if (msg.arg1 == SUCCESS) {
                // On success obj is cleared because the list travels in the Message's data Bundle
                // instead.
                msg.obj = null;
                JSONArray ambientesArray = new JSONObject(response).getJSONArray("ambientes");
                if (ambientesArray.length() > 0) {
                    UserInfo[] environmentsArray = new UserInfo[ambientesArray.length()];
                    JSONObject jsonEnvironment;
                    for (int idx = 0; idx < ambientesArray.length(); idx++) {
                        jsonEnvironment = ambientesArray.getJSONObject(idx);
                        environmentsArray[idx] = new UserInfo();
                        environmentsArray[idx].setEnvironment(jsonEnvironment.getString("local"));
                        environmentsArray[idx].setEnvironmentName(jsonEnvironment.getString("nome_local"));
                    }
                    // Stored as a Serializable under EXTRA_ENVIRONMENT; Message.getData creates
                    // the Bundle when none exists yet.
                    msg.getData().putSerializable(EXTRA_ENVIRONMENT, environmentsArray);
                } else {
                    // An empty list is turned into FAIL with obj null, so the caller gets no text
                    // to show.
                    msg.arg1 = FAIL;
                }
            } else if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionListEnvironment(callback, true);
                return;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    public static void startActionRegister(Context context, Handler callback, String cpf, String phone, String birthday, String name, String environment) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_REGISTER);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        intent.putExtra(EXTRA_CPF, cpf);
        intent.putExtra(EXTRA_PHONE, phone);
        intent.putExtra(EXTRA_BIRTHDAY, birthday);
        intent.putExtra(EXTRA_NAME, name);
        // When environment is empty the extra is omitted and the handler receives null for it.
        if (!TextUtils.isEmpty(environment)) {
            intent.putExtra(EXTRA_ENVIRONMENT, environment);
        }

        context.startService(intent);
    }

    public void handleActionRegister(Messenger callback, boolean shouldUpdateTimeDiff, String cpf, String phone, String birthday, String name, String environment) {
        String url = mUrlBase + "cadastrar_usuario.php";

        Message msg = Message.obtain();
        // Passing null as the password leaves "senha" out, since getDefaultParameters only adds a
        // non-empty one.
        Map<String, String> params = getDefaultParameters(cpf, null);
        params.put("data_nascimento", birthday);
        params.put("local", environment);
        if (!TextUtils.isEmpty(phone)) {
            params.put("telefone", phone);
        }
        if (!TextUtils.isEmpty(name)) {
            params.put("nome", name);
        }

        try {
            String response = Util.makeConnection(url, CONNECTION_TIME_OUT, READ_TIME_OUT, params, Util.MethodType.POST);
            msg = processServerResponse(response);
            if (msg.arg1 == SUCCESS) {
                msg.obj = null;
                // After a successful registration the cpf, an empty password, the environment and
                // a false flag are stored, so later getDefaultParameters calls send this cpf; name
                // and phone go to Settings.
                Preferences.storeUserInformation(cpf, "", environment, false);
                Settings.storeUserInformation(name, phone);
            } else if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionRegister(callback, true, cpf, phone, birthday, name, environment);
                return;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    /**
     * The three ints reuse the name, new-password and phone extras, and onHandleIntent reads them
     * back in that order as year, month and day.
     */
    public static void startActionUpdateBirthday(Context context, Handler callback, int year, int monthOfYear, int dayOfMonth) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_UPDATE_BIRTHDAY);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        intent.putExtra(EXTRA_NAME, year);
        intent.putExtra(EXTRA_NEW_PASSWORD, monthOfYear);
        intent.putExtra(EXTRA_PHONE, dayOfMonth);
        context.startService(intent);
    }

    private void handleActionUpdateBirthDay(Messenger callback, boolean shouldUpdateTimeDiff, int year, int monthOfYear, int dayOfMonth) {
        String url = mUrlBase + "atualizar_data_nascimento.php";

        Message msg = Message.obtain();

        Map<String, String> params = getDefaultParameters();

        // Single-digit days are zero-padded, e.g. 5 becomes "05"; two-digit days pass unchanged.
        String dayOfMonthStr = String.valueOf(dayOfMonth);
        if (dayOfMonthStr.length() == 1) {
            dayOfMonthStr = "0" + dayOfMonthStr;
        }

        // monthOfYear is taken as zero-based, so 0 becomes "01" and 11 becomes "12".
        String monthOfYearStr = String.valueOf(monthOfYear + 1);
        if (monthOfYearStr.length() == 1) {
            monthOfYearStr = "0" + monthOfYearStr;

        }
        // For year 1990, month 0 and day 5 this yields "1990-01-05"; the year is not padded.
        String newBirthday = String.valueOf(year) + "-" + monthOfYearStr + "-" + dayOfMonthStr;

        params.put("local", Preferences.getEnvironment());
        params.put("data_nascimento", newBirthday);
        if (!params.containsKey("senha")) {
            params.put("senha", "");
        }
        try {
            String response = Util.makeConnection(url, CONNECTION_TIME_OUT, READ_TIME_OUT, params, Util.MethodType.POST);
            msg = processServerResponse(response);
            if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionUpdateBirthDay(callback, true, year, monthOfYear, dayOfMonth);
                return;
            } else if (msg.arg1 == SUCCESS) {
                msg.obj = getString(R.string.ws_response_cpf_updated);
                // On success arg2 is overwritten with the reply's "status_cpf", so the caller
                // reads that status from arg2 instead of the server code; a missing key throws and
                // ends in the unexpected-error branch.
                msg.arg2 = new JSONObject(response).getInt("status_cpf");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    public static void startActionUpdateInfo(Context context, Handler callback) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_UPDATE_INFO);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        context.startService(intent);
    }

    private void handleActionUpdateInfo(Messenger callback, boolean shouldUpdateTimeDiff) {
        String url = mUrlBase + "lista_usuario_status.php";

        Message msg = Message.obtain();

        Map<String, String> params = getDefaultParameters();
        params.put("local", Preferences.getEnvironment());
        if (!params.containsKey("senha")) {
            params.put("senha", "");
        }
        try {
            // Uses short 3000 timeouts for both connect and read.
            String response = Util.makeConnection(url, 3000, 3000, params, Util.MethodType.POST);
            msg = processServerResponse(response);
            if (msg.arg1 == SUCCESS) {
                // Runs the environment lookup synchronously with a null callback, so no separate
                // message is sent, but Common.sServer is reset and refreshed as a side effect.
                String[] environmentInfo = handleActionGetEnvironmentInfo(null);
                JSONObject result = new JSONObject(response);
                // The name and phone from the reply overwrite the ones stored in Settings.
                Settings.storeUserInformation(result.getString("nome"), result.getString("telefone"));
                // The result is six '@'-separated fields: lookup fields 0, 1, 2 and 5, then
                // "recarga_paga" and "status_cpf". Lookup "a@b@c@d@e@f" with values 1 and 0 gives
                // "a@b@c@f@1@0". Without a lookup the prefix "@@@@" keeps the same positions with
                // four empty fields. A lookup with fewer than six fields throws here and is
                // reported as an unexpected error.
                msg.obj = (environmentInfo != null ? environmentInfo[0] + "@" + environmentInfo[1] + "@" + environmentInfo[2] + "@" + environmentInfo[5] + "@" : "@@@@") + result.getString("recarga_paga") + "@" + result.getString("status_cpf");
            } else if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionUpdateInfo(callback, true);
                return;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    public static void startActionUserInfo(Context context, Handler callback, @Nullable String environment, @Nullable String cpf, @Nullable String password) {
        Intent intent = new Intent(context, ElvizaWebServices.class);
        intent.setAction(ACTION_USER_INFO);
        intent.putExtra(EXTRA_MESSENGER, new Messenger(callback));
        if (!TextUtils.isEmpty(cpf)) {
            intent.putExtra(EXTRA_CPF, cpf);
        }
        if (!TextUtils.isEmpty(environment)) {
            intent.putExtra(EXTRA_ENVIRONMENT, environment);
        }
        if (!TextUtils.isEmpty(password)) {
            intent.putExtra(EXTRA_PASSWORD, password);
        }
        context.startService(intent);
    }

    private void handleActionUserInfo(Messenger callback, boolean shouldUpdateTimeDiff, @Nullable String environment, String cpf, @Nullable String password) {
        // An empty cpf falls back to the stored one.
        if (TextUtils.isEmpty(cpf)) {
            cpf = Preferences.getCPF();
        }

        String url = mUrlBase + "valida_usuario.php";

        Message msg = Message.obtain();

        // Unlike the other handlers, no empty "senha" is added, so a null or empty password leaves
        // that parameter out.
        Map<String, String> params = getDefaultParameters(cpf, password);
        if (!TextUtils.isEmpty(environment)) {
            params.put("local", environment);
        }

        try {
            String response = Util.makeConnection(url, CONNECTION_TIME_OUT, READ_TIME_OUT, params, Util.MethodType.POST);
            msg = processServerResponse(response);
            if (msg.arg1 == SUCCESS) {
                msg.obj = null;
                JSONArray ambientesArray = new JSONObject(response).getJSONArray("ambientes");
                // An empty array leaves obj null while arg1 stays SUCCESS, unlike the
                // list-environments handler, which reports FAIL.
                if (ambientesArray.length() > 0) {
                    UserInfo[] environments = new UserInfo[ambientesArray.length()];
                    JSONObject jsonEnvironment;
                    for (int i = 0; i < ambientesArray.length(); i++) {
                        jsonEnvironment = ambientesArray.getJSONObject(i);
                        // Each entry must contain all six keys; a missing one throws a
                        // JSONException and the whole reply becomes an unexpected error.
                        environments[i] = new UserInfo(jsonEnvironment.getString("local"),
                                jsonEnvironment.getString("nome_local"),
                                jsonEnvironment.getInt("status_cpf"),
                                jsonEnvironment.getInt("resp_senha"),
                                jsonEnvironment.getString("nome"),
                                jsonEnvironment.getString("telefone"));
                    }
                    msg.obj = environments;
                }
            } else if (msg.arg2 == RESPONSE_APP_AUTHENTICATION_PROBLEM && !shouldUpdateTimeDiff) {
                updateTimestampDiff();
                handleActionUserInfo(callback, true, environment, cpf, password);
                return;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Connection erro", e);
            msg.arg1 = FAIL;
            msg.arg2 = -1;
            if(e instanceof IOException) {
                msg.obj = getText(R.string.error_connection_timeout);
            } else {
                msg.obj = getText(R.string.unexpected_error);
            }
        }
        sendMessage(callback, msg);
    }

    /**
     * Turns a raw reply into a Message: JSON with "codigo" and "msg" keys gives arg2 and the
     * HTML-rendered text, and the switch then decides arg1 from the code.
     */
    private Message processServerResponse(String response) {
        Message msg = Message.obtain();
        // Preset to -1 so a reply that is not JSON, or lacks "codigo", leaves no code in arg2.
        msg.arg2 = -1;
        try {
            JSONObject result = new JSONObject(response);
            msg.arg1 = SUCCESS;
            // If "codigo" parses but "msg" is missing, arg1 ends as FAIL yet arg2 keeps the code,
            // so a code 70 still triggers the handlers' retry.
            msg.arg2 = result.getInt("codigo");
            msg.obj = Util.fromHtml(result.getString("msg"), 0);
        } catch (Exception e) {
            msg.arg1 = FAIL;
            msg.obj = Util.fromHtml(R.string.error_wrong_format, 0);
        }
        // Only code 2 counts as success; known error codes keep the server's message
        if (msg.arg1 == SUCCESS) {
            // For example, codigo 2 stays SUCCESS with the server's text; codigo 50 is not listed
            // and becomes FAIL with the unsupported-code text.
            switch (msg.arg2) {
                case RESPONSE_INEXISTENT_GENERIC_CODE:
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 19:
                case 23:
                case 45:
                case 47:
                case 52:
                case 53:
                case 55:
                case 56:
                case 63:
                case 65:
                case 66:
                case 67:
                case RESPONSE_APP_AUTHENTICATION_PROBLEM:
                case 71:
                case 72:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case RESPONSE_RECHARGE_EXPIRED:
                case 87:
                case 88:
                case 89:
                case 97:
                case 99:
                case RESPONSE_CPF_CLIENT_NOT_REGISTERED:
                    msg.arg1 = FAIL;
                    break;
                case 2:
                    msg.arg1 = SUCCESS;
                    break;
                // Code 34 replaces the server's text with a local invalid-environment string.
                case 34://ambiente inexistente
                    msg.arg1 = FAIL;
                    msg.obj = getString(R.string.elviza_response_invalid_environment);
                    break;
                default:
                    msg.arg1 = FAIL;
                    // Unlisted codes get a local text formatted with the numeric code.
                    msg.obj = Util.fromHtml(R.string.error_unsupported_code, 0, msg.arg2);
            }
        }
        return msg;
    }

    /**
     * Signs with the stored cpf and password; handlers that need other credentials call the
     * two-argument form.
     */
    public static Map<String, String> getDefaultParameters() {
        return getDefaultParameters(Preferences.getCPF(), Preferences.getPassword());
    }

    /**
     * Each call returns a new HashMap, so callers can add or override entries freely.
     */
    public static Map<String, String> getDefaultParameters(String cpf, String password) {
        Map<String, String> defaultParameters = new HashMap<>();
        String deviceId = "AND" + Util.getDeviceId();
        // SHA-1 of the estimated server time, the device id and the app salt
        String hash = new String(Hex.encodeHex(DigestUtils.sha1(getServerEstimatedTime() + deviceId + "HASH_SALT_PLACEHOLDER")));

        // The hash depends on getServerEstimatedTime, so it changes as that time changes and needs
        // the stored clock offset to match the server; Hex.encodeHex yields 40 lowercase hex
        // characters for the 20-byte SHA-1 digest.
        defaultParameters.put("id_dispositivo", deviceId);
        defaultParameters.put("login", "app_client");
        defaultParameters.put("hash", hash);
        defaultParameters.put("cpf", cpf);
        // "senha" is left out when the password is empty or null, which is why most handlers then
        // put an empty "senha" themselves.
        if (!TextUtils.isEmpty(password)) {
            defaultParameters.put("senha", password);
        }

        // Adds the server field from the last successful environment lookup, if any.
        if (!TextUtils.isEmpty(Common.sServer)) {
            defaultParameters.put("server", Common.sServer);
        }
        return defaultParameters;
    }

    /**
     * Shifts the local clock by the stored offset; with an offset of +150000 ms, a local time of
     * 10:02:30 is estimated as 10:05:00 server time.
     */
    public static String getServerEstimatedTime() {
        return Util.getTimestampAsString(new Date(new Date().getTime() + Preferences.getDiffTimestampServer()), false);
    }

    /**
     * Fetches the server's time and stores server minus local time in milliseconds for
     * getServerEstimatedTime.
     */
    private void updateTimestampDiff() {
        String url = mUrlBase + "timestamp.php";
        String serverTimestamp;

        try {
            serverTimestamp = Util.makeConnection(url, CONNECTION_TIME_OUT, READ_TIME_OUT, null, Util.MethodType.GET);
            final Date currentDate = new Date();
            // The reply must start with "yyyy-MM-dd HH:mm", so the offset has minute precision; a
            // server reading of 10:05 against a local 10:02:30 stores +150000.
            Preferences.storeDiffTimestampServer(new SimpleDateFormat("yyyy-MM-dd HH:mm", Util.getBRLocale()).parse(serverTimestamp).getTime() - currentDate.getTime());

        } catch (Exception e) {
            // Failures are only logged and the previous offset stays stored, so the caller's retry
            // still runs, using the old offset.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns true only when delivery succeeded; the shown callers ignore the result.
     */
    private boolean sendMessage(Messenger callback, Message msg) {
        boolean messageSent = false;
        // A null callback means the caller supplied no messenger, or the call came from
        // handleActionUpdateInfo's internal lookup, so nothing is sent.
        if (callback != null && msg != null) {
            try {
                // Messenger.send throws RemoteException when the target Handler can no longer be
                // reached; that is logged and the message is dropped.
                callback.send(msg);
                messageSent = true;
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error while send message to callback", e);
            }
        }
        return messageSent;
    }

}
