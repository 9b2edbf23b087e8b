package com.example.launcher.controller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.VersionDownloadService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

public class MainController {

    // Navigation buttons
    @FXML private ToggleButton navHomeButton;
    @FXML private ToggleButton navBuildsButton;
    @FXML private ToggleButton navModsButton;
    @FXML private ToggleButton navServerButton;
    @FXML private ToggleButton navSettingsButton;

    // Main screens
    @FXML private ScrollPane screenHome;
    @FXML private ScrollPane screenBuilds;
    @FXML private ScrollPane screenMods;
    @FXML private ScrollPane screenServer;
    @FXML private ScrollPane screenServerAdvanced;
    @FXML private ScrollPane screenServerDetail;
    @FXML private ScrollPane screenSettings;

    // Home screen
    @FXML private ComboBox<String> homeVanillaVersionCombo;
    @FXML private ComboBox<String> homeVanillaLoaderCombo;
    @FXML private TextField homeUsernameField;
    @FXML private Button homeMicrosoftLoginButton;
    @FXML private org.kordamp.ikonli.javafx.FontIcon homeAccountIcon;
    @FXML private Label homeAccountLabel;

    // Builds screen
    @FXML private ComboBox<String> buildsSortCombo;
    @FXML private ComboBox<String> buildsLoaderFilterCombo;

    // Mods screen
    @FXML private javafx.scene.layout.VBox modsListPanel;

    // Server screen
    @FXML private ComboBox<String> serverVanillaVersionCombo;

    // Settings screen
    @FXML private ToggleButton showSnapshotsToggle;
    @FXML private ToggleButton offlineModeToggle;

    // Profile panel
    @FXML private TextField usernameField;
    @FXML private Label loginStatusLabel;

    // Console panel
    @FXML private TextArea gameConsoleOutput;

    // ==========================================
    // Services
    // ==========================================
    private LauncherConfig config;
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private AuthService authService;

    private Path gameDir;
    /**
     * Background work runs on these four threads, never on the FX Application Thread, so any UI
     * change made from a task here must go through Platform.runLater.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    // ==========================================
    // State
    // ==========================================
    private final List<Profile> builds = new ArrayList<>();
    private Profile selectedBuild;

    // Time formatter for console logs
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(java.time.ZoneId.systemDefault());

    // ==========================================
    // Version list cache
    // ==========================================
    private volatile List<String> versionListCache = new ArrayList<>(FALLBACK_VERSIONS);
    /**
     * All ComboBoxes whose contents should be refreshed when the version list
     * is loaded or the "show snapshots" toggle changes.
     */
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();

    /**
     * Set while applyVersionListToCombos() is repopulating combos —
     * setItems() clears and re-selects, causing selection-change events.
     */
    private boolean restoringVanillaCombos = false;

    /**
     * Attempts to restore a previously saved Microsoft session.
     * Runs asynchronously and updates the login UI if successful.
     */
    private void restoreSavedAccount() {
        executor.submit(() -> {
            try {
                if (authService.tryRestoreSession()) {
                    applySignedInUiState();
                }
            } catch (Exception e) {
                // Restore failures are only logged. The UI keeps its logged-out state.
                log("[AUTH] Could not restore saved session: " + e.getMessage());
            }
        });
    }

    /** Updates the login-status label to reflect a freshly-signed-in account. */
    private void applySignedInUiState() {
        // This is reached from an executor task in restoreSavedAccount(), so every control update
        // is posted to the FX thread.
        Platform.runLater(() -> {
            // populate the username text field
            if (usernameField != null && authService.getUsername() != null) {
                usernameField.setText(authService.getUsername());
            }
            if (loginStatusLabel != null) {
                // The label is emptied when not logged in, so no stale sign-in text remains.
                loginStatusLabel.setText(!authService.isLoggedIn() ? ""
                        : (authService.hasLicense()
                        ? "Выполнен вход: " + authService.getUsername() + " — лицензия есть"
                        : "Выполнен вход через Microsoft — лицензия отсутствует"));
            }
            renderHomeAccountRow();
        });
    }

