// Stand-in for the account service (device login, usage) and the licence service: a local HTTPS server that issues no token and refuses every licence.
package app.trial.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountService {
    private final HttpsServer server;
    private final SSLContext clientContext;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    private AccountService(HttpsServer server, SSLContext clientContext) {
        this.server = server;
        this.clientContext = clientContext;
    }

    public static AccountService start() throws Exception {
        char[] pass = "changeit".toCharArray();
        Path dir = Files.createTempDirectory("account-service");
        Path file = dir.resolve("service.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, pass);
        }
        Files.delete(file);
        Files.delete(dir);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("service", keys.getCertificate("service"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        AccountService service = new AccountService(server, clientContext);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Client-side TLS context that trusts this service's certificate. */
    public SSLContext sslContext() {
        return clientContext;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            switch (exchange.getRequestURI().getPath()) {
                case "/v2/challenge":
                    String nonce = UUID.randomUUID().toString();
                    nonces.add(nonce);
                    reply.put("nonce", nonce);
                    break;
                case "/v2/login":
                    if (!nonces.remove(request.optString("nonce"))) {
                        status = 401;
                        reply.put("error", "bad_nonce");
                    } else if (!signedByDevice(request)) {
                        status = 401;
                        reply.put("error", "bad_signature");
                    } else {
                        status = 403;
                        reply.put("error", "trial_unavailable").put("message", "此服务不签发试用凭证");
                    }
                    break;
                case "/v2/usage":
                    boolean ok = request.optString("token").matches("[^.]+\\.[^.]+") && request.has("proof")
                            && validDays(request.optJSONArray("days"));
                    status = ok ? 200 : 400;
                    reply.put("ok", ok);
                    break;
                case "/v2/license":
                    status = 403;
                    reply.put("ok", false).put("error", "license_rejected");
                    break;
                case "/v2/time":
                    reply.put("time", System.currentTimeMillis());
                    break;
                default:
                    status = 404;
                    reply.put("error", "not_found");
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject(Map.of("error", "bad_request"));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean signedByDevice(JSONObject request) {
        try {
            String key = request.getString("publicKey");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key))));
            verifier.update(("stitchbrush-device-login-v1\n" + request.getString("device") + "\n"
                    + request.getString("nonce") + "\n" + key).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(request.getString("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean validDays(JSONArray days) {
        if (days == null) return false;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day == null || !(day.opt("day") instanceof Number) || day.optInt("flags") <= 0) return false;
        }
        return true;
    }
}
