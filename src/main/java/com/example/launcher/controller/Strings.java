/*
 * Maps a text key and a language code to user-facing text, with Russian and English supplied for
 * every entry shown. buildDictionary fills a static map from key to per-language map once, when
 * the class initializes. tr is the only way in: it reads that map and picks the requested
 * language, then Russian, then the key itself. Nothing writes to the map after initialization, so
 * callers only ever read it.
 */
package com.example.launcher.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Localization dictionary. Russian is the default: a language with no entry for
 * a key falls back to the Russian text, and a key that is not in the dictionary
 * at all is returned as-is.
 */
final class Strings {

    /**
     * The private constructor blocks instantiation, so the dictionary is reached only through the
     * static tr method.
     */
    private Strings() {}

    /**
     * The outer key is the text key and the inner key is the language code. The map is built
     * during class initialization, so it is complete before tr can run. An exception thrown while
     * building it, such as a duplicate language key inside one Map.of, becomes an
     * ExceptionInInitializerError and leaves the class unusable.
     */
    private static final Map<String, Map<String, String>> DICTIONARY = buildDictionary();

    /** Returns the translation for {@code key} in {@code lang}, falling back to Russian. */
    static String tr(String key, String lang) {
        // A null key is accepted here because the outer map is a HashMap; it finds no entry, and
        // the next line returns it as null.
        Map<String, String> translations = DICTIONARY.get(key);
        // Unknown keys come back unchanged, so tr("nav_settings", "en") gives "nav_settings", and
        // a missing translation shows up as its key rather than as blank text.
        if (translations == null) return key;
        // The inner maps come from Map.of, whose lookups reject a null argument with
        // NullPointerException, so lang must be non-null. A known key with a null lang throws
        // rather than falling back to Russian.
        String value = translations.get(lang);
        // Worked cases: tr("play_btn", "en") returns "Play", while tr("play_btn", "de") finds no
        // "de" entry and returns the Russian "Играть". Codes are compared as exact strings, so
        // "EN" also falls back to Russian. An entry lacking both the requested language and "ru"
        // would return the key itself, though every entry here has "ru".
        return value != null ? value : translations.getOrDefault("ru", key);
    }

