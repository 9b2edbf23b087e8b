package com.example.launcher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Вход в аккаунт Microsoft по коду устройства и цепочка Xbox Live → XSTS → игровые сервисы
 * (лицензия и профиль). Аккаунт (refresh-токен, ник, UUID) хранится в accountFile.
 */
public class AuthService {
    // Идентификатор приложения Microsoft (заглушка).
    private static final String CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String SCOPE = "XboxLive.signin offline_access";
    private static final String MS_OAUTH = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(20);

    /** То, что сохраняется в accountFile. */
    private static class Account {
        String refreshToken, username, uuid, accessToken;
        boolean hasLicense;
    }

    private final Path accountFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private Consumer<String> logger = s -> { };

    private String deviceCode;
    private int pollInterval;
    private long deviceCodeExpiresAt;

    private volatile Account account;
    private volatile String lastStatus = "Вход не выполнен";

    public AuthService(Path accountFile) {
        this.accountFile = accountFile;
    }

    public void setLogger(Consumer<String> logger) {
        this.logger = logger != null ? logger : s -> { };
    }

    /** Запрашивает код устройства: "userCode" вводится на странице "verificationUri". */
    public Map<String, Object> beginLogin() throws IOException {
        JsonObject r = postForm(MS_OAUTH + "devicecode", Map.of("client_id", CLIENT_ID, "scope", SCOPE));
        deviceCode = r.get("device_code").getAsString();
        pollInterval = r.has("interval") ? r.get("interval").getAsInt() : 5;
        deviceCodeExpiresAt = System.currentTimeMillis() + (r.has("expires_in") ? r.get("expires_in").getAsLong() : 900) * 1000;
        lastStatus = "Ожидание подтверждения входа";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userCode", r.get("user_code").getAsString());
        out.put("verificationUri", r.get("verification_uri").getAsString());
        return out;
    }

