/*
 * Downloads and manages game installations under one root folder. It queries online metadata for
 * game and mod-loader versions, then fetches a version's JSON, client jar, libraries and assets
 * into the versions, libraries and assets subfolders. downloadVersion runs the full install in a
 * fixed order and reads the version JSON back from disk to find everything else, while
 * repairVersion re-runs only the library and asset steps. Every file fetch goes through
 * downloadFile, which skips files that already exist, so repeated installs and repairs only fill
 * gaps. Libraries and assets are fetched in parallel on short-lived fixed pools that share one
 * HttpClient, and isVersionFullyInstalled, deleteVersion and getRequiredJavaMajorVersion read the
 * same on-disk layout back.
 */
package com.example.launcher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VersionDownloadService {
    /**
     * Game version manifest listing every version id with its type and the URL of its per-version
     * JSON; getAvailableVersions and getVersionManifestUrl fetch it afresh on each call.
     */
    private static final String VERSION_MANIFEST = "https://launchermeta.mojang.com/mc/game/version_manifest.json";
    /**
     * Base of the Fabric metadata API; "loader/<game>" and "loader/<game>/<loader>/profile/json"
     * are appended to it.
     */
    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/";
    /**
     * Size of each fixed pool; every library or asset batch creates its own pool and shuts it down
     * when the batch ends.
     */
    private static final int DOWNLOAD_THREADS = 16;
    /**
     * Total attempts per file in downloadFileWithRetries, not extra attempts after the first: 3
     * means at most three requests with two pauses between them.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Serves as the connect timeout, as the per-request timeout on most requests, and, multiplied
     * by four, as the wait per future in the parallel downloads.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);
    /**
     * One client serves every request, including those sent concurrently from the download pools;
     * no redirect policy is set, so the default of not following redirects applies and a 3xx reply
     * fails the status checks.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .build();
    private final Path versionsDir;
    private final Path librariesDir;
    private final Path assetsDir;
    private final Path gameDir;
    /**
     * Only derives the three subfolder paths; nothing is created on disk until a download needs
     * it.
     */
    public VersionDownloadService(Path gameDir) {
        this.gameDir = gameDir;
        this.versionsDir = gameDir.resolve("versions");
        this.librariesDir = gameDir.resolve("libraries");
        this.assetsDir = gameDir.resolve("assets");
    }
    /**
     * Receives human-readable status text; during asset downloads it is invoked from pool threads,
     * so implementations must tolerate concurrent calls.
     */
    public interface ProgressCallback {
        void onProgress(String message);
    }

    /**
     * Default for the overloads that take no callback, so downloadVersion can call onProgress
     * without a null check.
     */
    private static final ProgressCallback NO_OP = msg -> {
    };
    public List<String> getAvailableVersions() throws IOException, InterruptedException {
        return getAvailableVersions(false);
    }
    /**
     * Keeps manifest order. Entries of type "release" are always kept, "snapshot" entries only
     * when includeSnapshots is true, and every other type is dropped. A non-200 reply throws
     * instead of returning an empty list.
     */
    public List<String> getAvailableVersions(boolean includeSnapshots) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(VERSION_MANIFEST))
                .GET()
                .build();
        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() != 200) {
            throw new IOException("Failed to fetch version manifest: " + resp.statusCode());
        }

        JsonObject manifest = JsonParser.parseString(resp.body()).getAsJsonObject();
        return manifest.getAsJsonArray("versions").asList().stream()
                .map(e -> e.getAsJsonObject())
                .filter(v -> {
                    String type = v.get("type").getAsString();
                    return "release".equals(type) || (includeSnapshots && "snapshot".equals(type));
                })
                .map(v -> v.get("id").getAsString())
                .collect(Collectors.toList());
    }
    /**
     * Filters the Forge Maven version list for entries shaped "<mcVersion>-<forge>" and returns
     * only the part after the dash.
     */
    public List<String> getForgeVersions(String mcVersion) throws IOException, InterruptedException {
        try {
            var req = HttpRequest.newBuilder()
                    .uri(URI.create("https://maven.minecraftforge.net/api/maven/versions/releases/net/minecraftforge/forge"))
                    .timeout(HTTP_TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                return Collections.emptyList();
            }
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            JsonArray versions = json.getAsJsonArray("versions");
            List<String> forgeVersions = new ArrayList<>();
            for (var v : versions.asList()) {
                String version = v.getAsString();
                // The dash must directly follow the game version, so for "1.20.1" the entry
                // "1.20.1-47.2.0" yields "47.2.0" while "1.20.10-..." is skipped.
                if (version.startsWith(mcVersion + "-")) {
                    forgeVersions.add(version.substring(mcVersion.length() + 1));
                }
            }
            // Reverses the API's order so its last entry comes first; no other sorting is applied.
            Collections.reverse(forgeVersions);
            return forgeVersions;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
    /**
     * Returns at most the first 20 loader versions, in the order the Fabric meta API lists them
     * for the game version; any network, status or parsing failure gives an empty list.
     */
    public List<String> getFabricVersions(String gameVersion) throws IOException, InterruptedException {
        try {
            String url = FABRIC_META + "loader/" + gameVersion;
            HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                return Collections.emptyList();
            }
            JsonArray array = JsonParser.parseString(resp.body()).getAsJsonArray();
            return array.asList().stream()
                    .map(e -> e.getAsJsonObject().get("loader").getAsJsonObject().get("version").getAsString())
                    .limit(20)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
    /**
     * Turns the game version into NeoForge numbering prefixes, filters the full NeoForge release
     * list by them, and sorts the matches newest first; any error gives an empty list.
     */
    public List<String> getNeoForgeVersions(String gameVersion) throws IOException, InterruptedException {
        try {
            // "1.X.Y" maps to NeoForge prefixes "X.Y", "X.(Y-1)", ..., "X.0", and "1.X" to "X.0"
            List<String> prefixes = new ArrayList<>();
            if (gameVersion.startsWith("1.")) {
                String[] parts = gameVersion.split("\\.");
                if (parts.length < 2) return Collections.emptyList();
                // A part that is not a plain number, as in "1.20-pre1", throws
                // NumberFormatException, which the outer catch turns into an empty list; a bare
                // "1." splits into a single part and is rejected just above.
                int major = Integer.parseInt(parts[1]);
                int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                for (int p = patch; p >= 0; p--) {
                    prefixes.add(major + "." + p);
                }
            } else {
                // Game versions not starting with "1." are used whole as the only prefix.
                prefixes.add(gameVersion);
            }
            List<String> apiVersions = new ArrayList<>();
            var req = HttpRequest.newBuilder()
                    .uri(URI.create("https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge"))
                    .timeout(HTTP_TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-200 reply leaves apiVersions empty, so the result is an empty list rather than
            // an exception.
            if (resp.statusCode() == 200) {
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                JsonArray versions = json.getAsJsonArray("versions");
                for (var v : versions.asList()) {
                    apiVersions.add(v.getAsString());
                }
            }
            List<String> result = new ArrayList<>();
            for (String version : apiVersions) {
                for (String prefix : prefixes) {
                    // Requiring "." or "-" after the prefix keeps "20.4" from matching "20.40.1";
                    // break stops at the first matching prefix so each version is considered once.
                    if (version.startsWith(prefix + ".") || version.startsWith(prefix + "-")) {
                        if (!result.contains(version)) {
                            result.add(version);
                        }
                        break;
                    }
                }
            }
            // Newest first
            result.sort((a, b) -> {
                // Compares dot-separated parts descending, numerically on the text before any "-":
                // "20.4.190" sorts before "20.4.80-beta" because 190 > 80. A non-numeric part
                // falls back to reverse string order, and when all shared parts tie the version
                // with more parts comes first.
                String[] aParts = a.split("\\.");
                String[] bParts = b.split("\\.");
                int len = Math.min(aParts.length, bParts.length);
                for (int i = 0; i < len; i++) {
                    try {
                        int aVal = Integer.parseInt(aParts[i].split("-")[0]);
                        int bVal = Integer.parseInt(bParts[i].split("-")[0]);
                        if (aVal != bVal) return Integer.compare(bVal, aVal);
                    } catch (NumberFormatException e) {
                        int cmp = bParts[i].compareTo(aParts[i]);
                        if (cmp != 0) return cmp;
                    }
                }
                return Integer.compare(bParts.length, aParts.length);
            });
            return result;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
    /**
     * Scrapes the OptiFine downloads page for file names "OptiFine_<mcVersion>_<edition>.jar" and
     * returns each distinct edition in page order. Unlike the other lookups, network errors
     * propagate; only a non-200 reply gives an empty list.
     */
    public List<String> getOptiFineVersions(String mcVersion) throws IOException, InterruptedException {
        var req = HttpRequest.newBuilder()
                .uri(URI.create("https://optifine.net/downloads"))
                .header("User-Agent", "Mozilla/5.0")
                .timeout(HTTP_TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            return Collections.emptyList();
        }
        String html = resp.body();
        String prefix = "OptiFine_" + mcVersion + "_";
        // Pattern.quote keeps the dots in the game version literal; for
        // "OptiFine_1.20.1_HD_U_I6.jar" group 1 is "HD_U_I6".
        Pattern pattern = Pattern.compile(
                Pattern.quote(prefix) + "([A-Za-z0-9_.]+)\\.jar"
        );
        Matcher matcher = pattern.matcher(html);
        List<String> versions = new ArrayList<>();
        while (matcher.find()) {
            String ver = matcher.group(1);
            // Drops repeats while keeping first-seen order.
            if (!versions.contains(ver)) {
                versions.add(ver);
            }
        }
        return versions;
    }
    /**
     * Pure string building, no network: for "1.20.1" and "47.2.0" the path ends
     * ".../forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar".
     */
    public String getForgeInstallerUrl(String mcVersion, String forgeVersion) {
        return "https://maven.minecraftforge.net/net/minecraftforge/forge/" +
                mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + "-installer.jar";
    }
    /**
     * For "20.4.80-beta" the path ends
     * ".../neoforge/20.4.80-beta/neoforge-20.4.80-beta-installer.jar".
     */
    public String getNeoForgeInstallerUrl(String mcVersion, String neoForgeVersion) {
        return "https://maven.neoforged.net/releases/net/neoforged/neoforge/" +
                neoForgeVersion + "/neoforge-" + neoForgeVersion + "-installer.jar";
    }
    /**
     * Returns the folder name under gameRoot/versions holding an installed NeoForge profile,
     * requiring both the folder and its same-named JSON; returns null when neither candidate
     * exists.
     */
    public String findNeoForgeVersionFolder(Path gameRoot, String neoForgeVersion) {
        Path versionsDir = gameRoot.resolve("versions");
        Path expected = versionsDir.resolve("neoforge-" + neoForgeVersion);
        if (Files.exists(expected) && Files.exists(expected.resolve("neoforge-" + neoForgeVersion + ".json"))) {
            return "neoforge-" + neoForgeVersion;
        }
        // Fallback removes every "-beta", so "20.4.80-beta" is also looked for as
        // "neoforge-20.4.80".
        if (neoForgeVersion.contains("-beta")) {
            String alt = neoForgeVersion.replace("-beta", "");
            Path altPath = versionsDir.resolve("neoforge-" + alt);
            if (Files.exists(altPath) && Files.exists(altPath.resolve("neoforge-" + alt + ".json"))) {
                return "neoforge-" + alt;
            }
        }
        return null;
    }
    /**
     * Direct loader jar in Maven layout, e.g. "0.15.11" gives
     * ".../fabric-loader/0.15.11/fabric-loader-0.15.11.jar".
     */
    public String getFabricLoaderJarUrl(String loaderVersion) {
        return "https://maven.fabricmc.net/net/fabricmc/fabric-loader/" +
                loaderVersion + "/fabric-loader-" + loaderVersion + ".jar";
    }
    public String getFabricInstallerUrl() {
        return "https://maven.fabricmc.net/net/fabricmc/fabric-installer/1.0.0/fabric-installer-1.0.0.jar";
    }
    /**
     * Fetches the profile JSON Fabric meta builds for this game and loader pair; unlike
     * getFabricVersions, a non-200 reply throws with the status in the message.
     */
    public JsonObject getFabricProfileJson(String gameVersion, String loaderVersion) throws IOException, InterruptedException {
        String url = FABRIC_META + "loader/" + gameVersion + "/" + loaderVersion + "/profile/json";
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).timeout(HTTP_TIMEOUT).GET().build();
        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new IOException("Fabric profile not found for " + gameVersion + "/" + loaderVersion + " (HTTP " + resp.statusCode() + ")");
        }
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }
    public void downloadVersion(String versionId) throws IOException, InterruptedException {
        downloadVersion(versionId, NO_OP);
    }
    public void downloadVersion(String versionId, ProgressCallback progress) throws IOException, InterruptedException {
        progress.onProgress("Скачивается: " + versionId + ".json");
        System.out.println("[DOWNLOAD] Fetching version manifest for: " + versionId);
        Path versionDir = versionsDir.resolve(versionId);
        Files.createDirectories(versionDir);
        // Throws IOException if the id is not listed in the manifest, before anything is
        // downloaded.
        String manifestUrl = getVersionManifestUrl(versionId);
        System.out.println("[DOWNLOAD] Manifest URL: " + manifestUrl);
        Path jsonFile = versionDir.resolve(versionId + ".json");
        // downloadFile skips existing files, so a JSON already on disk is kept and read back below
        // instead of being refreshed.
        downloadFile(manifestUrl, jsonFile);
        System.out.println("[DOWNLOAD] Downloaded version.json");
        // Parsing from disk makes the rest work the same whether the JSON was just fetched or
        // already present.
        JsonObject json = JsonParser.parseString(Files.readString(jsonFile)).getAsJsonObject();
        // A JSON without downloads.client ends the install here with a NullPointerException,
        // before the jar is requested.
        String jarUrl = json.getAsJsonObject("downloads").getAsJsonObject("client").get("url").getAsString();
        progress.onProgress("Скачивается: " + versionId + ".jar");
        Path jarFile = versionDir.resolve(versionId + ".jar");
        downloadFile(jarUrl, jarFile);
        System.out.println("[DOWNLOAD] Downloaded client.jar");
        // Runs on every call, also when the jar was already present; its failures are only logged
        // so the install continues.
        try {
            VersionPatcher.patchClientJar(jarFile);
        } catch (Exception e) {
            System.err.println("[VersionPatcher] " + e.getMessage());
        }
        progress.onProgress("Скачивается: библиотеки");
        System.out.println("[DOWNLOAD] Downloading libraries...");
        // Throws if any library fails, which stops the install before the asset step.
        downloadLibraries(json.getAsJsonArray("libraries"));
        progress.onProgress("Библиотеки скачаны");
        System.out.println("[DOWNLOAD] Downloaded libraries");
        progress.onProgress("Скачивается: ресурсы");
        System.out.println("[DOWNLOAD] Downloading assets...");
        // The asset index id also names the cached index file under assets/indexes.
        downloadAssets(json.getAsJsonObject("assetIndex").get("url").getAsString(),
                json.getAsJsonObject("assetIndex").get("id").getAsString(), progress);
        progress.onProgress("Ресурсы скачаны");
        System.out.println("[DOWNLOAD] Assets downloaded");
    }
    /**
     * Reads downloads.server from the local version JSON, fetching that JSON first when it is
     * missing; returns null when there is no downloads object or no server entry, which
     * downloadServerJar turns into an IOException.
     */
    public String getServerJarUrl(String versionId) throws IOException, InterruptedException {
        Path jsonFile = versionsDir.resolve(versionId).resolve(versionId + ".json");
        if (!Files.exists(jsonFile)) {
            Files.createDirectories(jsonFile.getParent());
            downloadFile(getVersionManifestUrl(versionId), jsonFile);
        }
        JsonObject downloads = JsonParser.parseString(Files.readString(jsonFile))
                .getAsJsonObject()
                .getAsJsonObject("downloads");
        if (downloads == null || !downloads.has("server")) {
            return null;
        }
        return downloads.getAsJsonObject("server").get("url").getAsString();
    }
    /**
     * An existing destination file is left untouched because downloadFile returns early.
     */
    public void downloadServerJar(String versionId, Path destination) throws IOException, InterruptedException {
        String url = getServerJarUrl(versionId);
        if (url == null) {
            throw new IOException("Mojang doesn't publish a dedicated server for " + versionId);
        }
        downloadFile(url, destination);
    }
    /**
     * Falls back to the version id itself when the JSON is missing or has no assetIndex;
     * isVersionFullyInstalled uses the result to locate the cached index file.
     */
    public String getAssetIndexId(String versionId) throws IOException {
        Path jsonFile = versionsDir.resolve(versionId).resolve(versionId + ".json");
        if (!Files.exists(jsonFile)) {
            return versionId;
        }
        JsonObject json = JsonParser.parseString(Files.readString(jsonFile)).getAsJsonObject();
        if (json.has("assetIndex")) {
            return json.getAsJsonObject("assetIndex").get("id").getAsString();
        }
        return versionId;
    }
    /**
     * Fetches the whole manifest on each call and scans it linearly for an exact id match; the
     * entry's url points to the per-version JSON.
     */
    private String getVersionManifestUrl(String versionId) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(VERSION_MANIFEST))
                .GET()
                .build();
        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        JsonObject manifest = JsonParser.parseString(resp.body()).getAsJsonObject();
        for (var v : manifest.getAsJsonArray("versions")) {
            JsonObject vObj = v.getAsJsonObject();
            if (vObj.get("id").getAsString().equals(versionId)) {
                return vObj.get("url").getAsString();
            }
        }
        throw new IOException("Version not found: " + versionId);
    }

    /**
     * One pending library file: its source URL and a target path already checked to lie inside
     * librariesDir.
     */
    private record LibraryDownload(String url, Path dest) {
    }

    /**
     * Collects only files not yet on disk, then downloads them in parallel; it throws if any
     * failed or timed out, so a normal return means every collected file was written.
     */
    private void downloadLibraries(JsonArray libs) throws IOException, InterruptedException {
        String nativeClassifier = getNativeClassifier();

        List<LibraryDownload> downloads = new ArrayList<>();

        for (var libEl : libs.asList()) {
            JsonObject lib = libEl.getAsJsonObject();
            // Libraries without a downloads object are skipped, so nothing is fetched for them.
            if (!lib.has("downloads")) continue;
            JsonObject downloadsObj = lib.getAsJsonObject("downloads");

            if (downloadsObj.has("artifact")) {
                JsonObject artifact = downloadsObj.getAsJsonObject("artifact");
                String libPath = artifact.get("path").getAsString();
                String libUrl = artifact.get("url").getAsString();
                // A path escaping librariesDir, such as "../x.jar", throws here and aborts the
                // whole call before any download starts.
                Path libFile = requireInside(librariesDir, librariesDir.resolve(libPath));

                if (!Files.exists(libFile)) {
                    downloads.add(new LibraryDownload(libUrl, libFile));
                }
            }

            if (downloadsObj.has("classifiers")) {
                JsonObject classifiers = downloadsObj.getAsJsonObject("classifiers");
                // Tries the current classifier first, then its "osx" spelling, so "natives-macos"
                // falls back to "natives-osx"; for Windows and Linux keys the replace changes
                // nothing.
                String classifier = classifiers.has(nativeClassifier) ? nativeClassifier : nativeClassifier.replace("macos", "osx");
                if (classifiers.has(classifier)) {
                    JsonObject nativeLib = classifiers.getAsJsonObject(classifier);
                    String libPath = nativeLib.get("path").getAsString();
                    String libUrl = nativeLib.get("url").getAsString();
                    Path libFile = requireInside(librariesDir, librariesDir.resolve(libPath));

                    if (!Files.exists(libFile)) {
                        downloads.add(new LibraryDownload(libUrl, libFile));
                    }
                }
            }
        }

        // Nothing missing means no pool is created.
        if (downloads.isEmpty()) return;

        System.out.println("[LIBRARIES] Downloading " + downloads.size() + " libraries with " + DOWNLOAD_THREADS + " threads...");

        ExecutorService executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger failed = new AtomicInteger(0);

        for (var item : downloads) {
            // Each task makes its own parent folders and counts its failure instead of throwing,
            // so one bad library doesn't stop the rest.
            futures.add(executor.submit(() -> {
                try {
                    Files.createDirectories(item.dest().getParent());
                    downloadFileWithRetries(item.url(), item.dest(), MAX_RETRIES);
                } catch (Exception e) {
                    System.out.println("[LIBRARIES] Failed: " + item.url() + " - " + e.getMessage());
                    failed.incrementAndGet();
                }
            }));
        }

        // Each future gets up to 120 seconds (30 s × 4), counted from when its own wait begins, so
        // the whole loop can take longer than that.
        Duration totalTimeout = HTTP_TIMEOUT.multipliedBy(4);
        for (var f : futures) {
            try {
                f.get(totalTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (ExecutionException ee) {
            } catch (TimeoutException te) {
                // A task that outlasts its wait is interrupted and counted as failed.
                f.cancel(true);
                failed.incrementAndGet();
            }
        }

        executor.shutdown();
        // One failure among any number of libraries makes the call throw; files that did download
        // stay on disk and are skipped on the next run.
        if (failed.get() > 0) throw new IOException("Some libraries failed to download");
        System.out.println("[LIBRARIES] Downloaded.");
    }
    /**
     * Makes both paths absolute and normalized, then compares by path components, so
     * "/g/libraries2/x" is not inside "/g/libraries" although the strings share a prefix. Returns
     * the path as given, not the normalized form.
     */
    private static Path requireInside(Path base, Path path) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(normalizedBase)) {
            throw new IOException("Path outside of " + base + ": " + path);
        }
        return path;
    }

    /**
     * Maps os.name to the classifier key in library metadata; "win" is tested first, and anything
     * matching neither "win" nor "mac" is treated as Linux.
     */
    private static String getNativeClassifier() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "natives-windows";
        if (os.contains("mac")) return "natives-macos";
        return "natives-linux";
    }

    /**
     * Same flow as downloadLibraries but for asset objects, and failures are reported rather than
     * thrown: the index is fetched once and reused, then every object not on disk is downloaded in
     * parallel.
     */
    private void downloadAssets(String indexUrl, String indexId, ProgressCallback progress) throws IOException, InterruptedException {
        Path indexesDir = assetsDir.resolve("indexes");
        Files.createDirectories(indexesDir);

        // The index id becomes a file name, so it is checked to stay inside indexes; an id like
        // "../x" throws.
        Path indexFile = requireInside(indexesDir, indexesDir.resolve(indexId + ".json"));
        // An index already on disk is used as is, whatever indexUrl currently serves.
        if (!Files.exists(indexFile)) {
            downloadFile(indexUrl, indexFile);
        }

        JsonObject indexJson = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject();
        JsonObject objects = indexJson.getAsJsonObject("objects");

        List<AssetEntry> downloads = new ArrayList<>();
        for (String key : objects.keySet()) {
            JsonObject obj = objects.getAsJsonObject(key);
            String hash = obj.get("hash").getAsString();
            // Objects are stored by content hash under a folder named after its first two
            // characters, on the server and locally: hash "ab12..." maps to objects/ab/ab12....
            String objectUrl = "https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash;
            Path objectFile = requireInside(assetsDir.resolve("objects"),
                    assetsDir.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash));

            if (!Files.exists(objectFile)) {
                // Folders are created while scanning, so worker tasks only write files.
                Files.createDirectories(objectFile.getParent());
                downloads.add(new AssetEntry(hash, objectUrl, objectFile));
            }
        }

        if (downloads.isEmpty()) {
            System.out.println("[ASSETS] All assets already downloaded.");
            return;
        }

        // Fixed before submission and captured by every task for the last-progress check.
        int total = downloads.size();
        AtomicInteger completed = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);

        ExecutorService executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);

        System.out.println("[ASSETS] Downloading " + total + " assets with " + DOWNLOAD_THREADS + " threads...");

        List<Future<?>> futures = new ArrayList<>();
        for (var asset : downloads) {
            futures.add(executor.submit(() -> {
                try {
                    downloadFileWithRetries(asset.url(), asset.dest(), MAX_RETRIES);
                } catch (Exception e) {
                    failed.incrementAndGet();
                }

                // Counts each finished task, failed or not, so progress reaches total once all
                // tasks have run.
                int done = completed.incrementAndGet();
                // Reports on every 100th completion and on the last; with 250 objects that is at
                // 100, 200 and 250. The callback runs on a pool thread.
                if (done % 100 == 0 || done == total) {
                    System.out.println("[ASSETS] Progress: " + done + "/" + total + " (failed: " + failed.get() + ")");
                    progress.onProgress("Скачивается: ресурсы " + done + "/" + total + (failed.get() > 0 ? " (ошибок: " + failed.get() + ")" : ""));
                }
            }));
        }

        // Same per-future wait as for libraries; timeouts add to the failed count used in the
        // summary below.
        Duration totalTimeout = HTTP_TIMEOUT.multipliedBy(4);
        for (var f : futures) {
            try {
                f.get(totalTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (ExecutionException ee) {
            } catch (TimeoutException te) {
                f.cancel(true);
                failed.incrementAndGet();
            }
        }

        executor.shutdown();

        // Failures end in log lines only; the method returns normally.
        System.out.println("[ASSETS] Downloaded " + (total - failed.get()) + "/" + total + " assets.");
        if (failed.get() > 0) {
            System.out.println("[ASSETS] Warning: " + failed.get() + " assets failed to download (non-critical).");
        }
    }

    /**
     * Only IOException triggers another attempt, after pauses of 500 ms, then 1000 ms; with
     * retries 3 the third failure is rethrown. InterruptedException from the request or the pause
     * propagates at once, and retries of zero or less makes no request and returns normally.
     */
    private void downloadFileWithRetries(String url, Path dest, int retries) throws IOException, InterruptedException {
        int attempt = 0;
        while (attempt < retries) {
            try {
                downloadFile(url, dest);
                return;
            } catch (IOException e) {
                if (attempt >= retries - 1) throw e;
                Thread.sleep(500L * (attempt + 1));
                attempt++;
            }
        }
    }

    /**
     * Does nothing when dest exists, whatever its size or content, which is what keeps repeat
     * installs and repairs incremental. Otherwise the whole body is buffered in memory and written
     * only after a 200 reply, so a rejected request writes nothing.
     */
    public void downloadFile(String url, Path dest) throws IOException, InterruptedException {
        if (Files.exists(dest)) {
            return;
        }

        Path parent = dest.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        } else {
            // A bare file name has no parent, so the current working folder is ensured instead.
            Files.createDirectories(Path.of("."));
        }

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(HTTP_TIMEOUT)
                .GET()
                .build();

        HttpResponse<byte[]> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() != 200) {
            throw new IOException("Failed to download: " + url + " (status: " + resp.statusCode() + ")");
        }

        Files.write(dest, resp.body(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }
    /**
     * Checks only for the client jar; isVersionFullyInstalled adds the asset and library checks.
     */
    public boolean isVersionInstalled(String versionId) {
        return Files.exists(versionsDir.resolve(versionId).resolve(versionId + ".jar"));
    }
    /**
     * True when the jar exists, a sample of objects from the cached asset index is present, and
     * every library and native file named by the version JSON and its inheritsFrom parents exists.
     * A missing index or version JSON skips that check rather than failing it; an IOException
     * while reading gives false.
     */
    public boolean isVersionFullyInstalled(String versionId) {
        if (!isVersionInstalled(versionId)) {
            return false;
        }

        try {
            String assetIndexId = getAssetIndexId(versionId);
            Path assetIndexFile = assetsDir.resolve("indexes").resolve(assetIndexId + ".json");

            if (Files.exists(assetIndexFile)) {
                JsonObject indexJson = JsonParser.parseString(Files.readString(assetIndexFile)).getAsJsonObject();
                if (indexJson.has("objects")) {
                    JsonObject objects = indexJson.getAsJsonObject("objects");
                    int total = objects.size();
                    if (total > 0) {
                        // Check an evenly spread sample of up to 25 objects instead of all of them
                        int sampleSize = Math.min(total, 25);
                        List<String> keys = new ArrayList<>(objects.keySet());

                        Path objectsDir = assetsDir.resolve("objects");
                        for (int i = 0; i < sampleSize; i++) {
                            // With 1000 objects and 25 samples the indexes are 0, 40, 80, ...,
                            // 960; the long cast keeps i * total from overflowing int.
                            int idx = (int)((long)i * total / sampleSize);
                            String key = keys.get(idx);
                            JsonObject obj = objects.getAsJsonObject(key);
                            // Entries without a hash are skipped, not counted as missing.
                            if (obj == null || !obj.has("hash")) continue;

                            String hash = obj.get("hash").getAsString();
                            String prefix = hash.substring(0, 2);
                            Path objFile = objectsDir.resolve(prefix).resolve(hash);
                            if (!Files.exists(objFile)) {
                                System.out.println("[ASSETS] Missing: " + hash + " -> " + objFile);
                                return false;
                            }
                        }
                    }
                }
            }

            String nativeClassifier = getNativeClassifier();
            Path versionJson = versionsDir.resolve(versionId).resolve(versionId + ".json");
            if (Files.exists(versionJson)) {
                // A fresh set per call, so each check walks the inheritsFrom chain from the start.
                if (!checkNativesInVersion(versionJson, nativeClassifier, new HashSet<>())) {
                    return false;
                }
            }

            return true;

        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Checks both plain artifacts and the current system's native classifier for every library,
     * then recurses into the inheritsFrom parent. A JSON already in visited returns true, which
     * ends cycles such as A inheriting from B inheriting from A; a missing JSON also counts as
     * nothing missing.
     */
    private boolean checkNativesInVersion(Path jsonFile, String nativeClassifier, Set<String> visited) throws IOException {
        String key = jsonFile.toAbsolutePath().normalize().toString();
        if (!visited.add(key)) {
            return true;
        }
        if (!Files.exists(jsonFile)) return true;

        JsonObject json = JsonParser.parseString(Files.readString(jsonFile)).getAsJsonObject();

        if (json.has("libraries")) {
            for (var libEl : json.getAsJsonArray("libraries")) {
                // Non-object entries are skipped instead of failing the cast.
                if (!libEl.isJsonObject()) continue;
                JsonObject lib = libEl.getAsJsonObject();

                if (!lib.has("downloads")) continue;
                JsonObject downloads = lib.getAsJsonObject("downloads");

                if (downloads.has("artifact")) {
                    String path = downloads.getAsJsonObject("artifact").get("path").getAsString();
                    if (!Files.exists(librariesDir.resolve(path))) {
                        System.out.println("[LIBRARIES] Missing: " + librariesDir.resolve(path));
                        return false;
                    }
                }

                if (downloads.has("classifiers")) {
                    JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                    String classifier = classifiers.has(nativeClassifier) ? nativeClassifier : nativeClassifier.replace("macos", "osx");
                    if (classifiers.has(classifier)) {
                        String nativePath = classifiers.getAsJsonObject(classifier).get("path").getAsString();
                        if (!Files.exists(librariesDir.resolve(nativePath))) {
                            System.out.println("[NATIVES] Missing: " + librariesDir.resolve(nativePath));
                            return false;
                        }
                    }
                }
            }
        }

        if (json.has("inheritsFrom")) {
            String parentId = json.get("inheritsFrom").getAsString();
            // The parent is looked up in this service's versions folder, the same place
            // downloadVersion writes to.
            Path parentJson = versionsDir.resolve(parentId).resolve(parentId + ".json");
            if (!checkNativesInVersion(parentJson, nativeClassifier, visited)) {
                return false;
            }
        }

        return true;
    }
    /**
     * Returns javaVersion.majorVersion from the version JSON, or 0 when the file, the key or the
     * number is missing or reading fails, so 0 means unknown. The JSON is scanned as text, not
     * parsed.
     */
    public int getRequiredJavaMajorVersion(String versionId) {
        Path jsonFile = versionsDir.resolve(versionId).resolve(versionId + ".json");
        if (!Files.exists(jsonFile)) return 0;

        try {
            String json = Files.readString(jsonFile);
            int javaIdx = json.indexOf("\"javaVersion\"");
            if (javaIdx < 0) return 0;

            // Takes the text from the first '{' after the key to the next '}', which relies on
            // that object holding no nested braces; {"component": "x", "majorVersion": 17} yields
            // 17.
            int braceStart = json.indexOf('{', javaIdx);
            if (braceStart < 0) return 0;

            int braceEnd = json.indexOf('}', braceStart);
            if (braceEnd < 0) return 0;

            String block = json.substring(braceStart, braceEnd + 1);

            int majorIdx = block.indexOf("\"majorVersion\"");
            if (majorIdx < 0) return 0;

            int colonIdx = block.indexOf(':', majorIdx);
            if (colonIdx < 0) return 0;

            int numStart = colonIdx + 1;
            while (numStart < block.length() && Character.isWhitespace(block.charAt(numStart))) {
                numStart++;
            }

            int numEnd = numStart;
            // Only digits are taken, so a sign or decimal point ends the number; too many digits
            // overflow parseInt and land in the catch as 0.
            while (numEnd < block.length() && Character.isDigit(block.charAt(numEnd))) {
                numEnd++;
            }

            if (numEnd <= numStart) return 0;

            return Integer.parseInt(block.substring(numStart, numEnd));
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Reverse path order puts "a/b/c" before "a/b" before "a", so contents are deleted before
     * their folders; a file that cannot be deleted is skipped silently and its folders then stay
     * too.
     */
    private void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (var stream = Files.walk(path)) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        }
    }

    /**
     * Removes the version folder, an asset index named exactly after the version, related version
     * folders, and asset object folders left empty; the object files themselves are not removed.
     */
    public void deleteVersion(String versionId) throws IOException {
        deleteRecursive(versionsDir.resolve(versionId));
        // Only an index whose id equals the version id is removed; one named after a different
        // assetIndex.id stays.
        Files.deleteIfExists(assetsDir.resolve("indexes").resolve(versionId + ".json"));

        // A missing versions folder or a listing error is ignored, as are failures on single
        // folders.
        try (var stream = Files.list(versionsDir)) {
            stream.filter(Files::isDirectory)
                    .forEach(dir -> {
                        String name = dir.getFileName().toString();
                        // Matches folders containing the version id as a whole dash-separated
                        // piece: for "1.20.1" it covers "1.20.1-forge-47.2.0" and
                        // "fabric-loader-0.15-1.20.1" but not "1.20.10", and the last test keeps
                        // folders like "1.20.1-pre2" or "1.20.1-rc1".
                        if (name.matches("(.*-)?" + Pattern.quote(versionId) + "(-.*)?") && !name.equals(versionId)
                                && !name.matches(Pattern.quote(versionId) + "-(pre|rc)\\d+")) {
                            try {
                                deleteRecursive(dir);
                                System.out.println("[DELETE] Removed related version: " + name);
                            } catch (IOException ignored) {
                            }
                        }
                    });
        } catch (IOException ignored) {
        }

        cleanEmptyDirs(assetsDir.resolve("objects"));

        System.out.println("[DELETE] Version " + versionId + " fully deleted.");
    }
    /**
     * Prunes depth-first: subfolders are cleaned first, then the folder is listed again and
     * removed if that left it empty; the starting folder goes too when it ends up empty.
     */
    private void cleanEmptyDirs(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (var stream = Files.list(dir)) {
            for (var child : stream.filter(Files::isDirectory).toList()) {
                cleanEmptyDirs(child);
            }
        }
        try (var stream = Files.list(dir)) {
            if (stream.findAny().isEmpty()) {
                Files.deleteIfExists(dir);
            }
        }
    }

    /**
     * If the jar or JSON is missing, falls back to a full downloadVersion without a progress
     * callback; otherwise re-runs only the library and asset steps, which fetch only files absent
     * from disk.
     */
    public void repairVersion(String versionId) throws IOException, InterruptedException {
        System.out.println("[REPAIR] Checking version: " + versionId);

        Path versionDir = versionsDir.resolve(versionId);
        Path jarFile = versionDir.resolve(versionId + ".jar");
        Path jsonFile = versionDir.resolve(versionId + ".json");

        if (!Files.exists(jarFile) || !Files.exists(jsonFile)) {
            System.out.println("[REPAIR] Core files missing, doing full download.");
            downloadVersion(versionId);
            return;
        }

        JsonObject json = JsonParser.parseString(Files.readString(jsonFile)).getAsJsonObject();

        if (json.has("libraries")) {
            System.out.println("[REPAIR] Checking libraries...");
            // Throws when any library still fails, so the asset step is then skipped.
            downloadLibraries(json.getAsJsonArray("libraries"));
        }

        if (json.has("assetIndex")) {
            String indexId = json.getAsJsonObject("assetIndex").get("id").getAsString();
            String indexUrl = json.getAsJsonObject("assetIndex").get("url").getAsString();
            System.out.println("[REPAIR] Checking assets for index: " + indexId);
            downloadMissingAssets(indexUrl, indexId);
        }

        System.out.println("[REPAIR] Version " + versionId + " repaired.");
    }
    /**
     * Works like downloadAssets but with no progress callback and no per-future waits: tasks are
     * submitted without keeping futures, and the method waits on the whole pool for up to 30
     * minutes. Failures are only logged.
     */
    private void downloadMissingAssets(String indexUrl, String indexId) throws IOException, InterruptedException {
        Path indexesDir = assetsDir.resolve("indexes");
        Files.createDirectories(indexesDir);
        Path indexFile = requireInside(indexesDir, indexesDir.resolve(indexId + ".json"));

        if (!Files.exists(indexFile)) {
            downloadFile(indexUrl, indexFile);
        }

        JsonObject indexJson = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject();
        JsonObject objects = indexJson.getAsJsonObject("objects");

        Path objectsDir = assetsDir.resolve("objects");
        List<MissingAssetEntry> missing = new ArrayList<>();

        for (String key : objects.keySet()) {
            JsonObject obj = objects.getAsJsonObject(key);
            String hash = obj.get("hash").getAsString();
            // A hash shorter than two characters makes substring throw, ending the scan before
            // anything is downloaded.
            String prefix = hash.substring(0, 2);
            Path objectFile = requireInside(objectsDir, objectsDir.resolve(prefix).resolve(hash));

            if (!Files.exists(objectFile)) {
                String objectUrl = "https://resources.download.minecraft.net/" + prefix + "/" + hash;
                Files.createDirectories(objectFile.getParent());
                missing.add(new MissingAssetEntry(hash, objectUrl, objectFile));
            }
        }

        if (missing.isEmpty()) {
            System.out.println("[REPAIR] All assets already present.");
            return;
        }

        System.out.println("[REPAIR] Downloading " + missing.size() + " missing assets...");

        AtomicInteger completed = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        ExecutorService executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);

        for (var asset : missing) {
            executor.submit(() -> {
                try {
                    downloadFileWithRetries(asset.url(), asset.dest(), MAX_RETRIES);
                } catch (Exception e) {
                    failed.incrementAndGet();
                }
                int done = completed.incrementAndGet();
                // missing is not modified after the scan, so the last completion reports done
                // equal to its size.
                if (done % 100 == 0 || done == missing.size()) {
                    System.out.println("[REPAIR] Assets: " + done + "/" + missing.size() +
                            " (failed: " + failed.get() + ")");
                }
            });
        }

        executor.shutdown();
        try {
            // Waits for queued and running tasks after shutdown; an interrupt cancels the running
            // downloads through shutdownNow and is rethrown.
            executor.awaitTermination(30, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            executor.shutdownNow();
            throw e;
        }

        System.out.println("[REPAIR] Asset download complete. Missing: " + failed.get());
    }
}
