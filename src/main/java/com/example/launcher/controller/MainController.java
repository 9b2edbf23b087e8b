package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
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
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.NewsService;
import com.example.launcher.service.OnlineStatsService;
import com.example.launcher.service.PluginLicenseService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.ServerService;
import com.example.launcher.service.UpdateService;
import com.example.launcher.service.VersionDownloadService;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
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
    @FXML private ToggleButton navHomeButton;
    @FXML private ToggleButton navBuildsButton;
    @FXML private ToggleButton navModsButton;
    @FXML private ToggleButton navServerButton;
    @FXML private ToggleButton navSettingsButton;

    // ── Фон ─────────────────────────────────────────────────────
    @FXML private Region backgroundView;
    /**
     * Modal overlays in this class are StackPanes, and showOverlay/hideOverlay take a plain Node,
     * so the plugins panel can show its own overlays through the same path.
     */
    @FXML private StackPane overlayLayer;

    // ── Экраны ──────────────────────────────────────────────────
    @FXML private ScrollPane screenHome;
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
    @FXML private HBox editableMetaRow;
    @FXML private ComboBox<String> homeVanillaVersionCombo;
    @FXML private ComboBox<String> homeVanillaLoaderCombo;
    @FXML private Button playButton;
    @FXML private ProgressBar launchProgressBar;
    @FXML private Label playHint;
    @FXML private Button stopButton;
    @FXML private Label homeStatusLabel;
    @FXML private HBox homeAccountRow;
    // Поля логина/Microsoft на Главной, парные к полям в Настройках.
    @FXML private TextField homeUsernameField;
    /**
     * Paired with microsoftLoginButton in Settings, in the same way homeUsernameField is paired
     * with usernameField.
     */
    @FXML private Button homeMicrosoftLoginButton;
    @FXML private FontIcon homeAccountIcon;
    @FXML private Label homeAccountLabel;

    // ── Builds ───────────────────────────────────────────────────
    @FXML private ComboBox<String> buildsSortCombo;
    @FXML private ComboBox<String> buildsLoaderFilterCombo;
    @FXML private FlowPane allBuildsGrid;
    @FXML private Label buildsEmptyStateLabel;

    // ── Mods ─────────────────────────────────────────────────────
    @FXML private TextField modsSearchField;
    @FXML private ComboBox<String> modsContentTypeCombo;
    @FXML private ComboBox<String> modsVersionFilterCombo;
    @FXML private ComboBox<String> modsLoaderFilterCombo;
    @FXML private Button modsSearchButton;
    @FXML private VBox modsListPanel;

    // ── Server ───────────────────────────────────────────────────
    @FXML private ComboBox<Profile> serverBuildCombo;
    @FXML private Button serverStartBtn;
    @FXML private HBox serverLockedMetaRow;
    @FXML private Label serverVersionChip;
    @FXML private Label serverLoaderChip;
    @FXML private HBox serverEditableMetaRow;
    @FXML private ComboBox<String> serverVanillaVersionCombo;
    @FXML private ComboBox<String> serverVanillaLoaderCombo;
    @FXML private Label serverStatusLabel;
    @FXML private ProgressIndicator serverStartSpinner;
    @FXML private VBox myServersQuickList;

    // ── Server Advanced ──────────────────────────────────────────
    @FXML private Label serverAdvancedSummaryLabel;
    @FXML private VBox serverAdvancedList;

    // ── Server Detail ─────────────────────────────────────────────
    @FXML private Label serverDetailTitle;
    @FXML private Label serverDetailSub;
    @FXML private VBox agentPanel;
    @FXML private Label agentStatusLine;
    @FXML private TextField agentCommandField;
    @FXML private Button agentCheckBtn;
    @FXML private VBox consolePanel;
    @FXML private Button serverDetailToggleBtn;
    @FXML private Button serverDetailHelpBtn;
    @FXML private TextArea consoleArea;
    @FXML private TextField consoleCommandField;
    @FXML private Button consoleSendBtn;
    @FXML private VBox tunnelPanel;
    @FXML private Label tunnelSubLabel;
    @FXML private ToggleButton tunnelToggleBtn;
    @FXML private HBox tunnelAddressRow;
    @FXML private TextField tunnelAddressField;
    @FXML private VBox localAddressBox;
    @FXML private TextField localAddressField;
    @FXML private VBox networkPanel;
    @FXML private VBox networkPanelBody;
    @FXML private VBox reinstallPanel;
    @FXML private ComboBox<String> reinstallVersionCombo;
    @FXML private ComboBox<String> reinstallLoaderCombo;
    @FXML private Button reinstallBtn;
    @FXML private VBox brandPluginsPanel;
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
    @FXML private TextField usernameField;
    @FXML private Button microsoftLoginButton;
    @FXML private Label loginStatusLabel;
    @FXML private VBox loginCodeBox;
    @FXML private Label loginCodeLabel;
    @FXML private Button copyCodeButton;
    @FXML private TextArea gameConsoleOutput;
    @FXML private VBox loaderVersionBox;
    @FXML private ComboBox<String> loaderVersionCombo;
    @FXML private ProgressIndicator loaderVersionSpinner;
    @FXML private Label legacyVersionHintLabel;
    @FXML private Label scrollFpsLabel;
    @FXML private VBox adsContainer;
    @FXML private Label appVersionLabel;

    // ── Модал создания сборки ────────────────────────────────────
    @FXML private StackPane createBuildOverlay;
    @FXML private Label createBuildModalTitle;
    @FXML private TextField buildNameField;
    @FXML private ComboBox<String> buildVersionCombo;
    @FXML private ComboBox<String> buildLoaderCombo;
    @FXML private VBox buildLoaderVersionBox;
    @FXML private ComboBox<String> buildLoaderVersionCombo;
    @FXML private Button createBuildConfirmBtn;
    /** Секция «моды сборки» в модалке редактирования. */
    @FXML private VBox editBuildModsSection;
    @FXML private VBox editBuildModsList;
    @FXML private Hyperlink deleteBuildLink;

    // ── Модал шаринга (экспорт/импорт) ───────────────────────────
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
    @FXML private Button importConfirmBtn;
    @FXML private Label importStatusLabel;

    // ── Модал выбора типа сервера при создании ───────────────────
    @FXML private StackPane createServerOverlay;
    @FXML private ToggleButton serverTypeTabLocal;
    @FXML private ToggleButton serverTypeTabVps;
    /** Шаг 1 для ЛОКАЛЬНОГО сервера: форма имени/версии/ОЗУ. */
    @FXML private VBox createLocalPanel;
    @FXML private TextField newServerNameField;
    @FXML private TextField newServerPortField;
    @FXML private ComboBox<String> newServerVersionCombo;
    @FXML private ComboBox<String> newServerLoaderCombo;
    @FXML private Slider newServerRamSlider;
    @FXML private Label newServerRamValueLabel;
    /** Шаг 1 для VPS: данные подключения к агенту. */
    @FXML private VBox createVpsStep1Panel;
    @FXML private TextField newVpsNameField;
    @FXML private TextField newVpsHostField;
    @FXML private TextField newVpsPortField;
    @FXML private ComboBox<String> newVpsVersionCombo;
    @FXML private ComboBox<String> newVpsLoaderCombo;
    @FXML private Slider newVpsRamSlider;
    @FXML private Label newVpsRamValueLabel;
    @FXML private ToggleButton newVpsIsHubToggle;
    @FXML private VBox newVpsHubPickerRow;
    @FXML private ComboBox<ServerEntry> newVpsHubCombo;
    /** Шаг 2 для VPS: команда запуска агента + проверка подключения. */
    @FXML private VBox createVpsStep2Panel;
    @FXML private TextField newVpsAgentCommandField;
    @FXML private Button newVpsCheckConnectionBtn;
    @FXML private Label newVpsConnectionStatusLabel;
    @FXML private Button createServerConfirmBtn;
    @FXML private Button createServerCloseBtn;
    @FXML private VBox serverSetupProgressBox;
    @FXML private Label serverSetupProgressLabel;
    @FXML private ProgressBar serverSetupProgressBar;

    // ── Toast'ы ──────────────────────────────────────────────────
    @FXML private VBox toastStack;

    // ── Модал обновления ─────────────────────────────────────────
    @FXML private StackPane updateOverlay;
    @FXML private Label updateModalTitle;
    @FXML private Label updateVersionLabel;
    @FXML private Label updateChangelogLabel;
    @FXML private VBox updateProgressBox;
    @FXML private Label updateProgressLabel;
    @FXML private ProgressBar updateProgressBar;
    @FXML private Button updateLaterBtn;
    @FXML private Button updateNowBtn;

    // ── Сервисы ──────────────────────────────────────────────────
    private LauncherConfig config;
    /**
     * Non-final services start as null and stay null until assigned, so reading one earlier throws
     * a NullPointerException. The final services below are created as soon as the controller is
     * constructed.
     */
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private ModLoaderService modLoaderService;
    private GameLaunchService gameLaunchService;
    /** Логика панели «Дополнения» (см. PluginsPanelController); этот класс
     *  только отдаёт ей доступ к UI/сервисам через Host. */
    private final PluginLicenseService pluginLicenseService = new PluginLicenseService();
    /**
     * Both services must stay declared above pluginsPanelController. Field initializers run in
     * textual order, so moving either one below would pass null into the panel's constructor.
     */
    private final BrandPluginCatalogService brandPluginCatalogService = new BrandPluginCatalogService();
    /**
     * The anonymous Host reads controller fields only when one of its methods is called, not when
     * it is created. executor is declared further down and is still null while this initializer
     * runs, so the panel's constructor must not call runInBackground.
     */
    private final PluginsPanelController pluginsPanelController = new PluginsPanelController(
            new PluginsPanelController.Host() {
                @Override public ServerEntry findFocusedServer() {
                    // focusedServerId is read on every call, so the panel always sees the server
                    // focused at that moment rather than the one focused at construction.
                    return MainController.this.findServer(MainController.this.focusedServerId);
                }
                @Override public void saveServers() { MainController.this.saveServers(); }
                @Override public void showToast(String title, String message) {
                    MainController.this.showToast(title, message);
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
                    // The task runs on a pool thread, not the JavaFX Application Thread, so any
                    // scene-graph change it makes has to go through Platform.runLater. The
                    // returned Future is dropped, so an exception thrown by the task is kept in
                    // that Future and never surfaces.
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
    /**
     * Created eagerly, unlike most services, because it has no constructor arguments that depend
     * on later setup.
     */
    private final UpdateService updateService = new UpdateService();
    private UpdateService.UpdateManifest pendingUpdateManifest;
    private ServerService serverService;
    private Path gameDir;
    private Stage primaryStage;

    // ── Состояние ────────────────────────────────────────────────
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Plain ArrayList without synchronization. Changes made from executor threads while the UI
     * reads it need a hand-off, for example through Platform.runLater.
     */
    private final List<Profile> builds = new ArrayList<>();
    private Profile selectedBuild;
    private static final String VANILLA_LABEL = "Без модов и сборок";
    /**
     * Unsynchronized like builds. The Host gives the plugins panel indirect access to entries in
     * this list through findServer and saveServers.
     */
    private final List<ServerEntry> servers = new ArrayList<>();
    private String focusedServerId;
    /** Id сервера, чей лог сейчас показан в {@link #consoleArea}. */
    private String consoleAreaServerId;
    /**
     * Keyed by String and not synchronized. agentClientFor is also reachable through the Host, so
     * calls from executor threads and the FX thread can overlap here.
     */
    private final Map<String, AgentClient> agentClients = new HashMap<>();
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
    /**
     * Default theme. It matches themeVioletSwatch; the other swatches are black and white.
     */
    private String currentTheme = "violet";

    /**
     * withZone is required to format an Instant; without a zone, formatting one throws
     * UnsupportedTemporalTypeException. HH gives a 24-hour clock, for example 14:05:09. The
     * default zone is captured once when the class loads, so a later change to the JVM default
     * zone does not affect it.
     */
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
    private volatile List<String> versionListCache = new ArrayList<>(FALLBACK_VERSIONS);

    /** Combo'шки где version-list должен быть обновлён после получения свежих данных. */
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();
    /** Флаг программного восстановления vanilla-комбобоксов. */
    private boolean restoringVanillaCombos = false;

    // Версия-«водораздел» для фона: [maj, min, patch] — 1.12.2
    private static final int[] WHITE_SPLASH_CUTOFF = {1, 12, 2};

    /** Последние результаты поиска в каталоге модов. */
    private final List<ModInfo> currentModResults = new ArrayList<>();

    // Тип контента в каталоге; по умолчанию моды.
    private String activeContentType = "mod";

    // Задержка 300 мс перед поиском, чтобы не спамить запросами.
    private final PauseTransition modsSearchDebounce =
            new PauseTransition(Duration.millis(300));

    /**
     * Мод, который пользователь выбрал в каталоге для создания новой сборки.
     */
    private ModInfo pendingModForNewBuild;

    /** Строка вывода с командой после префикса «System chat: ». */
    private static final Pattern HELP_COMMAND_LINE =
            Pattern.compile("System chat: (/\\S.*)$");

}
