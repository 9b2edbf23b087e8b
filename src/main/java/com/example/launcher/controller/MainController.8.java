package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.agent.AgentException;
import com.example.launcher.agent.AgentModels;
import com.example.launcher.agent.AgentPoller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for the server detail view. Agent and process calls run on the executor, and every UI
 * change is sent back with Platform.runLater.
 */
public class MainController {

    @FXML
    private Label serverDetailTitle;
    @FXML
    private Label serverDetailSub;
    @FXML
    private VBox agentPanel;
    @FXML
    private Label agentStatusLine;
    @FXML
    private TextField agentCommandField;
    @FXML
    private Button agentCheckBtn;
    @FXML
    private VBox consolePanel;
    @FXML
    private Button serverDetailToggleBtn;
    @FXML
    private Button serverDetailHelpBtn;
    @FXML
    private TextArea consoleArea;
    @FXML
    private TextField consoleCommandField;
    @FXML
    private Button consoleSendBtn;
    @FXML
    private VBox reinstallPanel;
    @FXML
    private ComboBox<String> reinstallVersionCombo;
    @FXML
    private ComboBox<String> reinstallLoaderCombo;
    @FXML
    private Button reinstallBtn;
    private LauncherConfig config;
    private ConfigService configService;
    private GameLaunchService gameLaunchService;
    /**
     * Blocking agent and server calls run here so the FX thread stays responsive. At most four run
     * at once and the rest queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Callbacks compare against this id so that results for a server the user has left are
     * dropped.
     */
    private String focusedServerId;
    /**
     * Records which server's output consoleArea shows, so a local console is cleared only when the
     * user switches to a different server.
     */
    private String consoleAreaServerId;
    private AgentPoller focusedPoller;
    // Matches a command line printed by the server in reply to "help"
    private static final Pattern HELP_COMMAND_LINE = Pattern.compile("System chat: (/\\S.*)$");
    /**
     * Captures the command word after the leading slash, e.g. "/gamemode <mode>" gives "gamemode".
     * Names with digits or other characters do not match and get no description.
     */
    private static final Pattern COMMAND_NAME = Pattern.compile("^/([a-zA-Z_-]+)");

    private void toggleServerRunning(ServerEntry server) {
        if (server.isLocal()) {
            if (gameLaunchService.isServerRunning(server.getName())) {
                stopLocalServer(server);
            } else {
                startLocalServer(server);
            }
            return;
        }
        if (!server.isAgentConnected()) {
            log("[SERVER] Агент для \"" + server.getName() + "\" ещё не подключен.");
            return;
        }
        AgentClient client = agentClientFor(server);
        // Setting pending before the submit makes the header disable the toggle, because
        // canControl requires pending == null. This stops a second click from queueing an opposite
        // action.
        server.setPending(server.isRunning() ? "Останавливается..." : "Запускается...");
        renderServerAdvancedList();
        if (server.getId().equals(focusedServerId)) {
            renderServerDetailHeader();
        }

        executor.submit(() -> {
            try {
                // The running flag is read on the worker thread when the task runs, not when the
                // button was clicked.
                if (server.isRunning()) {
                    client.stopServer();
                    server.setRunning(false);
                } else {
                    // Falls back to 2048 MB when the entry has no RAM setting.
                    client.startServer(server.getRamMb() != null ? server.getRamMb() : 2048);
                    server.setRunning(true);
                }
            } catch (AgentException ex) {
                // On failure the running flag keeps its old value. Only the log reports the error.
                Platform.runLater(() -> log("[AGENT] Ошибка при управлении \"" + server.getName() + "\": " + ex.getMessage()));
            } finally {
                // Pending is cleared on success and failure alike, so the toggle is always
                // re-enabled.
                server.setPending(null);
                saveServers();
                Platform.runLater(() -> {
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    if (server.getId().equals(focusedServerId)) {
                        renderServerDetailHeader();
                    }
                });
            }
        });
    }

    private void openServerDetail(String serverId) {
        // Stop the previous server's poller before switching, so only one poller is ever
        // referenced.
        if (focusedPoller != null) {
            focusedPoller.stop();
            focusedPoller = null;
        }
        focusedServerId = serverId;
        config.setLastSelectedServerId(serverId);
        // A failed config save is ignored. The view still opens on the new server.
        try {
            configService.saveConfig(config);
        } catch (Exception ignored) {}

        renderServerDetailHeader();
        renderAgentGate();
        renderConsole();
        renderTunnelSection();
        renderNetworkPanel();
        pluginsPanelController.onServerDetailOpened();

        goToView("serverDetail");

        ServerEntry server = findServer(serverId);
        // Reinstall choices and polling apply only to remote servers, and polling starts only
        // after the agent has connected.
        if (server != null && !server.isLocal()) {
            reinstallVersionCombo.getSelectionModel().select(server.getVersion());
            reinstallLoaderCombo.getSelectionModel().select(server.getLoader());
            if (server.isAgentConnected()) {
                startPollingFocusedVpsServer(server);
            }
        }
    }

