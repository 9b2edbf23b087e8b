package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.ModInfo;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.ServerService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MainController {

    // ─── Mods right panel ──────────────────────────────────────────────────
    @FXML private TextField modsSearchField;
    @FXML private ComboBox<String> modsContentTypeCombo;
    @FXML private ComboBox<String> modsVersionFilterCombo;
    @FXML private ComboBox<String> modsLoaderFilterCombo;
    @FXML private VBox modsListPanel;


    // ─── Server tab (sidebar right panel) ──────────────────────────────
    @FXML private ComboBox<Profile> serverBuildCombo;
    @FXML private Button serverStartBtn;
    @FXML private HBox serverLockedMetaRow;
    @FXML private Label serverVersionChip;
    @FXML private Label serverLoaderChip;
    @FXML private HBox serverEditableMetaRow;
    @FXML private ComboBox<String> serverVanillaVersionCombo;
    @FXML private ComboBox<String> serverVanillaLoaderCombo;
    @FXML private Label serverStatusLabel;
    @FXML private TextField tunnelAddressField;
    // ─── Services & state ─────────────────────────────────────────────────
    private LauncherConfig config;
    private ConfigService configService;
    private GameLaunchService gameLaunchService;
    private ModrinthService modrinthService;
    private ServerService serverService;
    /**
     * Four worker threads are shared by searches and installs, so no more than four of these tasks
     * run at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    // Builds + servers
    private final List<Profile> builds = new ArrayList<>();
    private final List<ServerEntry> servers = new ArrayList<>();

    // Pooled agent connections keyed by ServerEntry id.
    private final Map<String, AgentClient> agentClients = new HashMap<>();

    /**
     * Starts with the fallback versions so the combos have items before any refresh. It is
     * volatile so a new list set on one thread is seen by others.
     */
    private volatile List<String> versionListCache = new ArrayList<>(FALLBACK_VERSIONS);
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();
    private boolean restoringVanillaCombos = false;
    private final List<ModInfo> currentModResults = new ArrayList<>();
    private String activeContentType = "mod";


    // ───────────────────────────────────────────────────────────────────────
    private void initModsScreen() {
        modsContentTypeCombo.setItems(FXCollections.observableArrayList(
                "Моды", "Шейдеры", "Ресурспаки", "Датапаки", "Модпаки"));
        modsContentTypeCombo.getSelectionModel().selectFirst();
        modsContentTypeCombo.getSelectionModel().selectedItemProperty()
                .addListener((obj, old, val) -> _lambda$initModsScreen$45(obj, old, val));

        modsVersionFilterCombo.setItems(FXCollections.observableArrayList(
                "Любая версия", "1.21.1", "1.20.1", "1.19.4",
                "1.16.5", "1.12.2", "1.8.9", "1.7.10"));
        modsVersionFilterCombo.getSelectionModel().selectFirst();

        modsLoaderFilterCombo.setItems(FXCollections.observableArrayList(
                "Любой загрузчик", "forge", "fabric", "neoforge", "quilt"));
        modsLoaderFilterCombo.getSelectionModel().selectFirst();

        modsSearchField.setOnAction(e -> _lambda$initModsScreen$46(e));
        modsSearchField.textProperty().addListener((obj, old, val) -> _lambda$initModsScreen$47(obj, old, val));
    }

    @FXML private void onSearch() {
        // The filters are read on the FX thread before the background task starts. An "any" choice
        // or no selection becomes null, which means no filter.
        String query = modsSearchField.getText() == null ? "" : modsSearchField.getText().trim();
        String versionSel = modsVersionFilterCombo.getSelectionModel().getSelectedItem();
        String version = (versionSel == null || "Любая версия".equals(versionSel)) ? null : versionSel;
        String loaderSel = modsLoaderFilterCombo.getSelectionModel().getSelectedItem();
        String loader = (loaderSel == null || "Любой загрузчик".equals(loaderSel)) ? null : loaderSel;
        // The content type is captured now, so switching type during a search does not change this
        // request.
        String type = activeContentType;
        log("[SEARCH] Поиск " + type + ": " + query);
        executor.submit(() -> {
            try {
                List<ModInfo> results = modrinthService.search(query, version, loader, type, 50);
                // The results list and the rows are changed only on the FX thread.
                Platform.runLater(() -> {
                    currentModResults.clear();
                    currentModResults.addAll(results);
                    renderModResults();
                    log("[SEARCH] Найдено " + results.size());
                });
            } catch (Exception e) {
                log("[ERROR] " + e.getMessage());
            }
        });
    }

    private void renderModResults() {
        // Cleared first so running a search again replaces the rows instead of adding to them.
        modsListPanel.getChildren().clear();
        for (ModInfo mod : currentModResults) {
            modsListPanel.getChildren().add(buildModRow(mod));
        }
    }

    private Node buildModRow(ModInfo mod) {
        HBox row = new HBox(12);
        row.getStyleClass().add("server-row");
        row.setAlignment(Pos.CENTER_LEFT);

        Region icon = new Region();
        icon.getStyleClass().add("build-icon-sm");

        VBox info = new VBox(2);
        Label title = new Label(mod.getTitle());
        title.getStyleClass().add("server-name");
        Label desc = new Label(mod.getDescription() != null ? mod.getDescription() : "");
        desc.getStyleClass().add("server-sub");
        desc.setWrapText(true);
        info.getChildren().addAll(title, desc);

        // Версии · загрузчик — короткая плашка под описанием
        String verLabel = mod.getVersionRangeLabel();
        StringBuilder loadersRaw = new StringBuilder();
        if (mod.getLoaders() != null) {
            for (String l : mod.getLoaders()) {
                if (l == null || l.isBlank()) continue;
                if (loadersRaw.length() > 0) loadersRaw.append(", ");
                // Capitalises only the first letter, so "fabric" shows as "Fabric". Blank entries
                // are skipped.
                loadersRaw.append(Character.toUpperCase(l.charAt(0))).append(l.substring(1));
            }
        }
        // The badge is added only when there is text to show. With both parts it reads like
        // "1.20.1 · Forge, Fabric". The version label must not be null, because isBlank is called
        // on it.
        if (!verLabel.isBlank() || loadersRaw.length() > 0) {
            String right = verLabel.isBlank()
                    ? loadersRaw.toString()
                    : (loadersRaw.length() == 0 ? verLabel : verLabel + " · " + loadersRaw);
            Label meta = new Label(right);
            meta.getStyleClass().addAll("role-badge", "mono");
            HBox metaRow = new HBox(meta);
            metaRow.setAlignment(Pos.CENTER_LEFT);
            info.getChildren().add(metaRow);
        }
        HBox.setHgrow(info, Priority.ALWAYS);

        Button addBtn = new Button("+");
        addBtn.getStyleClass().add("secondary-button");
        addBtn.setOnAction(e -> _lambda$buildModRow$50(mod, addBtn, e));

        row.getChildren().addAll(icon, info, addBtn);
        return row;
    }

    private void showAddModTargetMenu(ModInfo mod, Button addBtn) {
        ContextMenu menu = new ContextMenu();
        for (Profile b : builds) {
            // Vanilla entries cannot receive content, so they are left out of the target list.
            if (b.isVanillaEntry()) continue;
            MenuItem item = new MenuItem(b.getName());
            item.setOnAction(e -> _lambda$showAddModTargetMenu$51(mod, b, addBtn, e));
            menu.getItems().add(item);
        }
        // The separator is added only when at least one build item sits above it.
        if (!menu.getItems().isEmpty()) menu.getItems().add(new SeparatorMenuItem());
        MenuItem newItem = new MenuItem("+ Новая сборка...");
        newItem.setOnAction(e -> _lambda$showAddModTargetMenu$52(mod, e));
        menu.getItems().add(newItem);
        menu.show(addBtn, Side.BOTTOM, 0, 0);
    }

    private void installModIntoBuild(ModInfo mod, Profile b, Button addBtn) {
        // Disabled so the same install cannot start twice. It is enabled again on failure or when
        // no version fits. On success it stays disabled and shows a check mark.
        if (addBtn != null) addBtn.setDisable(true);
        // The target version and loader are read before the background task starts.
        String targetGv = b.getVersionId();
        String targetLoader = b.getModLoader();

        executor.submit(() -> {
            try {
                String fileUrl = modrinthService.resolveBestVersion(mod.getProjectId(), targetGv, targetLoader);
                // Null means the project has no file for this version and loader pair.
                if (fileUrl == null) {
                    Platform.runLater(() -> {
                        log("[MODS] Нет подходящей версии \"" + mod.getTitle() + "\" для " + targetGv + " " + targetLoader);
                        if (addBtn != null) addBtn.setDisable(false);
                    });
                    return;
                }
                modrinthService.downloadContent(fileUrl, b.getName(), activeContentType, mod.getProjectId(), mod.getTitle(),
                        msg -> Platform.runLater(() -> log("[MODS] " + msg)));
                Platform.runLater(() -> {
                    log("[MODS] Установлено в «" + b.getName() + "»: " + mod.getTitle());
                    if (addBtn != null) addBtn.setText("✓");
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    log("[ERROR] Не удалось установить " + mod.getTitle() + ": " + ex.getMessage());
                    if (addBtn != null) addBtn.setDisable(false);
                });
            }
        });
    }

    private void loadServers() {
        // Cleared first, so a failed load leaves an empty list rather than a mix of old and new
        // entries.
        servers.clear();
        try {
            servers.addAll(serverService.loadAll());
        } catch (IOException e) {
            log("[SERVERS] Не удалось загрузить список серверов: " + e.getMessage());
        }
    }

    private void saveServers() {
        try {
            serverService.saveAll(servers);
        } catch (IOException e) {
            log("[SERVERS] Не удалось сохранить список серверов: " + e.getMessage());
        }
    }

    private ServerEntry findServer(String id) {
        if (id == null) return null;
        for (ServerEntry s : servers) if (s.getId().equals(id)) return s;
        return null;
    }

    private List<ServerEntry> hubs() {
        return servers.stream()
                .filter(s -> s.getNetwork() != null && s.getNetwork().isHub())
                .collect(Collectors.toList());
    }

    /**
     * hubId must not be null, since equals is called on it.
     */
    private List<ServerEntry> satellitesOf(String hubId) {
        return servers.stream()
                .filter(s -> s.getNetwork() != null && s.getNetwork().isSatellite()
                        && hubId.equals(s.getNetwork().getHubId()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps one client per server id. A cached client keeps the host, port, key and fingerprint it
     * was created with.
     */
    private AgentClient agentClientFor(ServerEntry server) {
        return agentClients.computeIfAbsent(server.getId(),
                id -> new AgentClient(server.getHost(), server.getAgentPort(),
                        server.getAgentKey(), server.getAgentFingerprint()));
    }

    // ─── Servers panel ─────────────────────────────────────────────────────
    private void initServerScreens() {
        serverVanillaVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        // Registered so the combo picks up a new version list when one arrives.
        versionCombosToRefresh.add(serverVanillaVersionCombo);
        serverVanillaLoaderCombo.setItems(FXCollections.observableArrayList(
                "Vanilla", "Forge", "Fabric", "NeoForge", "Quilt"));

        // Restore the last selections without triggering a config save
        restoringVanillaCombos = true;
        try {
            String cachedVer = config.getLastSelectedServerVersion();
            // The saved version is used only if it is still in the list. Otherwise the first item
            // is selected, if the list has any.
            if (cachedVer != null && !cachedVer.isBlank()
                    && serverVanillaVersionCombo.getItems().contains(cachedVer)) {
                serverVanillaVersionCombo.getSelectionModel().select(cachedVer);
            } else if (!serverVanillaVersionCombo.getItems().isEmpty()) {
                serverVanillaVersionCombo.getSelectionModel().selectFirst();
            }
            String cachedLoader = config.getLastSelectedServerLoader();
            if (cachedLoader != null && !cachedLoader.isBlank()
                    && serverVanillaLoaderCombo.getItems().contains(cachedLoader)) {
                serverVanillaLoaderCombo.getSelectionModel().select(cachedLoader);
            } else {
                // An unknown or missing saved loader falls back to the first item, "Vanilla".
                serverVanillaLoaderCombo.getSelectionModel().selectFirst();
            }
        } finally {
            restoringVanillaCombos = false;
        }

        serverBuildCombo.setCellFactory(lv -> _lambda$initServerScreens$60(lv));
        // The closed combo uses a cell from the same factory, built with a null ListView, so the
        // chosen build looks the same as it does in the dropdown list.
        serverBuildCombo.setButtonCell(serverBuildCombo.getCellFactory().call(null));
        tunnelAddressField.focusedProperty().addListener((obj, old, focused) ->
                _lambda$initServerScreens$61(obj, old, focused));
    }

    /**
     * Перезаполняет комбо сборок на вкладке «Сервер»: первым идёт пункт
     * «Без модов и сборок», за ним все сборки.
     */
    private void refreshServerBuildCombo() {
        List<Profile> items = new ArrayList<>();
        // A new marker is built on every refresh and always placed first. Other code recognises it
        // by its name.
        Profile vanillaMarker = new Profile();
        vanillaMarker.setName("Без модов и сборок");
        vanillaMarker.setVanillaEntry(true);
        items.add(vanillaMarker);
        items.addAll(builds);
        serverBuildCombo.setItems(FXCollections.observableArrayList(items));
        if (serverBuildCombo.getSelectionModel().isEmpty() && !items.isEmpty()) {
            serverBuildCombo.getSelectionModel().selectFirst();
        }
        // Called directly because setItems may keep or drop the selection without firing the
        // handler. This keeps the meta rows and the status line in step with the new list.
        onServerBuildSelected();
    }

    private String quickPanelServerKey() {
        Profile p = serverBuildCombo.getSelectionModel().getSelectedItem();
        // The running-server key is the build name. With no selection or the marker it is the
        // marker name, so every vanilla server shares one key.
        return (p != null && !"Без модов и сборок".equals(p.getName()))
                ? p.getName() : "Без модов и сборок";
    }

    @FXML private void onServerBuildSelected() {
        Profile selectedBuild = serverBuildCombo.getSelectionModel().getSelectedItem();
        // A null selection counts as vanilla, just like the marker entry. It then shows the
        // editable version and loader row.
        boolean isVanilla = selectedBuild == null
                || "Без модов и сборок".equals(selectedBuild.getName());
        // «Без модов и сборок» — редактируемый ввод (версия + загрузчик),
        // для настоящей сборки — статичные чипы из ее собственных данных.
        serverLockedMetaRow.setVisible(!isVanilla);
        serverLockedMetaRow.setManaged(!isVanilla);
        serverEditableMetaRow.setVisible(isVanilla);
        serverEditableMetaRow.setManaged(isVanilla);
        if (selectedBuild != null && !isVanilla) {
            serverVersionChip.setText(selectedBuild.getVersionId());
            String loader = (selectedBuild.getModLoader() != null && !selectedBuild.getModLoader().isBlank())
                    ? selectedBuild.getModLoader() : "Vanilla";
            serverLoaderChip.setText(loader);
        }
        String key = quickPanelServerKey();
        boolean running = gameLaunchService.isServerRunning(key);
        serverStartBtn.setText(running ? tr("stop_btn") : tr("start_btn"));
        serverStatusLabel.setText(key + ": " + (running ? tr("status_running") : tr("status_not_running")));
    }

    @FXML private void onServerVanillaVersionSelected() {
        String sel = serverVanillaVersionCombo.getSelectionModel().getSelectedItem();
        // Returns early while the saved choice is being restored, when the selection is cleared,
        // or when it already matches the config, so a config save happens only on a real user
        // change. Save failures are ignored, so the choice may last only for this session.
        if (restoringVanillaCombos || sel == null || sel.equals(config.getLastSelectedServerVersion())) return;
        config.setLastSelectedServerVersion(sel);
        try { configService.saveConfig(config); } catch (Exception ignored) {}
    }

    @FXML private void onServerVanillaLoaderSelected() {
        String sel = serverVanillaLoaderCombo.getSelectionModel().getSelectedItem();
        if (restoringVanillaCombos || sel == null || sel.equals(config.getLastSelectedServerLoader())) return;
        config.setLastSelectedServerLoader(sel);
        try { configService.saveConfig(config); } catch (Exception ignored) {}
    }

    @FXML private void onToggleLocalServer() {
        // Checks the same key the status label uses, so the button always toggles the state it
        // shows.
        if (gameLaunchService.isServerRunning(quickPanelServerKey())) {
            stopLocalServer(null);
        } else {
            startLocalServer(null);
        }
    }

}
