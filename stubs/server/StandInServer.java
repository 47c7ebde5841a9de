// Part of the stand-in for the app's backend.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in backend: serves the Api over HTTP or HTTPS on 127.0.0.1 under
 * /Semmaxmobile/webresources/, and the records' documents on GET under /Semmaxmobile/files/. Every
 * other answer is JSON; a failed authorization is HTTP 401 and no answer is ever HTTP 500 (the app
 * treats 500 as a lost session).
 */
public class StandInServer {

    public static final String BASE = "/Semmaxmobile/webresources/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final State state;
    private final Auth auth;
    private final Api api;
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<ExecutorService> executors = new ArrayList<>();

    public StandInServer(String seedPath, String aesKey) {
        this.auth = new Auth(aesKey);
        this.state = new State(seedPath);
        this.api = new Api(state);
    }

    /** What the server holds, for tests. */
    public State state() {
        return state;
    }

    /** Serves HTTP on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public int start(int port) {
        try {
            return serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves HTTPS on 127.0.0.1 with the key in a PKCS12 keystore. Returns the bound port. */
    public int startHttps(int port, String keystorePath, String password) {
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return serve(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS from " + keystorePath, e);
        }
    }

    /** Stops every listener started by this server. */
    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        for (ExecutorService e : executors) {
            e.shutdownNow();
        }
        servers.clear();
        executors.clear();
    }

    private synchronized int serve(HttpServer server) {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
        executors.add(executor);
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) {
        try {
            int status = 200;
            Map<String, Object> out;
            try {
                String path = exchange.getRequestURI().getPath();
                byte[] file = "GET".equalsIgnoreCase(exchange.getRequestMethod()) ? api.file(path) : null;
                if (file != null) {
                    String type = URLConnection.guessContentTypeFromName(path);
                    exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                    exchange.sendResponseHeaders(200, file.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(file);
                    }
                    return;
                }
                Api.Route route = path.startsWith(BASE) ? api.route(trimSlashes(path.substring(BASE.length()))) : null;
                if (route == null) {
                    status = 404;
                    out = Api.envelope("404", "NOT_FOUND", "No endpoint " + path);
                } else if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    status = 405;
                    out = Api.envelope("405", "METHOD_NOT_ALLOWED", "Use POST");
                } else {
                    Auth.Credentials credentials = auth.decode(exchange.getRequestHeaders().getFirst("Authorization"));
                    byte[] raw = read(exchange.getRequestBody());
                    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                    Api.Call call = new Api.Call(credentials, type.startsWith("multipart/form-data")
                            ? parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9))
                            : parseObject(new String(raw, StandardCharsets.UTF_8)));
                    call.origin = (exchange instanceof HttpsExchange ? "https://" : "http://")
                            + exchange.getRequestHeaders().getFirst("Host");
                    out = api.serve(route, call);
                }
            } catch (Auth.Unauthorized e) {
                status = 401;
                out = Api.envelope("401", "UNAUTHORIZED", e.getMessage());
            } catch (Throwable e) {
                // A server fault is a business error for the app, never an HTTP 500.
                out = Api.envelope(Api.ERROR, "ERROR", "Stand-in server error: " + e);
            }
            byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The body as an object: empty or the literal null ⇒ {}, anything that is not an object ⇒ null. */
    private static JsonObject parseObject(String text) {
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonNull() ? new JsonObject() : e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A multipart/form-data body as an object: each text part under its name (a JSON string literal,
     * as Retrofit's Gson converter sends it, is decoded); the file part's name under "fileName" and
     * its bytes in Base64 under the part's name.
     */
    private static JsonObject parseMultipart(byte[] raw, String boundary) {
        JsonObject out = new JsonObject();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                out.addProperty("fileName", fileName.group(1));
                out.addProperty(name.group(1), Base64.getEncoder().encodeToString(content));
                continue;
            }
            String value = new String(content, StandardCharsets.UTF_8);
            try {
                JsonElement e = JsonParser.parseString(value);
                value = e.isJsonPrimitive() ? e.getAsString() : value;
            } catch (RuntimeException e) {
                // Plain text, not JSON.
            }
            out.addProperty(name.group(1), value);
        }
        return out;
    }

    /** The name ⇒ value map of an Android strings.xml; empty when the file does not exist. */
    static Map<String, String> readStrings(File file) throws Exception {
        Map<String, String> strings = new HashMap<>();
        if (!file.isFile()) {
            return strings;
        }
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String value = e.getTextContent().trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            strings.put(e.getAttribute("name"), value.replace("\\'", "'").replace("\\\"", "\""));
        }
        return strings;
    }

    /**
     * Runs the server from the project root. -Dserver.port (else the app's pref_default_port),
     * -Dserver.seed (else stubs/server/seed.json), -Dserver.https=true for TLS with
     * stubs/server/ssl.p12; the AES key is the app's aes_key string.
     */
    public static void main(String[] args) throws Exception {
        String stringsPath = "src/main/res/values/strings.xml";
        Map<String, String> strings = readStrings(new File(stringsPath));
        String port = System.getProperty("server.port", strings.get("pref_default_port"));
        String aesKey = strings.get("aes_key");
        if (port == null || aesKey == null) {
            System.err.println("Need aes_key and pref_default_port (or -Dserver.port) in " + stringsPath);
            System.exit(2);
        }
        String seed = System.getProperty("server.seed", "stubs/server/seed.json");
        boolean https = Boolean.getBoolean("server.https");
        final StandInServer server = new StandInServer(seed, aesKey);
        int bound = https
                ? server.startHttps(Integer.parseInt(port.trim()), "stubs/server/ssl.p12", "standin")
                : server.start(Integer.parseInt(port.trim()));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in backend listening on " + (https ? "https" : "http") + "://127.0.0.1:"
                + bound + BASE + " (seed " + seed + ")");
        Thread.currentThread().join();
    }
}
