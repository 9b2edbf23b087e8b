/*
 * Fetches an update manifest over HTTP, compares version strings number by number, downloads a
 * file to a temp path while hashing it with SHA-256 and reporting percent progress, and swaps the
 * running executable for a downloaded one before starting it. One HttpClient with a 15-second
 * connect timeout that follows redirects serves both requests. The temp file that
 * downloadAndVerify returns fits the downloaded argument of applyUpdateAndRestart. Each failure in
 * checkForUpdate becomes null, while the download and swap methods throw IOException.
 */
package com.example.launcher.service;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.IntConsumer;

/**
 * Самообновление лаунчера: манифест последней версии на бэкенде, скачивание
 * с проверкой SHA-256 и замена запущенного exe с перезапуском.
 */
public class UpdateService {

    private static final String MANIFEST_URL = "https://service-host.example/api/launcher/update.json";
    /**
     * Used as the client's connect timeout and as the manifest request's timeout; the download
     * request sets no request timeout, so only its connection setup is bounded.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);

    /**
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new Gson();

    /** Манифест обновления, как его отдаёт бэкенд. */
    public static class UpdateManifest {
        /**
         * Gson fills these by JSON key name; a key absent from the response leaves its field null.
         */
        public String latestVersion, changelog, downloadUrlJar, downloadUrlExe, sha256Jar, sha256Exe;
    }

    /**
     * Загружает манифест; при любой ошибке (нет сети, не 200, битый JSON) — null.
     */
    public UpdateManifest checkForUpdate() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(MANIFEST_URL)).timeout(HTTP_TIMEOUT).GET().build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-200 answer gives the same null as an exception, so null covers both no
            // manifest and a failure.
            if (resp.statusCode() != 200) return null;
            return gson.fromJson(resp.body(), UpdateManifest.class);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            System.err.println("[UPDATE] " + e.getMessage());
            return null;
        }
    }

    /**
     * Сравнивает версии вида "v1.5" / "1.4.2" по числам: true, если candidate новее current.
     */
    public boolean isNewer(String candidate, String current) {
        if (candidate == null || current == null) return false;
        // Strips one leading v and splits on dots: "v1.5" gives [1, 5] and "1.4.2" gives [1, 4,
        // 2]; the second step finds 5 > 4 and returns true.
        String[] a = candidate.trim().replaceFirst("^[vV]", "").split("\\.");
        String[] b = current.trim().replaceFirst("^[vV]", "").split("\\.");
        // The shorter version is padded with zeros, so "1.4" against "1.4.0" finds no difference.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) return x > y;
        }
        // Equal versions are not newer, so the running version is never offered as its own update.
        return false;
    }

    private static int leadingNumber(String part) {
        // Keeps only the leading digits: "2-beta" gives 2 and "rc1" gives 0. A digit run beyond
        // int range makes parseInt throw NumberFormatException.
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Скачивает файл во временный каталог, сообщая прогресс 0–100, и проверяет SHA-256.
     * При несовпадении хэша файл удаляется и бросается IOException.
     */
    public Path downloadAndVerify(String url, String sha256, IntConsumer percent) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<InputStream> resp;
        try {
            // The body arrives as a stream, so the file is written as it comes rather than held in
            // memory.
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Скачивание прервано", e);
        }
        if (resp.statusCode() != 200) {
            // Closes the unread body so the connection is released before throwing.
            resp.body().close();
            throw new IOException("Сервер обновлений ответил HTTP " + resp.statusCode());
        }
        // The last segment of the URL path becomes the temp file's suffix; the query string is not
        // part of getPath, so ".../launcher.exe?x=1" gives "launcher.exe".
        String name = Path.of(URI.create(url).getPath()).getFileName().toString();
        Path target = Files.createTempFile("blauncher-update-", "-" + name);
        // -1 when the server sends no Content-Length.
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Reports 0 before the first byte so a progress bar starts from empty.
        percent.accept(0);
        try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int lastPct = 0;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so > 0 ends the
            // loop only at the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                done += n;
                // Without Content-Length the bar stays at 0 until the end.
                int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                // Reports only on change, so the consumer gets at most 101 calls. Example: total
                // 200000 after 8192 bytes gives 819200 / 200000 = 4.
                if (pct != lastPct) percent.accept(lastPct = pct);
            }
            // Ensures a final 100 even without Content-Length or when the stream was shorter than
            // announced.
            if (lastPct != 100) percent.accept(100);
        } catch (IOException e) {
            // Deletes the partial file on a read or write error before rethrowing.
            Files.deleteIfExists(target);
            throw e;
        }
        String actual = HexFormat.of().formatHex(digest.digest());
        // The expected hash is trimmed and compared case-insensitively with the lowercase hex; a
        // null expected hash counts as a mismatch.
        if (sha256 == null || !sha256.trim().equalsIgnoreCase(actual)) {
            Files.deleteIfExists(target);
            throw new IOException("Контрольная сумма обновления не совпала (ожидалось " + sha256 + ", получено " + actual + ")");
        }
        return target;
    }

    /**
     * Заменяет запущенный exe скачанным и запускает новую версию. Запущенный файл
     * нельзя удалить (Windows), но можно переименовать: он уходит в "*.old".
     */
    public void applyUpdateAndRestart(Path downloaded, Path selfPath) throws IOException {
        // For example launcher.exe gets the sibling launcher.exe.old in the same directory.
        Path old = selfPath.resolveSibling(selfPath.getFileName() + ".old");
        // Left over from the previous update; that process has exited by now.
        Files.deleteIfExists(old);
        // Renaming the running file frees its name for the new one.
        Files.move(selfPath, old);
        try {
            Files.move(downloaded, selfPath);
        } catch (IOException e) {
            // If the new file cannot be placed, the original goes back under its name; the
            // downloaded file stays where it was.
            Files.move(old, selfPath);
            throw e;
        }
        // The boolean result of setExecutable is ignored.
        selfPath.toFile().setExecutable(true);
        // Starts the new file with its own directory as working directory; this method does not
        // end the current process.
        new ProcessBuilder(selfPath.toString()).directory(selfPath.toAbsolutePath().getParent().toFile()).start();
    }
}
