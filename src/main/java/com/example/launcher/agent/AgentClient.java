/*
 * Talks HTTPS to a remote agent that installs, starts, stops and reports on a server process, with
 * one blocking method per endpoint that returns a typed result. Each public call builds a path and
 * an optional hand-made JSON body and passes them to requestObject. That method adds the bearer
 * key, sends the request on the shared HttpClient, parses the reply into a map, and either returns
 * the map or throws AgentException. The caller then copies fields out of the map into AgentModels
 * types. A custom trust manager checks the server certificate against a pinned SHA-256 fingerprint
 * and records every fingerprint it sees. Installs start with a POST and are then followed by
 * polling a status endpoint until it reports done or error.
 */
package com.example.launcher.agent;

import com.example.launcher.agent.AgentModels.ConsoleLine;
import com.example.launcher.agent.AgentModels.ConsoleSnapshot;
import com.example.launcher.agent.AgentModels.InstallStartedResult;
import com.example.launcher.agent.AgentModels.InstallStatus;
import com.example.launcher.agent.AgentModels.PingResult;
import com.example.launcher.agent.AgentModels.PluginInstallStatus;
import com.example.launcher.agent.AgentModels.ServerStatus;
import com.example.launcher.agent.AgentModels.StartResult;
import com.example.launcher.agent.AgentModels.StopResult;
import com.example.launcher.agent.AgentModels.VersionEntry;
import com.example.launcher.agent.AgentModels.VersionsResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP client for the remote agent.
 *
 * <p>All JSON round-tripping happens internally via {@link MiniJson} and is never exposed to
 * callers. Every call here blocks on network I/O, so methods are intended to be called from a
 * background thread, not the JavaFX Application Thread. {@link AgentPoller} runs its own
 * background scheduler.</p>
 */
public class AgentClient {

    private final String baseUrl;
    /**
     * Sent as the Bearer token on every request; when non-null, the trust manager refuses any
     * handshake that has no pinned fingerprint.
     */
    private final String agentKey;
    private final HttpClient httpClient;
    /**
     * Per-request timeout used by every call except stopServer.
     */
    private final Duration requestTimeout;
    /**
     * Used only by stopServer; the short constructors set 35 s here against 10 s for
     * requestTimeout.
     */
    private final Duration stopTimeout;
    /**
     * Written inside the trust manager during handshakes; AtomicReference makes the latest value
     * visible to whichever thread calls getObservedFingerprint.
     */
    private final AtomicReference<String> observedFingerprint = new AtomicReference<>();

    /**
     * No key and no pin: handshakes are accepted and only recorded, which is the state
     * fetchFingerprint needs for a first contact.
     */
    public AgentClient(String host, int port) {
        this(host, port, null, null, Duration.ofSeconds(10), Duration.ofSeconds(35));
    }

    public AgentClient(String host, int port, String agentKey) {
        this(host, port, agentKey, null, Duration.ofSeconds(10), Duration.ofSeconds(35));
    }

    public AgentClient(String host, int port, String agentKey, String expectedFingerprint) {
        this(host, port, agentKey, expectedFingerprint, Duration.ofSeconds(10), Duration.ofSeconds(35));
    }

    public AgentClient(String host, int port, String agentKey, String expectedFingerprint, Duration requestTimeout, Duration stopTimeout) {
        this.baseUrl = "https://" + host + ":" + port;
        this.agentKey = agentKey;
        this.requestTimeout = requestTimeout;
        this.stopTimeout = stopTimeout;
        // The connect timeout stays at 10 s whatever requestTimeout is. The SSL context is built
        // once here, so the pinned fingerprint cannot change for the life of this client.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .sslContext(buildPinnedSslContext(expectedFingerprint))
                .build();
    }

