package br.com.nordenia.androidframework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Adapter;

import br.com.nordenia.androidframework.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static helpers. Several of them read App.getContext(), so the application context must be
 * available.
 */
public final class Util {

    private static final String TAG = Util.class.getName();

    /**
     * Retorna a Data em formato String com a mask de acordo com o padrão pattern.
     *
     * @param pattern Formato de data.
     * @param data    Data.
     * @return Data em formato mask pattern.
     */
    public static String getDateAsString(String pattern, Date data) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // pt-BR locale sets month and weekday names.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, getBRLocale());
        return sdf.format(data);
    }

    public static String getTimestampAsString(Date data, boolean seconds) {
        if (seconds) {
            // Gives 19 characters with seconds and 16 without, in the default time zone.
            return getDateAsString("yyyy-MM-dd HH:mm:ss", data);
        } else {
            return getDateAsString("yyyy-MM-dd HH:mm", data);
        }
    }

    public static String getCurrenteDateAsString(String pattern) {
        return getDateAsString(pattern, new Date());
    }

    public static String getCurrenteTimestampAsString(boolean seconds) {
        return getTimestampAsString(new Date(), seconds);
    }

    /**
     * Converte uma data de um formato para outro.
     *
     * @param patternOrigin Padrão da original.
     * @param patternTarget Padrão que será convertido.
     * @param value         Valor em String.
     * @return Retorna o valor convertido de acordo com o patternTarget
     * @throws ParseException Se a data estiver fora do padrão.
     */
    public static String convertDateFormat(String patternOrigin, String patternTarget, String value) throws ParseException {
        SimpleDateFormat currentSDV = new SimpleDateFormat(patternOrigin, getBRLocale());
        // Throws ParseException if value does not start with text matching patternOrigin. Fields
        // missing from patternOrigin take the formatter defaults.
        return getDateAsString(patternTarget, currentSDV.parse(value));
    }

    public static String getDeviceId() {
        // Needs the READ_PHONE_STATE permission, otherwise the platform throws SecurityException.
        return ((TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Varifica se o tamanho especificado está na range de números.
     * min and max diferente de null:
     * <br>   range = [min, max],
     * min = null:
     * <br>   range = [0, max],
     * max = null:
     * <br>   range = [min, ?].
     * Valor vazio (não nulo) aceito e satisfaz as restrições caso tenha setado min ou max para 0.
     *
     * @param value Valor <em>String</em> para validação.
     * @param min   Número mínimo.
     * @param max   Número máximo.
     * @return true se o tamanho for válido.
     */
    public static boolean isTamanhoValido(String value, @Nullable Integer min, @Nullable Integer max) {
        if (min == null && max == null) {
            throw new IllegalArgumentException(App.getContext().getString(R.string.istamanhovalido_parametros_nulos));
        }
        if (min != null && max != null && min > max) {
            throw new IllegalArgumentException(App.getContext().getString(R.string.istamanhovalido_min_maior_max));
        }
        // Empty here includes whitespace-only. A null value always gives false. An empty or blank
        // value passes only if min or max is 0.
        if (isEmpty(value)) {
            return value != null && ((min != null && min == 0
                    || max != null && max == 0));
        }
        // Non-empty values are measured untrimmed: " ab " has length 4. For example, "abc" with
        // min 2 and max 5 gives true.
        if (min != null && max != null) {
            return value.length() >= min && value.length() <= max;
        } else if (min == null) {
            // min is null here, so max is non-null because of the first check.
            return value.length() <= max;
        }
        return value.length() >= min;
    }

    /**
     * Verifica se possui valores diferentes com base no equals de ambos os lados.
     *
     * @param from Objeto
     * @param to   Objeto
     * @return true se os valores forem diferentes; false se forem iguais ou ambos nulos.
     */
    public static boolean isNotEquals(Object from, Object to) {
        // Both nulls give false, while ("a", null) gives true. Both sides' equals are asked, so if
        // either one says different, the values count as different.
        return from != null && !from.equals(to) || to != null && !to.equals(from);
    }

    public static boolean isEquals(Object from, Object to) {
        return !isNotEquals(from, to);
    }

    public static boolean isEmpty(String s) {
        return !isNotEmpty(s);
    }

    public static boolean isEmpty(Collection collection) {
        return !isNotEmpty(collection);
    }

    public static boolean isEmpty(Adapter adapter) {
        return !isNotEmpty(adapter);
    }

    public static boolean isNotEmpty(String s) {
        // Whitespace-only strings count as empty.
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isNotEmpty(Collection collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Adapter adapter) {
        return adapter != null && !adapter.isEmpty();
    }

    /**
     * Verifica se o Device está conectado a uma Rede (Wiffi ou Dados Móveis), assim podendo enviar e receber dados.
     *
     * @return Verifica Conexão ativa.
     */
    public static boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active. Reading it needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static int getAppVersionCode() {
        Context context = App.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped in an unchecked exception so callers need no catch. The app's own package is
            // looked up.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName() {
        Context context = App.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static Locale getBRLocale() {
        return new Locale("pt", "BR");
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, int flag) {
        // The flags overload exists from API 24. Below that, the flag is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flag);
        } else {
            return Html.fromHtml(html);
        }
    }

    public static Spanned fromHtml(int html, int flag, Object... formatArgs) {
        // html is a string resource id. formatArgs are applied by getString before parsing.
        return fromHtml(App.getContext().getString(html, formatArgs), flag);
    }

    /**
     * Efetua uma conexão HTTP Simples com o método especificado, ocorrendo algum erro de I/O ele é registrado no log
     * e relançado.
     *
     * @param url        URL.
     * @param timeout    Timeout da conexão.
     * @param parameters Parâmetros para o POST no corpo da requisição, para o GET os parâmetros serão anexados na URL.
     * @param methodType Método GET ou POST.
     * @return String Resposta.
     */
    @Nullable
    @Deprecated
    public static String makeConnection(String url, @Nullable Integer timeout, @Nullable Map<String, String> parameters, MethodType methodType) throws IOException {
        // Sets no read timeout.
        return makeConnection(url, timeout, null, parameters, methodType);
    }

    /**
     * Efetua uma conexão HTTP Simples com o método especificado, ocorrendo algum erro de I/O ele é registrado no log
     * e relançado.
     *
     * @param url               URL.
     * @param timeoutConnection Timeout da conexão.
     * @param timeoutRead       Timeout da leitura.
     * @param parameters        Parâmetros para o POST no corpo da requisição, para o GET os parâmetros serão anexados na URL.
     * @param methodType        Método GET ou POST.
     * @return String Resposta.
     */
    @Nullable
    public static String makeConnection(String url, @Nullable Integer timeoutConnection, @Nullable Integer timeoutRead, @Nullable Map<String, String> parameters, MethodType methodType) throws IOException {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        StringBuilder postData = null;

        if (MethodType.GET.equals(methodType) && parameters != null && !parameters.isEmpty()) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (Map.Entry entry : parameters.entrySet()) {
                // Uri.Builder encodes keys and values. A null key or value throws
                // NullPointerException.
                uriBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
            }
            url = uriBuilder.build().toString();
        } else if (MethodType.POST.equals(methodType) && parameters != null && !parameters.isEmpty()) {
            postData = new StringBuilder();
            // Keys and values are written without encoding, so they must already be form-encoded.
            // For {a=1, b=2} the builder holds "&a=1&b=2", and the leading "&" is dropped when
            // writing. Order follows map iteration.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                postData.append("&");
                postData.append(entry.getKey());
                postData.append("=");
                postData.append(entry.getValue());
            }
        }

        try {
            URL requestUrl = new URL(url);
            // The prefix check is case-sensitive. The cast on either branch still works, because
            // HttpsURLConnection extends HttpURLConnection.
            if (url.startsWith("https")) {
                urlConnection = (HttpsURLConnection) requestUrl.openConnection();
            } else {
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
            }
            // A null timeout leaves the platform default.
            if(timeoutConnection != null) {
                urlConnection.setConnectTimeout(timeoutConnection);
            }
            if(timeoutRead != null) {
                urlConnection.setReadTimeout(timeoutRead);
            }
            // Must be set before getOutputStream or connect, which fix the request.
            urlConnection.setRequestMethod(methodType.toString());
            if (MethodType.POST.equals(methodType) && postData != null) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData.substring(1));
                writer.flush();
                writer.close();
                os.close();
            }
            urlConnection.connect();
            // An error status surfaces as an IOException, which is logged and rethrown below.
            final InputStream inputStream = urlConnection.getInputStream();
            StringBuilder buffer = new StringBuilder();
            if (inputStream == null) {
                throw new IOException(App.getContext().getString(R.string.makeconnection_connection_erro));
            }
            // readLine drops line terminators, so "a\nb" comes back as "ab". No charset is given,
            // so the platform default is used.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    public enum MethodType {

        GET("GET"), POST("POST");

        private final String name;

        private MethodType(String s) {
            name = s;
        }

        /**
         * Returns the HTTP verb passed to setRequestMethod.
         */
        public String toString() {
            return name;
        }
    }
}
