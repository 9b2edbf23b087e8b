/*
 * Drives version listing, download and repair, an offline vanilla launch, native extraction,
 * version deletion and a local server through VersionDownloadService and GameLaunchService. Each
 * test first calls services(), which builds both services over the per-test temp directory with a
 * small memory config. GameLaunchService receives that same VersionDownloadService and a
 * ModLoaderService built over it. Process output reaches the tests through Output, whose await
 * polls the collected lines, so the checks on launch arguments and server replies wait for printed
 * text instead of return values.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/** The game's jobs through the services as MainController joins them: version list, vanilla launch, local server. */
class GameJobsTest {
    @TempDir
    Path dir;
    final LauncherConfig config = new LauncherConfig();
    VersionDownloadService versions;
    GameLaunchService games;

    /** Game or server output; await returns the first line containing the text, waiting up to 15 s. */
    static final class Output implements GameLaunchService.GameOutputCallback {
        /**
         * onOutput may be called while await iterates. A copy-on-write list gives each pass a
         * snapshot instead of throwing ConcurrentModificationException.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        public void onOutput(String message) {
            lines.add(message);
        }

        String await(String text) throws InterruptedException {
            // 300 passes of 50 ms make up the 15 s limit. The sleep sits in the update clause, so
            // the first check runs without delay.
            for (int i = 0; i < 300; i++, Thread.sleep(50)) {
                for (String l : lines) if (l.contains(text)) return l;
            }
            throw new AssertionError("no line with \"" + text + "\" in " + lines);
        }
    }

    /**
     * Must run before anything else in a test. It sets the memory limits on config before
     * GameLaunchService receives it, and both service fields stay null until it runs.
     */
    void services() {
        config.setMinMemoryMb(64);
        config.setMaxMemoryMb(256);
        versions = new VersionDownloadService(dir);
        games = new GameLaunchService(dir, new ModLoaderService(dir, versions), versions, config);
    }

    /** The profile MainController launches from the vanilla panel, with the user name typed in. */
    Profile vanilla(String version, String username) {
        Profile p = new Profile();
        p.setName("Без модов и сборок");
        p.setVersionId(version);
        p.setModLoader("vanilla");
        p.setUsername(username);
        return p;
    }

    @Test
    void versionListHasReleasesAndTheSnapshotOnlyWhenShown() throws Exception {
        services();
        // The snapshot 24w33a is listed only when asked for, and then it comes first. Releases are
        // listed newest first.
        assertEquals(List.of("1.21.1", "1.20.1", "1.16.5"), versions.getAvailableVersions(false));
        assertEquals(List.of("24w33a", "1.21.1", "1.20.1", "1.16.5"), versions.getAvailableVersions(true));
    }

