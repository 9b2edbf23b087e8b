package com.example.launcher.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class VersionPatcherTest {
    @Test
    void removesSignatureAndKeepsClasses(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("1.20.1.jar");
        byte[] cls = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61};
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            put(out, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: net.minecraft.client.main.Main\r\n\r\n"
                    + "Name: net/minecraft/client/main/Main.class\r\nSHA-256-Digest: 3q2+7w==\r\n\r\n").getBytes());
            put(out, "META-INF/MOJANGCS.SF", "Signature-Version: 1.0\r\n".getBytes());
            put(out, "META-INF/MOJANGCS.RSA", new byte[]{1, 2, 3});
            put(out, "META-INF/OTHER.DSA", new byte[]{4});
            put(out, "net/minecraft/client/main/Main.class", cls);
            put(out, "assets/lang/en_us.json", "{}".getBytes());
        }

        VersionPatcher.patchClientJar(jar);

        try (JarFile patched = new JarFile(jar.toFile())) {
            assertNull(patched.getEntry("META-INF/MOJANGCS.SF"));
            assertNull(patched.getEntry("META-INF/MOJANGCS.RSA"));
            assertNull(patched.getEntry("META-INF/OTHER.DSA"));
            Manifest mf = patched.getManifest();
            assertTrue(mf.getEntries().isEmpty(), "per-entry digests dropped");
            assertEquals("net.minecraft.client.main.Main", mf.getMainAttributes().getValue("Main-Class"));
            ZipEntry main = patched.getEntry("net/minecraft/client/main/Main.class");
            assertArrayEquals(cls, patched.getInputStream(main).readAllBytes());
            assertNotNull(patched.getEntry("assets/lang/en_us.json"));
        }
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
