// Stand-in for the mod catalog (Modrinth): api.modrinth.com (v2 search and project versions) and
// cdn.modrinth.com (the files). Answers from stubs/catalog.json; search filters by query and facets,
// version lookups by game version; files are jars/zips built here (mods carry a fabric.mod.json,
// modpacks a modrinth.index.json).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ModCatalogHosts {
    private static final String CDN = "https://cdn.modrinth.com/data/";
    private static List<Map<String, Object>> projects;
    private static final Map<String, byte[]> files = new HashMap<>();

    @SuppressWarnings("unchecked")
    static void register(Map<String, HttpHandler> hosts, Path stubs) throws IOException {
        Map<String, Object> catalog = (Map<String, Object>) new Json(Files.readString(stubs.resolve("catalog.json"))).value();
        projects = (List<Map<String, Object>>) catalog.get("projects");
        hosts.put("api.modrinth.com", ModCatalogHosts::api);
        hosts.put("cdn.modrinth.com", ModCatalogHosts::cdn);
    }

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        if (path.equals("/v2/search")) {
            Http.json(ex, 200, Json.write(search(q)));
            return;
        }
        String[] p = path.split("/");
        Map<String, Object> project = p.length == 5 && p[2].equals("project") && p[4].equals("version") ? project(p[3]) : null;
        if (project == null) {
            Http.json(ex, 404, "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}");
            return;
        }
        // Only the game_versions filter is applied. The loaders and featured parameters of the
        // real version listing are ignored here.
        List<String> gv = strings(q.get("game_versions") == null ? null : new Json(q.get("game_versions")).value());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : versions(project)) {
            if (!gv.isEmpty() && gv.stream().noneMatch(strings(v.get("game_versions"))::contains)) continue;
            out.add(versionJson(project, v));
        }
        Http.json(ex, 200, Json.write(out));
    }

    private static Map<String, Object> search(Map<String, String> q) {
        int limit = Math.min(100, Integer.parseInt(q.getOrDefault("limit", "10")));
        List<?> facets = q.get("facets") == null ? List.of() : (List<?>) new Json(q.get("facets")).value();
        String[] words = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : projects) {
            // Every query word starts a word of the title, slug or description
            String text = (" " + p.get("title") + " " + p.get("slug") + " " + p.get("description"))
                    .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ");
            boolean match = true;
            // Matching here is by word prefix only and hits keep catalog order. The real search
            // tolerates typos and ranks hits by relevance or by the requested index.
            for (String w : words) match &= text.contains(" " + w);
            Map<String, List<String>> fields = Map.of("project_type", List.of((String) p.get("type")),
                    "versions", gameVersions(p), "categories", categories(p));
            // Facets: the outer list is AND, each inner list is OR of "field:value"
            for (Object group : facets) {
                boolean any = false;
                for (String f : strings(group)) {
                    int c = f.indexOf(':');
                    any |= c > 0 && fields.getOrDefault(f.substring(0, c), List.of()).contains(f.substring(c + 1));
                }
                match &= any;
            }
            if (!match) continue;
            // Hits carry only these five fields. Real search hits also include slug, project_type,
            // author, downloads and more.
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("project_id", p.get("id"));
            hit.put("title", p.get("title"));
            hit.put("description", p.get("description"));
            hit.put("categories", categories(p));
            hit.put("versions", gameVersions(p));
            hits.add(hit);
        }
        return Map.of("hits", hits.subList(0, Math.min(limit, hits.size())));
    }

    private static void cdn(HttpExchange ex) throws IOException {
        // /data/<project>/versions/<version>/<file name>
        String[] p = ex.getRequestURI().getPath().split("/");
        Map<String, Object> project = p.length == 6 && p[1].equals("data") && p[3].equals("versions") ? project(p[2]) : null;
        Map<String, Object> version = project == null ? null : versions(project).stream()
                .filter(v -> v.get("id").equals(p[4])).findFirst().orElse(null);
        if (version == null || !p[5].equals(fileName(project, version))) {
            Http.send(ex, 404, "text/plain", "Not Found".getBytes());
            return;
        }
        Http.send(ex, 200, "application/java-archive", file(project, version));
    }

    private static Map<String, Object> versionJson(Map<String, Object> project, Map<String, Object> v) {
        // Version objects here hold only loaders and a files list with url and primary. The real
        // API also returns id, version_number, game_versions and dependencies, and gives each file
        // its hashes, filename and size.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("loaders", v.get("loaders"));
        out.put("files", List.of(Map.of("url", url(project, v), "primary", true)));
        return out;
    }

    /** The file of a version, built once: same bytes (and hashes) on every request. */
    @SuppressWarnings("unchecked")
    private static synchronized byte[] file(Map<String, Object> project, Map<String, Object> v) {
        byte[] cached = files.get((String) v.get("id"));
        if (cached != null) return cached;
        Map<String, String> entries = new LinkedHashMap<>();
        String type = (String) project.get("type");
        switch (type) {
            case "mod" -> {
                Map<String, Object> mod = new LinkedHashMap<>();
                mod.put("schemaVersion", 1);
                mod.put("id", project.get("modId"));
                mod.put("version", v.get("number"));
                mod.put("name", project.get("title"));
                mod.put("description", project.get("description"));
                mod.put("depends", v.get("depends") == null ? Map.of() : v.get("depends"));
                entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n");
                entries.put("fabric.mod.json", Json.write(mod));
            }
            case "shader" -> entries.put("shaders/final.fsh", "#version 120\n// " + project.get("title") + "\nvoid main() {}\n");
            case "modpack" -> {
                List<Object> packFiles = new ArrayList<>();
                for (String id : strings(v.get("includes"))) {
                    for (Map<String, Object> p : projects) {
                        for (Map<String, Object> iv : versions(p)) {
                            if (!iv.get("id").equals(id)) continue;
                            packFiles.add(Map.of("path", "mods/" + fileName(p, iv), "downloads", List.of(url(p, iv))));
                        }
                    }
                }
                // The index holds only files with path and downloads. The real .mrpack index also
                // needs formatVersion, game, versionId, name and dependencies, and gives each file
                // hashes and fileSize.
                entries.put("modrinth.index.json", Json.write(Map.of("files", packFiles)));
                entries.put("overrides/config/" + project.get("slug") + ".txt", "pack=" + project.get("title") + "\n");
            }
            default -> entries.put("pack.mcmeta", "{\"pack\":{\"pack_format\":15,\"description\":" + Http.q((String) project.get("description")) + "}}");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(1700000000000L);
                zip.putNextEntry(ze);
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put((String) v.get("id"), bytes.toByteArray());
        return files.get((String) v.get("id"));
    }

    private static String fileName(Map<String, Object> project, Map<String, Object> v) {
        String ext = switch ((String) project.get("type")) {
            case "mod" -> "jar";
            case "modpack" -> "mrpack";
            default -> "zip";
        };
        return project.get("slug") + "-" + v.get("number") + "." + ext;
    }

    private static String url(Map<String, Object> project, Map<String, Object> v) {
        return CDN + project.get("id") + "/versions/" + v.get("id") + "/" + fileName(project, v);
    }

    private static Map<String, Object> project(String idOrSlug) {
        return projects.stream().filter(p -> idOrSlug.equals(p.get("id")) || idOrSlug.equals(p.get("slug")))
                .findFirst().orElse(null);
    }

    /** Versions newest first, as the real API lists them. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> versions(Map<String, Object> project) {
        List<Map<String, Object>> vs = new ArrayList<>((List<Map<String, Object>>) project.get("versions"));
        vs.sort(Comparator.comparing((Map<String, Object> v) -> (String) v.get("date")).reversed());
        return vs;
    }

    /** Every game version of the project's versions, oldest first. */
    private static List<String> gameVersions(Map<String, Object> project) {
        TreeSet<String> all = new TreeSet<>(ModCatalogHosts::compareVersions);
        for (Map<String, Object> v : versions(project)) all.addAll(strings(v.get("game_versions")));
        return new ArrayList<>(all);
    }

    /** Project categories plus the loaders of its versions (the search "categories" facet holds both). */
    private static List<String> categories(Map<String, Object> project) {
        TreeSet<String> all = new TreeSet<>(strings(project.get("categories")));
        for (Map<String, Object> v : versions(project)) all.addAll(strings(v.get("loaders")));
        return new ArrayList<>(all);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object list) {
        return list == null ? List.of() : (List<String>) list;
    }

    /** Minimal JSON reader (objects → Map, arrays → List) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (ws(); s.charAt(i) != '}'; ws()) {
                    String k = (String) value();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (ws(); s.charAt(i) != ']'; ws()) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return switch (t) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> t.contains(".") ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
            };
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(Http.q(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List<?> l) {
                StringBuilder b = new StringBuilder("[");
                for (Object e : l) b.append(b.length() > 1 ? "," : "").append(write(e));
                return b.append(']').toString();
            }
            return o instanceof String str ? Http.q(str) : String.valueOf(o);
        }
    }
}
