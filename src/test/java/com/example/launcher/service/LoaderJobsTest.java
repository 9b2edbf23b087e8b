/*
 * Runs Fabric, Forge, NeoForge and OptiFine through install, launch, dependency-crash analysis,
 * library merging and local servers, using the same ModLoaderService and VersionDownloadService
 * that GameLaunchService is given. services() must run first. latest() picks the newest loader
 * version for a game version. launch() follows a fixed order: download the game, fill in a loader
 * version if the profile has none, install the loader only while resolveMainClass still answers
 * the vanilla main class, then start the game and return its Output.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.GameJobsTest.Output;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/** Mod loaders through the services as MainController joins them: install, launch, crash analysis, local servers. */
class LoaderJobsTest {
    /**
     * The preset name is also the name of its folder under mods, and that is how the OptiFine jar
     * is tied to the Forge launch.
     */
    static final String OPTIFINE_PRESET = "Без модов и сборок [Forge+OptiFine]";
    @TempDir
    Path dir;
    final LauncherConfig config = new LauncherConfig();
    VersionDownloadService versions;
    ModLoaderService loaders;
    GameLaunchService games;

    void services() {
        config.setMinMemoryMb(64);
        config.setMaxMemoryMb(256);
        versions = new VersionDownloadService(dir);
        loaders = new ModLoaderService(dir, versions);
        games = new GameLaunchService(dir, loaders, versions, config);
    }

    /** MainController's fetchLoaderVersions + resolveLatestLoaderVersion. */
    String latest(String mc, String loader) throws Exception {
        // Lists come newest first, so element 0 is the latest. An empty list makes get(0) throw.
        // Any loader name not matched falls through to OptiFine.
        List<String> list = switch (loader) {
            case "forge" -> versions.getForgeVersions(mc);
            case "neoforge" -> versions.getNeoForgeVersions(mc);
            case "fabric" -> versions.getFabricVersions(mc);
            default -> versions.getOptiFineVersions(mc);
        };
        return list.get(0);
    }

    /** As MainController.launchGame: download the game, install the loader while its main class is still vanilla, launch. */
    Output launch(Profile p, CompletableFuture<Integer> exit) throws Exception {
        String mc = p.getVersionId(), loader = p.getModLoader();
        versions.downloadVersion(mc, m -> { });
        if (p.getModLoaderVersion() == null) p.setModLoaderVersion(latest(mc, loader));
        // The main class stays vanilla until the loader is installed, so a loader that is already
        // installed is not installed again.
        if ("net.minecraft.client.main.Main".equals(loaders.resolveMainClass(mc, loader, p.getModLoaderVersion()))) {
            // The loader name, upper-cased with the root locale, must equal a Loader constant. The
            // root locale keeps the i in fabric from becoming a dotted capital under a Turkish
            // default.
            loaders.installLoader(mc, ModLoaderService.Loader.valueOf(loader.toUpperCase(Locale.ROOT)), p.getModLoaderVersion(), m -> { });
        }
        Output out = new Output();
        games.launchGame(p, mc, out, exit::complete);
        return out;
    }

    Profile profile(String name, String mc, String loader) {
        // Memory is limited to 64 to 256 MB in the profile as well as in the config.
        Profile p = new Profile(name, "Steve", "", mc, loader);
        p.setMinMemoryMb(64);
        p.setMaxMemoryMb(256);
        return p;
    }

    @ParameterizedTest
    @CsvSource({"fabric, 1.20.1, Fabric 0.16.9", "forge, 1.20.1, Forge 47.4.0", "neoforge, 1.21.1, NeoForge 21.1.77",
            "optifine, 1.20.1, OptiFine HD_U_I6"})
    void loaderIsInstalledAndTheGameStartsThroughIt(String loader, String mc, String started) throws Exception {
        services();
        // Only the forge row also adds OptiFine, so Forge with OptiFine in its mods folder is
        // covered without a separate row.
        boolean withOptiFine = loader.equals("forge");
        if (withOptiFine) {
            // The vanilla panel's "Forge + OptiFine": the OptiFine jar goes into the preset's mods folder.
            Path jar = loaders.downloadOptiFineJarForForge(mc, latest(mc, "optifine"), m -> { });
            Path preset = Files.createDirectories(dir.resolve("mods").resolve(OPTIFINE_PRESET));
            Files.copy(jar, preset.resolve(jar.getFileName()));
        }
        Output out = launch(profile(withOptiFine ? OPTIFINE_PRESET : "Без модов и сборок", mc, loader), new CompletableFuture<>());
        // Each loader names its version and the hand-over to the vanilla main class, which shows
        // the game really started through it.
        out.await(started + " started, handing over to net.minecraft.client.main.Main");
        out.await("Game started");
        assertTrue(games.isGameRunning());
        games.stopGame();
        // After the launch, the OptiFine jar from the preset folder is expected in the top-level
        // mods folder, named for 1.20.1 and HD_U_I6.
        if (withOptiFine) assertTrue(Files.exists(dir.resolve("mods/OptiFine_1.20.1_HD_U_I6.jar")));
    }

