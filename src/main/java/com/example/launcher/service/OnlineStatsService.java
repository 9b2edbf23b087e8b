/*
 * Sends a periodic anonymous heartbeat so the backend can count running launchers. start checks
 * the config and URL, loads or creates a per-installation id in the game directory, then schedules
 * ping on one daemon thread every five minutes, beginning immediately. Each ping is a GET carrying
 * that id and the launcher version, and every failure is swallowed. stop shuts the scheduler down
 * and is a no-op if start never scheduled anything.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Учёт онлайна лаунчеров. Периодически пингует бэкенд статистики,
 * пока работает лаунчер. Отключается через конфиг когда
 * telemetryEnabled=false.
 */
public class OnlineStatsService {

    /**
     * Базовый URL бэкенда статистики. Без слеша в конце.
     */
    private static final String BASE_URL = "https://service-host.example/api";

    /**
     * Sent both as the v query parameter and inside the User-Agent header.
     */
    private static final String LAUNCHER_VERSION = "1.2";
    /**
     * Converted to seconds for scheduleAtFixedRate, which gives a period of 300 seconds.
     */
    private static final Duration HEARTBEAT_INTERVAL = Duration.ofMinutes(5);
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    private final Path gameDir;
    private final LauncherConfig config;
    /**
     * One client is reused for every ping, and the same 10-second limit applies to connecting and
     * to each whole request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Stays null when start returns early, which is why stop checks for null.
     */
    private ScheduledExecutorService scheduler;
    private String instanceId;

    public OnlineStatsService(Path gameDir, LauncherConfig config) {
        this.gameDir = gameDir;
        this.config = config;
    }

    public void start() {
        // Respect the user's config toggle; a null config counts as
        // "telemetry on".
        if (config != null && !config.isTelemetryEnabled()) return;
        if (BASE_URL.contains("CHANGE-ME")) {
            // Not configured yet — silently skip rather than spamming errors.
            return;
        }

        // The id must be set before scheduling, because the first ping runs with zero delay and
        // reads it.
        instanceId = loadOrCreateInstanceId();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "online-heartbeat");
            // As a daemon, the heartbeat thread does not keep the JVM alive if stop is never
            // called.
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::ping,
                0, HEARTBEAT_INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduler != null) scheduler.shutdownNow();
    }

    private void ping() {
        try {
            String url = BASE_URL + "/ping.php"
                    + "?id=" + instanceId
                    + "&v=" + LAUNCHER_VERSION;
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(HTTP_TIMEOUT)
                    .header("User-Agent", "BLauncher/" + LAUNCHER_VERSION)
                    .GET()
                    .build();
            // Only the request matters, so the response body is discarded and the status code is
            // not checked.
            httpClient.send(req, HttpResponse.BodyHandlers.discarding());
            // Failures here are silently ignored — telemetry must never
            // disrupt the launcher.
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the trimmed content of telemetry_id.txt when it is non-blank, and otherwise writes a
     * fresh random UUID there. If any read or write throws, the catch returns a new UUID that is
     * not saved, so that run reports under a different id.
     */
    private String loadOrCreateInstanceId() {
        Path idFile = gameDir.resolve("telemetry_id.txt");
        try {
            if (Files.exists(idFile)) {
                String existing = Files.readString(idFile).trim();
                if (!existing.isEmpty()) return existing;
            }
            String newId = UUID.randomUUID().toString();
            Files.createDirectories(idFile.getParent());
            Files.writeString(idFile, newId, StandardCharsets.UTF_8);
            return newId;
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }
}
