/*
 * Rewrites a jar into a temporary file beside it, dropping signature block files directly under
 * META-INF and the per-entry sections of the manifest, then replaces the original with it. Every
 * other entry is copied with its name, content and timestamp into a new ZipOutputStream, which
 * compresses with its default deflate method. On an I/O error the temp file is deleted and the
 * original jar is left as it was.
 */
package com.example.launcher.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Снимает подпись с клиентского jar: удаляет META-INF/*.SF, *.RSA, *.DSA, *.EC и
 * дайджесты записей из MANIFEST.MF, чтобы загрузчики модов могли менять его классы.
 */
public class VersionPatcher {

    public static void patchClientJar(Path jar) throws IOException {
        // The temp file sits in the jar's own directory so the final move stays on one file
        // system; its name starts with the jar's name.
        Path tmp = Files.createTempFile(jar.toAbsolutePath().getParent(), jar.getFileName().toString(), ".tmp");
        try (ZipFile in = new ZipFile(jar.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                String upper = name.toUpperCase(Locale.ROOT);
                // Matched on the upper-cased name, so "META-INF/x.rsa" is dropped as well; a file
                // in a subfolder such as "META-INF/sub/x.SF" does not match and is kept.
                if (upper.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                byte[] data;
                try (InputStream is = in.getInputStream(e)) {
                    data = is.readAllBytes();
                }
                if (upper.equals("META-INF/MANIFEST.MF")) {
                    // Only the main attributes stay; the per-entry sections hold the signature digests.
                    Manifest mf = new Manifest(new ByteArrayInputStream(data));
                    mf.getEntries().clear();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Rewrites the manifest with only what remains after the clear above, the main
                    // attributes.
                    mf.write(buf);
                    data = buf.toByteArray();
                }
                // A fresh entry, so the source entry's sizes, CRC and compression method do not
                // carry over to data that may have changed.
                ZipEntry copy = new ZipEntry(name);
                copy.setTime(e.getTime());
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
        // Runs only after try-with-resources has closed both files, so the finished archive
        // replaces the jar.
        Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
    }
}