    @Test
    void fabricModWithoutItsDependencyCrashesTheGameAndTheAnalyzerSuggestsInstallingIt() throws Exception {
        services();
        // The mod's fabric.mod.json requires somedep >=1.2.0, which nothing in the build provides.
        Path mods = Files.createDirectories(dir.resolve("mods/Моя сборка"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mods.resolve("coolmod-1.0.jar")))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"coolmod\",\"version\":\"1.0\",\"name\":\"Cool Mod\","
                    + "\"depends\":{\"fabricloader\":\">=0.15\",\"somedep\":\">=1.2.0\"}}").getBytes(StandardCharsets.UTF_8));
        }
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        Output out = launch(profile("Моя сборка", "1.20.1", "fabric"), exit);
        // Exit code 1 marks the loader's refusal to start. The joined output is then handed to the
        // analyzer as a crash log.
        assertEquals(1, exit.get(30, SECONDS));
        String log = String.join("\n", out.lines);
        assertTrue(ModConflictAnalyzer.looksLikeModConflict(log), log);
        ModConflictAnalyzer.Suggestion s = ModConflictAnalyzer.analyze(log).get(0);
        assertEquals(ModConflictAnalyzer.Action.INSTALL, s.action);
        assertEquals("somedep", s.modTitle);
        // The required 1.2.0 comes back as the prefix 1.2, its first two parts.
        assertEquals("1.2", s.versionPrefix);
    }

    @Test
    void aLibraryTheLoaderNeedsNewerThanTheGameIsTheOneOnTheClasspath() throws Exception {
        services();
        Profile p = profile("Без модов и сборок", "1.20.1", "forge");
        p.setModLoaderVersion("47.4.0");
        versions.downloadVersion("1.20.1", m -> { });
        loaders.installLoader("1.20.1", ModLoaderService.Loader.FORGE, "47.4.0", m -> { });
        // The loader's version JSON lists a newer com.mojang:logging than the game's 1.1.1.
        Path json = dir.resolve("versions/1.20.1-forge-47.4.0/1.20.1-forge-47.4.0.json");
        // Adds com.mojang:logging 1.2.0 to the loader's libraries. The game itself lists 1.1.1, so
        // only the newer one may reach the classpath.
        Files.writeString(json, Files.readString(json).replace("\"libraries\":[", "\"libraries\":[{\"name\":\"com.mojang:logging:1.2.0\"},"));
        Path newer = Files.createDirectories(dir.resolve("libraries/com/mojang/logging/1.2.0")).resolve("logging-1.2.0.jar");
        // A copy of the old jar at the new path is enough, because the test checks only which file
        // path is passed.
        Files.copy(dir.resolve("libraries/com/mojang/logging/1.1.1/logging-1.1.1.jar"), newer);
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        launch(p, exit).await("Game started");
        // The launcher hands the game its arguments, classpath included, in an @argfile.
        ProcessHandle game = ProcessHandle.current().children().max(Comparator.comparing(h -> h.info().startInstant().orElseThrow())).orElseThrow();
        String args = Files.readString(Path.of(game.info().arguments().orElseThrow()[0].substring(1)));
        assertTrue(args.contains(newer.toString()) && !args.contains("logging-1.1.1.jar"), args);
        games.stopGame();
        exit.get(15, SECONDS);
    }

    @ParameterizedTest
    @CsvSource({"fabric, Fabric 0.16.9, fabric-server-launch.jar", "forge, Forge 47.4.0, run.sh"})
    void localLoaderServerIsInstalledStartsAndStops(String loader, String started, String launcher) throws Exception {
        services();
        String name = "Сервер " + loader;
        Profile local = profile(name, "1.20.1", loader);
        local.setModLoaderVersion(latest("1.20.1", loader));
        Output out = new Output();
        CountDownLatch ready = new CountDownLatch(1);
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        games.launchServer(local, 25602, out, ready::countDown, exit::complete);
        assertTrue(ready.await(30, SECONDS), String.valueOf(out.lines));
        Path serverDir = games.serverDirFor(local);
        // Each loader's server needs its own launcher file beside server.jar:
        // fabric-server-launch.jar for Fabric and run.sh for Forge.
        assertTrue(Files.exists(serverDir.resolve("server.jar")) && Files.exists(serverDir.resolve(launcher)));
        out.await(started + " server starting");
        games.stopServer(name);
        // Stopping through stopServer must end the server with exit code 0.
        assertEquals(0, exit.get(15, SECONDS));
        assertFalse(games.isServerRunning(name));
    }

    @Test
    void loaderVersionsAreNewestFirstForTheGameVersionOnly() throws Exception {
        services();
        // Only builds for 1.20.1 are listed, newest first.
        assertEquals(List.of("47.4.0", "47.3.0", "47.2.0"), versions.getForgeVersions("1.20.1"));
        // Compared by number: 21.1.72 is newer than 21.1.9; 21.0 builds serve 1.21.1 too, after 21.1.
        assertEquals(List.of("21.1.77", "21.1.72", "21.1.9", "21.0.167"), versions.getNeoForgeVersions("1.21.1"));
        // A two-part game version is its line's first release: NeoForge numbers 1.21 as 21.0.
        assertEquals(List.of("21.0.167"), versions.getNeoForgeVersions("1.21"));
        assertEquals(List.of("HD_U_I6", "HD_U_I5"), versions.getOptiFineVersions("1.20.1"));
    }
}
