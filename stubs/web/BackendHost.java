// Stand-in for the launcher's own backend at service-host.example: the online ping (pings are
// counted per instance id; GET /api/online.php?id=… reports that count), the update manifest,
// the brand plugin catalog with icons and plugin jars, and the plugin licence check, which refuses
// every key. Files are built in memory at start; every SHA-256 is computed from the served bytes.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class BackendHost {
    private static final String BASE = "https://service-host.example";
    private static final String LATEST = "v1.5";
    /** Served files by path. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Pings per instance id. */
    private static final Map<String, AtomicInteger> pings = new ConcurrentHashMap<>();
    private static String manifest, catalog;

    static void register(Map<String, HttpHandler> hosts, Path stubs) throws Exception {
        // The launcher build: a jar with a large stored entry, so a download reports several steps.
        byte[] filler = new byte[256 * 1024];
        new Random(15).nextBytes(filler);
        byte[] build = jar(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: com.example.launcher.AppLauncher\n".getBytes(),
                "version.txt", LATEST.getBytes(), "data.bin", filler));
        files.put("/downloads/launcher-" + LATEST + ".jar", build);
        files.put("/downloads/launcher-" + LATEST + ".exe", build);
        manifest = "{\"latestVersion\":" + Http.q(LATEST)
                + ",\"changelog\":" + Http.q("- Каталог плагинов\n- Исправления запуска модов")
                + ",\"downloadUrlJar\":" + Http.q(BASE + "/downloads/launcher-" + LATEST + ".jar")
                + ",\"sha256Jar\":" + Http.q(sha256(build))
                + ",\"downloadUrlExe\":" + Http.q(BASE + "/downloads/launcher-" + LATEST + ".exe")
                + ",\"sha256Exe\":" + Http.q(sha256(build)) + "}";

        String[][] plugins = {
                {"brand-chat", "Brand Chat", "Оформление чата и приветствие игроков", "4a90e2"},
                {"brand-spawn", "Brand Spawn", "Точка спавна и телепорт к ней", "50c878"},
                {"brand-stats", "Brand Stats", "Статистика игроков на сервере", "e2904a"},
        };
        StringBuilder cat = new StringBuilder("[");
        for (String[] p : plugins) {
            String fileName = p[0] + "-1.0.jar";
            byte[] plugin = jar(Map.of("plugin.yml", ("name: " + p[1].replace(" ", "") + "\nversion: 1.0\nmain: brand."
                    + p[0].replace("-", ".") + ".Main\n").getBytes()));
            files.put("/api/plugins/files/" + fileName, plugin);
            files.put("/api/plugins/icons/" + p[0] + ".png", icon(Color.decode("#" + p[3])));
            if (cat.length() > 1) cat.append(',');
            cat.append("{\"id\":").append(Http.q(p[0])).append(",\"name\":").append(Http.q(p[1]))
                    .append(",\"description\":").append(Http.q(p[2]))
                    .append(",\"iconUrl\":").append(Http.q(BASE + "/api/plugins/icons/" + p[0] + ".png"))
                    .append(",\"downloadUrl\":").append(Http.q(BASE + "/api/plugins/files/" + fileName))
                    .append(",\"fileName\":").append(Http.q(fileName))
                    .append(",\"sha256\":").append(Http.q(sha256(plugin))).append('}');
        }
        catalog = cat.append(']').toString();
        hosts.put("service-host.example", BackendHost::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/api/ping.php" -> {
                String id = Http.query(ex).getOrDefault("id", "");
                if (id.isBlank()) { Http.json(ex, 400, "{\"error\":\"missing id\"}"); return; }
                pings.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
                Http.json(ex, 200, "{\"ok\":true,\"online\":" + pings.size() + "}");
            }
            case "/api/online.php" -> {
                AtomicInteger mine = pings.get(Http.query(ex).getOrDefault("id", ""));
                Http.json(ex, 200, "{\"online\":" + pings.size() + ",\"pings\":" + (mine == null ? 0 : mine.get()) + "}");
            }
            case "/api/launcher/update.json" -> Http.json(ex, 200, manifest);
            case "/api/plugins/catalog.json" -> Http.json(ex, 200, catalog);
            case "/license-server/api/plugins/validate.php" -> validate(ex);
            default -> {
                byte[] f = files.get(path);
                if (f == null) Http.json(ex, 404, "{\"error\":\"not_found\"}");
                else Http.send(ex, 200, path.endsWith(".png") ? "image/png" : "application/java-archive", f);
            }
        }
    }

    /** No key is ever valid here: a request without a key is malformed, any other key is unknown. */
    private static void validate(HttpExchange ex) throws IOException {
        String body = Http.body(ex);
        if (!"POST".equals(ex.getRequestMethod()) || !body.matches("(?s).*\"key\"\\s*:\\s*\"[^\"\\s][^\"]*\".*")) {
            Http.json(ex, 400, "{\"error\":\"bad_request\",\"message\":\"Ключ не передан.\"}");
        } else {
            Http.json(ex, 404, "{\"error\":\"key_not_found\",\"message\":\"Ключ активации не найден.\"}");
        }
    }

    private static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (Map.Entry<String, byte[]> e : new TreeMap<>(entries).entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    private static byte[] icon(Color color) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