    @FXML
    private void onServerDetailBack() {
        if (focusedPoller != null) {
            focusedPoller.stop();
            focusedPoller = null;
        }
        renderServerAdvancedList();
        goToView("serverAdvanced");
    }

    private void startPollingFocusedVpsServer(ServerEntry server) {
        AgentClient client = agentClientFor(server);
        focusedPoller = new AgentPoller(client);

        // Status is polled every 4 seconds. Results are applied on the FX thread.
        focusedPoller.startStatusPolling(java.time.Duration.ofSeconds(4), status -> Platform.runLater(() -> {
            // Discards a result for a server that is no longer focused.
            if (!server.getId().equals(focusedServerId)) return;
            boolean changed = server.isRunning() != status.running;
            server.setRunning(status.running);

            // A null mapping leaves the stored loader unchanged.
            String loader = mapAgentKeyToVpsLoader(status.loader);
            if (loader != null && !loader.equals(server.getLoader())) {
                server.setLoader(loader);
                changed = true;
            }
            if (status.version != null && !status.version.equals(server.getVersion())) {
                server.setVersion(status.version);
                changed = true;
            }

            // Re-rendering and saving happen only on a real change, so an unchanged poll writes
            // nothing.
            if (changed) {
                renderServerDetailHeader();
                renderConsole();
                renderServerAdvancedList();
                renderMyServersQuickList();
                saveServers();
            }
        }), error -> Platform.runLater(() ->
                log("[AGENT] Статус недоступен: " + error.getMessage())));

        // Console is polled every second. Poll errors are ignored silently.
        focusedPoller.startConsolePolling(java.time.Duration.ofSeconds(1), snapshot -> Platform.runLater(() -> {
            if (!server.getId().equals(focusedServerId)) return;
            StringBuilder sb = new StringBuilder();
            for (AgentModels.ConsoleLine line : snapshot.lines) {
                sb.append("[").append(line.time).append("] ").append(line.text).append("\n");
            }
            String text = sb.toString();
            // Replacing identical text each second would reset the caret. Text is swapped only
            // when it differs, then the caret moves to the end to follow new output.
            if (!text.equals(consoleArea.getText())) {
                consoleArea.setText(text);
                consoleArea.positionCaret(text.length());
            }
        }), error -> {});
    }

    private void renderServerDetailHeader() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        // Local servers report live process state. Remote servers use the flag kept current by
        // polling.
        boolean running = server.isLocal()
                ? gameLaunchService.isServerRunning(server.getName())
                : server.isRunning();
        String endpoint = server.isLocal()
                ? "localhost:" + server.getPort()
                : server.getHost() + ":" + server.getPort();
        // A pending action's text replaces the running/stopped status.
        String statusLabel = server.getPending() != null
                ? server.getPending()
                : (running ? "Работает" : "Остановлен");
        serverDetailTitle.setText(server.getName());
        serverDetailSub.setText(server.getVersion() + " · " + server.getLoader()
                + " · " + endpoint + " · " + statusLabel);

        // While an action is pending, the toggle is disabled and shows the pending text instead of
        // Start/Stop.
        boolean canControl = server.canControl() && server.getPending() == null;
        serverDetailToggleBtn.setDisable(!canControl);
        serverDetailToggleBtn.setText(canControl
                ? (running ? "Остановить" : "Запустить")
                : statusLabel);

        serverDetailHelpBtn.setVisible(true);
        serverDetailHelpBtn.setManaged(true);
        // help only works against a running server.
        serverDetailHelpBtn.setDisable(!running);

