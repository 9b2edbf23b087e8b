/*
 * Checks that heartbeats reach the backend only when telemetry is on. Two stats services run side
 * by side, each with its own telemetry id file, and the backend is asked how many pings it counted
 * for each id. The disabled config is read through ConfigService from a JSON file, so the loading
 * of the telemetryEnabled flag is covered too.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J16 heartbeat: the launcher's own backend (stand-in). */
class BackendTest {
    @Test
    void heartbeatOnlyWithTelemetryOn(@TempDir Path dir) throws Exception {
        Path on = dir.resolve("on"), off = dir.resolve("off");
        Files.createDirectories(on);
        Files.createDirectories(off);
        // The nanoTime suffix makes each run's ids new, so pings the backend kept from earlier
        // runs are not counted.
        Files.writeString(on.resolve("telemetry_id.txt"), "test-on-" + System.nanoTime());
        Files.writeString(off.resolve("telemetry_id.txt"), "test-off-" + System.nanoTime());
        Files.writeString(dir.resolve("launcher.json"), "{\"telemetryEnabled\": false}");
        LauncherConfig disabled = new ConfigService(dir.resolve("launcher.json")).loadConfig();

        OnlineStatsService quiet = new OnlineStatsService(off, disabled);
        OnlineStatsService stats = new OnlineStatsService(on, new LauncherConfig());
        quiet.start();
        stats.start();
        try {
            int pings = 0;
            // Polls every 100 ms for up to about 10 s and stops at the first counted ping.
            for (int i = 0; i < 100 && pings == 0; i++) {
                Thread.sleep(100);
                pings = pingsOf(on);
            }
            assertEquals(1, pings, "the first heartbeat goes out at start");
            // The quiet service started first, so after this extra wait it has had at least as
            // long as the other one to send the ping it must not send.
            Thread.sleep(300);
            assertEquals(0, pingsOf(off), "no heartbeat with telemetry off");
        } finally {
            stats.stop();
            quiet.stop();
        }
    }

    /**
     * Reads the id back and asks the backend for its count. The regex keeps only the digits after
     * "pings":, so a body without that field reaches parseInt unchanged and fails.
     */
    private static int pingsOf(Path gameDir) throws Exception {
        String id = Files.readString(gameDir.resolve("telemetry_id.txt"));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("https://service-host.example/api/online.php?id=" + id)).build(), HttpResponse.BodyHandlers.ofString());
        return Integer.parseInt(r.body().replaceAll(".*\"pings\":(\\d+).*", "$1"));
    }
}
