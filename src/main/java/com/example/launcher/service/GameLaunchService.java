package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Service for launching Minecraft with the correct command and arguments.
 */
public class GameLaunchService {

    private final Path gameDir;
    private final Path versionsDir;
    private final Path librariesDir;
    private final Path assetsDir;
    private final ModLoaderService modLoaderService;
    private final VersionDownloadService versionDownloadService;
    private final LauncherConfig config;
    private AuthService authService;
    private final List<Process> gameProcesses = Collections.synchronizedList(new ArrayList<>());

    public GameLaunchService(Path gameDir, ModLoaderService modLoaderService,
                              VersionDownloadService versionDownloadService, LauncherConfig config) {
        this.gameDir = gameDir;
        this.versionsDir = gameDir.resolve("versions");
        this.librariesDir = gameDir.resolve("libraries");
        this.assetsDir = gameDir.resolve("assets");
        this.modLoaderService = modLoaderService;
        this.versionDownloadService = versionDownloadService;
        this.config = config;
    }

    /**
     * Launch Minecraft with the given profile and version.
     */
    public void launchGame(Profile profile, String versionId, GameOutputCallback outputCallback) throws Exception {
        launchGame(profile, versionId, outputCallback, null);
    }

    /**
     * Launch Minecraft with the given profile and version, optionally reporting the
     * game's exit code to a callback when it terminates.
     */
    public void launchGame(Profile profile, String versionId, GameOutputCallback outputCallback,
                           IntConsumer onExit) throws Exception {
        // Check if version is installed (both plain and profile-suffixed forms)
        String launchVersion = getLaunchVersionId(versionId, profile);
        Path launchJar = versionsDir.resolve(launchVersion).resolve(launchVersion + ".jar");
        Path versionJar = versionsDir.resolve(versionId).resolve(versionId + ".jar");
        // Either the loader jar or the plain version jar is enough to proceed.
        if (!Files.exists(launchJar) && !Files.exists(versionJar)) {
            throw new IOException("Version not installed: " + launchVersion + " (also tried " + versionId + ")");
        }

        // Download any libraries of inherited parent versions that are missing on disk
        ensureInheritedVersionsDownloaded(launchVersion, outputCallback);

        // Build classpath
        outputCallback.onOutput("[LAUNCH] Building classpath for " + launchVersion + "...");
        String classpath = buildClasspath(versionId, profile);
        outputCallback.onOutput("[LAUNCH] Classpath entries: " +
            classpath.split(System.getProperty("os.name", "").toLowerCase().contains("win") ? ";" : ":").length);

        // Extract native libraries into a unique per-launch directory
        Path nativesDir = gameDir.resolve("natives").resolve(launchVersion + "-" + System.nanoTime());
        extractNatives(classpath, nativesDir, outputCallback);

        // Get main class from modloader service
        outputCallback.onOutput("[LAUNCH] Resolving main class for " + profile.getModLoader() + "...");
        String mainClass = modLoaderService.resolveMainClass(
            launchVersion, profile.getModLoader(), profile.getModLoaderVersion());
        outputCallback.onOutput("[LAUNCH] Main class: " + mainClass);

        // Resolve asset index id
        String assetIndex = versionDownloadService.getAssetIndexId(launchVersion);
        // If the lookup for the loader version yields only its own id and that id differs from the
        // base version, the base version's asset index is used instead.
        if (assetIndex.equals(launchVersion) && !launchVersion.equals(versionId)) {
            assetIndex = versionDownloadService.getAssetIndexId(versionId);
        }
        outputCallback.onOutput("[LAUNCH] Asset index: " + assetIndex);

        // Build JVM arguments
        outputCallback.onOutput("[LAUNCH] Building JVM arguments...");
        List<String> javaArgs = buildCommand(classpath, launchVersion, profile, mainClass, assetIndex, nativesDir);

        // Sync this profile's mods and packs into the locations Minecraft reads from
        syncMods(profile);
        syncGroupContentAdditive(profile, "resourcepacks");
        syncShaderpacks(profile);
        syncDatapacks(profile);

        outputCallback.onOutput("[LAUNCH] Starting Minecraft...");
        outputCallback.onOutput("[LAUNCH] Java executable: " + javaArgs.get(0));
        Path argFile = null;
        ProcessBuilder pb;
        // Java 9+ reads arguments from an @argfile. Older JVMs get the full list on the command
        // line.
        if (new JavaVersionDetector().getMajorVersion(javaArgs.get(0)) >= 9) {
            // Java 9+ supports @argfile, which keeps the real command line short
            argFile = writeArgFile(javaArgs);
            pb = new ProcessBuilder(javaArgs.get(0), "@" + argFile.toAbsolutePath());
        } else {
            pb = new ProcessBuilder(javaArgs);
        }
        pb.directory(gameDir.toFile());
        pb.redirectErrorStream(true);

        Process process = pb.start();
        gameProcesses.add(process);

        // argFile is assigned inside a branch, so the lambda needs an effectively final copy.
        Path argFileCleanup = argFile;

        // Reader thread for game output
        Thread outputThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    outputCallback.onOutput(line);
                }
            } catch (IOException e) {
                outputCallback.onError("Error reading game output: " + e.getMessage());
            }
        });
        // Daemon, so reading output never keeps the launcher JVM alive. The wait thread below is
        // not a daemon.
        outputThread.setDaemon(true);
        outputThread.start();

        // Wait for process to finish
        Thread waitThread = new Thread(() -> {
            // Stays -1 if the wait is interrupted. onExit still receives it from the finally
            // block, after the arg file and natives are cleaned up.
            int exitCode = -1;
            try {
                exitCode = process.waitFor();
                outputCallback.onOutput("\n[LAUNCH] Game closed with exit code: " + exitCode);
            } catch (InterruptedException e) {
                outputCallback.onError("Game process interrupted: " + e.getMessage());
            } finally {
                // Removed here, whether the process exited normally or the wait was interrupted,
                // so isGameRunning and runningGameCount stop counting it.
                gameProcesses.remove(process);
                if (argFileCleanup != null) {
                    try { Files.deleteIfExists(argFileCleanup); } catch (IOException ignored) {}
                }
                try { deleteRecursively(nativesDir); } catch (Exception ignored) {}
                if (onExit != null) onExit.accept(exitCode);
            }
        });
        waitThread.start();
    }

    /** Writes JVM/game args into a {@code @argfile}, one quoted argument per line. */
    private Path writeArgFile(List<String> args) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Starts at 1: element 0 is the java executable, which is passed on the command line
        // rather than in the file.
        for (int i = 1; i < args.size(); i++) {
            // Backslashes are escaped before quotes. The reverse order would double the backslash
            // added for each quote. Example: C:\a"b becomes "C:\\a\"b".
            String arg = args.get(i).replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append('"').append(arg).append("\"\n");
        }
        // Deleted by the wait thread once the game process exits.
        Path argFile = Files.createTempFile("blauncher-args-", ".txt");
        Files.writeString(argFile, sb.toString(), Charset.defaultCharset());
        return argFile;
    }

    /**
     * Walks the inheritsFrom chain of {@code versionId} and downloads each ancestor
     * version again if any of its declared library artifacts is missing.
     */
    private void ensureInheritedVersionsDownloaded(String versionId, GameOutputCallback outputCallback) {
        Path versionJson = versionsDir.resolve(versionId).resolve(versionId + ".json");
        // No JSON, or JSON that cannot be parsed, means nothing is checked or downloaded.
        if (!Files.exists(versionJson)) return;

        String parent;
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(versionJson)).getAsJsonObject();
            parent = obj.has("inheritsFrom") ? obj.get("inheritsFrom").getAsString() : null;
        } catch (Exception e) {
            return;
        }

        // Starts from the parent. The version itself is only marked as seen, and `checked` stops
        // the walk on a cycle.
        Set<String> checked = new HashSet<>();
        checked.add(versionId);
        while (parent != null && checked.add(parent)) {
            Path parentJson = versionsDir.resolve(parent).resolve(parent + ".json");
            // A missing ancestor JSON ends the walk. A failed check or download is only logged,
            // and the walk moves on to the next ancestor.
            if (!Files.exists(parentJson)) break;
            try {
                if (!isVanillaLibrarySetComplete(parent, parentJson)) {
                    outputCallback.onOutput("[LAUNCH] Downloading missing libraries for " + parent + "...");
                    versionDownloadService.downloadVersion(parent);
                }
            } catch (Exception e) {
                outputCallback.onOutput("[WARN] Could not verify/download libraries for " + parent + ": " + e.getMessage());
            }
            try {
                JsonObject obj = JsonParser.parseString(Files.readString(parentJson)).getAsJsonObject();
                parent = obj.has("inheritsFrom") ? obj.get("inheritsFrom").getAsString() : null;
            } catch (Exception e) {
                parent = null;
            }
        }
    }

    /** True if the version jar and every library artifact declared by this version JSON exist on disk. */
    private boolean isVanillaLibrarySetComplete(String versionId, Path versionJson) throws IOException {
        if (!Files.exists(versionsDir.resolve(versionId).resolve(versionId + ".jar"))) return false;
        JsonObject obj = JsonParser.parseString(Files.readString(versionJson)).getAsJsonObject();
        // No `libraries` array: the jar alone decides completeness.
        if (!obj.has("libraries")) return true;
        for (JsonElement elem : obj.getAsJsonArray("libraries")) {
            if (!elem.isJsonObject()) continue;
            JsonObject lib = elem.getAsJsonObject();
            if (!libraryAppliesToCurrentOS(lib)) continue;
            // Only libraries with downloads.artifact are checked. Name-only libraries count as
            // present.
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject art = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                if (!Files.exists(librariesDir.resolve(art.get("path").getAsString()))) return false;
            }
        }
        return true;
    }

    /**
     * Build classpath string from version libraries.
     * Reads the version JSON and resolves library paths from the libraries directory.
     */
    private String buildClasspath(String versionId, Profile profile) throws IOException {
        // Resolve the launch version ID (e.g., 1.21.1-forge-52.1.14 for Forge)
        String launchVersion = getLaunchVersionId(versionId, profile);

        // Parse the version JSON (use launch version for modloader, fallback to plain)
        Path versionJsonPath = versionsDir.resolve(launchVersion).resolve(launchVersion + ".json");
        if (!Files.exists(versionJsonPath)) {
            versionJsonPath = versionsDir.resolve(versionId).resolve(versionId + ".json");
        }
        if (!Files.exists(versionJsonPath)) {
            throw new IOException("Version JSON not found: " + versionJsonPath);
        }

        // Keyed by artifact identity (group:artifact[:classifier]) so one contributor replaces
        // another's entry for the same artifact at a different path (a version's over its
        // ancestors', Fabric's over the chain's) - see
        // addLibrariesToClasspath(JsonArray, LinkedHashMap).
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();

        // Include main jar first (client.jar)
        Path mainJar = versionsDir.resolve(launchVersion).resolve(launchVersion + ".jar");
        if (Files.exists(mainJar)) {
            // Added first and keyed by its path, so the client jar always leads the classpath.
            entries.put(mainJar.toString(), mainJar.toString());
        } else if (!"forge".equals(profile.getModLoader()) && !"neoforge".equals(profile.getModLoader())) {
            // Fallback to base vanilla jar on classpath only if not using Forge/NeoForge
            Path vanillaJar = versionsDir.resolve(versionId).resolve(versionId + ".jar");
            if (Files.exists(vanillaJar)) {
                entries.put(vanillaJar.toString(), vanillaJar.toString());
            }
        }

        // Add the libraries of this version and of every version it inherits from
        collectLibrariesFromVersion(versionJsonPath, entries, new HashSet<>());

        // Extra classpath entries contributed by the modloader
        for (Path extra : modLoaderService.getExtraClasspath(versionId, profile.getModLoader(), profile.getModLoaderVersion())) {
            // putIfAbsent keyed by path: an extra entry never replaces anything already collected,
            // and a duplicate path is added only once.
            entries.putIfAbsent(extra.toString(), extra.toString());
        }

        // Fabric keeps its libraries in a separate JSON under libraries/fabric
        if ("fabric".equals(profile.getModLoader())) {
            Path fabricJson = librariesDir.resolve("fabric").resolve("fabric-" + versionId + ".json");
            if (Files.exists(fabricJson)) {
                JsonObject fabricObj = JsonParser.parseString(Files.readString(fabricJson)).getAsJsonObject();
                if (fabricObj.has("libraries")) {
                    // Fabric libraries come last and are keyed by artifact, so they replace
                    // same-coordinate entries from the version chain at those entries' positions.
                    addLibrariesToClasspath(fabricObj.getAsJsonArray("libraries"), entries);
                }
            }
        }

        return String.join(System.getProperty("os.name", "").toLowerCase().contains("win") ? ";" : ":",
            entries.values());
    }

    /**
     * Walks {@code versionJsonPath} and every ancestor it {@code inheritsFrom}
     * (following the chain to any depth, not just one level), adding each one's declared
     * libraries to {@code entries}. {@code visited} guards against cycles in
     * malformed JSON.
     */
    private void collectLibrariesFromVersion(Path versionJsonPath, LinkedHashMap<String, String> entries,
                                              Set<String> visited) throws IOException {
        String normalized = versionJsonPath.toAbsolutePath().normalize().toString();
        // Visited is keyed by the normalized absolute path, so two spellings of the same file
        // still count once.
        if (!visited.add(normalized)) return;
        // A missing JSON silently ends the chain at that point.
        if (!Files.exists(versionJsonPath)) return;

        JsonObject versionJson = JsonParser.parseString(Files.readString(versionJsonPath)).getAsJsonObject();

        if (versionJson.has("libraries")) {
            addLibrariesToClasspath(versionJson.getAsJsonArray("libraries"), entries);
        }

        if (versionJson.has("inheritsFrom")) {
            String parent = versionJson.get("inheritsFrom").getAsString();
            Path parentJsonPath = versionsDir.resolve(parent).resolve(parent + ".json");
            // The child's libraries are added before its ancestors'. For the same artifact key,
            // the child's path is put back over the ancestor's and keeps the child's position.
            Map<String, String> own = new LinkedHashMap<>(entries);
            collectLibrariesFromVersion(parentJsonPath, entries, visited);
            entries.putAll(own);
        }
    }

    /**
     * Derives a stable identity for a library from its maven coordinate, independent of
     * the version/path. Returns {@code null} for entries with no usable coordinate.
     */
    private static String artifactKey(String mavenName) {
        if (mavenName == null) return null;
        String[] parts = mavenName.split(":");
        if (parts.length < 2) return null;
        String key = parts[0] + ":" + parts[1];
        // Examples: "org.lwjgl:lwjgl:3.3.1" gives "org.lwjgl:lwjgl", and
        // "org.lwjgl:lwjgl:3.3.1:natives-linux" gives "org.lwjgl:lwjgl:natives-linux". "a" alone
        // gives null. The version is left out, so two versions of one library share a key.
        if (parts.length >= 4) key += ":" + parts[3]; // include classifier
        return key;
    }

    /**
     * Registers {@code resolvedPath} under the key derived from {@code mavenName} (or
     * under the path itself if there is no key) in {@code entries}, only if that path
     * actually exists on disk.
     */
    private void putLibrary(LinkedHashMap<String, String> entries, String mavenName, Path resolvedPath) {
        // Paths that do not exist are dropped, so missing files never reach the classpath.
        if (resolvedPath == null || !Files.exists(resolvedPath)) return;
        String key = artifactKey(mavenName);
        if (key == null) key = resolvedPath.toString();
        // LinkedHashMap.put on an existing key replaces the value but keeps the key's first
        // position. A replacing library therefore keeps the classpath slot of the entry it
        // replaced.
        entries.put(key, resolvedPath.toString());
    }

    /**
     * Adds each library from {@code libs} to {@code entries}, keyed by artifact identity
     * (see {@link #artifactKey}) rather than by path, so a later entry for the same
     * coordinate replaces an earlier one at a different path.
     */
    private void addLibrariesToClasspath(JsonArray libs, LinkedHashMap<String, String> entries) {
        String osNativeClassifier = getNativeClassifier();
        for (JsonElement elem : libs) {
            if (!elem.isJsonObject()) continue;
            JsonObject lib = elem.getAsJsonObject();

            if (!libraryAppliesToCurrentOS(lib)) continue;

            // Get library path - try downloads.artifact.path first, then derive from name
            String name = lib.has("name") ? lib.get("name").getAsString() : null;
            Path resolvedPath = resolveLibPath(lib, name);
            putLibrary(entries, name, resolvedPath);

            // Check for classifier-specific natives in downloads.classifiers
            if (lib.has("downloads")) {
                JsonObject downloads = lib.getAsJsonObject("downloads");
                if (downloads.has("classifiers")) {
                    JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                    // Older versions list the macOS natives as "natives-osx".
                    String classifier = classifiers.has(osNativeClassifier) ? osNativeClassifier : osNativeClassifier.replace("macos", "osx");
                    if (classifiers.has(classifier)) {
                        JsonObject nativeArtifact = classifiers.getAsJsonObject(classifier);
                        String nativePath = nativeArtifact.get("path").getAsString();
                        // Natives are keyed directly by path
                        putLibrary(entries, null, librariesDir.resolve(nativePath));
                    }
                }
            }
        }
    }

    /**
     * Walks {@code versionId} and every ancestor it {@code inheritsFrom} and collects
     * the {@code arguments.jvm[]} entries that apply to the current OS, with their
     * placeholders resolved.
     */
    private List<String> collectJvmArgsFromVersion(String versionId, Path nativesDir, String classpath) throws IOException {
        List<String> raw = new ArrayList<>();
        collectArgsRecursive(versionId, "jvm", raw, new HashSet<>());
        String pathSeparator = isWindows() ? ";" : ":";
        List<String> resolved = new ArrayList<>(raw.size());
        for (String arg : raw) {
            resolved.add(arg.replace("${natives_directory}", nativesDir.toString())
                            .replace("${library_directory}", librariesDir.toString())
                            .replace("${classpath_separator}", pathSeparator)
                            .replace("${classpath}", classpath)
                            .replace("${launcher_name}", "BLauncher")
                            .replace("${launcher_version}", "2.0")
                            .replace("${version_name}", versionId));
        }
        return resolved;
    }

    /**
     * Walks {@code versionId} and every ancestor it {@code inheritsFrom} and collects
     * the {@code arguments.game[]} entries that apply, in order.
     * {@code placeholders} maps e.g. {@code "${auth_player_name}"} to its real value.
     */
    private List<String> collectGameArgsFromVersion(String versionId, Map<String, String> placeholders) throws IOException {
        List<String> raw = new ArrayList<>();
        collectArgsRecursive(versionId, "game", raw, new HashSet<>());
        List<String> resolved = new ArrayList<>(raw.size());
        for (String arg : raw) {
            String result = arg;
            for (Map.Entry<String, String> ph : placeholders.entrySet()) {
                // Placeholders missing from the map are left in the argument as written.
                result = result.replace(ph.getKey(), ph.getValue());
            }
            resolved.add(result);
        }
        return resolved;
    }

    private void collectArgsRecursive(String versionId, String section, List<String> out, Set<String> visited) throws IOException {
        // Visited is keyed by version id. A missing JSON ends the chain. Child arguments are
        // emitted before ancestor arguments.
        if (!visited.add(versionId)) return;
        Path versionJsonPath = versionsDir.resolve(versionId).resolve(versionId + ".json");
        if (!Files.exists(versionJsonPath)) return;
        JsonObject versionJson = JsonParser.parseString(Files.readString(versionJsonPath)).getAsJsonObject();

        if (versionJson.has("arguments") && versionJson.getAsJsonObject("arguments").has(section)) {
            JsonArray array = versionJson.getAsJsonObject("arguments").getAsJsonArray(section);
            for (JsonElement elem : array) {
                if (elem.isJsonPrimitive()) {
                    out.add(elem.getAsString());
                } else if (elem.isJsonObject()) {
                    JsonObject obj = elem.getAsJsonObject();
                    // Object entries need both a passing rule set and a `value`. An array value is
                    // expanded into one argument per element.
                    if (!argRuleApplies(obj) || !obj.has("value")) continue;
                    JsonElement value = obj.get("value");
                    if (value.isJsonArray()) {
                        for (JsonElement v : value.getAsJsonArray()) {
                            out.add(v.getAsString());
                        }
                    } else {
                        out.add(value.getAsString());
                    }
                }
            }
        }

        if (versionJson.has("inheritsFrom")) {
            collectArgsRecursive(versionJson.get("inheritsFrom").getAsString(), section, out, visited);
        }
    }

    /** Same `rules`/`os` evaluation as {@link #libraryAppliesToCurrentOS}, but rules with `features` are ignored. */
    private static boolean argRuleApplies(JsonObject obj) {
        if (!obj.has("rules")) return true;
        String os = System.getProperty("os.name", "").toLowerCase();
        boolean isMac = os.contains("mac");
        boolean isWindows = os.contains("win");
        boolean isLinux = os.contains("linux") || os.contains("nux");

        // Starts as disallowed, and the last matching rule wins. A list that holds only rules for
        // other OSes excludes the entry.
        boolean allowed = false;
        for (JsonElement ruleElem : obj.getAsJsonArray("rules")) {
            if (!ruleElem.isJsonObject()) continue;
            JsonObject rule = ruleElem.getAsJsonObject();
            // A rule with `features` is skipped outright. An entry whose only rule has features
            // keeps `allowed` false and is dropped, e.g.
            // {"rules":[{"action":"allow","features":{...}}],"value":"--demo"}.
            if (rule.has("features")) continue;
            String action = rule.has("action") ? rule.get("action").getAsString() : "allow";
            if (!rule.has("os")) {
                if ("allow".equals(action)) allowed = true;
                if ("disallow".equals(action)) allowed = false;
                continue;
            }
            JsonObject osObj = rule.getAsJsonObject("os");
            String osName = osObj.has("name") ? osObj.get("name").getAsString().toLowerCase() : "";
            // Only `os.name` is compared. An unknown or missing name never matches, so that rule
            // has no effect.
            boolean matches = false;
            if (osName.equals("osx") || osName.equals("macos")) matches = isMac;
            else if (osName.contains("windows")) matches = isWindows;
            else if (osName.contains("linux")) matches = isLinux;
            if (matches) {
                if ("allow".equals(action)) allowed = true;
                if ("disallow".equals(action)) allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Evaluate library rules to determine if it applies to the current OS.
     */
    private static boolean libraryAppliesToCurrentOS(JsonObject lib) {
        if (!lib.has("rules")) return true;

        String os = System.getProperty("os.name", "").toLowerCase();
        boolean isMac = os.contains("mac");
        boolean isWindows = os.contains("win");
        boolean isLinux = os.contains("linux") || os.contains("nux");

        // Unlike argRuleApplies, `features` is not checked here, so a features rule without `os`
        // counts as unconditional.
        boolean allowed = false;
        for (JsonElement ruleElem : lib.getAsJsonArray("rules")) {
            if (!ruleElem.isJsonObject()) continue;
            JsonObject rule = ruleElem.getAsJsonObject();
            String action = rule.has("action") ? rule.get("action").getAsString() : "allow";

            if (!rule.has("os")) {
                if ("allow".equals(action)) allowed = true;
                if ("disallow".equals(action)) allowed = false;
                continue;
            }

            JsonObject osObj = rule.getAsJsonObject("os");
            String name = osObj.has("name") ? osObj.get("name").getAsString().toLowerCase() : "";

            boolean matches = false;
            if (name.equals("osx") || name.equals("macos")) {
                matches = isMac;
            } else if (name.contains("windows")) {
                matches = isWindows;
            } else if (name.contains("linux")) {
                matches = isLinux;
            }

            if (matches) {
                if ("allow".equals(action)) allowed = true;
                if ("disallow".equals(action)) allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Resolve library artifact path.
     */
    private Path resolveLibPath(JsonObject lib, String name) {
        // Try downloads.artifact.path first
        if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
            JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
            return librariesDir.resolve(artifact.get("path").getAsString());
        }

        // Try "path" field
        if (lib.has("path")) {
            return librariesDir.resolve(lib.get("path").getAsString());
        }

        // Try derived from name
        if (name != null) {
            // Any classifier is ignored. Example: "com.google.code.gson:gson:2.10" maps to
            // libraries/com/google/code/gson/gson/2.10/gson-2.10.jar.
            return mavenNameToPath(name);
        }

        return null;
    }

    /**
     * Get native classifier for current OS.
     * Determines the appropriate natives- classifier based on os.name.
     */
    private static String getNativeClassifier() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // "win" is tested before "mac", and every other OS falls back to linux.
        if (os.contains("win")) {
            return "natives-windows";
        } else if (os.contains("mac")) {
            return "natives-macos";
        } else {
            return "natives-linux";
        }
    }

    /**
     * Convert maven-style name to file path.
     */
    private Path mavenNameToPath(String name) {
        // group:artifact:version[:classifier]
        String[] parts = name.split(":");
        // Fewer than three parts: null is returned, and putLibrary skips it.
        if (parts.length < 3) return null;

        String group = parts[0];
        String artifact = parts[1];
        String version = parts[2];

        String groupPath = group.replace('.', '/');
        String jarName = artifact + "-" + version + ".jar";
        return librariesDir.resolve(groupPath + "/" + artifact + "/" + version + "/" + jarName);
    }

    /**
     * Get the actual version ID to launch based on the modloader.
     * Forge versions are installed with the "-forge-" suffix (e.g., 1.21.1-forge-52.1.14).
     */
    private String getLaunchVersionId(String versionId, Profile profile) {
        if ("forge".equals(profile.getModLoader()) && profile.getModLoaderVersion() != null && !profile.getModLoaderVersion().isEmpty()) {
            // Try with "-forge-" suffix first (installed format), then plain (fallback)
            String forgeId = versionId + "-forge-" + profile.getModLoaderVersion();
            // Only the directory's existence is checked. If neither form exists the suffixed id is
            // returned, and launchGame then fails if no jar is found.
            if (Files.exists(versionsDir.resolve(forgeId))) {
                return forgeId;
            }
            // Also try plain format as fallback
            String forgeIdPlain = versionId + "-" + profile.getModLoaderVersion();
            if (Files.exists(versionsDir.resolve(forgeIdPlain))) {
                return forgeIdPlain;
            }
            return forgeId; // Default expected format
        }
        // A null or empty loader version skips every branch, so the plain version id is launched.
        if ("neoforge".equals(profile.getModLoader()) && profile.getModLoaderVersion() != null && !profile.getModLoaderVersion().isEmpty()) {
            // Look up the installed NeoForge version folder, else assume "neoforge-<version>"
            String neoforgeFolder = versionDownloadService.findNeoForgeVersionFolder(gameDir, profile.getModLoaderVersion());
            if (neoforgeFolder != null) {
                return neoforgeFolder;
            }
            return "neoforge-" + profile.getModLoaderVersion();
        }
        if ("optifine".equals(profile.getModLoader()) && profile.getModLoaderVersion() != null && !profile.getModLoaderVersion().isEmpty()) {
            // OptiFine versions are named "<mc version>-OptiFine_<optifine version>"
            return versionId + "-OptiFine_" + profile.getModLoaderVersion();
        }
        return versionId;
    }

    /**
     * Extract native libraries from JARs.
     * Natives are stored in separate JARs (e.g., lwjgl-3.2.2-natives-windows.jar).
     * This extracts DLLs/SOs from those JARs to the natives directory.
     */
    private void extractNatives(String classpath, Path nativesDir, GameOutputCallback outputCallback) throws IOException {
        String[] cpEntries = classpath.split(isWindows() ? ";" : ":");
        Files.createDirectories(nativesDir);

        String osClassifier = isWindows() ? "windows" :
            (System.getProperty("os.name").toLowerCase().contains("mac") ? "macos" : "linux");

        for (String entry : cpEntries) {
            Path path = Path.of(entry);
            if (!Files.exists(path)) continue;

            String name = path.getFileName().toString().toLowerCase();

            // Only process native JARs for the current OS
            if (!name.contains("native")) continue;
            // Only jars whose name contains both "native" and one of these library names are
            // opened.
            if (!name.contains("lwjgl") && !name.contains("glfw") && !name.contains("jemalloc") && !name.contains("openal")) continue;
            // A jar name that mentions no OS passes all three OS checks and is extracted on any
            // platform.
            if (name.contains("windows") || name.contains("macos") || name.contains("linux")) {
                // Check if this native JAR matches the current OS
                if (name.contains("windows") && !osClassifier.equals("windows")) continue;
                if (name.contains("macos") && !osClassifier.equals("macos")) continue;
                if (name.contains("linux") && !osClassifier.equals("linux")) continue;
            }
            // A jar for one architecture only (natives-<os>-arm64, -arm32, -x86) is skipped on any
            // other, as its files have the same names as the plain x64 jar's.
            boolean arm = System.getProperty("os.arch", "").matches("arm.*|aarch.*");
            if ((name.contains("-arm") && !arm) || (name.contains("-x86") && (arm || is64Bit()))) continue;

            // Extract native files from this JAR
            try (ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(Files.newInputStream(path)))) {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String entryName = ze.getName();
                    // Skip directories
                    if (ze.isDirectory()) continue;
                    // Extract .dll, .so, .dylib files
                    if (!entryName.endsWith(".dll") && !entryName.endsWith(".so") && !entryName.endsWith(".dylib")) continue;

                    // Only extract for current architecture
                    boolean is64bit = is64Bit();
                    // The architecture filter is a plain substring test on the entry path. On a
                    // 64-bit JVM any name containing "32" is skipped, and on 32-bit any name
                    // containing "64".
                    if (is64bit && entryName.contains("32")) continue;
                    if (!is64bit && entryName.contains("64")) continue;

                    // Entries are flattened to their file name, so same-named files from different
                    // folders land on one path.
                    String outName = new File(entryName).getName();
                    Path outFile = nativesDir.resolve(outName);
                    // ZipInputStream reports -1 as the size when the entry header lacks it. In
                    // that case the file is always copied again. The directory is new for each
                    // launch, so this only catches duplicates within one launch.
                    if (Files.exists(outFile) && Files.size(outFile) == ze.getSize()) continue;
                    Files.copy(zis, outFile, StandardCopyOption.REPLACE_EXISTING);
                    outputCallback.onOutput("[NATIVES] Extracted " + outName);
                }
            }
        }
    }

    /**
     * Recursively delete {@code dir} (no-op if it doesn't exist) - used to clean up a
     * per-launch natives directory once its game process has exited.
     */
    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parent directories. The walk is
            // collected first so no deletion happens while it is still open.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static final int MAX_WORLD_BACKUPS = 5;

    /**
     * Invoked right before a server process is started: copies the live {@code world/}
     * directory to a timestamped folder under {@code <server>/backups/} and then prunes
     * the {@code backups/} directory down to the {@value #MAX_WORLD_BACKUPS} most recent.
     *
     * <p>Best-effort: if there's no world yet, this is silently skipped. Any exception
     * along the way is caught and reported via {@code callback} rather than propagated,
     * so a failed backup never prevents the server from starting.</p>
     */
    private void backupWorld(Path serverDir, GameOutputCallback callback) {
        try {
            Path worldDir = serverDir.resolve("world");
            if (!Files.isDirectory(worldDir)) return;
            Path backupsRoot = serverDir.resolve("backups");
            Files.createDirectories(backupsRoot);
            // The stamp sorts by text in time order, and pruneOldBackups relies on that.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path dest = backupsRoot.resolve("world-" + stamp);
            callback.onOutput("[SERVER] Backing up world before launch...");
            // Two backups in the same second hit an existing target. The copy then throws
            // FileAlreadyExistsException and the backup is skipped with a message.
            copyDirectory(worldDir, dest);
            callback.onOutput("[SERVER] World backed up to backups/" + dest.getFileName());
            // Pruning only runs after a successful copy, so a failed backup never removes older
            // ones.
            pruneOldBackups(backupsRoot);
        } catch (Exception e) {
            callback.onOutput("[SERVER] World backup skipped: " + e.getMessage());
        }
    }

    private static void copyDirectory(Path src, Path dst) throws IOException {
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : walk.collect(Collectors.toList())) {
                Path rel = src.relativize(p);
                // Resolving through toString lets the destination be on a different file system
                // provider than the source.
                Path target = dst.resolve(rel.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static void pruneOldBackups(Path backupsRoot) throws IOException {
        List<Path> folders;
        try (Stream<Path> dirs = Files.list(backupsRoot)) {
            folders = dirs
                .filter(Files::isDirectory)
                .filter(p -> p.getFileName().toString().startsWith("world-"))
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .collect(Collectors.toList());
        }
        // Example: 7 backups give an excess of 2, so the two oldest names are deleted. Five or
        // fewer delete nothing. Only `world-` directories count.
        int excess = folders.size() - MAX_WORLD_BACKUPS;
        for (int i = 0; i < excess; i++) {
            deleteRecursively(folders.get(i));
        }
    }

    private static boolean is64Bit() {
        String arch = System.getProperty("os.arch", "");
        // Any arch containing "64" counts, e.g. "aarch64". The two equals checks are already
        // covered by it.
        return arch.contains("64") || arch.equals("amd64") || arch.equals("x86_64");
    }

    private boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private List<String> buildCommand(String classpath, String versionId, Profile profile, String mainClass, String assetIndex, Path nativesDir) throws IOException {
        List<String> args = new ArrayList<>();

        String javaPath = resolveJavaPath(profile);
        args.add(javaPath);

        // Memory settings (config overrides profile)
        int minMem = config.getMinMemoryMb() > 0 ? config.getMinMemoryMb() : profile.getMinMemoryMb();
        int maxMem = config.getMaxMemoryMb() > 0 ? config.getMaxMemoryMb() : profile.getMaxMemoryMb();
        args.add("-Xms" + minMem + "M");
        args.add("-Xmx" + maxMem + "M");

        // JVM args
        args.add("-Dfile.encoding=UTF-8");
        args.add("-Duser.country=US");
        args.add("-Duser.language=en");
        // The version JSON's JVM arguments are appended after these flags, and -cp comes after
        // those.
        args.add("-Djava.library.path=" + nativesDir.toString());

        // JVM args declared by the version JSON chain (arguments.jvm[])
        args.addAll(collectJvmArgsFromVersion(versionId, nativesDir, classpath));

        // Classpath
        args.add("-cp");
        args.add(classpath);

        args.add(mainClass);

        // Use authenticated player info from AuthService, fall back to profile
        boolean isMsaLogin = profile.isOnlineMode() && authService != null && authService.isLoggedIn();
        String username = isMsaLogin && authService.getUsername() != null ? authService.getUsername() : profile.getUsername();
        if (username == null || username.isBlank()) username = "Player";

        String uuid = isMsaLogin && authService.getUuid() != null ? authService.getUuid() : profile.getUuid();
        if (uuid == null || uuid.isBlank()) {
            // No UUID available: generate a consistent one from the username
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        }
        // Offline launches pass "0" as the access token.
        String accessToken = isMsaLogin ? authService.getAccessToken() : "0";
        String userType = isMsaLogin ? "msa" : "offline";

        // Legacy versions use a single `minecraftArguments` string instead of arguments.game
        String legacyArgs = readLegacyMinecraftArguments(versionId);
        // Only this version's own JSON is consulted for legacy arguments. When present they
        // replace all modern game arguments, and the method returns here.
        if (legacyArgs != null) {
            args.addAll(buildLegacyArguments(legacyArgs, username, uuid, accessToken, versionId, assetIndex));
            return args;
        }

        // Essential launch arguments
        args.add("--username");
        args.add(username);
        args.add("--uuid");
        args.add(uuid);
        args.add("--version");
        args.add(versionId);
        args.add("--gameDir");
        args.add(gameDir.toString());
        args.add("--assetsDir");
        args.add(assetsDir.toString());
        args.add("--assetIndex");
        args.add(assetIndex);
        args.add("--accessToken");
        args.add(accessToken);
        args.add("--userType");
        args.add(userType);
        args.add("--versionType");
        args.add("release");
        args.add("--userProperties");
        args.add("{}");

        // Additional arguments from the version JSON chain (arguments.game[]), with
        // their ${...} placeholders resolved
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("${auth_player_name}", username);
        placeholders.put("${auth_uuid}", uuid);
        placeholders.put("${auth_access_token}", accessToken);
        placeholders.put("${auth_xuid}", "0");
        placeholders.put("${clientid}", "0");
        placeholders.put("${version_name}", versionId);
        placeholders.put("${game_directory}", gameDir.toString());
        placeholders.put("${assets_root}", assetsDir.toString());
        placeholders.put("${assets_index_name}", assetIndex);
        placeholders.put("${user_type}", userType);
        placeholders.put("${version_type}", "release");
        placeholders.put("${user_properties}", "{}");

        // Flags this launcher already provides itself; the version JSON may declare
        // them again, and those duplicates (with their values) are skipped.
        Set<String> alreadySet = new HashSet<>();
        // Every `--` token already in the command counts, including `--` options that came from
        // the version JSON's JVM arguments.
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.startsWith("--")) alreadySet.add(a);
        }

        List<String> versionGameArgs = collectGameArgsFromVersion(versionId, placeholders);
        for (int i = 0; i < versionGameArgs.size(); i++) {
            String arg = versionGameArgs.get(i);
            if (arg.startsWith("--")) {
                // Any token after a `--` flag that does not itself start with `--` is taken as
                // that flag's value. Example: ["--username", "Steve", "--width", "854"] skips
                // "--username Steve" because it is already set, and appends "--width 854".
                boolean hasValue = i + 1 < versionGameArgs.size() && !versionGameArgs.get(i + 1).startsWith("--");
                if (alreadySet.contains(arg)) {
                    // Same flag already provided earlier - skip it together with its value
                    if (hasValue) i++;
                } else {
                    args.add(arg);
                    if (hasValue) {
                        i++;
                        args.add(versionGameArgs.get(i));
                    }
                }
            } else {
                args.add(arg);
            }
        }
        return args;
    }

    /** Returns this version's own {@code minecraftArguments} string, or {@code null} if absent (i.e. a modern {@code arguments}-based version). */
    private String readLegacyMinecraftArguments(String versionId) {
        try {
            Path jsonPath = versionsDir.resolve(versionId).resolve(versionId + ".json");
            if (!Files.exists(jsonPath)) return null;
            JsonObject obj = JsonParser.parseString(Files.readString(jsonPath)).getAsJsonObject();
            if (!obj.has("minecraftArguments")) return null;
            return obj.get("minecraftArguments").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds the flat argument list for a legacy-format {@code minecraftArguments} string from real auth/path values. */
    private List<String> buildLegacyArguments(String template, String username, String uuid, String accessToken, String versionId, String assetIndex) {
        // Example: token "abc" and uuid "u1" give "token:abc:u1".
        String authSession = "token:" + accessToken + ":" + uuid;
        String s = template
            .replace("${auth_player_name}", username)
            .replace("${auth_uuid}", uuid)
            .replace("${auth_access_token}", accessToken)
            .replace("${auth_session}", authSession)
            .replace("${version_name}", versionId)
            .replace("${game_directory}", gameDir.toString())
            .replace("${assets_root}", assetsDir.toString())
            .replace("${game_assets}", assetsDir.toString())
            .replace("${assets_index_name}", assetIndex)
            .replace("${user_type}", "legacy")
            .replace("${user_properties}", "{}")
            .replace("${version_type}", "release");
        List<String> result = new ArrayList<>();
        // Split on single spaces after substitution. Empty tokens from repeated spaces are
        // dropped.
        for (String token : s.split(" ")) {
            if (!token.isBlank()) result.add(token);
        }
        return result;
    }

    /**
     * Resolve Java executable path from profile > override > config > system default.
     */
    private String resolveJavaPath(Profile profile) {
        String javaPath = profile.getJavaPath();
        if (javaPath == null || javaPath.isEmpty()) {
            if (javaOverride != null && !javaOverride.isEmpty()) {
                javaPath = javaOverride;
            }
        }
        if (javaPath == null || javaPath.isEmpty()) {
            javaPath = config.getJavaPath();
        }
        if (javaPath == null || javaPath.isEmpty()) {
            String javaHome = System.getProperty("java.home");
            javaPath = System.getProperty("os.name").toLowerCase().contains("win")
                ? javaHome + "\\bin\\java.exe"
                : javaHome + "/bin/java";
        }
        return javaPath;
    }

    /**
     * Override the Java path used when the profile doesn't set one.
     */
    public void overrideJavaPath(String javaPathOverride) {
        this.javaOverride = javaPathOverride;
    }

    private String javaOverride = null;
    private static final String MODS_MANAGED_MARKER = ".blauncher_managed_mods.txt";

    /** Set the authenticated auth service. */
    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    /**
     * Invoked right before launching the game process. First removes every mod
     * recorded in the marker file that this profile doesn't own, then copies this
     * profile's {@code .jar} mods into the shared {@code mods/} directory Minecraft
     * reads from (never overwriting an existing file) and records the managed files
     * in the marker again. Best-effort: any IOException is swallowed rather than
     * blocking the launch itself.
     */
    private void syncMods(Profile profile) {
        Path profileModsDir = gameDir.resolve("mods").resolve(profile.getName());
        Path modsRoot = gameDir.resolve("mods");
        Path manifest = modsRoot.resolve(MODS_MANAGED_MARKER);
        boolean profileModsExist = Files.exists(profileModsDir);
        try {
            Files.createDirectories(modsRoot);
            Set<String> previouslyManaged = readManagedFileList(manifest);
            for (String fileName : previouslyManaged) {
                Path active = modsRoot.resolve(fileName);
                Path owned = profileModsDir.resolve(fileName);
                // A previously managed file is deleted unless this profile still owns a file of
                // that name. Files never recorded in the manifest are never deleted.
                if (Files.exists(active) && !(profileModsExist && Files.exists(owned))) {
                    Files.deleteIfExists(active);
                }
            }
            Set<String> nowManaged = new HashSet<>();
            if (profileModsExist) {
                try (var modsStream = Files.list(profileModsDir)) {
                    modsStream.filter(f -> f.getFileName().toString().endsWith(".jar")).forEach(f -> {
                        String name = f.getFileName().toString();
                        try {
                            Path active = modsRoot.resolve(name);
                            // An existing file is never overwritten. If it was not managed before,
                            // it stays unmanaged and is not recorded.
                            if (!Files.exists(active)) {
                                Files.copy(f, active, StandardCopyOption.REPLACE_EXISTING);
                                nowManaged.add(name);
                            } else if (previouslyManaged.contains(name)) {
                                nowManaged.add(name);
                            }
                        } catch (IOException ignored) {}
                    });
                }
            }
            // Rewritten on every launch, even when empty, so it only ever lists files this sync
            // copied or kept.
            writeManagedFileList(manifest, nowManaged);
        } catch (IOException ignored) {}
    }

    private Set<String> readManagedFileList(Path manifest) {
        try {
            // A missing or unreadable manifest yields an empty set, so earlier copies are then
            // neither removed nor tracked.
            if (!Files.exists(manifest)) return new HashSet<>();
            return new HashSet<>(Files.readAllLines(manifest, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new HashSet<>();
        }
    }

    private void writeManagedFileList(Path manifest, Set<String> files) {
        try {
            // Written from a Set, so line order is not stable between runs.
            Files.write(manifest, files, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /**
     * Additively copies this profile's own group-content files (everything except
     * {@code .installed.json}) into the corresponding shared root directory
     * (e.g. {@code gameDir/resourcepacks/} for resourcepacks) Minecraft reads
     * directly - never overwriting an already-present file and never deleting
     * anything. Best-effort.
     */
    private void syncGroupContentAdditive(Profile profile, String dirName) {
        // The profile's stash is a subfolder of the active directory itself.
        Path stashDir = gameDir.resolve(dirName).resolve(profile.getName());
        if (!Files.exists(stashDir)) return;
        Path activeDir = gameDir.resolve(dirName);
        try {
            Files.createDirectories(activeDir);
            try (var files = Files.list(stashDir)) {
                // Only regular files are copied, so subfolders in the stash are not.
                files.filter(Files::isRegularFile)
                     .filter(f -> !f.getFileName().toString().equals(".installed.json"))
                     .forEach(f -> {
                         try {
                             Path target = activeDir.resolve(f.getFileName());
                             if (!Files.exists(target)) {
                                 Files.copy(f, target);
                             }
                         } catch (IOException ignored) {}
                     });
            }
        } catch (IOException ignored) {}
    }

    /**
     * Moves any files from an old {@code shaderpacks/<profile>} folder into this
     * profile's stash folder {@code .bl_shaderpacks/<profile>}, then additively copies
     * the stash files (except {@code .installed.json}) into the shared
     * {@code shaderpacks/} directory Minecraft reads from, never overwriting an
     * existing file. Best-effort.
     */
    private void syncShaderpacks(Profile profile) {
        Path activeDir = gameDir.resolve("shaderpacks");
        Path stashRoot = gameDir.resolve(".bl_shaderpacks");
        Path stashDir = stashRoot.resolve(profile.getName());

        // Shader packs moved out of the active folder in an earlier layout are migrated into the
        // stash first.
        Path legacyActiveDir = activeDir.resolve(profile.getName());
        if (Files.isDirectory(legacyActiveDir)) {
            try {
                Files.createDirectories(stashDir);
                try (var orphans = Files.list(legacyActiveDir)) {
                    for (Path orphan : orphans.collect(Collectors.toList())) {
                        try {
                            // REPLACE_EXISTING lets a migrated file overwrite a same-named file
                            // already in the stash.
                            Files.move(orphan, stashDir.resolve(orphan.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ignored) {}
                    }
                }
                // Throws if files could not be moved and the folder is not empty. That exception
                // is swallowed, and the folder stays.
                Files.deleteIfExists(legacyActiveDir);
            } catch (IOException ignored) {}
        }

        if (!Files.exists(stashDir)) return;

        try {
            Files.createDirectories(activeDir);
            try (var files = Files.list(stashDir)) {
                files.filter(Files::isRegularFile)
                     .filter(f -> !f.getFileName().toString().equals(".installed.json"))
                     .forEach(f -> {
                         try {
                             Path target = activeDir.resolve(f.getFileName());
                             if (!Files.exists(target)) {
                                 Files.copy(f, target);
                             }
                         } catch (IOException ignored) {}
                     });
            }
        } catch (IOException ignored) {}
    }

    /**
     * Copies this profile's datapack files from {@code gameDir/datapacks/<profile>}
     * into the {@code datapacks/} folder of every existing world under
     * {@code saves/}. Best-effort, additive only (never overwrites/deletes), like
     * {@link #syncGroupContentAdditive}.
     */
    private void syncDatapacks(Profile profile) {
        Path stashDir = gameDir.resolve("datapacks").resolve(profile.getName());
        if (!Files.exists(stashDir)) return;
        Path savesDir = gameDir.resolve("saves");
        if (!Files.exists(savesDir)) return;
        try (var worlds = Files.list(savesDir)) {
            for (Path world : worlds.filter(Files::isDirectory).collect(Collectors.toList())) {
                Path activeDatapacks = world.resolve("datapacks");
                // Each world is handled separately, so a failure in one world does not stop the
                // others.
                try {
                    Files.createDirectories(activeDatapacks);
                    try (var files = Files.list(stashDir)) {
                        files.filter(Files::isRegularFile)
                             .filter(f -> !f.getFileName().toString().equals(".installed.json"))
                             .forEach(f -> {
                                 try {
                                     Path target = activeDatapacks.resolve(f.getFileName());
                                     if (!Files.exists(target)) {
                                         Files.copy(f, target);
                                     }
                                 } catch (IOException ignored) {}
                             });
                    }
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }

    /**
     * Stop all running game processes.
     */
    public void stopGame() {
        // Iterates over a copy, so wait threads can remove entries meanwhile. destroy() asks for
        // normal termination rather than a forced kill.
        for (Process p : new ArrayList<>(gameProcesses)) {
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }

    /**
     * Check if game is running.
     */
    public boolean isGameRunning() {
        // Iterating a synchronizedList requires holding its lock.
        synchronized (gameProcesses) {
            for (Process p : gameProcesses) {
                if (p.isAlive()) return true;
            }
            return false;
        }
    }

    /**
     * How many game processes are currently alive.
     */
    public int runningGameCount() {
        synchronized (gameProcesses) {
            int count = 0;
            for (Process p : gameProcesses) {
                if (p.isAlive()) count++;
            }
            return count;
        }
    }

    // ---- Optional server-type profiles ------------------------------------
    // Each server profile runs from its own directory under gameDir/servers/<name>,
    // separate from the client game directory.

    private final Map<String, Process> serverProcesses = new ConcurrentHashMap<>();

    /** Per-server working directory, kept separate from the client game directory and from other servers. */
    public Path serverDirFor(Profile p) {
        return gameDir.resolve("servers").resolve(p.getName());
    }

    public boolean isServerRunning() {
        // Counts map entries, not live processes. An entry stays until its waiter thread removes
        // it after exit.
        return !serverProcesses.isEmpty();
    }

    public boolean isServerRunning(String profileName) {
        Process p = serverProcesses.get(profileName);
        return p != null && p.isAlive();
    }

    /**
     * Starts a dedicated server for the given profile. Streams the server console
     * output line-by-line. A vanilla/Fabric server is launched headlessly via its
     * server jar; a Forge/NeoForge server is launched via its generated
     * {@code run.sh}/{@code run.bat} script, with the configured RAM written into its
     * {@code user_jvm_args.txt} instead.
     * <p>
     * {@code onReady} fires once when the server's startup log line appears
     * ("Done ("), signaling it's ready to accept connections.
     */
    public void launchServer(Profile profile, int port, GameOutputCallback out,
                              Runnable onReady, IntConsumer onExit) throws Exception {
        String name = profile.getName();
        // Only a live process under this profile name blocks a new start.
        if (isServerRunning(name)) {
            out.onOutput("[SERVER] Already running.");
            return;
        }

        Path dir = serverDirFor(profile);
        Files.createDirectories(dir);

        String mcVersion = profile.getVersionId();
        String modLoaderName = profile.getModLoader() == null || profile.getModLoader().isBlank()
            ? "vanilla" : profile.getModLoader();
        ModLoaderService.Loader loader = switch (modLoaderName) {
            case "fabric" -> ModLoaderService.Loader.FABRIC;
            case "forge" -> ModLoaderService.Loader.FORGE;
            case "neoforge" -> ModLoaderService.Loader.NEOFORGE;
            case "optifine" -> ModLoaderService.Loader.OPTIFINE;
            default -> ModLoaderService.Loader.VANILLA;
        };

        // Order before start: install the loader, sync mods, write default files, then back up the
        // world.
        if (!modLoaderService.isServerLoaderInstalled(loader, dir)) {
            out.onOutput("[SERVER] Installing " + modLoaderName + " server for MC " + mcVersion + "...");
            modLoaderService.installServerLoader(mcVersion, loader, profile.getModLoaderVersion(), dir, out::onOutput);
            out.onOutput("[SERVER] Install complete.");
        }

        syncServerMods(profile, dir);
        writeServerDefaultsIfMissing(dir, port);
        backupWorld(dir, out);

        List<String> cmd = buildServerCommand(profile, loader, dir);
        out.onOutput("[SERVER] Starting dedicated server in " + dir + "...");

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir.toFile());
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        serverProcesses.put(name, proc);

        Thread reader = new Thread(() -> {
            boolean fired = false;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    out.onOutput("[SERVER] " + line);
                    // Fires at most once, on the reader thread. Any later "Done (" line is
                    // ignored.
                    if (!fired && line.contains("Done (") && onReady != null) {
                        fired = true;
                        onReady.run();
                    }
                }
            } catch (IOException e) {
                out.onError("Error reading server output: " + e.getMessage());
            }
        });
        reader.setDaemon(true);
        reader.start();

        Thread waiter = new Thread(() -> {
            try {
                int code = proc.waitFor();
                out.onOutput("[SERVER] Server closed with exit code: " + code);
                // onExit runs only on a normal exit, not when the wait is interrupted, unlike
                // launchGame.
                if (onExit != null) onExit.accept(code);
            } catch (InterruptedException e) {
                out.onError("Server process interrupted: " + e.getMessage());
            } finally {
                // Two-argument remove drops the entry only if it still maps to this process, so a
                // newer server under the same name stays registered.
                serverProcesses.remove(name, proc);
            }
        });
        waiter.start();
    }

    /** Sends "stop" to the running server's console for a graceful shutdown, force-killing it if still alive after 30 seconds. */
    public void stopServer(String profileName) {
        if (!isServerRunning(profileName)) return;
        // If the console cannot be written, sendServerCommand destroys the process instead.
        sendServerCommand(profileName, "stop");
        Process proc = serverProcesses.get(profileName);
        if (proc == null) return;
        Thread t = new Thread(() -> {
            try {
                // Daemon thread: the 30-second grace period never keeps the launcher alive.
                if (!proc.waitFor(30, TimeUnit.SECONDS) && proc.isAlive()) {
                    proc.destroyForcibly();
                }
            } catch (InterruptedException ignored) {}
        });
        t.setDaemon(true);
        t.start();
    }

    /** Stops every running server. */
    public void stopAllServers() {
        for (String name : new ArrayList<>(serverProcesses.keySet())) {
            stopServer(name);
        }
    }

    /** Sends a command to a running server's console, equivalent to typing it directly. */
    public void sendServerCommand(String profileName, String command) {
        Process proc = serverProcesses.get(profileName);
        if (proc == null || !proc.isAlive() || command == null || command.isBlank()) return;
        try {
            OutputStream os = proc.getOutputStream();
            // The command is trimmed and ends with a newline. The stream stays open so later
            // commands can still be sent.
            os.write((command.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException ignored) {
            // The console can't be written to; stop the process
            proc.destroy();
        }
    }

    private List<String> buildServerCommand(Profile profile, ModLoaderService.Loader loader, Path dir) {
        int minMem = config.getMinMemoryMb() > 0 ? config.getMinMemoryMb() : profile.getMinMemoryMb();
        int maxMem = config.getMaxMemoryMb() > 0 ? config.getMaxMemoryMb() : profile.getMaxMemoryMb();

        if (loader == ModLoaderService.Loader.FORGE || loader == ModLoaderService.Loader.NEOFORGE) {
            // Forge/NeoForge servers are started through their generated run.sh/run.bat,
            // which reads its JVM flags from user_jvm_args.txt - so the RAM settings are
            // written there once (guarded by a marker file) instead.
            applyRamToUserJvmArgs(dir, minMem, maxMem);
            // The script runs by absolute path, with "nogui" passed through to it.
            Path scriptPath = dir.resolve(isWindows() ? "run.bat" : "run.sh");
            if (isWindows()) {
                return List.of("cmd", "/c", scriptPath.toAbsolutePath().toString(), "nogui");
            }
            return List.of("bash", scriptPath.toAbsolutePath().toString(), "nogui");
        }

        Path serverJar = dir.resolve(loader == ModLoaderService.Loader.FABRIC
            ? "fabric-server-launch.jar" : "server.jar");
        List<String> cmd = new ArrayList<>();
        cmd.add(resolveJavaPath(profile));
        cmd.add("-Xms" + minMem + "M");
        cmd.add("-Xmx" + maxMem + "M");
        cmd.add("-jar");
        cmd.add(serverJar.toAbsolutePath().toString());
        cmd.add("nogui");
        return cmd;
    }

    /**
     * Writes {@code -Xms<min>M} / {@code -Xmx<max>M} into this install's own
     * {@code user_jvm_args.txt} (the file the generated {@code run.sh}/{@code run.bat}
     * script reads its JVM flags from). Guarded by a marker file: only ever applied
     * once per install, so later edits to this file are never overwritten.
     */
    private void applyRamToUserJvmArgs(Path dir, int minMem, int maxMem) {
        Path marker = dir.resolve(".blauncher_ram_applied");
        // The marker is written only after the args file is written. If the args file is missing,
        // no marker is created and the next launch tries again.
        if (Files.exists(marker)) return;
        Path jvmArgsFile = dir.resolve("user_jvm_args.txt");
        if (!Files.exists(jvmArgsFile)) return;
        try {
            String content = "# JVM arguments for this server - edit freely, BLauncher won't overwrite this again.\n"
                + "-Xms" + minMem + "M\n"
                + "-Xmx" + maxMem + "M\n";
            // Replaces the whole file, not just the memory lines.
            Files.writeString(jvmArgsFile, content, StandardCharsets.UTF_8);
            Files.writeString(marker, "");
        } catch (IOException ignored) {}
    }

    private void writeServerDefaultsIfMissing(Path dir, int port) throws IOException {
        Path eula = dir.resolve("eula.txt");
        // Existing files are left untouched, so `port` only matters when server.properties is
        // first created.
        if (!Files.exists(eula)) {
            Files.writeString(eula, "eula=true\n");
        }
        Path props = dir.resolve("server.properties");
        if (!Files.exists(props)) {
            Files.writeString(props,
                "server-port=" + port + "\n" +
                "online-mode=false\n" +
                "white-list=false\n" +
                "motd=A BLauncher server\n");
        }
    }

    /** Returns the port currently configured in {@code server.properties}, defaulting to 25565. */
    public int getServerPort(Profile p) {
        Path props = serverDirFor(p).resolve("server.properties");
        if (Files.exists(props)) {
            try {
                for (String line : Files.readAllLines(props, StandardCharsets.UTF_8)) {
                    // The first matching line wins. A missing file, no match or a non-numeric
                    // value gives 25565.
                    if (line.startsWith("server-port=")) {
                        return Integer.parseInt(line.substring("server-port=".length()).trim());
                    }
                }
            } catch (IOException | NumberFormatException ignored) {}
        }
        return 25565;
    }

    /** The local IPv4 address other machines on the same LAN can reach this one at, e.g. "192.168.1.23". */
    public static String getLanIpAddress() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface.isLoopback() || iface.isVirtual() || !iface.isUp()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    /** Same copy/prune/marker behavior as {@link #syncMods}, but targets a server's own isolated mods directory rather than the shared client game directory's. */
    private void syncServerMods(Profile profile, Path serverDir) {
        Path profileModsDir = gameDir.resolve("mods").resolve(profile.getName());
        Path targetMods = serverDir.resolve("mods");
        // Same manifest name as the client's, but kept in the server's own mods folder, so client
        // and server are tracked independently.
        Path manifest = targetMods.resolve(MODS_MANAGED_MARKER);
        boolean profileModsExist = Files.exists(profileModsDir);
        try {
            Files.createDirectories(targetMods);
            Set<String> previouslyManaged = readManagedFileList(manifest);
            for (String fileName : previouslyManaged) {
                Path active = targetMods.resolve(fileName);
                Path owned = profileModsDir.resolve(fileName);
                if (Files.exists(active) && !(profileModsExist && Files.exists(owned))) {
                    Files.deleteIfExists(active);
                }
            }
            Set<String> nowManaged = new HashSet<>();
            if (profileModsExist) {
                try (var modsStream = Files.list(profileModsDir)) {
                    modsStream.filter(f -> f.getFileName().toString().endsWith(".jar")).forEach(f -> {
                        String name = f.getFileName().toString();
                        try {
                            Path active = targetMods.resolve(name);
                            if (!Files.exists(active)) {
                                Files.copy(f, active, StandardCopyOption.REPLACE_EXISTING);
                                nowManaged.add(name);
                            } else if (previouslyManaged.contains(name)) {
                                nowManaged.add(name);
                            }
                        } catch (IOException ignored) {}
                    });
                }
            }
            writeManagedFileList(manifest, nowManaged);
        } catch (IOException ignored) {}
    }

    @FunctionalInterface
    public interface GameOutputCallback {
        void onOutput(String message);
        /**
         * Errors go through onOutput with an "[ERROR] " prefix unless an implementation overrides
         * this.
         */
        default void onError(String message) { onOutput("[ERROR] " + message); }
    }
}
