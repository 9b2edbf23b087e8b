/*
 * Reads and writes a LauncherConfig as pretty-printed JSON at the one path given at construction.
 * Loading never throws, because any problem falls back to a default LauncherConfig. Saving passes
 * I/O errors on to the caller.
 */
package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Читает и сохраняет настройки лаунчера (JSON-файл, обычно config/launcher.json).
 */
public class ConfigService {
    private final Path configPath;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public ConfigService(Path configPath) {
        this.configPath = configPath;
    }

    /**
     * Загружает настройки; без файла (первый запуск) или при ошибке чтения — значения по умолчанию.
     */
    public LauncherConfig loadConfig() {
        if (!Files.exists(configPath)) {
            return new LauncherConfig();
        }
        try {
            LauncherConfig config = gson.fromJson(Files.readString(configPath), LauncherConfig.class);
            // Gson returns null for an empty or whitespace-only file, so that case also yields
            // defaults.
            return config != null ? config : new LauncherConfig();
        } catch (Exception e) {
            System.err.println("[CONFIG] " + e.getMessage());
            return new LauncherConfig();
        }
    }

    public void saveConfig(LauncherConfig config) throws IOException {
        // A bare file name has no parent, so directory creation is skipped for it.
        if (configPath.getParent() != null) {
            Files.createDirectories(configPath.getParent());
        }
        // Overwrites the whole file with the current state of config.
        Files.writeString(configPath, gson.toJson(config));
    }
}
