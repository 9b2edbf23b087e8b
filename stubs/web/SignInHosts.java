// Stand-in for the Microsoft account sign-in (login.microsoftonline.com device code and token),
// the Xbox Live user token and XSTS hosts and the game services (login with Xbox, entitlements,
// profile). No real accounts: each device-code sign-in makes a new account; tokens are random and
// each step only accepts the token the step before it issued.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SignInHosts {
    private static final SecureRandom RND = new SecureRandom();
    private static final int EXPIRES_IN = 900, INTERVAL = 1;

    /** A stand-in account: its id (the profile UUID is made from it) and Xbox user hash. */
    record Account(String id, String uhs) {
    }

    /** A device code waiting for its user; polled counts the token requests made with it. */
    static final class Device {
        final long expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
        int polled;
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<String, Account> msAccess = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>(),
            xbl = new ConcurrentHashMap<>(), xsts = new ConcurrentHashMap<>(), game = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> hosts, Path stubs) {
        hosts.put("login.microsoftonline.com", SignInHosts::microsoft);
        hosts.put("user.auth.xboxlive.com", ex -> xboxStep(ex, "/user/authenticate", "\"RpsTicket\"\\s*:\\s*\"d=([^\"]+)\"", msAccess, xbl));
        hosts.put("xsts.auth.xboxlive.com", ex -> xboxStep(ex, "/xsts/authorize", "\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]+)\"", xbl, xsts));
        hosts.put("api.minecraftservices.com", SignInHosts::gameServices);
    }

    private static String token() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    private static void microsoft(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = Http.params(Http.body(ex));
        if (!"POST".equals(ex.getRequestMethod()) || form.getOrDefault("client_id", "").isEmpty()) {
            oauthError(ex, "invalid_request");
        } else if (path.equals("/consumers/oauth2/v2.0/devicecode")) {
            if (!form.getOrDefault("scope", "").contains("XboxLive.signin")) { oauthError(ex, "invalid_scope"); return; }
            String code = token();
            devices.put(code, new Device());
            StringBuilder user = new StringBuilder();
            for (int i = 0; i < 8; i++) user.append("BCDFGHJKLMNPQRSTVWXZ".charAt(RND.nextInt(20)));
            String uri = "https://www.microsoft.com/link";
            Http.json(ex, 200, "{\"device_code\":" + Http.q(code) + ",\"user_code\":" + Http.q(user.toString())
                    + ",\"verification_uri\":" + Http.q(uri) + ",\"expires_in\":" + EXPIRES_IN + ",\"interval\":" + INTERVAL
                    + ",\"message\":" + Http.q("To sign in, use a web browser to open the page " + uri + " and enter the code " + user + " to authenticate.") + "}");
        } else if (path.equals("/consumers/oauth2/v2.0/token")) {
            String grant = form.getOrDefault("grant_type", "");
            Account acc;
            if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
                // Polling faster than the interval never gets slow_down here, unlike the real
                // device-code token endpoint.
                Device d = devices.get(form.getOrDefault("device_code", ""));
                if (d == null) { oauthError(ex, "bad_verification_code"); return; }
                if (System.currentTimeMillis() > d.expiresAt) { devices.remove(form.get("device_code")); oauthError(ex, "expired_token"); return; }
                // The user "enters the code" after the first poll.
                if (d.polled++ == 0) { oauthError(ex, "authorization_pending"); return; }
                devices.remove(form.get("device_code"));
                acc = new Account(token(), String.valueOf(Math.abs(RND.nextLong())));
            } else if (grant.equals("refresh_token")) {
                acc = refresh.remove(form.getOrDefault("refresh_token", ""));
                if (acc == null) { oauthError(ex, "invalid_grant"); return; }
            } else {
                oauthError(ex, "unsupported_grant_type");
                return;
            }
            String access = token(), refreshToken = token();
            // No token issued in this class is ever checked for expiry, whatever expires_in says.
            // Real access tokens stop working after their lifetime.
            msAccess.put(access, acc);
            refresh.put(refreshToken, acc);
            Http.json(ex, 200, "{\"token_type\":\"Bearer\",\"scope\":\"XboxLive.signin offline_access\",\"expires_in\":3600,"
                    + "\"access_token\":" + Http.q(access) + ",\"refresh_token\":" + Http.q(refreshToken) + "}");
        } else {
            Http.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void oauthError(HttpExchange ex, String error) throws IOException {
        Http.json(ex, 400, "{\"error\":" + Http.q(error) + ",\"error_description\":" + Http.q(error) + "}");
    }

    /** One Xbox step: takes the previous step's token out of the JSON body and issues its own. */
    private static void xboxStep(HttpExchange ex, String path, String tokenField, Map<String, Account> from,
                                 Map<String, Account> to) throws IOException {
        if (!ex.getRequestURI().getPath().equals(path) || !"POST".equals(ex.getRequestMethod())) {
            Http.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Matcher m = Pattern.compile(tokenField).matcher(jsonBody(ex));
        Account acc = m.find() ? from.get(m.group(1)) : null;
        if (acc == null) {
            // A rejected token gets an empty 401 here. The real Xbox hosts can answer with a JSON
            // body carrying an XErr code.
            Http.send(ex, 401, "application/json", new byte[0]);
            return;
        }
        String t = token();
        to.put(t, acc);
        // Real Xbox token responses also carry NotAfter, which this one omits.
        Http.json(ex, 200, "{\"IssueInstant\":" + Http.q(java.time.Instant.now().toString()) + ",\"Token\":" + Http.q(t)
                + ",\"DisplayClaims\":{\"xui\":[{\"uhs\":" + Http.q(acc.uhs()) + "}]}}");
    }

    /** The request's JSON text with its unicode escapes decoded (Gson writes "=" as one). */
    private static String jsonBody(HttpExchange ex) throws IOException {
        return Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(Http.body(ex))
                .replaceAll(r -> String.valueOf((char) Integer.parseInt(r.group(1), 16)));
    }

    private static void gameServices(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/authentication/login_with_xbox")) {
            Matcher m = Pattern.compile("\"identityToken\"\\s*:\\s*\"XBL3\\.0 x=([^;\"]+);([^\"]+)\"").matcher(jsonBody(ex));
            Account acc = m.find() ? xsts.get(m.group(2)) : null;
            if (acc == null || !acc.uhs().equals(m.group(1))) {
                Http.json(ex, 401, "{\"error\":\"UnauthorizedOperationException\"}");
                return;
            }
            String t = token();
            game.put(t, acc);
            Http.json(ex, 200, "{\"username\":" + Http.q(acc.id()) + ",\"roles\":[],\"access_token\":" + Http.q(t)
                    + ",\"token_type\":\"Bearer\",\"expires_in\":86400}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account acc = auth != null && auth.startsWith("Bearer ") ? game.get(auth.substring(7)) : null;
        // The entitlement signatures below are the fixed word standin. The real service returns
        // signed JWTs there.
        if (acc == null) {
            Http.send(ex, 401, "application/json", new byte[0]);
        } else if (path.equals("/entitlements/mcstore")) {
            // Every stand-in account owns the game.
            Http.json(ex, 200, "{\"items\":[{\"name\":\"product_minecraft\",\"signature\":\"standin\"},"
                    + "{\"name\":\"game_minecraft\",\"signature\":\"standin\"}],\"signature\":\"standin\",\"keyId\":\"1\"}");
        } else if (path.equals("/minecraft/profile")) {
            String id = UUID.nameUUIDFromBytes(acc.id().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            // Every account gets the same profile name here, and no account ever lacks a profile.
            Http.json(ex, 200, "{\"id\":" + Http.q(id) + ",\"name\":\"StandInPlayer\",\"skins\":[],\"capes\":[]}");
        } else {
            Http.send(ex, 404, "text/plain", new byte[0]);
        }
    }
}
