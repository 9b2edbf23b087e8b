/*
 * Runs the launcher's main window. FXMLLoader injects the widgets, then init receives the config
 * and services, loads saved builds and servers, sets up each screen and draws the home view.
 * Screens are ScrollPanes switched by goToView, and modal panels share one overlay layer that also
 * holds a toast stack. Slow work runs on a four-thread executor: version lists, downloads, game
 * and server launches, agent calls, sign-in and update checks. Results come back through
 * Platform.runLater. Builds are Profile objects saved through profileService. Servers are
 * ServerEntry records, run locally through gameLaunchService or remotely through cached
 * AgentClient instances.
 */
package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.agent.AgentException;
import com.example.launcher.agent.AgentModels;
import com.example.launcher.agent.AgentPoller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.ModInfo;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.AdsService;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.BrandPluginCatalogService;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.JavaDownloadService;
import com.example.launcher.service.JavaVersionDetector;
import com.example.launcher.service.ModConflictAnalyzer;
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.ModShareCodec;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.NewsService;
import com.example.launcher.service.OnlineStatsService;
import com.example.launcher.service.PluginLicenseService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.ServerService;
import com.example.launcher.service.UpdateService;
import com.example.launcher.service.VersionDownloadService;
import com.sun.management.OperatingSystemMXBean;
import java.awt.Desktop;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Main launcher controller. Holds the FXML-injected UI fields and the launcher's
 * state fields, and wires the plugins panel to the controller's server, overlay
 * and toast helpers.
 */
public class MainController {

    // ── Nav ──────────────────────────────────────────────────────
    @FXML private ToggleGroup navToggleGroup;
    /**
     * These fields are filled by FXMLLoader by matching each field name to an fx:id in the FXML,
     * so renaming one means renaming its fx:id too, or the field stays null. None of them is set
     * yet in the constructor or in field initializers; they are first usable in initialize().
     */
    // Navigation buttons
    @FXML private ToggleButton navHomeButton;
    @FXML private ToggleButton navBuildsButton;
    @FXML private ToggleButton navModsButton;
    /**
     * goToView keeps this button selected for the server screen and also while serverAdvanced or
     * serverDetail is shown, so the sidebar still points at the server section on its sub-screens.
     */
    @FXML private ToggleButton navServerButton;
    @FXML private ToggleButton navSettingsButton;

    // ── Фон ─────────────────────────────────────────────────────
    @FXML private Region backgroundView;
    /**
     * Modal overlays in this class are StackPanes, and showOverlay/hideOverlay take a plain Node,
     * so the plugins panel can show its own overlays through the same path.
     */
    // -- Layout containers ----------------------------------------------
    @FXML private StackPane overlayLayer;

    // ── Экраны ──────────────────────────────────────────────────
    // Main screens
    @FXML private ScrollPane screenHome;
    /**
     * goToView pairs each of these ScrollPanes by array position with a string key. A screen
     * missing from its arrays is neither shown nor hidden when the view changes, so a new screen
     * needs an entry in both the screens and keys arrays at the same position.
     */
    @FXML private ScrollPane screenBuilds;
    @FXML private ScrollPane screenMods;
    @FXML private ScrollPane screenServer;
    @FXML private ScrollPane screenServerAdvanced;
    @FXML private ScrollPane screenServerDetail;
    @FXML private ScrollPane screenSettings;

    // ── Локализация: заголовки экранов ───────────────────────────
    @FXML private Label homeTitleLabel;
    @FXML private Label buildsTitleLabel;
    @FXML private Label modsTitleLabel;
    @FXML private Label serverTitleLabel;
    @FXML private Label settingsTitleLabel;

    // ── Home ─────────────────────────────────────────────────────
    @FXML private StackPane homeVanillaCardHolder;
    /**
     * Filled by renderHomeBuildGrid with liked builds only, ordered by ascending
     * getDaysSinceLastLaunch. The vanilla card sits separately in homeVanillaCardHolder.
     */
    @FXML private HBox homeBuildGrid;
    @FXML private VBox currentBuildPanel;
    @FXML private StackPane selectedIcon;
    @FXML private Label selectedIconLabel;
    @FXML private Label selectedName;
    @FXML private Label selectedSub;
    @FXML private Hyperlink allBuildsLink;
    @FXML private HBox lockedMetaRow;
    @FXML private Label selectedVersionChip;
    @FXML private Label selectedLoaderChip;
    /**
     * renderCurrentBuildPanel shows exactly one of lockedMetaRow and editableMetaRow. Vanilla mode
     * gets the editable version and loader combos, and a selected real build gets the read-only
     * chips.
     */
    @FXML private HBox editableMetaRow;
    // Home screen
    @FXML private ComboBox<String> homeVanillaVersionCombo;
    /**
     * Items are display names that onLaunch maps through mapDisplayLoaderToInternal, compared in
     * lower case. The 'Forge + OptiFine' entry also turns on optifine mode, so these strings must
     * keep matching the cases there.
     */
    @FXML private ComboBox<String> homeVanillaLoaderCombo;
    /**
     * updatePlayButtonTint adds or removes the 'play-btn-year' style class on this button,
     * depending on the selected version.
     */
    @FXML private Button playButton;
    @FXML private ProgressBar launchProgressBar;
    @FXML private Label playHint;
    @FXML private Button stopButton;
    @FXML private Label homeStatusLabel;
    @FXML private HBox homeAccountRow;
    // Поля логина/Microsoft на Главной, парные к полям в Настройках.
    @FXML private TextField homeUsernameField;
    @FXML private Button homeMicrosoftLoginButton;
    @FXML private FontIcon homeAccountIcon;
    @FXML private Label homeAccountLabel;

    // ── Builds ───────────────────────────────────────────────────
    // Builds screen
    @FXML private ComboBox<String> buildsSortCombo;
    @FXML private ComboBox<String> buildsLoaderFilterCombo;
    /**
     * renderBuildsGrid rebuilds this pane on each call: the filtered, sorted build cards come
     * first and the '+ Новая сборка' button comes last.
     */
    @FXML private FlowPane allBuildsGrid;
    /**
     * Shown when the loader filter leaves no builds. The add-build button is still appended to the
     * grid in that case, so the grid itself is never empty.
     */
    @FXML private Label buildsEmptyStateLabel;

    // ── Mods ─────────────────────────────────────────────────────
    // ─── Mods right panel ──────────────────────────────────────────────────
    @FXML private TextField modsSearchField;
    @FXML private ComboBox<String> modsContentTypeCombo;
    @FXML private ComboBox<String> modsVersionFilterCombo;
    @FXML private ComboBox<String> modsLoaderFilterCombo;
    @FXML private Button modsSearchButton;
    // Mods screen
    @FXML private VBox modsListPanel;

    // ── Server ───────────────────────────────────────────────────
    // ─── Server tab (sidebar right panel) ──────────────────────────────
    // ── Server tab: quick launch ────────────────────
    @FXML private ComboBox<Profile> serverBuildCombo;
    @FXML private Button serverStartBtn;
    @FXML private HBox serverLockedMetaRow;
    @FXML private Label serverVersionChip;
    @FXML private Label serverLoaderChip;
    @FXML private HBox serverEditableMetaRow;
    // Server screen
    @FXML private ComboBox<String> serverVanillaVersionCombo;
    @FXML private ComboBox<String> serverVanillaLoaderCombo;
    @FXML private Label serverStatusLabel;
    @FXML private ProgressIndicator serverStartSpinner;
    /**
     * Lists every entry in servers, one row each, in list order. Hub and satellite nesting appears
     * only in serverAdvancedList.
     */
    @FXML private VBox myServersQuickList;

    // ── Server Advanced ──────────────────────────────────────────
    @FXML private Label serverAdvancedSummaryLabel;
    @FXML private VBox serverAdvancedList;

    // ── Server Detail ─────────────────────────────────────────────
    @FXML private Label serverDetailTitle;
    @FXML private Label serverDetailSub;
    /**
     * renderAgentGate shows either this panel or consolePanel, never both. The agent panel appears
     * for a remote entry whose agent is not connected yet.
     */
    @FXML private VBox agentPanel;
    @FXML private Label agentStatusLine;
    @FXML private TextField agentCommandField;
    @FXML private Button agentCheckBtn;
    @FXML private VBox consolePanel;
    @FXML private Button serverDetailToggleBtn;
    @FXML private Button serverDetailHelpBtn;
    /**
     * Shared by both server kinds. Local servers append timestamped lines through
     * appendFocusedConsoleLineIfLocal. For a remote server, the console poller replaces the whole
     * text with each snapshot.
     */
    @FXML private TextArea consoleArea;
    @FXML private TextField consoleCommandField;
    @FXML private Button consoleSendBtn;
    // -- Tunnel panel ---------------------------------------------------
    @FXML private VBox tunnelPanel;
    @FXML private Label tunnelSubLabel;
    /**
     * Enabled only while the focused local server runs. renderTunnelSection sets its selected
     * state from the entry's tunnelOn flag.
     */
    @FXML private ToggleButton tunnelToggleBtn;
    @FXML private HBox tunnelAddressRow;
    @FXML private TextField tunnelAddressField;
    @FXML private VBox localAddressBox;
    @FXML private TextField localAddressField;
    // -- Network panel --------------------------------------------------
    @FXML private VBox networkPanel;
    @FXML private VBox networkPanelBody;
    /**
     * Visible only for non-local servers. renderServerDetailHeader toggles it and sets the
     * reinstall button's disabled state together.
     */
    @FXML private VBox reinstallPanel;
    // -- Re-install server modal ---------------------------------------
    @FXML private ComboBox<String> reinstallVersionCombo;
    @FXML private ComboBox<String> reinstallLoaderCombo;
    @FXML private Button reinstallBtn;
    @FXML private VBox brandPluginsPanel;
    // ─── FXML brand-plugins ───
    @FXML private VBox brandPluginsList;
    @FXML private TextField brandPluginKeyField;
    @FXML private Button brandPluginActivateBtn;
    @FXML private Label brandPluginKeyStatusLabel;

    // ── Settings ─────────────────────────────────────────────────
    @FXML private Slider ramSlider;
    @FXML private Label ramValueLabel;
    @FXML private Label recommendedRamLabel;
    @FXML private Button useRecommendedRamButton;
    @FXML private ToggleButton closeOnLaunchToggle;
    // Settings screen
    @FXML private ToggleButton showSnapshotsToggle;
    @FXML private ToggleButton offlineModeToggle;
    @FXML private ToggleButton langRuButton;
    @FXML private ToggleButton langEnButton;
    @FXML private VBox themeVioletSwatch;
    @FXML private VBox themeBlackSwatch;
    @FXML private VBox themeWhiteSwatch;
    /**
     * Settings counterpart of homeUsernameField on the home screen.
     */
    // Profile panel
    @FXML private TextField usernameField;
    @FXML private Button microsoftLoginButton;
    @FXML private Label loginStatusLabel;
    @FXML private VBox loginCodeBox;
    @FXML private Label loginCodeLabel;
    @FXML private Button copyCodeButton;
    // Console panel
    @FXML private TextArea gameConsoleOutput;
    @FXML private VBox loaderVersionBox;
    @FXML private ComboBox<String> loaderVersionCombo;
    @FXML private ProgressIndicator loaderVersionSpinner;
    @FXML private Label legacyVersionHintLabel;
    @FXML private Label scrollFpsLabel;
    @FXML private VBox adsContainer;
    @FXML private Label appVersionLabel;

    // ── Модал создания сборки ────────────────────────────────────
    // -- Create build modal ---------------------------------------------
    // --- create build overlay ---
    @FXML private StackPane createBuildOverlay;
    @FXML private Label createBuildModalTitle;
    @FXML private TextField buildNameField;
    @FXML private ComboBox<String> buildVersionCombo;
    @FXML private ComboBox<String> buildLoaderCombo;
    @FXML private VBox buildLoaderVersionBox;
    /**
     * Filled asynchronously by refreshBuildLoaderVersions. It is disabled, with a loading prompt,
     * while a fetch is in flight.
     */
    @FXML private ComboBox<String> buildLoaderVersionCombo;
    @FXML private Button createBuildConfirmBtn;
    /** Секция «моды сборки» в модалке редактирования. */
    // -- Edit-build-only sections (hidden in create mode) ---------------
    @FXML private VBox editBuildModsSection;
    @FXML private VBox editBuildModsList;
    @FXML private Hyperlink deleteBuildLink;

    // ── Модал шаринга (экспорт/импорт) ───────────────────────────
    // --- share overlay ---
    @FXML private StackPane shareOverlay;
    @FXML private ToggleButton shareTabExport;
    @FXML private ToggleButton shareTabImport;
    @FXML private VBox exportPanel;
    @FXML private VBox exportBuildRow;
    @FXML private Label exportEmptyStateLabel;
    /**
     * Holds the share code that ModShareCodec.encode produces for exportSelectedBuild. It is
     * cleared when no build is chosen for export.
     */
    @FXML private TextField exportLinkField;
    @FXML private Button exportCopyBtn;
    @FXML private VBox importPanel;
    @FXML private TextField importLinkField;
    @FXML private Button importConfirmBtn;
    @FXML private Label importStatusLabel;

    // ── Модал выбора типа сервера при создании ───────────────────
    // --- create server overlay ---
    // ── Overlay: создание сервера ────────────────────────────────────────────
    @FXML private StackPane createServerOverlay;
    @FXML private ToggleButton serverTypeTabLocal;
    @FXML private ToggleButton serverTypeTabVps;
    /** Шаг 1 для ЛОКАЛЬНОГО сервера: форма имени/версии/ОЗУ. */
    @FXML private VBox createLocalPanel;
    @FXML private TextField newServerNameField;
    /**
     * onOpenCreateServer pre-fills this field from nextLocalPort. On confirm, text that does not
     * parse as an integer falls back to nextLocalPort again.
     */
    @FXML private TextField newServerPortField;
    // -- New server modal -----------------------------------------------
    @FXML private ComboBox<String> newServerVersionCombo;
    @FXML private ComboBox<String> newServerLoaderCombo;
    /**
     * Measured in gigabytes. initModals sets its maximum to the machine's total RAM in whole
     * gigabytes, at least 2, or 16 when the size cannot be read.
     */
    @FXML private Slider newServerRamSlider;
    @FXML private Label newServerRamValueLabel;
    /** Шаг 1 для VPS: данные подключения к агенту. */
    @FXML private VBox createVpsStep1Panel;
    @FXML private TextField newVpsNameField;
    @FXML private TextField newVpsHostField;
    /**
     * This value becomes the entry's game port. The connection check in onCheckNewVpsConnection
     * contacts the agent on port 9090, not on this value.
     */
    @FXML private TextField newVpsPortField;
    // -- VPS provider modal --------------------------------------------
    @FXML private ComboBox<String> newVpsVersionCombo;
    @FXML private ComboBox<String> newVpsLoaderCombo;
    @FXML private Slider newVpsRamSlider;
    @FXML private Label newVpsRamValueLabel;
    @FXML private ToggleButton newVpsIsHubToggle;
    @FXML private VBox newVpsHubPickerRow;
    /**
     * Items come from hubs(). The cell from buildServerListCell shows 'Нет (отдельный сервер)' for
     * an empty cell, and leaving nothing selected creates a standalone server.
     */
    @FXML private ComboBox<ServerEntry> newVpsHubCombo;
    /** Шаг 2 для VPS: команда запуска агента + проверка подключения. */
    @FXML private VBox createVpsStep2Panel;
    @FXML private TextField newVpsAgentCommandField;
    @FXML private Button newVpsCheckConnectionBtn;
    @FXML private Label newVpsConnectionStatusLabel;
    /**
     * Its text follows the form: 'Создать' on the local tab and 'Продолжить' on VPS step 1.
     * showVpsStep hides it on step 2, where the connection check button takes over.
     */
    @FXML private Button createServerConfirmBtn;
    /**
     * Disabled while a VPS install runs; onCloseCreateServer also refuses to close while
     * vpsInstallInProgress is set.
     */
    @FXML private Button createServerCloseBtn;
    /** Прогресс установки сервера после подтверждения ключа (onCheckNewVpsConnection). */
    @FXML private VBox serverSetupProgressBox;
    @FXML private Label serverSetupProgressLabel;
    @FXML private ProgressBar serverSetupProgressBar;

    // ── Toast'ы ──────────────────────────────────────────────────
    // -- Toast stack ----------------------------------------------------
    @FXML private VBox toastStack;

    // ── Модал обновления ─────────────────────────────────────────
    // Update modal
    @FXML private StackPane updateOverlay;
    @FXML private Label updateModalTitle;
    @FXML private Label updateVersionLabel;
    @FXML private Label updateChangelogLabel;
    @FXML private VBox updateProgressBox;
    @FXML private Label updateProgressLabel;
    @FXML private ProgressBar updateProgressBar;
    @FXML private Button updateLaterBtn;
    /**
     * Disabled during a download so a second update cannot start. It is re-enabled if the download
     * or install fails.
     */
    @FXML private Button updateNowBtn;

    // ── Сервисы ──────────────────────────────────────────────────
    /**
     * Null until init runs. Each call to init replaces them and starts new services, so init is
     * meant to run once.
     */
    // ==========================================
    // Services
    // ==========================================
    // ─── Services & state ─────────────────────────────────────────────────
    // ── Состояние ─────────────────────────────────────────────────────────────
    private LauncherConfig config;
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private ModLoaderService modLoaderService;
    /**
     * Built inside init from gameDir and the passed services rather than being passed in, so it is
     * null until init has run.
     */
    private GameLaunchService gameLaunchService;
    /** Логика панели «Дополнения» (см. PluginsPanelController); этот класс
     *  только отдаёт ей доступ к UI/сервисам через Host. */
    private final PluginLicenseService pluginLicenseService = new PluginLicenseService();
    private final BrandPluginCatalogService brandPluginCatalogService = new BrandPluginCatalogService();
    /**
     * Constructed with the instance, before FXML injection and before init. Each Host method reads
     * this controller's fields at call time. The panel therefore sees the focused server, the
     * services and the executor as they are when it calls, not as they were at construction.
     */
    private final PluginsPanelController pluginsPanelController = new PluginsPanelController(
            new PluginsPanelController.Host() {
                // Returns null when no server is focused, or when the focused id is no longer in
                // servers.
                @Override public ServerEntry findFocusedServer() {
                    return MainController.this.findServer(MainController.this.focusedServerId);
                }
                @Override public void saveServers() { MainController.this.saveServers(); }
                @Override public void showToast(String text, String kind) {
                    MainController.this.showToast(text, kind);
                }
                @Override public void showOverlay(Node node) {
                    MainController.this.showOverlay(node);
                }
                @Override public void hideOverlay(Node node) {
                    MainController.this.hideOverlay(node);
                }
                @Override public AgentClient agentClientFor(ServerEntry entry) {
                    return MainController.this.agentClientFor(entry);
                }
                @Override public void runInBackground(Runnable task) {
                    // Shares the four-thread executor with downloads, launches and agent calls, so
                    // plugin tasks can wait in the queue behind long-running work.
                    MainController.this.executor.submit(task);
                }
            },
            pluginLicenseService,
            brandPluginCatalogService
    );
    private AdsService adsService;
    private NewsService newsService;
    private ModrinthService modrinthService;
    private JavaVersionDetector javaVersionDetector;
    private JavaDownloadService javaDownloadService;
    private AuthService authService;
    private OnlineStatsService onlineStatsService;
    private final UpdateService updateService = new UpdateService();
    /**
     * Set by checkForUpdateInBackground only when the fetched version is newer than
     * LAUNCHER_VERSION. showUpdateModal and onConfirmUpdate do nothing while it is null.
     */
    private UpdateService.UpdateManifest pendingUpdateManifest;
    private ServerService serverService;
    /**
     * Root for the launcher files used here: account.json, mods/ with one folder per build name,
     * and logs/ for saved console output.
     */
    private Path gameDir;
    /**
     * Hidden after a successful launch when closeLauncherOnLaunch is set, and shown again from the
     * game's exit callback. applyTheme also replaces the stylesheets of its scene.
     */
    private Stage primaryStage;

