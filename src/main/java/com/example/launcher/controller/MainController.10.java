package com.example.launcher.controller;
import com.example.launcher.model.ModInfo;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.ModShareCodec;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.ProfileService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class MainController {

    @FXML private TextField usernameField;

    // --- create build overlay ---
    @FXML private StackPane createBuildOverlay;
    @FXML private TextField buildNameField;
    @FXML private ComboBox<String> buildVersionCombo;
    @FXML private ComboBox<String> buildLoaderCombo;
    @FXML private ComboBox<String> buildLoaderVersionCombo;

    // --- share overlay ---
    @FXML private StackPane shareOverlay;
    @FXML private ToggleButton shareTabExport;
    @FXML private ToggleButton shareTabImport;
    @FXML private VBox exportPanel;
    @FXML private VBox exportBuildRow;
    @FXML private Label exportEmptyStateLabel;
    @FXML private TextField exportLinkField;
    @FXML private Button exportCopyBtn;
    @FXML private VBox importPanel;
    @FXML private TextField importLinkField;
    @FXML private Label importStatusLabel;

    // --- create server overlay ---
    @FXML private StackPane createServerOverlay;
    @FXML private ToggleButton serverTypeTabLocal;
    @FXML private ToggleButton serverTypeTabVps;
    @FXML private VBox createLocalPanel;
    @FXML private TextField newServerNameField;
    @FXML private TextField newServerPortField;
    @FXML private ComboBox<String> newServerVersionCombo;
    @FXML private ComboBox<String> newServerLoaderCombo;
    @FXML private Slider newServerRamSlider;
    @FXML private VBox createVpsStep1Panel;
    @FXML private TextField newVpsNameField;
    @FXML private TextField newVpsHostField;
    @FXML private TextField newVpsPortField;
    @FXML private ComboBox<String> newVpsVersionCombo;
    @FXML private ComboBox<String> newVpsLoaderCombo;
    @FXML private Slider newVpsRamSlider;
    @FXML private ToggleButton newVpsIsHubToggle;
    @FXML private javafx.scene.layout.VBox newVpsHubPickerRow;
    @FXML private ComboBox<com.example.launcher.model.ServerEntry> newVpsHubCombo;
    @FXML private VBox createVpsStep2Panel;
    @FXML private TextField newVpsAgentCommandField;
    @FXML private javafx.scene.control.Button newVpsCheckConnectionBtn;
    @FXML private Label newVpsConnectionStatusLabel;
    @FXML private Button createServerConfirmBtn;
    @FXML private VBox serverSetupProgressBox;

    private ProfileService profileService;
    private ModrinthService modrinthService;

    /**
     * Imports run their mod downloads as tasks on this pool, so at most four such jobs run at
     * once. Each job downloads its mods one after another.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private final List<Profile> builds = new ArrayList<>();
    private Profile selectedBuild;

    private final List<ServerEntry> servers = new ArrayList<>();

    // Mod to install into the next build created; onConfirmCreateBuild
    // consumes it.
    private ModInfo pendingModForNewBuild;

    private Profile editingBuild;

    /**
     * Each entry is a "from,to" colour pair. exportBuildRowNode splits it on the comma, so an
     * entry needs exactly one comma.
     */
    private static final String[] CARD_GRADIENTS = {
        "#4b5563,#1f2937",
        "#0f766e,#022c22",
        "#9a3412,#450a0a",
        "#a16207,#422006",
        "#1e40af,#0f172a"
    };

    // --- create build ---

    @FXML private void onConfirmCreateBuild() {
        String version = buildVersionCombo.getSelectionModel().getSelectedItem();
        String loader = buildLoaderCombo.getSelectionModel().getSelectedItem();
        // Vanilla builds keep no loader version, whatever the loader-version combo still shows.
        String loaderVersion = "vanilla".equals(loader) ? null : buildLoaderVersionCombo.getSelectionModel().getSelectedItem();

        // A non-null editingBuild means the overlay edits that build instead of creating one. Only
        // version, loader and loader version change here; the name field is ignored.
        if (editingBuild != null) {
            editingBuild.setVersionId(version);
            editingBuild.setModLoader(loader);
            editingBuild.setModLoaderVersion(loaderVersion);
            try { profileService.saveProfile(editingBuild); }
            catch (IOException e) { log("[BUILDS] Не удалось сохранить сборку: " + e.getMessage()); }
            hideOverlay(createBuildOverlay);
            renderHomeBuildGrid();
            renderBuildsGrid();
            renderCurrentBuildPanel();
            refreshServerBuildCombo();
            showToast("Сборка «" + editingBuild.getName() + "» обновлена", "success");
            // Cleared last, so the next confirm creates a new build. This runs even if the save
            // above failed.
            editingBuild = null;
            return;
        }

        // With three builds, an empty name becomes "Новая сборка 4".
        String name = buildNameField.getText() == null ? "" : buildNameField.getText().trim();
        if (name.isEmpty()) {
            name = "Новая сборка " + (builds.size() + 1);
        }
        String username = usernameField.getText();
        Profile build = new Profile(name, username, "", version, loader);
        build.setModLoaderVersion(loaderVersion);
        // The name is never empty here, so this yields one or two upper-case characters.
        build.setIconText(name.substring(0, Math.min(2, name.length())).toUpperCase());
        build.setIconGradient(randomCardGradient());
        builds.add(build);
        try { profileService.saveProfile(build); }
        catch (IOException e) { log("[BUILDS] Не удалось сохранить сборку: " + e.getMessage()); }
        selectedBuild = build;
        hideOverlay(createBuildOverlay);
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        refreshServerBuildCombo();
        showToast("Сборка «" + build.getName() + "» создана", "success");
        // The pending mod is cleared before installing so a later create cannot install it a
        // second time. The edit branch returns earlier, so editing a build leaves the pending mod
        // in place.
        if (pendingModForNewBuild != null) {
            ModInfo pending = pendingModForNewBuild;
            pendingModForNewBuild = null;
            installModIntoBuild(pending, build, null);
        }
    }

    private String randomCardGradient() {
        // Math.random() is below 1, so the index is always 0 to length-1.
        return CARD_GRADIENTS[(int) (Math.random() * CARD_GRADIENTS.length)];
    }

    // --- share (export + import) ---

    @FXML private void onOpenExport() {
        onShareTabExport();
        showOverlay(shareOverlay);
    }

    @FXML private void onOpenImport() {
        onShareTabImport();
        showOverlay(shareOverlay);
    }

    @FXML private void onCloseShare() {
        hideOverlay(shareOverlay);
    }

    private Profile exportSelectedBuild;

    @FXML private void onShareTabExport() {
        shareTabExport.setSelected(true);
        shareTabImport.setSelected(false);
        exportPanel.setVisible(true); exportPanel.setManaged(true);
        importPanel.setVisible(false); importPanel.setManaged(false);

        // An earlier export choice is kept between openings. The current build is preselected only
        // when nothing was chosen yet and it is not a vanilla entry.
        if (exportSelectedBuild == null && selectedBuild != null && !selectedBuild.isVanillaEntry()) {
            exportSelectedBuild = selectedBuild;
        }
        renderExportBuildRow();
        renderExportLink();
    }

    private void renderExportBuildRow() {
        exportBuildRow.getChildren().clear();
        // Vanilla entries cannot be exported. The empty-state label takes layout space only when
        // no candidate is left.
        List<Profile> candidates = builds.stream().filter(b -> !b.isVanillaEntry()).toList();
        exportEmptyStateLabel.setVisible(candidates.isEmpty());
        exportEmptyStateLabel.setManaged(candidates.isEmpty());
        for (Profile b : candidates) {
            exportBuildRow.getChildren().add(exportBuildRowNode(b));
        }
    }

    private Node exportBuildRowNode(Profile build) {
        HBox row = new HBox(10);
        row.getStyleClass().add("server-row");
        if (build == exportSelectedBuild) row.getStyleClass().add("selected");
        row.setAlignment(Pos.CENTER_LEFT);

        StackPane thumb = new StackPane();
        thumb.getStyleClass().add("build-icon-sm");
        // Falls back to the name. Names shorter than two characters are used whole.
        String iconText = build.getIconText() != null ? build.getIconText()
            : (build.getName().length() >= 2 ? build.getName().substring(0, 2).toUpperCase()
                                              : build.getName().toUpperCase());
        Label lbl = new Label(iconText);
        lbl.getStyleClass().add("build-icon-label");
        thumb.getChildren().add(lbl);
        // The default is the same pair as the first CARD_GRADIENTS entry. A value that does not
        // split into exactly two parts leaves the thumbnail unstyled.
        String g = build.getIconGradient() != null ? build.getIconGradient() : "#4b5563,#1f2937";
        String[] parts = g.split(",");
        if (parts.length == 2) {
            thumb.setStyle("-fx-background-color: linear-gradient(to bottom right, "
                + parts[0].trim() + ", " + parts[1].trim() + ");");
        }

        HBox nameBox = new HBox(4);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        Label name = new Label(build.getName());
        name.getStyleClass().add("build-title");
        nameBox.getChildren().add(name);
        if (build.isLiked()) {
            FontIcon heart = new FontIcon("fth-heart");
            heart.getStyleClass().add("build-like-icon-active");
            nameBox.getChildren().add(heart);
        }
        HBox.setHgrow(nameBox, Priority.ALWAYS);

        // A null, blank or any-case "vanilla" loader is shown as "Vanilla".
        String ldr = build.getModLoader() != null && !build.getModLoader().isBlank()
            && !"vanilla".equalsIgnoreCase(build.getModLoader())
            ? build.getModLoader() : "Vanilla";
        Label meta = new Label(build.getVersionId() + " · " + ldr);
        meta.getStyleClass().addAll("build-meta", "mono");

        row.getChildren().addAll(thumb, nameBox, meta);
        row.setOnMouseClicked(e -> _lambda$exportBuildRowNode$121(build, e));
        return row;
    }

    private void renderExportLink() {
        // With no build chosen, the field is cleared and copying is disabled.
        if (exportSelectedBuild == null) {
            exportLinkField.clear();
            exportCopyBtn.setDisable(true);
            return;
        }
        // Only entries with a project id go into the share code. An entry without one could not be
        // resolved again on import.
        Map<String, ModrinthService.InstalledMeta> meta = modrinthService.loadInstalledMeta(exportSelectedBuild.getName());
        List<ModShareCodec.Mod> mods = new ArrayList<>();
        for (ModrinthService.InstalledMeta im : meta.values()) {
            if (im.projectId == null || im.projectId.isBlank()) continue;
            mods.add(new ModShareCodec.Mod(im.projectId, im.title));
        }
        String code = ModShareCodec.encode(exportSelectedBuild.getName(), exportSelectedBuild.getVersionId(),
            exportSelectedBuild.getModLoader(), exportSelectedBuild.getModLoaderVersion(), mods);
        exportLinkField.setText(code);
        exportCopyBtn.setDisable(false);
    }

    @FXML private void onShareTabImport() {
        shareTabExport.setSelected(false);
        shareTabImport.setSelected(true);
        exportPanel.setVisible(false); exportPanel.setManaged(false);
        importPanel.setVisible(true); importPanel.setManaged(true);
        importStatusLabel.setText("");
    }

    @FXML private void onCopyExportLink() {
        copyToClipboard(exportLinkField.getText());
        showToast("Скопировано", "success");
    }

    @FXML private void onConfirmImport() {
        String code = importLinkField.getText();
        if (code == null || code.isBlank()) {
            importStatusLabel.setText("Вставь код, который прислали");
            return;
        }
        ModShareCodec.Payload payload;
        try {
            // A malformed code is reported through IllegalArgumentException. In that case nothing
            // is created or saved, and the message is shown to the user.
            payload = ModShareCodec.decode(code.trim());
        } catch (IllegalArgumentException ex) {
            importStatusLabel.setText("Некорректный код: " + ex.getMessage());
            return;
        }

        String buildName = payload.n != null && !payload.n.isBlank()
            ? payload.n
            : ("Импортированная сборка " + (builds.size() + 1));
        String username = usernameField.getText();
        Profile build = new Profile(buildName, username, "", payload.v, payload.l);
        // Marks the build as coming from an imported code.
        build.setOrigin("player");
        build.setIconText(buildName.substring(0, Math.min(2, buildName.length())).toUpperCase());
        build.setIconGradient(randomCardGradient());
        // The build is added and saved before any mod is downloaded, so it appears in the grid
        // right away. A failed save is only logged, and the build stays in the list.
        builds.add(build);
        try { profileService.saveProfile(build); }
        catch (IOException e) { log("[IMPORT] Не удалось сохранить сборку: " + e.getMessage()); }

        importStatusLabel.setText("Сборка «" + buildName + "» импортирована, скачиваем моды...");
        renderBuildsGrid();
        refreshServerBuildCombo();

        // Downloads run off the FX thread. A mod that fails only raises the fail count, and the
        // remaining mods are still tried.
        executor.submit(() -> {
            int ok = 0, fail = 0;
            for (ModShareCodec.Mod m : payload.m) {
                try {
                    String version = modrinthService.resolveBestVersion(m.id, payload.v, payload.l);
                    modrinthService.downloadMod(version, build.getName(), m.id, m.t, msg -> log("[IMPORT] " + msg));
                    ok++;
                } catch (Exception e) {
                    fail++;
                    log("[IMPORT] Не удалось установить " + (m.t != null ? m.t : m.id) + ": " + e.getMessage());
                }
            }
            // Effectively final copies so the counts can be used inside the lambda.
            int finalOk = ok, finalFail = fail;
            // Results go back to the FX thread for UI updates. The overlay closes and the success
            // toast shows even when every mod failed; only the log line gives the counts.
            Platform.runLater(() -> {
                log("[IMPORT] Готово: " + finalOk + " установлено, " + finalFail + " не удалось.");
                showToast("Сборка «" + buildName + "» импортирована", "success");
                hideOverlay(shareOverlay);
            });
        });
    }

    // --- create server ---

    @FXML private void onOpenCreateServer() {
        newServerType = "local";
        serverTypeTabLocal.setSelected(true);
        serverTypeTabVps.setSelected(false);
        createLocalPanel.setVisible(true); createLocalPanel.setManaged(true);
        createVpsStep1Panel.setVisible(false); createVpsStep1Panel.setManaged(false);
        createVpsStep2Panel.setVisible(false); createVpsStep2Panel.setManaged(false);

        newServerNameField.clear();
        int suggestedPort = nextLocalPort();
        newServerPortField.setText(String.valueOf(suggestedPort));
        newServerVersionCombo.getSelectionModel().selectFirst();
        newServerLoaderCombo.getSelectionModel().selectFirst();
        // Suggests 4 but never more than the slider allows.
        newServerRamSlider.setValue(Math.min(4, newServerRamSlider.getMax()));

        newVpsNameField.clear();
        newVpsHostField.clear();
        newVpsPortField.setText("25565");
        newVpsVersionCombo.getSelectionModel().selectFirst();
        newVpsLoaderCombo.getSelectionModel().selectFirst();
        newVpsRamSlider.setValue(1);
        newVpsIsHub = false;
        newVpsIsHubToggle.setSelected(false);
        newVpsHubPickerRow.setVisible(true);
        newVpsHubPickerRow.setManaged(true);
        refreshHubCombo();

        // The VPS flow always restarts at step 1, even though the local tab is shown first.
        vpsStep = 1;
        newVpsConnectionStatusLabel.setText("");
        newVpsCheckConnectionBtn.setDisable(false);

        serverSetupProgressBox.setVisible(false);
        serverSetupProgressBox.setManaged(false);

        createServerConfirmBtn.setDisable(false);
        createServerConfirmBtn.setVisible(true);
        createServerConfirmBtn.setManaged(true);
        createServerConfirmBtn.setText("Создать");
        showOverlay(createServerOverlay);
    }

    @FXML private void onCloseCreateServer() {
        // The overlay cannot be closed while a VPS install is running.
        if (vpsInstallInProgress) {
            showToast("Дождитесь окончания установки сервера", "info");
            return;
        }
        hideOverlay(createServerOverlay);
    }

    // Port after the highest local server port; 25565 when there are none.
    private int nextLocalPort() {
        // Starting one below 25565 gives 25565 when there are no local servers. With local ports
        // 25565 and 25570 the result is 25571. Non-local servers are ignored.
        int max = 25564;
        for (ServerEntry s : servers) {
            if (s.isLocal()) max = Math.max(max, s.getPort());
        }
        return max + 1;
    }

    private void refreshHubCombo() {
        newVpsHubCombo.setItems(FXCollections.observableArrayList(hubs()));
    }

    private String newServerType;
    private int vpsStep;
    private boolean newVpsIsHub;
    /**
     * Volatile so that the FX thread sees a value written from another thread.
     */
    private volatile boolean vpsInstallInProgress;

    @FXML private void onServerTypeTabLocal() {
        newServerType = "local";
        serverTypeTabLocal.setSelected(true);
        serverTypeTabVps.setSelected(false);
        createLocalPanel.setVisible(true); createLocalPanel.setManaged(true);
        createVpsStep1Panel.setVisible(false); createVpsStep1Panel.setManaged(false);
        createVpsStep2Panel.setVisible(false); createVpsStep2Panel.setManaged(false);
        // This restores the confirm button and its "Создать" label, which the VPS steps hide or
        // relabel.
        createServerConfirmBtn.setVisible(true); createServerConfirmBtn.setManaged(true);
        createServerConfirmBtn.setText("Создать");
    }

    @FXML private void onServerTypeTabVps() {
        newServerType = "vps";
        serverTypeTabLocal.setSelected(false);
        serverTypeTabVps.setSelected(true);
        createLocalPanel.setVisible(false); createLocalPanel.setManaged(false);
        showVpsStep(1);
    }

    private void showVpsStep(int step) {
        vpsStep = step;
        // The confirm button is shown only on step 1, where it reads "Продолжить". Step 2 has no
        // confirm button.
        createVpsStep1Panel.setVisible(step == 1); createVpsStep1Panel.setManaged(step == 1);
        createVpsStep2Panel.setVisible(step == 2); createVpsStep2Panel.setManaged(step == 2);
        createServerConfirmBtn.setVisible(step == 1);
        createServerConfirmBtn.setManaged(step == 1);
        createServerConfirmBtn.setText("Продолжить");
    }

    @FXML private void onCopyNewVpsAgentCommand() {
        copyToClipboard(newVpsAgentCommandField.getText());
    }

}
