package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.agent.AgentException;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.ConfigService;
import com.sun.management.OperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MainController {

    @FXML
    private Label homeTitleLabel;

    @FXML
    private Label buildsTitleLabel;

    @FXML
    private Label modsTitleLabel;

    @FXML
    private Label serverTitleLabel;

    @FXML
    private Label settingsTitleLabel;

    @FXML
    private Button playButton;

    @FXML
    private Button stopButton;

    @FXML
    private TextField homeUsernameField;

    @FXML
    private Slider ramSlider;

    @FXML
    private Label ramValueLabel;

    @FXML
    private Label recommendedRamLabel;

    @FXML
    private ToggleButton closeOnLaunchToggle;

    @FXML
    private ToggleButton showSnapshotsToggle;

    @FXML
    private ToggleButton offlineModeToggle;

    @FXML
    private ToggleButton langRuButton;

    @FXML
    private ToggleButton langEnButton;

    @FXML
    private VBox themeVioletSwatch;

    @FXML
    private VBox themeBlackSwatch;

    @FXML
    private VBox themeWhiteSwatch;

    @FXML
    private TextField usernameField;

    @FXML
    private Label scrollFpsLabel;

    @FXML
    private Label appVersionLabel;

    // ── Overlay: создание сервера ────────────────────────────────────────────
    @FXML
    private StackPane createServerOverlay;

    @FXML
    private TextField newServerNameField;

    @FXML
    private TextField newServerPortField;

    @FXML
    private ComboBox<String> newServerVersionCombo;

    @FXML
    private ComboBox<String> newServerLoaderCombo;

    @FXML
    private Slider newServerRamSlider;

    @FXML
    private TextField newVpsNameField;

    @FXML
    private TextField newVpsHostField;

    @FXML
    private TextField newVpsPortField;

    @FXML
    private ComboBox<String> newVpsVersionCombo;

    @FXML
    private ComboBox<String> newVpsLoaderCombo;

    @FXML
    private Slider newVpsRamSlider;

    @FXML
    private ComboBox<ServerEntry> newVpsHubCombo;

    @FXML
    private TextField newVpsAgentCommandField;

    @FXML
    private Button newVpsCheckConnectionBtn;

    @FXML
    private Label newVpsConnectionStatusLabel;

    @FXML
    private Button createServerCloseBtn;

    /** Прогресс установки сервера после подтверждения ключа (onCheckNewVpsConnection). */
    @FXML
    private VBox serverSetupProgressBox;

    @FXML
    private Label serverSetupProgressLabel;

    @FXML
    private ProgressBar serverSetupProgressBar;

    // ── Состояние ─────────────────────────────────────────────────────────────
    private LauncherConfig config;
    private ConfigService configService;
    private AuthService authService;
    private Stage primaryStage;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private final List<ServerEntry> servers = new ArrayList<>();
    private String focusedServerId;

    // Клиенты агентов для VPS-серверов (ключ = ServerEntry.id)
    private final Map<String, AgentClient> agentClients = new HashMap<>();

    private String currentLanguage = "ru";
    private String currentTheme = "violet";

    private String newServerType;

    private boolean newVpsIsHub;

    /** Ключ агента для нового VPS (генерируется в onConfirmCreateServer). */
    private String pendingVpsAgentKey;

    private volatile boolean vpsInstallInProgress;
    @FXML
    private void onCheckNewVpsConnection() {
        String host = newVpsHostField.getText() != null ? newVpsHostField.getText().trim() : "";
        if (host.isEmpty()) {
            newVpsConnectionStatusLabel.setText("Введите адрес (host) сервера, прежде чем проверять подключение.");
            return;
        }
        newVpsCheckConnectionBtn.setDisable(true);
        newVpsConnectionStatusLabel.setText("Проверка подключения...");
        // созданный сервер запоминается, чтобы при ошибке установки сохранить его в списке
        ServerEntry[] createdEntry = {null};

        executor.submit(() -> {
            try {
                // получаем fingerprint агента и подключаемся с выданным ключом
                String fp = new AgentClient(host, 9090).fetchFingerprint();
                AgentClient client = new AgentClient(host, 9090, pendingVpsAgentKey, fp);
                // Fetching the fingerprint and the ping come before registration, so a wrong key
                // or no link throws before any ServerEntry is created or added to servers.
                client.ping();

                ServerEntry entry = createAndRegisterVpsServer(fp, client);
                createdEntry[0] = entry;

                // запускаем установку и показываем её прогресс до окончания
                String agentKey = mapVpsLoaderToAgentKey(
                        newVpsLoaderCombo.getSelectionModel().getSelectedItem());
                String version = newVpsVersionCombo.getSelectionModel().getSelectedItem();
                vpsInstallInProgress = true;
                Platform.runLater(() -> {
                    newVpsConnectionStatusLabel.setText("Агент подключен — начинается установка сервера...");
                    serverSetupProgressBox.setVisible(true);
                    serverSetupProgressBox.setManaged(true);
                    serverSetupProgressLabel.setText(tr("server_setup_downloading"));
                    serverSetupProgressBar.setProgress(0);
                    // Close stays disabled while the install runs. Both the success path and the
                    // AgentException path turn it back on.
                    createServerCloseBtn.setDisable(true);
                });

                client.startInstall(agentKey, version);
                // JavaFX nodes may only be changed on the FX thread, so each status update is
                // posted with Platform.runLater.
                client.awaitInstall(java.time.Duration.ofSeconds(2), s ->
                        Platform.runLater(() -> {
                            // The agent reports percent 0–100 and ProgressBar wants 0.0–1.0, e.g.
                            // 45 → 0.45.
                            double progress = s.pct / 100.0;
                            serverSetupProgressBar.setProgress(progress);
                            String stageLabel;
                            // A switch on a null String throws NullPointerException, so a missing
                            // stage becomes "". Unknown stages fall back to the downloading text.
                            switch (s.stage == null ? "" : s.stage) {
                                case "resolving" -> stageLabel = "Поиск версии сервера…";
                                case "downloading" -> stageLabel = tr("server_setup_downloading");
                                case "configuring" -> stageLabel = "Настройка сервера…";
                                default -> stageLabel = tr("server_setup_downloading");
                            }
                            serverSetupProgressLabel.setText(stageLabel + " " + s.pct + "%");
                        }));

                vpsInstallInProgress = false;
                Platform.runLater(() -> {
                    createServerCloseBtn.setDisable(false);
                    saveServers();
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    hideOverlay(createServerOverlay);
                    showToast("Сервер «" + entry.getName() + "» создан и установлен", "success");
                });

            } catch (AgentException e) {
                vpsInstallInProgress = false;
                ServerEntry entry = createdEntry[0];
                Platform.runLater(() -> {
                    newVpsCheckConnectionBtn.setDisable(false);
                    createServerCloseBtn.setDisable(false);
                    serverSetupProgressBox.setVisible(false);
                    serverSetupProgressBox.setManaged(false);

                    // Unauthorized is checked before transport failure. Any other agent error
                    // shows its own message.
                    String reason = e.isUnauthorized()
                            ? "неверный ключ"
                            : e.isTransportFailure()
                                    ? "нет связи с сервером — проверьте, что команда выполнена"
                                    : e.getMessage();
                    if (entry != null) {
                        // сервер уже создан и зарегистрирован — сохраняем его,
                        // чтобы установку можно было повторить из его карточки
                        saveServers();
                        renderServerAdvancedList();
                        renderMyServersQuickList();
                        newVpsConnectionStatusLabel.setText("Сервер подключен, но установка не удалась: " + reason
                                + " — сервер добавлен в список, установку можно повторить из его карточки позже.");
                    } else {
                        newVpsConnectionStatusLabel.setText("Не удалось подключиться: " + reason);
                    }
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * The entry is added to servers inside createPendingVpsServer, then its client is stored under
     * the same id used as the agentClients key.
     */
    private ServerEntry createAndRegisterVpsServer(String fingerprint, AgentClient client) {
        ServerEntry entry = createPendingVpsServer(true);
        entry.setAgentFingerprint(fingerprint);
        agentClients.put(entry.getId(), client);
        return entry;
    }

    private String mapVpsLoaderToAgentKey(String loader) {
        // A null or unrecognised loader name maps to "vanilla", and so does "Vanilla" through the
        // default branch.
        if (loader == null) return "vanilla";
        return switch (loader) {
            case "Paper" -> "paper";
            case "Purpur" -> "purpur";
            case "Pufferfish" -> "pufferfish";
            case "Fabric" -> "fabric";
            case "Pumpkin" -> "pumpkin";
            default -> "vanilla";
        };
    }

    /** Обратное отображение agentKey → лоадер для ServerEntry. */
    private String mapAgentKeyToVpsLoader(String agentKey) {
        if (agentKey == null) return null;
        return switch (agentKey) {
            case "paper" -> "Paper";
            case "purpur" -> "Purpur";
            case "pufferfish" -> "Pufferfish";
            case "fabric" -> "Fabric";
            case "pumpkin" -> "Pumpkin";
            case "vanilla" -> "Vanilla";
            default -> agentKey;
        };
    }

    private ServerEntry createPendingVpsServer(boolean connected) {
        // A null or blank name becomes "Новый сервер". Other names are trimmed.
        String name = newVpsNameField.getText() != null && !newVpsNameField.getText().isBlank() ? newVpsNameField.getText().trim() : "Новый сервер";
        ServerEntry entry = new ServerEntry(
                name,
                newVpsVersionCombo.getSelectionModel().getSelectedItem(),
                newVpsLoaderCombo.getSelectionModel().getSelectedItem(),
                false
        );
        entry.setHost(newVpsHostField.getText() != null ? newVpsHostField.getText().trim() : "0.0.0.0");
        try {
            // Non-numeric port text falls back to 25565.
            entry.setPort(Integer.parseInt(newVpsPortField.getText().trim()));
        } catch (NumberFormatException ignored) {
            entry.setPort(25565);
        }
        // Привязываем ключ, выданный в команде установки агента
        entry.setAgentKey(pendingVpsAgentKey);
        entry.setAgentConnected(connected);
        // The slider is in GB and the entry stores MB, e.g. 1.5 → 1536.
        entry.setRamMb((int) Math.round(newVpsRamSlider.getValue() * 1024));
        // A hub gets no parent. A satellite records the selected hub's id, and with no hub
        // selected no network is set.
        if (newVpsIsHub) {
            entry.setNetwork(new ServerEntry.NetworkInfo("hub", null));
        } else {
            ServerEntry hub = newVpsHubCombo.getSelectionModel().getSelectedItem();
            if (hub != null) {
                entry.setNetwork(new ServerEntry.NetworkInfo("satellite", hub.getId()));
            }
        }
        // Adds to the in-memory list only. Callers call saveServers.
        servers.add(entry);
        return entry;
    }

    @FXML
    private void onConfirmCreateServer() {
        // A local server is created in one step. An unparsable port takes nextLocalPort() instead
        // of a fixed default.
        if ("local".equals(newServerType)) {
            String name = newServerNameField.getText() != null && !newServerNameField.getText().isBlank() ? newServerNameField.getText().trim() : "Новый сервер";
            ServerEntry entry = new ServerEntry(name, newServerVersionCombo.getSelectionModel().getSelectedItem(), newServerLoaderCombo.getSelectionModel().getSelectedItem(), true);
            try {
                entry.setPort(Integer.parseInt(newServerPortField.getText().trim()));
            } catch (NumberFormatException ignored) {
                entry.setPort(nextLocalPort());
            }
            entry.setRamMb((int) Math.round(newServerRamSlider.getValue() * 1024));
            entry.setAgentConnected(true);
            servers.add(entry);
            saveServers();
            renderServerAdvancedList();
            renderMyServersQuickList();
            hideOverlay(createServerOverlay);
            showToast("Сервер «" + entry.getName() + "» создан", "success");
            return;
        }
        // VPS — переходим на шаг команды.
        pendingVpsAgentKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        newVpsAgentCommandField.setText("curl -sSL https://agent-host.example/agent.sh | bash -s -- --key=" + pendingVpsAgentKey);
        newVpsConnectionStatusLabel.setText("");
        newVpsCheckConnectionBtn.setDisable(false);
        showVpsStep(2);
    }

    // ── Настройки ─────────────────────────────────────────────────────────────

    private void initSettingsScreen() {
        appVersionLabel.setText("BLauncher v1.4");

        long totalRam = getTotalSystemRamMb();
        // Integer division gives whole GB, e.g. 16384 MB → 16. If total RAM is unknown (-1), 16 is
        // assumed.
        long maxGb = totalRam > 0 ? totalRam / 1024 : 16;
        // The slider maximum is never below 2 GB.
        ramSlider.setMax(Math.max(2, maxGb));

        // Slider в ГБ, конфиг хранит МБ — делим на 1024.0, чтобы не обрезать целым делением
        int savedMb = config.getMaxMemoryMb() > 0 ? config.getMaxMemoryMb() : 6144;
        double savedGbForSlider = savedMb / 1024.0;
        // Clamps to [0.5, maxGb]. That bound is maxGb, not the slider max, so a 1 GB machine gets
        // a max of 2 but a value of at most 1.
        ramSlider.setValue(Math.max(0.5, Math.min(maxGb, savedGbForSlider)));
        updateRamLabel();

        ramSlider.valueProperty().addListener((obs, old, val) -> _lambda$initSettingsScreen$131(obs, (Number) old, (Number) val));

        // Half of total GB, at least 2, e.g. 16384 MB → 8 GB. If total RAM is unknown, 6 GB.
        long recommended = totalRam > 0 ? Math.max(2, totalRam / 1024 / 2) : 6;
        recommendedRamLabel.setText(totalRam > 0
                ? "Рекомендуется: " + recommended + " ГБ (50% от " + (totalRam / 1024) + " ГБ)"
                : "Рекомендуется: " + recommended + " ГБ");

        closeOnLaunchToggle.setSelected(config.isCloseLauncherOnLaunch());
        closeOnLaunchToggle.selectedProperty().addListener((obs, old, val) -> _lambda$initSettingsScreen$132(obs, (Boolean) old, (Boolean) val));
        showSnapshotsToggle.setSelected(config.isShowSnapshots());
        offlineModeToggle.setSelected(config.isOfflineMode());

        langRuButton.setSelected("ru".equals(currentLanguage));
        langEnButton.setSelected("en".equals(currentLanguage));

        // По умолчанию ник — BL и пять цифр (BL00123)
        if (authService == null || !authService.isLoggedIn()) {
            String savedUsername = config.getLastUsername();
            if (savedUsername == null || savedUsername.isBlank()) {
                savedUsername = generateDefaultUsername();
                config.setLastUsername(savedUsername);
                try { configService.saveConfig(config); } catch (Exception ignored) {}
            }
            usernameField.setText(savedUsername);
        }
        usernameField.textProperty().addListener((obs, old, val) -> _lambda$initSettingsScreen$133(obs, (String) old, (String) val));
        // Both fields share one text, so the listener on usernameField also sees edits made in
        // homeUsernameField.
        homeUsernameField.textProperty().bindBidirectional(usernameField.textProperty());

        scrollFpsLabel.setText("Синхронизировано с частотой обновления экрана");
    }

    private void updateRamLabel() {
        double gb = ramSlider.getValue();
        ramValueLabel.setText(formatRamGbValue(gb));
    }

    /** Значение ползунка в ГБ (округлённое); меньше 1 ГБ — показываем в МБ. */
    private static String formatRamGbValue(double gb) {
        // Below 1 GB the value is shown in MB, e.g. 0.5 → 512 МБ. Otherwise it is rounded to whole
        // GB, e.g. 1.5 → 2 ГБ.
        if (gb < 1.0) {
            long mb = Math.round(gb * 1024.0);
            return mb + " МБ";
        }
        return Math.round(gb) + " ГБ";
    }

    private static String generateDefaultUsername() {
        // nextInt gives 0–99999 and %05d pads to five digits, e.g. 123 → BL00123.
        int num = new Random().nextInt(100_000);
        return "BL" + String.format("%05d", num);
    }

    @FXML
    private void onUseRecommendedRam() {
        long totalRam = getTotalSystemRamMb();
        // Same formula as the settings screen label, so the button matches the shown
        // recommendation.
        long recommended = totalRam > 0 ? Math.max(2, totalRam / 1024 / 2) : 6;
        ramSlider.setValue(recommended);
        log("[SETTINGS] Применена рекомендуемая память: " + recommended + " ГБ");
    }

    private long getTotalSystemRamMb() {
        try {
            var os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof OperatingSystemMXBean osBean) {
                // getTotalMemorySize returns bytes, divided here to MB. If the platform bean is
                // not the com.sun type or throws, -1 means unknown.
                return osBean.getTotalMemorySize() / (1024 * 1024);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @FXML
    private void onLanguageRu() {
        // Computed before currentLanguage is overwritten, so the restart toast shows only on a
        // real change. The config is saved either way.
        boolean changed = !"ru".equals(currentLanguage);
        currentLanguage = "ru";
        langRuButton.setSelected(true);
        langEnButton.setSelected(false);
        config.setLanguage("ru");
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        refreshLanguageTexts();
        if (changed) {
            showToast("Полный перевод интерфейса применится после перезапуска BLauncher", "info");
        }
    }

    @FXML
    private void onLanguageEn() {
        boolean changed = !"en".equals(currentLanguage);
        currentLanguage = "en";
        langRuButton.setSelected(false);
        langEnButton.setSelected(true);
        config.setLanguage("en");
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        refreshLanguageTexts();
        if (changed) {
            showToast("Full interface translation will apply after restarting BLauncher", "info");
        }
    }

    private void refreshLanguageTexts() {
        homeTitleLabel.setText(tr("play_btn"));
        buildsTitleLabel.setText(tr("builds_title"));
        modsTitleLabel.setText(tr("mods_title"));
        serverTitleLabel.setText(tr("server_title"));
        settingsTitleLabel.setText(tr("settings_title"));
        playButton.setText(tr("play_btn"));
        stopButton.setText(tr("stop_btn"));
        onServerBuildSelected();
        renderServerAdvancedList();
        renderMyServersQuickList();
        // The detail header is redrawn only while some server is focused.
        if (focusedServerId != null) renderServerDetailHeader();
    }

    @FXML
    private void onThemeViolet() { applyTheme("violet"); }

    @FXML
    private void onThemeBlack() { applyTheme("black"); }

    @FXML
    private void onThemeWhite() { applyTheme("white"); }

    private void applyTheme(String theme) {
        currentTheme = theme;
        config.setTheme(theme);
        try { configService.saveConfig(config); } catch (Exception ignored) {}

        // Any unrecognised theme name falls back to the violet swatch and the default stylesheet.
        VBox active = switch (theme) {
            case "black" -> themeBlackSwatch;
            case "white" -> themeWhiteSwatch;
            default      -> themeVioletSwatch;
        };
        setActiveThemeSwatch(active);

        String cssFile = switch (theme) {
            case "black" -> "/css/theme-black.css";
            case "white" -> "/css/theme-white.css";
            default      -> "/css/theme.css";
        };

        // The scene can be null before the stage is shown. The theme is still saved and the swatch
        // updated, and the stylesheet is skipped.
        if (primaryStage.getScene() != null) {
            primaryStage.getScene().getStylesheets().setAll(
                    getClass().getResource(cssFile).toExternalForm()
            );
        }
    }

    private void setActiveThemeSwatch(VBox active) {
        // Clears every swatch first so exactly one carries "active".
        for (VBox sw : List.of(themeVioletSwatch, themeBlackSwatch, themeWhiteSwatch)) {
            sw.getStyleClass().remove("active");
        }
        active.getStyleClass().add("active");
    }

}
