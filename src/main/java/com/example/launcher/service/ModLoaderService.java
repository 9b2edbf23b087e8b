/*
 * Installs game mod loaders into a shared game directory and later tells the launch code which
 * main class and extra jars to use. A client install either reuses or fetches an installer jar and
 * runs it as a child Java process, or, for Fabric, fetches a profile JSON. It then writes a small
 * .mainclass marker file under libraries, which resolveMainClass and isLoaderInstalled read back.
 * Server installs run installers in server mode into a separate directory. Every child process has
 * its output streamed to the caller's LogCallback and is bounded by a timeout.
 */
package com.example.launcher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class ModLoaderService {

    /**
     * VANILLA means no loader; the string-based methods below match these names in lowercase
     * ("forge", "fabric", ...) rather than taking the enum.
     */
    public enum Loader { VANILLA, FORGE, FABRIC, OPTIFINE, NEOFORGE }

    /**
     * Receives every progress line, installer output included, each prefixed with a tag such as
     * [FORGE] or [INSTALLER]; it is also called from the library download worker threads.
     */
    @FunctionalInterface
    public interface LogCallback { void onLog(String msg); }

    private final Path gameDir;
    private final Path librariesDir;
    private final VersionDownloadService vds;
    /**
     * Null or empty means installers run on the same Java runtime as this launcher.
     */
    private String javaOverride;
    /**
     * Upper bound on parallel library downloads; the pool is smaller when fewer files are missing.
     */
    private static final int LIB_DOWNLOAD_THREADS = 16;

    public ModLoaderService(Path gameDir, VersionDownloadService vds) {
        this.gameDir = gameDir;
        // Installer jars, marker files and downloaded libraries all live under this one folder.
        this.librariesDir = gameDir.resolve("libraries");
        this.vds = vds;
    }

    public void overrideJavaPath(String javaPath) { this.javaOverride = javaPath; }

    /**
     * A non-empty override wins. Otherwise it builds java.home/bin/java, appending .exe when
     * os.name contains "win", so child installers run on this process's own runtime.
     */
    private String resolveJavaExe() {
        if (javaOverride != null && !javaOverride.isEmpty()) {
            return javaOverride;
        }
        String p = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        if (System.getProperty("os.name").toLowerCase().contains("win")) p += ".exe";
        return p;
    }

    public void installLoader(String mcVersion, Loader loader, String loaderVersion, LogCallback cb) throws Exception {
        // A null or empty version counts as vanilla even when a real loader is chosen, so nothing
        // is installed and no marker is written.
        if (loader == Loader.VANILLA || loaderVersion == null || loaderVersion.isEmpty()) {
            cb.onLog("[LOADER] Vanilla mode, nothing to install.");
            return;
        }
        switch (loader) {
            case FORGE:    installForge(mcVersion, loaderVersion, cb); break;
            case FABRIC:   installFabric(mcVersion, loaderVersion, cb); break;
            case OPTIFINE: installOptiFine(mcVersion, loaderVersion, cb); break;
            case NEOFORGE: installNeoForge(mcVersion, loaderVersion, cb); break;
            default: cb.onLog("[LOADER] Unknown: " + loader);
        }
    }

    /**
     * Example: mcVersion X and forgeVersion Y give forgeId X-forge-Y, which is both the version
     * folder read after the installer runs and the marker name
     * libraries/forge/X-forge-Y.mainclass.
     */
    private void installForge(String mcVersion, String forgeVersion, LogCallback cb) throws Exception {
        String forgeId = mcVersion + "-forge-" + forgeVersion;
        cb.onLog("[FORGE] " + forgeId);
        String installerUrl = vds.getForgeInstallerUrl(mcVersion, forgeVersion);
        Path installer = librariesDir.resolve("forge/forge-" + mcVersion + "-" + forgeVersion + "-installer.jar");
        Files.createDirectories(installer.getParent());
        // A cached installer jar is reused; only a missing one is downloaded.
        if (!Files.exists(installer)) vds.downloadFile(installerUrl, installer);
        cb.onLog("[FORGE] Running installer...");
        runInstaller(installer, cb);
        // Takes mainClass from the version JSON after the installer has run; if the file or the
        // field is missing, the hard-coded bootstrap class is recorded instead.
        Path verJson = gameDir.resolve("versions").resolve(forgeId).resolve(forgeId + ".json");
        String mainClass = "net.minecraftforge.bootstrap.ForgeBootstrap";
        if (Files.exists(verJson)) {
            JsonObject obj = JsonParser.parseString(Files.readString(verJson)).getAsJsonObject();
            if (obj.has("mainClass")) mainClass = obj.get("mainClass").getAsString();
        }
        // resolveMainClass finds this marker on its second lookup for "forge" and trims its
        // content.
        Files.writeString(librariesDir.resolve("forge/" + forgeId + ".mainclass"), mainClass);
        cb.onLog("[FORGE] mainClass = " + mainClass);
    }

    /**
     * No installer is run here: the profile JSON itself supplies both the library list and the
     * main class.
     */
    private void installFabric(String mcVersion, String loaderVersion, LogCallback cb) throws Exception {
        cb.onLog("[FABRIC] " + loaderVersion + " for MC " + mcVersion);
        JsonObject profile = vds.getFabricProfileJson(mcVersion, loaderVersion);
        Path fabricDir = librariesDir.resolve("fabric");
        Files.createDirectories(fabricDir);
        // The saved profile and the marker are keyed by mcVersion only, so installing another
        // loader version for the same game version overwrites both.
        Files.writeString(fabricDir.resolve("fabric-" + mcVersion + ".json"), profile.toString());
        if (profile.has("libraries")) {
            JsonArray libs = profile.getAsJsonArray("libraries");
            cb.onLog("[FABRIC] " + libs.size() + " libraries");
            // Entries without explicit download info are resolved against this Maven base from
            // their group:artifact:version name.
            int downloaded = downloadLibraryList(libs, cb, "https://maven.fabricmc.net");
            cb.onLog("[FABRIC] Downloaded " + downloaded);
        }
        String mainClass = profile.has("mainClass") ? profile.get("mainClass").getAsString()
                : "net.fabricmc.loader.impl.launch.knot.KnotClient";
        // isLoaderInstalled treats the existence of this file as the Fabric install check.
        Files.writeString(fabricDir.resolve("fabric-" + mcVersion + ".mainclass"), mainClass);
        cb.onLog("[FABRIC] mainClass = " + mainClass);
    }

    /**
     * Fetches the same OptiFine jar into the same cache folder as installOptiFine, but does not
     * run it. A file already in the cache is returned without downloading.
     */
    public Path downloadOptiFineJarForForge(String mcVersion, String optifineVersion, LogCallback cb)
            throws IOException, InterruptedException {
        String installerUrl = "https://optifine.net/download?f=OptiFine_"
                + mcVersion + "_" + optifineVersion + ".jar";
        Path installerJar = gameDir.resolve("optifine-installers")
                .resolve("OptiFine_" + mcVersion + "_" + optifineVersion + ".jar");
        Files.createDirectories(installerJar.getParent());
        if (!Files.exists(installerJar)) {
            cb.onLog("[OPTIFINE] Downloading " + optifineVersion + " (as a Forge mod)...");
            vds.downloadFile(installerUrl, installerJar);
        }
        return installerJar;
    }

    private void installOptiFine(String mcVersion, String optifineVersion, LogCallback cb) throws Exception {
        cb.onLog("[OPTIFINE] " + optifineVersion + " for MC " + mcVersion);
        String ofId = mcVersion + "-OptiFine_" + optifineVersion;
        Path verDir = gameDir.resolve("versions/" + ofId);
        Path verJson = verDir.resolve(ofId + ".json");
        // An existing version JSON skips the whole install, but the marker is still rewritten so
        // resolveMainClass can find it.
        if (Files.exists(verJson)) {
            cb.onLog("[OPTIFINE] Already installed.");
            writeOptiFineMarker(mcVersion, verJson);
            return;
        }

        String installerUrl = "https://optifine.net/download?f=OptiFine_"
                + mcVersion + "_" + optifineVersion + ".jar";
        Path installerJar = gameDir.resolve("optifine-installers")
                .resolve("OptiFine_" + mcVersion + "_" + optifineVersion + ".jar");
        Files.createDirectories(installerJar.getParent());
        if (!Files.exists(installerJar)) {
            cb.onLog("[OPTIFINE] Downloading installer...");
            vds.downloadFile(installerUrl, installerJar);
        }

        Path vanillaJar = gameDir.resolve("versions/" + mcVersion + "/" + mcVersion + ".jar");
        Path vanillaJson = gameDir.resolve("versions/" + mcVersion + "/" + mcVersion + ".json");
        // Both files are copied into the temporary tree below, so a missing one aborts before any
        // work is done.
        if (!Files.exists(vanillaJar) || !Files.exists(vanillaJson)) {
            throw new IOException("Vanilla Minecraft " + mcVersion + " must be downloaded before installing OptiFine");
        }

        // The temp folder stands in for the user home. It gets a .minecraft/versions/<mcVersion>
        // copy, and the installer is pointed at it through user.home and APPDATA. Its results are
        // then copied back, so the installer never writes into the real game directory.
        Path temp = Files.createTempDirectory("optifine-install-");
        try {
            Path tempVer = temp.resolve(".minecraft/versions").resolve(mcVersion);
            Files.createDirectories(tempVer);
            Files.copy(vanillaJar, tempVer.resolve(mcVersion + ".jar"), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(vanillaJson, tempVer.resolve(mcVersion + ".json"), StandardCopyOption.REPLACE_EXISTING);

            cb.onLog("[OPTIFINE] Running installer...");
            runOptiFineInstaller(installerJar, temp, cb);

            Path installedVersion = temp.resolve(".minecraft/versions").resolve(ofId);
            Path installedLibraries = temp.resolve(".minecraft/libraries/optifine");
            // A nonzero exit already throws inside runOptiFineInstaller; this check catches a zero
            // exit that still produced no version folder.
            if (!Files.exists(installedVersion)) {
                throw new IOException("OptiFine installer did not produce version " + ofId);
            }
            copyDirectory(installedVersion, gameDir.resolve("versions").resolve(ofId));
            // The libraries output is optional; only the version folder is required.
            if (Files.exists(installedLibraries)) {
                copyDirectory(installedLibraries, librariesDir.resolve("optifine"));
            }
        } finally {
            // Runs on success and on failure alike; delete errors are swallowed, so cleanup never
            // replaces the install's own exception.
            deleteRecursively(temp);
        }

        writeOptiFineMarker(mcVersion, verJson);
        cb.onLog("[OPTIFINE] Installed.");
    }

    /**
     * Stores the version JSON's mainClass, or the launchwrapper default when the JSON or the field
     * is absent, as libraries/optifine/optifine-<mcVersion>.mainclass.
     */
    private void writeOptiFineMarker(String mcVersion, Path verJson) throws IOException {
        String mainClass = "net.minecraft.launchwrapper.Launch";
        if (Files.exists(verJson)) {
            JsonObject obj = JsonParser.parseString(Files.readString(verJson)).getAsJsonObject();
            if (obj.has("mainClass")) mainClass = obj.get("mainClass").getAsString();
        }
        Files.createDirectories(librariesDir.resolve("optifine"));
        Files.writeString(librariesDir.resolve("optifine/optifine-" + mcVersion + ".mainclass"), mainClass);
    }

    /**
     * Starts the installer's main class directly with -cp instead of -jar. user.home and APPDATA
     * are redirected to fakeUserHome, so its .minecraft lookups land there.
     */
    private void runOptiFineInstaller(Path installerJar, Path fakeUserHome, LogCallback cb) throws Exception {
        String javaExe = resolveJavaExe();
        ProcessBuilder pb = new ProcessBuilder(javaExe,
                "-Duser.home=" + fakeUserHome.toAbsolutePath(),
                "-cp", installerJar.toAbsolutePath().toString(),
                "optifine.Installer")
                .redirectErrorStream(true);
        pb.environment().put("APPDATA", fakeUserHome.toAbsolutePath().toString());

        Process p = pb.start();
        // Closing stdin gives the child end-of-file at once instead of leaving it waiting on
        // input.
        p.getOutputStream().close();
        // Watchdog: if the process has not exited within three minutes, the orTimeout stage fails
        // and the process is killed. That also ends its output, so the read loop below cannot
        // block forever.
        p.onExit().orTimeout(3, TimeUnit.MINUTES).whenComplete((r, t) -> { if (t != null) p.destroyForcibly(); });
        // stderr is merged into stdout, so draining this one stream keeps the child from stalling
        // on a full pipe.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) cb.onLog("[OPTIFINE-INSTALLER] " + line);
        }
        // Once the output is drained the process has normally exited, so this wait mainly covers a
        // child that closed its output but kept running.
        if (!p.waitFor(3, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException("OptiFine installer timed out");
        }
        int code = p.exitValue();
        if (code != 0) throw new IOException("OptiFine installer exit code " + code);
    }

    /**
     * Files.walk yields src itself first; it relativizes to an empty path and maps onto dst. The
     * whole walk is collected into a list before any copying starts. Existing files in dst are
     * overwritten, and files only in dst are kept.
     */
    private void copyDirectory(Path src, Path dst) throws IOException {
        Files.createDirectories(dst);
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path s : walk.toList()) {
                Path d = dst.resolve(src.relativize(s));
                if (Files.isDirectory(s)) {
                    Files.createDirectories(d);
                } else {
                    Files.createDirectories(d.getParent());
                    Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse ordering puts each child path before its parent, so directories are already
            // empty when their turn comes; individual delete failures are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        }
    }

    /**
     * Unlike Forge, the version folder name is not built from the inputs but looked up through the
     * download service after the installer runs; a null result aborts before any marker is
     * written.
     */
    private void installNeoForge(String mcVersion, String nfVersion, LogCallback cb) throws Exception {
        cb.onLog("[NEOFORGE] " + nfVersion + " for MC " + mcVersion);
        String installerUrl = vds.getNeoForgeInstallerUrl(mcVersion, nfVersion);
        Path installer = librariesDir.resolve("neoforge/neoforge-" + nfVersion + "-installer.jar");
        Files.createDirectories(installer.getParent());
        if (!Files.exists(installer)) vds.downloadFile(installerUrl, installer);
        cb.onLog("[NEOFORGE] Running installer...");
        runInstaller(installer, cb);
        String verId = vds.findNeoForgeVersionFolder(gameDir, nfVersion);
        if (verId == null) throw new IOException("NeoForge folder not found for " + nfVersion);
        cb.onLog("[NEOFORGE] Version folder: " + verId);
        Path verJson = gameDir.resolve("versions/" + verId + "/" + verId + ".json");
        String mainClass = "cpw.mods.bootstraplauncher.BootstrapLauncher";
        if (Files.exists(verJson)) {
            JsonObject obj = JsonParser.parseString(Files.readString(verJson)).getAsJsonObject();
            if (obj.has("mainClass")) mainClass = obj.get("mainClass").getAsString();
        }
        // The marker is named after the located folder id rather than after nfVersion.
        Files.writeString(librariesDir.resolve("neoforge/" + verId + ".mainclass"), mainClass);
        cb.onLog("[NEOFORGE] mainClass = " + mainClass);
    }

    /**
     * Server installs target serverDir rather than gameDir, but installer jars are cached in the
     * same libraries folders as client installs. There is no vanilla shortcut for an empty
     * loaderVersion here.
     */
    public void installServerLoader(String mcVersion, Loader loader, String loaderVersion,
                                    Path serverDir, LogCallback cb)
            throws Exception {
        Files.createDirectories(serverDir);
        switch (loader) {
            case VANILLA -> {
                cb.onLog("[SERVER] Vanilla " + mcVersion);
                vds.downloadServerJar(mcVersion, serverDir.resolve("server.jar"));
            }
            case FORGE -> {
                cb.onLog("[SERVER] Forge " + loaderVersion + " for MC " + mcVersion);
                String installerUrl = vds.getForgeInstallerUrl(mcVersion, loaderVersion);
                Path installer = librariesDir.resolve("forge/forge-" + mcVersion + "-" + loaderVersion + "-installer.jar");
                Files.createDirectories(installer.getParent());
                if (!Files.exists(installer)) vds.downloadFile(installerUrl, installer);
                cb.onLog("[SERVER] Running Forge server installer...");
                // With --installServer, the four-argument runInstaller uses serverDir as both
                // target and working directory; no launcher_profiles.json is created on this path.
                runInstaller(installer, cb, "--installServer", serverDir);
            }
            case FABRIC -> installFabricServer(mcVersion, loaderVersion, serverDir, cb);
            case OPTIFINE -> {
                // OptiFine is client-side only; fall back to a plain vanilla server.
                cb.onLog("[SERVER] OptiFine has no server-side component - starting a plain vanilla server for MC "
                        + mcVersion + " instead.");
                vds.downloadServerJar(mcVersion, serverDir.resolve("server.jar"));
            }
            case NEOFORGE -> {
                cb.onLog("[SERVER] NeoForge " + loaderVersion + " for MC " + mcVersion);
                String installerUrl = vds.getNeoForgeInstallerUrl(mcVersion, loaderVersion);
                Path installer = librariesDir.resolve("neoforge/neoforge-" + loaderVersion + "-installer.jar");
                Files.createDirectories(installer.getParent());
                if (!Files.exists(installer)) vds.downloadFile(installerUrl, installer);
                cb.onLog("[SERVER] Running NeoForge server installer...");
                runInstaller(installer, cb, "--installServer", serverDir);
            }
        }
    }

    /**
     * Only checks whether the file each loader is started from exists: server.jar, a run script,
     * or the Fabric launch jar. File contents are not inspected.
     */
    public boolean isServerLoaderInstalled(Loader loader, Path serverDir) {
        return switch (loader) {
            case VANILLA, OPTIFINE ->
                    Files.exists(serverDir.resolve("server.jar"));
            case FORGE, NEOFORGE ->
                    Files.exists(serverDir.resolve("run.bat")) || Files.exists(serverDir.resolve("run.sh"));
            case FABRIC ->
                    Files.exists(serverDir.resolve("fabric-server-launch.jar"));
        };
    }

    /**
     * Runs the Fabric installer's command-line server mode with the chosen game and loader
     * versions and the -downloadMinecraft flag. It uses the same stdin close, five-minute watchdog
     * and output draining as runInstaller.
     */
    private void installFabricServer(String mcVersion, String loaderVersion, Path serverDir, LogCallback cb)
            throws Exception {
        cb.onLog("[SERVER] Fabric " + loaderVersion + " for MC " + mcVersion);
        // The cached installer jar carries no version in its name, so one copy is reused for every
        // loader and game version.
        String installerUrl = vds.getFabricInstallerUrl();
        Path installer = librariesDir.resolve("fabric/fabric-installer.jar");
        Files.createDirectories(installer.getParent());
        if (!Files.exists(installer)) vds.downloadFile(installerUrl, installer);
        String javaExe = resolveJavaExe();
        cb.onLog("[SERVER] Running Fabric server installer...");
        ProcessBuilder pb = new ProcessBuilder(javaExe, "-jar",
                installer.toAbsolutePath().toString(),
                "server",
                "-mcversion", mcVersion,
                "-loader", loaderVersion,
                "-dir", serverDir.toAbsolutePath().toString(),
                "-downloadMinecraft"
        ).directory(serverDir.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().close();
        p.onExit().orTimeout(5, TimeUnit.MINUTES).whenComplete((r, t) -> { if (t != null) p.destroyForcibly(); });
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) cb.onLog("[FABRIC-SERVER-INSTALLER] " + line);
        }
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException("Fabric server installer timed out after 5 minutes");
        }
        int code = p.exitValue();
        if (code != 0) throw new IOException("Fabric server installer exit code " + code);
    }

    /**
     * Looks up the main class in three steps: the loader's .mainclass marker, then mainClass from
     * versions/<mcVersion>/<mcVersion>.json, then the vanilla client default. A null, empty or
     * "vanilla" loaderType skips the marker step. An unknown loaderType leaves mainClassFile null
     * and falls through the same way.
     */
    public String resolveMainClass(String mcVersion, String loaderType, String loaderVersion) {
        if (loaderType == null || loaderType.isEmpty() || "vanilla".equals(loaderType)) {
            String mainClass = readMainClassFromVersionDir(mcVersion);
            return mainClass != null ? mainClass : "net.minecraft.client.main.Main";
        }
        Path mainClassFile = null;
        switch (loaderType) {
            case "forge":
                // First tries a marker named by mcVersion alone, then the forgeId-style name
                // installForge writes, e.g. X-forge-Y.mainclass.
                mainClassFile = librariesDir.resolve("forge/" + mcVersion + ".mainclass");
                if (!Files.exists(mainClassFile) && loaderVersion != null) {
                    mainClassFile = librariesDir.resolve("forge/" + mcVersion + "-forge-" + loaderVersion + ".mainclass");
                }
                break;
            case "fabric":
                mainClassFile = librariesDir.resolve("fabric/fabric-" + mcVersion + ".mainclass");
                break;
            case "optifine":
                mainClassFile = librariesDir.resolve("optifine/optifine-" + mcVersion + ".mainclass");
                break;
            case "neoforge":
                mainClassFile = librariesDir.resolve("neoforge/" + mcVersion + ".mainclass");
                if (!Files.exists(mainClassFile) && loaderVersion != null) {
                    mainClassFile = librariesDir.resolve("neoforge/neoforge-" + loaderVersion + ".mainclass");
                }
                break;
        }
        if (mainClassFile != null && Files.exists(mainClassFile)) {
            // A read failure falls through to the version-JSON lookup instead of propagating.
            try { return Files.readString(mainClassFile).trim(); } catch (IOException ignored) {}
        }
        String mainClass = readMainClassFromVersionDir(mcVersion);
        return mainClass != null ? mainClass : "net.minecraft.client.main.Main";
    }

    /**
     * Any failure, such as malformed JSON or a non-object root, returns null so the caller uses
     * its default.
     */
    private String readMainClassFromVersionDir(String mcVersion) {
        try {
            Path verJson = gameDir.resolve("versions/" + mcVersion + "/" + mcVersion + ".json");
            if (Files.exists(verJson)) {
                JsonObject obj = JsonParser.parseString(Files.readString(verJson)).getAsJsonObject();
                return obj.has("mainClass") ? obj.get("mainClass").getAsString() : null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Only Fabric contributes extras: jars sitting directly in libraries/fabric, not in
     * subfolders, sorted by path for a stable order. Other loaders and a missing folder give an
     * empty list, and a listing error keeps whatever was already added.
     */
    public List<Path> getExtraClasspath(String mcVersion, String loaderType, String loaderVersion) {
        List<Path> extras = new ArrayList<>();
        if ("fabric".equals(loaderType)) {
            Path fd = librariesDir.resolve("fabric");
            if (Files.exists(fd)) {
                try (Stream<Path> s = Files.list(fd)) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(extras::add);
                } catch (IOException ignored) {}
            }
        }
        return extras;
    }

    /**
     * A cheap file-existence check: Forge and NeoForge look for a version JSON under two folder
     * naming schemes, while Fabric and OptiFine look for their marker file. Null or "vanilla"
     * always counts as installed, while an empty loaderType reports false.
     */
    public boolean isLoaderInstalled(String loaderType, String mcVersion, String loaderVersion) {
        if (loaderType == null || "vanilla".equals(loaderType)) return true;
        if (loaderVersion == null || loaderVersion.isEmpty()) return false;
        return switch (loaderType) {
            case "forge" -> {
                String forgeId = mcVersion + "-forge-" + loaderVersion;
                // Example: X and Y check both versions/X-forge-Y/X-forge-Y.json and
                // versions/X-Y/X-Y.json.
                String forgeAlt = mcVersion + "-" + loaderVersion;
                yield Files.exists(gameDir.resolve("versions/" + forgeId + "/" + forgeId + ".json"))
                        || Files.exists(gameDir.resolve("versions/" + forgeAlt + "/" + forgeAlt + ".json"));
            }
            case "neoforge" -> {
                String nfId = "neoforge-" + loaderVersion;
                Path verJson = gameDir.resolve("versions/" + nfId + "/" + nfId + ".json");
                Path folderJson = gameDir.resolve("versions/" + loaderVersion + "/" + loaderVersion + ".json");
                yield Files.exists(verJson) || Files.exists(folderJson);
            }
            case "fabric" -> Files.exists(librariesDir.resolve("fabric/fabric-" + mcVersion + ".mainclass"));
            case "optifine" -> Files.exists(librariesDir.resolve("optifine/optifine-" + mcVersion + ".mainclass"));
            default -> false;
        };
    }

    /**
     * Collects only the libraries whose destination file is missing, downloads them in parallel,
     * and returns how many succeeded. The destination comes from downloads.artifact, else a
     * top-level url plus path, else the Maven name resolved against baseUrl. Entries that match
     * none of these, or whose name has fewer than three parts, are skipped without a log line.
     */
    private int downloadLibraryList(JsonArray libs, LogCallback cb, String baseUrl) throws Exception {
        List<LibDownload> tasks = new ArrayList<>();
        for (JsonElement el : libs) {
            if (!el.isJsonObject()) continue;
            JsonObject lib = el.getAsJsonObject();
            String art = lib.has("name") ? lib.get("name").getAsString() : null;
            Path dest = null; String url = null;
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject a = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                url = a.get("url").getAsString();
                dest = librariesDir.resolve(a.get("path").getAsString());
            } else if (lib.has("url") && lib.has("path")) {
                url = lib.get("url").getAsString();
                dest = librariesDir.resolve(lib.get("path").getAsString());
            } else if (art != null) {
                dest = mavenToPath(art);
                url = mavenToUrl(art, baseUrl);
            }
            // Rejects destinations that normalize to a location outside librariesDir before
            // anything is created or written.
            if (dest != null && !isInsideLibrariesDir(dest)) {
                cb.onLog("[LIB] Skipped, path outside libraries: " + dest);
                continue;
            }
            if (dest != null && url != null && !Files.exists(dest)) {
                tasks.add(new LibDownload(url, dest));
            }
        }
        if (tasks.isEmpty()) return 0;
        AtomicInteger downloaded = new AtomicInteger(0);
        // Pool size is min(16, tasks); e.g. 5 missing files get 5 threads.
        ExecutorService es = Executors.newFixedThreadPool(
                Math.min(LIB_DOWNLOAD_THREADS, tasks.size()));
        List<Future<?>> futures = new ArrayList<>();
        for (LibDownload dl : tasks) {
            futures.add(es.submit(() -> {
                // Each task logs its own failure and skips the counter, so one bad download does
                // not stop the others and the returned count covers successes only.
                try {
                    Files.createDirectories(dl.dest().getParent());
                    vds.downloadFile(dl.url(), dl.dest());
                    downloaded.incrementAndGet();
                } catch (Exception e) {
                    cb.onLog("[LIB] Failed: " + e.getMessage());
                }
            }));
        }
        // Futures are awaited one after another, with up to 120 seconds each, so the total wait
        // can exceed 120 seconds. A future that times out is cancelled with interruption.
        var timeout = Duration.ofSeconds(120);
        for (Future<?> f : futures) {
            try { f.get(timeout.toMillis(), TimeUnit.MILLISECONDS); }
            catch (ExecutionException ignored) {}
            catch (TimeoutException e) { f.cancel(true); }
        }
        // shutdown does not wait for tasks that are still running; the count is read as it stands
        // once every future has completed, failed or been cancelled.
        es.shutdown();
        return downloaded.get();
    }

    /**
     * Normalizing both sides removes . and .. segments, so the prefix test compares real
     * locations, and the libraries folder itself is rejected as a destination. Example:
     * libraries/../x.jar normalizes to a sibling of libraries and fails.
     */
    private boolean isInsideLibrariesDir(Path p) {
        Path base = librariesDir.toAbsolutePath().normalize();
        Path target = p.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Maps group:artifact:version to the Maven repository layout under librariesDir, turning dots
     * in the group into folders; any fourth part, such as a classifier, is ignored. Example:
     * g.h:art:1.0 gives g/h/art/1.0/art-1.0.jar.
     */
    private Path mavenToPath(String name) {
        String[] p = name.split(":");
        if (p.length < 3) return null;
        String g = p[0].replace('.', '/'), n = p[1], v = p[2];
        return librariesDir.resolve(g + "/" + n + "/" + v + "/" + n + "-" + v + ".jar");
    }

    /**
     * Builds the same relative layout as mavenToPath on top of baseUrl, adding a slash only when
     * baseUrl lacks one, so a base with or without a trailing slash gives the same URL.
     */
    private String mavenToUrl(String name, String baseUrl) {
        if (name == null || baseUrl == null) return null;
        String[] p = name.split(":");
        if (p.length < 3) return null;
        String g = p[0].replace('.', '/'), n = p[1], v = p[2];
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return base + g + "/" + n + "/" + v + "/" + n + "-" + v + ".jar";
    }

    /**
     * Client mode: writes a launcher_profiles.json holding an empty profiles object only when
     * gameDir has none, then installs into gameDir.
     */
    private void runInstaller(Path installer, LogCallback cb) throws Exception {
        Path pf = gameDir.resolve("launcher_profiles.json");
        if (!Files.exists(pf)) Files.writeString(pf, "{\"profiles\":{}}");
        runInstaller(installer, cb, "--installClient", gameDir);
    }

    /**
     * Runs java -jar installer <mode> <dir> with the target as working directory, streams the
     * merged output to cb, and fails on a five-minute timeout or a nonzero exit. The watchdog
     * kills a hung process so the blocking read loop ends instead of hanging.
     */
    private void runInstaller(Path installer, LogCallback cb, String mode, Path gameDirArg) throws Exception {
        Files.createDirectories(gameDirArg);
        String javaExe = resolveJavaExe();
        Process p = new ProcessBuilder(javaExe, "-jar", installer.toAbsolutePath().toString(),
                mode, gameDirArg.toAbsolutePath().toString())
            .directory(gameDirArg.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        p.onExit().orTimeout(5, TimeUnit.MINUTES).whenComplete((r, t) -> { if (t != null) p.destroyForcibly(); });
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String l; while ((l = br.readLine()) != null) cb.onLog("[INSTALLER] " + l);
        }
        if (!p.waitFor(5, TimeUnit.MINUTES)) { p.destroyForcibly();
            throw new IOException("Installer timed out after 5 minutes"); }
        int code = p.exitValue();
        if (code != 0) throw new IOException("Installer exit code " + code);
    }
}
