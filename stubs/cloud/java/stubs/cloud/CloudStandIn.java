/*
 * Test stand-in for the cloud services the app talks to; it is not the real services. One local
 * HTTPS server on 127.0.0.1:443 answers by Host header and path:
 *   token-issuer.example      licence / token issuer that always refuses (never a token, never 5xx or 429);
 *   stt-rt.soniox.com         real-time speech WebSocket, recognised by Debian's pocketsphinx (SonioxSession);
 *   translate.googleapis.com  translation en<->es by Debian's apertium, any other pair is an HTTP error;
 *   any other host or path    404 (profile sync, update feed).
 * The tests point the app's fixed URLs here by -Djdk.net.hosts.file (the names map to 127.0.0.1) and
 * -Djavax.net.ssl.trustStore (the test certificate made by keytool at build time). The server loads
 * that certificate's key store from -Dcloud.standin.keystore (default target/test-ca/server.p12).
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStandIn implements AutoCloseable {
    public static final String ISSUER_HOST = "token-issuer.example";
    public static final String SONIOX_HOST = "stt-rt.soniox.com";
    public static final String TRANSLATE_HOST = "translate.googleapis.com";

    private static final Set<String> ISSUER_ROUTES = Set.of("/v1/stv/status", "/v1/stv/start",
            "/v1/stv/activate", "/v1/stv/pilot-ready", "/v1/stv/token", "/v1/stv/pilot-token", "/v1/token",
            "/v1/challenge", "/v1/license/challenge", "/v1/license/status", "/v1/license/redeem",
            "/v1/auto-trial");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MockWebServer server = new MockWebServer();

    /** Binds 127.0.0.1:443 over TLS and starts answering; returns this. */
    public CloudStandIn start() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.useHttps(sslContext().getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443);
        } catch (BindException e) {
            throw new IllegalStateException("127.0.0.1:443 is taken (another CloudStandIn still open?)", e);
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("cloud.standin.keystore", "target/test-ca/server.p12");
        char[] password = System.getProperty("cloud.standin.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private MockResponse answer(RecordedRequest request) {
        String host = request.getHeader("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (host.equals(ISSUER_HOST)) {
            return issuer(request.getMethod(), path);
        }
        if (host.equals(SONIOX_HOST) && path.equals("/transcribe-websocket")) {
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                return json(401, object("error_code", 401, "error_message", "Missing API key"));
            }
            return new MockResponse().withWebSocketUpgrade(new SonioxSession());
        }
        if (host.equals(TRANSLATE_HOST) && path.equals("/translate_a/single") && "GET".equals(request.getMethod())) {
            return translate(url);
        }
        return notFound();
    }

    // The licence / token issuer: every status is "not active", every other route refuses with 403
    // and the refusal code the app's own code names; challenges are well formed but lead nowhere.
    private static MockResponse issuer(String method, String path) {
        // Both the endpoint's own prefix (/motherCommercialToken/v1/...) and bare /v1/... are served.
        String route = path.contains("/v1/") ? path.substring(path.indexOf("/v1/")) : path;
        if (!ISSUER_ROUTES.contains(route)) {
            return notFound();
        }
        if (!"POST".equals(method)) {
            return json(405, object("error", "METHOD_NOT_ALLOWED"));
        }
        long now = System.currentTimeMillis();
        switch (route) {
            case "/v1/stv/status":
                return json(200, object("active", false, "notStarted", false, "serverNowMillis", now));
            case "/v1/license/status":
                return json(200, object("active", false, "testOnly", true, "serverNowMillis", now));
            case "/v1/challenge":
            case "/v1/license/challenge":
                return json(200, object("challengeId", randomId(), "nonce", randomId(),
                        "expiresAtMillis", now + 60_000L));
            case "/v1/stv/start":
                return refuse("DEVICE_LICENSE_EXPIRED");
            case "/v1/stv/activate":
            case "/v1/license/redeem":
                return refuse("LICENSE_CODE_INVALID");
            case "/v1/auto-trial":
                return json(403, object("approved", false, "error", "DEVICE_LICENSE_EXPIRED"));
            default:
                return refuse("LICENSE_ACTIVATION_REQUIRED");
        }
    }

    // Google's free endpoint shape: [[["translated","original",null,null]]]. Only en<->es is known
    // (apertium-eng-spa); any other pair, or a failed run, answers an error so the app keeps the
    // original text.
    private static MockResponse translate(HttpUrl url) {
        String text = url.queryParameter("q");
        String target = url.queryParameter("tl");
        String source = url.queryParameter("sl");
        if (source == null || source.equals("auto")) {
            source = "es".equals(target) ? "en" : "es";
        }
        String mode = source.equals("en") && "es".equals(target) ? "eng-spa"
                : source.equals("es") && "en".equals(target) ? "spa-eng" : null;
        if (text == null || mode == null) {
            return json(400, object("error", "unsupported language pair " + source + "-" + target));
        }
        String translated;
        try {
            translated = apertium(mode, text);
        } catch (IOException e) {
            return json(500, object("error", String.valueOf(e.getMessage())));
        }
        JSONArray sentence = new JSONArray().put(translated).put(text).put(JSONObject.NULL).put(JSONObject.NULL);
        return json(200, new JSONArray().put(new JSONArray().put(sentence)).toString());
    }

    static String apertium(String mode, String text) throws IOException {
        Process process = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stdout = process.getInputStream()) {
            stdout.transferTo(out);
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("apertium " + mode + " failed: " + out.toString(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            process.destroy();
        }
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    private static String randomId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static MockResponse refuse(String code) {
        return json(403, object("error", code));
    }

    private static MockResponse notFound() {
        return json(404, object("error", "NOT_FOUND"));
    }

    /** A JSON object from name, value pairs (org.json's put declares a checked exception on Android). */
    static JSONObject object(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Cache-Control", "no-store")
                .setBody(body.toString());
    }
}