    // Self-signed agent certificate: pinned by its SHA-256 fingerprint instead of trusting the
    // system CA store.
    private SSLContext buildPinnedSslContext(String expectedFingerprint) {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // An empty or missing chain is rejected before any hashing, so chain[0] below
                // always exists.
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Agent presented no certificate at all.");
                }
                String actual;
                try {
                    // Only the leaf certificate is hashed; the rest of the chain plays no part in
                    // the decision.
                    actual = sha256Fingerprint(chain[0]);
                } catch (NoSuchAlgorithmException | CertificateException e) {
                    throw new CertificateException("Could not compute certificate fingerprint: " + e.getMessage(), e);
                }
                // Recorded before the comparison, so a rejected handshake still exposes the
                // fingerprint the agent presented.
                observedFingerprint.set(actual);
                // With no pin, the outcome depends only on whether this client carries a key.
                if (expectedFingerprint == null) {
                    // The agent key is never sent to an unpinned agent.
                    if (agentKey != null) {
                        // Failing the handshake here means the request, with its Authorization
                        // header, is never sent; it surfaces to callers as a transport failure.
                        throw new CertificateException("No pinned fingerprint for this agent; fetch and pin its fingerprint first.");
                    }
                    // No fingerprint pinned yet: accept and record the observed one so the caller
                    // can have the user confirm it before saving it.
                    return;
                }
                // Both sides are normalised first, so "AB:CD:..." and "abcd..." compare equal.
                if (!normalizeFingerprint(actual).equals(normalizeFingerprint(expectedFingerprint))) {
                    throw new CertificateException("Agent's certificate fingerprint does not match the pinned one. "
                            + "Expected " + expectedFingerprint + " but got " + actual
                            + " — this could mean the agent was reinstalled with a new certificate, "
                            + "or that traffic is being intercepted. Re-confirm the fingerprint before trusting it again.");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty issuer list; acceptance is decided only by the fingerprint check above.
                return new X509Certificate[0];
            }
        };
        try {
            // Null key managers mean no client certificate is offered; the only trust decision is
            // the custom manager.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {trustManager}, new SecureRandom());
            return ctx;
        } catch (Exception e) {
            // Unchecked, so a failure here makes the constructor itself throw.
            throw new IllegalStateException("Could not build pinned SSLContext: " + e.getMessage(), e);
        }
    }

    /**
     * Hashes the certificate's DER encoding; the 32 digest bytes become 32 uppercase hex pairs
     * joined by colons, 95 characters in all.
     */
    private static String sha256Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] der = cert.getEncoded();
        byte[] hash = digest.digest(der);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            if (i > 0) sb.append(':');
            // %02X zero-pads each byte and treats it as unsigned, e.g. 0x0a gives "0A" and (byte)
            // -1 gives "FF".
            sb.append(String.format("%02X", hash[i]));
        }
        return sb.toString();
    }

    // Accepts either the colon-separated format or a plain hex string, so comparison isn't
    // fragile to which one a pasted value happens to use.
    private static String normalizeFingerprint(String fingerprint) {
        // Strips colons and uppercases with the ROOT locale so the result does not depend on the
        // user's locale; e.g. "ab:cd" and "ABCD" both give "ABCD".
        if (fingerprint == null) return "";
        return fingerprint.replace(":", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the SHA-256 fingerprint the agent presented during the most recent TLS handshake, or
     * null if no handshake has happened yet. Populated automatically whenever any method on this
     * client connects.
     */
    public String getObservedFingerprint() {
        return observedFingerprint.get();
    }

    /**
     * Fetches the agent's own TLS certificate fingerprint (SHA-256, colon-separated).
     */
    public String fetchFingerprint() throws AgentException {
        // This request still runs through the trust manager, so with no pin and no key it succeeds
        // and also fills observedFingerprint.
        Map<String, Object> response = requestObject("GET", "/fingerprint", null, requestTimeout);
        return MiniJson.asString(response, "fingerprint");
    }

    public PingResult ping() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/ping", null, requestTimeout);
        return new PingResult(MiniJson.asString(response, "agent"), MiniJson.asString(response, "time"));
    }

    public InstallStartedResult startInstall(String loader, String version) throws AgentException {
        // JSON is assembled by hand; MiniJson.quote turns each string value into a JSON string
        // literal.
        String body = "{\"loader\":" + MiniJson.quote(loader) + ",\"version\":" + MiniJson.quote(version) + "}";
        Map<String, Object> response = requestObject("POST", "/server/install", body, requestTimeout);
        return new InstallStartedResult(MiniJson.asString(response, "message"), MiniJson.asString(response, "pollUrl"));
    }

    public InstallStatus getInstallStatus() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/server/install/status", null, requestTimeout);
        String statusString = MiniJson.asString(response, "status");
        InstallStatus.Status status;
        // A missing status becomes "" so the switch cannot throw; "" and any unrecognised value
        // map to IDLE.
        switch (statusString == null ? "" : statusString) {
            case "installing": status = InstallStatus.Status.INSTALLING; break;
            case "done": status = InstallStatus.Status.DONE; break;
            case "error": status = InstallStatus.Status.ERROR; break;
            default: status = InstallStatus.Status.IDLE;
        }
        return new InstallStatus(
                status,
                MiniJson.asString(response, "stage"),
                MiniJson.asInt(response, "pct", 0),
                MiniJson.asString(response, "error"));
    }

    /**
     * Polls {@link #getInstallStatus} and blocks (on whatever thread calls it) until the install
     * finishes or fails, reporting each poll's result via {@code onUpdate} (may be null to ignore
     * progress and only get the final result / exception). Throws {@link AgentException} with
     * {@code errorCode = "install_error"} if the agent reports the install ended in an
     * {@code "error"} state rather than {@code "done"}.
     */
    public InstallStatus awaitInstall(Duration pollInterval, Consumer<InstallStatus> onUpdate) throws AgentException, InterruptedException {
        // There is no deadline. The loop ends only on a finished status, on an AgentException from
        // a poll, or on an interrupt during the sleep.
        while (true) {
            InstallStatus status = getInstallStatus();
            if (onUpdate != null) onUpdate.accept(status);
            if (status.isFinished()) {
                if (status.status == InstallStatus.Status.ERROR) {
                    // Uses 200 because the HTTP exchange itself succeeded; only the reported
                    // install state was an error.
                    throw new AgentException(200, "install_error", status.error);
                }
                return status;
            }
            // The first poll runs immediately; with a 2 s interval later polls come about every 2
            // s plus request time.
            Thread.sleep(pollInterval.toMillis());
        }
    }

    public void startPluginInstall(String downloadUrl, String destFilename, String sha256Hex) throws AgentException {
        StringBuilder body = new StringBuilder();
        body.append("{\"url\":").append(MiniJson.quote(downloadUrl));
        body.append(",\"fileName\":").append(MiniJson.quote(destFilename));
        // The sha256 field is left out when the hash is null or blank, rather than sent empty.
        if (sha256Hex != null && !sha256Hex.isBlank()) {
            body.append(",\"sha256\":").append(MiniJson.quote(sha256Hex));
        }
        body.append("}");
        // The reply map is discarded; success is the absence of an AgentException.
        requestObject("POST", "/server/plugins/install", body.toString(), requestTimeout);
    }

    public PluginInstallStatus getPluginInstallStatus() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/server/plugins/install/status", null, requestTimeout);
        String statusString = MiniJson.asString(response, "status");
        PluginInstallStatus.Status status;
        // Same null-to-"" guard as install status; unknown or missing states read as IDLE.
        switch (statusString == null ? "" : statusString) {
            case "downloading": status = PluginInstallStatus.Status.DOWNLOADING; break;
            case "verifying": status = PluginInstallStatus.Status.VERIFYING; break;
            case "done": status = PluginInstallStatus.Status.DONE; break;
            case "error": status = PluginInstallStatus.Status.ERROR; break;
            default: status = PluginInstallStatus.Status.IDLE;
        }
        return new PluginInstallStatus(
                status,
                MiniJson.asInt(response, "pct", 0),
                MiniJson.asString(response, "fileName"),
                MiniJson.asString(response, "error"));
    }

    public PluginInstallStatus awaitPluginInstall(Duration pollInterval, Consumer<PluginInstallStatus> onUpdate) throws AgentException, InterruptedException {
        // Same loop as awaitInstall: no deadline, ending on DONE, ERROR, an exception or an
        // interrupt.
        while (true) {
            PluginInstallStatus status = getPluginInstallStatus();
            if (onUpdate != null) onUpdate.accept(status);
            if (status.isFinished()) {
                if (status.status == PluginInstallStatus.Status.ERROR) {
                    // Same 200 convention as awaitInstall, with its own error code so callers can
                    // tell plugin failures apart.
                    throw new AgentException(200, "plugin_install_error", status.error);
                }
                return status;
            }
            Thread.sleep(pollInterval.toMillis());
        }
    }

    public StartResult startServer() throws AgentException {
        // Default memory of 2048 MB.
        return startServer(2048);
    }

    public StartResult startServer(int ramMb) throws AgentException {
        // The int is appended unquoted, e.g. 4096 gives {"ramMb":4096}; started reads false if the
        // field is absent.
        Map<String, Object> response = requestObject("POST", "/server/start", "{\"ramMb\":" + ramMb + "}", requestTimeout);
        return new StartResult(MiniJson.asBoolean(response, "started", false));
    }

    public StopResult stopServer() throws AgentException {
        // The only call that uses stopTimeout instead of requestTimeout.
        Map<String, Object> response = requestObject("POST", "/server/stop", null, stopTimeout);
        return new StopResult(
                MiniJson.asBoolean(response, "stopped", false),
                MiniJson.asBoolean(response, "forced", false),
                MiniJson.asString(response, "reason"));
    }

    public ServerStatus getStatus() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/server/status", null, requestTimeout);
        return new ServerStatus(
                MiniJson.asBoolean(response, "running", false),
                MiniJson.asString(response, "loader"),
                MiniJson.asString(response, "version"));
    }

    public ConsoleSnapshot getConsole() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/server/console", null, requestTimeout);
        // Each element is read as a positional [time, level, text] array; parseLevel maps an
        // unknown or null level to UNKNOWN.
        List<Object> rawLines = MiniJson.asArray(response.get("lines"));
        List<ConsoleLine> lines = new ArrayList<>(rawLines.size());
        for (Object rawLine : rawLines) {
            List<Object> triple = MiniJson.asArray(rawLine);
            String time = (String) triple.get(0);
            String levelName = (String) triple.get(1);
            String text = (String) triple.get(2);
            lines.add(new ConsoleLine(time, ConsoleLine.parseLevel(levelName), text));
        }
        return new ConsoleSnapshot(lines);
    }

    public void sendCommand(String command) throws AgentException {
        String body = "{\"command\":" + MiniJson.quote(command) + "}";
        requestObject("POST", "/server/console/command", body, requestTimeout);
    }

    public VersionsResult getVersions() throws AgentException {
        Map<String, Object> response = requestObject("GET", "/versions", null, requestTimeout);
        // Each element is an object with id and type; a missing field stays null in the
        // VersionEntry.
        List<Object> rawVersions = MiniJson.asArray(response.get("versions"));
        List<VersionEntry> versions = new ArrayList<>(rawVersions.size());
        for (Object rawVersion : rawVersions) {
            Map<String, Object> obj = MiniJson.asObject(rawVersion);
            versions.add(new VersionEntry(MiniJson.asString(obj, "id"), MiniJson.asString(obj, "type")));
        }
        return new VersionsResult(versions);
    }

    /**
     * Asks the agent to uninstall itself.
     */
    public void uninstall() throws AgentException {
        // Empty POST body; only success or an AgentException matters.
        requestObject("POST", "/agent/uninstall", null, requestTimeout);
    }

    /**
     * Sends the request, parses the JSON body, and returns the envelope when it reports
     * {@code ok} with a status below 300, otherwise throws {@link AgentException} carrying
     * whatever the agent's error envelope said. Connection-level failures are wrapped into a
     * transport-failure {@link AgentException} too, so callers only need one catch block.
     */
    private Map<String, Object> requestObject(String method, String path, String jsonBody, Duration timeout) throws AgentException {
        // Every request carries the Authorization header and the given timeout, whatever the
        // endpoint.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("Authorization", "Bearer " + agentKey);

        // Any method other than "GET" is sent as a POST.
        if ("GET".equals(method)) {
            builder.GET();
        } else {
            if (jsonBody != null) {
                // Content-Type is set only when a body is present; bodyless POSTs use noBody().
                builder.header("Content-Type", "application/json");
                builder.POST(HttpRequest.BodyPublishers.ofString(jsonBody));
            } else {
                builder.POST(HttpRequest.BodyPublishers.noBody());
            }
        }

        HttpResponse<String> response;
        try {
            // The body is read fully as a string, because error replies also carry the JSON
            // envelope parsed below.
            response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Covers refused connections, timeouts and TLS handshake failures, including a
            // rejection by the trust manager above. This constructor sets HTTP status -1.
            throw new AgentException("Could not reach agent at " + baseUrl + path + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new AgentException("Request to " + baseUrl + path + " was interrupted", e);
        }

        Map<String, Object> envelope;
        try {
            // Parsed whatever the status code; a non-JSON body such as a plain-text error page
            // becomes an AgentException.
            Object parsed = MiniJson.parse(response.body());
            envelope = MiniJson.asObject(parsed);
        } catch (RuntimeException e) {
            throw new AgentException("Agent returned invalid JSON from " + path + ": " + e.getMessage(), e);
        }

        boolean ok = MiniJson.asBoolean(envelope, "ok", false);
        // Both conditions must hold: a 200 with "ok":false throws with status 200, and a 4xx that
        // says "ok":true still throws.
        if (ok && response.statusCode() < 300) {
            return envelope;
        }

        String errorCode = MiniJson.asString(envelope, "error");
        String message = MiniJson.asString(envelope, "message");
        // The message falls back to the error code when the envelope has no message; both can be
        // null.
        throw new AgentException(response.statusCode(), errorCode, message != null ? message : errorCode);
    }
}
