package com.example.launcher.service;

import com.example.launcher.model.BrandPlugin;
import com.example.launcher.model.LauncherConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** J11 plugin activation and catalog, J16 heartbeat: the launcher's own backend (stand-in). */
class BackendTest {
    @Test
    void licenceServerRefusesKeysAndCatalogLoads() throws Exception {
        PluginLicenseService licence = new PluginLicenseService();
        for (String key : new String[]{"ABCD-EFGH-IJKL", ""}) {
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> licence.validate(key, "localhost").get(15, TimeUnit.SECONDS));
            PluginLicenseService.PluginLicenseException refused =
                    assertInstanceOf(PluginLicenseService.PluginLicenseException.class, e.getCause());
            assertFalse(refused.isTransportFailure());
            assertNotNull(refused.getMessage());
            if (!key.isEmpty()) {
                assertEquals(PluginLicenseService.PluginLicenseException.ERROR_KEY_NOT_FOUND, refused.getErrorCode());
            }
        }

        List<BrandPlugin> catalog = new BrandPluginCatalogService().fetchCatalog().get(15, TimeUnit.SECONDS);
        assertFalse(catalog.isEmpty());
        for (BrandPlugin p : catalog) {
            assertNotNull(p.getId());
            assertNotNull(p.getName());
            assertTrue(p.getDownloadUrl().startsWith("https://"));
            assertEquals(64, p.getSha256().length());
        }
    }

    @Test
    void heartbeatOnlyWithTelemetryOn(@TempDir Path dir) throws Exception {
        Path on = dir.resolve("on"), off = dir.resolve("off");
        Files.createDirectories(on);
        Files.createDirectories(off);
        Files.writeString(on.resolve("telemetry_id.txt"), "test-on-" + System.nanoTime());
        Files.writeString(off.resolve("telemetry_id.txt"), "test-off-" + System.nanoTime());
        LauncherConfig disabled = new LauncherConfig();
        disabled.setTelemetryEnabled(false);

        OnlineStatsService quiet = new OnlineStatsService(off, disabled);
        OnlineStatsService stats = new OnlineStatsService(on, new LauncherConfig());
        quiet.start();
        stats.start();
        try {
            int pings = 0;
            for (int i = 0; i < 100 && pings == 0; i++) {
                Thread.sleep(100);
                pings = pingsOf(on);
            }
            assertEquals(1, pings, "the first heartbeat goes out at start");
            Thread.sleep(300);
            assertEquals(0, pingsOf(off), "no heartbeat with telemetry off");
        } finally {
            stats.stop();
            quiet.stop();
        }
    }

    private static int pingsOf(Path gameDir) throws Exception {
        String id = Files.readString(gameDir.resolve("telemetry_id.txt"));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("https://service-host.example/api/online.php?id=" + id)).build(), HttpResponse.BodyHandlers.ofString());
        return Integer.parseInt(r.body().replaceAll(".*\"pings\":(\\d+).*", "$1"));
    }
}