    /**
     * Ждёт, пока пользователь введёт код (опрос с интервалом сервера), затем проходит цепочку
     * входа и сохраняет аккаунт. false — код отклонён или истёк (причина в getLastStatus()).
     */
    public boolean pollForToken() throws IOException {
        if (deviceCode == null) {
            lastStatus = "Вход не начат: сначала нужен код устройства";
            return false;
        }
        while (System.currentTimeMillis() < deviceCodeExpiresAt) {
            sleep(pollInterval * 1000L);
            HttpResponse<String> resp = send(formRequest(MS_OAUTH + "token", Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", CLIENT_ID, "device_code", deviceCode)));
            JsonObject r = parse(resp);
            if (resp.statusCode() == 200) {
                deviceCode = null;
                signIn(r);
                return true;
            }
            String error = r.has("error") ? r.get("error").getAsString() : "HTTP " + resp.statusCode();
            if ("authorization_pending".equals(error)) continue;
            if ("slow_down".equals(error)) {
                pollInterval += 5;
                continue;
            }
            deviceCode = null;
            lastStatus = switch (error) {
                case "authorization_declined" -> "Вход отклонён пользователем";
                case "expired_token" -> "Код входа истёк";
                default -> "Ошибка входа: " + error;
            };
            return false;
        }
        deviceCode = null;
        lastStatus = "Код входа истёк: время ожидания вышло";
        return false;
    }

    /** Восстанавливает вход по сохранённому refresh-токену; false — аккаунта нет или токен не принят. */
    public boolean tryRestoreSession() {
        try {
            if (!Files.exists(accountFile)) {
                lastStatus = "Сохранённого аккаунта нет";
                return false;
            }
            Account saved = gson.fromJson(Files.readString(accountFile), Account.class);
            if (saved == null || saved.refreshToken == null) {
                lastStatus = "Сохранённого аккаунта нет";
                return false;
            }
            HttpResponse<String> resp = send(formRequest(MS_OAUTH + "token", Map.of(
                    "grant_type", "refresh_token", "client_id", CLIENT_ID,
                    "refresh_token", saved.refreshToken, "scope", SCOPE)));
            JsonObject r = parse(resp);
            if (resp.statusCode() != 200) {
                lastStatus = "Сохранённый вход больше не действует: "
                        + (r.has("error") ? r.get("error").getAsString() : "HTTP " + resp.statusCode());
                log(lastStatus);
                return false;
            }
            signIn(r);
            return true;
        } catch (IOException | RuntimeException e) {
            lastStatus = "Не удалось восстановить вход: " + e.getMessage();
            log(lastStatus);
            return false;
        }
    }

    /** Цепочка после токена Microsoft: Xbox Live, XSTS, вход в игровые сервисы, лицензия, профиль. */
    private void signIn(JsonObject msToken) throws IOException {
        String msAccess = msToken.get("access_token").getAsString();
        log("Токен Microsoft получен, вход в Xbox Live...");
        JsonObject xbl = postJson("https://user.auth.xboxlive.com/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + msAccess),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"));
        JsonObject xsts = postJson("https://xsts.auth.xboxlive.com/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xbl.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"));
        String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();
        JsonObject login = postJson("https://api.minecraftservices.com/authentication/login_with_xbox",
                Map.of("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString()));

        Account a = new Account();
        a.refreshToken = msToken.has("refresh_token") ? msToken.get("refresh_token").getAsString() : null;
        a.accessToken = login.get("access_token").getAsString();
        JsonArray items = parse(send(bearerGet("https://api.minecraftservices.com/entitlements/mcstore", a.accessToken)))
                .getAsJsonArray("items");
        a.hasLicense = items != null && items.size() > 0;
        // Без купленной игры профиля нет (404): вход есть, ника и UUID нет.
        HttpResponse<String> profResp = send(bearerGet("https://api.minecraftservices.com/minecraft/profile", a.accessToken));
        if (profResp.statusCode() == 200) {
            JsonObject profile = parse(profResp);
            a.username = profile.get("name").getAsString();
            a.uuid = profile.get("id").getAsString()
                    .replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5");
        } else if (profResp.statusCode() != 404) {
            throw new IOException("Профиль: HTTP " + profResp.statusCode());
        }
        account = a;
        if (accountFile.getParent() != null) Files.createDirectories(accountFile.getParent());
        Files.writeString(accountFile, gson.toJson(a));
        lastStatus = "Вход выполнен: " + (a.username != null ? a.username : "аккаунт Microsoft")
                + (a.hasLicense ? " — лицензия есть" : " — лицензия отсутствует");
        log(lastStatus);
    }

    public String getLastStatus() { return lastStatus; }

    public boolean isLoggedIn() { return account != null; }

    public boolean hasLicense() { return account != null && account.hasLicense; }

    public String getUsername() { return account != null ? account.username : null; }

    public String getUuid() { return account != null ? account.uuid : null; }

    /** Токен игровых сервисов (передаётся игре при онлайн-запуске). */
    public String getAccessToken() { return account != null ? account.accessToken : null; }

    private void log(String msg) {
        logger.accept("[AUTH] " + msg);
    }

    private HttpRequest formRequest(String url, Map<String, String> form) {
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return HttpRequest.newBuilder().uri(URI.create(url)).timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    private HttpRequest bearerGet(String url, String token) {
        return HttpRequest.newBuilder().uri(URI.create(url)).timeout(HTTP_TIMEOUT)
                .header("Authorization", "Bearer " + token).GET().build();
    }

    private JsonObject postForm(String url, Map<String, String> form) throws IOException {
        return checked(send(formRequest(url, form)));
    }

    private JsonObject postJson(String url, Object body) throws IOException {
        return checked(send(HttpRequest.newBuilder().uri(URI.create(url)).timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build()));
    }

    /** Тело ответа 2xx как JSON; иначе IOException с адресом и ответом сервера. */
    private JsonObject checked(HttpResponse<String> resp) throws IOException {
        if (resp.statusCode() / 100 != 2) {
            throw new IOException(resp.uri().getHost() + ": HTTP " + resp.statusCode() + " " + resp.body());
        }
        return parse(resp);
    }

    private JsonObject parse(HttpResponse<String> resp) throws IOException {
        try {
            return JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException(resp.uri().getHost() + ": ответ не JSON (HTTP " + resp.statusCode() + ")");
        }
    }

    private HttpResponse<String> send(HttpRequest req) throws IOException {
        try {
            return httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Вход прерван");
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Вход прерван");
        }
    }
}
