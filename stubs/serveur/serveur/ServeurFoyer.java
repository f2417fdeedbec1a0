/*
 * Stand-in for the family's server, which can't be had here. An https server on localhost, with a
 * certificate it makes for localhost, that serves only the two calls the app posts itself:
 * POST /api/position {"lat","lng","acc"} and POST /api/messages/accuse {"etat":"recu"|"notif"}.
 * It knows the sessions and devices it was started with (cookies home_session and home_device): 401 for
 * others, 409 for a position from a device whose sharing it was started as cut, 400 for a body that is
 * not what the app sends, 200 otherwise; it keeps and prints what it accepted.
 *
 * java stubs/serveur/serveur/ServeurFoyer.java [--port 8443] [--dir target/serveur]
 *     --session S [--session S2 ...] --device D [--device D2 ...] [--coupe D]
 */
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServeurFoyer {

    /** The keystore's password: it guards a throwaway certificate for localhost. */
    public static final String PASSWORD = "foyer-stub";

    /** One accepted call. */
    public static final class Appel {
        public final String path, body, session, device, userAgent, requestedWith;

        Appel(String path, String body, String session, String device, String userAgent, String requestedWith) {
            this.path = path;
            this.body = body;
            this.session = session;
            this.device = device;
            this.userAgent = userAgent;
            this.requestedWith = requestedWith;
        }

        @Override
        public String toString() {
            return path + " " + body + " session=" + session + " device=" + device + " agent=" + userAgent;
        }
    }

    private final Set<String> sessions, devices, coupes;
    private final List<Appel> accepted = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final SSLContext ssl;

    private ServeurFoyer(int port, Path dir, Set<String> sessions, Set<String> devices, Set<String> coupes)
            throws Exception {
        this.sessions = sessions;
        this.devices = devices;
        this.coupes = coupes;
        Path store = certificate(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public static ServeurFoyer start(int port, Path dir, Set<String> sessions, Set<String> devices,
                                     Set<String> coupes) throws Exception {
        return new ServeurFoyer(port, dir, sessions, devices, coupes);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A TLS context that trusts this stand-in's certificate, for the client's side. */
    public SSLContext trust() {
        return ssl;
    }

    public List<Appel> accepted() {
        synchronized (accepted) {
            return new ArrayList<>(accepted);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a self-signed certificate for localhost with the JDK's keytool, once per folder. */
    private static Path certificate(Path dir) throws IOException, InterruptedException {
        Path store = dir.resolve("serveur.p12");
        if (Files.exists(store)) return store;
        Files.createDirectories(dir);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "serveur", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        return store;
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (!path.equals("/api/position") && !path.equals("/api/messages/accuse")) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(x.getRequestMethod())) {
                x.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> cookies = cookies(x.getRequestHeaders().getFirst("Cookie"));
            String session = cookies.get("home_session"), device = cookies.get("home_device");
            if (!sessions.contains(session) || !devices.contains(device)) {
                x.sendResponseHeaders(401, -1);
                return;
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = fields(body);
            boolean position = path.equals("/api/position");
            if (fields == null || !(position ? isPosition(fields) : isAccuse(fields))) {
                x.sendResponseHeaders(400, -1);
                return;
            }
            if (position && coupes.contains(device)) {
                x.sendResponseHeaders(409, -1);
                return;
            }
            Appel appel = new Appel(path, body, session, device, x.getRequestHeaders().getFirst("User-Agent"),
                    x.getRequestHeaders().getFirst("X-Requested-With"));
            accepted.add(appel);
            System.out.println("accepted " + appel);
            byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, ok.length);
            x.getResponseBody().write(ok);
        }
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> out = new LinkedHashMap<>();
        if (header == null) return out;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return out;
    }

    private static final Pattern FIELD = Pattern.compile(
            "\\s*\"(\\w+)\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?|\"[^\"\\\\]*\")\\s*(,|$)");

    /** The fields of a flat JSON object of numbers and plain strings, or null for anything else. */
    private static Map<String, String> fields(String body) {
        String s = body.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) return null;
        s = s.substring(1, s.length() - 1);
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(s);
        int at = 0;
        while (at < s.length() && m.find(at) && m.start() == at) {
            if (out.put(m.group(1), m.group(2)) != null) return null;
            at = m.end();
            if (m.group(3).isEmpty() && at < s.length()) return null;
        }
        return at == s.length() && !s.trim().endsWith(",") ? out : null;
    }

    private static boolean isPosition(Map<String, String> f) {
        if (!f.keySet().equals(Set.of("lat", "lng", "acc"))) return false;
        if (f.values().stream().anyMatch(v -> v.startsWith("\""))) return false;
        double lat = Double.parseDouble(f.get("lat")), lng = Double.parseDouble(f.get("lng"));
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && f.get("acc").matches("\\d+");
    }

    private static boolean isAccuse(Map<String, String> f) {
        return f.keySet().equals(Set.of("etat"))
                && (f.get("etat").equals("\"recu\"") || f.get("etat").equals("\"notif\""));
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path dir = Path.of("target", "serveur");
        Set<String> sessions = new HashSet<>(), devices = new HashSet<>(), coupes = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = Path.of(args[i + 1]); break;
                case "--session": sessions.add(args[i + 1]); break;
                case "--device": devices.add(args[i + 1]); break;
                case "--coupe": coupes.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ServeurFoyer s = start(port, dir, sessions, devices, coupes);
        System.out.println("family's server stand-in on https://localhost:" + s.port()
                + " (certificate " + dir.resolve("serveur.p12") + ")");
    }
}
