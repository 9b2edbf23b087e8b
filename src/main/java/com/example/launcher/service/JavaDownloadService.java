/*
 * Maps a Minecraft version string to a range of Java major versions, and downloads a matching JRE
 * from the Adoptium API into runtime/java-<major> under the game directory. downloadAndInstallJava
 * fetches an archive for the current OS and CPU and clears the target folder. It then unpacks the
 * archive with unzip on Windows or the tar command elsewhere, and locates bin/java with findJava.
 * getJavaExecutable reuses that same lookup to find an earlier install without touching the
 * network. The OS is read once into static fields shared by all methods.
 */
package com.example.launcher.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Подбирает диапазон версий Java для версии Minecraft и при необходимости скачивает
 * Java (Eclipse Temurin JRE через API Adoptium) в {@code gameDir/runtime/java-<major>}.
 */
public class JavaDownloadService {
    /**
     * The three format slots take the major version, the OS name and the architecture, in that
     * order.
     */
    private static final String ADOPTIUM_BINARY = "https://api.adoptium.net/v3/binary/latest/%d/ga/%s/%s/jre/hotspot/normal/eclipse";
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * Decides both the archive format (zip or tar.gz) and the executable name (java.exe or java).
     */
    private static final boolean WINDOWS = OS_NAME.contains("win");
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Path runtimeDir;

    public JavaDownloadService(Path gameDir) {
        this.runtimeDir = gameDir.resolve("runtime");
    }

    /**
     * Диапазон совместимых версий Java {min, max} для версии Minecraft:
     * до 1.16.x — 8..16, 1.17 — 16+, 1.18–1.20.4 — 17+, с 1.20.5 — 21+
     * (max = Integer.MAX_VALUE — без верхней границы). Для нераспознанной версии
     * (снапшот) min = 0: требование тогда берётся из JSON версии.
     */
    public int[] getJavaVersionRange(String mcVersion) {
        // Splits "1.20.4" into ["1","20","4"]; only versions starting with "1" are classified, and
        // anything else returns {0, MAX}.
        String[] parts = mcVersion == null ? new String[0] : mcVersion.split("\\.");
        int minor, patch;
        try {
            if (parts.length < 2 || !"1".equals(parts[0])) return new int[]{0, Integer.MAX_VALUE};
            minor = Integer.parseInt(parts[1]);
            // A missing patch counts as 0, so "1.20" is treated like 1.20.0 and gets Java 17.
            patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return new int[]{0, Integer.MAX_VALUE};
        }
        if (minor <= 16) return new int[]{8, 16};
        if (minor == 17) return new int[]{16, Integer.MAX_VALUE};
        // Example: "1.20.4" gives minor 20 and patch 4 < 5, so {17, MAX}; "1.20.5" and "1.21" fall
        // through to {21, MAX}.
        if (minor < 20 || (minor == 20 && patch < 5)) return new int[]{17, Integer.MAX_VALUE};
        return new int[]{21, Integer.MAX_VALUE};
    }

    /** Исполняемый файл ранее скачанной этим сервисом Java нужной версии или null. */
    public Path getJavaExecutable(int major) {
        Path dir = runtimeDir.resolve("java-" + major);
        // Only the folder this service unpacks into is checked; if that folder is missing, the
        // version counts as not installed.
        if (!Files.isDirectory(dir)) return null;
        try {
            Path exe = findJava(dir);
            // A java file that findJava found but that lacks execute permission is reported as
            // absent.
            return exe != null && Files.isExecutable(exe) ? exe : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Скачивает JRE нужной версии для текущих ОС и процессора, распаковывает её
     * (tar.gz или zip на Windows) и возвращает путь к исполняемому файлу java.
     */
    public String downloadAndInstallJava(int major, Consumer<String> log) throws Exception {
        // Any OS name that neither contains "win" nor "mac" is sent to the API as linux.
        String os = WINDOWS ? "windows" : OS_NAME.contains("mac") ? "mac" : "linux";
        String archName = System.getProperty("os.arch").toLowerCase();
        // The aarch64/arm64 test must come first, since "aarch64" also contains "64". For example,
        // "amd64" becomes x64 and "x86" becomes x32.
        String arch = archName.contains("aarch64") || archName.contains("arm64") ? "aarch64"
                : archName.contains("64") ? "x64" : "x32";
        String url = String.format(ADOPTIUM_BINARY, major, os, arch);
        log.accept("[JAVA] Скачивание Java " + major + " (" + os + "/" + arch + ")...");

        Files.createDirectories(runtimeDir);
        Path archive = runtimeDir.resolve("java-" + major + (WINDOWS ? ".zip" : ".tar.gz"));
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).GET().build();
        // The body is streamed straight into the archive file, which exists even on an error
        // status and is deleted just below in that case.
        HttpResponse<Path> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofFile(archive));
        if (resp.statusCode() != 200) {
            Files.deleteIfExists(archive);
            throw new IOException("Adoptium: HTTP " + resp.statusCode() + " для Java " + major);
        }

        // A half-unpacked earlier attempt is replaced
        Path target = runtimeDir.resolve("java-" + major);
        if (Files.exists(target)) {
            try (Stream<Path> old = Files.walk(target)) {
                // Reverse order deletes children before their parent directories, which
                // Files.delete needs because it fails on a non-empty folder.
                for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(target);
        log.accept("[JAVA] Распаковка Java " + major + "...");
        if (WINDOWS) {
            unzip(archive, target);
        } else {
            // tar keeps the file modes and symlinks of the runtime
            Process tar = new ProcessBuilder("tar", "-xzf", archive.toString(), "-C", target.toString())
                    .redirectErrorStream(true).start();
            // The output is read fully before waitFor, so tar cannot stall on a full pipe; on a
            // non-zero exit that text becomes the error message.
            String out = new String(tar.getInputStream().readAllBytes());
            if (tar.waitFor() != 0) throw new IOException("tar: " + out.trim());
        }
        // The archive is removed only after a successful unpack, so an exception before this point
        // leaves it in runtimeDir.
        Files.delete(archive);

        Path exe = findJava(target);
        if (exe == null) throw new IOException("В архиве Java " + major + " нет bin/java");
        // Sets the execute bit in case unpacking did not keep it; the boolean result of the call
        // is not checked.
        exe.toFile().setExecutable(true);
        return exe.toString();
    }

    /** bin/java под папкой распаковки: между ними верхняя папка архива (и Contents/Home на macOS). */
    private Path findJava(Path dir) throws IOException {
        String exe = WINDOWS ? "java.exe" : "java";
        // A depth of 5 reaches target/<top folder>/bin/java as well as the macOS
        // target/<top>/Contents/Home/bin/java, and the first match in walk order wins.
        try (Stream<Path> files = Files.walk(dir, 5)) {
            return files.filter(p -> p.getFileName().toString().equals(exe)
                    && p.getParent().getFileName().toString().equals("bin")).findFirst().orElse(null);
        }
    }

    private void unzip(Path archive, Path target) throws IOException {
        try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entry names are resolved as given against the target, and directories and files
                // are created in archive order.
                Path out = target.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // each entry's end; REPLACE_EXISTING lets a rerun overwrite files.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
