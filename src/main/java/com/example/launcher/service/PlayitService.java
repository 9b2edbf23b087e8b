/*
 * Controls a tunneling agent on Windows, either as a console process the launcher starts itself or
 * as the installed playitd service. download looks up the latest release through the GitHub API
 * and saves the matching asset as playit/playit.exe under the game directory, next to secret.txt.
 * start prefers the registered service, which it starts with elevation; otherwise it needs both
 * the binary and a saved secret, runs the agent, and streams its output to the callback. isRunning
 * and stop consider both the tracked process and the service, which is queried with sc.
 */
package com.example.launcher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * Manages the playit.gg agent (https://playit.gg/) - a third-party tunneling
 * client that exposes a local game server to the public internet without port
 * forwarding. Downloads the latest agent binary from GitHub, runs it with a
 * user-supplied secret key (or the installed playitd Windows service), and
 * stops it on demand.
 */
public class PlayitService {

    /**
     * The response is JSON with an assets array, and each asset has a name and a
     * browser_download_url.
     */
    private static final String LATEST_RELEASE_API =
            "https://api.github.com/repos/playit-cloud/playit-agent/releases/latest";
    /**
     * Only this exact asset name is accepted, so a release without it makes download fail.
     */
    private static final String ASSET_NAME = "playit-windows-x86_64-signed.exe";
    private static final String SERVICE_NAME = "playitd";
    /**
     * Used for connecting and for the release-info request; the binary download sets its own
     * two-minute timeout.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Path gameDir;
    /**
     * Set by start, and cleared by the watcher thread when that same process exits.
     */
    private Process playitProcess;
    private Thread outputThread;

    public PlayitService(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path agentExe() {
        return gameDir.resolve("playit").resolve("playit.exe");
    }

    public boolean isInstalled() {
        return Files.exists(agentExe());
    }

    private Path secretFile() {
        return gameDir.resolve("playit").resolve("secret.txt");
    }

    /**
     * Checks only that the file exists, so an empty secret file still counts as saved.
     */
    public boolean hasSecret() {
        return Files.exists(secretFile());
    }

    public void saveSecret(String secret) throws IOException {
        Files.createDirectories(secretFile().getParent());
        // The key is trimmed before writing, and loadSecret trims again on read.
        Files.writeString(secretFile(), secret.trim());
    }

    private String loadSecret() throws IOException {
        return Files.readString(secretFile()).trim();
    }

    public boolean isRunning() {
        // The local process is checked first; if there is none, the sc service query decides, and
        // any failure running it counts as not running.
        if (playitProcess != null && playitProcess.isAlive()) return true;
        try {
            return isServiceRunning();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isServiceRegistered() throws IOException, InterruptedException {
        // sc query exits with 0 only when the service is registered, whatever its state.
        return runCommand("sc", "query", SERVICE_NAME) == 0;
    }

    private boolean isServiceRunning() throws IOException, InterruptedException {
        String out = runCommandCapture("sc", "query", SERVICE_NAME);
        // Looks for the word RUNNING anywhere in the sc output, decoded as UTF-8.
        return out != null && out.contains("RUNNING");
    }

    private int runCommand(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is drained before waitFor so the child cannot block on a full pipe and leave
        // waitFor hanging.
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }

    /** Starting/stopping a Windows service requires admin rights - runs
     *  {@code net <verb> playitd} elevated via UAC. */
    private int runElevatedNetCommand(String verb) throws IOException, InterruptedException {
        // Start-Process with -Verb RunAs shows the UAC prompt, and -Wait with exit $p.ExitCode
        // makes PowerShell's exit code equal the one from net. Only the literals start and stop
        // are passed as verb.
        String innerScript = "$p = Start-Process -FilePath 'net' -ArgumentList '"
                + verb + "','" + SERVICE_NAME + "' -Verb RunAs -WindowStyle Hidden -PassThru -Wait; exit $p.ExitCode";
        Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                "-Command", innerScript).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }

    private String runCommandCapture(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is ignored here; callers rely only on the captured text.
        p.waitFor();
        return out;
    }

    /** Downloads the agent binary from the latest GitHub release unless it is
     *  already present. Blocks - call from a background thread when used from the UI. */
    public void download(GameLaunchService.GameOutputCallback callback)
            throws IOException, InterruptedException {
        // Checks only that the file exists, so an existing file is never replaced by a newer
        // release.
        if (isInstalled()) {
            callback.onOutput("[PLAYIT] Already downloaded.");
            return;
        }
        callback.onOutput("[PLAYIT] Fetching latest release info...");
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(LATEST_RELEASE_API))
                .timeout(HTTP_TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .GET()
                .build();
        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new IOException("Failed to fetch playit.gg release info: HTTP " + resp.statusCode());
        }

        JsonObject release = JsonParser.parseString(resp.body()).getAsJsonObject();
        JsonArray assets = release.getAsJsonArray("assets");
        String downloadUrl = null;
        // Stops at the first asset whose name matches ASSET_NAME exactly.
        for (JsonElement el : assets) {
            JsonObject asset = el.getAsJsonObject();
            if (ASSET_NAME.equals(asset.get("name").getAsString())) {
                downloadUrl = asset.get("browser_download_url").getAsString();
                break;
            }
        }
        if (downloadUrl == null) {
            throw new IOException("playit.gg release is missing the expected \"" + ASSET_NAME + "\" asset.");
        }

        callback.onOutput("[PLAYIT] Downloading agent...");
        Path target = agentExe();
        Files.createDirectories(target.getParent());
        HttpRequest download = HttpRequest.newBuilder()
                .uri(URI.create(downloadUrl))
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build();
        // The whole binary is held in memory before it is written to disk.
        HttpResponse<byte[]> binary = httpClient.send(download, HttpResponse.BodyHandlers.ofByteArray());
        if (binary.statusCode() != 200) {
            throw new IOException("Failed to download playit.gg agent: HTTP " + binary.statusCode());
        }
        Files.write(target, binary.body(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE);
        callback.onOutput("[PLAYIT] Downloaded to " + target);
    }

    /** Starts the agent. If the playitd Windows service is registered, this
     *  starts that service (elevated) instead of launching a console process
     *  directly. */
    public void start(GameLaunchService.GameOutputCallback callback)
            throws IOException, InterruptedException {
        // This covers both a tracked local process and a running service, so neither is started
        // twice.
        if (isRunning()) {
            callback.onOutput("[PLAYIT] Already running.");
            return;
        }
        // A registered service takes precedence, so in that case neither the downloaded binary nor
        // the saved secret is needed.
        if (isServiceRegistered()) {
            callback.onOutput("[PLAYIT] Starting the installed playitd service (admin approval required)...");
            int code = runElevatedNetCommand("start");
            // Any non-zero exit code from net, forwarded through PowerShell, is reported as a
            // failure.
            if (code != 0) {
                throw new IOException("Could not start the playitd service (exit code " + code
                        + "). If a UAC prompt appeared, make sure to click \"Yes\" - "
                        + "otherwise open Services.msc and starting \"" + SERVICE_NAME
                        + "\" manually.");
            }
            callback.onOutput("[PLAYIT] Service started.");
            return;
        }
        if (!isInstalled()) {
            throw new IOException("playit.gg agent isn't downloaded yet.");
        }
        if (!hasSecret()) {
            throw new IOException("No playit.gg secret key saved yet.");
        }
        // The secret from secret.txt is passed to the agent as its --secret argument.
        ProcessBuilder pb = new ProcessBuilder(
                agentExe().toAbsolutePath().toString(),
                "--secret", loadSecret());
        // The agent runs with the playit folder as its working directory.
        pb.directory(agentExe().getParent().toFile());
        // Merging stderr into stdout lets one reader thread forward all of the agent's output.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // Stored before the threads start, so isRunning reports true at once.
        playitProcess = process;

        outputThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine returns null at end of stream once the agent closes its output, which
                // ends the thread.
                while ((line = reader.readLine()) != null) {
                    callback.onOutput("[PLAYIT] " + line);
                }
            } catch (IOException e) {
                callback.onError("Error reading playit.gg output: " + e.getMessage());
            }
        });
        // As a daemon, the reader does not keep the JVM alive after the launcher exits.
        outputThread.setDaemon(true);
        outputThread.start();

        // Clears playitProcess when this agent exits, unless a newer start has replaced it, so
        // isRunning falls back to the service check.
        new Thread(() -> {
            try {
                // Blocks until the agent exits; the callback then reports the exit code.
                int code = process.waitFor();
                callback.onOutput("[PLAYIT] Agent closed with exit code: " + code);
            } catch (InterruptedException e) {
                callback.onError("playit.gg process interrupted: " + e.getMessage());
            } finally {
                if (playitProcess == process) playitProcess = null;
            }
        }).start();
    }

    public void stop() {
        if (playitProcess != null && playitProcess.isAlive()) {
            // destroy asks the process to terminate and does not wait; the watcher thread clears
            // playitProcess once it actually exits.
            playitProcess.destroy();
        }
        // Also stops the installed Windows service, if one is registered.
        try {
            // This runs even when a local process was just stopped, so a registered service is
            // always sent an elevated stop, which can show a UAC prompt.
            if (isServiceRegistered()) {
                // The exit code is ignored, so a declined or failed stop goes unreported.
                runElevatedNetCommand("stop");
            }
        } catch (Exception ignored) {
            // Best-effort - service stop requires UAC approval.
        }
    }
}