    /**
     * Each put registers one key, and putting the same key twice silently keeps only the later
     * translations, so every new key needs a unique name. Adding a language means adding a pair to
     * each Map.of, which accepts up to ten pairs.
     */
    private static Map<String, Map<String, String>> buildDictionary() {
        // A plain HashMap is enough because it is written only inside this method, before the
        // field is assigned, and is only read afterwards.
        Map<String, Map<String, String>> d = new HashMap<>();

        // --- Navigation ---
        d.put("nav_home", Map.of("ru", "Главная", "en", "Home"));
        d.put("nav_builds", Map.of("ru", "Сборки", "en", "Builds"));

        // --- Home ---
        d.put("home_sub", Map.of("ru", "Запусти без модов или выбери одну из популярных сборок", "en", "Launch without mods or pick one of your popular builds"));
        // Keys are grouped by screen only for reading; tr ignores the grouping and looks keys up
        // by exact, case-sensitive name.
        d.put("play_btn", Map.of("ru", "Играть", "en", "Play"));
        d.put("play_hint", Map.of("ru", "Готово к запуску", "en", "Ready to launch"));
        d.put("current_build_title", Map.of("ru", "Сейчас выбрано", "en", "Currently selected"));
        d.put("builds_title", Map.of("ru", "Все сборки", "en", "All Builds"));
        d.put("builds_sub", Map.of("ru", "Выбери сборку - версия и загрузчик зафиксированы под её моды", "en", "Pick a build — its version and loader are locked to match its mods"));
        d.put("add_server_btn", Map.of("ru", "+ Новый сервер", "en", "+ New server"));
        d.put("label_build", Map.of("ru", "СБОРКА", "en", "BUILD"));
        d.put("label_version", Map.of("ru", "Версия Minecraft", "en", "Minecraft version"));
        d.put("label_loader", Map.of("ru", "Загрузчик", "en", "Loader"));
        d.put("loader_version_label", Map.of("ru", "Версия загрузчика", "en", "Loader version"));

        // --- Mods ---
        d.put("mods_title", Map.of("ru", "Моды", "en", "Mods"));
        d.put("mods_sub", Map.of("ru", "Найди мод и добавь его в любую свою сборку", "en", "Find a mod and add it to any of your builds"));

        // --- Settings ---
        d.put("settings_title", Map.of("ru", "Настройки", "en", "Settings"));
        d.put("settings_sub", Map.of("ru", "Общие параметры лаунчера - применяются ко всем сборкам", "en", "General launcher settings — apply to every build"));
        d.put("ram_title", Map.of("ru", "Память (RAM)", "en", "Memory (RAM)"));
        d.put("language_title", Map.of("ru", "Язык интерфейса", "en", "Interface language"));
        d.put("language_sub", Map.of("ru", "Меняет язык всего лаунчера", "en", "Changes the whole launcher's language"));
        d.put("login_code_hint", Map.of("ru", "В открывшемся окне введите этот код:", "en", "Enter this code in the window that opened:"));
        d.put("microsoft_login_btn", Map.of("ru", "Войти через Microsoft", "en", "Sign in with Microsoft"));
        d.put("theme_title", Map.of("ru", "Тема оформления", "en", "Theme"));
        d.put("theme_white", Map.of("ru", "Белая", "en", "White"));
        d.put("theme_black", Map.of("ru", "Чёрная", "en", "Black"));
        d.put("theme_violet", Map.of("ru", "Фиолетовая", "en", "Violet"));
        d.put("show_snapshots_label", Map.of("ru", "Показывать снапшоты", "en", "Show snapshots"));
        d.put("show_snapshots_sub", Map.of("ru", "Еженедельные тестовые сборки Minecraft в списках версий", "en", "Weekly Minecraft development builds in version lists"));
        d.put("offline_mode_label", Map.of("ru", "Играть офлайн", "en", "Play offline"));
        d.put("offline_mode_sub", Map.of("ru", "Запуск без сети, даже если выполнен вход в Microsoft — только для уже скачанных версий", "en", "Launch with no network, even if signed into Microsoft — only for already-downloaded versions"));
        d.put("recommended_ram_btn", Map.of("ru", "Рекомендуемое", "en", "Recommended"));
        d.put("close_launcher_label", Map.of("ru", "Закрывать лаунчер при запуске игры", "en", "Close launcher when the game starts"));
        d.put("close_launcher_sub", Map.of("ru", "Освобождает память во время игры", "en", "Frees up memory while playing"));
        d.put("scroll_fps_label", Map.of("ru", "Синхронизировано с частотой обновления экрана", "en", "Synced to display refresh rate"));

        // --- Account ---
        d.put("account_title", Map.of("ru", "Аккаунт", "en", "Account"));

        // --- Server ---
        d.put("server_title", Map.of("ru", "Сервер", "en", "Server"));
        d.put("server_sub", Map.of("ru", "Запуск локального или подключение к внешнему серверу", "en", "Run a local server or connect to an external one"));
        d.put("servers_title", Map.of("ru", "Серверы", "en", "Servers"));
        // The counts in this text are literal zeros, and tr performs no substitution, so live
        // counts cannot come from this entry through tr.
        d.put("server_summary_zero", Map.of("ru", "Запущено: 0 - Остановлено: 0", "en", "Running: 0 · Stopped: 0"));
        d.put("server_host_label", Map.of("ru", "Адрес (host)", "en", "Address (host)"));
        d.put("server_port_label", Map.of("ru", "Порт", "en", "Port"));
        d.put("server_is_hub_label", Map.of("ru", "Это хаб (прокси-сервер)", "en", "This is a hub (proxy server)"));
        d.put("server_is_hub_sub", Map.of("ru", "Другие серверы смогут подключаться к нему как сателлиты", "en", "Other servers can connect to it as satellites"));
        d.put("add_plugin_title", Map.of("ru", "Добавить плагин", "en", "Add plugin"));
        d.put("server_advanced_btn", Map.of("ru", "Расширенные настройки", "en", "Advanced settings"));
        d.put("server_attach_hub_label", Map.of("ru", "Подключить к хабу", "en", "Attach to a hub"));
        d.put("server_setup_downloading", Map.of("ru", "Скачивание ядра сервера…", "en", "Downloading server core…"));
        d.put("tunnel_label", Map.of("ru", "Доступ из интернета", "en", "Internet access"));
        d.put("tunnel_sub", Map.of("ru", "Заведёт публичный адрес - друзья заходят по нему, ничего ставить не нужно", "en", "Sets up a public address — friends connect through it, nothing to install"));

        // --- Agent panel ---
        d.put("agent_check_btn", Map.of("ru", "Проверить подключение", "en", "Check connection"));
        d.put("agent_install_label", Map.of("ru", "Выполните эту команду на сервере по SSH - один раз, займёт минуту:", "en", "Run this command on the server over SSH — one time, takes a minute:"));

        // --- Builds / servers screens ---
        d.put("create_btn", Map.of("ru", "Создать", "en", "Create"));
        d.put("build_create_title", Map.of("ru", "Новая сборка", "en", "New build"));
        d.put("build_name_label", Map.of("ru", "Название сборки", "en", "Build name"));

        // --- Console, sharing and server list ---
        d.put("game_console_title", Map.of("ru", "Консоль игры", "en", "Game console"));
        d.put("save_log_btn", Map.of("ru", "Сохранить лог", "en", "Save log"));
        d.put("clear_btn", Map.of("ru", "Очистить", "en", "Clear"));
        d.put("copy_btn", Map.of("ru", "Копировать", "en", "Copy"));
        d.put("my_servers_title", Map.of("ru", "Мои серверы", "en", "My servers"));
        d.put("empty_builds", Map.of("ru", "Пока нет сборок - создай новую или импортируй по ссылке", "en", "No builds yet — create one or import via link"));
        d.put("server_name_label", Map.of("ru", "Название сервера", "en", "Server name"));
        d.put("server_mc_port_label", Map.of("ru", "Порт Minecraft", "en", "Minecraft port"));
        d.put("back_btn", Map.of("ru", "Назад", "en", "Back"));
        d.put("network_title", Map.of("ru", "Сеть", "en", "Network"));
        d.put("network_sub", Map.of("ru", "Связь с другими серверами через прокси", "en", "Connection to other servers via proxy"));
        d.put("share_title", Map.of("ru", "Поделиться сборкой", "en", "Share build"));
        d.put("export_link_label", Map.of("ru", "Ссылка для друзей", "en", "Link for friends"));
        d.put("export_btn", Map.of("ru", "Экспорт", "en", "Export"));
        d.put("import_btn", Map.of("ru", "Импорт", "en", "Import"));
        d.put("import_confirm_btn", Map.of("ru", "Импортировать", "en", "Import"));
        d.put("import_paste_label", Map.of("ru", "Вставь ссылку, которую прислали", "en", "Paste the link you were sent"));
        // Live server status.
        d.put("status_not_running", Map.of("ru", "не запущен", "en", "not running"));
        // tr returns each value exactly as stored, so the lowercase status words here and the
        // capitalized, dotted in-progress ones below reach the screen with that casing unchanged.
        d.put("status_running", Map.of("ru", "запущен", "en", "running"));
        d.put("status_starting", Map.of("ru", "Запускается...", "en", "Starting..."));
        d.put("status_stopping", Map.of("ru", "Останавливается...", "en", "Stopping..."));
        // Agent connection state and server management.
        d.put("agent_not_connected", Map.of("ru", "Агент не подключен", "en", "Agent not connected"));
        d.put("agent_panel_title", Map.of("ru", "Подключение агента", "en", "Agent connection"));
        d.put("agent_checking", Map.of("ru", "Проверка подключения...", "en", "Checking connection..."));
        d.put("local_server_title", Map.of("ru", "Локальный сервер", "en", "Local server"));
        d.put("server_type_local", Map.of("ru", "Локальный", "en", "Local"));
        d.put("server_type_vps", Map.of("ru", "VPS / внешний", "en", "VPS / external"));
        d.put("server_plugins_title", Map.of("ru", "Плагины", "en", "Plugins"));
        d.put("server_add_plugin_btn", Map.of("ru", "+ Добавить плагин", "en", "+ Add plugin"));
        d.put("server_create_title", Map.of("ru", "Новый сервер", "en", "New server"));
        d.put("server_console_label", Map.of("ru", "Консоль сервера", "en", "Server console"));
        d.put("server_console_send", Map.of("ru", "Отправить", "en", "Send"));
        d.put("start_btn", Map.of("ru", "Запустить", "en", "Start"));
        d.put("stop_btn", Map.of("ru", "Остановить", "en", "Stop"));

        // The returned map becomes DICTIONARY, and no method in the class writes to it afterwards.
        return d;
    }
}