    /**
     * Syncs the Home screen account row with the current login state.
     * Must be called on the FX Application Thread.
     */
    private void renderHomeAccountRow() {
        // A null authService is treated as logged out and unlicensed, so the offline row is shown.
        boolean loggedIn = authService != null && authService.isLoggedIn();
        boolean hasLicense = authService != null && authService.hasLicense();

        if (loggedIn) {
            homeUsernameField.setDisable(false);
            homeMicrosoftLoginButton.setText("Аккаунт");
            if (hasLicense) {
                homeAccountIcon.setIconLiteral("fth-check-circle");
                homeAccountLabel.setText("Вход выполнен: " + authService.getUsername()
                        + " — лицензия есть, можно играть на лицензионных серверах");
            } else {
                homeAccountIcon.setIconLiteral("fth-alert-circle");
                homeAccountLabel.setText("Вход выполнен через Microsoft — лицензия отсутствует, нельзя играть на лицензионных серверах");
            }
        } else {
            homeUsernameField.setDisable(false);
            homeMicrosoftLoginButton.setText("Войти через Microsoft");
            homeAccountIcon.setIconLiteral("fth-log-in");
            homeAccountLabel.setText("Оффлайн-режим — для сети с online-mode нужен вход через Microsoft");
        }
    }

    private void log(String msg) {
        // The timestamp is taken when log() is called, not when the FX thread appends the line.
        // log() is also called from executor threads, hence the runLater.
        String line = "[" + TIME_FMT.format(Instant.now()) + "] " + msg;
        System.out.println(line);
        if (gameConsoleOutput != null) {
            Platform.runLater(() -> {
                gameConsoleOutput.appendText(line + "\n");
                int max = gameConsoleOutput.getLength();
                // Keeps only the newest 200000 characters. For example, a length of 200050 deletes
                // the first 50.
                if (max > 200000) {
                    gameConsoleOutput.deleteText(0, max - 200000);
                }
            });
        }
    }

    // ==========================================
    // INITIALIZATION
    // ==========================================
    private void initNavigation() {
    }

    private void goToView(String viewKey) {
        ScrollPane[] screens = {
                screenHome, screenBuilds, screenMods, screenServer,
                screenServerAdvanced, screenServerDetail, screenSettings
        };
        String[] keys = {
                "home", "builds", "mods", "server", "serverAdvanced",
                "serverDetail", "settings"
        };
        // screens and keys are matched by index and must stay in the same order. An unknown key
        // hides every screen.
        for (int i = 0; i < screens.length; i++) {
            boolean show = keys[i].equals(viewKey);
            screens[i].setVisible(show);
            // Unmanaged screens take no layout space, so only the visible one is sized.
            screens[i].setManaged(show);
        }
        ToggleButton[] btns = {
                navHomeButton, navBuildsButton, navModsButton,
                navServerButton, navSettingsButton
        };
        String[] btnKeys = {"home", "builds", "mods", "server", "settings"};
        for (int i = 0; i < btns.length; i++) {
            // The two server sub-views have no nav button of their own, so the server button stays
            // selected for them.
            boolean active = btnKeys[i].equals(viewKey)
                    || ("server".equals(btnKeys[i])
                    && ("serverAdvanced".equals(viewKey) || "serverDetail".equals(viewKey)));
            btns[i].setSelected(active);
        }
    }

    // ==========================================
    // TOP-BAR ACTIONS
    @FXML
    private void onOpenTelegram() {
        try {
            java.awt.Desktop.getDesktop().browse(java.net.URI.create("https://t.me/example_channel"));
        } catch (Exception e) {
            // This covers platforms where Desktop browsing is unavailable, since any exception is
            // caught and logged.
            log("[TELEGRAM] Не удалось открыть браузер: " + e.getMessage());
        }
    }

    // NAVIGATION HANDLERS
    // ==========================================
    @FXML private void onNavHome() {
        goToView("home");
        renderHomeBuildGrid();
        renderCurrentBuildPanel();
        renderHomeAccountRow();
    }

