package com.example.launcher.controller;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.AdsService;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.JavaDownloadService;
import com.example.launcher.service.JavaVersionDetector;
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.NewsService;
import com.example.launcher.service.OnlineStatsService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.ServerService;
import com.example.launcher.service.VersionDownloadService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MainController {

    // ─── FXML brand-plugins ───
    @FXML private VBox brandPluginsList;
    @FXML private TextField brandPluginKeyField;
    @FXML private Button brandPluginActivateBtn;
    @FXML private Label brandPluginKeyStatusLabel;

    /**
     * Null until init runs. Each call to init replaces them and starts new services, so init is
     * meant to run once.
     */
    private LauncherConfig config;
    private ConfigService configService;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private ModLoaderService modLoaderService;
    private GameLaunchService gameLaunchService;
    private AdsService adsService;
    private NewsService newsService;
    private ModrinthService modrinthService;
    private JavaVersionDetector javaVersionDetector;
    private JavaDownloadService javaDownloadService;
    private AuthService authService;
    private OnlineStatsService onlineStatsService;
    private ServerService serverService;
    private Path gameDir;
    private Stage primaryStage;
    /**
     * Stays "ru" until init reads the configured language. tr calls made earlier in init,
     * including from restoreSavedAccount, use this value.
     */
    private String currentLanguage = "ru";

    /** Все ComboBox с версиями MC. */
    private final List<ComboBox<String>> versionCombosToRefresh = new ArrayList<>();

    /** Задержка перед поиском модов после ввода текста. */
    private final PauseTransition modsSearchDebounce = new PauseTransition(Duration.millis(300.0));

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
     * Takes the command name after a leading slash, e.g. "/ban-ip player" gives "ban-ip". Digits
     * and ':' end the name, so "/minecraft:give" gives "minecraft". Text without a leading slash
     * does not match.
     */
    private static final Pattern COMMAND_NAME = Pattern.compile("^/([a-zA-Z_-]+)");

    private Profile editingBuild;
    private long buildLoaderVersionRequestSeq;

    /**
     * Each entry is two colours joined by a comma. There are five entries.
     */
    private static final String[] CARD_GRADIENTS = {"#4b5563,#1f2937", "#0f766e,#022c22", "#9a3412,#450a0a",
            "#a16207,#422006", "#1e40af,#0f172a"};

    private Profile exportSelectedBuild;
    private String newServerType;
    private int vpsStep;
    private boolean newVpsIsHub;
    private String pendingVpsAgentKey;
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    private volatile boolean vpsInstallInProgress;

    private String tr(String key) {
        return Strings.tr(key, currentLanguage);
    }

    public MainController() {
        // The handler runs only when the 300 ms pause finishes.
        modsSearchDebounce.setOnFinished(event -> _lambda$new$44(event));
        buildLoaderVersionRequestSeq = 0L;
        // The new-server wizard starts at step 1, with the "local" type and no hub.
        newServerType = "local";
        vpsStep = 1;
        newVpsIsHub = false;
        vpsInstallInProgress = false;
    }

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
        // GameLaunchService is built here from gameDir and config, so it depends on init having
        // received them.
        this.gameLaunchService = new GameLaunchService(
                gameDir, modLoaderService, versionDownloadService, config);
        // The account is kept in account.json inside gameDir.
        this.authService = new AuthService(gameDir.resolve("account.json"));
        // The logger and the link to the launch service are set before restoreSavedAccount, so
        // both are in place while the account is restored.
        this.authService.setLogger(this::log);
        this.gameLaunchService.setAuthService(authService);
        restoreSavedAccount();
        // Started during init; each init call starts a new instance.
        this.onlineStatsService = new OnlineStatsService(gameDir, config);
        this.onlineStatsService.start();

        // A null or blank language falls back to "ru". This runs after the services are created,
        // so their setup still sees the default.
        this.currentLanguage = config.getLanguage() != null && !config.getLanguage().isBlank()
                ? config.getLanguage() : "ru";

        // Брендовая панель «Плагины»
        pluginsPanelController.wire(brandPluginsList, brandPluginKeyField,
                brandPluginActivateBtn, brandPluginKeyStatusLabel);

        // Builds and servers are loaded before any screen is initialised or rendered.
        loadBuilds();
        loadServers();

        initNavigation();
        initHomeScreen();
        initBuildsScreen();
        initModsScreen();
        initServerScreens();
        initSettingsScreen();
        initModals();

        // Подсветка версий, уже скачанных локально
        for (ComboBox<String> combo : versionCombosToRefresh) {
            // Runs after all the init*Screen calls, so it covers every combo in the list at this
            // point. Combos added later are not styled here.
            styleVersionComboWithInstalledMarker(combo);
        }

        // Switches to the home view before the grids and panels are first drawn.
        goToView("home");
        renderHomeBuildGrid();
        renderBuildsGrid();
        renderCurrentBuildPanel();
        renderHomeAccountRow();

        // Начальная отрисовка раздела серверов
        refreshServerBuildCombo();
        renderMyServersQuickList();
        refreshVpsStatusesInBackground();

        String theme = config.getTheme();
        // A null, blank or "light" theme becomes "violet". Any other value is applied as stored,
        // e.g. "dark" stays "dark".
        applyTheme(theme == null || theme.isBlank() || "light".equals(theme) ? "violet" : theme);

        // Кэш списка версий
        refreshVersionListCache();

        // Каталог плагинов
        loadBrandPluginCatalog();

        // Проверка обновлений лаунчера в фоне
        checkForUpdateInBackground();
    }

}
