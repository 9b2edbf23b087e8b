/*
 * Turns an instance's game version, loader, loader version and mod list into one copyable text
 * link, and back. encode fills a Payload, serializes it to JSON with Gson, seals it with AES-GCM
 * under a key derived once at class load, and Base64url-encodes the IV-prefixed result after a
 * fixed prefix. decode undoes these steps in reverse order and returns the Payload. Prefix,
 * encoding, authentication, parse and empty-list failures all come back as
 * IllegalArgumentException with a user-facing message.
 */
package com.example.launcher.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes / decodes a "build link": a snapshot of an instance — game version,
 * loader, loader version, and the list of mods.
 *
 * Wire format: {@code Blauncher/link/<base64url(iv || aesgcm(json))>}
 *
 * - JSON is the SHARE format: {@code {"n":name,"v":mc,"l":loader,"lv":loaderVer,"m":[{"id":slug,"t":title},...]}}.
 * - The link carries the loader settings plus one entry per mod — no whole
 *   version files.
 * - Encryption: a SHA-256-derived static key, AES-GCM, prepended IV.
 */
public final class ModShareCodec {

    private static final String PREFIX = "Blauncher/link/";

    private static final Gson GSON = new Gson();

    /**
     * Hashed once at class initialization; the 32-byte SHA-256 digest makes the cipher run as
     * AES-256. Changing the input string makes every link already shared fail GCM authentication.
     */
    private static final byte[] KEY_BYTES = sha256("<share-link-key-placeholder>");
    /**
     * decrypt uses this same constant to split the IV from the ciphertext, so both sides must
     * agree on it.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to every ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;

    private ModShareCodec() {}

    public static final class Mod {
        /** Mod slug/ID. */
        public String id;
        /** Human-readable title. */
        public String t;

        public Mod() {}
        public Mod(String id, String t) { this.id = id; this.t = t; }
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming a field here or in Mod changes
     * the link format, and links already shared no longer parse into it.
     */
    public static final class Payload {
        /** Instance name. */
        public String n;
        /** Minecraft version (e.g. "1.20.1"). */
        public String v;
        /** Loader type name. */
        public String l;
        /** Loader version. */
        public String lv;
        /** Mod list. */
        public List<Mod> m = new ArrayList<>();
    }

    /** Produces a {@link #PREFIX}-prefixed share link. */
    public static String encode(String name, String mc, String loader, String loaderVer, List<Mod> mods) {
        Payload payload = new Payload();
        payload.n = name;
        payload.v = mc;
        payload.l = loader;
        payload.lv = loaderVer;
        // A null list becomes "m":[], but decode rejects an empty mod list, so such a link cannot
        // be read back.
        payload.m = mods != null ? mods : new ArrayList<Mod>();

        byte[] json = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        byte[] sealed = encrypt(json);
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the link. For
        // example, 100 bytes of JSON become 12 + 100 + 16 = 128 bytes, which is 171 characters.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(sealed);
    }

    /** Strips the prefix, decodes, decrypts and parses the payload. Throws on any shape/auth failure or an empty mod list. */
    public static Payload decode(String link) {
        if (link == null) {
            throw new IllegalArgumentException("Empty code.");
        }
        // Trimming tolerates whitespace picked up when copying. The prefix match is
        // case-sensitive.
        String trimmed = link.trim();
        if (!trimmed.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not a BLauncher build link (must start with \"" + PREFIX + "\").");
        }
        String body = trimmed.substring(PREFIX.length());
        byte[] sealed;
        try {
            sealed = Base64.getUrlDecoder().decode(body);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("The link is corrupted (bad encoding).");
        }
        byte[] json;
        try {
            // A wrong key or any altered byte fails tag verification here.
            json = decrypt(sealed);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("The link is corrupted or wasn't created by this launcher.");
        }

        Payload payload;
        try {
            // Gson returns null for empty JSON text, which the null check below covers.
            payload = GSON.fromJson(new String(json, StandardCharsets.UTF_8), Payload.class);
        } catch (JsonSyntaxException ex) {
            throw new IllegalArgumentException("The link is corrupted (bad data).");
        }
        if (payload == null || payload.m == null || payload.m.isEmpty()) {
            throw new IllegalArgumentException("The link contains no mods.");
        }
        return payload;
    }

    private static byte[] encrypt(byte[] plaintext) {
        try {
            // Each call draws a fresh random IV, so encoding the same instance twice gives
            // different links. Reusing an IV under one key would undo GCM's guarantees.
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY_BYTES, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            // The layout is IV first, then ciphertext with its tag appended; decrypt splits it at
            // the same offset.
            byte[] out = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ciphertext, 0, out, iv.length, ciphertext.length);
            return out;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES-GCM unavailable on this JVM", ex);
        }
    }

    private static byte[] decrypt(byte[] sealed) throws GeneralSecurityException {
        // A 12-byte blob passes this check, but doFinal still throws because it has no room for
        // the tag.
        if (sealed.length < GCM_IV_LENGTH) {
            throw new GeneralSecurityException("Blob too short to contain an IV.");
        }
        byte[] iv = Arrays.copyOfRange(sealed, 0, GCM_IV_LENGTH);
        byte[] ciphertext = Arrays.copyOfRange(sealed, GCM_IV_LENGTH, sealed.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY_BYTES, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(ciphertext);
    }

    private static byte[] sha256(String input) {
        try {
            // SHA-256 must be present on every Java platform, so the catch below only satisfies
            // the checked exception.
            return MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
