/*
 * Covers three things: how a game version's Java requirement maps to a range of majors, how a
 * major is read from a java executable's version output, and downloading a runtime when no
 * installed Java fits. getJavaVersionRange yields {min, max}, with OPEN as the upper bound when
 * there is none. The download test passes that range on to JavaVersionDetector.findBestJava.
 */
package com.example.launcher.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class JavaRuntimeTest {
    /**
     * The upper bound of a range that accepts any newer Java.
     */
    private static final int OPEN = Integer.MAX_VALUE;

    @Test
    void downloadsJavaWhenNoInstalledJavaFits(@TempDir Path gameDir) throws Exception {
        JavaDownloadService downloads = new JavaDownloadService(gameDir);
        JavaVersionDetector detector = new JavaVersionDetector();
        int[] range = downloads.getJavaVersionRange("1.16.5");
        // The test is skipped, not failed, when an installed Java already fits, since the download
        // path would then not be exercised.
        assumeTrue(detector.findBestJava(range[0], range[1]) == null, "this machine has a Java for 1.16.5");

        List<String> log = new ArrayList<>();
        // The returned path must lie under runtime in the game directory and equal what
        // getJavaExecutable reports for the same minimum major.
        String java = downloads.downloadAndInstallJava(range[0], log::add);
        assertTrue(Path.of(java).startsWith(gameDir.resolve("runtime")), java);
        assertEquals(Path.of(java), downloads.getJavaExecutable(range[0]));
        assertTrue(detector.getMajorVersion(java) > 0);
    }

    @Test
    void javaRangeFollowsGameVersion(@TempDir Path gameDir) {
        JavaDownloadService s = new JavaDownloadService(gameDir);
        assertArrayEquals(new int[]{8, 16}, s.getJavaVersionRange("1.16.5"));
        // 1.16.5 is capped at Java 16. From 1.17 on, the range is open upward and its minimum
        // steps to 16, then 17 at 1.18, then 21 at 1.20.5.
        assertArrayEquals(new int[]{16, OPEN}, s.getJavaVersionRange("1.17.1"));
        assertArrayEquals(new int[]{17, OPEN}, s.getJavaVersionRange("1.18"));
        assertArrayEquals(new int[]{17, OPEN}, s.getJavaVersionRange("1.20.4"));
        assertArrayEquals(new int[]{21, OPEN}, s.getJavaVersionRange("1.20.5"));
        // Unknown (snapshot) ids leave the requirement to the version JSON
        assertEquals(0, s.getJavaVersionRange("24w14a")[0]);
    }

    @Test
    void majorVersionIsReadFromJavaVersionOutput(@TempDir Path dir) throws Exception {
        JavaVersionDetector detector = new JavaVersionDetector();
        // 1.8.0_402 is read as 8, the second number of the old 1.x scheme. 17.0.2 gives its first
        // number.
        assertEquals(8, detector.getMajorVersion(fakeJava(dir, "old", "java version \\\"1.8.0_402\\\"")));
        assertEquals(17, detector.getMajorVersion(fakeJava(dir, "new", "openjdk version \\\"17.0.2\\\" 2022-01-18")));
        // A path that does not exist gives -1 rather than an exception.
        assertEquals(-1, detector.getMajorVersion(dir.resolve("missing").toString()));
    }

    /**
     * Writes a shell script that prints the line to stderr, where java -version prints it. The
     * callers' escaped quotes come out as plain quotes. The script needs /bin/sh.
     */
    private static String fakeJava(Path dir, String name, String versionLine) throws Exception {
        Path script = dir.resolve(name);
        Files.writeString(script, "#!/bin/sh\necho \"" + versionLine + "\" >&2\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }
}