    @Test
    void vanillaGameIsDownloadedLaunchedOfflineAndStopped() throws Exception {
        services();
        // A fresh temp directory has nothing installed.
        assertFalse(versions.isVersionFullyInstalled("1.20.1"));
        versions.downloadVersion("1.20.1", m -> { });
        // The required Java major is known once the version is downloaded: 17 for 1.20.1.
        assertEquals(17, versions.getRequiredJavaMajorVersion("1.20.1"));
        // A lost asset object makes the install incomplete; downloading again brings it back.
        Path object;
        // Any regular file under assets/objects will do. Deleting it must be noticed by the
        // completeness check, and the next download must restore it.
        try (var files = Files.walk(dir.resolve("assets/objects"))) {
            object = files.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        Files.delete(object);
        assertFalse(versions.isVersionFullyInstalled("1.20.1"));
        versions.downloadVersion("1.20.1", m -> { });
        assertTrue(Files.exists(object));
        assertTrue(versions.isVersionFullyInstalled("1.20.1"));
        Output out = new Output();
        // Completed with the process exit code through the launch's exit callback.
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        games.launchGame(vanilla("1.20.1", "Steve"), "1.20.1", out, exit::complete);
        String args = out.await("Arguments: ") + " ";
        assertTrue(games.isGameRunning());
        // The expected offline uuid is the name-based UUID of "OfflinePlayer:" plus the user name,
        // so for Steve it is the same on every run.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        // Each expected piece ends in a space, so that, for example, "--username Steve" cannot
        // match a longer name.
        for (String a : List.of("--username Steve ", "--uuid " + uuid + " ", "--accessToken 0 ", "--userType offline ",
                "--version 1.20.1 ", "--gameDir " + dir + " ", "--assetIndex 5 ")) {
            assertTrue(args.contains(a), a + " missing in " + args);
        }
        games.stopGame();
        // The test requires only that the code of a stopped game is not 0.
        assertNotEquals(0, exit.get(15, SECONDS));
        // Waiting for the closing line before checking isGameRunning gives the launcher's exit
        // handling time to finish.
        out.await("[LAUNCH] Game closed with exit code");
        assertFalse(games.isGameRunning());
    }

    @Test
    void onlyTheNativesOfTheJvmsArchitectureAreExtracted() throws Exception {
        services();
        versions.downloadVersion("1.20.1", m -> { });
        // As from LWJGL 3.3: one natives jar per architecture, each with liblwjgl.so in its own folder.
        String libs = "";
        for (String arch : List.of("x64", "arm64")) {
            // x64 gets the bare classifier natives-linux, and arm64 gets natives-linux-arm64.
            String classifier = "natives-linux" + (arch.equals("x64") ? "" : "-" + arch);
            Path jar = Files.createDirectories(dir.resolve("libraries/org/lwjgl/lwjgl/3.3.1")).resolve("lwjgl-3.3.1-" + classifier + ".jar");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
                zip.putNextEntry(new ZipEntry("linux/" + arch + "/org/lwjgl/liblwjgl.so"));
                zip.write(arch.getBytes(StandardCharsets.UTF_8));
            }
            libs += "{\"name\":\"org.lwjgl:lwjgl:3.3.1:" + classifier + "\",\"downloads\":{\"artifact\":{\"path\":\"org/lwjgl/lwjgl/3.3.1/"
                    + jar.getFileName() + "\"}}},";
        }
        Path json = dir.resolve("versions/1.20.1/1.20.1.json");
        // Prepends both entries by plain text replacement, which works only because the JSON
        // contains the exact text "libraries":[ .
        Files.writeString(json, Files.readString(json).replace("\"libraries\":[", "\"libraries\":[" + libs));
        Output out = new Output();
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        games.launchGame(vanilla("1.20.1", "Steve"), "1.20.1", out, exit::complete);
        out.await("Game started");
        Path natives;
        // Takes the first entry under natives, so this relies on the launch having left a single
        // natives folder there.
        try (var dirs = Files.list(dir.resolve("natives"))) {
            natives = dirs.findFirst().orElseThrow();
        }
        // The file content shows which jar was unpacked: arm64 on an aarch64 JVM, x64 on any
        // other. The file is read directly from the natives folder, so the linux/<arch>/ prefix
        // must have been dropped during extraction.
        assertEquals(System.getProperty("os.arch").equals("aarch64") ? "arm64" : "x64", Files.readString(natives.resolve("liblwjgl.so")));
        games.stopGame();
        exit.get(15, SECONDS);
    }

    @Test
    void deletingAVersionKeepsOtherVersionsWhoseIdsContainIt() throws Exception {
        services();
        versions.downloadVersion("1.20.1", m -> { });
        // All three ids start with 1.20. The assertions expect deleting 1.20 to remove
        // 1.20-OptiFine_HD_U_H9 and to keep 1.20-pre1 and the installed 1.20.1.
        for (String v : List.of("1.20", "1.20-pre1", "1.20-OptiFine_HD_U_H9")) Files.createDirectories(dir.resolve("versions").resolve(v));
        versions.deleteVersion("1.20");
        assertFalse(Files.exists(dir.resolve("versions/1.20-OptiFine_HD_U_H9")));
        assertTrue(Files.exists(dir.resolve("versions/1.20-pre1")));
        assertTrue(versions.isVersionFullyInstalled("1.20.1"));
    }

    @Test
    void localVanillaServerIsInstalledStartsAnswersCommandsAndStops() throws Exception {
        services();
        String name = "Мой сервер";
        Profile local = new Profile(name, "Steve", "", "1.20.1", "vanilla");
        Output out = new Output();
        CountDownLatch ready = new CountDownLatch(1);
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        // Port 25601 is used here and 25602 in LoaderJobsTest, so the two server tests never want
        // the same port.
        games.launchServer(local, 25601, out, ready::countDown, exit::complete);
        // The launcher's ready callback counts the latch down. On timeout, the collected output
        // becomes the failure message.
        assertTrue(ready.await(15, SECONDS), String.valueOf(out.lines));
        assertTrue(Files.exists(games.serverDirFor(local).resolve("server.jar")));
        assertTrue(games.isServerRunning(name));
        games.sendServerCommand(name, "say hello");
        // The server echoes a say command into its log after "INFO]: ", and that text is what
        // await matches.
        out.await("INFO]: say hello");
        games.stopServer(name);
        // A stop through stopServer must end with exit code 0, unlike the stopped game above.
        assertEquals(0, exit.get(15, SECONDS));
        assertFalse(games.isServerRunning(name));
    }
}
