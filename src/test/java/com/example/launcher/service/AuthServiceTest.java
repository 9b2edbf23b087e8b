/*
 * Checks the whole account path in a temp directory: a device-code sign-in, an online launch whose
 * arguments must carry the signed-in identity, and a fresh service that reads the same account
 * file back. One AuthService instance is shared by the sign-in and GameLaunchService. The restore
 * step depends on the earlier sign-in having written accountFile.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.GameJobsTest.Output;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AuthServiceTest {
    @TempDir
    Path dir;

    /** J13: вход по коду устройства, онлайн-запуск с аккаунтом, затем новый AuthService восстанавливает сессию из файла. */
    @Test
    void deviceCodeSignInLaunchesOnlineAndRestores() throws Exception {
        // Both the signing-in service and the restoring one are built on this path, and it is the
        // only link between them.
        Path accountFile = dir.resolve("account.json");
        AuthService auth = new AuthService(accountFile);
        auth.setLogger(System.out::println);
        auth.beginLogin();
        // The last status is used as the failure message, so a refused poll shows why in the
        // report.
        assertTrue(auth.pollForToken(), auth.getLastStatus());
        assertTrue(auth.isLoggedIn());
        assertTrue(auth.hasLicense());

        // An online build launches with the account, as MainController hands AuthService to GameLaunchService.
        VersionDownloadService versions = new VersionDownloadService(dir);
        GameLaunchService games = new GameLaunchService(dir, new ModLoaderService(dir, versions), versions, new LauncherConfig());
        games.setAuthService(auth);
        versions.downloadVersion("1.20.1");
        Profile p = new Profile("Online", "Steve", "", "1.20.1", "vanilla");
        p.setOnlineMode(true);
        Output out = new Output();
        // The null last argument gives no exit callback, because this test only waits for the
        // printed argument line.
        games.launchGame(p, "1.20.1", out, null);
        // A space is appended so that the last argument on the line can also match an expected
        // pair that ends in a space.
        String args = out.await("Arguments: ") + " ";
        games.stopGame();
        assertTrue(args.contains("--username " + auth.getUsername() + " --uuid " + auth.getUuid() + " ")
                && args.contains("--accessToken " + auth.getAccessToken() + " --userType msa "), args);

        AuthService restored = new AuthService(accountFile);
        // A new instance reports logged out until tryRestoreSession reads the saved account back.
        assertFalse(restored.isLoggedIn());
        assertTrue(restored.tryRestoreSession(), restored.getLastStatus());
        assertEquals(auth.getUsername(), restored.getUsername());
        assertEquals(auth.getUuid(), restored.getUuid());
        assertTrue(restored.hasLicense());
    }
}
