/*
 * Collects candidate java executables from JAVA_HOME, each PATH entry and the usual JVM folders of
 * each OS. It runs each candidate with -version to learn its major version, then picks one by
 * exact version or by the lowest version in a range. installedJavas rebuilds that map on every
 * call to getJavaForExactVersion or findBestJava, so each call starts new processes and nothing is
 * cached between calls.
 */
package com.example.launcher.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Находит установленные на компьютере Java (JAVA_HOME, PATH, стандартные папки JVM
 * каждой ОС) и определяет их основную версию запуском {@code java -version}.
 */
public class JavaVersionDetector {
    private static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    private static final String EXE = WINDOWS ? "java.exe" : "java";
    /**
     * Captures the quoted text after "version", for example 17.0.2 from: openjdk version "17.0.2".
     */
    private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

    /**
     * Основная версия Java по выводу {@code -version}: "1.8.0_x" → 8, "17.0.2" → 17;
     * -1, если запустить не удалось.
     */
    public int getMajorVersion(String javaPath) {
        try {
            // java -version writes to stderr, so stderr is merged into the stream read below.
            Process p = new ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The output was already read to end of stream above, so this only bounds the wait for
            // the exit; its result is not checked.
            p.waitFor(10, TimeUnit.SECONDS);
            Matcher m = VERSION.matcher(out);
            if (!m.find()) return -1;
            // Splits on dots, dashes, plus signs and underscores: "1.8.0_392" becomes
            // ["1","8","0","392"], and "21-ea" becomes ["21","ea"].
            String[] parts = m.group(1).split("[.\\-+_]");
            // Until Java 9 the major sits after "1."
            return Integer.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0]);
        } catch (IOException | NumberFormatException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Найденная Java ровно этой основной версии или null. */
    public String getJavaForExactVersion(int major) {
        for (Map.Entry<String, Integer> e : installedJavas().entrySet()) {
            // Unboxing compares by value. The first match in candidate order wins: JAVA_HOME, then
            // PATH, then the fixed folders.
            if (e.getValue() == major) return e.getKey();
        }
        return null;
    }

    /** Найденная Java с версией в [min, max], ближайшая к min; null, если такой нет. */
    public String findBestJava(int min, int max) {
        String best = null;
        int bestMajor = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> e : installedJavas().entrySet()) {
            int v = e.getValue();
            // The strict < keeps the first-seen path among several with the same lowest major.
            // Example: with min 17, no upper limit, and both 21 and 17 found, 17 is picked.
            if (v >= min && v <= max && v < bestMajor) {
                best = e.getKey();
                bestMajor = v;
            }
        }
        return best;
    }

    /** Исполняемые файлы java (без повторов по реальному пути) → основная версия. */
    private Map<String, Integer> installedJavas() {
        List<Path> candidates = new ArrayList<>();
        String javaHome = System.getenv("JAVA_HOME");
        // Listed first, so JAVA_HOME's java leads the map order whenever it exists.
        if (javaHome != null && !javaHome.isBlank()) candidates.add(Path.of(javaHome, "bin", EXE));
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isBlank()) candidates.add(Path.of(dir, EXE));
            }
        }
        // Each root is listed only one level deep, and every child gets both a bin candidate and a
        // Contents/Home/bin candidate.
        String[] roots = WINDOWS
                ? new String[]{"C:\\Program Files\\Java", "C:\\Program Files (x86)\\Java",
                        "C:\\Program Files\\Eclipse Adoptium", "C:\\Program Files\\Zulu",
                        "C:\\Program Files\\Microsoft", "C:\\Program Files\\BellSoft"}
                : new String[]{"/usr/lib/jvm", "/usr/java", "/opt/java", "/opt/jdk",
                        "/Library/Java/JavaVirtualMachines", System.getProperty("user.home") + "/.sdkman/candidates/java"};
        for (String root : roots) {
            Path rootDir = Path.of(root);
            if (!Files.isDirectory(rootDir)) continue;
            // A root that cannot be listed is skipped without notice.
            try (Stream<Path> dirs = Files.list(rootDir)) {
                dirs.forEach(d -> {
                    candidates.add(d.resolve("bin").resolve(EXE));
                    // macOS bundles keep the runtime under Contents/Home
                    candidates.add(d.resolve("Contents/Home/bin").resolve(EXE));
                });
            } catch (IOException ignored) {
            }
        }

        Map<String, Integer> found = new LinkedHashMap<>();
        for (Path c : candidates) {
            // Drops the many PATH and root candidates that do not exist.
            if (!Files.isRegularFile(c)) continue;
            try {
                // Resolving symlinks merges a link such as /usr/bin/java with the runtime it
                // points to, so each real runtime is started only once.
                String real = c.toRealPath().toString();
                if (found.containsKey(real)) continue;
                int major = getMajorVersion(real);
                // A failed run returns -1 and is left out of the map.
                if (major > 0) found.put(real, major);
            } catch (IOException ignored) {
            }
        }
        return found;
    }
}
