/*
 * Builds the launcher window when JavaFX starts. It reads the JSON config, turns its game
 * directory into one absolute root, and builds each service on that root. It then loads the FXML
 * main view with a string bundle picked by the configured language, styles and sizes the stage,
 * and passes config, services, directory and stage to the controller. The config must be read
 * first, because the directory and language come from it. The controller only exists after
 * loader.load(). Closing the window stops the controller's background work and then ends the JVM.
 */
package com.example.launcher;

import com.example.launcher.controller.MainController;
import com.example.launcher.model.LauncherConfig;
import com.example.launcher.service.AdsService;
import com.example.launcher.service.ConfigService;
import com.example.launcher.service.JavaDownloadService;
import com.example.launcher.service.JavaVersionDetector;
import com.example.launcher.service.ModLoaderService;
import com.example.launcher.service.ModrinthService;
import com.example.launcher.service.NewsService;
import com.example.launcher.service.ProfileService;
import com.example.launcher.service.ServerService;
import com.example.launcher.service.VersionDownloadService;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class MainApp extends Application {

    /**
     * Assigned once in start() from configService.loadConfig() and handed to the controller, which
     * receives the same instance.
     */
    private LauncherConfig config;

    /**
     * Loads the string bundle for the requested language ("en", otherwise "ru"),
     * reading the properties file explicitly as UTF-8.
     */
    private static ResourceBundle loadStringsBundle(String language) throws Exception {
        // Any language other than exactly "en", including null, falls back to the ru bundle; for
        // example "de" resolves to /i18n/strings_ru.properties.
        String resourcePath = "/i18n/strings_" + ("en".equals(language) ? "en" : "ru") + ".properties";
        // Reading through a Reader fixes the charset to UTF-8, so translated text in the
        // properties file decodes as written.
        try (Reader reader = new InputStreamReader(
                MainApp.class.getResourceAsStream(resourcePath), StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Passing null selects JavaFX's default user-agent stylesheet; the theme stylesheet is
        // then added on top at scene level.
        setUserAgentStylesheet(null);
        // A relative path, so it is resolved against the process working directory.
        Path configPath = Path.of("config", "launcher.json");
        ConfigService configService = new ConfigService(configPath);
        config = configService.loadConfig();

        // Every service below gets this one normalised absolute root; for example "games/../mc"
        // becomes "<working dir>/mc".
        Path gameDir = Path.of(config.getGameDirectory()).toAbsolutePath().normalize();
        VersionDownloadService versionDownloadService = new VersionDownloadService(gameDir);
        ProfileService profileService = new ProfileService(gameDir.resolve("profiles"));
        ModLoaderService modLoaderService = new ModLoaderService(gameDir, versionDownloadService);
        AdsService adsService = new AdsService();
        NewsService newsService = new NewsService();
        ModrinthService modrinthService = new ModrinthService(gameDir);
        JavaVersionDetector javaVersionDetector = new JavaVersionDetector();
        JavaDownloadService javaDownloadService = new JavaDownloadService(gameDir);
        ServerService serverService = new ServerService(gameDir.resolve("servers.json"));

        // Resolved after the config is loaded, since the language comes from it; the same bundle
        // feeds the %key lookups in the FXML.
        ResourceBundle bundle = loadStringsBundle(config.getLanguage());

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"), bundle);
        Parent root = loader.load();

        primaryStage.setTitle("BLauncher");
        // A missing or unreadable icon only leaves the stage without a custom icon; the exception
        // is swallowed so startup continues.
        try {
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/logo.png")));
        } catch (Exception ignored) {
        }
        primaryStage.setMinWidth(1050);
        primaryStage.setMinHeight(700);
        Scene scene = new Scene(root, 1050, 700);
        URL cssUrl = getClass().getResource("/css/theme.css");
        scene.getStylesheets().add(cssUrl.toExternalForm());
        primaryStage.setScene(scene);
        // Apply the intended size explicitly once the stylesheet is in place.
        primaryStage.setWidth(1050);
        primaryStage.setHeight(700);

        // getController() returns the controller only after load() has run; init gets every
        // service before the window is shown.
        MainController controller = loader.getController();
        controller.init(config, configService, versionDownloadService, profileService, modLoaderService, adsService, newsService, modrinthService, javaVersionDetector, javaDownloadService, serverService, gameDir, primaryStage);

        // Background work is shut down first, then System.exit ends the JVM even if non-daemon
        // threads are still alive.
        primaryStage.setOnCloseRequest(event -> {
            controller.shutdownBackgroundProcesses();
            System.exit(0);
        });
        primaryStage.show();
    }

    /**
     * Second entry point that launches this class directly; AppLauncher.main launches the same
     * class.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
