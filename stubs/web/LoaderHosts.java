// Stand-in for the mod loaders' hosts: Fabric meta and maven, the Forge and NeoForge mavens and the
// OptiFine site. Version lists come from the tables below; every jar served is a stand-in jar
// (stubs/jars/installer, stubs/jars/loader) with a properties file naming the loader and the
// versions the URL asks for.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class LoaderHosts {
    /** Fabric loader versions, newest first as the meta lists them; for game versions from 1.14 on. */
    static final List<String> FABRIC = List.of("0.16.9", "0.16.5", "0.15.11");
    /** Forge "<game>-<forge>" versions, oldest first as the maven API lists them. */
    static final List<String> FORGE = List.of("1.16.5-36.2.34", "1.16.5-36.2.39", "1.20.1-47.2.0",
            "1.20.1-47.3.0", "1.20.1-47.4.0", "1.21.1-52.0.40", "1.21.1-52.1.0");
    /** NeoForge versions ("<minor>.<patch>.<build>" of game 1.<minor>.<patch>), oldest first. */
    static final List<String> NEOFORGE = List.of("20.4.237", "21.0.167", "21.1.9", "21.1.72", "21.1.77");
    /** OptiFine editions per game version, newest first as the download page lists them. */
    static final Map<String, List<String>> OPTIFINE = new LinkedHashMap<>();

    static {
        OPTIFINE.put("1.21.1", List.of("HD_U_J1"));
        OPTIFINE.put("1.20.1", List.of("HD_U_I6", "HD_U_I5"));
        OPTIFINE.put("1.16.5", List.of("HD_U_G8", "HD_U_G7"));
    }

    static void register(Map<String, HttpHandler> hosts, Path stubs) {
        Path installer = stubs.resolve("target/jars/installer.jar"), loader = stubs.resolve("target/jars/loader.jar");
        hosts.put("meta.fabricmc.net", ex -> {
            Matcher m = match("/v2/versions/loader/([^/]+)(?:/([^/]+)/profile/json)?", ex);
            if (m == null) { notFound(ex); return; }
            String game = m.group(1), lv = m.group(2);
            boolean known = game.matches("1\\.(1[4-9]|[2-9]\\d)(\\.\\d+)?|\\d\\dw\\d\\d[a-z]");
            if (lv == null) {
                List<String> items = new ArrayList<>();
                // Only the three loader versions in FABRIC are listed, whereas the public meta
                // lists every loader build for a supported game version.
                for (String v : known ? FABRIC : List.<String>of()) {
                    items.add("{\"loader\":{\"separator\":\".\",\"build\":" + v.substring(v.lastIndexOf('.') + 1) + ",\"maven\":\"net.fabricmc:fabric-loader:"
                            + v + "\",\"version\":\"" + v + "\",\"stable\":true},\"intermediary\":{\"maven\":\"net.fabricmc:intermediary:"
                            + game + "\",\"version\":\"" + game + "\",\"stable\":true}}");
                }
                Http.json(ex, 200, "[" + String.join(",", items) + "]");
            } else if (known && FABRIC.contains(lv)) {
                Http.json(ex, 200, "{\"id\":\"fabric-loader-" + lv + "-" + game + "\",\"inheritsFrom\":\"" + game
                        + "\",\"type\":\"release\",\"mainClass\":\"loader.Launch\",\"arguments\":{\"game\":[],\"jvm\":[]},"
                        + "\"libraries\":[{\"name\":\"net.fabricmc:fabric-loader:" + lv + "\",\"url\":\"https://maven.fabricmc.net/\"}]}");
            } else {
                Http.json(ex, 400, "\"no loader " + lv + " for " + game + "\"");
            }
        });
        hosts.put("maven.fabricmc.net", ex -> {
            String path = ex.getRequestURI().getPath();
            Matcher m = match("/net/fabricmc/fabric-loader/([^/]+)/fabric-loader-\\1\\.jar", ex);
            if (path.equals("/net/fabricmc/fabric-installer/1.0.0/fabric-installer-1.0.0.jar")) {
                jar(ex, installer, "install.properties", Map.of("name", "Fabric"));
            } else if (m != null && FABRIC.contains(m.group(1))) {
                jar(ex, loader, "loader.properties", Map.of("name", "Fabric", "version", m.group(1)));
            } else notFound(ex);
        });
        hosts.put("maven.minecraftforge.net", ex -> {
            Matcher m = match("/net/minecraftforge/forge/(([^/-]+)-([^/]+))/forge-\\1(-installer)?\\.jar", ex);
            if (ex.getRequestURI().getPath().equals("/api/maven/versions/releases/net/minecraftforge/forge")) {
                versions(ex, FORGE);
            } else if (m != null && FORGE.contains(m.group(1))) {
                String lib = "net.minecraftforge:forge:" + m.group(1);
                if (m.group(4) == null) jar(ex, loader, "loader.properties", Map.of("name", "Forge", "version", m.group(3)));
                else jar(ex, installer, "install.properties", Map.of("name", "Forge", "mc", m.group(2), "lib", lib,
                        "id", m.group(2) + "-forge-" + m.group(3), "maven", "https://maven.minecraftforge.net/"));
            } else notFound(ex);
        });
        hosts.put("maven.neoforged.net", ex -> {
            Matcher m = match("/releases/net/neoforged/neoforge/(([^./]+)\\.([^./]+)\\.[^/]+)/neoforge-\\1(-installer)?\\.jar", ex);
            if (ex.getRequestURI().getPath().equals("/api/maven/versions/releases/net/neoforged/neoforge")) {
                versions(ex, NEOFORGE);
            } else if (m != null && NEOFORGE.contains(m.group(1))) {
                // NeoForge 21.1.x is for game 1.21.1, 21.0.x for 1.21
                String mc = "1." + m.group(2) + (m.group(3).equals("0") ? "" : "." + m.group(3));
                if (m.group(4) == null) jar(ex, loader, "loader.properties", Map.of("name", "NeoForge", "version", m.group(1)));
                else jar(ex, installer, "install.properties", Map.of("name", "NeoForge", "mc", mc, "lib", "net.neoforged:neoforge:"
                        + m.group(1), "id", "neoforge-" + m.group(1), "maven", "https://maven.neoforged.net/releases/"));
            } else notFound(ex);
        });
        hosts.put("optifine.net", ex -> {
            String path = ex.getRequestURI().getPath(), f = Http.query(ex).getOrDefault("f", "");
            Matcher m = Pattern.compile("OptiFine_([^_]+)_(.+)\\.jar").matcher(f);
            if (path.equals("/downloads")) {
                StringBuilder html = new StringBuilder("<html><body><h1>OptiFine Downloads</h1>\n");
                OPTIFINE.forEach((mc, eds) -> {
                    html.append("<h2>Minecraft ").append(mc).append("</h2>\n<table class='downloadTable'>\n");
                    for (String ed : eds) {
                        html.append("<tr class='downloadLine'><td class='colFile'>OptiFine ").append(ed.replace('_', ' '))
                                .append("</td><td class='colMirror'><a href='https://optifine.net/adloadx?f=OptiFine_")
                                .append(mc).append('_').append(ed).append(".jar'>(Mirror)</a></td></tr>\n");
                    }
                    html.append("</table>\n");
                });
                Http.send(ex, 200, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download") && m.matches() && OPTIFINE.getOrDefault(m.group(1), List.of()).contains(m.group(2))) {
                jar(ex, loader, "loader.properties", Map.of("name", "OptiFine", "mc", m.group(1), "version", m.group(2)));
            } else notFound(ex);
        });
    }

    static Matcher match(String regex, HttpExchange ex) {
        Matcher m = Pattern.compile(regex).matcher(ex.getRequestURI().getPath());
        return m.matches() ? m : null;
    }

    static void notFound(HttpExchange ex) throws IOException {
        Http.send(ex, 404, "text/plain", "not found".getBytes());
    }

    static void versions(HttpExchange ex, List<String> versions) throws IOException {
        List<String> quoted = new ArrayList<>();
        versions.forEach(v -> quoted.add(Http.q(v)));
        Http.json(ex, 200, "{\"isSnapshot\":false,\"versions\":[" + String.join(",", quoted) + "]}");
    }

    /** Serves the stand-in jar with one more entry: the given properties. */
    static void jar(HttpExchange ex, Path base, String name, Map<String, String> props) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(base)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
            }
            Properties p = new Properties();
            p.putAll(props);
            out.putNextEntry(new ZipEntry(name));
            p.store(out, null);
        }
        Http.send(ex, 200, "application/java-archive", bytes.toByteArray());
    }
}
