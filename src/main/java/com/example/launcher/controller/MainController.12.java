package com.example.launcher.controller;
import com.example.launcher.agent.AgentPoller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.ModInfo;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.OnlineStatsService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.UpdateService;
import com.example.launcher.service.VersionDownloadService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class MainController {

    private static final String LAUNCHER_VERSION = "v1.4";

    @FXML private StackPane overlayLayer;
    @FXML private Button homeMicrosoftLoginButton;
    @FXML private TextField tunnelAddressField;
    @FXML private ComboBox<String> reinstallVersionCombo;
    @FXML private Button microsoftLoginButton;
    @FXML private Label loginStatusLabel;
    @FXML private VBox loginCodeBox;
    @FXML private Label loginCodeLabel;
    @FXML private TextArea gameConsoleOutput;

    @FXML private Label newServerRamValueLabel;
    @FXML private ComboBox<String> newVpsVersionCombo;
    @FXML private Label newVpsRamValueLabel;

    @FXML private VBox toastStack;

    // Update modal
    @FXML private StackPane updateOverlay;
    @FXML private Label updateVersionLabel;
    @FXML private Label updateChangelogLabel;
    @FXML private VBox updateProgressBox;
    @FXML private Label updateProgressLabel;
    @FXML private ProgressBar updateProgressBar;
    @FXML private Button updateLaterBtn;
    @FXML private Button updateNowBtn;

    private LauncherConfig config;
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private GameLaunchService gameLaunchService;
    private ModrinthService modrinthService;
    private AuthService authService;
    private OnlineStatsService onlineStatsService;

    private final UpdateService updateService = new UpdateService();
    private UpdateService.UpdateManifest pendingUpdateManifest;

    private Path gameDir;

    /**
     * Four workers are shared by login, update checks, downloads and saves. A long login poll
     * holds one of them.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private Profile selectedBuild;
    private String focusedServerId;
    private AgentPoller focusedPoller;
    private String activeContentType = "mod";
    private final PauseTransition modsSearchDebounce = new PauseTransition(Duration.millis(300));
    private ModInfo pendingModForNewBuild;
    private Profile editingBuild;
    private Profile exportSelectedBuild;

    @FXML
    private void onMicrosoftLogin() {
        goToView("settings");
        // Both login buttons stay disabled for the whole device-code flow, so a second flow cannot
        // start in parallel. Each outcome below re-enables them.
        microsoftLoginButton.setDisable(true);
        homeMicrosoftLoginButton.setDisable(true);
        loginStatusLabel.setText("Запрашиваем код входа...");

        executor.submit(() -> {
            try {
                Map<String, ?> device = authService.beginLogin();
                String code = (String) device.get("userCode");
                String uri = (String) device.get("verificationUri");

                // The code is shown before pollForToken, because that call blocks this worker
                // until a token arrives or the wait ends.
                Platform.runLater(() -> {
                    loginStatusLabel.setText("Перейдите на " + uri + " и введите код:");
                    loginCodeLabel.setText(code);
                    loginCodeBox.setVisible(true);
                    loginCodeBox.setManaged(true);
                    log("[AUTH] Откройте " + uri + " и введите код: " + code);
                    // If the browser cannot be opened, the code and address stay on screen and in
                    // the log, so the user can still open them by hand.
                    try {
                        Desktop.getDesktop().browse(URI.create(uri));
                    } catch (Exception ignored) { }
                });

                boolean ok = authService.pollForToken();

                Platform.runLater(() -> {
                    microsoftLoginButton.setDisable(false);
                    homeMicrosoftLoginButton.setDisable(false);
                    loginCodeBox.setVisible(false);
                    loginCodeBox.setManaged(false);
                    if (ok) {
                        applySignedInUiState();
                    } else {
                        loginStatusLabel.setText("Вход не удался или истекло время ожидания.");
                        log("[AUTH] " + authService.getLastStatus());
                    }
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    microsoftLoginButton.setDisable(false);
                    homeMicrosoftLoginButton.setDisable(false);
                    loginCodeBox.setVisible(false);
                    loginCodeBox.setManaged(false);
                    loginStatusLabel.setText("Ошибка входа: " + e.getMessage());
                    log("[AUTH] Ошибка: " + e.getMessage());
                });
            }
        });
    }

    @FXML
    private void onCopyLoginCode() {
        String code = loginCodeLabel.getText();
        if (code == null || code.isBlank()) return;
        copyToClipboard(code);
        log("[AUTH] Код скопирован в буфер обмена: " + code);
    }

    @FXML
    private void onClearConsole() {
        gameConsoleOutput.clear();
        log("[CONSOLE] Очищено");
    }

    @FXML
    private void onCopyConsole() {
        String text = gameConsoleOutput.getText();
        if (text == null || text.isBlank()) {
            log("[CONSOLE] Нечего копировать.");
            return;
        }
        copyToClipboard(text);
        log("[CONSOLE] Лог скопирован в буфер обмена.");
    }

    @FXML
    private void onSaveConsole() {
        String text = gameConsoleOutput.getText();
        if (text == null || text.isBlank()) {
            log("[CONSOLE] Нечего сохранять.");
            return;
        }
        try {
            Path logsDir = gameDir.resolve("logs");
            Files.createDirectories(logsDir);
            // The pattern uses no colons, so the name is a valid file name on Windows too. Two
            // saves within the same second write to the same file, and the later one replaces the
            // earlier.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path out = logsDir.resolve("blauncher-" + timestamp + ".log");
            Files.writeString(out, text);
            log("[CONSOLE] Лог сохранён в " + out.toAbsolutePath());
        } catch (Exception e) {
            log("[CONSOLE] Не удалось сохранить лог: " + e.getMessage());
        }
    }

    private void checkForUpdateInBackground() {
        executor.submit(() -> {
            UpdateService.UpdateManifest manifest = updateService.checkForUpdate();
            // A missing manifest or version means no modal is shown.
            if (manifest == null || manifest.latestVersion == null) return;
            if (updateService.isNewer(manifest.latestVersion, "v1.4")) {
                pendingUpdateManifest = manifest;
                Platform.runLater(this::showUpdateModal);
            }
        });
    }

    private void showUpdateModal() {
        // Both the modal's opening and the confirm handler depend on a manifest, so nothing
        // happens without one.
        if (pendingUpdateManifest == null) return;
        updateVersionLabel.setText(LAUNCHER_VERSION + " → " + pendingUpdateManifest.latestVersion);
        updateChangelogLabel.setText(
                pendingUpdateManifest.changelog != null && !pendingUpdateManifest.changelog.isBlank()
                        ? pendingUpdateManifest.changelog
                        : "Список изменений недоступен.");
        // Resets the progress and button state left from a previous attempt.
        updateProgressBox.setVisible(false);
        updateProgressBox.setManaged(false);
        updateNowBtn.setDisable(false);
        updateLaterBtn.setDisable(false);
        showOverlay(updateOverlay);
    }

    @FXML
    private void onDismissUpdate() {
        hideOverlay(updateOverlay);
    }

    @FXML
    private void onConfirmUpdate() {
        if (pendingUpdateManifest == null) return;
        Path selfPath = resolveCurrentExecutablePath();
        // Chooses the exe or jar artifact by whether the running process's command ends in ".exe",
        // ignoring case. An unknown path counts as jar, so that case never reaches the
        // self-replacing restart.
        boolean selfIsExe = selfPath != null && selfPath.toString().toLowerCase(Locale.ROOT).endsWith(".exe");
        String url = selfIsExe ? pendingUpdateManifest.downloadUrlExe : pendingUpdateManifest.downloadUrlJar;
        String sha256 = selfIsExe ? pendingUpdateManifest.sha256Exe : pendingUpdateManifest.sha256Jar;

        if (url == null || url.isBlank()) {
            showToast("Ссылка на обновление недоступна — попробуйте позже", "error");
            return;
        }

        updateNowBtn.setDisable(true);
        updateLaterBtn.setDisable(true);
        updateProgressBox.setVisible(true);
        updateProgressBox.setManaged(true);
        updateProgressLabel.setText("Скачивание обновления…");
        // A negative value makes the bar indeterminate until the first progress callback arrives.
        updateProgressBar.setProgress(-1);

        executor.submit(() -> {
            try {
                // The callback gets a 0–100 percentage, and ProgressBar wants 0.0–1.0, so 45
                // becomes 0.45. Each update is posted to the FX thread because the download runs
                // on a worker.
                Path downloaded = updateService.downloadAndVerify(url, sha256, pct ->
                        Platform.runLater(() -> updateProgressBar.setProgress(pct / 100.0)));

                // For a jar the launcher neither replaces itself nor exits. It only reports where
                // the file was saved.
                if (!selfIsExe) {
                    // jar: the user replaces the file manually; show where the download went
                    Platform.runLater(() -> {
                        updateProgressLabel.setText("Скачано — замените jar-файл вручную и перезапустите BLauncher.");
                        updateProgressBar.setProgress(1.0);
                        showToast("Обновление скачано в " + downloaded, "success");
                    });
                    return;
                }

                Platform.runLater(() -> updateProgressLabel.setText("Установка обновления — BLauncher перезапустится..."));
                updateService.applyUpdateAndRestart(downloaded, selfPath);
                // Servers and pollers are stopped before the JVM goes down. System.exit ends the
                // process even while worker threads are still running.
                Platform.runLater(() -> {
                    shutdownBackgroundProcesses();
                    Platform.exit();
                    System.exit(0);
                });
            } catch (Exception e) {
                // Both buttons are re-enabled and the progress box hidden so the user can retry or
                // dismiss. The pending manifest is kept.
                Platform.runLater(() -> {
                    updateNowBtn.setDisable(false);
                    updateLaterBtn.setDisable(false);
                    updateProgressBox.setVisible(false);
                    updateProgressBox.setManaged(false);
                    showToast("Не удалось установить обновление: " + e.getMessage(), "error");
                });
            }
        });
    }

    private Path resolveCurrentExecutablePath() {
        try {
            // An empty command or any lookup failure yields null. Callers treat null as "not an
            // exe".
            return ProcessHandle.current().info().command().map(s -> Path.of(s)).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void shutdownBackgroundProcesses() {
        // Failures while stopping servers are swallowed, so the poller, stats and executor
        // shutdown below always run.
        try {
            if (gameLaunchService != null && gameLaunchService.isServerRunning()) {
                gameLaunchService.stopAllServers();
            }
        } catch (Exception ignored) { }
        if (focusedPoller != null) focusedPoller.stop();
        if (onlineStatsService != null) onlineStatsService.stop();
        // Interrupts running tasks, for example a login that is still polling for a token.
        executor.shutdownNow();
    }

    private void onLastUsernameChanged(ObservableValue<? extends String> obs, String o, String n) {
        config.setLastUsername(n);
        // Save failures are ignored. The new value is still held in the in-memory config.
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    private void onCloseOnLaunchChanged(ObservableValue<? extends Boolean> obs, Boolean o, Boolean n) {
        config.setCloseLauncherOnLaunch(n);
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    private void onMaxMemoryChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        updateRamLabel();
        // The slider value is in GB and is stored as whole MB, truncated: 4.5 gives 4608, and 2.3
        // gives 2355 (from 2355.2). The minimum is reset to 512 on every change.
        config.setMaxMemoryMb((int) (n.doubleValue() * 1024));
        config.setMinMemoryMb(512);
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    private void onExportBuildRowClicked(Profile p, MouseEvent ev) {
        exportSelectedBuild = p;
        renderExportBuildRow();
        renderExportLink();
    }

    private void onRemoveModClicked(ModInfo mod, ActionEvent ev) {
        try {
            modrinthService.deleteMod(editingBuild.getName(), mod);
            renderEditBuildModsList();
        } catch (IOException ex) {
            log("[BUILDS] Не удалось удалить мод: " + ex.getMessage());
        }
    }

    private void onReinstallVersionSelectionChanged(
            ObservableValue<? extends String> obs, String o, String n) {
        // Pumpkin needs no game version, so the combo is disabled with an explanatory prompt. Any
        // other choice clears the prompt.
        boolean pumpkin = "Pumpkin".equals(n);
        reinstallVersionCombo.setDisable(pumpkin);
        reinstallVersionCombo.setPromptText(pumpkin ? "Не требуется для Pumpkin" : null);
    }

    private ListCell<ServerEntry> buildServerListCell(ListView<ServerEntry> lv) {
        return new ListCell<>() {
            @Override
            protected void updateItem(ServerEntry item, boolean empty) {
                super.updateItem(item, empty);
                // An empty or null item is labelled as a standalone server rather than left blank,
                // so that choice is visible in the list.
                setText(empty || item == null ? "Нет (отдельный сервер)" : item.getName());
            }
        };
    }

    private void onVpsVersionSelectionChanged(
            ObservableValue<? extends String> obs, String o, String n) {
        boolean pumpkin = "Pumpkin".equals(n);
        newVpsVersionCombo.setDisable(pumpkin);
        newVpsVersionCombo.setPromptText(pumpkin ? "Не требуется для Pumpkin" : null);
    }

    private void onVpsRamChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        newVpsRamValueLabel.setText(formatRamGbValue(n.doubleValue()));
    }

    private void onServerRamChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        newServerRamValueLabel.setText(formatRamGbValue(n.doubleValue()));
    }

    private void onBuildLoaderTypeChanged(ObservableValue<? extends String> obs, String o, String n) {
        refreshBuildLoaderVersions();
    }

    private void onBuildGameVersionChanged(ObservableValue<? extends String> obs, String o, String n) {
        refreshBuildLoaderVersions();
    }

    private void onToastDismissed(Label toast, ActionEvent ev) {
        toastStack.getChildren().remove(toast);
        // The shared overlay layer is hidden only when the last toast is gone and no other child
        // of the layer is visible.
        boolean anyOverlay = overlayLayer.getChildren().stream()
                .anyMatch(n -> n != toastStack && n.isVisible());
        if (!anyOverlay && toastStack.getChildren().isEmpty()) {
            overlayLayer.setVisible(false);
            overlayLayer.setManaged(false);
        }
    }

    private void onNetworkLinkClicked(ServerEntry s, MouseEvent ev) {
        openServerDetail(s.getId());
    }

    private void onCopyServerAddressClicked(String addr, ActionEvent ev) {
        copyToClipboard(addr);
        showToast("Скопировано: " + addr, "success");
    }

    private void onServerRowClicked(ServerEntry s, MouseEvent e) {
        openServerDetail(s.getId());
    }

    private void onDeleteServerClicked(ServerEntry s, ActionEvent e) {
        // Consumed so the event is not delivered further up the scene graph.
        e.consume();
        confirmAndDeleteServer(s);
    }

    private void onToggleServerClicked(ServerEntry s, ActionEvent e) {
        e.consume();
        toggleServerRunning(s);
    }

    private void onTunnelAddressFocusChanged(ObservableValue<? extends Boolean> o, Boolean was, Boolean isFocused) {
        // The address is committed only when the field loses focus.
        if (isFocused) return;
        ServerEntry entry = findServer(focusedServerId);
        if (entry == null) return;
        String newAddr = tunnelAddressField.getText();
        // Blank input is stored as null. Other input is trimmed.
        if (newAddr != null) newAddr = newAddr.isBlank() ? null : newAddr.trim();
        // Saves only on a real change, so focusing and leaving the field without editing writes
        // nothing.
        if (!Objects.equals(newAddr, entry.getTunnelAddress())) {
            entry.setTunnelAddress(newAddr);
            saveServers();
        }
    }

    private ListCell<Profile> buildProfileListCell(ListView<Profile> lv) {
        return new ListCell<>() {
            @Override
            protected void updateItem(Profile item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getName());
            }
        };
    }

    private void onAddModToNewBuildClicked(ModInfo mod, ActionEvent e) {
        // The mod is remembered before the create-build form opens.
        pendingModForNewBuild = mod;
        onOpenCreateBuild();
    }

    private void onInstallModToBuildClicked(ModInfo mod, Profile build, Button btn, ActionEvent e) {
        installModIntoBuild(mod, build, btn);
    }

    private void onAddModClicked(ModInfo mod, Button btn, ActionEvent e) {
        showAddModTargetMenu(mod, btn);
    }

    private void onModsSearchTextChanged(ObservableValue<? extends String> o, String was, String text) {
        // Every keystroke restarts the 300 ms pause. Its end is reached only after typing stops
        // for that long.
        modsSearchDebounce.playFromStart();
    }

    private void onModsSearchAction(ActionEvent e) { onSearch(); }

    private void onContentTypeChanged(ObservableValue<? extends String> o, String oldTab, String newTab) {
        // A null tab and any unlisted label both fall back to "mod".
        switch (newTab == null ? "" : newTab) {
            case "Шейдеры"       -> activeContentType = "shader";
            case "Ресурспаки"    -> activeContentType = "resourcepack";
            case "Датапаки"      -> activeContentType = "datapack";
            case "Модпаки"       -> activeContentType = "modpack";
            default              -> activeContentType = "mod";
        }
    }

    private void onSearchClicked(ActionEvent e) { onSearch(); }

    private void onAddBuildClicked(ActionEvent e) { onOpenCreateBuild(); }

    private void onBuildCardClicked(Profile p, MouseEvent e) {
        selectedBuild = p;
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        goToView("home");
    }

    private void onBuildCardEditClicked(Profile p, MouseEvent e) {
        // Consumed so the click does not also reach handlers above the edit control.
        e.consume();
        onOpenEditBuild(p);
    }

    private void onBuildLikeClicked(Profile p, MouseEvent e) {
        e.consume();
        // The toggle is made in memory first. If saving fails it stays toggled there, and both
        // grids are re-rendered either way.
        p.setLiked(!p.isLiked());
        try { profileService.saveProfile(p); }
        catch (IOException ex) { log("[BUILDS] Не удалось сохранить лайк: " + ex.getMessage()); }
        renderBuildsGrid();
        renderHomeBuildGrid();
    }

    private ListCell<String> buildVersionListCell(ListView<String> lv) {
        return new ListCell<>() {
            @Override
            protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); return; }
                // Installed versions get a check-mark prefix. The check runs on every cell update.
                setText(versionDownloadService.isVersionInstalled(v) ? "✓ " + v : v);
            }
        };
    }

}
