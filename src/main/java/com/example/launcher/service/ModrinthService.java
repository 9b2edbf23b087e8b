/*
 * Uses the Modrinth v2 HTTP API to search projects, choose a version file for a game version and
 * loader, and download that file into a per-build folder chosen by content type. Every download
 * into a folder is followed by record, which rewrites that folder's .installed.json, a map from
 * file name to project id and title. listInstalledMods and deleteMod read and update the same map
 * for the mods folder. Modpacks take a separate path: the .mrpack goes to a temp file, its
 * overrides are copied out, and its index's files are downloaded, each into the folder for its
 * type. Non-200 statuses and interrupted requests surface as IOException.
 */
package com.example.launcher.service;

import com.example.launcher.model.ModInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Каталог Modrinth (API v2): поиск модов, шейдеров, ресурспаков, датапаков и модпаков,
 * выбор подходящей версии и установка файлов в папки сборки
 * ({@code mods/<сборка>}, {@code resourcepacks/<сборка>}, {@code .bl_shaderpacks/<сборка>},
 * {@code datapacks/<сборка>}) с записью в {@code .installed.json} каждой папки.
 */
public class ModrinthService {
    private static final String API = "https://api.modrinth.com/v2";
    private static final String META_FILE = ".installed.json";
    /** Загрузчики модов; у ресурспаков, шейдеров и датапаков в Modrinth свои «загрузчики». */
    private static final Set<String> MOD_LOADERS = Set.of("forge", "fabric", "neoforge", "quilt");
    /**
     * Takes the project id from a download path like .../data/<id>/versions/..., so files from a
     * modpack can be recorded with their project.
     */
    private static final Pattern CDN_PROJECT = Pattern.compile("/data/([^/]+)/versions/");

    /** Запись о файле, установленном из каталога. */
    public static class InstalledMeta {
        /**
         * Stored by Gson as one value of the .installed.json map; either field may be null.
         */
        public String projectId, title;
    }

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path gameDir;

