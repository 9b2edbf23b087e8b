package com.example.launcher.controller;
import com.example.launcher.model.ModInfo;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.ProfileService;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class MainController {

    // -- Layout containers ----------------------------------------------
    @FXML private StackPane overlayLayer;

    // -- Tunnel panel ---------------------------------------------------
    @FXML private VBox           tunnelPanel;
    @FXML private Label          tunnelSubLabel;
    @FXML private ToggleButton  tunnelToggleBtn;
    @FXML private HBox           tunnelAddressRow;
    @FXML private TextField      tunnelAddressField;
    @FXML private VBox           localAddressBox;
    @FXML private TextField      localAddressField;

    // -- Network panel --------------------------------------------------
    @FXML private VBox       networkPanel;
    @FXML private VBox       networkPanelBody;

    // -- Re-install server modal ---------------------------------------
    @FXML private ComboBox<String> reinstallVersionCombo;
    @FXML private ComboBox<String> reinstallLoaderCombo;

    // -- Create build modal ---------------------------------------------
    @FXML private StackPane  createBuildOverlay;
    @FXML private Label      createBuildModalTitle;
    @FXML private TextField  buildNameField;
    @FXML private ComboBox<String> buildVersionCombo;
    @FXML private ComboBox<String> buildLoaderCombo;
    @FXML private VBox       buildLoaderVersionBox;
    @FXML private ComboBox<String> buildLoaderVersionCombo;
    @FXML private Button     createBuildConfirmBtn;

    // -- Edit-build-only sections (hidden in create mode) ---------------
    @FXML private VBox       editBuildModsSection;
    @FXML private VBox       editBuildModsList;
    @FXML private Hyperlink  deleteBuildLink;

    // -- New server modal -----------------------------------------------
    @FXML private ComboBox<String>         newServerVersionCombo;
    @FXML private ComboBox<String>         newServerLoaderCombo;
    @FXML private Slider                   newServerRamSlider;

    // -- VPS provider modal --------------------------------------------
    @FXML private ComboBox<String>         newVpsVersionCombo;
    @FXML private ComboBox<String>         newVpsLoaderCombo;
    @FXML private Slider                   newVpsRamSlider;
    @FXML private ComboBox<ServerEntry>    newVpsHubCombo;

    // -- Toast stack ----------------------------------------------------
    @FXML private VBox       toastStack;

    private ProfileService profileService;
    private GameLaunchService gameLaunchService;
    private ModrinthService modrinthService;
    private final ExecutorService executor =
            Executors.newFixedThreadPool(4);

    private final List<Profile> builds = new ArrayList<>();
    private Profile selectedBuild;
    private String focusedServerId;

    private volatile List<String> versionListCache = new ArrayList<>(FALLBACK_VERSIONS);
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();
    private ModInfo pendingModForNewBuild;
    private Profile editingBuild;
    private long buildLoaderVersionRequestSeq;
    private Profile exportSelectedBuild;

    /** Renders the tunnel card: tunnelable-local-server toggle + address field. */
    private void renderTunnelSection() {
        ServerEntry focused = findServer(focusedServerId);
        if (focused == null) return;

        // The tunnel card applies only to local servers, and it is removed from layout for others.
        if (!focused.isLocal()) {
            tunnelPanel.setVisible(false);
            tunnelPanel.setManaged(false);
            return;
        }
        tunnelPanel.setVisible(true);
        tunnelPanel.setManaged(true);

        boolean running = gameLaunchService.isServerRunning(focused.getName());
        localAddressBox.setVisible(running);
        localAddressBox.setManaged(running);
        if (running) {
            String lanIp = getLocalLanIp();
            String host = lanIp != null ? lanIp : "127.0.0.1";
            localAddressField.setText(host + ":" + focused.getPort());
        }

        tunnelToggleBtn.setSelected(focused.isTunnelOn());
        // The tunnel can be toggled only while the local server is running. The same check is
        // repeated in onToggleTunnel.
        tunnelToggleBtn.setDisable(!running);
        tunnelSubLabel.setText(running
                ? "Запусти playit.gg на своём ПК (playit.gg → Download), скопируй адрес из окна Tunnels и вставь его сюда — друзья зайдут по нему"
                : "Запустите сервер, чтобы включить публичный доступ");

        tunnelAddressRow.setVisible(focused.isTunnelOn());
        tunnelAddressRow.setManaged(focused.isTunnelOn());
        if (focused.isTunnelOn() && focused.getTunnelAddress() != null) {
            tunnelAddressField.setText(focused.getTunnelAddress());
        }
    }

    @FXML private void onToggleTunnel() {
        ServerEntry focused = findServer(focusedServerId);
        if (focused == null) return;
        // Local servers are checked through the launch service, and others through their own
        // running flag.
        boolean running = focused.isLocal()
                ? gameLaunchService.isServerRunning(focused.getName())
                : focused.isRunning();
        if (!running) return;

        focused.setTunnelOn(!focused.isTunnelOn());
        // The new tunnel state is saved before re-rendering, so the card shows what is persisted.
        saveServers();
        renderTunnelSection();
    }

    @FXML private void onCopyTunnelAddress() {
        copyToClipboard(tunnelAddressField.getText());
    }

    @FXML private void onCopyLocalAddress() {
        copyToClipboard(localAddressField.getText());
    }

    /** Picks the host's primary private IPv4 (192.168/10.x/172.x), skipping virtual adapters. */
    private static String getLocalLanIp() {
        try {
            List<String> candidates = new ArrayList<>();
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Loopback, down and virtual interfaces are skipped, and only IPv4 addresses are
                // collected, so IPv6 never appears in the shown address.
                if (iface.isLoopback() || !iface.isUp() || iface.isVirtual()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        candidates.add(addr.getHostAddress());
                    }
                }
            }
            return candidates.stream()
                    .sorted(Comparator.comparingInt((String ip) -> {
                        if (ip.startsWith("192.168.")) return 0;
                        if (ip.startsWith("10.")) return 1;
                        if (ip.startsWith("172.")) return 2;
                        return 3;
                    }))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            // Any failure while listing interfaces gives null, the same as finding no candidate.
            // The caller then shows 127.0.0.1.
            return null;
        }
    }

    // == Network panel ===================================================

    private void renderNetworkPanel() {
        ServerEntry focused = findServer(focusedServerId);
        if (focused == null || focused.getNetwork() == null) {
            networkPanel.setVisible(false);
            networkPanel.setManaged(false);
            return;
        }
        networkPanel.setVisible(true);
        networkPanel.setManaged(true);
        // The body is rebuilt from scratch on every render so old rows never pile up.
        networkPanelBody.getChildren().clear();

        if (focused.getNetwork().isHub()) {
            List<ServerEntry> sats = satellitesOf(focused.getId());
            Label label = new Label("Хаб для:");
            label.getStyleClass().add("toggle-sub");
            networkPanelBody.getChildren().add(label);
            if (sats.isEmpty()) {
                Label empty = new Label("Нет подключённых сателлитов");
                empty.getStyleClass().add("toggle-sub");
                networkPanelBody.getChildren().add(empty);
            } else {
                for (ServerEntry sat : sats) {
                    networkPanelBody.getChildren().add(buildNetworkLinkRow(sat));
                }
            }
        } else {
            // Satellite — show its hub.
            ServerEntry hub = findServer(focused.getNetwork().getHubId());
            Label label = new Label("Часть сети:");
            label.getStyleClass().add("toggle-sub");
            networkPanelBody.getChildren().add(label);
            // If the hub id no longer resolves, only the caption is shown.
            if (hub != null) {
                networkPanelBody.getChildren().add(buildNetworkLinkRow(hub));
            }
        }
    }

    private Node buildNetworkLinkRow(ServerEntry entry) {
        HBox row = new HBox(10);
        row.getStyleClass().add("server-row");
        row.setAlignment(Pos.CENTER_LEFT);
        Region dot = new Region();
        dot.getStyleClass().add("server-dot");
        // The "off" style class marks servers that are not running.
        if (!entry.isRunning()) dot.getStyleClass().add("off");
        VBox col = new VBox(2);
        Label name = new Label(entry.getName());
        name.getStyleClass().add("server-name");
        Label sub = new Label(entry.getHost() + ":" + entry.getPort());
        sub.getStyleClass().addAll("server-sub", "mono");
        col.getChildren().addAll(name, sub);
        row.getChildren().addAll(dot, col);
        row.setOnMouseClicked(e -> _lambda$buildNetworkLinkRow$106(entry, e));
        return row;
    }

    // == Brand plugins (delegated to the plugins panel) ==================

    private void loadBrandPluginCatalog() {
        pluginsPanelController.loadBrandPluginCatalog();
    }

    private void renderBrandPluginsList() {
        pluginsPanelController.renderBrandPluginsList();
    }

    @FXML private void onActivateBrandPluginKey() {
        pluginsPanelController.onActivateBrandPluginKey();
    }

    // == Overlay / modal helpers =========================================

    private void showOverlay(Node modal) {
        // Only the given modal stays shown among the overlay children. The toast stack is left
        // alone so toasts remain visible while modals switch.
        for (Node child : overlayLayer.getChildren()) {
            if (child == toastStack) continue;
            child.setVisible(child == modal);
            child.setManaged(child == modal);
        }
        overlayLayer.setVisible(true);
        overlayLayer.setManaged(true);
    }

    private void hideOverlay(Node modal) {
        modal.setVisible(false);
        modal.setManaged(false);
        // The layer hides only when no modal is still visible. The toast stack is left out of this
        // check, so hiding the last modal also hides the layer while toasts are present.
        boolean anyVisible = overlayLayer.getChildren().stream()
                .anyMatch(n -> n != toastStack && n.isVisible());
        if (!anyVisible) {
            overlayLayer.setVisible(false);
            overlayLayer.setManaged(false);
        }
    }

    private void showToast(String text, String kind) {
        Label toast = new Label(text);
        toast.getStyleClass().addAll("toast", "toast-" + kind);
        toast.setWrapText(true);
        toastStack.getChildren().add(toast);
        // The toast stack is inside the overlay layer; make sure it's visible.
        overlayLayer.setVisible(true);
        overlayLayer.setManaged(true);

        // The toast is kept for 3 seconds before its finish handler runs.
        PauseTransition pt = new PauseTransition(Duration.seconds(3));
        pt.setOnFinished(e -> _lambda$showToast$109(toast, e));
        pt.play();
    }

    private void copyToClipboard(String text) {
        // A null text leaves the clipboard as it was.
        if (text == null) return;
        ClipboardContent cc = new ClipboardContent();
        cc.putString(text);
        Clipboard.getSystemClipboard().setContent(cc);
    }

    // == Build helpers ===================================================

    private void initModals() {
        // Create build
        buildVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        // Every version combo is also collected in versionCombosToRefresh, beside its initial fill
        // from versionListCache.
        versionCombosToRefresh.add(buildVersionCombo);
        buildLoaderCombo.setItems(FXCollections.observableArrayList(
                "vanilla", "forge", "fabric", "neoforge"));
        buildVersionCombo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> _lambda$initModals$110(o, ov, nv));
        buildLoaderCombo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> _lambda$initModals$111(o, ov, nv));

        // New server modal
        newServerVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(newServerVersionCombo);
        newServerLoaderCombo.setItems(FXCollections.observableArrayList(
                "vanilla", "forge", "fabric", "neoforge"));
        // Total RAM in MB becomes whole GB by integer division. For example, 32768 MB gives 32,
        // and a non-positive reading gives 16. The slider maximum is never below 2, so 1536 MB (1
        // GB) still allows 2.
        long maxGb = getTotalSystemRamMb() > 0 ? getTotalSystemRamMb() / 1024 : 16;
        newServerRamSlider.setMax(Math.max(2, maxGb));
        newServerRamSlider.valueProperty().addListener((obs, old, nv) -> _lambda$initModals$112(obs, old, nv));

        // VPS provider modal
        newVpsRamSlider.valueProperty().addListener((obs, old, nv) -> _lambda$initModals$113(obs, old, nv));
        newVpsVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(newVpsVersionCombo);
        newVpsLoaderCombo.setItems(FXCollections.observableArrayList(
                "Paper", "Purpur", "Pufferfish", "Vanilla", "Fabric", "Pumpkin"));
        newVpsLoaderCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> _lambda$initModals$114(obs, old, sel));
        newVpsHubCombo.setCellFactory(lv -> _lambda$initModals$115(lv));
        // The button cell comes from the same factory as the list cells, so the closed combo shows
        // the selected hub the same way as the dropdown.
        newVpsHubCombo.setButtonCell(newVpsHubCombo.getCellFactory().call(null));

        // Re-install existing server modal
        reinstallVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(reinstallVersionCombo);
        reinstallLoaderCombo.setItems(FXCollections.observableArrayList(
                "Paper", "Purpur", "Pufferfish", "Vanilla", "Fabric", "Pumpkin"));
        reinstallLoaderCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> _lambda$initModals$116(obs, old, sel));
    }

    private void refreshBuildLoaderVersions() {
        String mc = buildVersionCombo.getSelectionModel().getSelectedItem();
        String loader = buildLoaderCombo.getSelectionModel().getSelectedItem();
        boolean vanilla = loader == null || "vanilla".equals(loader);
        buildLoaderVersionBox.setVisible(!vanilla);
        buildLoaderVersionBox.setManaged(!vanilla);
        // The combo is cleared before the early return so a vanilla or missing selection never
        // keeps the versions of an earlier loader.
        buildLoaderVersionCombo.getItems().clear();
        buildLoaderVersionCombo.setPromptText(null);
        if (vanilla || mc == null) return;

        // Preserve the existing selection when editing the same combination.
        String preserve = null;
        // A null or blank loader on the edited build counts as "vanilla", matching
        // onOpenEditBuild. The saved loader version is restored only if both the loader and the
        // game version still match the build.
        if (editingBuild != null && loader.equals(
                editingBuild.getModLoader() != null && !editingBuild.getModLoader().isBlank()
                        ? editingBuild.getModLoader() : "vanilla")
                && mc.equals(editingBuild.getVersionId())) {
            preserve = editingBuild.getModLoaderVersion();
        }

        final String preserveSel = preserve;
        final String facetMc = mc;
        final String facetLoader = loader;
        buildLoaderVersionCombo.setDisable(true);
        buildLoaderVersionCombo.setPromptText("Загрузка версий...");
        // Each request takes a new number, and only the newest one may apply its result. The
        // counter is incremented here and compared in runLater, both on the FX thread, so it needs
        // no locking.
        long seq = ++buildLoaderVersionRequestSeq;

        // The fetch runs on the pool so the FX thread never waits on the network. All control
        // updates are posted back through Platform.runLater.
        executor.submit(() -> {
            List<String> versions = fetchLoaderVersions(facetMc, facetLoader);
            Platform.runLater(() -> {
                // A newer request has been started; drop this stale result.
                if (seq != buildLoaderVersionRequestSeq) return;
                buildLoaderVersionCombo.setDisable(false);
                buildLoaderVersionCombo.setPromptText(versions.isEmpty()
                        ? "Нет доступных версий" : null);
                buildLoaderVersionCombo.setItems(FXCollections.observableArrayList(versions));
                // Falls back to the first entry when the saved version is not offered for this
                // combination. An empty list leaves nothing selected and shows the no-versions
                // prompt.
                if (preserveSel != null && versions.contains(preserveSel)) {
                    buildLoaderVersionCombo.getSelectionModel().select(preserveSel);
                } else if (!versions.isEmpty()) {
                    buildLoaderVersionCombo.getSelectionModel().selectFirst();
                }
            });
        });
    }

    @FXML private void onOpenCreateBuild() {
        // editingBuild must be cleared before refreshBuildLoaderVersions, or the refresh would try
        // to keep a loader version from the last edited build.
        editingBuild = null;
        createBuildModalTitle.setText("Новая сборка");
        buildNameField.clear();
        buildNameField.setDisable(false);
        buildVersionCombo.getSelectionModel().selectFirst();
        buildLoaderCombo.getSelectionModel().selectFirst();
        refreshBuildLoaderVersions();
        createBuildConfirmBtn.setText("Создать");
        editBuildModsSection.setVisible(false);
        editBuildModsSection.setManaged(false);
        deleteBuildLink.setVisible(false);
        deleteBuildLink.setManaged(false);
        showOverlay(createBuildOverlay);
    }

    /** Opens the build in edit mode — name is locked, fields are prefilled. */
    private void onOpenEditBuild(Profile build) {
        // This is set before the combos are selected and refreshed, so refreshBuildLoaderVersions
        // can restore the build's loader version.
        editingBuild = build;
        createBuildModalTitle.setText("Редактировать сборку");
        buildNameField.setText(build.getName());
        // The name is what identifies the build in the service calls here (listInstalledMods,
        // deleteProfile), so it cannot be edited.
        buildNameField.setDisable(true);
        buildVersionCombo.getSelectionModel().select(build.getVersionId());
        String loader = build.getModLoader() != null && !build.getModLoader().isBlank()
                ? build.getModLoader() : "vanilla";
        buildLoaderCombo.getSelectionModel().select(loader);
        refreshBuildLoaderVersions();
        createBuildConfirmBtn.setText("Сохранить");
        editBuildModsSection.setVisible(true);
        editBuildModsSection.setManaged(true);
        deleteBuildLink.setVisible(true);
        deleteBuildLink.setManaged(true);
        renderEditBuildModsList();
        showOverlay(createBuildOverlay);
    }

    private void renderEditBuildModsList() {
        editBuildModsList.getChildren().clear();
        if (editingBuild == null) return;
        List<ModInfo> installed = modrinthService.listInstalledMods(editingBuild.getName());
        if (installed.isEmpty()) {
            Label empty = new Label("Моды не установлены");
            empty.getStyleClass().add("toggle-sub");
            editBuildModsList.getChildren().add(empty);
            return;
        }
        for (ModInfo mod : installed) {
            HBox row = new HBox(10);
            row.getStyleClass().add("server-row");
            row.setAlignment(Pos.CENTER_LEFT);

            // Mods without a title are listed by their file name.
            Label title = new Label(mod.getTitle() != null ? mod.getTitle() : mod.getFileName());
            title.getStyleClass().add("server-name");
            HBox.setHgrow(title, Priority.ALWAYS);

            Button delBtn = new Button("Удалить");
            delBtn.getStyleClass().add("server-action");
            delBtn.setOnAction(e -> _lambda$renderEditBuildModsList$119(mod, e));
            row.getChildren().addAll(title, delBtn);
            editBuildModsList.getChildren().add(row);
        }
    }

    @FXML private void onDeleteEditingBuild() {
        if (editingBuild == null) return;
        // Keeps a reference because editingBuild is cleared below, while the name is still needed
        // for deletion and the toast.
        Profile target = editingBuild;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Удалить сборку «" + target.getName() + "»? Моды и настройки этой сборки будут потеряны.");
        alert.setHeaderText(null);
        alert.setTitle("Удаление сборки");
        Optional<ButtonType> answer = alert.showAndWait();
        // Closing the dialog without a button gives an empty result, which counts as cancel just
        // like Cancel.
        if (answer.isEmpty() || answer.get() != ButtonType.OK) return;

        builds.remove(target);
        // The build is already out of the in-memory list. A failed disk delete is only logged and
        // does not put it back.
        try {
            profileService.deleteProfile(target.getName());
        } catch (IOException e) {
            log("[BUILDS] Не удалось удалить сборку: " + e.getMessage());
        }
        // Any selection that pointed at the deleted build is dropped so no panel renders a profile
        // that no longer exists.
        if (selectedBuild == target) selectedBuild = null;
        if (exportSelectedBuild == target) exportSelectedBuild = null;
        editingBuild = null;
        hideOverlay(createBuildOverlay);
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        refreshServerBuildCombo();
        showToast("Сборка «" + target.getName() + "» удалена", "success");
    }

    @FXML private void onCloseCreateBuild() {
        editingBuild = null;
        // Closing also drops any mod waiting for a new build, so it is not used by a later create.
        pendingModForNewBuild = null;
        hideOverlay(createBuildOverlay);
    }
}