    @FXML private void onNavBuilds() {
        goToView("builds");
        renderBuildsGrid();
    }

    @FXML private void onNavMods() {
        goToView("mods");
        // The search runs only while the list is empty, so returning to this screen keeps earlier
        // results.
        if (modsListPanel.getChildren().isEmpty()) {
            onSearch();
        }
    }

    @FXML private void onNavServer() {
        goToView("server");
        refreshServerBuildCombo();
        renderMyServersQuickList();
    }

    @FXML private void onNavSettings() {
        goToView("settings");
    }

    // ==========================================
    private void refreshVersionListCache() {
        // The snapshot flag is read on the calling thread before submitting, so the task uses the
        // value at toggle time even if the config changes while it runs.
        final boolean includeSnapshots = config.isShowSnapshots();
        executor.submit(() -> {
            try {
                List<String> freshList = versionDownloadService.getAvailableVersions(includeSnapshots);
                // A null or empty result keeps the previous cache and leaves the combos untouched,
                // so a failed or empty fetch never blanks the lists.
                if (freshList != null && !freshList.isEmpty()) {
                    // The cache reference is swapped whole (the field is volatile), then the
                    // combos are rebuilt on the FX thread.
                    versionListCache = freshList;
                    Platform.runLater(this::applyVersionListToCombos);
                }
            } catch (Exception e) {
                log("[VERSIONS] Не удалось обновить список версий (офлайн?) — используется сохранённый список: "
                        + e.getMessage());
            }
        });
    }

    /**
     * Applies a cell factory to a version ComboBox that marks versions
     * already installed locally.
     */
    private void styleVersionComboWithInstalledMarker(ComboBox<String> combo) {
        javafx.util.Callback<javafx.scene.control.ListView<String>, javafx.scene.control.ListCell<String>> factory =
                lv -> {
                    return new javafx.scene.control.ListCell<String>() {
                        @Override
                        protected void updateItem(String version, boolean empty) {
                            super.updateItem(version, empty);
                            if (empty || version == null) {
                                setText(null);
                                setGraphic(null);
                            } else {
                                // This is queried every time a cell is updated, so the marker
                                // follows the local install state whenever the popup or button
                                // cell redraws.
                                boolean installed = versionDownloadService.isVersionInstalled(version);
                                setText(version + (installed ? "  ✓ скачано" : "  · скачать"));
                            }
                        }
                    };
                };
        combo.setCellFactory(factory);
        // The button cell uses the same factory, so the closed combo shows the installed marker
        // too. The lambda ignores its ListView argument, which is why passing null works.
        combo.setButtonCell(factory.call(null));
    }

    private void applyVersionListToCombos() {
        // The flag is raised before setItems(), which clears and re-selects. Selection listeners
        // can then tell repopulation apart from a user choice. The finally block lowers it even if
        // a combo throws.
        restoringVanillaCombos = true;
        try {
            for (ComboBox<String> combo : versionCombosToRefresh) {
                // preserve whatever the user/restore had selected
                String previous = combo.getSelectionModel().getSelectedItem();

                // Re-read the saved selection from config
                if (combo == homeVanillaVersionCombo) {
                    // For the two vanilla combos the saved config value wins over the current
                    // selection, so a refresh cannot replace the user's stored choice with
                    // whatever was selected before.
                    previous = config.getLastSelectedVersion();
                } else if (combo == serverVanillaVersionCombo) {
                    previous = config.getLastSelectedServerVersion();
                }

                combo.setItems(javafx.collections.FXCollections.observableArrayList(versionListCache));
                // A saved version is restored only if the new list still contains it. Otherwise
                // the first entry is chosen, and an empty list leaves nothing selected.
                if (previous != null && !previous.isBlank() && versionListCache.contains(previous)) {
                    combo.getSelectionModel().select(previous);
                } else if (!combo.getItems().isEmpty()) {
                    combo.getSelectionModel().selectFirst();
                }
            }
        } finally {
            restoringVanillaCombos = false;
        }
    }

