/*
 * Exercises ModrinthService over a temp game directory. It covers searching, choosing a download
 * URL for a game version and loader, installing into a build's folder, reading install metadata
 * back by file name, deleting, and routing shaders, resource packs, datapacks and modpacks to
 * their own root folders. Every install here goes to the build folder B under the root for its
 * content type.
 */
package com.example.launcher.service;

import com.example.launcher.model.ModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ModrinthServiceTest {
    private static final String CORE_LIB = "cL1b2c3D", ORE_TWEAKS = "oT4e5f6G";

    private static Set<String> titles(List<ModInfo> mods) {
        return mods.stream().map(ModInfo::getTitle).collect(Collectors.toSet());
    }

    @Test
    void searchInstallListAndDeleteMod(@TempDir Path gameDir) throws Exception {
        ModrinthService service = new ModrinthService(gameDir);
        // Null version and loader leave those filters off. The last argument caps the number of
        // results, as the limit of 1 shows.
        assertEquals(Set.of("Core Lib", "Ore Tweaks", "Swift Frames"), titles(service.search("", "1.20.1", "fabric", "mod", 50)));
        assertEquals(Set.of("Mini Map Plus"), titles(service.search("map", null, null, "mod", 50)));
        assertEquals(1, service.search("", null, null, null, 1).size());

        // The chosen version comes back as a download URL: for this project on 1.20.1 with Fabric,
        // the 1.1.0 jar.
        String url = service.resolveBestVersion(ORE_TWEAKS, "1.20.1", "fabric");
        assertTrue(url.endsWith("/ore-tweaks-1.1.0.jar"), url);
        // The jar lands in mods/B, and the title passed here is recorded in B's metadata under the
        // jar's file name.
        service.downloadContent(url, "B", "mod", ORE_TWEAKS, "Ore Tweaks", msg -> { });
        assertTrue(Files.size(gameDir.resolve("mods/B/ore-tweaks-1.1.0.jar")) > 0);
        assertEquals("Ore Tweaks", service.loadInstalledMeta("B").get("ore-tweaks-1.1.0.jar").title);
        List<ModInfo> installed = service.listInstalledMods("B");
        assertEquals(1, installed.size());
        assertEquals(ORE_TWEAKS, installed.get(0).getProjectId());

        // Deleting removes both the file and its metadata entry, so the build is left with no mods
        // and no records.
        service.deleteMod("B", installed.get(0));
        assertFalse(Files.exists(gameDir.resolve("mods/B/ore-tweaks-1.1.0.jar")));
        assertTrue(service.listInstalledMods("B").isEmpty());
        assertTrue(service.loadInstalledMeta("B").isEmpty());
    }

    @Test
    void contentGoesToTheStashFoldersOfItsType(@TempDir Path gameDir) throws Exception {
        ModrinthService service = new ModrinthService(gameDir);
        List<String> log = new ArrayList<>();
        // A mod needs the build's loader; packs and shaders ignore it
        assertNull(service.resolveBestVersion("mM1k2l3N", "1.20.1", "fabric"));
        String shader = service.resolveBestVersion("cS7r8s9T", "1.21.1", "fabric");
        service.downloadContent(shader, "B", "shader", "cS7r8s9T", "Crisp Shadows", log::add);
        // Shaders go under .bl_shaderpacks, in the build's folder.
        assertTrue(Files.exists(gameDir.resolve(".bl_shaderpacks/B/crisp-shadows-1.1.zip")));
        // A resource pack resolves even with the vanilla loader, since the loader filter applies
        // only to mods.
        String pack = service.resolveBestVersion("rP1u2v3W", "1.20.1", "vanilla");
        service.downloadContent(pack, "B", "resourcepack", "rP1u2v3W", "Clean UI", log::add);
        assertTrue(Files.exists(gameDir.resolve("resourcepacks/B/clean-ui-2.0.zip")));
        String dp = service.resolveBestVersion("dG4d5e6F", "1.20.1", "fabric");
        service.downloadContent(dp, "B", "datapack", "dG4d5e6F", "Graves", log::add);
        assertTrue(Files.exists(gameDir.resolve("datapacks/B/graves-2.0.zip")));
        // A datapack's record is the .installed.json in its build folder, and it holds the project
        // id.
        assertTrue(Files.readString(gameDir.resolve("datapacks/B/.installed.json")).contains("dG4d5e6F"));

        // A modpack is unpacked: its mods land in the build's mods folder with their projects
        String modpack = service.resolveBestVersion("pT7g8h9I", "1.20.1", "fabric");
        service.downloadContent(modpack, "B", "modpack", "pT7g8h9I", "Tech Adventure", log::add);
        // The modpack's three projects all appear among B's installed mods, each with its project
        // id.
        assertEquals(Set.of(CORE_LIB, ORE_TWEAKS, "sF7h8i9J"),
                service.listInstalledMods("B").stream().map(ModInfo::getProjectId).collect(Collectors.toSet()));
    }
}
