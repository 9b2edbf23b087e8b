/*
 * Stores game profiles as one pretty-printed JSON file per profile, named after the profile, in a
 * single folder. loadAllProfiles reads every .json file there, saveProfile writes or overwrites
 * one file, and deleteProfile removes one by name.
 */
package com.example.launcher.service;

import com.example.launcher.model.Profile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Сервис для управления игровыми профилями.
 * Хранит профили в отдельных JSON-файлах в указанной папке.
 */
public class ProfileService {
    private final Path profilesPath;
    private final Gson gson;

    public ProfileService(Path profilesPath) {
        this.profilesPath = profilesPath;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Загружает все профили из папки.
     */
    public List<Profile> loadAllProfiles() throws IOException {
        // On first use the folder is created, and an empty list is returned.
        if (!Files.exists(profilesPath)) {
            Files.createDirectories(profilesPath);
            return new ArrayList<>();
        }

        List<Profile> profiles = new ArrayList<>();
        try (Stream<Path> paths = Files.list(profilesPath)) {
            // Files.list looks at only one directory level, and the filter keeps paths whose
            // string ends in .json.
            paths.filter(p -> p.toString().endsWith(".json"))
                    .forEach(path -> {
                        try {
                            String json = Files.readString(path);
                            Profile profile = gson.fromJson(json, Profile.class);
                            // Gson returns null for an empty file, so such a file is skipped
                            // rather than added as null.
                            if (profile != null) profiles.add(profile);
                        } catch (IOException e) {
                            // Only I/O errors are caught per file, so an unreadable file is
                            // skipped and the remaining files still load.
                            e.printStackTrace();
                        }
                    });
        }
        return profiles;
    }

    /**
     * Сохраняет профиль в файл.
     */
    public void saveProfile(Profile profile) throws IOException {
        Files.createDirectories(profilesPath);
        // The file name comes from the profile's name, so saving a profile with an existing name
        // overwrites that file, and a renamed profile leaves its old file behind.
        Path profileFile = profilesPath.resolve(profile.getName() + ".json");
        String json = gson.toJson(profile);
        Files.writeString(profileFile, json);
    }

    /**
     * Удаляет профиль.
     */
    public void deleteProfile(String profileName) throws IOException {
        Path profileFile = profilesPath.resolve(profileName + ".json");
        // Deleting a name that has no file does nothing.
        if (Files.exists(profileFile)) {
            Files.delete(profileFile);
        }
    }
}