    @FXML
    private void onToggleShowSnapshots() {
        config.setShowSnapshots(showSnapshotsToggle.isSelected());
        // A failed save is ignored. The in-memory setting still applies for this session.
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        refreshVersionListCache();
    }

    @FXML
    private void onToggleOfflineMode() {
        config.setOfflineMode(offlineModeToggle.isSelected());
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        log(config.isOfflineMode()
                ? "[SETTINGS] Офлайн-режим включён — запуск всегда без сети, даже при выполненном входе."
                : "[SETTINGS] Офлайн-режим выключен.");
    }

    // BUILDS DATA MANAGEMENT
    // ==========================================
    private void loadBuilds() {
        builds.clear();
        try {
            builds.addAll(profileService.loadAllProfiles());
        } catch (IOException e) {
            log("[BUILDS] Could not load saved builds: " + e.getMessage());
        }
        // This is also reached when loading threw, so a read error still yields a single "Vanilla"
        // build.
        if (builds.isEmpty()) {
            Profile defaultProfile = new Profile();
            defaultProfile.setName("Vanilla");
            builds.add(defaultProfile);
            try {
                profileService.saveProfile(defaultProfile);
            } catch (IOException e) {
                log("[BUILDS] Could not save default build: " + e.getMessage());
            }
        }
        // Discovery runs after the default is added, so a mods sub-folder named "Vanilla" is
        // skipped.
        discoverModFolderBuilds();
        // The selection is cleared because the list now holds new Profile objects.
        selectedBuild = null;
    }

    /**
     * Scans gameDir/mods/ for sub-folders that contain .jar mods but no
     * saved profile entry.  Each such sub-folder is turned into an
     * automatic build named after the folder.
     *
     * <p>Handles both layouts:
     * <ul>
     *   <li>Flat: {@code mods/CoolPack/*.jar}</li>
     *   <li>Nested: {@code mods/CoolPack/mods/*.jar}</li>
     * </ul>
     */
    private void discoverModFolderBuilds() {
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) return;

        Set<String> existingNames = new HashSet<>();
        for (Profile p : builds) existingNames.add(p.getName());