    // ── Состояние ────────────────────────────────────────────────
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Plain ArrayList without synchronization. Changes made from executor threads while the UI
     * reads it need a hand-off, for example through Platform.runLater.
     */
    // ==========================================
    // State
    // ==========================================
    // Builds + servers
    private final List<Profile> builds = new ArrayList<>();
    /**
     * Both null and a Profile with isVanillaEntry set mean vanilla mode. The home panel then uses
     * the editable version and loader combos instead of a build's stored values.
     */
    private Profile selectedBuild;
    /**
     * Used both as the vanilla card's display name and as a marker. The server panel treats any
     * Profile with exactly this name as the vanilla entry, and quickPanelServerKey uses it as the
     * ad-hoc server's name.
     */
    private static final String VANILLA_LABEL = "Без модов и сборок";
    /**
     * Unsynchronized like builds. The Host gives the plugins panel indirect access to entries in
     * this list through findServer and saveServers.
     */
    // ── Server list — every server: a locally-run one (local=true) or a
    //    VPS-hosted one reached through an agent (local=false).
    private final List<ServerEntry> servers = new ArrayList<>();
    // ── "Server details" screen state ────────────────────────────────
    private String focusedServerId;
    /** Id сервера, чей лог сейчас показан в {@link #consoleArea}. */
    private String consoleAreaServerId;
    /**
     * Keyed by String and not synchronized. agentClientFor is also reachable through the Host, so
     * calls from executor threads and the FX thread can overlap here.
     */
    // Pooled agent connections keyed by ServerEntry id.
    /**
     * Clients are cached by entry id and dropped in removeServerFromList, so a deleted entry
     * leaves no client behind.
     */
    // Клиенты агентов для VPS-серверов (ключ = ServerEntry.id)
    private final Map<String, AgentClient> agentClients = new HashMap<>();
    /**
     * At most one poller runs, for the server open on the detail screen. It is stopped or replaced
     * in openServerDetail, and stopped on back navigation, on removal of that server and on
     * shutdown.
     */
    private AgentPoller focusedPoller;
    /** Флаг: запуск игры уже идёт. */
    private volatile boolean gameStarting = false;
    /** {@code true}, когда пользователь сам нажал «Остановить». */
    private volatile boolean stoppedByUser = false;
    /** Лимит хвоста лога запуска игры, хранимого в памяти. */
    private static final int MAX_LAUNCH_BUFFER_CHARS = 300_000;
    /** Лимит видимого лога консоли на экране. */
    private static final int MAX_CONSOLE_CHARS = 200_000;

    /** Версия лаунчера для бейджа в сайдбаре. */
    private static final String LAUNCHER_VERSION = "v1.4";

    // ── Тема ─────────────────────────────────────────────────────
    private String currentLanguage = "ru";
    private String currentTheme = "violet";

    /**
     * withZone is required to format an Instant; without a zone, formatting one throws
     * UnsupportedTemporalTypeException. HH gives a 24-hour clock, for example 14:05:09. The
     * default zone is captured once when the class loads, so a later change to the JVM default
     * zone does not affect it.
     */
    // Time formatter for console logs
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    // ── Списки версий ────────────────────────────────────────────
    /** Запасной список версий на случай отсутствия сети. */
    private static final List<String> FALLBACK_VERSIONS = List.of(
            "1.21.1",
            "1.20.1",
            "1.19.4",
            "1.16.5",
            "1.12.2",
            "1.8.9",
            "1.7.10"
    );

    /** Кэш списка версий; изначально заполнен запасным списком. */
    // ==========================================
    // Version list cache
    // ==========================================
    private volatile List<String> versionListCache = new ArrayList<>(FALLBACK_VERSIONS);

    /** Combo'шки где version-list должен быть обновлён после получения свежих данных. */
    /** Все ComboBox с версиями MC. */
    /**
     * All ComboBoxes whose contents should be refreshed when the version list
     * is loaded or the "show snapshots" toggle changes.
     */
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();
    /** Флаг программного восстановления vanilla-комбобоксов. */
    /**
     * Set while applyVersionListToCombos() is repopulating combos —
     * setItems() clears and re-selects, causing selection-change events.
     */
    private boolean restoringVanillaCombos = false;

    // Версия-«водораздел» для фона: [maj, min, patch] — 1.12.2
    // Versions newer than this get the "play-btn-year" style on the play button.
    private static final int[] WHITE_SPLASH_CUTOFF = {1, 12, 2};

    /** Последние результаты поиска в каталоге модов. */
    private final List<ModInfo> currentModResults = new ArrayList<>();

    // Тип контента в каталоге; по умолчанию моды.
    private String activeContentType = "mod";

    // Задержка 300 мс перед поиском, чтобы не спамить запросами.
    /** Задержка перед поиском модов после ввода текста. */
    private final PauseTransition modsSearchDebounce =
            new PauseTransition(Duration.millis(300));

    /**
     * Мод, который пользователь выбрал в каталоге для создания новой сборки.
     */
    // Mod to install into the next build created; onConfirmCreateBuild
    // consumes it.
    private ModInfo pendingModForNewBuild;

    /** Строка вывода с командой после префикса «System chat: ». */
    // Matches a command line printed by the server in reply to "help"
    private static final Pattern HELP_COMMAND_LINE =
            Pattern.compile("System chat: (/\\S.*)$");

    /** Краткие описания ванильных команд сервера. */
    private static final Map<String, String> VANILLA_COMMAND_DESCRIPTIONS = Map.ofEntries(
            Map.entry("advancement", "выдать/отозвать достижения игроку"),
            Map.entry("ban", "забанить игрока по имени"),
            Map.entry("ban-ip", "забанить игрока по IP"),
            Map.entry("banlist", "показать список забаненных"),
            Map.entry("clear", "очистить инвентарь игрока"),
            Map.entry("clone", "скопировать область блоков в другое место"),
            Map.entry("data", "посмотреть/изменить NBT-данные блока, сущности или хранилища"),
            Map.entry("datapack", "включить/выключить датапак"),
            Map.entry("deop", "убрать права оператора у игрока"),
            Map.entry("difficulty", "сложность игры (peaceful/easy/normal/hard)"),
            Map.entry("effect", "выдать/снять эффект зелья игроку или мобу"),
            Map.entry("enchant", "зачаровать предмет в руке игрока"),
            Map.entry("execute", "выполнить команду с условием (позиция, сущность и т.п.)"),
            Map.entry("experience", "выдать/установить опыт игроку"),
            Map.entry("xp", "выдать/установить опыт игроку"),
            Map.entry("fill", "заполнить область блоками"),
            Map.entry("forceload", "принудительно держать чанки загруженными"),
            Map.entry("function", "выполнить функцию датапака"),
            Map.entry("gamemode", "сменить режим игры игроку"),
            Map.entry("gamerule", "изменить игровое правило (мобы, дневной цикл и т.п.)"),
            Map.entry("give", "выдать предмет игроку"),
            Map.entry("help", "список всех команд"),
            Map.entry("kick", "выгнать игрока с сервера"),
            Map.entry("kill", "убить игрока/сущность"),
            Map.entry("list", "показать игроков онлайн"),
            Map.entry("locate", "найти ближайшую структуру/биом"),
            Map.entry("loot", "заспавнить добычу из таблицы лута"),
            Map.entry("op", "выдать права оператора игроку"),
            Map.entry("pardon", "разбанить игрока по имени"),
            Map.entry("pardon-ip", "разбанить игрока по IP"),
            Map.entry("particle", "заспавнить частицы"),
            Map.entry("playsound", "проиграть звук игроку"),
            Map.entry("publish", "открыть локальную игру для сети (LAN)"),
            Map.entry("reload", "перезагрузить датапаки"),
            Map.entry("save-all", "сохранить мир на диск прямо сейчас"),
            Map.entry("save-off", "отключить автосохранение"),
            Map.entry("save-on", "включить автосохранение"),
            Map.entry("say", "написать сообщение от имени сервера всем игрокам"),
            Map.entry("schedule", "запланировать выполнение функции"),
            Map.entry("scoreboard", "управление таблицами очков"),
            Map.entry("seed", "показать сид мира"),
            Map.entry("setblock", "поставить блок в указанной точке"),
            Map.entry("setworldspawn", "задать точку спавна мира"),
            Map.entry("spawnpoint", "задать точку возрождения игрока"),
            Map.entry("spreadplayers", "разбросать игроков по карте"),
            Map.entry("stop", "остановить сервер"),
            Map.entry("stopsound", "остановить проигрывание звука"),
            Map.entry("summon", "заспавнить сущность"),
            Map.entry("team", "управление командами игроков"),
            Map.entry("teleport", "телепортировать игрока/сущность"),
            Map.entry("tp", "телепортировать игрока/сущность"),
            Map.entry("tellraw", "отправить форматированное сообщение игроку"),
            Map.entry("time", "изменить/показать игровое время"),
            Map.entry("title", "показать заголовок на экране игрока"),
            Map.entry("trigger", "активировать пользовательский триггер очков"),
            Map.entry("weather", "изменить погоду"),
            Map.entry("whitelist", "управление белым списком игроков"),
            Map.entry("worldborder", "изменить границу мира"));

    /**
     * Captures the command name after the leading slash, using letters, underscores and hyphens
     * only. For example, '/ban-ip <target>' yields 'ban-ip', which showServerHelpMenu lowercases
     * before looking it up in VANILLA_COMMAND_DESCRIPTIONS.
     */
    private static final Pattern COMMAND_NAME = Pattern.compile("^/([a-zA-Z_-]+)");

    /**
     * Non-null only while the build modal is in edit mode. It is cleared on close, on save and on
     * delete.
     */
    private Profile editingBuild;

    /**
     * Generation counter for loader-version fetches, read and written on the FX thread. Each
     * request takes the next value, and a result is applied only if the counter has not moved
     * since that request started.
     */
    private long buildLoaderVersionRequestSeq;

    /**
     * Each entry is a 'start,end' pair of hex colours. buildCardNode and exportBuildRowNode split
     * it on the comma and apply the gradient only when there are exactly two parts.
     */
    private static final String[] CARD_GRADIENTS = {"#4b5563,#1f2937", "#0f766e,#022c22", "#9a3412,#450a0a",
            "#a16207,#422006", "#1e40af,#0f172a"};

    /**
     * The build whose share code the export tab shows. It defaults to selectedBuild when that is a
     * real build, and is cleared when that build is deleted.
     */
    private Profile exportSelectedBuild;

    /**
     * Either 'local' or 'vps'. onConfirmCreateServer takes the local branch only for the exact
     * string 'local'; any other value goes down the VPS path.
     */
    private String newServerType;

    private int vpsStep;

    /**
     * Follows newVpsIsHubToggle. When true, the new remote entry becomes a hub and the hub picker
     * selection is ignored.
     */
    private boolean newVpsIsHub;

    /** Ключ агента для нового VPS (генерируется в onConfirmCreateServer). */
    private String pendingVpsAgentKey;

    /**
     * Written on the executor thread during a VPS install and read on the FX thread by
     * onCloseCreateServer, hence volatile.
     */
    private volatile boolean vpsInstallInProgress;

    /**
     * Looks up a UI string for currentLanguage. Texts fetched before a language switch keep the
     * old language until refreshLanguageTexts or a re-render asks again.
     */
    private String tr(String key) {
        return Strings.tr(key, currentLanguage);
    }

    /**
     * The FXML fields are still null here, so only the non-UI state and the search debounce
     * handler are set up.
     */
    public MainController() {
        // When the 300 ms pause ends without new typing, the debounce runs the same search as the
        // search button; the event argument is not used.
        modsSearchDebounce.setOnFinished(event -> onSearchClicked(event));
        buildLoaderVersionRequestSeq = 0L;
        newServerType = "local";
        vpsStep = 1;
        newVpsIsHub = false;
        vpsInstallInProgress = false;
    }

    /**
     * Must run once, after FXMLLoader has injected the fields. It stores the services, restores
     * the saved account and loads builds and servers. It then sets up each screen and renders the
     * home view. Last it starts the background jobs: version list refresh, plugin catalog load and
     * update check.
     */
    public void init(LauncherConfig config, ConfigService configService,
                     VersionDownloadService versionDownloadService,
                     ProfileService profileService,
                     ModLoaderService modLoaderService,
                     AdsService adsService,
                     NewsService newsService,
                     ModrinthService modrinthService,
                     JavaVersionDetector javaVersionDetector,
                     JavaDownloadService javaDownloadService,
                     ServerService serverService,
                     Path gameDir,
                     Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.config = config;
        this.configService = configService;
        this.versionDownloadService = versionDownloadService;
        this.profileService = profileService;
        this.modLoaderService = modLoaderService;
        this.adsService = adsService;
        this.newsService = newsService;
        this.modrinthService = modrinthService;
        this.javaVersionDetector = javaVersionDetector;
        this.javaDownloadService = javaDownloadService;
        this.serverService = serverService;
        this.gameDir = gameDir;
        this.gameLaunchService = new GameLaunchService(
                gameDir, modLoaderService, versionDownloadService, config);
        // The sign-in session is kept in gameDir/account.json. Its log messages go through log, so
        // they appear in the settings console as well as on standard output.
        this.authService = new AuthService(gameDir.resolve("account.json"));
        this.authService.setLogger(this::log);
        this.gameLaunchService.setAuthService(authService);
        // Runs on the executor, and its UI update is posted through Platform.runLater, so widget
        // changes are queued rather than applied in the middle of init.
        restoreSavedAccount();
        // Started here and stopped in shutdownBackgroundProcesses.
        this.onlineStatsService = new OnlineStatsService(gameDir, config);
        this.onlineStatsService.start();

        // A missing or blank saved language falls back to 'ru'.
        this.currentLanguage = config.getLanguage() != null && !config.getLanguage().isBlank()
                ? config.getLanguage() : "ru";

        // Брендовая панель «Плагины»
        pluginsPanelController.wire(brandPluginsList, brandPluginKeyField,
                brandPluginActivateBtn, brandPluginKeyStatusLabel);

        // Builds and servers are loaded before the screens are set up, because the render calls
        // below and the server panel read these lists.
        loadBuilds();
        loadServers();

        // Each init*Screen and initModals call adds its version combos to versionCombosToRefresh.
        // They must therefore run before the styling loop below and before
        // refreshVersionListCache.
        initNavigation();
        initHomeScreen();
        initBuildsScreen();
        initModsScreen();
        initServerScreens();
        initSettingsScreen();
        initModals();

        // Подсветка версий, уже скачанных локально
        for (ComboBox<String> combo : versionCombosToRefresh) {
            // Replaces each combo's cell factory so every listed version shows whether it is
            // already installed.
            styleVersionComboWithInstalledMarker(combo);
        }

        // The home screen is selected first. Its grid, panel and account row are then drawn from
        // the freshly loaded builds and the auth state.
        goToView("home");
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        renderHomeAccountRow();

        // Начальная отрисовка раздела серверов
        refreshServerBuildCombo();
        // Draws the quick server list from stored state. refreshVpsStatusesInBackground then asks
        // each connected agent and re-renders only when a running flag has changed.
        renderMyServersQuickList();
        refreshVpsStatusesInBackground();

        String theme = config.getTheme();
        // A missing, blank or 'light' theme maps to 'violet'. applyTheme saves the chosen value
        // back to config.
        applyTheme(theme == null || theme.isBlank() || "light".equals(theme) ? "violet" : theme);

        // Кэш списка версий
        refreshVersionListCache();

        // Каталог плагинов
        loadBrandPluginCatalog();

        // Проверка обновлений лаунчера в фоне
        checkForUpdateInBackground();
    }

    /**
     * Attempts to restore a previously saved Microsoft session.
     * Runs asynchronously and updates the login UI if successful.
     */
    private void restoreSavedAccount() {
        // Restoring a session is handed to the executor. A failure is only logged and leaves the
        // home row in the offline state.
        executor.submit(() -> {
            try {
                if (authService.tryRestoreSession()) {
                    applySignedInUiState();
                }
            } catch (Exception e) {
                log("[AUTH] Could not restore saved session: " + e.getMessage());
            }
        });
    }

