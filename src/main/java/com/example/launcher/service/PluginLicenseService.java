package com.example.launcher.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Client for the plugin-license validation endpoint.
 *
 * <p>Validates a plugin key against the licensing server, scoped to the
 * server host the player is currently joining.
 */
public class PluginLicenseService {

    private static final String ENDPOINT =
            "https://service-host.example/license-server/api/plugins/validate.php";
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Result of an HTTP 200 validation response. */
    public static final class ValidationResult {
        /**
         * False also when a 200 response omits the "valid" field.
         */
        private final boolean valid;
        private final String pluginId;
        private final String message;

        public ValidationResult(boolean valid, String pluginId, String message) {
            this.valid = valid;
            this.pluginId = pluginId;
            this.message = message;
        }

        public boolean isValid() { return valid; }
        public String getPluginId() { return pluginId; }
        public String getMessage() { return message; }
    }

    /**
     * Sends {@code key} + {@code serverHost} to the validation endpoint.
     *
     * <p>Completes with a {@link ValidationResult} on HTTP 200.
     * Otherwise completes exceptionally with a
     * {@link PluginLicenseException} carrying the server's HTTP status,
     * error code and message or - for transport-layer failures, where
     * no HTTP response arrived at all - a
     * {@link PluginLicenseException#isTransportFailure() transport
     * failure} flag instead. This method never touches UI state itself.
     */
    public CompletableFuture<ValidationResult> validate(String key, String serverHost) {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("serverHost", serverHost);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(ENDPOINT))
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // parseResponse throws PluginLicenseException, which thenApply wraps in a
        // CompletionException; the handler below unwraps it.
        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::parseResponse)
                .exceptionallyCompose(ex -> {
                    // An HTTP rejection is passed on as is. Any other cause, such as an I/O error
                    // or a timeout from sendAsync, becomes a transport failure with status -1.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    if (cause instanceof PluginLicenseException) {
                        return CompletableFuture.failedFuture(cause);
                    }
                    return CompletableFuture.failedFuture(new PluginLicenseException(
                            "Не удалось связаться с сервером валидации: " + cause.getMessage(), cause));
                });
    }

    private ValidationResult parseResponse(HttpResponse<String> resp) {
        int status = resp.statusCode();
        JsonObject json;
        try {
            // Parsed before the status check so non-200 replies can still supply error and
            // message. IllegalStateException covers JSON that isn't an object;
            // NullPointerException covers a missing body.
            json = JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            // A non-JSON body (e.g. an HTML page) must not pass as a
            // valid key.
            throw new PluginLicenseException(status, null,
                    "Сервер ответил не тем, что ожидалось (эндпоинт валидации недоступен).");
        }

        if (status == 200) {
            // A missing "valid" counts as rejected, so a 200 alone never means the key was
            // accepted.
            boolean valid = json.has("valid") && json.get("valid").getAsBoolean();
            // An explicit JSON null maps to a Java null instead of throwing.
            String pluginId = (json.has("pluginId") && !json.get("pluginId").isJsonNull())
                    ? json.get("pluginId").getAsString() : null;
            String message = (json.has("message") && !json.get("message").isJsonNull())
                    ? json.get("message").getAsString() : null;
            return new ValidationResult(valid, pluginId, message);
        }

        // The error field becomes getErrorCode for branching on the ERROR_* constants. A missing
        // message falls back to a generic text.
        String error = json.has("error") ? json.get("error").getAsString() : null;
        String message = json.has("message") ? json.get("message").getAsString() : null;
        throw new PluginLicenseException(status, error,
                message != null ? message : "Ключ не принят сервером.");
    }

    /**
     * Thrown when validation fails - either the server responded with a
     * non-200 status or no HTTP response arrived at all (see
     * {@link #isTransportFailure()}). The server's status code, error
     * identifier and message are carried so the launcher can show
     * something specific.
     */
    public static class PluginLicenseException extends RuntimeException {
        // Error codes the launcher can branch on.
        public static final String ERROR_KEY_NOT_FOUND = "key_not_found";
        public static final String ERROR_ALREADY_ACTIVE = "already_active";
        public static final String ERROR_REVOKED = "revoked";
        public static final String ERROR_RATE_LIMITED = "rate_limited";

        private final int httpStatus;
        private final String errorCode;

        public PluginLicenseException(int httpStatus, String errorCode, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
        }

        /** Transport-layer failure constructor - see {@link #isTransportFailure()}. */
        public PluginLicenseException(String message, Throwable cause) {
            super(message, cause);
            // -1 is never a real HTTP status, which is what isTransportFailure relies on.
            this.httpStatus = -1;
            this.errorCode = null;
        }

        public int getHttpStatus() { return httpStatus; }
        public String getErrorCode() { return errorCode; }

        /** True when no HTTP response was ever received - distinguished
         *  from a real HTTP-status rejection. */
        public boolean isTransportFailure() { return httpStatus == -1; }
    }
}