        try (Stream<Path> subFolders = Files.list(modsDir)) {
            for (Path folder : subFolders.filter(Files::isDirectory).collect(Collectors.toList())) {
                String folderName = folder.getFileName().toString();

                // skip if a build with this name already exists
                if (existingNames.contains(folderName)) continue;

                // Flattening comes before the jar check, so a folder whose jars sit only in a
                // nested mods/ still counts as a build.
                flattenNestedModsFolderIfPresent(folder);

                // check for mods directly in folder
                boolean hasMods;
                try (Stream<Path> items = Files.list(folder)) {
                    // Only direct children whose names end in ".jar" count, and the match is
                    // case-sensitive.
                    hasMods = items.anyMatch(p -> p.getFileName().toString().endsWith(".jar"));
                }
                if (!hasMods) continue;

                Profile modFolderBuild = new Profile(
                        folderName,
                        usernameField.getText(),
                        "",
                        versionListCache.isEmpty() ? "1.20.4" : versionListCache.get(0),
                        guessLoaderFromJarNames(folder)
                );
                modFolderBuild.setIconText(
                        folderName.substring(0, Math.min(2, folderName.length())).toUpperCase());
                modFolderBuild.setIconGradient(randomCardGradient());
                builds.add(modFolderBuild);
                existingNames.add(folderName);

                // If saving fails, the build exists only in memory. The next load will not find it
                // among the saved profiles and will create it again.
                try {
                    profileService.saveProfile(modFolderBuild);
                } catch (IOException e) {
                    log("[BUILDS] Не удалось сохранить автоматически найденную сборку \""
                            + folderName + "\": " + e.getMessage());
                }

                log("[BUILDS] Найдена папка с модами \"" + folderName + "\" - создана сборка.");
            }
        } catch (IOException ignored) {}
    }

    /**
     * Copies .jar files from {@code profile/mods/*.jar} into
     * {@code profile/*.jar} when the folder has no jars of its own —
     * flattens a nested mods layout.
     */
    private void flattenNestedModsFolderIfPresent(Path modFolder) {
        boolean hasDirectJars;
        try (Stream<Path> items = Files.list(modFolder)) {
            hasDirectJars = items.anyMatch(p -> p.getFileName().toString().endsWith(".jar"));
        } catch (IOException e) {
            return;
        }
        // Nested jars are used only when the folder has no jars of its own.
        if (hasDirectJars) return;

        Path nestedMods = modFolder.resolve("mods");
        if (!Files.isDirectory(nestedMods)) return;

        try (Stream<Path> nestedMsg = Files.list(nestedMods)) {
            List<Path> nestedJars = nestedMsg
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .collect(Collectors.toList());
            for (Path jar : nestedJars) {
                Path dest = modFolder.resolve(jar.getFileName());
                // Existing files are never overwritten. The nested jars are copied, not moved, so
                // they stay in mods/.
                if (!Files.exists(dest)) {
                    Files.copy(jar, dest,
                            java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            // A failure partway leaves the jars copied so far in place.
            log("[BUILDS] Не удалось перенести моды из вложенной папки \"" + modFolder.getFileName() + "/mods\": " + e.getMessage());
        }
    }

    /**
     * Makes a rough guess of which mod loader is needed by looking at JAR
     * names inside the folder. Eg.: "*fabric*.jar" means Fabric, "*forge*.jar"
     * means Forge, etc. Falls back to "vanilla" if nothing is found.
     */
    private String guessLoaderFromJarNames(Path modFolder) {
        try (Stream<Path> files = Files.list(modFolder)) {
            List<String> names = files
                    .map(p -> p.getFileName().toString().toLowerCase())
                    .filter(n -> n.endsWith(".jar"))
                    .collect(Collectors.toList());
            // The order matters. "neoforge" contains "forge", so it is checked first. A name
            // containing both "fabric" and "forge" yields "fabric". Names are lowercased here,
            // unlike the jar check in discoverModFolderBuilds().
            if (names.stream().anyMatch(n -> n.contains("neoforge"))) return "neoforge";
            if (names.stream().anyMatch(n -> n.contains("fabric")))   return "fabric";
            if (names.stream().anyMatch(n -> n.contains("forge")))    return "forge";
        } catch (IOException ignored) {}
        // This is also the result when the folder cannot be listed.
        return "vanilla";
    }

    // INITIALIZATION - HOME SCREEN
    // ==========================================
    private void initHomeScreen() {
        // Consume all scroll events on the home screen
        screenHome.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, javafx.scene.input.ScrollEvent::consume);

        // Fill version combo with the cached list; replaced with the
        // up-to-date list by refreshVersionListCache().
        homeVanillaVersionCombo.setItems(
                javafx.collections.FXCollections.observableArrayList(versionListCache));
        // Register for future refreshes
        versionCombosToRefresh.add(homeVanillaVersionCombo);

        homeVanillaLoaderCombo.setItems(
                javafx.collections.FXCollections.observableArrayList(
                        "Vanilla", "Forge", "Forge + OptiFine", "Fabric", "NeoForge", "Quilt"));
    }

    // INITIALIZATION - BUILDS SCREEN
    // ==========================================
    private void initBuildsScreen() {
        buildsSortCombo.setItems(javafx.collections.FXCollections.observableArrayList(
                "Недавние", "По алфавиту", "Больше всего модов", "Меньше всего модов"));
        buildsSortCombo.getSelectionModel().selectFirst();

        buildsLoaderFilterCombo.setItems(javafx.collections.FXCollections.observableArrayList(
                "Все загрузчики", "Forge", "Fabric", "Vanilla", "NeoForge", "Quilt"));
        buildsLoaderFilterCombo.getSelectionModel().selectFirst();
    }

    @FXML private void onBuildsSortChanged() {
        renderBuildsGrid();
    }

    @FXML private void onBuildsFilterChanged() {
        renderBuildsGrid();
    }

    // ==========================================
    private Node buildCardNode(Profile p, boolean small) {
        return buildCardNode(p, small, false);
    }

}
