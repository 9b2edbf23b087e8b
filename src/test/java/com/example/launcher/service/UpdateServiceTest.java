package com.example.launcher.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J15: the launcher finds a newer build, downloads it with progress, verifies it and replaces itself. */
class UpdateServiceTest {
    private final UpdateService updates = new UpdateService();

    @Test
    void findsNewerVersionAndDownloadsVerifiedFile() throws Exception {
        UpdateService.UpdateManifest m = updates.checkForUpdate();
        assertNotNull(m);
        assertTrue(updates.isNewer(m.latestVersion, "v1.4"));

        List<Integer> progress = new ArrayList<>();
        Path file = updates.downloadAndVerify(m.downloadUrlJar, m.sha256Jar, progress::add);
        try {
            assertEquals(m.sha256Jar, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))));
            assertTrue(progress.size() > 2, "progress advances: " + progress);
            assertEquals(0, progress.get(0));
            assertEquals(100, progress.get(progress.size() - 1));
            for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
        } finally {
            Files.deleteIfExists(file);
        }

        List<Path> before = leftovers();
        assertThrows(IOException.class, () -> updates.downloadAndVerify(m.downloadUrlJar, "00".repeat(32), p -> { }));
        assertEquals(before, leftovers(), "a refused download is deleted");
    }

    @Test
    void comparesVersionsByNumber() {
        assertTrue(updates.isNewer("v1.10", "v1.9"));
        assertTrue(updates.isNewer("1.4.1", "v1.4"));
        assertFalse(updates.isNewer("v1.4", "v1.4"));
        assertFalse(updates.isNewer("v1.3", "v1.4"));
    }

    @Test
    void replacesRunningFileAndStartsIt(@TempDir Path dir) throws Exception {
        Path self = dir.resolve("launcher.sh");
        Files.writeString(self, "#!/bin/sh\necho old\n");
        Path downloaded = dir.resolve("new.tmp");
        Files.writeString(downloaded, "#!/bin/sh\necho started > \"" + dir.resolve("started.txt") + "\"\n");

        updates.applyUpdateAndRestart(downloaded, self);

        assertTrue(Files.readString(self).contains("started"));
        assertEquals("#!/bin/sh\necho old\n", Files.readString(dir.resolve("launcher.sh.old")));
        assertFalse(Files.exists(downloaded));
        for (int i = 0; i < 50 && !Files.exists(dir.resolve("started.txt")); i++) Thread.sleep(100);
        assertTrue(Files.exists(dir.resolve("started.txt")), "the new version was started");
    }

    private static List<Path> leftovers() throws IOException {
        try (Stream<Path> s = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return s.filter(p -> p.getFileName().toString().startsWith("blauncher-update-")).sorted().toList();
        }
    }
}
