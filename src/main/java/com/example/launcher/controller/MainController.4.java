package com.example.launcher.controller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.VersionDownloadService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class MainController {
    @FXML
    private StackPane homeVanillaCardHolder;
    @FXML
    private HBox homeBuildGrid;

    @FXML
    private Label selectedIconLabel;
    @FXML
    private Label selectedName;
    @FXML
    private Label selectedSub;

    @FXML
    private HBox lockedMetaRow;
    @FXML
    private Label selectedVersionChip;
    @FXML
    private Label selectedLoaderChip;

    @FXML
    private HBox editableMetaRow;
    @FXML
    private ComboBox<String> homeVanillaVersionCombo;
    @FXML
    private ComboBox<String> homeVanillaLoaderCombo;

    @FXML
    private Button playButton;
    @FXML
    private Label playHint;
    @FXML
    private Label homeStatusLabel;

    @FXML
    private ComboBox<String> buildsSortCombo;
    @FXML
    private ComboBox<String> buildsLoaderFilterCombo;
    @FXML
    private FlowPane allBuildsGrid;
    @FXML
    private Label buildsEmptyStateLabel;

    private LauncherConfig config;
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private GameLaunchService gameLaunchService;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final List<Profile> builds = new ArrayList<>();
    private Profile selectedBuild;
    private volatile boolean gameStarting = false;
    private volatile boolean stoppedByUser = false;
    private boolean restoringVanillaCombos = false;

    private Node buildCardNode(Profile build, boolean selected, boolean showLikeButton) {
        VBox card = new VBox(4);
        card.getStyleClass().add("build-card");
        if (selected) card.getStyleClass().add("selected");
        card.setPrefWidth(180);

        StackPane iconContainer = new StackPane();
        iconContainer.getStyleClass().add("build-icon-sm");
        // Fallback icon text is the first two characters of the name, uppercased, or the whole
        // name if it is shorter. For example, "forge pack" gives "FO".
        String iconText = build.getIconText() != null ? build.getIconText() : (build.getName().length() >= 2 ? build.getName().substring(0, 2).toUpperCase() : build.getName().toUpperCase());
        Label iconLabel = new Label(iconText);
        iconLabel.getStyleClass().add("build-icon-label");
        iconContainer.getChildren().add(iconLabel);
        // The gradient string is two comma-separated colours, such as "#4b5563,#1f2937". Any other
        // count of parts skips the inline style and leaves the style-class background.
        String gradient = build.getIconGradient() != null ? build.getIconGradient() : "#4b5563,#1f2937";
        String[] colors = gradient.split(",");
        if (colors.length == 2) iconContainer.setStyle("-fx-background-color: linear-gradient(to bottom right, " + colors[0].trim() + ", " + colors[1].trim() + ");");

        Label nameLabel = new Label(build.getName());
        nameLabel.getStyleClass().add("build-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        HBox titleRow = new HBox(4, nameLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Like and edit buttons appear only on real builds, never on the vanilla entry.
        if (showLikeButton && !build.isVanillaEntry()) {
            Button likeBtn = new Button();
            likeBtn.getStyleClass().add("build-like-btn");
            FontIcon likeIcon = new FontIcon("fth-heart");
            likeIcon.getStyleClass().add(build.isLiked() ? "build-like-icon-active" : "build-like-icon");
            likeBtn.setGraphic(likeIcon);
            likeBtn.setOnMouseClicked(e -> _lambda$buildCardNode$14(build, (MouseEvent)(Object)e));
            titleRow.getChildren().add(likeBtn);

            Button editBtn = new Button();
            editBtn.getStyleClass().add("build-like-btn");
            FontIcon editIcon = new FontIcon("fth-edit-2");
            editIcon.getStyleClass().add("build-like-icon");
            editBtn.setGraphic(editIcon);
            editBtn.setOnMouseClicked(e -> _lambda$buildCardNode$15(build, (MouseEvent)(Object)e));

            titleRow.getChildren().add(editBtn);
        }

        // A null, blank or any-case "vanilla" loader is shown as "Vanilla".
        String loader = build.getModLoader() == null || build.getModLoader().isBlank() || "vanilla".equalsIgnoreCase(build.getModLoader())
                ? "Vanilla"
                : build.getModLoader();
        Label metaLabel = new Label(build.isVanillaEntry()
                ? "Без загрузки модов"
                : build.getVersionId() + " · " + loader);
        metaLabel.getStyleClass().addAll("build-meta", "mono");

        HBox metaRow = new HBox(4);
        metaRow.setAlignment(Pos.CENTER_RIGHT);
        metaRow.setMaxWidth(Double.MAX_VALUE);

        Label timeLabel = new Label(build.getTotalPlaytimeHours() + " ч");
        timeLabel.getStyleClass().add("build-playtime");

        metaRow.getChildren().add(timeLabel);

        card.getChildren().addAll(iconContainer, titleRow, metaLabel, metaRow);
        card.setOnMouseClicked(e -> {
            _lambda$buildCardNode$16(build, (MouseEvent)(Object)e);
        });

        return card;
    }

    private Node addBuildCardNode() {
        Button addButton = new Button("+ Новая сборка");
        addButton.getStyleClass().add("add-build-card");
        addButton.setMaxWidth(Double.MAX_VALUE);
        addButton.setPrefWidth(180);
        addButton.setOnAction(e -> _lambda$addBuildCardNode$17((ActionEvent)(Object)e));
        return addButton;
    }

    private void renderHomeBuildGrid() {
        homeVanillaCardHolder.getChildren().clear();
        Profile vanillaCard = new Profile();
        vanillaCard.setName("Без модов и сборок");
        vanillaCard.setVanillaEntry(true);
        // The vanilla card is a fresh Profile on every render. It is marked selected when nothing
        // is selected or the vanilla entry is.
        Node vanillaNode = buildCardNode(vanillaCard, selectedBuild == null || selectedBuild.isVanillaEntry());
        homeVanillaCardHolder.getChildren().add(vanillaNode);
        homeBuildGrid.getChildren().clear();
        // The home grid shows only liked builds, most recently launched first (fewest days since
        // last launch). Selection is matched by identity.
        builds.stream()
                .filter(Profile::isLiked)
                .sorted(Comparator.comparingLong(Profile::getDaysSinceLastLaunch))
                .toList()
                .forEach(build -> homeBuildGrid.getChildren().add(buildCardNode(build, build == selectedBuild)));
    }

    private void renderBuildsGrid() {
        allBuildsGrid.getChildren().clear();
        List<Profile> visible = new ArrayList<>(builds);

        // Filtering runs before sorting. "Все загрузчики" means no filter. A build with a null
        // loader never matches a specific filter.
        String selectedLoader = buildsLoaderFilterCombo.getSelectionModel().getSelectedItem();
        if (selectedLoader != null && !"Все загрузчики".equals(selectedLoader)) {
            visible.removeIf(b -> !selectedLoader.equalsIgnoreCase(b.getModLoader()));
        }

        String sort = buildsSortCombo.getSelectionModel().getSelectedItem();
        if ("По алфавиту".equals(sort)) {
            visible.sort(Comparator.comparing(Profile::getName, String.CASE_INSENSITIVE_ORDER));
        } else if ("Больше всего модов".equals(sort)) {
            // Sorts by total playtime in minutes, highest first.
            visible.sort((a, b) -> Long.compare(b.getTotalPlaytimeMinutes(), a.getTotalPlaytimeMinutes()));
        } else if ("Меньше всего модов".equals(sort)) {
            visible.sort(Comparator.comparingLong(Profile::getTotalPlaytimeMinutes));
        } else {
            // Default order is most recently launched first.
            visible.sort(Comparator.comparingLong(Profile::getDaysSinceLastLaunch));
        }

        for (Profile build : visible) {
            allBuildsGrid.getChildren().add(buildCardNode(build, false, true));
        }
        // The add card is always appended, so the empty-state label follows the filtered list, not
        // the grid's child count.
        allBuildsGrid.getChildren().add(addBuildCardNode());

        buildsEmptyStateLabel.setVisible(visible.isEmpty());
        buildsEmptyStateLabel.setManaged(visible.isEmpty());
    }

    private void renderCurrentBuildPanel() {
        boolean vanillaMode = selectedBuild == null || selectedBuild.isVanillaEntry();

        selectedName.setText(vanillaMode ? "Без модов и сборок" : selectedBuild.getName());
        selectedSub.setText(vanillaMode
                ? "Без загрузки модов"
                : selectedBuild.getTotalPlaytimeHours() + " ч наиграно");

        // Math.min keeps substring in range for one-character names.
        String iconText = vanillaMode ? "MC"
                : (selectedBuild.getIconText() != null ? selectedBuild.getIconText()
                : selectedBuild.getName().substring(0, Math.min(2, selectedBuild.getName().length())).toUpperCase());
        selectedIconLabel.setText(iconText);

        lockedMetaRow.setVisible(!vanillaMode);
        lockedMetaRow.setManaged(!vanillaMode);
        editableMetaRow.setVisible(vanillaMode);
        editableMetaRow.setManaged(vanillaMode);

        if (!vanillaMode) {
            selectedVersionChip.setText(selectedBuild.getVersionId());
            String loader = selectedBuild.getModLoader() == null || selectedBuild.getModLoader().isBlank()
                    ? "Vanilla"
                    : selectedBuild.getModLoader();
            selectedLoaderChip.setText(loader);
        } else {
            // Selecting items in code fires the combo handlers. This flag stops those handlers
            // from writing the restored values back to the config. The finally block clears the
            // flag even if a select throws.
            restoringVanillaCombos = true;
            try {
                // Only an empty selection is filled, so re-rendering keeps the user's current
                // choice. A saved value that is no longer in the list falls back to the first
                // item, and an empty list leaves nothing selected.
                if (homeVanillaVersionCombo.getSelectionModel().isEmpty()) {
                    String last = config.getLastSelectedVersion();
                    if (last != null && !last.isBlank() && homeVanillaVersionCombo.getItems().contains(last)) {
                        homeVanillaVersionCombo.getSelectionModel().select(last);
                    } else {
                        homeVanillaVersionCombo.getSelectionModel().selectFirst();
                    }
                }
                if (homeVanillaLoaderCombo.getSelectionModel().isEmpty()) {
                    String last = config.getLastSelectedLoader();
                    if (last != null && !last.isBlank() && homeVanillaLoaderCombo.getItems().contains(last)) {
                        homeVanillaLoaderCombo.getSelectionModel().select(last);
                    } else {
                        homeVanillaLoaderCombo.getSelectionModel().selectFirst();
                    }
                }
            } finally {
                restoringVanillaCombos = false;
            }
        }

        playHint.setText(vanillaMode ? "Готово к запуску" : "Готово к запуску · " + selectedBuild.getVersionId());
        updatePlayButtonTint(vanillaMode
                ? homeVanillaVersionCombo.getSelectionModel().getSelectedItem()
                : selectedBuild.getVersionId());
    }

    private void updatePlayButtonTint(String versionId) {
        // Remove the class first so repeated calls never stack it, and so switching to an older
        // version clears it.
        playButton.getStyleClass().remove("play-btn-year");
        // The comparison is strictly greater, so "1.12.2" is not tinted and "1.13" is. A version
        // that yields no numeric parts compares as all zeros and is never tinted.
        if (versionId != null && compareVersionParts(parseVersionParts(versionId), WHITE_SPLASH_CUTOFF) > 0) {
            playButton.getStyleClass().add("play-btn-year");
        }
    }

    // Versions newer than this get the "play-btn-year" style on the play button.
    private static final int[] WHITE_SPLASH_CUTOFF = {1, 12, 2};

    /**
     * Splits on dots and dashes and keeps the leading numeric parts, stopping at the first part
     * that is not a number. For example, "1.20.4" gives {1, 20, 4}, "1.12.2-pre1" gives {1, 12,
     * 2}, and "23w13a" gives an empty array.
     */
    private static int[] parseVersionParts(String version) {
        String[] split = version.split("[.\\-]");
        List<Integer> nums = new ArrayList<>();
        for (String part : split) {
            try {
                nums.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                break;
            }
        }
        int[] out = new int[nums.size()];
        for (int i = 0; i < out.length; i++) out[i] = nums.get(i);
        return out;
    }

    /**
     * Missing trailing parts count as 0, so {1, 12} equals {1, 12, 0}. The result is negative,
     * zero or positive, like Integer.compare.
     */
    private static int compareVersionParts(int[] a, int[] b) {
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int ai = i < a.length ? a[i] : 0;
            int bi = i < b.length ? b[i] : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    @FXML
    private void onHomeVanillaVersionSelected() {
        String selected = homeVanillaVersionCombo.getSelectionModel().getSelectedItem();
        // Saves only on a real user change: never while restoring, and never when the value
        // already matches the config. The tint below is updated in every case.
        if (!restoringVanillaCombos && selected != null && !selected.equals(config.getLastSelectedVersion())) {
            config.setLastSelectedVersion(selected);
            try {
                configService.saveConfig(config);
            } catch (Exception e) {
            }
        }
        updatePlayButtonTint(selected);
    }

    @FXML
    private void onHomeVanillaLoaderSelected() {
        String selected = homeVanillaLoaderCombo.getSelectionModel().getSelectedItem();
        if (!restoringVanillaCombos && selected != null && !selected.equals(config.getLastSelectedLoader())) {
            config.setLastSelectedLoader(selected);
            try {
                configService.saveConfig(config);
            } catch (Exception e) {
            }
        }
    }

    @FXML
    private void onLaunch() {
        // Blocks a second launch while one is being prepared. The flag is volatile because it is
        // also cleared from executor threads.
        if (gameStarting) {
            log("[LAUNCH] Запуск уже готовится - одну секунду.");
            return;
        }

        boolean vanillaMode = selectedBuild == null || selectedBuild.isVanillaEntry();
        String version = vanillaMode
                ? homeVanillaVersionCombo.getSelectionModel().getSelectedItem()
                : selectedBuild.getVersionId();
        String loader = vanillaMode
                ? mapDisplayLoaderToInternal(homeVanillaLoaderCombo.getSelectionModel().getSelectedItem())
                : mapDisplayLoaderToInternal(selectedBuild.getModLoader());
        // OptiFine is only requested from the vanilla panel's "Forge + OptiFine" entry. Its loader
        // still maps to "forge".
        boolean optifine = vanillaMode && "forge + optifine".equalsIgnoreCase(homeVanillaLoaderCombo.getSelectionModel().getSelectedItem());

        // This check runs before any state changes, so an early return leaves the controls
        // enabled.
        if (version == null || version.isBlank()) {
            log("[ERROR] Выберите версию перед запуском.");
            return;
        }

        // The flag is set and the controls are disabled before work starts, so nothing can change
        // the version or loader mid-launch.
        gameStarting = true;
        stoppedByUser = false;
        playButton.setDisable(true);
        homeVanillaVersionCombo.setDisable(true);
        homeVanillaLoaderCombo.setDisable(true);
        playHint.setVisible(false);
        playHint.setManaged(false);
        setHomeProgress(-1, "Подготовка...");

        boolean needsDownload = !versionDownloadService.isVersionFullyInstalled(version);
        if (needsDownload) {
            downloadAndLaunch(version, loader, optifine);
        } else {
            launchGame(version, loader, optifine);
        }
    }

    /**
     * Matching ignores case. Null, "vanilla" and any unknown name map to "vanilla". Quilt is
     * launched as "fabric".
     */
    private String mapDisplayLoaderToInternal(String displayLoader) {
        if (displayLoader == null) {
            return "vanilla";
        }
        return switch (displayLoader.toLowerCase()) {
            case "forge", "forge + optifine" -> "forge";
            case "neoforge" -> "neoforge";
            case "fabric" -> "fabric";
            case "quilt" -> "fabric";
            default -> "vanilla";
        };
    }

    /**
     * A failed fetch is logged and turned into an empty list, so callers only ever see a list.
     */
    private List<String> fetchLoaderVersions(String mcVersion, String internalLoader) {
        try {
            return switch (internalLoader) {
                case "forge" -> versionDownloadService.getForgeVersions(mcVersion);
                case "neoforge" -> versionDownloadService.getNeoForgeVersions(mcVersion);
                case "fabric" -> versionDownloadService.getFabricVersions(mcVersion);
                case "optifine" -> versionDownloadService.getOptiFineVersions(mcVersion);
                default -> Collections.emptyList();
            };
        } catch (Exception e) {
            log("[LOADER] Не удалось получить список версий " + internalLoader + " для MC " + mcVersion + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns the first entry of the fetched list. Returns null when the fetch failed or found
     * nothing.
     */
    private String resolveLatestLoaderVersion(String mcVersion, String internalLoader) {
        List<String> versions = fetchLoaderVersions(mcVersion, internalLoader);
        return versions.isEmpty() ? null : versions.get(0);
    }

    private void downloadAndLaunch(String version, String loader, boolean optifine) {
        log("[DOWNLOAD] Загрузка Minecraft " + version);
        setHomeProgress(0, "Начинается загрузка...");
        // The download runs on the executor pool. Log output and the follow-up launch are posted
        // back to the FX thread with Platform.runLater.
        executor.submit(() -> {
            try {
                versionDownloadService.downloadVersion(version, stage -> {
                    Platform.runLater(() -> log("[DOWNLOAD] " + stage));
                    updateLaunchStage(stage);
                });
                // The Java executable is chosen on the worker thread. The launch service path is
                // overridden only when one was found.
                String javaExec = selectJavaForVersion(version);
                Platform.runLater(() -> {
                    log("[DOWNLOAD] Загрузка завершена!");
                    if (javaExec != null) gameLaunchService.overrideJavaPath(javaExec);
                    launchGame(version, loader, optifine);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    log("[ERROR] Загрузка не удалась: " + e.getMessage());
                    homeStatusLabel.setText("Загрузка не удалась");
                });
                // On failure the attempt is finished here. On success, launchGame takes over from
                // the FX thread.
                finishLaunchAttempt();
            }
        });
    }

}