    /** Updates the login-status label to reflect a freshly-signed-in account. */
    private void applySignedInUiState() {
        // Can be called from the executor thread, because all widget work is posted through
        // Platform.runLater.
        Platform.runLater(() -> {
            // populate the username text field
            if (usernameField != null && authService.getUsername() != null) {
                usernameField.setText(authService.getUsername());
            }
            if (loginStatusLabel != null) {
                // Three cases: not logged in clears the label, logged in with a licence names the
                // account, and logged in without a licence says so.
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
        // The null checks cover calls made before init creates authService; such calls render the
        // offline state.
        boolean loggedIn = authService != null && authService.isLoggedIn();
        boolean hasLicense = authService != null && authService.hasLicense();

        if (loggedIn) {
            // The username field stays enabled in both states. In online mode launchGame uses the
            // account name instead of the field's text.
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

    /**
     * Can be called from any thread. The line goes to standard output at once and is appended to
     * the settings console through Platform.runLater, if that console has been injected.
     */
    private void log(String msg) {
        String line = "[" + TIME_FMT.format(Instant.now()) + "] " + msg;
        System.out.println(line);
        if (gameConsoleOutput != null) {
            Platform.runLater(() -> {
                gameConsoleOutput.appendText(line + "\n");
                int length = gameConsoleOutput.getLength();
                // Keeps only the newest MAX_CONSOLE_CHARS characters. For example, with 200050
                // characters after the append, the first 50 are deleted.
                if (length > MAX_CONSOLE_CHARS) {
                    gameConsoleOutput.deleteText(0, length - MAX_CONSOLE_CHARS);
                }
            });
        }
    }

    // ==========================================
    // INITIALIZATION
    // ==========================================
    private void initNavigation() {
    }

    /**
     * Shows exactly one screen, setting visible and managed together so hidden screens take no
     * layout space. An unknown key hides every screen and deselects every nav button.
     */
    private void goToView(String viewKey) {
        ScrollPane[] screens = {
                screenHome, screenBuilds, screenMods, screenServer,
                screenServerAdvanced, screenServerDetail, screenSettings
        };
        String[] keys = {
                "home", "builds", "mods", "server", "serverAdvanced",
                "serverDetail", "settings"
        };
        // screens and keys are parallel arrays: index i of one must describe index i of the other.
        for (int i = 0; i < screens.length; i++) {
            boolean show = keys[i].equals(viewKey);
            screens[i].setVisible(show);
            screens[i].setManaged(show);
        }
        ToggleButton[] btns = {
                navHomeButton, navBuildsButton, navModsButton,
                navServerButton, navSettingsButton
        };
        String[] btnKeys = {"home", "builds", "mods", "server", "settings"};
        for (int i = 0; i < btns.length; i++) {
            // The server nav button stays active on its two sub-screens. For example, viewKey
            // 'serverDetail' selects navServerButton and deselects the other four.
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
        // Desktop.browse can fail where there is no desktop support or no browser; the failure is
        // only logged.
        try {
            Desktop.getDesktop().browse(URI.create("https://t.me/example_channel"));
        } catch (Exception e) {
            log("[TELEGRAM] Не удалось открыть браузер: " + e.getMessage());
        }
    }

    // NAVIGATION HANDLERS
    // ==========================================
    @FXML private void onNavHome() {
        // Re-renders on each visit, so selection, liked builds and login state changed elsewhere
        // show up on return.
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
        // An empty panel means no search has been run yet.
        if (modsListPanel.getChildren().isEmpty()) {
            onSearch();
        }
    }

    @FXML private void onNavServer() {
        // Refreshing the build combo here picks up builds created or deleted since the last visit.
        goToView("server");
        refreshServerBuildCombo();
        renderMyServersQuickList();
    }

    @FXML private void onNavSettings() {
        goToView("settings");
    }

    // ==========================================
    private void refreshVersionListCache() {
        // The snapshot setting is read before submitting, so the worker uses the value current at
        // the time of the request.
        final boolean includeSnapshots = config.isShowSnapshots();
        executor.submit(() -> {
            try {
                List<String> freshList = versionDownloadService.getAvailableVersions(includeSnapshots);
                // A null or empty answer keeps the previous cache, so a failed or empty fetch
                // never empties the combos.
                if (freshList != null && !freshList.isEmpty()) {
                    // The cache is replaced with a new list, never changed in place. The field is
                    // volatile, so the FX thread sees the new reference.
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
        // Each cell asks versionDownloadService.isVersionInstalled whenever it is updated, so the
        // marker reflects the disk state at render time, not at factory creation.
        Callback<ListView<String>, ListCell<String>> factory =
                lv -> {
                    return new ListCell<String>() {
                        @Override
                        protected void updateItem(String version, boolean empty) {
                            super.updateItem(version, empty);
                            if (empty || version == null) {
                                setText(null);
                                setGraphic(null);
                            } else {
                                boolean installed = versionDownloadService.isVersionInstalled(version);
                                setText(version + (installed ? "  ✓ скачано" : "  · скачать"));
                            }
                        }
                    };
                };
        combo.setCellFactory(factory);
        // The factory ignores its ListView argument, so calling it with null yields a matching
        // cell for the closed combo's button.
        combo.setButtonCell(factory.call(null));
    }

    /**
     * Runs on the FX thread after a successful version fetch. Setting new items fires selection
     * changes, so restoringVanillaCombos is raised. This keeps the home and server handlers from
     * writing those interim selections back to config.
     */
    private void applyVersionListToCombos() {
        restoringVanillaCombos = true;
        try {
            for (ComboBox<String> combo : versionCombosToRefresh) {
                // preserve whatever the user/restore had selected
                String previous = combo.getSelectionModel().getSelectedItem();

                // Re-read the saved selection from config
                if (combo == homeVanillaVersionCombo) {
                    // For the home and server combos the saved config choice wins over the current
                    // selection. Every other combo keeps whatever it had selected before.
                    previous = config.getLastSelectedVersion();
                } else if (combo == serverVanillaVersionCombo) {
                    previous = config.getLastSelectedServerVersion();
                }

                combo.setItems(FXCollections.observableArrayList(versionListCache));
                // If the previous version is not in the new list, for example a saved '1.8.9'
                // missing from the fetched list, the first item is selected instead.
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
        // A save failure is ignored. The in-memory config still holds the new value, and the
        // version list is fetched again with it.
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        refreshVersionListCache();
    }

    @FXML
    private void onToggleOfflineMode() {
        // Only stores the flag. launchGame reads it at the next launch and then starts offline
        // even when an account is signed in.
        config.setOfflineMode(offlineModeToggle.isSelected());
        try { configService.saveConfig(config); } catch (Exception ignored) {}
        log(config.isOfflineMode()
                ? "[SETTINGS] Офлайн-режим включён — запуск всегда без сети, даже при выполненном входе."
                : "[SETTINGS] Офлайн-режим выключен.");
    }

    // BUILDS DATA MANAGEMENT
    // ==========================================
    private void loadBuilds() {
        // Starts from an empty list so a repeated call does not duplicate builds. A failed load is
        // logged and treated as having no saved builds.
        builds.clear();
        try {
            builds.addAll(profileService.loadAllProfiles());
        } catch (IOException e) {
            log("[BUILDS] Could not load saved builds: " + e.getMessage());
        }
        // With no saved builds, a default 'Vanilla' profile is created and saved, so the list is
        // never empty after this point.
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
        // Runs after the saved profiles are in the list, so folders whose names match a saved
        // build are skipped.
        discoverModFolderBuilds();
        // Nothing is selected after loading, which the home panel shows as vanilla mode.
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
        // Returns without doing anything when gameDir/mods does not exist; a failure while listing
        // it is also ignored.
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) return;

        // Names are compared exactly and case-sensitively, so a folder 'coolpack' and a build
        // 'CoolPack' count as different.
        Set<String> existingNames = new HashSet<>();
        for (Profile p : builds) existingNames.add(p.getName());

        try (Stream<Path> subFolders = Files.list(modsDir)) {
            for (Path folder : subFolders.filter(Files::isDirectory).collect(Collectors.toList())) {
                String folderName = folder.getFileName().toString();

                // skip if a build with this name already exists
                if (existingNames.contains(folderName)) continue;

                // Flattening runs before the jar check, so a folder whose jars sit only in a
                // nested mods/ subfolder still becomes a build.
                flattenNestedModsFolderIfPresent(folder);

                // check for mods directly in folder
                boolean hasMods;
                try (Stream<Path> items = Files.list(folder)) {
                    // Only the folder's direct entries are checked, and only by the '.jar' suffix,
                    // which is case-sensitive here.
                    hasMods = items.anyMatch(p -> p.getFileName().toString().endsWith(".jar"));
                } catch (IOException e) {
                    // An unreadable folder is skipped; the others are still scanned.
                    continue;
                }
                if (!hasMods) continue;

                // The found build takes the first cached version, or '1.20.4' when the cache is
                // empty, and a loader guessed from the jar names. The third constructor argument
                // is an empty string.
                Profile modFolderBuild = new Profile(
                        folderName,
                        usernameField.getText(),
                        "",
                        versionListCache.isEmpty() ? "1.20.4" : versionListCache.get(0),
                        guessLoaderFromJarNames(folder)
                );
                // The icon text is the first one or two characters, upper-cased: 'Tech' gives 'TE'
                // and 'x' gives 'X'.
                modFolderBuild.setIconText(
                        folderName.substring(0, Math.min(2, folderName.length())).toUpperCase());
                modFolderBuild.setIconGradient(randomCardGradient());
                builds.add(modFolderBuild);
                existingNames.add(folderName);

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
        // Leaves the folder untouched when it already holds a jar directly, or when it cannot be
        // listed.
        boolean hasDirectJars;
        try (Stream<Path> items = Files.list(modFolder)) {
            hasDirectJars = items.anyMatch(p -> p.getFileName().toString().endsWith(".jar"));
        } catch (IOException e) {
            return;
        }
        if (hasDirectJars) return;

        Path nestedMods = modFolder.resolve("mods");
        if (!Files.isDirectory(nestedMods)) return;

        try (Stream<Path> nestedItems = Files.list(nestedMods)) {
            List<Path> nestedJars = nestedItems
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .collect(Collectors.toList());
            for (Path jar : nestedJars) {
                Path dest = modFolder.resolve(jar.getFileName());
                // Copies rather than moves, so the nested originals stay in place. A name already
                // present at the top level is skipped, and COPY_ATTRIBUTES keeps file attributes
                // such as timestamps.
                if (!Files.exists(dest)) {
                    Files.copy(jar, dest,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            log("[BUILDS] Не удалось перенести моды из вложенной папки \"" + modFolder.getFileName() + "/mods\": " + e.getMessage());
        }
    }

    /**
     * Makes a rough guess of which mod loader is needed by looking at JAR
     * names inside the folder. Eg.: "*fabric*.jar" means Fabric, "*forge*.jar"
     * means Forge, etc. Falls back to "vanilla" if nothing is found.
     */
    private String guessLoaderFromJarNames(Path modFolder) {
        // Only lower-cased file names are inspected, not jar contents. A folder that cannot be
        // listed counts as vanilla.
        try (Stream<Path> files = Files.list(modFolder)) {
            List<String> names = files
                    .map(p -> p.getFileName().toString().toLowerCase())
                    .filter(n -> n.endsWith(".jar"))
                    .collect(Collectors.toList());
            // Order matters: 'neoforge' contains 'forge', so it is tested first. A folder with
            // both 'fabric' and 'forge' jars is reported as fabric.
            if (names.stream().anyMatch(n -> n.contains("neoforge"))) return "neoforge";
            if (names.stream().anyMatch(n -> n.contains("fabric")))   return "fabric";
            if (names.stream().anyMatch(n -> n.contains("forge")))    return "forge";
        } catch (IOException ignored) {}
        return "vanilla";
    }

    // INITIALIZATION - HOME SCREEN
    // ==========================================
    private void initHomeScreen() {
        // Consume all scroll events on the home screen
        screenHome.addEventFilter(ScrollEvent.SCROLL, ScrollEvent::consume);

        // Fill version combo with the cached list; replaced with the
        // up-to-date list by refreshVersionListCache().
        homeVanillaVersionCombo.setItems(
                FXCollections.observableArrayList(versionListCache));
        // Register for future refreshes
        versionCombosToRefresh.add(homeVanillaVersionCombo);

        // The 'Forge + OptiFine' entry is a display-only variant: mapDisplayLoaderToInternal turns
        // it into 'forge', and onLaunch sets optifine mode for it.
        homeVanillaLoaderCombo.setItems(
                FXCollections.observableArrayList(
                        "Vanilla", "Forge", "Forge + OptiFine", "Fabric", "NeoForge", "Quilt"));
    }

    // INITIALIZATION - BUILDS SCREEN
    // ==========================================
    private void initBuildsScreen() {
        // renderBuildsGrid compares the selected item with these exact strings. Any other value,
        // including null, sorts by recency.
        buildsSortCombo.setItems(FXCollections.observableArrayList(
                "Недавние", "По алфавиту", "Больше всего модов", "Меньше всего модов"));
        buildsSortCombo.getSelectionModel().selectFirst();

        // The filter compares with equalsIgnoreCase against getModLoader. 'Vanilla' therefore
        // matches a stored 'vanilla', but not a build whose loader is null or blank.
        buildsLoaderFilterCombo.setItems(FXCollections.observableArrayList(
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
    private Node buildCardNode(Profile p, boolean selected) {
        // Cards from this overload have no like or edit buttons. Only the builds screen passes
        // true for them.
        return buildCardNode(p, selected, false);
    }

    /**
     * Builds one clickable card. Clicking it selects the build and switches to the home screen
     * through onBuildCardClicked.
     */
    private Node buildCardNode(Profile build, boolean selected, boolean showLikeButton) {
        VBox card = new VBox(4);
        card.getStyleClass().add("build-card");
        if (selected) card.getStyleClass().add("selected");
        card.setPrefWidth(180);

        StackPane iconContainer = new StackPane();
        iconContainer.getStyleClass().add("build-icon-sm");
        // Without icon text, the card falls back to the first two characters of the name
        // upper-cased, or the whole name when it is shorter.
        String iconText = build.getIconText() != null ? build.getIconText() : (build.getName().length() >= 2 ? build.getName().substring(0, 2).toUpperCase() : build.getName().toUpperCase());
        Label iconLabel = new Label(iconText);
        iconLabel.getStyleClass().add("build-icon-label");
        iconContainer.getChildren().add(iconLabel);
        String gradient = build.getIconGradient() != null ? build.getIconGradient() : "#4b5563,#1f2937";
        String[] colors = gradient.split(",");
        // A gradient string that does not split into exactly two parts leaves the icon with its
        // stylesheet background.
        if (colors.length == 2) iconContainer.setStyle("-fx-background-color: linear-gradient(to bottom right, " + colors[0].trim() + ", " + colors[1].trim() + ");");

        Label nameLabel = new Label(build.getName());
        nameLabel.getStyleClass().add("build-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        HBox titleRow = new HBox(4, nameLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // The vanilla entry never gets like or edit buttons, since it is not a stored build.
        if (showLikeButton && !build.isVanillaEntry()) {
            Button likeBtn = new Button();
            likeBtn.getStyleClass().add("build-like-btn");
            FontIcon likeIcon = new FontIcon("fth-heart");
            likeIcon.getStyleClass().add(build.isLiked() ? "build-like-icon-active" : "build-like-icon");
            likeBtn.setGraphic(likeIcon);
            // Both button handlers consume the mouse event, so the click does not bubble up to the
            // card and select the build.
            likeBtn.setOnMouseClicked(e -> onBuildLikeClicked(build, e));
            titleRow.getChildren().add(likeBtn);

            Button editBtn = new Button();
            editBtn.getStyleClass().add("build-like-btn");
            FontIcon editIcon = new FontIcon("fth-edit-2");
            editIcon.getStyleClass().add("build-like-icon");
            editBtn.setGraphic(editIcon);
            editBtn.setOnMouseClicked(e -> onBuildCardEditClicked(build, e));

            titleRow.getChildren().add(editBtn);
        }

        // A null or blank loader, or 'vanilla' in any case, is shown as 'Vanilla'; any other value
        // is shown as stored.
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
            onBuildCardClicked(build, e);
        });

        return card;
    }

    /**
     * Rendered as the last tile of the builds grid. It opens the build modal in create mode.
     */
    private Node addBuildCardNode() {
        Button addButton = new Button("+ Новая сборка");
        addButton.getStyleClass().add("add-build-card");
        addButton.setMaxWidth(Double.MAX_VALUE);
        addButton.setPrefWidth(180);
        addButton.setOnAction(e -> onAddBuildClicked(e));
        return addButton;
    }

    /**
     * A new vanilla Profile is built on each render. Clicking its card makes that transient
     * profile selectedBuild, which counts as vanilla mode because isVanillaEntry is true.
     */
    private void renderHomeBuildGrid() {
        homeVanillaCardHolder.getChildren().clear();
        Profile vanillaCard = new Profile();
        vanillaCard.setName(VANILLA_LABEL);
        vanillaCard.setVanillaEntry(true);
        // The vanilla card is highlighted whenever no real build is selected.
        Node vanillaNode = buildCardNode(vanillaCard, selectedBuild == null || selectedBuild.isVanillaEntry());
        homeVanillaCardHolder.getChildren().add(vanillaNode);
        homeBuildGrid.getChildren().clear();
        // Only liked builds reach the home grid. The highlighted card is found by reference
        // equality with selectedBuild.
        builds.stream()
                .filter(Profile::isLiked)
                .sorted(Comparator.comparingLong(Profile::getDaysSinceLastLaunch))
                .toList()
                .forEach(build -> homeBuildGrid.getChildren().add(buildCardNode(build, build == selectedBuild)));
    }

    private void renderBuildsGrid() {
        allBuildsGrid.getChildren().clear();
        // Works on a copy, so filtering and sorting never reorder the shared builds list.
        List<Profile> visible = new ArrayList<>(builds);

        String selectedLoader = buildsLoaderFilterCombo.getSelectionModel().getSelectedItem();
        if (selectedLoader != null && !"Все загрузчики".equals(selectedLoader)) {
            visible.removeIf(b -> !selectedLoader.equalsIgnoreCase(b.getModLoader()));
        }

        String sort = buildsSortCombo.getSelectionModel().getSelectedItem();
        if ("По алфавиту".equals(sort)) {
            visible.sort(Comparator.comparing(Profile::getName, String.CASE_INSENSITIVE_ORDER));
        } else if ("Больше всего модов".equals(sort)) {
            // Sorts by the number of installed mods, highest first.
            visible.sort(Comparator.comparingInt((Profile b) -> modrinthService.listInstalledMods(b.getName()).size()).reversed());
        } else if ("Меньше всего модов".equals(sort)) {
            // The mod count comes from modrinthService.listInstalledMods for each build name and
            // is computed inside the comparator.
            visible.sort(Comparator.comparingInt((Profile b) -> modrinthService.listInstalledMods(b.getName()).size()));
        } else {
            // The default sort and 'Недавние' both order by getDaysSinceLastLaunch, smallest
            // first.
            visible.sort(Comparator.comparingLong(Profile::getDaysSinceLastLaunch));
        }

        for (Profile build : visible) {
            allBuildsGrid.getChildren().add(buildCardNode(build, false, true));
        }
        allBuildsGrid.getChildren().add(addBuildCardNode());

        // Visibility and managed state are set together, so the label takes no space when hidden.
        buildsEmptyStateLabel.setVisible(visible.isEmpty());
        buildsEmptyStateLabel.setManaged(visible.isEmpty());
    }

    private void renderCurrentBuildPanel() {
        // Must run on the FX thread, since it reads selectedBuild and the home combos and writes
        // labels directly.
        boolean vanillaMode = selectedBuild == null || selectedBuild.isVanillaEntry();

        selectedName.setText(vanillaMode ? VANILLA_LABEL : selectedBuild.getName());
        selectedSub.setText(vanillaMode
                ? "Без загрузки модов"
                : selectedBuild.getTotalPlaytimeHours() + " ч наиграно");

        // Vanilla mode always shows 'MC'. A build without icon text shows up to two upper-cased
        // characters of its name.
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
            // Programmatic selection fires the combos' action handlers, so the flag keeps them
            // from saving these restored values back to config.
            restoringVanillaCombos = true;
            try {
                // Only an empty selection is filled, so the user's current choice survives
                // re-renders.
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
        // In vanilla mode the tint follows the combo selection, which may be null before any item
        // is chosen.
        updatePlayButtonTint(vanillaMode
                ? homeVanillaVersionCombo.getSelectionModel().getSelectedItem()
                : selectedBuild.getVersionId());
    }

    /**
     * Removing first keeps the style class from piling up across calls. For example, '1.20.1'
     * parses to [1, 20, 1], which is greater than [1, 12, 2], so the class is added; '1.12.2' and
     * '1.8.9' leave it off.
     */
    private void updatePlayButtonTint(String versionId) {
        playButton.getStyleClass().remove("play-btn-year");
        if (versionId != null && compareVersionParts(parseVersionParts(versionId), WHITE_SPLASH_CUTOFF) > 0) {
            playButton.getStyleClass().add("play-btn-year");
        }
    }

    /**
     * Splits on dots and hyphens and stops at the first non-numeric part. '1.20.1-pre1' gives [1,
     * 20, 1], while '24w14a' gives an empty array because its first part is not a number.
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
     * Missing parts count as zero. [1, 13] against [1, 12, 2] returns positive at index 1, and an
     * empty array compares below any version with a positive part.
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
        // Writes only real user changes: restore passes, null selections and unchanged values are
        // skipped.
        if (!restoringVanillaCombos && selected != null && !selected.equals(config.getLastSelectedVersion())) {
            config.setLastSelectedVersion(selected);
            try {
                configService.saveConfig(config);
            } catch (Exception e) {
            }
        }
        // Runs even during restoration, so the tint always tracks the visible selection.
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
        // gameStarting is cleared by finishLaunchAttempt or after the launch call in launchGame
        // returns, so a second click during preparation only logs a notice.
        if (gameStarting) {
            log("[LAUNCH] Запуск уже готовится - одну секунду.");
            return;
        }

        boolean vanillaMode = selectedBuild == null || selectedBuild.isVanillaEntry();
        String version = vanillaMode
                ? homeVanillaVersionCombo.getSelectionModel().getSelectedItem()
                : selectedBuild.getVersionId();
        // Vanilla mode takes the loader from the combo and a build uses its stored loader; both go
        // through the same display-to-internal mapping.
        String loader = vanillaMode
                ? mapDisplayLoaderToInternal(homeVanillaLoaderCombo.getSelectionModel().getSelectedItem())
                : mapDisplayLoaderToInternal(selectedBuild.getModLoader());
        // OptiFine mode exists only in vanilla mode and only for the 'Forge + OptiFine' entry,
        // compared ignoring case.
        boolean optifine = vanillaMode && "forge + optifine".equalsIgnoreCase(homeVanillaLoaderCombo.getSelectionModel().getSelectedItem());

        // A missing version aborts before any control is locked, so nothing needs to be restored.
        if (version == null || version.isBlank()) {
            log("[ERROR] Выберите версию перед запуском.");
            return;
        }

        // From here on the controls stay locked until finishLaunchAttempt or the success block in
        // launchGame re-enables them.
        gameStarting = true;
        stoppedByUser = false;
        playButton.setDisable(true);
        homeVanillaVersionCombo.setDisable(true);
        homeVanillaLoaderCombo.setDisable(true);
        playHint.setVisible(false);
        playHint.setManaged(false);
        // A negative value puts the progress bar into indeterminate mode.
        setHomeProgress(-1, "Подготовка...");

        // A version that is not fully installed is downloaded first; downloadAndLaunch then
        // continues into launchGame.
        boolean needsDownload = !versionDownloadService.isVersionFullyInstalled(version);
        if (needsDownload) {
            downloadAndLaunch(version, loader, optifine);
        } else {
            launchGame(version, loader, optifine);
        }
    }

    /**
     * Maps UI labels to the loader ids the services use, ignoring case. 'NeoForge' gives
     * 'neoforge' and 'Quilt' gives 'fabric'. Null or any unlisted label, including 'Vanilla',
     * gives 'vanilla'.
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
     * Any failure, and any loader other than forge, neoforge, fabric or optifine, yields an empty
     * list, so callers only have to handle emptiness.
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
     * Takes whatever element the service lists first. It returns null when the list is empty or
     * the fetch failed.
     */
    private String resolveLatestLoaderVersion(String mcVersion, String internalLoader) {
        List<String> versions = fetchLoaderVersions(mcVersion, internalLoader);
        return versions.isEmpty() ? null : versions.get(0);
    }

    /**
     * Runs the download on the executor. On success it hands the launch back to the FX thread. On
     * failure it logs, updates the status and releases the launch lock.
     */
    private void downloadAndLaunch(String version, String loader, boolean optifine) {
        log("[DOWNLOAD] Загрузка Minecraft " + version);
        setHomeProgress(0, "Начинается загрузка...");
        executor.submit(() -> {
            try {
                // The stage callback runs on the worker thread. log and updateLaunchStage both
                // post their widget work through Platform.runLater.
                versionDownloadService.downloadVersion(version, stage -> {
                    Platform.runLater(() -> log("[DOWNLOAD] " + stage));
                    updateLaunchStage(stage);
                });
                // Java is chosen after the game files are downloaded. It is handed to the game
                // launch service only if one was found.
                String javaExec = selectJavaForVersion(version);
                Platform.runLater(() -> {
                    log("[DOWNLOAD] Загрузка завершена!");
                    if (javaExec != null) gameLaunchService.overrideJavaPath(javaExec);
                    // launchGame writes homeStatusLabel directly, so it is called from inside
                    // runLater here.
                    launchGame(version, loader, optifine);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    log("[ERROR] Загрузка не удалась: " + e.getMessage());
                    homeStatusLabel.setText("Загрузка не удалась");
                });
                // finishLaunchAttempt posts its own UI updates, so it is called straight from the
                // worker.
                finishLaunchAttempt();
            }
        });
    }

    /**
     * Must be called on the FX thread, because it sets homeStatusLabel before submitting. The
     * worker then chooses Java, installs the loader if needed, builds the profile and starts the
     * game.
     */
    private void launchGame(String version, String loader, boolean optifineMode) {
        log("[LAUNCH] Запуск Minecraft " + version);
        homeStatusLabel.setText("Запуск игры...");
        executor.submit(() -> {
            try {
                // Выбираем Java и регистрируем её в обоих сервисах:
                // для запуска игры и для установки загрузчика.
                String javaPath = selectJavaForVersion(version);
                if (javaPath != null) {
                    log("[LAUNCH] Используется Java: " + javaPath);
                    // Both services get the same Java, so the loader installer and the game run on
                    // one version.
                    gameLaunchService.overrideJavaPath(javaPath);
                    modLoaderService.overrideJavaPath(javaPath);
                }

                // Версия загрузчика берётся из выбранной сборки, иначе подбирается
                // последняя доступная; загрузчик устанавливается, если его ещё нет.
                String loaderVersion = null;
                if (loader != null && !"vanilla".equals(loader)) {
                    // Each loader id maps to its ModLoaderService.Loader value; any other id falls
                    // back to VANILLA.
                    var effectiveLoader = switch (loader) {
                        case "forge" -> ModLoaderService.Loader.FORGE;
                        case "fabric" -> ModLoaderService.Loader.FABRIC;
                        case "neoforge" -> ModLoaderService.Loader.NEOFORGE;
                        case "optifine" -> ModLoaderService.Loader.OPTIFINE;
                        default -> ModLoaderService.Loader.VANILLA;
                    };
                    // A real build's saved loader version wins. Vanilla mode, or a build with none
                    // saved, asks for the first listed version instead.
                    loaderVersion = (selectedBuild != null && !selectedBuild.isVanillaEntry())
                            ? selectedBuild.getModLoaderVersion() : null;
                    if (loaderVersion == null || loaderVersion.isBlank()) {
                        log("[LOADER] Определяем последнюю версию " + loader + " для MC " + version + "...");
                        loaderVersion = resolveLatestLoaderVersion(version, loader);
                    }
                    // With no loader version found the game still starts, with loaderVersion left
                    // null.
                    if (loaderVersion == null) {
                        log("[ERROR] Не удалось найти сборку " + loader + " для MC " + version
                                + " - загрузчик не установлен, игра запустится в vanilla-режиме.");
                    } else if ("net.minecraft.client.main.Main".equals(
                            modLoaderService.resolveMainClass(version, loader, loaderVersion))) {
                        // Главный класс vanilla означает, что загрузчик ещё не установлен.
                        final String lv = loaderVersion;
                        // A vanilla main class means the loader is not installed yet.
                        // installLoader then blocks this worker until installation ends, posting
                        // each output line to the console.
                        Platform.runLater(() -> homeStatusLabel.setText("Установка " + loader + " " + lv + "..."));
                        log("[LOADER] Установка " + loader + " " + loaderVersion + " для MC " + version + "...");
                        modLoaderService.installLoader(version, effectiveLoader, loaderVersion, line -> Platform.runLater(() -> log(line)));
                        log("[LOADER] " + loader + " установлен.");
                    }
                }

                // В режиме Forge+OptiFine OptiFine кладётся в mods/ как обычный мод для Forge.
                if (optifineMode && "forge".equals(loader)) {
                    // Runs only when the mapped loader is 'forge', which is what the 'Forge +
                    // OptiFine' entry maps to.
                    installOptifineAsForgeMod(version);
                }

                // For a real build this writes version, loader and loader version back into
                // selectedBuild itself. Vanilla mode gets a new throwaway profile.
                Profile profile = vanillaOrRealProfile(version, loader, loaderVersion);

                if (optifineMode) {
                    // This name equals the mods folder that installOptifineAsForgeMod fills.
                    profile.setName("Без модов и сборок [Forge+OptiFine]");
                }

                // Онлайн-режим, если вход выполнен и офлайн-режим в настройках выключен;
                // иначе запуск в офлайн-режиме с именем из поля ввода.
                boolean offlineMode = config.isOfflineMode();
                // Online mode needs every condition: offline mode off, a signed-in account and a
                // known account name. If any one is missing, the game starts offline with the
                // username field's text.
                if (!offlineMode && authService != null && authService.isLoggedIn() && authService.getUsername() != null) {
                    profile.setOnlineMode(true);
                    profile.setUsername(authService.getUsername());
                    profile.setUuid(authService.getUuid());
                    log("[LAUNCH] Онлайн-режим: вход выполнен как " + authService.getUsername());
                } else {
                    profile.setOnlineMode(false);
                    profile.setUsername(usernameField.getText());
                    log(offlineMode
                            ? "[LAUNCH] Офлайн-режим включён в настройках — запуск без сети."
                            : "[LAUNCH] Не выполнен вход - запуск в оффлайн-режиме.");
                }

                // Keeps the tail of the game's output for the crash check after exit. It is locked
                // because the output and exit callbacks may run on different threads.
                StringBuilder recentLog = new StringBuilder();
                gameLaunchService.launchGame(profile, version, line -> {
                    Platform.runLater(() -> log(line));
                    // Only lines tagged [LAUNCH] or [NATIVES] move the home progress label.
                    if (line.startsWith("[LAUNCH]") || line.startsWith("[NATIVES]")) {
                        updateLaunchStage(line);
                    }
                    // Буфер хранит только самый свежий вывод — по нему проверим, не вызван ли
                    // краш конфликтом модов.
                    synchronized (recentLog) {
                        recentLog.append(line).append('\n');
                        // Trims from the front: at 300010 characters the first 10 are dropped,
                        // leaving the newest MAX_LAUNCH_BUFFER_CHARS.
                        if (recentLog.length() > MAX_LAUNCH_BUFFER_CHARS) recentLog.delete(0, recentLog.length() - MAX_LAUNCH_BUFFER_CHARS);
                    }
                }, code -> {
                    // Exit callback: it releases the launch state, brings the launcher window back
                    // when closeLauncherOnLaunch is set, and may run the mod-conflict check.
                    finishLaunchAttempt();
                    if (config.isCloseLauncherOnLaunch()) {
                        Platform.runLater(() -> primaryStage.show());
                    }
                    // A non-zero exit code after a user stop is not treated as a crash, so no
                    // conflict report is made.
                    if (code != 0 && !stoppedByUser) {
                        log("[LAUNCH] Игра завершилась с кодом " + code);
                        String logForAnalysis;
                        synchronized (recentLog) { logForAnalysis = recentLog.toString(); }
                        reportModConflictIfAny(logForAnalysis);
                    }
                    stoppedByUser = false;
                    // Compares references. A vanilla launch used a throwaway profile, so no
                    // timestamp is saved. If the user has selected another build since, the
                    // timestamp is not recorded either.
                    if (profile != selectedBuild) return;
                    selectedBuild.setLastLaunchedAt(System.currentTimeMillis());
                    try {
                        profileService.saveProfile(selectedBuild);
                    } catch (IOException ignored) {
                    }
                });
                // The launch lock covers preparation only and is released once the service call
                // has returned.
                gameStarting = false;
                // Posted before the block below, so its blank status does not overwrite "Игра запущена".
                setHomeProgress(0.0, "");
                // Success path: it re-enables the play controls and the stop button, and hides the
                // window when closeLauncherOnLaunch is set.
                Platform.runLater(() -> {
                    homeStatusLabel.setText("Игра запущена");
                    log("[LAUNCH] Игра успешно запущена");
                    playButton.setDisable(false);
                    homeVanillaVersionCombo.setDisable(false);
                    homeVanillaLoaderCombo.setDisable(false);
                    playHint.setVisible(true);
                    playHint.setManaged(true);
                    stopButton.setDisable(false);

                    if (config.isCloseLauncherOnLaunch()) {
                        primaryStage.hide();
                    }
                });
            } catch (Exception e) {
                // Any exception from Java selection, loader install or the launch itself lands
                // here and releases the lock.
                Platform.runLater(() -> {
                    log("[ERROR] Запуск не удался: " + e.getMessage());
                    homeStatusLabel.setText("Запуск не удался");
                });
                finishLaunchAttempt();
            }
        });
    }

    /**
     * Подготавливает OptiFine JAR в папке модов пресета Forge+OptiFine при запуске Minecraft+Forge.
     * Если для выбранной версии Minecraft нет совместимой сборки (или джар не
     * скачивается) - пропускает установку и выводит в лог, чтобы пользователь
     * понимал, почему эффекта нет.
     */
    private void installOptifineAsForgeMod(String mcVersion) {
        // Returns early, without touching the mods folder, when no OptiFine version is listed for
        // this Minecraft version.
        String optifineVersion = resolveLatestLoaderVersion(mcVersion, "optifine");
        if (optifineVersion == null) {
            log("[OPTIFINE] Нет сборки OptiFine для MC " + mcVersion + " - запуск только с Forge.");
            return;
        }
        try {
            Platform.runLater(() -> homeStatusLabel.setText("Установка OptiFine " + optifineVersion + "..."));
            Path jar = modLoaderService.downloadOptiFineJarForForge(mcVersion, optifineVersion,
                    line -> Platform.runLater(() -> log(line)));
            // This folder name must stay equal to the profile name launchGame assigns in OptiFine
            // mode.
            Path modsPresetDir = gameDir.resolve("mods").resolve("Без модов и сборок [Forge+OptiFine]");
            Files.createDirectories(modsPresetDir);
            // Убираем старые файлы OptiFine, чтобы в папке осталась только
            // скачанная сейчас версия.
            try (var stream = Files.list(modsPresetDir)) {
                // Deletes every file whose lower-cased name starts with 'optifine', so only the
                // jar copied next remains.
                for (Path old : stream.filter(p -> p.getFileName().toString()
                        .toLowerCase().startsWith("optifine")).toList()) {
                    Files.deleteIfExists(old);
                }
            }
            // REPLACE_EXISTING overwrites a jar of the same name left over from an earlier run.
            Files.copy(jar, modsPresetDir.resolve(jar.getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
            log("[OPTIFINE] " + optifineVersion + " готов как мод для Forge.");
        } catch (Exception e) {
            log("[OPTIFINE] Не удалось подготовить OptiFine: " + e.getMessage()
                    + " - запуск только с Forge.");
        }
    }

    /**
     * Changes selectedBuild when a real build is selected, so its saved version and loader follow
     * what was launched. The vanilla profile takes its memory limits from config instead.
     */
    private Profile vanillaOrRealProfile(String versionId, String loader, String loaderVersion) {
        if (selectedBuild != null && !selectedBuild.isVanillaEntry()) {
            selectedBuild.setVersionId(versionId);
            selectedBuild.setModLoader(loader);
            selectedBuild.setModLoaderVersion(loaderVersion);
            return selectedBuild;
        }

        Profile virtual = new Profile();
        virtual.setName(VANILLA_LABEL);
        virtual.setVersionId(versionId);
        virtual.setModLoader(loader);
        virtual.setModLoaderVersion(loaderVersion);
        virtual.setMinMemoryMb(config.getMinMemoryMb());
        virtual.setMaxMemoryMb(config.getMaxMemoryMb());
        return virtual;
    }

    /**
     * Callable from any thread: the flag is cleared at once and the widget updates are posted to
     * the FX thread.
     */
    private void finishLaunchAttempt() {
        gameStarting = false;
        Platform.runLater(() -> {
            playButton.setDisable(false);
            homeVanillaVersionCombo.setDisable(false);
            homeVanillaLoaderCombo.setDisable(false);
            playHint.setVisible(true);
            playHint.setManaged(true);
            // The stop button is enabled only while gameLaunchService reports a running game.
            stopButton.setDisable(!gameLaunchService.isGameRunning());
            setHomeProgress(0.0, "");
        });
    }

    /**
     * После неудачного запуска проверяет лог на признаки конфликта модов
     * и выводит предложенные ModConflictAnalyzer решения в лог и уведомление.
     */
    private void reportModConflictIfAny(String logText) {
        // Skips analysis unless the log looks like a mod conflict, and stays silent when no
        // suggestion is found.
        if (!ModConflictAnalyzer.looksLikeModConflict(logText)) return;
        List<ModConflictAnalyzer.Suggestion> suggestions = ModConflictAnalyzer.analyze(logText);
        if (suggestions.isEmpty()) return;

        Platform.runLater(() -> {
            log("[CONFLICT] Обнаружен конфликт модов. Возможные решения:");
            for (ModConflictAnalyzer.Suggestion s : suggestions) {
                // The switch has no default, so it must list every ModConflictAnalyzer action. An
                // action added without a case here stops compilation.
                String action = switch (s.action) {
                    case REPLACE -> "Заменить";
                    case INSTALL -> "Установить";
                    case REMOVE -> "Удалить";
                };
                // A version prefix such as '1.4' is printed as '(версия 1.4.x)'; without one the
                // bracket is left out.
                log("[CONFLICT]   " + action + " \"" + s.modTitle + "\""
                        + (s.versionPrefix != null ? " (версия " + s.versionPrefix + ".x)" : "")
                        + " — " + s.detail);
            }
            showToast("Обнаружен конфликт модов — подробности в консоли (Настройки)", "error");
        });
    }

    @FXML
    private void onStopGame() {
        // With no running game, this only resets the launch controls.
        if (!gameLaunchService.isGameRunning()) {
            finishLaunchAttempt();
            return;
        }
        log("[LAUNCH] Остановка игры...");
        homeStatusLabel.setText("Остановка игры...");
        // Set before the stop is submitted, so the exit callback sees it and skips the crash
        // report.
        stoppedByUser = true;
        stopButton.setDisable(true);
        // The stop call is handed to the executor, off the FX thread.
        executor.submit(gameLaunchService::stopGame);
    }

    /**
     * Callable from any thread. value < 0 shows an indeterminate bar. Exactly 0 with a blank
     * message hides the bar. Anything else, including 0 with text, shows that fraction, for
     * example 0.8 while Java downloads.
     */
    private void setHomeProgress(double value, String message) {
        Platform.runLater(() -> {
            homeStatusLabel.setText(message);
            if (value < 0) {
                launchProgressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                launchProgressBar.setVisible(true);
                launchProgressBar.setManaged(true);
            } else if (value == 0.0 && (message == null || message.isBlank())) {
                launchProgressBar.setVisible(false);
                launchProgressBar.setManaged(false);
            } else {
                launchProgressBar.setProgress(value);
                launchProgressBar.setVisible(true);
                launchProgressBar.setManaged(true);
            }
        });
    }

    /**
     * Strips a leading tag of capital Latin letters. '[DOWNLOAD] ресурсы 150 / 600' shows 'ресурсы
     * 150 / 600' at 0.25. Lines without that count, or with a total of 0, show an indeterminate
     * bar.
     */
    private void updateLaunchStage(String line) {
        String msg = line == null ? "" : line.trim();
        String clean = msg.replaceFirst("^\\[[A-Z]+\\]\\s*", "");
        double progress = -1;
        Matcher m = Pattern.compile("ресурсы\\s+(\\d+)\\s*/\\s*(\\d+)").matcher(msg);
        if (m.find()) {
            double total = Double.parseDouble(m.group(2));
            if (total > 0) progress = Double.parseDouble(m.group(1)) / total;
        }
        setHomeProgress(progress, clean);
    }

    /**
     * Подбирает Java для версии Minecraft: вычисляет диапазон совместимых версий,
     * затем по цепочке версий ищет автоматически загруженную, системную или
     * совместимую Java, а если её нет — пытается скачать.
     */
    private String selectJavaForVersion(String versionId) throws Exception {
        // getJavaVersionRange supplies [min, max], and the lower bound is raised to the version's
        // own required major. For example, a range of [17, Integer.MAX_VALUE] with a required 21
        // gives minJava 21 and no upper bound.
        int[] bounds = javaDownloadService.getJavaVersionRange(versionId);
        int minJava = Math.max(bounds[0], versionDownloadService.getRequiredJavaMajorVersion(versionId));
        int maxJava = bounds[1];

        // A minimum of 0 or less means no requirement is known. Returning null leaves the services
        // on their current Java.
        if (minJava <= 0) {
            return null;
        }
        // Integer.MAX_VALUE as the upper bound means no limit: 17 with no limit reads '17+', and 8
        // to 8 reads '8-8'.
        String requirement = maxJava >= Integer.MAX_VALUE
                ? minJava + "+"
                : minJava + "-" + maxJava;
        log("[JAVA] " + versionId + " требует Java " + requirement);

        int[] toTry = buildFallbackChain(minJava, maxJava);
        String lastError = "";
        // For each major in order, it tries a previously downloaded Java, then a system Java of
        // exactly that version, then any system Java between it and maxJava, then a download. The
        // first one found is returned.
        for (int major : toTry) {
            log("[JAVA] Пробуем версию " + major + "...");

            Path localPath = javaDownloadService.getJavaExecutable(major);
            if (localPath != null) {
                log("[JAVA] Найдена автоматически загруженная Java " + major);
                return localPath.toString();
            }

            String systemJava = javaVersionDetector.getJavaForExactVersion(major);
            if (systemJava != null) {
                log("[JAVA] Найдена системная Java " + major + ": " + systemJava);
                return systemJava;
            }

            String compatibleSystemJava = javaVersionDetector.findBestJava(major, maxJava);
            if (compatibleSystemJava != null) {
                log("[JAVA] Используется совместимая Java " + javaVersionDetector.getMajorVersion(compatibleSystemJava)
                        + ": " + compatibleSystemJava);
                return compatibleSystemJava;
            }

            try {
                // Shows the Java download on the home progress bar at 0.8.
                setHomeProgress(0.8, "Загрузка Java " + major + "...");
                String downloaded = javaDownloadService.downloadAndInstallJava(major,
                        msg -> Platform.runLater(() -> log(msg)));
                log("[JAVA] Установлена Java " + major + ": " + downloaded);
                return downloaded;
            } catch (Exception e) {
                // A failed download moves on to the next major. Only the last error message is
                // kept for the final exception.
                lastError = e.getMessage();
                log("[JAVA] Не удалось загрузить Java " + major + ": " + lastError);
            }
        }

        // Reached only when every candidate failed. The message lists the versions tried and the
        // last error.
        throw new Exception("Нет доступной Java для " + versionId
                + " (требуется " + requirement + ").\n"
                + "Пробовали: " + Arrays.toString(toTry) + "\n"
                + "Последняя ошибка: " + lastError + "\n"
                + "Установите вручную: https://adoptium.net/ или https://bell-sw.com/");
    }

    /**
     * Строит порядок попыток подбора Java: сначала минимальная требуемая версия,
     * затем версии из списка 25, 21, 17, 11, 8, попадающие в допустимый диапазон;
     * если таких нет и верхняя граница задана — добавляется сама верхняя граница.
     */
    private int[] buildFallbackChain(int minRequired, int effectiveMax) {
        // Examples: min 17 with no limit gives [17, 25, 21]. min 8 with no limit gives [8, 25, 21,
        // 17, 11]. min 18 up to 20 gives [18, 20], because no preferred version fits and the upper
        // bound is added.
        int[] preference = {25, 21, 17, 11, 8};
        List<Integer> chain = new ArrayList<>();
        chain.add(minRequired);
        for (int v : preference) {
            if (v != minRequired && v >= minRequired && v <= effectiveMax) {
                chain.add(v);
            }
        }
        if (chain.size() == 1 && effectiveMax < Integer.MAX_VALUE && effectiveMax != minRequired) {
            chain.add(effectiveMax);
        }
        int[] result = new int[chain.size()];
        for (int i = 0; i < chain.size(); i++) result[i] = chain.get(i);
        return result;
    }


    // ───────────────────────────────────────────────────────────────────────
    private void initModsScreen() {
        // Changing the type only updates activeContentType through onContentTypeChanged. The
        // search is not rerun until the user searches again.
        modsContentTypeCombo.setItems(FXCollections.observableArrayList(
                "Моды", "Шейдеры", "Ресурспаки", "Датапаки", "Модпаки"));
        modsContentTypeCombo.getSelectionModel().selectFirst();
        modsContentTypeCombo.getSelectionModel().selectedItemProperty()
                .addListener((obj, old, val) -> onContentTypeChanged(obj, old, val));

        // This version filter has its own fixed list and is not refreshed from versionListCache.
        modsVersionFilterCombo.setItems(FXCollections.observableArrayList(
                "Любая версия", "1.21.1", "1.20.1", "1.19.4",
                "1.16.5", "1.12.2", "1.8.9", "1.7.10"));
        modsVersionFilterCombo.getSelectionModel().selectFirst();

        modsLoaderFilterCombo.setItems(FXCollections.observableArrayList(
                "Любой загрузчик", "forge", "fabric", "neoforge", "quilt"));
        modsLoaderFilterCombo.getSelectionModel().selectFirst();

        // Enter searches at once. Typing restarts the 300 ms debounce, which then runs the same
        // search.
        modsSearchField.setOnAction(e -> onModsSearchAction(e));
        modsSearchField.textProperty().addListener((obj, old, val) -> onModsSearchTextChanged(obj, old, val));
    }

    @FXML private void onSearch() {
        // A null field counts as an empty query.
        String query = modsSearchField.getText() == null ? "" : modsSearchField.getText().trim();
        String versionSel = modsVersionFilterCombo.getSelectionModel().getSelectedItem();
        String version = (versionSel == null || "Любая версия".equals(versionSel)) ? null : versionSel;
        String loaderSel = modsLoaderFilterCombo.getSelectionModel().getSelectedItem();
        String loader = (loaderSel == null || "Любой загрузчик".equals(loaderSel)) ? null : loaderSel;
        // The content type is captured before submitting, so a later tab change does not alter
        // this request.
        String type = activeContentType;
        log("[SEARCH] Поиск " + type + ": " + query);
        executor.submit(() -> {
            try {
                // Asks for at most 50 results.
                List<ModInfo> results = modrinthService.search(query, version, loader, type, 50);
                // The results replace the previous list on the FX thread.
                Platform.runLater(() -> {
                    currentModResults.clear();
                    currentModResults.addAll(results);
                    renderModResults();
                    log("[SEARCH] Найдено " + results.size());
                });
            } catch (Exception e) {
                // A failed search leaves the old results on screen.
                log("[ERROR] " + e.getMessage());
            }
        });
    }

    private void renderModResults() {
        modsListPanel.getChildren().clear();
        for (ModInfo mod : currentModResults) {
            modsListPanel.getChildren().add(buildModRow(mod));
        }
    }

    /**
     * Builds one catalog row: a placeholder icon, the title, the description, an optional
     * version/loader badge and a '+' button that opens the target-build menu.
     */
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
                // Loader names are capitalised on the first letter only, so 'fabric' and 'quilt'
                // read 'Fabric, Quilt'; null or blank names are skipped.
                loadersRaw.append(Character.toUpperCase(l.charAt(0))).append(l.substring(1));
            }
        }
        // The badge is added only when there is something to show. getVersionRangeLabel must not
        // return null, since isBlank is called on it.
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
        addBtn.setOnAction(e -> onAddModClicked(mod, addBtn, e));

        row.getChildren().addAll(icon, info, addBtn);
        return row;
    }

    /**
     * Lists every non-vanilla build as a target. The separator appears only when at least one
     * build is listed, and the last item creates a new build.
     */
    private void showAddModTargetMenu(ModInfo mod, Button addBtn) {
        ContextMenu menu = new ContextMenu();
        for (Profile b : builds) {
            if (b.isVanillaEntry()) continue;
            MenuItem item = new MenuItem(b.getName());
            item.setOnAction(e -> onInstallModToBuildClicked(mod, b, addBtn, e));
            menu.getItems().add(item);
        }
        if (!menu.getItems().isEmpty()) menu.getItems().add(new SeparatorMenuItem());
        MenuItem newItem = new MenuItem("+ Новая сборка...");
        newItem.setOnAction(e -> onAddModToNewBuildClicked(mod, e));
        menu.getItems().add(newItem);
        menu.show(addBtn, Side.BOTTOM, 0, 0);
    }

    /**
     * addBtn may be null, as when a pending mod is installed into a newly created build. The
     * target version and loader are read from the build before the task is submitted.
     */
    private void installModIntoBuild(ModInfo mod, Profile b, Button addBtn) {
        if (addBtn != null) addBtn.setDisable(true);
        String targetGv = b.getVersionId();
        String targetLoader = b.getModLoader();

        executor.submit(() -> {
            try {
                // A null file URL means no version fits this Minecraft version and loader. The
                // button is re-enabled so another target can be picked.
                String fileUrl = modrinthService.resolveBestVersion(mod.getProjectId(), targetGv, targetLoader);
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
                    // After success the button shows '✓' and stays disabled.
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

    /**
     * Starts from an empty list. A failed load is logged and leaves no servers.
     */
    private void loadServers() {
        servers.clear();
        try {
            servers.addAll(serverService.loadAll());
        } catch (IOException e) {
            log("[SERVERS] Не удалось загрузить список серверов: " + e.getMessage());
        }
    }

    /**
     * Called on both the FX thread and executor threads in this class; a write failure is only
     * logged.
     */
    private void saveServers() {
        try {
            serverService.saveAll(servers);
        } catch (IOException e) {
            log("[SERVERS] Не удалось сохранить список серверов: " + e.getMessage());
        }
    }

    /**
     * Linear search by id. A null id, or an id not in the list, gives null.
     */
    private ServerEntry findServer(String id) {
        if (id == null) return null;
        for (ServerEntry s : servers) if (s.getId().equals(id)) return s;
        return null;
    }

    /**
     * Entries without network info are excluded.
     */
    private List<ServerEntry> hubs() {
        return servers.stream()
                .filter(s -> s.getNetwork() != null && s.getNetwork().isHub())
                .collect(Collectors.toList());
    }

    /**
     * hubId must be non-null, since equals is called on it.
     */
    private List<ServerEntry> satellitesOf(String hubId) {
        return servers.stream()
                .filter(s -> s.getNetwork() != null && s.getNetwork().isSatellite()
                        && hubId.equals(s.getNetwork().getHubId()))
                .collect(Collectors.toList());
    }

    /**
     * Creates a client on first use and reuses it afterwards for the same entry id.
     */
    private AgentClient agentClientFor(ServerEntry server) {
        return agentClients.computeIfAbsent(server.getId(),
                id -> new AgentClient(server.getHost(), server.getAgentPort(),
                        server.getAgentKey(), server.getAgentFingerprint()));
    }

    // ─── Servers panel ─────────────────────────────────────────────────────
    private void initServerScreens() {
        // The server version combo joins versionCombosToRefresh, so later version fetches update
        // it too.
        serverVanillaVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(serverVanillaVersionCombo);
        serverVanillaLoaderCombo.setItems(FXCollections.observableArrayList(
                "Vanilla", "Forge", "Fabric", "NeoForge", "Quilt"));

        // Restore the last selections without triggering a config save
        restoringVanillaCombos = true;
        // The flag keeps the selection handlers from saving these restored values back to config.
        try {
            String cachedVer = config.getLastSelectedServerVersion();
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
                serverVanillaLoaderCombo.getSelectionModel().selectFirst();
            }
        } finally {
            restoringVanillaCombos = false;
        }

        // Cells and the button cell show getName for each Profile, and nothing for an empty cell.
        serverBuildCombo.setCellFactory(lv -> buildProfileListCell(lv));
        serverBuildCombo.setButtonCell(serverBuildCombo.getCellFactory().call(null));
        // Only losing focus matters here: onTunnelAddressFocusChanged saves the address when the
        // field is left.
        tunnelAddressField.focusedProperty().addListener((obj, old, focused) ->
                onTunnelAddressFocusChanged(obj, old, focused));
    }

    /**
     * Перезаполняет комбо сборок на вкладке «Сервер»: первым идёт пункт
     * «Без модов и сборок», за ним все сборки.
     */
    private void refreshServerBuildCombo() {
        // The vanilla marker is a new Profile on each call, so the code identifies it by name, not
        // by reference.
        List<Profile> items = new ArrayList<>();
        Profile vanillaMarker = new Profile();
        vanillaMarker.setName(VANILLA_LABEL);
        vanillaMarker.setVanillaEntry(true);
        items.add(vanillaMarker);
        items.addAll(builds);
        serverBuildCombo.setItems(FXCollections.observableArrayList(items));
        // When the new item list leaves nothing selected, the vanilla marker at index 0 is chosen.
        if (serverBuildCombo.getSelectionModel().isEmpty() && !items.isEmpty()) {
            serverBuildCombo.getSelectionModel().selectFirst();
        }
        // Re-renders the chips and the start/stop state for whatever is now selected.
        onServerBuildSelected();
    }

    /**
     * Local servers are keyed by name in gameLaunchService. A build 'Tech' gives the key 'Tech',
     * and the vanilla marker gives VANILLA_LABEL. A saved local entry with the same name therefore
     * refers to the same running server.
     */
    private String quickPanelServerKey() {
        Profile p = serverBuildCombo.getSelectionModel().getSelectedItem();
        return (p != null && !VANILLA_LABEL.equals(p.getName()))
                ? p.getName() : VANILLA_LABEL;
    }

    /**
     * The vanilla marker shows editable version and loader combos, and a real build shows
     * read-only chips. Both then show start or stop according to whether the keyed server is
     * running.
     */
    @FXML private void onServerBuildSelected() {
        Profile serverBuild = serverBuildCombo.getSelectionModel().getSelectedItem();
        boolean isVanilla = serverBuild == null
                || VANILLA_LABEL.equals(serverBuild.getName());
        // «Без модов и сборок» — редактируемый ввод (версия + загрузчик),
        // для настоящей сборки — статичные чипы из ее собственных данных.
        serverLockedMetaRow.setVisible(!isVanilla);
        serverLockedMetaRow.setManaged(!isVanilla);
        serverEditableMetaRow.setVisible(isVanilla);
        serverEditableMetaRow.setManaged(isVanilla);
        if (serverBuild != null && !isVanilla) {
            serverVersionChip.setText(serverBuild.getVersionId());
            String loader = (serverBuild.getModLoader() != null && !serverBuild.getModLoader().isBlank())
                    ? serverBuild.getModLoader() : "Vanilla";
            serverLoaderChip.setText(loader);
        }
        String key = quickPanelServerKey();
        boolean running = gameLaunchService.isServerRunning(key);
        serverStartBtn.setText(running ? tr("stop_btn") : tr("start_btn"));
        serverStatusLabel.setText(key + ": " + (running ? tr("status_running") : tr("status_not_running")));
    }

    @FXML private void onServerVanillaVersionSelected() {
        String sel = serverVanillaVersionCombo.getSelectionModel().getSelectedItem();
        // Saves only a real user change; restore passes, null selections and unchanged values
        // return early.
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

    /**
     * Start and stop here act on the ad-hoc server for the selected build, not on a saved entry.
     */
    @FXML private void onToggleLocalServer() {
        if (gameLaunchService.isServerRunning(quickPanelServerKey())) {
            stopLocalServer(null);
        } else {
            startLocalServer(null);
        }
    }

    // ── Local server start/stop ──────────────────────────────────────

    /** entry == null starts the quick-panel's own ad-hoc server. */
    private void startLocalServer(ServerEntry entry) {
        // A non-null entry starts a saved local server using its own version, loader, RAM and
        // port. A null entry builds the settings from the selected build or the vanilla combos.
        String name, mcVersion, loader, username, uuid;
        int minRam, maxRam, port;

        if (entry != null) {
            name = entry.getName();
            mcVersion = entry.getVersion();
            loader = mapDisplayLoaderToInternal(entry.getLoader());
            username = usernameField.getText();
            uuid = "";
            minRam = config.getMinMemoryMb();
            // An entry without its own RAM uses the configured maximum. The minimum always comes
            // from config in this branch.
            maxRam = entry.getRamMb() != null ? entry.getRamMb() : config.getMaxMemoryMb();
            port = entry.getPort();
        } else {
            Profile p = serverBuildCombo.getSelectionModel().getSelectedItem();
            if (p == null) {
                log("[SERVER] Выберите сборку перед запуском сервера.");
                return;
            }
            boolean isVanilla = VANILLA_LABEL.equals(p.getName());
            // For the vanilla marker the combos win. If a combo has no selection, the selected
            // profile's own version or loader is used instead.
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
            // The ad-hoc server gets the port after the highest saved local port. It is not stored
            // in servers itself.
            port = nextLocalPort();
        }

        // Ad-hoc starts report through the quick panel's label and spinner. Saved entries report
        // through their pending state in the lists.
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
                // A server with the same name that is already running is not started again; only
                // the UI state is reset.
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
                    // The result is discarded and any failure is ignored, so the start continues
                    // regardless.
                    versionDownloadService.getServerJarUrl(mcVersion);
                } catch (Exception e) {
                }
                // An exception here, for example when no usable Java is found, goes to the catch
                // below and resets the UI.
                String javaPath = selectJavaForVersion(mcVersion);
                if (javaPath != null) {
                    local.setJavaPath(javaPath);
                    modLoaderService.overrideJavaPath(javaPath);
                }

                // Local servers use the first loader version the service lists, not a loader
                // version saved in the build.
                if (!"vanilla".equals(loader)) {
                    log("[SERVER] Определяем последнюю версию " + loader + " для MC " + mcVersion + "...");
                    String latest = resolveLatestLoaderVersion(mcVersion, loader);
                    if (latest == null) {
                        log("[ERROR] Не удалось найти сборку " + loader + " для MC " + mcVersion + " - сервер не будет запущен.");
                        // Thrown so the catch below reports the failure and clears the pending
                        // state.
                        throw new Exception("Нет доступной версии " + loader + " для MC " + mcVersion);
                    }
                    local.setModLoaderVersion(latest);
                }

                // Three callbacks: each output line is logged and mirrored to the detail console,
                // then a started callback, then an exit callback. All of them post their work to
                // the FX thread.
                gameLaunchService.launchServer(local, port,
                        line -> Platform.runLater(() -> { log("[SERVER] " + line); appendFocusedConsoleLineIfLocal(name, "server", line); }),
                        () -> Platform.runLater(() -> {
                            // Started: flips the quick panel to running. If this entry is open on
                            // the detail screen, it also refreshes the header and the tunnel card.
                            if (isFreeForm) {
                                serverStatusLabel.setText(name + ": " + tr("status_running"));
                                serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false);
                                serverStartBtn.setText(tr("stop_btn"));
                            }
                            if (entry != null) entry.setPending(null);
                            renderMyServersQuickList();
                            renderServerAdvancedList();
                            if (entry != null && entry.getId().equals(focusedServerId)) {
                                renderServerDetailHeader();
                                renderTunnelSection();
                            }
                        }),
                        code -> Platform.runLater(() -> {
                            // Exit: the mirror of the started callback, putting the UI back into
                            // the stopped state.
                            if (isFreeForm) {
                                serverStatusLabel.setText(name + ": " + tr("status_not_running"));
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
                Platform.runLater(() -> {
                    log("[ERROR] Не удалось запустить сервер: " + e.getMessage());
                    if (isFreeForm) { serverStatusLabel.setText(name + ": ошибка"); serverStartSpinner.setVisible(false); serverStartSpinner.setManaged(false); }
                    if (entry != null) entry.setPending(null);
                    renderMyServersQuickList();
                    renderServerAdvancedList();
                });
            }
        });
    }

    /**
     * Stops the saved entry's server by name or, when entry is null, the quick panel's ad-hoc
     * server.
     */
    private void stopLocalServer(ServerEntry entry) {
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
            // A call on the worker thread; the UI is updated afterwards regardless of its outcome.
            gameLaunchService.stopServer(name);
            Platform.runLater(() -> {
                if (isFreeForm) { serverStatusLabel.setText(name + ": " + tr("status_not_running")); serverStartBtn.setText(tr("start_btn")); }
                if (entry != null) entry.setPending(null);
                renderMyServersQuickList();
                renderServerAdvancedList();
                ServerEntry focused = findServer(focusedServerId);
                // Local servers are matched by name, so the detail view refreshes when the stopped
                // name equals the focused entry's name.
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
        // Called on the FX thread from the server's output callback. Lines for other servers, or
        // arriving while a remote server is focused, are dropped.
        ServerEntry focused = findServer(focusedServerId);
        if (focused != null && focused.isLocal() && focused.getName().equals(serverName)) {
            consoleArea.appendText("[" + TIME_FMT.format(Instant.now()) + "] " + text + "\n");
            int length = consoleArea.getLength();
            if (length > MAX_CONSOLE_CHARS) {
                consoleArea.deleteText(0, length - MAX_CONSOLE_CHARS);
            }
        }
    }

    // ── Server list rendering ────────────────────────────────────────

    private void renderMyServersQuickList() {
        myServersQuickList.getChildren().clear();
        for (ServerEntry server : servers) myServersQuickList.getChildren().add(buildServerRowNode(server, false));
    }

    // ── "All my servers" advanced list ───────────────────────────────

    @FXML private void onOpenServerAdvanced() { renderServerAdvancedList(); goToView("serverAdvanced"); }
    @FXML private void onServerAdvancedBack() { goToView("server"); }

    /**
     * Order: each hub followed by its satellites, indented, then every entry without network info.
     * An entry with network info whose hub is not in the list is not shown. removeServerFromList
     * turns such satellites back into standalone entries when it removes their hub.
     */
    private void renderServerAdvancedList() {
        serverAdvancedList.getChildren().clear();
        List<ServerEntry> all = servers;
        for (ServerEntry hub : hubs()) {
            serverAdvancedList.getChildren().add(buildServerRowNode(hub, false));
            for (ServerEntry sat : satellitesOf(hub.getId())) serverAdvancedList.getChildren().add(buildServerRowNode(sat, true));
        }
        for (ServerEntry server : all) if (server.getNetwork() == null) serverAdvancedList.getChildren().add(buildServerRowNode(server, false));

        // Local entries count as running according to gameLaunchService, remote ones according to
        // their stored flag.
        long running = all.stream().filter(s -> s.isLocal() ? gameLaunchService.isServerRunning(s.getName()) : s.isRunning()).count();
        serverAdvancedSummaryLabel.setText("Запущено: " + running + " · Остановлено: " + (all.size() - running));

        // Each render asks the agents again. The refresh re-renders only when a flag changed, so
        // the two calls settle once the stored state matches the agents.
        refreshVpsStatusesInBackground();
    }

    /**
     * Polls each connected VPS agent for its real status in the background and
     * re-renders the lists when the stored running flag was out of date.
     */
    private void refreshVpsStatusesInBackground() {
        for (ServerEntry server : servers) {
            // Local entries and entries without a connected agent are skipped.
            if (server.isLocal() || !server.isAgentConnected()) continue;
            // The client is taken from the cache on the calling thread, before the task is
            // submitted.
            AgentClient client = agentClientFor(server);
            executor.submit(() -> {
                try {
                    AgentModels.ServerStatus s = client.getStatus();
                    // Only a change is posted, which keeps this from re-rendering endlessly
                    // through renderServerAdvancedList.
                    if (server.isRunning() != s.running) {
                        Platform.runLater(() -> { server.setRunning(s.running); saveServers(); renderServerAdvancedList(); renderMyServersQuickList(); });
                    }
                } catch (AgentException ignored) { /* leave the last known state as-is */ }
            });
        }
    }

    /**
     * Builds one server row; indented rows mark satellites under their hub.
     */
    private Node buildServerRowNode(ServerEntry server, boolean indented) {
        HBox row = new HBox(14);
        row.getStyleClass().add("server-row");
        // Inline style: the .server-row stylesheet padding would override setPadding.
        if (indented) row.setStyle("-fx-padding: 12 4 12 30;");
        row.setAlignment(Pos.CENTER_LEFT);

        // The running state of a local entry comes from the live process, and that of a remote
        // entry from the stored flag.
        boolean running = server.isLocal() ? gameLaunchService.isServerRunning(server.getName()) : server.isRunning();
        Region dot = new Region();
        dot.getStyleClass().add("server-dot");
        // A pending action wins over the running state: the dot shows 'pending' while an action is
        // in progress.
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
        // Actions are allowed only when the entry reports canControl and nothing is pending.
        boolean canAct = server.canControl() && server.getPending() == null;
        toggleBtn.setDisable(!canAct);
        // The button text, in order of priority: remote without an agent, then the pending or
        // status text when disabled, then stop or start.
        toggleBtn.setText(!server.isLocal() && !server.isAgentConnected() ? "Агент не подключен"
                : !canAct ? statusLabel
                : running ? tr("stop_btn") : tr("start_btn"));
        toggleBtn.setOnAction(e -> onToggleServerClicked(server, e));

        Button deleteBtn = new Button("\u2715");
        deleteBtn.getStyleClass().add("danger-button");
        // Delete is blocked while the server runs or an action is pending.
        deleteBtn.setDisable(running || server.getPending() != null);
        deleteBtn.setOnAction(e -> onDeleteServerClicked(server, e));

        row.getChildren().addAll(dot, spinner, info, toggleBtn, deleteBtn);

        row.setOnMouseClicked(e -> onServerRowClicked(server, e));

        return row;
    }

    // ── Universal delete ─────────────────────────────────────────────

    /**
     * Confirms and deletes. A local-only server is simply removed from the
     * launcher's own list. For a VPS-hosted server the agent is uninstalled
     * off the JavaFX thread, then its record is removed either way.
     */
    private void confirmAndDeleteServer(ServerEntry server) {
        // The wording differs because deleting a remote server also uninstalls its agent, which
        // cannot be undone.
        String description = server.isLocal()
                ? "Удалить сервер «" + server.getName() + "»? Это уберёт его только из списка в лаунчере."
                : "Удалить сервер «" + server.getName() + "»? Лаунчер остановит сервер и удалит агента с VPS (необратимо), затем уберёт запись из списка.";
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, description);
        alert.setHeaderText(null);
        alert.setTitle("Удаление сервера");
        // showAndWait blocks until the dialog closes; any answer other than OK cancels.
        Optional<ButtonType> result = alert.showAndWait();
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
            // The failure is kept so the toast can report it; the entry is removed from the list
            // either way.
            try { client.uninstall(); } catch (AgentException e) { failure = e; }
            AgentException finalFailure = failure;
            Platform.runLater(() -> {
                removeServerFromList(server);
                if (finalFailure == null) showToast("Сервер «" + server.getName() + "» и агент на VPS удалены", "success");
                else showToast("Не удалось достучаться до агента (" + finalFailure.getMessage() + ") — запись всё равно убрана из лаунчера", "info");
            });
        });
    }

    /**
     * Must run on the FX thread. It clears the focus and its poller, drops the cached client and
     * detaches the satellites of a removed hub. It then saves and re-renders.
     */
    private void removeServerFromList(ServerEntry server) {
        // Tear down any state still pointing at this entry before dropping it.
        if (server.getId().equals(focusedServerId)) {
            if (focusedPoller != null) { focusedPoller.stop(); focusedPoller = null; }
            focusedServerId = null;
        }
        // Removing the cached client keeps a later entry with the same id from reusing it.
        agentClients.remove(server.getId());
        if (server.getNetwork() != null && server.getNetwork().isHub()) {
            // Any satellites lose their hub too — fall back to standalone entries.
            for (ServerEntry sat : satellitesOf(server.getId())) sat.setNetwork(null);
        }

        servers.remove(server);
        saveServers(); renderServerAdvancedList(); renderMyServersQuickList();
        // If the detail screen showed the removed server, the view falls back to the server list.
        if (focusedServerId == null && screenServerDetail.isVisible()) goToView("serverAdvanced");
    }

    /**
     * Local entries start or stop their process. Remote ones go through the agent, which must
     * already be connected.
     */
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
        // The pending text is set before the call, so the row and header show progress while the
        // worker waits.
        server.setPending(server.isRunning() ? "Останавливается..." : "Запускается...");
        renderServerAdvancedList();
        if (server.getId().equals(focusedServerId)) {
            renderServerDetailHeader();
        }

        executor.submit(() -> {
            try {
                // The stored flag, not a fresh status query, decides between stop and start.
                if (server.isRunning()) {
                    client.stopServer();
                    server.setRunning(false);
                } else {
                    // An entry without its own RAM asks the agent for 2048 MB.
                    client.startServer(server.getRamMb() != null ? server.getRamMb() : 2048);
                    server.setRunning(true);
                }
            } catch (AgentException ex) {
                Platform.runLater(() -> log("[AGENT] Ошибка при управлении \"" + server.getName() + "\": " + ex.getMessage()));
            } finally {
                // The finally block clears pending and saves even after an agent error; the
                // running flag then keeps its earlier value.
                server.setPending(null);
                saveServers();
                Platform.runLater(() -> {
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    if (server.getId().equals(focusedServerId)) {
                        renderServerDetailHeader();
                        renderConsole();
                    }
                });
            }
        });
    }

    /**
     * Order matters. The old poller is stopped first, then focus is set and saved, and the panels
     * render for the new id. The poller for a remote server starts last.
     */
    private void openServerDetail(String serverId) {
        if (focusedPoller != null) {
            focusedPoller.stop();
            focusedPoller = null;
        }
        focusedServerId = serverId;
        // The focused server id is also stored in config.
        config.setLastSelectedServerId(serverId);
        try {
            configService.saveConfig(config);
        } catch (Exception ignored) {}

        renderServerDetailHeader();
        renderAgentGate();
        renderConsole();
        renderTunnelSection();
        renderNetworkPanel();
        // The plugins panel reads the focused server through its Host, so it is notified after
        // focusedServerId is set.
        pluginsPanelController.onServerDetailOpened();

        goToView("serverDetail");

        ServerEntry server = findServer(serverId);
        if (server != null && !server.isLocal()) {
            // Pre-selects the entry's current version and loader in the reinstall combos.
            reinstallVersionCombo.getSelectionModel().select(server.getVersion());
            reinstallLoaderCombo.getSelectionModel().select(server.getLoader());
            if (server.isAgentConnected()) {
                // Polling needs a connected agent; otherwise the agent panel asks the user to
                // connect first.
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

    /**
     * Starts two polls: status every 4 seconds and console every second. Both callbacks post to
     * the FX thread and ignore results once another server is focused.
     */
    private void startPollingFocusedVpsServer(ServerEntry server) {
        if (focusedPoller != null) focusedPoller.stop();
        AgentClient client = agentClientFor(server);
        focusedPoller = new AgentPoller(client);

        focusedPoller.startStatusPolling(java.time.Duration.ofSeconds(4), status -> Platform.runLater(() -> {
            if (!server.getId().equals(focusedServerId)) return;
            boolean changed = server.isRunning() != status.running;
            server.setRunning(status.running);

            // The agent reports its loader in lower case, and it is mapped to the UI label. A null
            // loader leaves the stored value as it is.
            String loader = mapAgentLoaderToVpsLoader(status.loader);
            if (loader != null && !loader.equals(server.getLoader())) {
                server.setLoader(loader);
                changed = true;
            }
            if (status.version != null && !status.version.equals(server.getVersion())) {
                server.setVersion(status.version);
                changed = true;
            }

            // Only a changed running flag, loader or version leads to re-rendering and saving, so
            // steady polling causes no disk writes.
            if (changed) {
                renderServerDetailHeader();
                renderConsole();
                renderServerAdvancedList();
                renderMyServersQuickList();
                saveServers();
            }
        }), error -> Platform.runLater(() ->
                log("[AGENT] Статус недоступен: " + error.getMessage())));

        // Each snapshot replaces the whole text, and the caret jumps to the end only when
        // something changed. Console poll errors are ignored, while status errors are logged on
        // each failed poll.
        focusedPoller.startConsolePolling(java.time.Duration.ofSeconds(1), snapshot -> Platform.runLater(() -> {
            if (!server.getId().equals(focusedServerId)) return;
            StringBuilder sb = new StringBuilder();
            for (AgentModels.ConsoleLine line : snapshot.lines) {
                sb.append("[").append(line.time).append("] ").append(line.text).append("\n");
            }
            String text = sb.toString();
            if (!text.equals(consoleArea.getText())) {
                consoleArea.setText(text);
                consoleArea.positionCaret(text.length());
            }
        }), error -> {});
    }

    /**
     * Returns without doing anything when no server is focused.
     */
    private void renderServerDetailHeader() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        boolean running = server.isLocal()
                ? gameLaunchService.isServerRunning(server.getName())
                : server.isRunning();
        // Local servers show 'localhost' with their port; remote ones show their host.
        String endpoint = server.isLocal()
                ? "localhost:" + server.getPort()
                : server.getHost() + ":" + server.getPort();
        String statusLabel = server.getPending() != null
                ? server.getPending()
                : (running ? "Работает" : "Остановлен");
        serverDetailTitle.setText(server.getName());
        serverDetailSub.setText(server.getVersion() + " · " + server.getLoader()
                + " · " + endpoint + " · " + statusLabel);

        boolean canControl = server.canControl() && server.getPending() == null;
        serverDetailToggleBtn.setDisable(!canControl);
        serverDetailToggleBtn.setText(canControl
                ? (running ? "Остановить" : "Запустить")
                : statusLabel);

        serverDetailHelpBtn.setVisible(true);
        serverDetailHelpBtn.setManaged(true);
        // The help button needs a running server, because the command list is read from the
        // server's reply.
        serverDetailHelpBtn.setDisable(!running);

        reinstallPanel.setVisible(!server.isLocal());
        reinstallPanel.setManaged(!server.isLocal());
        // Reinstall depends only on canControl, not on whether the server runs;
        // onReinstallVpsServer stops a running server first.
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
        // Only remote servers the agent can control may be reinstalled.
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
        // The confirmation warns that the world and server settings will be lost; any answer other
        // than OK cancels.
        Optional<ButtonType> choice = confirm.showAndWait();
        if (choice.isEmpty() || choice.get() != ButtonType.OK) {
            return;
        }

        AgentClient client = agentClientFor(server);
        reinstallBtn.setDisable(true);
        // UI loader labels are turned into the agent's lower-case ids.
        String agentLoader = mapVpsLoaderToAgentLoader(loader);
        log("[SERVER] Переустанавливаю \"" + server.getName() + "\" на " + loader + " " + version + "...");

        executor.submit(() -> {
            try {
                // A running server is stopped before the install starts.
                if (server.isRunning()) {
                    log("[SERVER] Останавливаю перед переустановкой...");
                    client.stopServer();
                }
                // awaitInstall checks every 2 seconds and blocks this worker until the install
                // ends, logging each stage and percentage.
                client.startInstall(agentLoader, version);
                client.awaitInstall(java.time.Duration.ofSeconds(2), s ->
                        log("[SERVER] " + (s.stage != null ? s.stage : "installing") + " " + s.pct + "%"));
                Platform.runLater(() -> {
                    // The entry takes the new version and loader only after a successful install,
                    // and is marked stopped.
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
                // The interrupt status is restored; no UI update follows in that case.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void renderAgentGate() {
        ServerEntry server = findServer(focusedServerId);
        if (server == null) return;
        // Only remote servers without a connected agent show the agent panel instead of the
        // console.
        boolean needsAgent = !server.isLocal() && !server.isAgentConnected();
        agentPanel.setVisible(needsAgent);
        agentPanel.setManaged(needsAgent);
        consolePanel.setVisible(!needsAgent);
        consolePanel.setManaged(!needsAgent);

        if (needsAgent) {
            agentStatusLine.setText("Агент не подключен");
            // The install command shown here comes from the entry itself.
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
        // The button stays disabled until the check returns, so only one check runs at a time.
        agentCheckBtn.setDisable(true);
        agentStatusLine.setText("Проверка подключения...");
        AgentClient client = agentClientFor(server);
        executor.submit(() -> {
            try {
                // ping throwing AgentException means no connection. Success marks the entry as
                // connected.
                client.ping();
                server.setAgentConnected(true);
                String fp = client.getObservedFingerprint();
                if (fp != null) {
                    // The fingerprint the client observed is stored on the entry. The cached
                    // client keeps the one it was built with.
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
                    // Polling begins as soon as the connection is confirmed, if the server is still
                    // the one shown.
                    if (server.getId().equals(focusedServerId) && screenServerDetail.isVisible()) {
                        // Polling starts only if this server is still focused and the detail
                        // screen is visible.
                        startPollingFocusedVpsServer(server);
                    }
                    if (fp != null) {
                        showToast("Агент подключен. Отпечаток сертификата: " + fp, "success");
                    } else {
                        showToast("Агент подключен", "success");
                    }
                });
            } catch (AgentException ex) {
                Platform.runLater(() -> {
                    agentCheckBtn.setDisable(false);
                    // The reason is chosen in order: wrong key, then no connection, then the
                    // exception's own message.
                    String reason = ex.isUnauthorized()
                            ? "неверный ключ"
                            : ex.isTransportFailure() ? "нет связи с сервером" : ex.getMessage();
                    agentStatusLine.setText("Не удалось подключиться: " + reason);
                    showToast("Не удалось подключиться к агенту", "error");
                });
            }
        });
    }

    /**
     * For a local server, the console is cleared only when the focused server differs from the one
     * whose log it holds. Remote consoles are overwritten by the poller instead.
     */
    private void renderConsole() {
        ServerEntry server = findServer(focusedServerId);
        boolean running = server != null
                && (server.isLocal() ? gameLaunchService.isServerRunning(server.getName()) : server.isRunning());
        // Command input stays open while the server runs or has a pending action.
        boolean active = server != null && (running || server.getPending() != null);
        consoleCommandField.setDisable(!active);
        consoleSendBtn.setDisable(!active);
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
        // Blank commands and stopped servers are ignored, and the field keeps its text in those
        // cases.
        if (server == null || command == null || command.isBlank() || !running) return;
        consoleCommandField.clear();

        if (server.isLocal()) {
            // Local commands are echoed to the launcher log. Remote ones show up through the
            // agent's console output.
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
                // Waits a fixed 2.5 seconds for the reply to reach consoleArea; output arriving
                // later is not included in the menu.
                Thread.sleep(2500);
            } catch (InterruptedException ignore) {
            }
            Platform.runLater(() -> {
                if (server.getId().equals(focusedServerId)) {
                    boolean stillRunning = server.isLocal()
                            ? gameLaunchService.isServerRunning(server.getName())
                            : server.isRunning();
                    serverDetailHelpBtn.setDisable(!stillRunning);
                    // The console text is read on the FX thread, and only if this server is still
                    // the focused one.
                    showServerHelpMenu(extractHelpCommands(consoleArea.getText()));
                }
            });
        });
    }

    /**
     * Collects unique commands in first-seen order. A line containing 'System chat: /give
     * <targets> <item>' yields '/give <targets> <item>'; lines without that prefix are skipped.
     */
    private List<String> extractHelpCommands(String consoleText) {
        LinkedHashSet<String> commands = new LinkedHashSet<>();
        for (String line : consoleText.split("\n")) {
            Matcher matcher = HELP_COMMAND_LINE.matcher(line.trim());
            if (matcher.find()) {
                commands.add(matcher.group(1).trim());
            }
        }
        return new ArrayList<>(commands);
    }

    /**
     * Each item shows the command and, for known vanilla commands, a short description. Choosing
     * one sends the command text as printed.
     */
    private void showServerHelpMenu(List<String> commands) {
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
                // The focused server is looked up again when the item is clicked, so the command
                // goes to whichever server is focused at that moment.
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

    /** Renders the tunnel card: tunnelable-local-server toggle + address field. */
    private void renderTunnelSection() {
        // The tunnel card is hidden for remote servers. Local servers get the tunnel toggle and,
        // while running, their LAN address.
        ServerEntry focused = findServer(focusedServerId);
        if (focused == null) return;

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
        tunnelToggleBtn.setDisable(!running);
        tunnelSubLabel.setText(running
                ? "Запусти playit.gg на своём ПК (playit.gg → Download), скопируй адрес из окна Tunnels и вставь его сюда — друзья зайдут по нему"
                : "Запустите сервер, чтобы включить публичный доступ");

        tunnelAddressRow.setVisible(focused.isTunnelOn());
        tunnelAddressRow.setManaged(focused.isTunnelOn());
        // A null stored address leaves whatever text the field already holds.
        if (focused.isTunnelOn() && focused.getTunnelAddress() != null) {
            tunnelAddressField.setText(focused.getTunnelAddress());
        }
    }

    @FXML private void onToggleTunnel() {
        ServerEntry focused = findServer(focusedServerId);
        if (focused == null) return;
        boolean running = focused.isLocal()
                ? gameLaunchService.isServerRunning(focused.getName())
                : focused.isRunning();
        // The tunnel flag can only be flipped while the server runs.
        if (!running) return;

        focused.setTunnelOn(!focused.isTunnelOn());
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
                // Loopback, down and virtual interfaces are skipped, and IPv6 addresses are left
                // out below.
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
            return null;
        }
    }

    // == Network panel ===================================================

    private void renderNetworkPanel() {
        ServerEntry focused = findServer(focusedServerId);
        // Entries without network info hide the panel.
        if (focused == null || focused.getNetwork() == null) {
            networkPanel.setVisible(false);
            networkPanel.setManaged(false);
            return;
        }
        networkPanel.setVisible(true);
        networkPanel.setManaged(true);
        networkPanelBody.getChildren().clear();

        // A hub lists its satellites; any other networked entry is shown as part of its hub's
        // network.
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
            // A hub id that no longer resolves leaves only the label.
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
        // Uses the stored running flag for every entry, local ones included.
        if (!entry.isRunning()) dot.getStyleClass().add("off");
        VBox col = new VBox(2);
        Label name = new Label(entry.getName());
        name.getStyleClass().add("server-name");
        Label sub = new Label(entry.getHost() + ":" + entry.getPort());
        sub.getStyleClass().addAll("server-sub", "mono");
        col.getChildren().addAll(name, sub);
        row.getChildren().addAll(dot, col);
        // Clicking a linked server opens its detail view.
        row.setOnMouseClicked(e -> onNetworkLinkClicked(entry, e));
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
        // Only one modal is visible at a time: each child except the toast stack is shown only if
        // it is the requested node.
        for (Node child : overlayLayer.getChildren()) {
            if (child == toastStack) continue;
            child.setVisible(child == modal);
            child.setManaged(child == modal);
        }
        overlayLayer.setVisible(true);
        overlayLayer.setManaged(true);
    }

    private void hideOverlay(Node modal) {
        // Hides this modal; the layer itself stays if another modal is visible or toasts are still
        // shown.
        modal.setVisible(false);
        modal.setManaged(false);
        // The layer hides only when no modal is still visible and no toast is showing.
        boolean anyVisible = overlayLayer.getChildren().stream()
                .anyMatch(n -> n != toastStack && n.isVisible());
        if (!anyVisible && toastStack.getChildren().isEmpty()) {
            overlayLayer.setVisible(false);
            overlayLayer.setManaged(false);
        }
    }

    /**
     * Must run on the FX thread. kind selects the 'toast-<kind>' style class; the calls here use
     * success, error and info.
     */
    private void showToast(String text, String kind) {
        Label toast = new Label(text);
        toast.getStyleClass().addAll("toast", "toast-" + kind);
        toast.setWrapText(true);
        toastStack.getChildren().add(toast);
        // The toast stack is inside the overlay layer; make sure it's visible.
        overlayLayer.setVisible(true);
        overlayLayer.setManaged(true);

        // Each toast has its own 3-second timer. onToastDismissed then removes it and hides the
        // layer when nothing else is shown.
        PauseTransition pt = new PauseTransition(Duration.seconds(3));
        pt.setOnFinished(e -> onToastDismissed(toast, e));
        pt.play();
    }

    private void copyToClipboard(String text) {
        // A null text leaves the clipboard untouched.
        if (text == null) return;
        ClipboardContent cc = new ClipboardContent();
        cc.putString(text);
        Clipboard.getSystemClipboard().setContent(cc);
    }

    // == Build helpers ===================================================

    private void initModals() {
        // Create build
        buildVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        // Combos registered here are refreshed whenever the version list changes.
        versionCombosToRefresh.add(buildVersionCombo);
        // These lower-case values are saved directly as the build's loader and passed as-is to
        // fetchLoaderVersions.
        buildLoaderCombo.setItems(FXCollections.observableArrayList(
                "vanilla", "forge", "fabric", "neoforge"));
        // Both listeners refetch loader versions. Code that sets version and loader one after the
        // other therefore starts several requests, and the sequence counter keeps only the newest.
        buildVersionCombo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> onBuildGameVersionChanged(o, ov, nv));
        buildLoaderCombo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> onBuildLoaderTypeChanged(o, ov, nv));

        // New server modal
        newServerVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(newServerVersionCombo);
        newServerLoaderCombo.setItems(FXCollections.observableArrayList(
                "vanilla", "forge", "fabric", "neoforge"));
        // Total RAM in whole gigabytes, or 16 when it cannot be read; the slider maximum is at
        // least 2.
        long maxGb = getTotalSystemRamMb() > 0 ? getTotalSystemRamMb() / 1024 : 16;
        newServerRamSlider.setMax(Math.max(2, maxGb));
        newServerRamSlider.valueProperty().addListener((obs, old, nv) -> onServerRamChanged(obs, old, nv));

        // VPS provider modal
        newVpsRamSlider.valueProperty().addListener((obs, old, nv) -> onVpsRamChanged(obs, old, nv));
        newVpsVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(newVpsVersionCombo);
        // VPS loader labels; mapVpsLoaderToAgentLoader turns them into the agent's ids.
        newVpsLoaderCombo.setItems(FXCollections.observableArrayList(
                "Paper", "Purpur", "Pufferfish", "Vanilla", "Fabric", "Pumpkin"));
        // Choosing 'Pumpkin' disables the version combo.
        newVpsLoaderCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> onVpsLoaderSelectionChanged(obs, old, sel));
        newVpsHubCombo.setCellFactory(lv -> buildServerListCell(lv));
        newVpsHubCombo.setButtonCell(newVpsHubCombo.getCellFactory().call(null));

        // Re-install existing server modal
        reinstallVersionCombo.setItems(FXCollections.observableArrayList(versionListCache));
        versionCombosToRefresh.add(reinstallVersionCombo);
        reinstallLoaderCombo.setItems(FXCollections.observableArrayList(
                "Paper", "Purpur", "Pufferfish", "Vanilla", "Fabric", "Pumpkin"));
        reinstallLoaderCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> onReinstallLoaderSelectionChanged(obs, old, sel));
    }

    /**
     * Runs on the FX thread. Vanilla or a missing version hides the box and bumps the counter, so
     * any fetch still in flight is ignored.
     */
    private void refreshBuildLoaderVersions() {
        String mc = buildVersionCombo.getSelectionModel().getSelectedItem();
        String loader = buildLoaderCombo.getSelectionModel().getSelectedItem();
        boolean vanilla = loader == null || "vanilla".equals(loader);
        buildLoaderVersionBox.setVisible(!vanilla);
        buildLoaderVersionBox.setManaged(!vanilla);
        // Items are cleared before the fetch, so an old list is never shown for a new combination.
        buildLoaderVersionCombo.getItems().clear();
        buildLoaderVersionCombo.setPromptText(null);
        // A fetch still running for the earlier loader is stale from here on.
        if (vanilla || mc == null) { buildLoaderVersionRequestSeq++; return; }

        // Preserve the existing selection when editing the same combination.
        String preserve = null;
        // Only editing with the same loader and version keeps the saved loader version. Any other
        // combination selects the first listed version.
        if (editingBuild != null && loader.equals(
                editingBuild.getModLoader() != null && !editingBuild.getModLoader().isBlank()
                        ? editingBuild.getModLoader() : "vanilla")
                && mc.equals(editingBuild.getVersionId())) {
            preserve = editingBuild.getModLoaderVersion();
        }

        final String preserveSel = preserve;
        buildLoaderVersionCombo.setDisable(true);
        buildLoaderVersionCombo.setPromptText("Загрузка версий...");
        // Each request takes a new number, and the callback compares it with the counter to drop
        // stale results.
        long seq = ++buildLoaderVersionRequestSeq;

        executor.submit(() -> {
            List<String> versions = fetchLoaderVersions(mc, loader);
            Platform.runLater(() -> {
                // A newer request has been started; drop this stale result.
                if (seq != buildLoaderVersionRequestSeq) return;
                buildLoaderVersionCombo.setDisable(false);
                buildLoaderVersionCombo.setPromptText(versions.isEmpty()
                        ? "Нет доступных версий" : null);
                buildLoaderVersionCombo.setItems(FXCollections.observableArrayList(versions));
                // The kept version is selected only if the fetched list still contains it.
                if (preserveSel != null && versions.contains(preserveSel)) {
                    buildLoaderVersionCombo.getSelectionModel().select(preserveSel);
                } else if (!versions.isEmpty()) {
                    buildLoaderVersionCombo.getSelectionModel().selectFirst();
                }
            });
        });
    }

    /**
     * Resets the shared modal into create mode: editable name, first version and loader, with the
     * mods section and delete link hidden.
     */
    @FXML private void onOpenCreateBuild() {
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
        editingBuild = build;
        createBuildModalTitle.setText("Редактировать сборку");
        buildNameField.setText(build.getName());
        // Builds are stored, deleted and their mods listed by name, so the name cannot be changed
        // in this modal.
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

            // Mods without a title are shown by file name.
            Label title = new Label(mod.getTitle() != null ? mod.getTitle() : mod.getFileName());
            title.getStyleClass().add("server-name");
            HBox.setHgrow(title, Priority.ALWAYS);

            Button delBtn = new Button("Удалить");
            delBtn.getStyleClass().add("server-action");
            delBtn.setOnAction(e -> onRemoveModClicked(mod, e));
            row.getChildren().addAll(title, delBtn);
            editBuildModsList.getChildren().add(row);
        }
    }

    @FXML private void onDeleteEditingBuild() {
        if (editingBuild == null) return;
        // The build is captured before the dialog, so the reference stays the same after it
        // closes.
        Profile target = editingBuild;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Удалить сборку «" + target.getName() + "»? Моды и настройки этой сборки будут потеряны.");
        alert.setHeaderText(null);
        alert.setTitle("Удаление сборки");
        Optional<ButtonType> answer = alert.showAndWait();
        if (answer.isEmpty() || answer.get() != ButtonType.OK) return;

        // The build leaves the list even if deleting it from disk fails; the failure is only
        // logged.
        builds.remove(target);
        try {
            profileService.deleteProfile(target.getName());
        } catch (IOException e) {
            log("[BUILDS] Не удалось удалить сборку: " + e.getMessage());
        }
        // Clears every reference to the deleted build, so no screen keeps showing it.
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
        // Closing also drops a mod waiting for a new build.
        pendingModForNewBuild = null;
        hideOverlay(createBuildOverlay);
    }

    // --- create build ---

    @FXML private void onConfirmCreateBuild() {
        String version = buildVersionCombo.getSelectionModel().getSelectedItem();
        String loader = buildLoaderCombo.getSelectionModel().getSelectedItem();
        // Vanilla builds have no loader version. If the fetch has not finished, the selection is
        // null and saved as such.
        String loaderVersion = "vanilla".equals(loader) ? null : buildLoaderVersionCombo.getSelectionModel().getSelectedItem();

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
            // Cleared only after the toast, which reads the build's name through editingBuild.
            editingBuild = null;
            return;
        }

        String name = buildNameField.getText() == null ? "" : buildNameField.getText().trim();
        if (name.isEmpty()) {
            // An empty name becomes 'Новая сборка N', with N one more than the number of builds;
            // with three builds it is 'Новая сборка 4'.
            name = "Новая сборка " + (builds.size() + 1);
        }
        String username = usernameField.getText();
        Profile build = new Profile(name, username, "", version, loader);
        build.setModLoaderVersion(loaderVersion);
        build.setIconText(name.substring(0, Math.min(2, name.length())).toUpperCase());
        build.setIconGradient(randomCardGradient());
        builds.add(build);
        try { profileService.saveProfile(build); }
        catch (IOException e) { log("[BUILDS] Не удалось сохранить сборку: " + e.getMessage()); }
        // The new build becomes the selected one.
        selectedBuild = build;
        hideOverlay(createBuildOverlay);
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        refreshServerBuildCombo();
        showToast("Сборка «" + build.getName() + "» создана", "success");
        // A mod chosen from the catalog through '+ Новая сборка...' is installed once the build
        // exists. The field is cleared first, so the mod is used only once.
        if (pendingModForNewBuild != null) {
            ModInfo pending = pendingModForNewBuild;
            pendingModForNewBuild = null;
            installModIntoBuild(pending, build, null);
        }
    }

    /**
     * Math.random returns a value in [0, 1), so the index stays within 0 to 4 for the five
     * gradients.
     */
    private String randomCardGradient() {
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

    @FXML private void onShareTabExport() {
        shareTabExport.setSelected(true);
        shareTabImport.setSelected(false);
        exportPanel.setVisible(true); exportPanel.setManaged(true);
        importPanel.setVisible(false); importPanel.setManaged(false);

        // Defaults the export choice to the selected real build, but keeps an earlier export
        // choice.
        if (exportSelectedBuild == null && selectedBuild != null && !selectedBuild.isVanillaEntry()) {
            exportSelectedBuild = selectedBuild;
        }
        renderExportBuildRow();
        renderExportLink();
    }

    private void renderExportBuildRow() {
        exportBuildRow.getChildren().clear();
        // Only real builds can be exported; the empty state shows when there are none.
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
        String iconText = build.getIconText() != null ? build.getIconText()
            : (build.getName().length() >= 2 ? build.getName().substring(0, 2).toUpperCase()
                                              : build.getName().toUpperCase());
        Label lbl = new Label(iconText);
        lbl.getStyleClass().add("build-icon-label");
        thumb.getChildren().add(lbl);
        String gradient = build.getIconGradient() != null ? build.getIconGradient() : "#4b5563,#1f2937";
        String[] parts = gradient.split(",");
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

        String ldr = build.getModLoader() != null && !build.getModLoader().isBlank()
            && !"vanilla".equalsIgnoreCase(build.getModLoader())
            ? build.getModLoader() : "Vanilla";
        Label meta = new Label(build.getVersionId() + " · " + ldr);
        meta.getStyleClass().addAll("build-meta", "mono");

        row.getChildren().addAll(thumb, nameBox, meta);
        row.setOnMouseClicked(e -> onExportBuildRowClicked(build, e));
        return row;
    }

    /**
     * Only installed entries with a project id go into the code; the others are left out.
     */
    private void renderExportLink() {
        if (exportSelectedBuild == null) {
            exportLinkField.clear();
            exportCopyBtn.setDisable(true);
            return;
        }
        Map<String, ModrinthService.InstalledMeta> meta = modrinthService.loadInstalledMeta(exportSelectedBuild.getName());
        List<ModShareCodec.Mod> mods = new ArrayList<>();
        for (ModrinthService.InstalledMeta im : meta.values()) {
            if (im.projectId == null || im.projectId.isBlank()) continue;
            mods.add(new ModShareCodec.Mod(im.projectId, im.title));
        }
        // The code also carries the build's name, version, loader and loader version.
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
            // decode rejects a malformed code with IllegalArgumentException, whose message is
            // shown.
            payload = ModShareCodec.decode(code.trim());
        } catch (IllegalArgumentException ex) {
            importStatusLabel.setText("Некорректный код: " + ex.getMessage());
            return;
        }

        // A null or blank n falls back to a numbered name; with three builds it is
        // 'Импортированная сборка 4'.
        String buildName = payload.n != null && !payload.n.isBlank()
            ? payload.n
            : ("Импортированная сборка " + (builds.size() + 1));
        String username = usernameField.getText();
        Profile build = new Profile(buildName, username, "", payload.v, payload.l);
        build.setModLoaderVersion(payload.lv);
        // Imported builds are marked with origin 'player'.
        build.setOrigin("player");
        build.setIconText(buildName.substring(0, Math.min(2, buildName.length())).toUpperCase());
        build.setIconGradient(randomCardGradient());
        // The build is added and saved before its mods download, so it exists even if every
        // download fails.
        builds.add(build);
        try { profileService.saveProfile(build); }
        catch (IOException e) { log("[IMPORT] Не удалось сохранить сборку: " + e.getMessage()); }

        importStatusLabel.setText("Сборка «" + buildName + "» импортирована, скачиваем моды...");
        renderBuildsGrid();
        refreshServerBuildCombo();

        executor.submit(() -> {
            int ok = 0, fail = 0;
            // Mods are installed one by one on the worker. A failure is counted and logged, and
            // the loop continues.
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
            int finalOk = ok, finalFail = fail;
            Platform.runLater(() -> {
                log("[IMPORT] Готово: " + finalOk + " установлено, " + finalFail + " не удалось.");
                // The overlay closes only after every download has been tried.
                hideOverlay(shareOverlay);
                showToast("Сборка «" + buildName + "» импортирована", "success");
            });
        });
    }

    // --- create server ---

    @FXML private void onOpenCreateServer() {
        // Resets both forms. The local tab is active with a suggested port, the first version and
        // loader, and 4 GB of RAM, or the slider maximum if that is lower.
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
        newServerRamSlider.setValue(Math.min(4, newServerRamSlider.getMax()));

        newVpsNameField.clear();
        newVpsHostField.clear();
        newVpsPortField.setText("25565");
        newVpsVersionCombo.getSelectionModel().selectFirst();
        newVpsLoaderCombo.getSelectionModel().selectFirst();
        // VPS RAM defaults to 1 GB.
        newVpsRamSlider.setValue(1);
        newVpsIsHub = false;
        newVpsIsHubToggle.setSelected(false);
        newVpsHubPickerRow.setVisible(true);
        newVpsHubPickerRow.setManaged(true);
        // The hub list is rebuilt from the current servers each time the modal opens.
        refreshHubCombo();

        // The VPS flow starts at step 1.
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
        // Closing is refused while a VPS install runs.
        if (vpsInstallInProgress) {
            showToast("Дождитесь окончания установки сервера", "info");
            return;
        }
        hideOverlay(createServerOverlay);
    }

    // Port after the highest local server port; 25565 when there are none.
    private int nextLocalPort() {
        // Starts just below the default port, so an empty list gives 25565, and local ports 25565
        // and 25570 give 25571. Remote entries are ignored, and the port is not checked against
        // the OS.
        int max = 25564;
        for (ServerEntry s : servers) {
            if (s.isLocal()) max = Math.max(max, s.getPort());
        }
        return max + 1;
    }

    private void refreshHubCombo() {
        newVpsHubCombo.setItems(FXCollections.observableArrayList(hubs()));
    }

    // Хаб не выбирает себе хаб: строка выбора видна только для сателлита.
    @FXML private void onNewVpsIsHubToggled() {
        // The picker row is hidden while the hub toggle is on, and shown again when it is off.
        newVpsIsHub = newVpsIsHubToggle.isSelected();
        newVpsHubPickerRow.setVisible(!newVpsIsHub);
        newVpsHubPickerRow.setManaged(!newVpsIsHub);
    }

    @FXML private void onServerTypeTabLocal() {
        newServerType = "local";
        serverTypeTabLocal.setSelected(true);
        serverTypeTabVps.setSelected(false);
        createLocalPanel.setVisible(true); createLocalPanel.setManaged(true);
        createVpsStep1Panel.setVisible(false); createVpsStep1Panel.setManaged(false);
        createVpsStep2Panel.setVisible(false); createVpsStep2Panel.setManaged(false);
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

    /**
     * Step 1 shows the confirm button as 'Продолжить'; step 2 hides it.
     */
    private void showVpsStep(int step) {
        vpsStep = step;
        createVpsStep1Panel.setVisible(step == 1); createVpsStep1Panel.setManaged(step == 1);
        createVpsStep2Panel.setVisible(step == 2); createVpsStep2Panel.setManaged(step == 2);
        createServerConfirmBtn.setVisible(step == 1);
        createServerConfirmBtn.setManaged(step == 1);
        createServerConfirmBtn.setText("Продолжить");
    }

    @FXML private void onCopyNewVpsAgentCommand() {
        copyToClipboard(newVpsAgentCommandField.getText());
    }
    @FXML
    private void onCheckNewVpsConnection() {
        // A blank host stops the check before any network call.
        String host = newVpsHostField.getText() != null ? newVpsHostField.getText().trim() : "";
        if (host.isEmpty()) {
            newVpsConnectionStatusLabel.setText("Введите адрес (host) сервера, прежде чем проверять подключение.");
            return;
        }
        newVpsCheckConnectionBtn.setDisable(true);
        newVpsConnectionStatusLabel.setText("Проверка подключения...");
        // созданный сервер запоминается, чтобы при ошибке установки сохранить его в списке
        ServerEntry[] createdEntry = {null};

        // All network work runs on the executor. The agent's fingerprint is fetched first. A
        // client holding that fingerprint and the key from the shown command then pings it, and
        // only after that is the entry created.
        executor.submit(() -> {
            try {
                // получаем fingerprint агента и подключаемся с выданным ключом
                String fp = new AgentClient(host, 9090).fetchFingerprint();
                // pendingVpsAgentKey was set by onConfirmCreateServer when step 2 was shown.
                AgentClient client = new AgentClient(host, 9090, pendingVpsAgentKey, fp);
                client.ping();

                // The form is read and servers changed on the FX thread; this worker waits for it.
                ServerEntry entry = CompletableFuture.supplyAsync(
                        () -> createAndRegisterVpsServer(fp, client), Platform::runLater).join();
                // Remembered so the error path knows whether the entry already exists.
                createdEntry[0] = entry;

                // запускаем установку и показываем её прогресс до окончания
                String agentLoader = mapVpsLoaderToAgentLoader(entry.getLoader());
                String version = entry.getVersion();
                // Set before the UI update below, so the close check refuses from the moment the
                // install starts.
                vpsInstallInProgress = true;
                Platform.runLater(() -> {
                    newVpsConnectionStatusLabel.setText("Агент подключен — начинается установка сервера...");
                    serverSetupProgressBox.setVisible(true);
                    serverSetupProgressBox.setManaged(true);
                    serverSetupProgressLabel.setText(tr("server_setup_downloading"));
                    serverSetupProgressBar.setProgress(0);
                    createServerCloseBtn.setDisable(true);
                });

                client.startInstall(agentLoader, version);
                client.awaitInstall(java.time.Duration.ofSeconds(2), s ->
                        Platform.runLater(() -> {
                            // The agent reports whole percent, so 45 becomes 0.45 on the bar.
                            double progress = s.pct / 100.0;
                            serverSetupProgressBar.setProgress(progress);
                            String stageLabel;
                            // A null stage counts as an unknown stage and shows the downloading
                            // text.
                            switch (s.stage == null ? "" : s.stage) {
                                case "resolving" -> stageLabel = "Поиск версии сервера…";
                                case "downloading" -> stageLabel = tr("server_setup_downloading");
                                case "configuring" -> stageLabel = "Настройка сервера…";
                                default -> stageLabel = tr("server_setup_downloading");
                            }
                            serverSetupProgressLabel.setText(stageLabel + " " + s.pct + "%");
                        }));

                // Cleared once awaitInstall returns normally.
                vpsInstallInProgress = false;
                Platform.runLater(() -> {
                    createServerCloseBtn.setDisable(false);
                    // The server list is saved here, after the install has finished.
                    saveServers();
                    renderServerAdvancedList();
                    renderMyServersQuickList();
                    hideOverlay(createServerOverlay);
                    showToast("Сервер «" + entry.getName() + "» создан и установлен", "success");
                });

            } catch (AgentException | RuntimeException e) {
                // Cleared on every error of these types, so closing is allowed again.
                vpsInstallInProgress = false;
                ServerEntry entry = createdEntry[0];
                Platform.runLater(() -> {
                    // Once the entry exists, a second check would register the server twice; the
                    // install is retried from its card.
                    newVpsCheckConnectionBtn.setDisable(entry != null);
                    // The close button is re-enabled on failure in both cases.
                    createServerCloseBtn.setDisable(false);
                    serverSetupProgressBox.setVisible(false);
                    serverSetupProgressBox.setManaged(false);

                    // Unauthorized is checked before transport failure. Any other error shows its
                    // own message.
                    String reason = e instanceof AgentException ae && ae.isUnauthorized()
                            ? "неверный ключ"
                            : e instanceof AgentException ae && ae.isTransportFailure()
                                    ? "нет связи с сервером — проверьте, что команда выполнена"
                                    : e.getMessage();
                    // The entry exists once the agent has answered, so it is saved even though the
                    // install failed.
                    if (entry != null) {
                        // сервер уже создан и зарегистрирован — сохраняем его,
                        // чтобы установку можно было повторить из его карточки
                        saveServers();
                        // Both lists are redrawn to show the newly added entry.
                        renderServerAdvancedList();
                        renderMyServersQuickList();
                        newVpsConnectionStatusLabel.setText("Сервер подключен, но установка не удалась: " + reason
                                + " — сервер добавлен в список, установку можно повторить из его карточки позже.");
                    } else {
                        newVpsConnectionStatusLabel.setText("Не удалось подключиться: " + reason);
                    }
                });
            } catch (InterruptedException e) {
                // The interrupt status is restored; no UI update follows in that case.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Runs on the FX thread, through CompletableFuture with Platform::runLater as the executor,
     * because it reads form fields and changes servers. The worker waits for it on join.
     */
    private ServerEntry createAndRegisterVpsServer(String fingerprint, AgentClient client) {
        ServerEntry entry = createPendingVpsServer(true);
        entry.setAgentFingerprint(fingerprint);
        // Stores the already verified client in the cache, so later agent calls use it instead of
        // building a new one.
        agentClients.put(entry.getId(), client);
        return entry;
    }

    /**
     * Null, 'Vanilla' and any unlisted label all give 'vanilla'.
     */
    private String mapVpsLoaderToAgentLoader(String loader) {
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

    /** Обратное отображение agentLoader → лоадер для ServerEntry. */
    private String mapAgentLoaderToVpsLoader(String agentLoader) {
        // Null stays null, so the poller leaves the stored loader alone; an unlisted id is passed
        // through unchanged.
        if (agentLoader == null) return null;
        return switch (agentLoader) {
            case "paper" -> "Paper";
            case "purpur" -> "Purpur";
            case "pufferfish" -> "Pufferfish";
            case "fabric" -> "Fabric";
            case "pumpkin" -> "Pumpkin";
            case "vanilla" -> "Vanilla";
            default -> agentLoader;
        };
    }

    private ServerEntry createPendingVpsServer(boolean connected) {
        // A null or blank name becomes 'Новый сервер'.
        String name = newVpsNameField.getText() != null && !newVpsNameField.getText().isBlank() ? newVpsNameField.getText().trim() : "Новый сервер";
        ServerEntry entry = new ServerEntry(
                name,
                newVpsVersionCombo.getSelectionModel().getSelectedItem(),
                newVpsLoaderCombo.getSelectionModel().getSelectedItem(),
                false
        );
        entry.setHost(newVpsHostField.getText() != null ? newVpsHostField.getText().trim() : "0.0.0.0");
        try {
            // A port that does not parse falls back to 25565.
            entry.setPort(Integer.parseInt(newVpsPortField.getText().trim()));
        } catch (NumberFormatException ignored) {
            entry.setPort(25565);
        }
        // Привязываем ключ, выданный в команде установки агента
        entry.setAgentKey(pendingVpsAgentKey);
        // Its only caller passes true, after the agent has answered a ping.
        entry.setAgentConnected(connected);
        // Converts the GB slider value to MB, rounded: 1.5 gives 1536.
        entry.setRamMb((int) Math.round(newVpsRamSlider.getValue() * 1024));
        // With the hub toggle on, the entry becomes a hub. Otherwise a selected hub makes it that
        // hub's satellite, and no selection leaves it standalone.
        if (newVpsIsHub) {
            entry.setNetwork(new ServerEntry.NetworkInfo("hub", null));
        } else {
            ServerEntry hub = newVpsHubCombo.getSelectionModel().getSelectedItem();
            if (hub != null) {
                entry.setNetwork(new ServerEntry.NetworkInfo("satellite", hub.getId()));
            }
        }
        // Added to servers but not saved here; the caller saves after the install, or after the
        // install fails.
        servers.add(entry);
        return entry;
    }

    @FXML
    private void onConfirmCreateServer() {
        // Local servers are created and saved at once; the VPS tab moves on to the agent command
        // step instead.
        if ("local".equals(newServerType)) {
            String name = newServerNameField.getText() != null && !newServerNameField.getText().isBlank() ? newServerNameField.getText().trim() : "Новый сервер";
            ServerEntry entry = new ServerEntry(name, newServerVersionCombo.getSelectionModel().getSelectedItem(), newServerLoaderCombo.getSelectionModel().getSelectedItem(), true);
            try {
                // A port that does not parse falls back to the next free local port.
                entry.setPort(Integer.parseInt(newServerPortField.getText().trim()));
            } catch (NumberFormatException ignored) {
                entry.setPort(nextLocalPort());
            }
            // Converts GB to MB, rounded: 4 gives 4096.
            entry.setRamMb((int) Math.round(newServerRamSlider.getValue() * 1024));
            // Local entries are stored with agentConnected set to true.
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
        // The key is the first 16 hex characters of a random UUID with its dashes removed, new on
        // every press. It is embedded in the command the user runs on the VPS and used later by
        // the connection check.
        newVpsAgentCommandField.setText("curl -sSL https://agent-host.example/agent.sh | bash -s -- --key=" + pendingVpsAgentKey);
        newVpsConnectionStatusLabel.setText("");
        newVpsCheckConnectionBtn.setDisable(false);
        showVpsStep(2);
    }

    // ── Настройки ─────────────────────────────────────────────────────────────

    private void initSettingsScreen() {
        // Shows the version constant next to the product name.
        appVersionLabel.setText("BLauncher " + LAUNCHER_VERSION);

        long totalRam = getTotalSystemRamMb();
        long maxGb = totalRam > 0 ? totalRam / 1024 : 16;
        ramSlider.setMax(Math.max(2, maxGb));

        // Slider в ГБ, конфиг хранит МБ — делим на 1024.0, чтобы не обрезать целым делением
        int savedMb = config.getMaxMemoryMb() > 0 ? config.getMaxMemoryMb() : 6144;
        // Dividing by 1024.0 keeps fractions: 6144 MB gives 6.0 and 1536 MB gives 1.5.
        double savedGbForSlider = savedMb / 1024.0;
        // Clamped to [0.5, maxGb], so a saved 6 GB shows as 4 on a machine with 4 GB.
        ramSlider.setValue(Math.max(0.5, Math.min(maxGb, savedGbForSlider)));
        updateRamLabel();

        // The listener is attached after the initial value is set, so opening settings does not
        // write config.
        ramSlider.valueProperty().addListener((obs, old, val) -> onMaxMemoryChanged(obs, old, val));

        // Half of total RAM, at least 2 GB: 16384 MB gives 8 and 3072 MB gives 2. Unknown RAM
        // gives 6.
        long recommended = totalRam > 0 ? Math.max(2, totalRam / 1024 / 2) : 6;
        recommendedRamLabel.setText(totalRam > 0
                ? "Рекомендуется: " + recommended + " ГБ (50% от " + (totalRam / 1024) + " ГБ)"
                : "Рекомендуется: " + recommended + " ГБ");

        closeOnLaunchToggle.setSelected(config.isCloseLauncherOnLaunch());
        // As with the RAM slider, the listener is added after the initial state is set.
        closeOnLaunchToggle.selectedProperty().addListener((obs, old, val) -> onCloseOnLaunchChanged(obs, old, val));
        showSnapshotsToggle.setSelected(config.isShowSnapshots());
        offlineModeToggle.setSelected(config.isOfflineMode());

        langRuButton.setSelected("ru".equals(currentLanguage));
        langEnButton.setSelected("en".equals(currentLanguage));

        // По умолчанию ник — BL и пять цифр (BL00123)
        if (authService == null || !authService.isLoggedIn()) {
            String savedUsername = config.getLastUsername();
            if (savedUsername == null || savedUsername.isBlank()) {
                // A signed-out first run gets a generated name, saved at once so it stays the same
                // across restarts.
                savedUsername = generateDefaultUsername();
                config.setLastUsername(savedUsername);
                try { configService.saveConfig(config); } catch (Exception ignored) {}
            }
            usernameField.setText(savedUsername);
        }
        // Every change of the field, including each keystroke, is written to config.
        usernameField.textProperty().addListener((obs, old, val) -> onLastUsernameChanged(obs, old, val));
        // Binding copies usernameField's text into homeUsernameField and keeps both in step
        // afterwards.
        homeUsernameField.textProperty().bindBidirectional(usernameField.textProperty());

        scrollFpsLabel.setText("Синхронизировано с частотой обновления экрана");
    }

    private void updateRamLabel() {
        double gb = ramSlider.getValue();
        ramValueLabel.setText(formatRamGbValue(gb));
    }

    /** Значение ползунка в ГБ (округлённое); меньше 1 ГБ — показываем в МБ. */
    private static String formatRamGbValue(double gb) {
        // Below 1 GB the value is shown in MB, so 0.5 gives '512 МБ'. Otherwise it is rounded to
        // whole GB: 1.4 gives '1 ГБ' and 1.5 gives '2 ГБ'.
        if (gb < 1.0) {
            long mb = Math.round(gb * 1024.0);
            return mb + " МБ";
        }
        return Math.round(gb) + " ГБ";
    }

    private static String generateDefaultUsername() {
        // nextInt(100_000) gives 0 to 99999, padded to five digits, so 123 becomes 'BL00123'.
        int num = new Random().nextInt(100_000);
        return "BL" + String.format("%05d", num);
    }

    @FXML
    private void onUseRecommendedRam() {
        long totalRam = getTotalSystemRamMb();
        long recommended = totalRam > 0 ? Math.max(2, totalRam / 1024 / 2) : 6;
        // Setting the slider fires onMaxMemoryChanged, which stores the new value in config.
        ramSlider.setValue(recommended);
        log("[SETTINGS] Применена рекомендуемая память: " + recommended + " ГБ");
    }

    /**
     * Uses the JDK-specific bean when the platform bean is one. Returns -1 otherwise or on error,
     * which callers treat as unknown.
     */
    private long getTotalSystemRamMb() {
        try {
            var os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof OperatingSystemMXBean osBean) {
                return osBean.getTotalMemorySize() / (1024 * 1024);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @FXML
    private void onLanguageRu() {
        // Checked before switching, so the restart notice appears only on a real change.
        boolean changed = !"ru".equals(currentLanguage);
        currentLanguage = "ru";
        langRuButton.setSelected(true);
        langEnButton.setSelected(false);
        config.setLanguage("ru");
        try { configService.saveConfig(config); } catch (Exception e) { showToast("Не удалось сохранить настройки: " + e.getMessage(), "error"); }
        // Only the screen titles, play/stop and server texts are refreshed now.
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
        try { configService.saveConfig(config); } catch (Exception e) { showToast("Не удалось сохранить настройки: " + e.getMessage(), "error"); }
        refreshLanguageTexts();
        if (changed) {
            showToast("Full interface translation will apply after restarting BLauncher", "info");
        }
    }

    /**
     * Also re-renders the server texts, since they come from tr.
     */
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
        if (focusedServerId != null) renderServerDetailHeader();
    }

    @FXML
    private void onThemeViolet() { applyTheme("violet"); }

    @FXML
    private void onThemeBlack() { applyTheme("black"); }

    @FXML
    private void onThemeWhite() { applyTheme("white"); }

    /**
     * Saves the theme each time, including the call from init.
     */
    private void applyTheme(String theme) {
        currentTheme = theme;
        config.setTheme(theme);
        try { configService.saveConfig(config); } catch (Exception e) { showToast("Не удалось сохранить настройки: " + e.getMessage(), "error"); }

        // Unknown theme names fall back to the violet swatch and stylesheet.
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

        // setAll replaces every scene stylesheet with the single theme file. Before the scene
        // exists, nothing is applied.
        if (primaryStage.getScene() != null) {
            primaryStage.getScene().getStylesheets().setAll(
                    getClass().getResource(cssFile).toExternalForm()
            );
        }
    }

    /**
     * Removes 'active' from all three swatches before adding it to one, so exactly one is marked.
     */
    private void setActiveThemeSwatch(VBox active) {
        for (VBox sw : List.of(themeVioletSwatch, themeBlackSwatch, themeWhiteSwatch)) {
            sw.getStyleClass().remove("active");
        }
        active.getStyleClass().add("active");
    }

    @FXML
    private void onMicrosoftLogin() {
        // Switches to settings first, where the login code box lives.
        goToView("settings");
        microsoftLoginButton.setDisable(true);
        homeMicrosoftLoginButton.setDisable(true);
        loginStatusLabel.setText("Запрашиваем код входа...");

        executor.submit(() -> {
            try {
                // Device-code sign-in: the map carries the code for the user and the page to enter
                // it on.
                Map<String, ?> device = authService.beginLogin();
                String code = (String) device.get("userCode");
                String uri = (String) device.get("verificationUri");

                Platform.runLater(() -> {
                    loginStatusLabel.setText("Перейдите на " + uri + " и введите код:");
                    loginCodeLabel.setText(code);
                    loginCodeBox.setVisible(true);
                    loginCodeBox.setManaged(true);
                    log("[AUTH] Откройте " + uri + " и введите код: " + code);
                    try {
                        // Opening the browser is best effort; the code and address are also shown
                        // and logged.
                        Desktop.getDesktop().browse(URI.create(uri));
                    } catch (Exception ignored) { }
                });

                // Blocks this worker until sign-in completes, fails or times out.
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
                // On IOException the buttons are re-enabled, the code box is hidden and the
                // message is shown.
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
        // Clearing is itself logged, so the console shows one line afterwards.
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
            // The file name comes from local time with the pattern yyyy-MM-dd_HH-mm-ss. Two saves
            // in the same second target the same file, and writeString replaces its content.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path out = logsDir.resolve("blauncher-" + timestamp + ".log");
            Files.writeString(out, text);
            log("[CONSOLE] Лог сохранён в " + out.toAbsolutePath());
        } catch (Exception e) {
            log("[CONSOLE] Не удалось сохранить лог: " + e.getMessage());
        }
    }

    /**
     * The check runs on the executor. No manifest, no version, or a version not newer than
     * LAUNCHER_VERSION does nothing.
     */
    private void checkForUpdateInBackground() {
        executor.submit(() -> {
            UpdateService.UpdateManifest manifest = updateService.checkForUpdate();
            if (manifest == null || manifest.latestVersion == null) return;
            if (updateService.isNewer(manifest.latestVersion, LAUNCHER_VERSION)) {
                // Stored before the modal is posted, since showUpdateModal reads it.
                pendingUpdateManifest = manifest;
                Platform.runLater(this::showUpdateModal);
            }
        });
    }

    /**
     * Resets the modal to its pre-download state each time it is shown.
     */
    private void showUpdateModal() {
        if (pendingUpdateManifest == null) return;
        updateVersionLabel.setText(LAUNCHER_VERSION + " → " + pendingUpdateManifest.latestVersion);
        updateChangelogLabel.setText(
                pendingUpdateManifest.changelog != null && !pendingUpdateManifest.changelog.isBlank()
                        ? pendingUpdateManifest.changelog
                        : "Список изменений недоступен.");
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
        // ignoring case; a jar run by java.exe or javaw.exe counts as jar. An unknown path counts as
        // jar, so that case never reaches the self-replacing restart.
        boolean selfIsExe = selfPath != null && selfPath.toString().toLowerCase(Locale.ROOT).endsWith(".exe")
                && !selfPath.getFileName().toString().toLowerCase(Locale.ROOT).matches("javaw?\\.exe");
        // The download URL and checksum are picked for the same artifact kind, exe or jar.
        String url = selfIsExe ? pendingUpdateManifest.downloadUrlExe : pendingUpdateManifest.downloadUrlJar;
        String sha256 = selfIsExe ? pendingUpdateManifest.sha256Exe : pendingUpdateManifest.sha256Jar;

        // A missing URL stops before any control changes.
        if (url == null || url.isBlank()) {
            showToast("Ссылка на обновление недоступна — попробуйте позже", "error");
            return;
        }

        updateNowBtn.setDisable(true);
        updateLaterBtn.setDisable(true);
        updateProgressBox.setVisible(true);
        updateProgressBox.setManaged(true);
        updateProgressLabel.setText("Скачивание обновления…");
        updateProgressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        executor.submit(() -> {
            try {
                // The service reports whole percent, and the bar gets the fraction.
                Path downloaded = updateService.downloadAndVerify(url, sha256, pct ->
                        Platform.runLater(() -> updateProgressBar.setProgress(pct / 100.0)));

                // Jar installs are not replaced automatically; the user gets the download path
                // instead.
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
                // The update is applied to selfPath before exit; selfIsExe being true guarantees
                // selfPath is not null here.
                updateService.applyUpdateAndRestart(downloaded, selfPath);
                Platform.runLater(() -> {
                    // Background work is stopped before the FX platform exits, then the JVM ends.
                    shutdownBackgroundProcesses();
                    Platform.exit();
                    System.exit(0);
                });
            } catch (Exception e) {
                // On failure the modal returns to its choice state, with both buttons enabled and
                // the progress box hidden.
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

    /**
     * Returns the running process's command path, or null when the OS does not report it.
     */
    private Path resolveCurrentExecutablePath() {
        try {
            return ProcessHandle.current().info().command().map(s -> Path.of(s)).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Order: stop all local servers, then the focused poller and the stats service. shutdownNow
     * then interrupts every executor task still running.
     */
    public void shutdownBackgroundProcesses() {
        try {
            // Failures while stopping servers are ignored, so the rest of shutdown still runs.
            if (gameLaunchService != null && gameLaunchService.isServerRunning()) {
                gameLaunchService.stopAllServers();
            }
        } catch (Exception ignored) { }
        if (focusedPoller != null) focusedPoller.stop();
        if (onlineStatsService != null) onlineStatsService.stop();
        executor.shutdownNow();
    }

    /**
     * Called for every text change, so each keystroke saves config.
     */
    private void onLastUsernameChanged(ObservableValue<? extends String> obs, String o, String n) {
        config.setLastUsername(n);
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    private void onCloseOnLaunchChanged(ObservableValue<? extends Boolean> obs, Boolean o, Boolean n) {
        config.setCloseLauncherOnLaunch(n);
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    /**
     * Converts GB to MB, truncating: 6.7 gives 6860. The minimum is reset to 512 MB on every
     * change.
     */
    private void onMaxMemoryChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        updateRamLabel();
        config.setMaxMemoryMb((int) (n.doubleValue() * 1024));
        config.setMinMemoryMb(512);
        try { configService.saveConfig(config); } catch (Exception ignored) { }
    }

    /**
     * Selecting a row re-renders the list to move the highlight, and regenerates the code.
     */
    private void onExportBuildRowClicked(Profile p, MouseEvent ev) {
        exportSelectedBuild = p;
        renderExportBuildRow();
        renderExportLink();
    }

    /**
     * Uses editingBuild at click time; after a removal the list is read again from
     * modrinthService.
     */
    private void onRemoveModClicked(ModInfo mod, ActionEvent ev) {
        try {
            modrinthService.deleteMod(editingBuild.getName(), mod);
            renderEditBuildModsList();
        } catch (IOException ex) {
            log("[BUILDS] Не удалось удалить мод: " + ex.getMessage());
        }
    }

    /**
     * 'Pumpkin' disables the version combo and shows a prompt instead; any other choice enables it
     * again.
     */
    private void onReinstallLoaderSelectionChanged(
            ObservableValue<? extends String> obs, String o, String n) {
        boolean pumpkin = "Pumpkin".equals(n);
        reinstallVersionCombo.setDisable(pumpkin);
        reinstallVersionCombo.setPromptText(pumpkin ? "Не требуется для Pumpkin" : null);
    }

    private ListCell<ServerEntry> buildServerListCell(ListView<ServerEntry> lv) {
        return new ListCell<>() {
            @Override
            protected void updateItem(ServerEntry item, boolean empty) {
                super.updateItem(item, empty);
                // An empty cell, including the closed combo with no hub chosen, reads 'Нет
                // (отдельный сервер)'.
                setText(empty || item == null ? "Нет (отдельный сервер)" : item.getName());
            }
        };
    }

    private void onVpsLoaderSelectionChanged(
            ObservableValue<? extends String> obs, String o, String n) {
        boolean pumpkin = "Pumpkin".equals(n);
        newVpsVersionCombo.setDisable(pumpkin);
        newVpsVersionCombo.setPromptText(pumpkin ? "Не требуется для Pumpkin" : null);
    }

    /**
     * Keeps the label in step with the slider, using the same GB/MB formatting as settings.
     */
    private void onVpsRamChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        newVpsRamValueLabel.setText(formatRamGbValue(n.doubleValue()));
    }

    private void onServerRamChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        newServerRamValueLabel.setText(formatRamGbValue(n.doubleValue()));
    }

    /**
     * Both build combo listeners delegate to refreshBuildLoaderVersions, so a change of either one
     * refetches loader versions.
     */
    private void onBuildLoaderTypeChanged(ObservableValue<? extends String> obs, String o, String n) {
        refreshBuildLoaderVersions();
    }

    private void onBuildGameVersionChanged(ObservableValue<? extends String> obs, String o, String n) {
        refreshBuildLoaderVersions();
    }

    /**
     * Mirrors hideOverlay: the layer hides only when this was the last toast and no modal is
     * visible.
     */
    private void onToastDismissed(Label toast, ActionEvent ev) {
        toastStack.getChildren().remove(toast);
        boolean anyOverlay = overlayLayer.getChildren().stream()
                .anyMatch(n -> n != toastStack && n.isVisible());
        if (!anyOverlay && toastStack.getChildren().isEmpty()) {
            overlayLayer.setVisible(false);
            overlayLayer.setManaged(false);
        }
    }

    /**
     * Clicking a network link focuses that server in the detail view.
     */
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
        e.consume();
        confirmAndDeleteServer(s);
    }

    private void onToggleServerClicked(ServerEntry s, ActionEvent e) {
        e.consume();
        toggleServerRunning(s);
    }

    /**
     * Runs when focus leaves the field. Blank text is stored as null and other text is trimmed, so
     * '  host:25565 ' becomes 'host:25565'. The server list is saved only when the value differs.
     */
    private void onTunnelAddressFocusChanged(ObservableValue<? extends Boolean> o, Boolean was, Boolean isFocused) {
        if (isFocused) return;
        ServerEntry entry = findServer(focusedServerId);
        if (entry == null) return;
        String newAddr = tunnelAddressField.getText();
        if (newAddr != null) newAddr = newAddr.isBlank() ? null : newAddr.trim();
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
                // Shows the build name; empty cells show nothing.
                setText(empty || item == null ? null : item.getName());
            }
        };
    }

    /**
     * Remembers the mod, then opens the create modal. onConfirmCreateBuild installs it;
     * onCloseCreateBuild drops it.
     */
    private void onAddModToNewBuildClicked(ModInfo mod, ActionEvent e) {
        pendingModForNewBuild = mod;
        onOpenCreateBuild();
    }

    private void onInstallModToBuildClicked(ModInfo mod, Profile build, Button btn, ActionEvent e) {
        installModIntoBuild(mod, build, btn);
    }

    private void onAddModClicked(ModInfo mod, Button btn, ActionEvent e) {
        showAddModTargetMenu(mod, btn);
    }

    /**
     * playFromStart restarts the 300 ms pause on every change, so the search runs only after
     * typing stops.
     */
    private void onModsSearchTextChanged(ObservableValue<? extends String> o, String was, String text) {
        modsSearchDebounce.playFromStart();
    }

    private void onModsSearchAction(ActionEvent e) { onSearch(); }

    /**
     * Maps the content-type labels to ids. Null or any other label gives 'mod'.
     */
    private void onContentTypeChanged(ObservableValue<? extends String> o, String oldTab, String newTab) {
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

    /**
     * Selecting a card returns to the home screen, with all build panels re-rendered for the new
     * selection.
     */
    private void onBuildCardClicked(Profile p, MouseEvent e) {
        selectedBuild = p;
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        goToView("home");
    }

    /**
     * Opens the edit modal instead of selecting the build.
     */
    private void onBuildCardEditClicked(Profile p, MouseEvent e) {
        e.consume();
        onOpenEditBuild(p);
    }

    private void onBuildLikeClicked(Profile p, MouseEvent e) {
        e.consume();
        // The like flag is saved at once, and both grids redraw because the home grid shows liked
        // builds only.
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
                setText(versionDownloadService.isVersionInstalled(v) ? "✓ " + v : v);
            }
        };
    }
}
