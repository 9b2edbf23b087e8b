package com.example.launcher.service;

import com.example.launcher.model.LauncherConfig;
import com.example.launcher.model.Profile;
import com.example.launcher.model.ServerEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Settings, builds and servers survive a restart (a new service reads what the old one wrote). */
class PersistenceTest {
    @TempDir
    Path dir;

    @Test
    void settingsSurviveRestart() throws Exception {
        Path file = dir.resolve("config/launcher.json");
        LauncherConfig config = new ConfigService(file).loadConfig();
        config.setTheme("black");
        new ConfigService(file).saveConfig(config);
        assertEquals("black", new ConfigService(file).loadConfig().getTheme());
    }

    @Test
    void buildsSurviveRestart() throws Exception {
        Profile p = new Profile("My build", "Steve", "uuid-1", "1.20.1", "fabric");
        p.setModLoaderVersion("0.15.11");
        new ProfileService(dir.resolve("profiles")).saveProfile(p);

        List<Profile> loaded = new ProfileService(dir.resolve("profiles")).loadAllProfiles();
        assertEquals(1, loaded.size());
        assertEquals("0.15.11", loaded.get(0).getModLoaderVersion());
    }

    @Test
    void serversSurviveRestart() throws Exception {
        Path file = dir.resolve("servers.json");
        ServerEntry hub = new ServerEntry("Hub", "1.20.1", "paper", false);
        hub.setNetwork(new ServerEntry.NetworkInfo("hub", null));
        hub.setRunning(true);
        hub.setPending("Запускается...");
        ServerEntry sat = new ServerEntry("Lobby", "1.20.1", "paper", false);
        sat.setNetwork(new ServerEntry.NetworkInfo("satellite", hub.getId()));
        new ServerService(file).saveAll(List.of(hub, sat));

        List<ServerEntry> back = new ServerService(file).loadAll();
        assertFalse(back.get(0).isRunning());
        assertNull(back.get(0).getPending());
        assertEquals(hub.getId(), back.get(1).getNetwork().getHubId());

        // JSON of an older version has no activatedBrandPlugins field.
        Files.writeString(file, "[{\"id\":\"old\",\"name\":\"Old\",\"version\":\"1.16.5\",\"loader\":\"vanilla\",\"local\":true}]");
        ServerEntry old = new ServerService(file).loadAll().get(0);
        old.getActivatedBrandPlugins().add("brand-spawn");
        assertEquals(List.of("brand-spawn"), old.getActivatedBrandPlugins());
    }
}