        reinstallPanel.setVisible(!server.isLocal());
        reinstallPanel.setManaged(!server.isLocal());
        reinstallBtn.setDisable(!server.canControl());
    }

    @FXML
    private void onToggleFocusedServer() {
        ServerEntry server = findServer(focusedServerId);
        if (server != null) {
            toggleServerRunning(server);
        }
    }

    @FXML
    private void onReinstallVpsServer() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null || server.isLocal() || !server.canControl()) return;

        String version = reinstallVersionCombo.getSelectionModel().getSelectedItem();
        String loader = reinstallLoaderCombo.getSelectionModel().getSelectedItem();
        if (version == null || loader == null) {
            showToast("Выберите версию и загрузчик", "error");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Переустановить «" + server.getName() + "» на " + loader + " " + version
                        + "? Текущий мир и настройки сервера будут потеряны.");
        confirm.setHeaderText(null);
        confirm.setTitle("Переустановка сервера");
        Optional<ButtonType> choice = confirm.showAndWait();
        // Closing the dialog or choosing Cancel aborts the reinstall.
        if (choice.isEmpty() || choice.get() != ButtonType.OK) {
            return;
        }

        AgentClient client = agentClientFor(server);
        reinstallBtn.setDisable(true);
        String agentLoader = mapVpsLoaderToAgentKey(loader);
        log("[SERVER] Переустанавливаю \"" + server.getName() + "\" на " + loader + " " + version + "...");

        executor.submit(() -> {
            try {
                // The server is stopped before the install starts.
                if (server.isRunning()) {
                    log("[SERVER] Останавливаю перед переустановкой...");
                    client.stopServer();
                }
                client.startInstall(agentLoader, version);
                // Waits for the install, checking every 2 seconds and logging stage and
                // percentage, e.g. "installing 40%".
                client.awaitInstall(java.time.Duration.ofSeconds(2), s ->
                        log("[SERVER] " + (s.stage != null ? s.stage : "installing") + " " + s.pct + "%"));
                Platform.runLater(() -> {
                    // The entry is updated only after the install finishes. The server is left
                    // stopped.
                    server.setVersion(version);
                    server.setLoader(loader);
                    server.setRunning(false);
                    reinstallBtn.setDisable(false);
                    saveServers();
                    renderServerDetailHeader();
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    showToast("Сервер «" + server.getName() + "» переустановлен на " + loader + " " + version, "success");
                });
            } catch (AgentException ex) {
                Platform.runLater(() -> {
                    reinstallBtn.setDisable(false);
                    showToast("Не удалось переустановить: " + ex.getMessage(), "error");
                });
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private void renderAgentGate() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        // Exactly one of the two panels is visible and managed. A remote server without an agent
        // shows the install command instead of the console.
        boolean needsAgent = !server.isLocal() && !server.isAgentConnected();
        agentPanel.setVisible(needsAgent);
        agentPanel.setManaged(needsAgent);
        consolePanel.setVisible(!needsAgent);
        consolePanel.setManaged(!needsAgent);

        if (needsAgent) {
            agentStatusLine.setText("Агент не подключен");
            agentCommandField.setText(server.buildAgentInstallCommand());
        }
    }

    @FXML
    private void onCopyAgentCommand() {
        copyToClipboard(agentCommandField.getText());
    }

    @FXML
    private void onCheckAgentConnection() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        agentCheckBtn.setDisable(true);
        agentStatusLine.setText("Проверка подключения...");
        AgentClient client = agentClientFor(server);
        executor.submit(() -> {
            try {
                client.ping();
                server.setAgentConnected(true);
                String fp = client.getObservedFingerprint();
                // A null fingerprint keeps any previously stored one.
                if (fp != null) {
                    server.setAgentFingerprint(fp);
                }
                saveServers();
                Platform.runLater(() -> {
                    agentCheckBtn.setDisable(false);
                    renderAgentGate();
                    renderServerDetailHeader();
                    renderConsole();
                    renderTunnelSection();
                    renderNetworkPanel();
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    // Polling begins as soon as the connection is confirmed.
                    startPollingFocusedVpsServer(server);
                    if (fp != null) {
                        showToast("Агент подключен. Отпечаток сертификата: " + fp, "success");
                    } else {
                        showToast("Агент подключен", "success");
                    }
                });
            } catch (AgentException ex) {
                Platform.runLater(() -> {
                    agentCheckBtn.setDisable(false);
                    // Gives an unauthorized error or a transport failure a short reason. Any other
                    // error shows its message.
                    String reason = ex.isUnauthorized()
                            ? "неверный ключ"
                            : ex.isTransportFailure() ? "нет связи с сервером" : ex.getMessage();
                    agentStatusLine.setText("Не удалось подключиться: " + reason);
                    showToast("Не удалось подключиться к агенту", "error");
                });
            }
        });
    }

    private void renderConsole() {
        ServerEntry server = findServer(focusedServerId);
        boolean running = server != null
                && (server.isLocal() ? gameLaunchService.isServerRunning(server.getName()) : server.isRunning());
        // Input stays enabled during a pending start or stop, not just while running.
        boolean active = server != null && (running || server.getPending() != null);
        consoleCommandField.setDisable(!active);
        consoleSendBtn.setDisable(!active);
        // Only local consoles are cleared here. Remote console text is replaced by polling.
        if (server != null && server.isLocal() && !server.getId().equals(consoleAreaServerId)) {
            consoleArea.clear();
        }
        if (server != null) {
            consoleAreaServerId = server.getId();
        }
    }

    @FXML
    private void onSendConsoleCommand() {
        ServerEntry server = findServer(focusedServerId);
        String command = consoleCommandField.getText();
        boolean running = server != null
                && (server.isLocal() ? gameLaunchService.isServerRunning(server.getName()) : server.isRunning());
        // Blank commands and commands to a stopped server are ignored.
        if (server == null || command == null || command.isBlank() || !running) return;
        consoleCommandField.clear();

        if (server.isLocal()) {
            // Only local commands are echoed into the log.
            log("[SERVER] > " + command.trim());
            String name = server.getName();
            executor.submit(() -> gameLaunchService.sendServerCommand(name, command));
        } else {
            AgentClient client = agentClientFor(server);
            executor.submit(() -> {
                try {
                    client.sendCommand(command);
                } catch (AgentException ex) {
                    Platform.runLater(() -> log("[AGENT] Команда не выполнена: " + ex.getMessage()));
                }
            });
        }
    }

    @FXML
    private void onOpenServerHelp() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        boolean running = server.isLocal()
                ? gameLaunchService.isServerRunning(server.getName())
                : server.isRunning();
        if (!running) {
            showToast("Сервер должен быть запущен, чтобы получить список команд", "error");
            return;
        }

        serverDetailHelpBtn.setDisable(true);
        log("[SERVER] Запрашиваю список команд (help)...");
        executor.submit(() -> {
            if (server.isLocal()) {
                gameLaunchService.sendServerCommand(server.getName(), "help");
            } else {
                try {
                    agentClientFor(server).sendCommand("help");
                } catch (AgentException ex) {
                    Platform.runLater(() -> log("[AGENT] Команда не выполнена: " + ex.getMessage()));
                }
            }
            // Give the server time to print the help output into the console
            try {
                // Fixed 2.5 s wait for the help output to reach the console. An interrupt just
                // ends the wait early.
                Thread.sleep(2500);
            } catch (InterruptedException ignore) {
            }
            Platform.runLater(() -> {
                // The menu is shown only if the same server is still focused.
                if (server.getId().equals(focusedServerId)) {
                    boolean stillRunning = server.isLocal()
                            ? gameLaunchService.isServerRunning(server.getName())
                            : server.isRunning();
                    serverDetailHelpBtn.setDisable(!stillRunning);
                    // Parses the whole console text, so output from an earlier help request is
                    // included too.
                    showServerHelpMenu(extractHelpCommands(consoleArea.getText()));
                }
            });
        });
    }

    /**
     * Collects commands from console lines such as "[12:00:01] System chat: /say <message>", which
     * yields "/say <message>".
     */
    private List<String> extractHelpCommands(String consoleText) {
        // Keeps first-seen order and drops repeats, e.g. when help output appears twice.
        LinkedHashSet<String> commands = new LinkedHashSet<>();
        for (String line : consoleText.split("\n")) {
            Matcher matcher = HELP_COMMAND_LINE.matcher(line.trim());
            if (matcher.find()) {
                commands.add(matcher.group(1).trim());
            }
        }
        return new ArrayList<>(commands);
    }

    private void showServerHelpMenu(List<String> commands) {
        // An empty list usually means the wait ended before the server printed any help.
        if (commands.isEmpty()) {
            showToast("Сервер не вернул список команд", "error");
            return;
        }
        ContextMenu menu = new ContextMenu();
        for (String command : commands) {
            Matcher matcher = COMMAND_NAME.matcher(command);
            String description = null;
            if (matcher.find()) {
                description = VANILLA_COMMAND_DESCRIPTIONS.get(matcher.group(1).toLowerCase());
            }
            String label = description != null ? command + " — " + description : command;
            MenuItem item = new MenuItem(label);
            item.setOnAction((ActionEvent event) -> {
                // The target is resolved when the item is clicked, so the command goes to
                // whichever server is focused at that moment.
                ServerEntry server = findServer(focusedServerId);
                if (server == null) return;
                log("[SERVER] > " + command);
                executor.submit(() -> {
                    if (server.isLocal()) {
                        gameLaunchService.sendServerCommand(server.getName(), command);
                    } else {
                        try {
                            agentClientFor(server).sendCommand(command);
                        } catch (AgentException ex) {
                            Platform.runLater(() -> log("[AGENT] Команда не выполнена: " + ex.getMessage()));
                        }
                    }
                });
            });
            menu.getItems().add(item);
        }
        menu.show(serverDetailHelpBtn, Side.BOTTOM, 0, 0);
    }

}
