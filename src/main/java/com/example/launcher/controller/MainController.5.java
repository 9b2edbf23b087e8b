package com.example.launcher.controller;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.service.AuthService;
import com.example.launcher.service.GameLaunchService;
import com.example.launcher.service.JavaDownloadService;
import com.example.launcher.service.JavaVersionDetector;
import com.example.launcher.service.ModConflictAnalyzer;
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.VersionDownloadService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class MainController {
    @FXML private ComboBox<String> homeVanillaVersionCombo;
    @FXML private ComboBox<String> homeVanillaLoaderCombo;
    @FXML private Button playButton;
    @FXML private ProgressBar launchProgressBar;
    @FXML private Label playHint;
    @FXML private Button stopButton;
    @FXML private Label homeStatusLabel;
    @FXML private TextField usernameField;

    private LauncherConfig config;
    private VersionDownloadService versionDownloadService;
    private ProfileService profileService;
    private ModLoaderService modLoaderService;
    private GameLaunchService gameLaunchService;
    private JavaVersionDetector javaVersionDetector;
    private JavaDownloadService javaDownloadService;
    private AuthService authService;
    private Path gameDir;
    private Stage primaryStage;
    /**
     * Launches and stop requests share these four worker threads.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private Profile selectedBuild;

    private volatile boolean gameStarting = false;
    private volatile boolean stoppedByUser = false;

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
                    // The same Java runs both the loader installer and the game. If no Java was
                    // chosen, both services keep their current path.
                    gameLaunchService.overrideJavaPath(javaPath);
                    modLoaderService.overrideJavaPath(javaPath);
                }

                // Версия загрузчика берётся из выбранной сборки, иначе подбирается
                // последняя доступная; загрузчик устанавливается, если его ещё нет.
                String loaderVersion = null;
                if (loader != null && !"vanilla".equals(loader)) {
                    var effectiveLoader = switch (loader) {
                        case "forge" -> ModLoaderService.Loader.FORGE;
                        case "fabric" -> ModLoaderService.Loader.FABRIC;
                        case "neoforge" -> ModLoaderService.Loader.NEOFORGE;
                        case "optifine" -> ModLoaderService.Loader.OPTIFINE;
                        // Any unrecognised loader name is installed as VANILLA.
                        default -> ModLoaderService.Loader.VANILLA;
                    };
                    // A real build's stored loader version wins. The vanilla entry always falls
                    // back to resolving the latest version.
                    loaderVersion = (selectedBuild != null && !selectedBuild.isVanillaEntry())
                            ? selectedBuild.getModLoaderVersion() : null;
                    if (loaderVersion == null || loaderVersion.isBlank()) {
                        log("[LOADER] Определяем последнюю версию " + loader + " для MC " + version + "...");
                        loaderVersion = resolveLatestLoaderVersion(version, loader);
                    }
                    if (loaderVersion == null) {
                        log("[ERROR] Не удалось найти сборку " + loader + " для MC " + version
                                + " - загрузчик не установлен, игра запустится в vanilla-режиме.");
                    } else if ("net.minecraft.client.main.Main".equals(
                            modLoaderService.resolveMainClass(version, loader, loaderVersion))) {
                        // Главный класс vanilla означает, что загрузчик ещё не установлен.
                        final String lv = loaderVersion;
                        Platform.runLater(() -> homeStatusLabel.setText("Установка " + loader + " " + lv + "..."));
                        log("[LOADER] Установка " + loader + " " + loaderVersion + " для MC " + version + "...");
                        modLoaderService.installLoader(version, effectiveLoader, loaderVersion, line -> Platform.runLater(() -> log(line)));
                        log("[LOADER] " + loader + " установлен.");
                    }
                }

                // В режиме Forge+OptiFine OptiFine кладётся в mods/ как обычный мод для Forge.
                if (optifineMode && "forge".equals(loader)) {
                    installOptifineAsForgeMod(version);
                }

                Profile profile = vanillaOrRealProfile(version, loader, loaderVersion);

                // This name is the same string as the mods subfolder that
                // installOptifineAsForgeMod fills.
                if (optifineMode) {
                    profile.setName("Без модов и сборок [Forge+OptiFine]");
                }

                // Онлайн-режим, если вход выполнен и офлайн-режим в настройках выключен;
                // иначе запуск в офлайн-режиме с именем из поля ввода.
                boolean offlineMode = config.isOfflineMode();
                // authService may be null. A missing username also falls back to offline mode.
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

                StringBuilder recentLog = new StringBuilder();
                // This callback runs off the FX thread, so logging goes through runLater.
                // updateLaunchStage posts its own UI update.
                gameLaunchService.launchGame(profile, version, line -> {
                    Platform.runLater(() -> log(line));
                    if (line.startsWith("[LAUNCH]") || line.startsWith("[NATIVES]")) {
                        updateLaunchStage(line);
                    }
                    // Буфер хранит только самый свежий вывод — по нему проверим, не вызван ли
                    // краш конфликтом модов.
                    synchronized (recentLog) {
                        recentLog.append(line).append('\n');
                        // Only the newest 300,000 characters are kept. For example, at 300,050 the
                        // first 50 are dropped.
                        if (recentLog.length() > 300_000) recentLog.delete(0, recentLog.length() - 300_000);
                    }
                }, code -> {
                    finishLaunchAttempt();
                    if (config.isCloseLauncherOnLaunch()) {
                        // This brings back the window that was hidden after a successful start.
                        Platform.runLater(() -> primaryStage.show());
                    }
                    if (code != 0 && !stoppedByUser) {
                        log("[LAUNCH] Игра завершилась с кодом " + code);
                        String logForAnalysis;
                        synchronized (recentLog) { logForAnalysis = recentLog.toString(); }
                        reportModConflictIfAny(logForAnalysis);
                    }
                    // The flag is cleared on every exit, so the next crash is analysed again.
                    stoppedByUser = false;
                    // The identity check passes only when vanillaOrRealProfile returned the
                    // selected build itself, so a virtual vanilla profile is never saved. It also
                    // fails if another build was selected after launch.
                    if (profile != selectedBuild) return;
                    selectedBuild.setLastLaunchedAt(System.currentTimeMillis());
                    try {
                        profileService.saveProfile(selectedBuild);
                    } catch (IOException ignored) {
                    }
                });
                gameStarting = false;
                Platform.runLater(() -> {
                    homeStatusLabel.setText("Игра запущена");
                    log("[LAUNCH] Игра успешно запущена");
                    playButton.setDisable(false);
                    homeVanillaVersionCombo.setDisable(false);
                    homeVanillaLoaderCombo.setDisable(false);
                    playHint.setVisible(true);
                    playHint.setManaged(true);
                    stopButton.setDisable(false);
                    setHomeProgress(0.0, "");

                    if (config.isCloseLauncherOnLaunch()) {
                        // The window is hidden only after a successful start. The exit callback
                        // shows it again.
                        primaryStage.hide();
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    log("[ERROR] Запуск не удался: " + e.getMessage());
                    homeStatusLabel.setText("Запуск не удался");
                });
                // On failure the controls are re-enabled here, because the exit callback is never
                // registered.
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
        // OptiFine always takes the latest version for the Minecraft version, whatever version the
        // build stores.
        String optifineVersion = resolveLatestLoaderVersion(mcVersion, "optifine");
        if (optifineVersion == null) {
            log("[OPTIFINE] Нет сборки OptiFine для MC " + mcVersion + " - запуск только с Forge.");
            return;
        }
        try {
            final String v = optifineVersion;
            Platform.runLater(() -> homeStatusLabel.setText("Установка OptiFine " + v + "..."));
            Path jar = modLoaderService.downloadOptiFineJarForForge(mcVersion, optifineVersion,
                    line -> Platform.runLater(() -> log(line)));
            Path modsPresetDir = gameDir.resolve("mods").resolve("Без модов и сборок [Forge+OptiFine]");
            Files.createDirectories(modsPresetDir);
            // Убираем старые файлы OptiFine, чтобы в папке осталась только
            // скачанная сейчас версия.
            try (var stream = Files.list(modsPresetDir)) {
                // Every file whose name starts with "optifine" in any case is removed, not only
                // ones placed here earlier.
                for (Path old : stream.filter(p -> p.getFileName().toString()
                        .toLowerCase().startsWith("optifine")).toList()) {
                    Files.deleteIfExists(old);
                }
            }
            Files.copy(jar, modsPresetDir.resolve(jar.getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
            log("[OPTIFINE] " + optifineVersion + " готов как мод для Forge.");
        } catch (Exception e) {
            log("[OPTIFINE] Не удалось подготовить OptiFine: " + e.getMessage()
                    + " - запуск только с Forge.");
        }
    }

    /**
     * A real build is changed in place and returned as the same object, which the identity check
     * in the exit callback relies on. Otherwise a new profile takes its memory limits from the
     * config and is never stored.
     */
    private Profile vanillaOrRealProfile(String versionId, String loader, String loaderVersion) {
        if (selectedBuild != null && !selectedBuild.isVanillaEntry()) {
            selectedBuild.setVersionId(versionId);
            selectedBuild.setModLoader(loader);
            selectedBuild.setModLoaderVersion(loaderVersion);
            return selectedBuild;
        }

        Profile virtual = new Profile();
        virtual.setName("Без модов и сборок");
        virtual.setVersionId(versionId);
        virtual.setModLoader(loader);
        virtual.setModLoaderVersion(loaderVersion);
        virtual.setMinMemoryMb(config.getMinMemoryMb());
        virtual.setMaxMemoryMb(config.getMaxMemoryMb());
        return virtual;
    }

    /**
     * This may be called from any thread, because the UI changes are posted to the FX thread. Stop
     * stays enabled while the game process still runs.
     */
    private void finishLaunchAttempt() {
        gameStarting = false;
        Platform.runLater(() -> {
            playButton.setDisable(false);
            homeVanillaVersionCombo.setDisable(false);
            homeVanillaLoaderCombo.setDisable(false);
            playHint.setVisible(true);
            playHint.setManaged(true);
            stopButton.setDisable(!gameLaunchService.isGameRunning());
            setHomeProgress(0.0, "");
        });
    }

    /**
     * После неудачного запуска проверяет лог на признаки конфликта модов
     * и выводит предложенные ModConflictAnalyzer решения в лог и уведомление.
     */
    private void reportModConflictIfAny(String logText) {
        // The cheap check runs before the full analysis. If there are no suggestions, nothing is
        // logged or shown.
        if (!ModConflictAnalyzer.looksLikeModConflict(logText)) return;
        List<ModConflictAnalyzer.Suggestion> suggestions = ModConflictAnalyzer.analyze(logText);
        if (suggestions.isEmpty()) return;

        Platform.runLater(() -> {
            log("[CONFLICT] Обнаружен конфликт модов. Возможные решения:");
            for (ModConflictAnalyzer.Suggestion s : suggestions) {
                // The switch has no default, so adding a new action constant will not compile
                // until it is handled here.
                String action = switch (s.action) {
                    case REPLACE -> "Заменить";
                    case INSTALL -> "Установить";
                    case REMOVE -> "Удалить";
                };
                log("[CONFLICT]   " + action + " \"" + s.modTitle + "\""
                        + (s.versionPrefix != null ? " (версия " + s.versionPrefix + ".x)" : "")
                        + " — " + s.detail);
            }
            showToast("Обнаружен конфликт модов — подробности в консоли (Настройки)", "error");
        });
    }

    @FXML
    private void onStopGame() {
        // With no running game, this only resets the controls.
        if (!gameLaunchService.isGameRunning()) {
            finishLaunchAttempt();
            return;
        }
        log("[LAUNCH] Остановка игры...");
        homeStatusLabel.setText("Остановка игры...");
        // The flag is set before stopGame runs, so the exit callback sees it and skips the
        // conflict analysis for a forced non-zero exit.
        stoppedByUser = true;
        stopButton.setDisable(true);
        executor.submit(gameLaunchService::stopGame);
    }

    private void setHomeProgress(double value, String message) {
        Platform.runLater(() -> {
            homeStatusLabel.setText(message);
            // A negative value gives an indeterminate bar. Zero with a blank message hides the
            // bar, while zero with text shows an empty bar.
            if (value < 0) {
                launchProgressBar.setProgress(-1);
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

    private void updateLaunchStage(String line) {
        String msg = line == null ? "" : line.trim();
        // This strips a leading tag such as "[LAUNCH] " before the text is shown as status.
        String clean = msg.replaceFirst("^\\[[A-Z]+\\]\\s*", "");
        double progress = -1;
        // A line such as "ресурсы 120 / 480" gives 0.25. A zero total or no match leaves the bar
        // indeterminate.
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
        int[] bounds = javaDownloadService.getJavaVersionRange(versionId);
        // The minimum is the larger of the range lower bound and the version's own required major.
        int minJava = Math.max(bounds[0], versionDownloadService.getRequiredJavaMajorVersion(versionId));
        int maxJava = bounds[1];

        // A minimum of zero or below means no requirement is known, and the caller then leaves the
        // Java path unchanged.
        if (minJava <= 0) {
            return null;
        }
        // An upper bound of Integer.MAX_VALUE means open-ended, shown as "17+". Otherwise the
        // range is shown, such as "8-16".
        String requirement = maxJava >= Integer.MAX_VALUE
                ? minJava + "+"
                : minJava + "-" + maxJava;
        log("[JAVA] " + versionId + " требует Java " + requirement);

        int[] toTry = buildFallbackChain(minJava, maxJava);
        String lastError = "";
        // For each major the order is: a Java downloaded earlier, then an exact system match, then
        // a compatible system Java up to maxJava. Only after those does it try a download. The
        // first hit ends the search.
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
                // The progress value is fixed at 0.8 during the download.
                setHomeProgress(0.8, "Загрузка Java " + major + "...");
                String downloaded = javaDownloadService.downloadAndInstallJava(major,
                        msg -> Platform.runLater(() -> log(msg)));
                log("[JAVA] Установлена Java " + major + ": " + downloaded);
                return downloaded;
            } catch (Exception e) {
                // Only the last failure is kept for the final message. Earlier failures are only
                // logged.
                lastError = e.getMessage();
                log("[JAVA] Не удалось загрузить Java " + major + ": " + lastError);
            }
        }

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
        // With min 17 and no max the chain is [17, 25, 21]. With 8..16 it is [8, 11]. With 12..16
        // it is [12, 16], and with 17..17 it is [17].
        int[] preference = {25, 21, 17, 11, 8};
        List<Integer> chain = new ArrayList<>();
        chain.add(minRequired);
        for (int v : preference) {
            // The minimum always comes first and is never repeated. The preferred majors follow
            // from newest to oldest.
            if (v != minRequired && v >= minRequired && v <= effectiveMax) {
                chain.add(v);
            }
        }
        // The upper bound is added only when no preferred major fits and the range is bounded and
        // wider than one version.
        if (chain.size() == 1 && effectiveMax < Integer.MAX_VALUE && effectiveMax != minRequired) {
            chain.add(effectiveMax);
        }
        int[] result = new int[chain.size()];
        for (int i = 0; i < chain.size(); i++) result[i] = chain.get(i);
        return result;
    }

}