    public ModrinthService(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Поиск проектов типа contentType (mod, shader, resourcepack, datapack, modpack);
     * null в gameVersion/loader — без фильтра.
     */
    public List<ModInfo> search(String query, String gameVersion, String loader, String contentType, int limit) throws IOException {
        // Each non-blank filter becomes its own one-element group, and null or blank arguments add
        // nothing.
        JsonArray facets = new JsonArray();
        addFacet(facets, "project_type", contentType);
        addFacet(facets, "versions", gameVersion);
        addFacet(facets, "categories", loader);
        // Example: query "sodium", version "1.20.1", loader "fabric" and type "mod" give facets
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]], URL-encoded. With no
        // filters, the facets parameter is omitted.
        String url = API + "/search?query=" + enc(query == null ? "" : query) + "&limit=" + limit
                + (facets.isEmpty() ? "" : "&facets=" + enc(facets.toString()));
        List<ModInfo> result = new ArrayList<>();
        for (JsonElement e : getJson(url).getAsJsonObject().getAsJsonArray("hits")) {
            JsonObject hit = e.getAsJsonObject();
            List<String> loaders = new ArrayList<>();
            for (JsonElement c : arr(hit, "categories")) {
                // Only loader names are kept from the categories; every other category is dropped.
                if (MOD_LOADERS.contains(c.getAsString())) loaders.add(c.getAsString());
            }
            // Modrinth lists game versions oldest first: the label shows "first–last"
            JsonArray versions = arr(hit, "versions");
            // Example: versions ["1.19","1.20","1.20.1"] give "1.19–1.20.1". A single entry is
            // shown alone, and an empty list gives "".
            String range = versions.isEmpty() ? "" : versions.size() == 1 ? versions.get(0).getAsString()
                    : versions.get(0).getAsString() + "–" + versions.get(versions.size() - 1).getAsString();
            // project_id must be present; title and description may come back as null.
            result.add(new ModInfo(hit.get("project_id").getAsString(), str(hit, "title"), str(hit, "description"),
                    loaders, null, range));
        }
        return result;
    }

    /**
     * URL основного файла самой новой версии проекта для gameVersion и loader или null.
     * Для проектов без загрузчика модов (ресурспаки, шейдеры, датапаки) loader не учитывается.
     */
    public String resolveBestVersion(String projectId, String gameVersion, String loader) throws IOException {
        // The game_versions value is a JSON array literal such as ["1.20.1"], URL-encoded. Without
        // a game version, every version of the project is listed.
        String url = API + "/project/" + enc(projectId) + "/version"
                + (gameVersion == null ? "" : "?game_versions=" + enc("[\"" + gameVersion + "\"]"));
        // Versions come newest first
        for (JsonElement e : getJson(url).getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            List<String> loaders = new ArrayList<>();
            for (JsonElement l : arr(v, "loaders")) loaders.add(l.getAsString());
            // A version fits when no loader is asked for, when it names the loader, or when it
            // names no mod loader at all; the last case lets resource packs, shaders and datapacks
            // through whatever loader is passed.
            boolean fits = loader == null || loaders.contains(loader) || loaders.stream().noneMatch(MOD_LOADERS::contains);
            JsonArray files = arr(v, "files");
            if (!fits || files.isEmpty()) continue;
            // Defaults to the first file and switches to the one flagged primary, if there is one.
            JsonObject file = files.get(0).getAsJsonObject();
            for (JsonElement f : files) {
                if (f.getAsJsonObject().has("primary") && f.getAsJsonObject().get("primary").getAsBoolean()) {
                    file = f.getAsJsonObject();
                    break;
                }
            }
            // Returns at the first fitting version that has files, so later entries are never
            // looked at.
            return file.get("url").getAsString();
        }
        // Null when no version fits or no fitting version has files; downloadContent turns that
        // null into an IOException.
        return null;
    }

    /**
     * Скачивает файл в папку сборки для типа контента и записывает его в {@code .installed.json}.
     * Модпак (.mrpack) раскладывается: файлы из его списка и из overrides попадают
     * в папки сборки по своему типу.
     */
    public void downloadContent(String fileUrl, String buildName, String contentType, String projectId, String title,
                                Consumer<String> log) throws IOException {
        if (fileUrl == null) throw new IOException("нет подходящей версии");
        // Modpacks skip the single-folder path, so no entry is recorded under the pack's own
        // project id.
        if ("modpack".equals(contentType)) {
            installModpack(fileUrl, buildName, log);
            return;
        }
        Path dir = stashDir(contentType, buildName);
        // The saved file keeps the last segment of the URL path, percent-decoded.
        String fileName = fileNameOf(fileUrl);
        log.accept("Скачивание " + fileName + "...");
        download(fileUrl, dir.resolve(fileName));
        // Recording happens only after the download returns, so a failed transfer adds no metadata
        // entry.
        record(dir, fileName, projectId, title);
        log.accept("Сохранено: " + fileName);
    }

    public void downloadMod(String fileUrl, String buildName, String projectId, String title, Consumer<String> log) throws IOException {
        downloadContent(fileUrl, buildName, "mod", projectId, title, log);
    }

    /** Файлы модов сборки; название и проект — из {@code .installed.json}, если файл туда записан. */
    public List<ModInfo> listInstalledMods(String buildName) {
        // A missing folder still returns an empty list.
        Path dir = stashDir("mod", buildName);
        Map<String, InstalledMeta> meta = loadInstalledMeta(buildName);
        List<ModInfo> mods = new ArrayList<>();
        if (!Files.isDirectory(dir)) return mods;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting by path gives a stable alphabetical list, and subfolders are skipped.
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = f.getFileName().toString();
                // The metadata file sits beside the mod files and must not be listed as a mod.
                if (name.equals(META_FILE)) continue;
                InstalledMeta m = meta.get(name);
                // Files that have no metadata entry get a null project id and a null title.
                mods.add(new ModInfo(m == null ? null : m.projectId, m == null ? null : m.title, null,
                        new ArrayList<>(), name, null));
            }
        } catch (IOException ignored) {
        }
        return mods;
    }

    /** Записи {@code .installed.json} папки модов сборки: имя файла → проект. */
    public Map<String, InstalledMeta> loadInstalledMeta(String buildName) {
        // Reads only the mods folder; other content types keep their own .installed.json, which
        // this does not read.
        return readMeta(stashDir("mod", buildName));
    }

    /** Удаляет файл мода из сборки и его запись в {@code .installed.json}. */
    public void deleteMod(String buildName, ModInfo mod) throws IOException {
        Path dir = stashDir("mod", buildName);
        // A missing file is tolerated. The metadata is rewritten only if it held an entry, so an
        // untracked file leaves .installed.json unchanged.
        Files.deleteIfExists(dir.resolve(mod.getFileName()));
        Map<String, InstalledMeta> meta = readMeta(dir);
        if (meta.remove(mod.getFileName()) != null) writeMeta(dir, meta);
    }

    private void installModpack(String fileUrl, String buildName, Consumer<String> log) throws IOException {
        // The finally block deletes this temp archive whether the install succeeds or fails.
        Path pack = Files.createTempFile("modpack", ".mrpack");
        try {
            log.accept("Скачивание модпака " + fileNameOf(fileUrl) + "...");
            download(fileUrl, pack);
            JsonObject index = null;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(pack))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // The index may appear anywhere in the archive. It is used only after the
                    // loop, so overrides are copied in the same single pass.
                    if (e.getName().equals("modrinth.index.json")) {
                        index = JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    } else if (e.getName().startsWith("overrides/") && !e.isDirectory()) {
                        // Stripping the prefix makes "overrides/mods/x.jar" map exactly like the
                        // index path "mods/x.jar".
                        Path target = packTarget(e.getName().substring("overrides/".length()), buildName);
                        if (target == null) continue;
                        // Copies only the current entry's bytes; overrides are not added to
                        // .installed.json.
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                        log.accept("Сохранено: " + target.getFileName());
                    }
                }
            }
            // Checked after the pass, so overrides already copied stay in place when the index is
            // missing.
            if (index == null) throw new IOException("в модпаке нет modrinth.index.json");
            for (JsonElement e : arr(index, "files")) {
                JsonObject f = e.getAsJsonObject();
                Path target = packTarget(f.get("path").getAsString(), buildName);
                JsonArray urls = arr(f, "downloads");
                // Entries outside the four content folders, or with no download URLs, are skipped,
                // and only the first URL is tried.
                if (target == null || urls.isEmpty()) continue;
                String url = urls.get(0).getAsString();
                log.accept("Скачивание " + target.getFileName() + "...");
                download(url, target);
                Matcher m = CDN_PROJECT.matcher(url);
                // The title stays null, and the project id is also null when the URL does not
                // match the CDN pattern.
                record(target.getParent(), target.getFileName().toString(), m.find() ? m.group(1) : null, null);
            }
        } finally {
            Files.deleteIfExists(pack);
        }
    }

    /** Путь файла модпака ("mods/x.jar", "shaderpacks/y.zip") → файл в папке сборки; null для прочего (config и т.п.). */
    private Path packTarget(String path, String buildName) throws IOException {
        // Only paths of exactly two segments are accepted: "mods/x.jar" passes, while
        // "config/a/b.toml" or "x.jar" give null.
        String[] parts = path.split("/");
        if (parts.length != 2) return null;
        String type = switch (parts[0]) {
            case "mods" -> "mod";
            case "resourcepacks" -> "resourcepack";
            case "shaderpacks" -> "shader";
            case "datapacks" -> "datapack";
            default -> null;
        };
        if (type == null) return null;
        Path dir = stashDir(type, buildName);
        // Created here because callers write straight to the returned path.
        Files.createDirectories(dir);
        return dir.resolve(parts[1]);
    }

    private Path stashDir(String contentType, String buildName) {
        // A null type counts as mod, and any type not listed below, "mod" included, also lands in
        // mods.
        String root = switch (contentType == null ? "mod" : contentType) {
            case "resourcepack" -> "resourcepacks";
            // Shaders go to .bl_shaderpacks rather than shaderpacks, and packTarget sends a
            // modpack's shaderpacks entries here too.
            case "shader" -> ".bl_shaderpacks";
            case "datapack" -> "datapacks";
            default -> "mods";
        };
        return gameDir.resolve(root).resolve(buildName);
    }

    private void download(String url, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).GET().build();
        try {
            // The body is streamed. The status check sits inside try-with-resources, so the stream
            // is closed even on an error status.
            HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = resp.body()) {
                if (resp.statusCode() != 200) throw new IOException("HTTP " + resp.statusCode() + ": " + url);
                // REPLACE_EXISTING lets a reinstall overwrite a file of the same name.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so callers that check
            // it still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("загрузка прервана", e);
        }
    }

    private JsonElement getJson(String url) throws IOException {
        // Any non-200 reply becomes an IOException that carries the status code.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json").GET().build();
        try {
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) throw new IOException("Modrinth: HTTP " + resp.statusCode());
            return JsonParser.parseString(resp.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("запрос прерван", e);
        }
    }

    private void record(Path dir, String fileName, String projectId, String title) throws IOException {
        // Reads, changes and rewrites the whole map, so an existing entry for the same file name
        // is replaced.
        Map<String, InstalledMeta> meta = readMeta(dir);
        InstalledMeta m = new InstalledMeta();
        m.projectId = projectId;
        m.title = title;
        meta.put(fileName, m);
        writeMeta(dir, meta);
    }

    private Map<String, InstalledMeta> readMeta(Path dir) {
        Path file = dir.resolve(META_FILE);
        try {
            // A missing, empty or unparsable file gives an empty LinkedHashMap, which keeps
            // insertion order when written back.
            Map<String, InstalledMeta> meta = Files.exists(file)
                    ? gson.fromJson(Files.readString(file), new TypeToken<LinkedHashMap<String, InstalledMeta>>() { }.getType())
                    : null;
            return meta != null ? meta : new LinkedHashMap<>();
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private void writeMeta(Path dir, Map<String, InstalledMeta> meta) throws IOException {
        Files.createDirectories(dir);
        // Rewrites the whole file, pretty-printed.
        Files.writeString(dir.resolve(META_FILE), gson.toJson(meta));
    }

    private static void addFacet(JsonArray facets, String name, String value) {
        if (value == null || value.isBlank()) return;
        JsonArray group = new JsonArray();
        group.add(name + ":" + value);
        facets.add(group);
    }

    private static JsonArray arr(JsonObject o, String key) {
        // A missing or non-array key reads as an empty array, so loops over optional fields just
        // do nothing.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        // A JSON null and a missing key both read as Java null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String fileNameOf(String url) {
        // Example: a path ending in "Sodium%20Fabric.jar" gives "Sodium Fabric.jar"; URLDecoder
        // also turns '+' into a space.
        String path = URI.create(url).getRawPath();
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        // Form encoding turns spaces into '+', which the query string reads as spaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
