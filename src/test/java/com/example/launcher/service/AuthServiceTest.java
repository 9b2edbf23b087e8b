package com.example.launcher.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuthServiceTest {
    @TempDir
    Path dir;

    /** J13: вход по коду устройства, затем новый AuthService восстанавливает сессию из файла. */
    @Test
    void deviceCodeSignInAndRestore() throws Exception {
        Path accountFile = dir.resolve("account.json");
        AuthService auth = new AuthService(accountFile);
        auth.setLogger(System.out::println);
        Map<String, Object> device = auth.beginLogin();
        assertFalse(((String) device.get("userCode")).isBlank());
        assertTrue(((String) device.get("verificationUri")).startsWith("https://"));

        assertTrue(auth.pollForToken(), auth.getLastStatus());
        assertTrue(auth.isLoggedIn());
        assertTrue(auth.hasLicense());
        assertNotNull(auth.getUsername());
        assertTrue(auth.getUuid().matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"), auth.getUuid());
        assertNotNull(auth.getAccessToken());

        AuthService restored = new AuthService(accountFile);
        assertFalse(restored.isLoggedIn());
        assertTrue(restored.tryRestoreSession(), restored.getLastStatus());
        assertEquals(auth.getUsername(), restored.getUsername());
        assertEquals(auth.getUuid(), restored.getUuid());
        assertTrue(restored.hasLicense());
        assertNotEquals(auth.getAccessToken(), restored.getAccessToken());
    }
}
