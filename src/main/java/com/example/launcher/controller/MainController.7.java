package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.agent.AgentException;
import com.example.launcher.agent.AgentModels;
import com.example.launcher.agent.AgentPoller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.VersionDownloadService;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MainController {

    @FXML private ScrollPane screenServerDetail;        // full-page server details

    // ── Server tab: quick launch ────────────────────
    @FXML private ComboBox<Profile> serverBuildCombo;
    @FXML private Button serverStartBtn;
    @FXML private ComboBox<String> serverVanillaVersionCombo, serverVanillaLoaderCombo;
    @FXML private Label serverStatusLabel;
    @FXML private ProgressIndicator serverStartSpinner;
    @FXML private VBox myServersQuickList;
    @FXML private Label serverAdvancedSummaryLabel;
    @FXML private VBox serverAdvancedList;
    @FXML private TextArea consoleArea;
    @FXML private TextField usernameField;

    private LauncherConfig config;

    private VersionDownloadService versionDownloadService;
    private ModLoaderService modLoaderService;
    private GameLaunchService gameLaunchService;

    /**
     * One pool of four threads is shared by server start and stop, VPS status polls and agent
     * uninstalls. Any further tasks wait in the queue, so one slow call delays the rest.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    // ── Server list — every server: a locally-run one (local=true) or a
    //    VPS-hosted one reached through an agent (local=false).
    private final List<ServerEntry> servers = new ArrayList<>();

    // ── "Server details" screen state ────────────────────────────────
    private String focusedServerId;                                    // which entry is open
    /**
     * Clients are cached by entry id and dropped in removeServerFromList, so a deleted entry
     * leaves no client behind.
     */
    private final Map<String, AgentClient> agentClients = new HashMap<>();   // entry id -> client
    private AgentPoller focusedPoller;

    /**
     * Console timestamps use 24-hour time in the machine's default time zone.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    // ── Local server start/stop ──────────────────────────────────────

    /** entry == null starts the quick-panel's own ad-hoc server. */
    private void startLocalServer(ServerEntry entry) {
        String name, mcVersion, loader, username, uuid;
        int minRam, maxRam, port;

        if (entry != null) {
            name = entry.getName();
            mcVersion = entry.getVersion();
            loader = mapDisplayLoaderToInternal(entry.getLoader());
            username = usernameField.getText();
            uuid = "";
            minRam = config.getMinMemoryMb();
            // An entry with no RAM of its own falls back to the launcher-wide maximum. Minimum RAM
            // always comes from the launcher config.
            maxRam = entry.getRamMb() != null ? entry.getRamMb() : config.getMaxMemoryMb();
            port = entry.getPort();
        } else {
            Profile p = serverBuildCombo.getSelectionModel().getSelectedItem();
            if (p == null) {
                log("[SERVER] Выберите сборку перед запуском сервера.");
                return;
            }
            // The vanilla build is recognised only by this exact display name. Only then do the
            // separate version and loader combos override the profile's values.
            boolean isVanilla = "Без модов и сборок".equals(p.getName());
            mcVersion = isVanilla && serverVanillaVersionCombo.getSelectionModel().getSelectedItem()!=null
                    ? serverVanillaVersionCombo.getSelectionModel().getSelectedItem() : p.getVersionId();
            loader = isVanilla && serverVanillaLoaderCombo.getSelectionModel().getSelectedItem()!=null
                    ? mapDisplayLoaderToInternal(serverVanillaLoaderCombo.getSelectionModel().getSelectedItem())
                    : mapDisplayLoaderToInternal(p.getModLoader());
            name = p.getName();
            username = p.getUsername();
            uuid = p.getUuid();
            minRam = p.getMinMemoryMb();
            maxRam = p.getMaxMemoryMb();
            // The ad-hoc server gets a fresh port from nextLocalPort instead of a stored one.
            port = nextLocalPort();
        }

        final String displayName = name;
        // Free-form means the quick panel's own server. Only that case touches the status label,
        // spinner and start button. Saved entries use their pending text instead.
        final boolean isFreeForm = entry == null;
        if (isFreeForm) {
            serverStatusLabel.setText(name + ": " + tr("status_starting"));
            serverStartSpinner.setVisible(true);
            serverStartSpinner.setManaged(true);
        }
        if (entry != null) {
            entry.setPending("Запускается...");
            renderMyServersQuickList();
            renderServerAdvancedList();
        }
        log("[SERVER] Запуск сервера для \"" + name + "\" (" + mcVersion + " " + loader + ", порт " + port + ")...");

        executor.submit(() -> {
            try {
                // Running servers are looked up by name, so the name is the key for start, stop
                // and console routing.
                if (gameLaunchService.isServerRunning(name)) {
                    log("[SERVER] \"" + name + "\" уже запущен.");
                    Platform.runLater(() -> {
                        if (isFreeForm) { serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false); }
                        if (entry != null) entry.setPending(null);
                        renderMyServersQuickList();
                        renderServerAdvancedList();
                    });
                    return;
                }

                Profile local = new Profile(name, username, uuid, mcVersion, loader);
                local.setMinMemoryMb(minRam);
                local.setMaxMemoryMb(maxRam);

                // Resolve the server jar up front; a failure here is ignored
                try {
                    versionDownloadService.getServerJarUrl(mcVersion);
                } catch (Exception e) {
                }
                // The chosen Java is set on this profile and also passed to the mod-loader
                // service. When selectJavaForVersion returns null, neither is changed.
                String required = selectJavaForVersion(mcVersion);
                if (required != null) {
                    local.setJavaPath(required);
                    modLoaderService.overrideJavaPath(required);
                }

                // A modded server needs a concrete loader version. If none is found, the exception
                // goes to the catch below, which clears the spinner and pending state.
                if (!"vanilla".equals(loader)) {
                    log("[SERVER] Определяем последнюю версию " + loader + " для MC " + mcVersion + "...");
                    String latest = resolveLatestLoaderVersion(mcVersion, loader);
                    if (latest == null) {
                        log("[ERROR] Не удалось найти сборку " + loader + " для MC " + mcVersion + " - сервер не будет запущен.");
                        throw new Exception("Нет доступной версии " + loader + " для MC " + mcVersion);
                    }
                    local.setModLoaderVersion(latest);
                }

                // The three callbacks handle an output line, startup and exit. Each is wrapped in
                // Platform.runLater because they touch JavaFX controls.
                gameLaunchService.launchServer(local, port,
                        line -> Platform.runLater(() -> { log("[SERVER] " + line); appendFocusedConsoleLineIfLocal(displayName, "server", line); }),
                        () -> Platform.runLater(() -> {
                            if (isFreeForm) {
                                serverStatusLabel.setText(displayName + ": " + tr("status_running"));
                                serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false);
                                serverStartBtn.setText(tr("stop_btn"));
                            }
                            if (entry != null) entry.setPending(null);
                            renderMyServersQuickList();
                            renderServerAdvancedList();
                            // The detail header and tunnel section are redrawn only if this entry
                            // is the one open on the details screen.
                            if (entry != null && entry.getId().equals(focusedServerId)) {
                                renderServerDetailHeader();
                                renderTunnelSection();
                            }
                        }),
                        code -> Platform.runLater(() -> {
                            if (isFreeForm) {
                                serverStatusLabel.setText(displayName + ": " + tr("status_not_running"));
                                serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false);
                                serverStartBtn.setText(tr("start_btn"));
                            }
                            if (entry != null) entry.setPending(null);
                            renderMyServersQuickList();
                            renderServerAdvancedList();
                            if (entry != null && entry.getId().equals(focusedServerId)) {
                                renderServerDetailHeader();
                                renderTunnelSection();
                            }
                        }));
            } catch (Exception e) {
                // Every failure path clears the pending text and spinner. Without this, the row
                // would stay stuck in its starting state.
                Platform.runLater(() -> {
                    log("[ERROR] Не удалось запустить сервер: " + e.getMessage());
                    if (isFreeForm) { serverStatusLabel.setText(displayName + ": ошибка"); serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false); }
                    if (entry != null) entry.setPending(null);
                    renderMyServersQuickList();
                    renderServerAdvancedList();
                });
            }
        });
    }

    private void stopLocalServer(ServerEntry entry) {
        // The ad-hoc server is stopped under the key from quickPanelServerKey, since it has no
        // entry to take a name from.
        final String name = entry != null ? entry.getName() : quickPanelServerKey();
        final boolean isFreeForm = entry == null;
        log("[SERVER] Остановка сервера \"" + name + "\"...");
        if (isFreeForm) serverStatusLabel.setText(name + ": " + tr("status_stopping"));
        if (entry != null) {
            entry.setPending("Останавливается...");
            renderMyServersQuickList();
            renderServerAdvancedList();
        }
        executor.submit(() -> {
            gameLaunchService.stopServer(name);
            Platform.runLater(() -> {
                if (isFreeForm) { serverStatusLabel.setText(name + ": " + tr("status_not_running")); serverStartBtn.setText(tr("start_btn")); }
                if (entry != null) entry.setPending(null);
                renderMyServersQuickList();
                renderServerAdvancedList();
                // The match is by name, not id, because entry is null for the ad-hoc server.
                ServerEntry focused = findServer(focusedServerId);
                if (focused != null && focused.isLocal() && name.equals(focused.getName())) {
                    renderServerDetailHeader();
                    renderTunnelSection();
                }
            });
        });
    }

    /** Appends a timestamped line to the console when the focused entry is this local server;
     *  the console is trimmed to its last 200000 characters. */
    private void appendFocusedConsoleLineIfLocal(String serverName, String prefix, String text) {
        ServerEntry focused = findServer(focusedServerId);
        if (focused != null && focused.isLocal() && focused.getName().equals(serverName)) {
            consoleArea.appendText("[" + TIME_FMT.format(Instant.now()) + "] " + text + "\n");
            int length = consoleArea.getLength();
            // This keeps only the newest 200000 characters. For example, a length of 200050
            // deletes the first 50.
            if (length > 200000) {
                consoleArea.deleteText(0, length - 200000);
            }
        }
    }

    // ── Server list rendering ────────────────────────────────────────

    private void renderMyServersQuickList() {
        // Both lists are rebuilt from scratch on every render, so row nodes never hold stale
        // state.
        myServersQuickList.getChildren().clear();
        for (ServerEntry server : servers) myServersQuickList.getChildren().add(buildServerRowNode(server, false));
    }

    // ── "All my servers" advanced list ───────────────────────────────

    @FXML private void onOpenServerAdvanced() { renderServerAdvancedList(); goToView("serverAdvanced"); }
    @FXML private void onServerAdvancedBack() { goToView("server"); }

    private void renderServerAdvancedList() {
        serverAdvancedList.getChildren().clear();
        List<ServerEntry> all = servers;
        // Hubs are listed first, each followed by its satellites indented. Entries with no network
        // come after them.
        for (ServerEntry hub : hubs()) {
            serverAdvancedList.getChildren().add(buildServerRowNode(hub, false));
            for (ServerEntry sat : satellitesOf(hub.getId())) serverAdvancedList.getChildren().add(buildServerRowNode(sat, true));
        }
        for (ServerEntry server : all) if (server.getNetwork() == null) serverAdvancedList.getChildren().add(buildServerRowNode(server, false));

        // Local servers count as running when a process exists under their name. Remote ones use
        // the stored flag. Stopped is simply the remainder, so pending entries count as stopped
        // unless already running. For example, 5 entries with 2 running show 2 running and 3
        // stopped.
        long running = all.stream().filter(s -> s.isLocal() ? gameLaunchService.isServerRunning(s.getName()) : s.isRunning()).count();
        serverAdvancedSummaryLabel.setText("Запущено: " + running + " · Остановлено: " + (all.size() - running));

        // The refresh re-renders this list only when a flag changed. After the change the flags
        // match, so the re-render does not cause another re-render by itself.
        refreshVpsStatusesInBackground();
    }

    /**
     * Polls each connected VPS agent for its real status in the background and
     * re-renders the lists when the stored running flag was out of date.
     */
    private void refreshVpsStatusesInBackground() {
        for (ServerEntry server : servers) {
            // Only remote entries with a connected agent are polled, one executor task each.
            if (server.isLocal() || !server.isAgentConnected()) continue;
            AgentClient client = agentClientFor(server);
            executor.submit(() -> {
                try {
                    AgentModels.ServerStatus s = client.getStatus();
                    if (server.isRunning() != s.running) {
                        server.setRunning(s.running);
                        Platform.runLater(() -> { saveServers(); renderServerAdvancedList(); renderMyServersQuickList(); });
                    }
                } catch (AgentException ignored) { /* leave the last known state as-is */ }
            });
        }
    }

    private Node buildServerRowNode(ServerEntry server, boolean indented) {
        HBox row = new HBox(14);
        row.getStyleClass().add("server-row");
        if (indented) row.setPadding(new Insets(12, 4, 12, 30));
        row.setAlignment(Pos.CENTER_LEFT);

        // Same running rule as the summary: a process check for local servers, the stored flag for
        // remote ones.
        boolean running = server.isLocal() ? gameLaunchService.isServerRunning(server.getName()) : server.isRunning();
        Region dot = new Region();
        dot.getStyleClass().add("server-dot");
        // Pending styling wins over the stopped style.
        if (server.getPending() != null) dot.getStyleClass().add("pending");
        else if (!running) dot.getStyleClass().add("off");

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16); spinner.setMaxSize(16, 16); spinner.setMinSize(16, 16);
        spinner.setVisible(server.getPending() != null);
        spinner.setManaged(server.getPending() != null);

        VBox info = new VBox(2);
        Label nameLabel = new Label(server.getName());   nameLabel.getStyleClass().add("server-name");
        String whereLabel = server.isLocal() ? "этот компьютер" : (server.getHost()+":"+server.getPort());
        String statusLabel = server.getPending() != null ? server.getPending() : running ? "Работает" : "Остановлен";
        Label subLabel = new Label(server.getVersion() + " · " + server.getLoader() + " · " + whereLabel + " · " + statusLabel);
        subLabel.getStyleClass().addAll("server-sub", "mono");
        info.getChildren().addAll(nameLabel, subLabel);
        HBox.setHgrow(info, Priority.ALWAYS);

        Button toggleBtn = new Button();
        toggleBtn.getStyleClass().add("server-action");
        // The button works only when the entry is controllable and no start or stop is in
        // progress.
        boolean canAct = server.canControl() && server.getPending() == null;
        toggleBtn.setDisable(!canAct);
        // Label priority: a missing agent first, then the pending or status text when disabled,
        // then stop or start.
        toggleBtn.setText(!server.isLocal() && !server.isAgentConnected() ? "Агент не подключен"
                : !canAct ? statusLabel
                : running ? tr("stop_btn") : tr("start_btn"));
        toggleBtn.setOnAction(e -> _lambda$buildServerRowNode$76(server, e));

        Button deleteBtn = new Button("\u2715");
        deleteBtn.getStyleClass().add("danger-button");
        // Deletion is blocked while the server runs or an operation is pending.
        deleteBtn.setDisable(running || server.getPending() != null);
        deleteBtn.setOnAction(e -> _lambda$buildServerRowNode$77(server, e));

        row.getChildren().addAll(dot, spinner, info, toggleBtn, deleteBtn);

        row.setOnMouseClicked(e -> _lambda$buildServerRowNode$78(server, e));

        return row;
    }

    // ── Universal delete ─────────────────────────────────────────────

    /**
     * Confirms and deletes. A local-only server is simply removed from the
     * launcher's own list. For a VPS-hosted server the agent is uninstalled
     * off the JavaFX thread, then its record is removed either way.
     */
    private void confirmAndDeleteServer(ServerEntry server) {
        String description = server.isLocal()
                ? "Удалить сервер «" + server.getName() + "»? Это уберёт его только из списка в лаунчере."
                : "Удалить сервер «" + server.getName() + "»? Лаунчер остановит сервер и удалит агента с VPS (необратимо), затем уберёт запись из списка.";
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, description);
        alert.setHeaderText(null);
        alert.setTitle("Удаление сервера");
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog without a choice gives an empty result and is treated as cancel.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        if (server.isLocal()) {
            removeServerFromList(server);
            showToast("Сервер «" + server.getName() + "» удалён из лаунчера", "success");
            return;
        }

        AgentClient client = agentClientFor(server);
        log("[SERVER] Удаляю агента с VPS \"" + server.getName() + "\"...");
        executor.submit(() -> {
            AgentException failure = null;
            // An uninstall failure is kept, not rethrown. The record is removed either way and
            // only the toast differs.
            try { client.uninstall(); } catch (AgentException e) { failure = e; }
            AgentException finalFailure = failure;
            Platform.runLater(() -> {
                removeServerFromList(server);
                if (finalFailure == null) showToast("Сервер «" + server.getName() + "» и агент на VPS удалены", "success");
                else showToast("Не удалось достучаться до агента (" + finalFailure.getMessage() + ") — запись всё равно убрана из лаунчера", "info");
            });
        });
    }

    private void removeServerFromList(ServerEntry server) {
        // Tear down any state still pointing at this entry before dropping it.
        if (server.getId().equals(focusedServerId) && focusedPoller != null) {
            focusedPoller.stop(); focusedPoller = null;
            focusedServerId = null;
        }
        agentClients.remove(server.getId());
        // Satellites are detached before the hub is removed. They then appear in the standalone
        // section instead of disappearing from the advanced list.
        if (server.getNetwork() != null && server.getNetwork().isHub()) {
            // Any satellites lose their hub too — fall back to standalone entries.
            for (ServerEntry sat : satellitesOf(server.getId())) sat.setNetwork(null);
        }

        servers.remove(server);
        saveServers(); renderServerAdvancedList(); renderMyServersQuickList();
        // The details screen is left only when the focus was cleared above.
        if (focusedServerId == null && screenServerDetail.isVisible()) goToView("serverAdvanced");
    }
}
