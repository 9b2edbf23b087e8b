/*
 * Feeds ModConflictAnalyzer three crash texts in Fabric and Forge wording plus one clean log, and
 * checks both the quick looksLikeModConflict test and the suggestions that analyze builds. Each
 * Suggestion carries an action, a mod title and a version prefix. The cases show that the prefix
 * keeps the first two parts of a required version and is null when any version will do.
 */
package com.example.launcher.service;

import com.example.launcher.service.ModConflictAnalyzer.Action;
import com.example.launcher.service.ModConflictAnalyzer.Suggestion;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModConflictAnalyzerTest {
    @Test
    void readsLoaderCrashWording() {
        String missing = """
                net.fabricmc.loader.impl.FormattedException: Some of your mods are incompatible with the game or each other!
                A potential solution has been determined, this may resolve your problem:
                \t - Install fabric-api, version 0.92.0 or later.
                \t - Install cloth-config, any version.
                More details:
                \t - Mod 'Sodium Extra' (sodium-extra) 0.5.1 requires version 0.92.0 or later of mod 'fabric-api' (fabric-api), which is missing!
                \t - Mod 'Mod Menu' (modmenu) 7.2.2 requires any version of mod 'cloth-config' (cloth-config), which is missing!
                """;
        assertTrue(ModConflictAnalyzer.looksLikeModConflict(missing));
        // Fabric names each missing mod twice, once in the solution list and once in the details,
        // yet only one suggestion per mod is expected.
        List<Suggestion> s = ModConflictAnalyzer.analyze(missing);
        assertEquals(2, s.size(), "one suggestion per mod, no duplicates");
        assertEquals(Action.INSTALL, s.get(0).action);
        assertEquals("fabric-api", s.get(0).modTitle);
        // "0.92.0 or later" becomes the prefix 0.92.
        assertEquals("0.92", s.get(0).versionPrefix);
        assertEquals("cloth-config", s.get(1).modTitle);
        // "any version" leaves the prefix null.
        assertNull(s.get(1).versionPrefix);

        String incompatible = """
                net.fabricmc.loader.impl.FormattedException: Some of your mods are incompatible with the game or each other!
                A potential solution has been determined, this may resolve your problem:
                \t - Replace mod 'Lithium' (lithium) 0.10.0 with version 0.11.2 or later.
                More details:
                \t - Mod 'Iris' (iris) 1.6.4 is incompatible with any version of mod 'OptiFabric' (optifabric), but it is present!
                """;
        List<Suggestion> t = ModConflictAnalyzer.analyze(incompatible);
        assertEquals(2, t.size());
        // The mod to remove is the one after "incompatible with any version of mod" (OptiFabric),
        // not Iris, which declares the conflict. REMOVE is expected first, even though its line
        // comes after the Replace line. Replacing Lithium with 0.11.2 gives the prefix 0.11.
        assertEquals(Action.REMOVE, t.get(0).action);
        assertEquals("OptiFabric", t.get(0).modTitle);
        assertEquals(Action.REPLACE, t.get(1).action);
        assertEquals("Lithium", t.get(1).modTitle);
        assertEquals("0.11", t.get(1).versionPrefix);

        String forge = """
                Missing or unsupported mandatory dependencies:
                \tMod ID: 'geckolib', Requested by: 'alexsmobs', Expected range: '[4.2,)', Actual version: '[MISSING]'
                \tMod ID: 'forge', Requested by: 'create', Expected range: '[47.1.3,)', Actual version: '47.0.1'
                """;
        assertTrue(ModConflictAnalyzer.looksLikeModConflict(forge));
        List<Suggestion> f = ModConflictAnalyzer.analyze(forge);
        // In Forge's list, an actual version of '[MISSING]' gives INSTALL and a present but too
        // old version gives REPLACE. In both, the range's lower bound is cut to two parts: [4.2,)
        // gives 4.2 and [47.1.3,) gives 47.1.
        assertEquals(Action.INSTALL, f.get(0).action);
        assertEquals("geckolib", f.get(0).modTitle);
        assertEquals("4.2", f.get(0).versionPrefix);
        assertEquals(Action.REPLACE, f.get(1).action);
        assertEquals("47.1", f.get(1).versionPrefix);

        // A normal Fabric start and stop log names no conflict, so both checks must come back
        // negative.
        String clean = "[main/INFO]: Loading Minecraft 1.20.1 with Fabric Loader 0.15.11\n[Render thread/INFO]: Stopping!";
        assertFalse(ModConflictAnalyzer.looksLikeModConflict(clean));
        assertTrue(ModConflictAnalyzer.analyze(clean).isEmpty());
    }
}
