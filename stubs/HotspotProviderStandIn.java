/*
 * Stand-in for the hotspot provider's web service (https://wifi.hotspot-provider.example/web_service/*.php)
 * and for the hotspot's own page (http://hs.hotspot-provider.example/consulta_chave.html). The real
 * ones can't be had here, and they command the hotspot's gateways; this one keeps everything in
 * memory and answers from what it is sent.
 *
 * It is reached the way a phone reaches the net through its proxy setting: point http.proxyHost,
 * http.proxyPort, https.proxyHost and https.proxyPort at it. Plain requests arrive with absolute
 * URLs; https arrives as CONNECT, and the TLS is ended here with the self-signed certificate of
 * stubs/hotspot-provider.p12 (for both hosts; password "standin"), which the client names as
 * javax.net.ssl.trustStore.
 *
 * Run from the project's root: java stubs/HotspotProviderStandIn.java PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HotspotProviderStandIn {

    public static final String KEYSTORE = "stubs/hotspot-provider.p12";
    public static final String KEYSTORE_PASSWORD = "standin";
    /** The app's salt, as getDefaultParameters hashes it. */
    private static final String SALT = "HASH_SALT_PLACEHOLDER";
    private static final String CLOCK_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String MIN_PLAN_VALUE = "79,90";

    private static class User {
        final Set<String> environments = new LinkedHashSet<>();
        String name;
        String phone;
        String birthday;
        String password = "";
        boolean paidRecharge;
        boolean bonusUsed;
        long creditUntil;
    }

    private final Map<String, String> environments = new LinkedHashMap<>();
    private final Map<String, Integer> scratchHours = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    /** Connection keys of the hotspot's clients, by the address the app reports for its phone. */
    private final Map<String, String> connections = new HashMap<>();
    private int connectionCount;
    /** The target of each request, as its request line gave it: the path and any query. */
    public final List<String> targets = new CopyOnWriteArrayList<>();

    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;

    public HotspotProviderStandIn(int port) throws Exception {
        environments.put("1", "Praça Central");
        environments.put("2", "Rodoviária");
        environments.put("3", "Shopping Norte");
        scratchHours.put("RASPA0001", 24);
        scratchHours.put("RASPA0002", 24);
        scratchHours.put("RASPA0003", 720);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsFactory = tls.getSocketFactory();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        HotspotProviderStandIn standIn = new HotspotProviderStandIn(Integer.parseInt(args[0]));
        standIn.start();
        System.out.println("Hotspot provider stand-in on 127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "hotspot-provider-stand-in");
        acceptor.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readHead(in);
            Socket tunnel = null;
            if ("CONNECT".equals(request[0])) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tlsFactory.createSocket(client, null, client.getPort(), false);
                ssl.setUseClientMode(false);
                tunnel = ssl;
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                request = readHead(in);
            }
            targets.add(request[1]);
            byte[] body = new byte[Integer.parseInt(request[2])];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            URI uri = URI.create(request[1]);
            Map<String, String> params = parse(uri.getRawQuery());
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            String path = uri.getPath();
            String answer;
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), params,
                        client.getInetAddress().getHostAddress());
            }
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            String head = (answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    /**
     * Reads the request line and headers byte by byte, so nothing after them is swallowed.
     * Returns the method, the target and the body's length.
     */
    private static String[] readHead(InputStream in) throws IOException {
        String[] head = {null, null, "0"};
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String text = line.toString("ISO-8859-1").trim();
            line.reset();
            if (text.isEmpty()) {
                break;
            }
            if (head[0] == null) {
                String[] parts = text.split(" ");
                head[0] = parts[0];
                head[1] = parts[1];
            } else if (text.toLowerCase().startsWith("content-length:")) {
                head[2] = text.substring(15).trim();
            }
        }
        if (head[0] == null) {
            throw new IOException("no request");
        }
        return head;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private String answer(String page, Map<String, String> p, String client) throws Exception {
        switch (page) {
            case "timestamp.php":
                return clock(0);
            case "consulta_chave.html":
                String key = connections.get(client);
                return (key == null ? "" : key) + "@" + environments.keySet().iterator().next()
                        + "@srv-01@hotspot-01@ativo@" + MIN_PLAN_VALUE;
            case "lista_ambientes.php":
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, String> environment : environments.entrySet()) {
                    list.append(list.length() == 0 ? "" : ",").append("{").append(fields("local", environment.getKey(),
                            "nome_local", environment.getValue())).append("}");
                }
                return reply(2, "OK", "\"ambientes\":[" + list + "]");
        }
        if (p.containsKey("id_dispositivo") && p.containsKey("hash")
                && !p.get("hash").equals(hash(0, p.get("id_dispositivo")))
                && !p.get("hash").equals(hash(-1, p.get("id_dispositivo")))) {
            return reply(70, "Falha na autenticação do aplicativo.", null);
        }
        String cpf = p.get("cpf");
        User user = users.get(cpf);
        if ("cadastrar_usuario.php".equals(page)) {
            String environment = p.get("local");
            if (!environments.containsKey(environment)) {
                return reply(34, "Local inexistente.", null);
            }
            if (cpf == null || p.get("data_nascimento") == null) {
                return reply(1, "Dados incompletos.", null);
            }
            if (user == null) {
                user = new User();
                users.put(cpf, user);
            } else if (user.environments.contains(environment)) {
                return reply(1, "CPF já cadastrado neste local.", null);
            }
            user.environments.add(environment);
            user.birthday = p.get("data_nascimento");
            user.name = p.containsKey("nome") ? p.get("nome") : "";
            user.phone = p.containsKey("telefone") ? p.get("telefone") : "";
            return reply(2, "Cadastro realizado.", null);
        }
        String password = p.get("senha");
        if (user == null || password != null && !password.isEmpty() && !password.equals(user.password)) {
            return reply(4, user == null ? "CPF não cadastrado." : "Senha inválida.", null);
        }
        long now = System.currentTimeMillis();
        switch (page) {
            case "valida_usuario.php": {
                String asked = p.get("local");
                if (asked != null && !user.environments.contains(asked)) {
                    return reply(4, "CPF não cadastrado neste local.", null);
                }
                StringBuilder list = new StringBuilder();
                for (String environment : user.environments) {
                    if (asked == null || asked.equals(environment)) {
                        list.append(list.length() == 0 ? "" : ",").append("{").append(fields("local", environment,
                                "nome_local", environments.get(environment), "status_cpf", status(user),
                                "resp_senha", user.password.isEmpty() ? 1 : 2, "nome", user.name,
                                "telefone", user.phone)).append("}");
                    }
                }
                return reply(2, "OK", "\"ambientes\":[" + list + "]");
            }
            case "lista_usuario_status.php":
                return reply(2, "OK", fields("nome", user.name, "telefone", user.phone,
                        "recarga_paga", user.paidRecharge ? "1" : "0", "status_cpf", status(user)));
            case "atualizar_data_nascimento.php":
                user.birthday = p.get("data_nascimento");
                return reply(2, "Data de nascimento atualizada.", "\"status_cpf\":" + status(user));
            case "alterar_dados_usuario.php":
                if (p.containsKey("nome")) {
                    user.name = p.get("nome");
                }
                if (p.containsKey("telefone")) {
                    user.phone = p.get("telefone");
                }
                if (p.containsKey("senha_alterada")) {
                    user.password = sha(p.get("senha_alterada"), "SHA-512");
                }
                return reply(2, "Dados alterados.", null);
            case "conectar.php":
                if (user.creditUntil == 0) {
                    return reply(0, "Sem recarga.", null);
                }
                if (user.creditUntil < now) {
                    return reply(86, "Recarga expirada.", null);
                }
                return connect(p.get("ip_user"), "pg");
            case "conectar_promocao.php":
                if (user.paidRecharge || user.bonusUsed) {
                    return reply(0, "Bônus indisponível.", null);
                }
                user.bonusUsed = true;
                return connect(p.get("ip_user"), "gr");
            case "conectar_recarga_ssh.php":
                Integer hours = scratchHours.remove(p.get("chave"));
                if (hours == null) {
                    return reply(0, "Código inexistente ou já usado.", null);
                }
                user.paidRecharge = true;
                user.creditUntil = Math.max(user.creditUntil, now) + hours * 3600000L;
                return connect(p.get("ip"), "pg");
            default:
                return null;
        }
    }

    private String connect(String phoneAddress, String kind) {
        connections.put(phoneAddress, String.format("HS%s%04d", kind, ++connectionCount));
        return reply(2, "Conectado.", null);
    }

    /** 2 for a holder of 18 or more, 3 otherwise (or when the birthday can't be read). */
    private static int status(User user) {
        try {
            Calendar adult = Calendar.getInstance();
            adult.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(user.birthday));
            adult.add(Calendar.YEAR, 18);
            return adult.getTime().after(new Date()) ? 3 : 2;
        } catch (ParseException | NullPointerException e) {
            return 3;
        }
    }

    private static String clock(int minutes) {
        return new SimpleDateFormat(CLOCK_FORMAT).format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** The hash the app must send: this minute's clock, or the last one's for a request sent at its turn. */
    private static String hash(int minutes, String device) throws Exception {
        return sha(clock(minutes) + device + SALT, "SHA-1");
    }

    private static String sha(String text, String algorithm) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String reply(int code, String msg, String more) {
        return "{" + fields("codigo", code, "msg", msg)
                + (more == null ? "" : "," + more) + "}";
    }

    /** The members of a flat JSON object, from names and values; text outside ASCII is escaped. */
    private static String fields(Object... pairs) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "\"" : ",\"").append(pairs[i]).append("\":");
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                json.append(value);
                continue;
            }
            json.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                json.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            json.append('"');
        }
        return json.toString();
    }
}
