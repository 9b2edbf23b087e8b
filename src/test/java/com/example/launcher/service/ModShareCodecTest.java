/*
 * Round-trips a share link for a build through ModShareCodec and checks that decode refuses both a
 * damaged link and a link in another form with IllegalArgumentException.
 */
package com.example.launcher.service;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModShareCodecTest {
    @Test
    void linkRoundTripsAndForeignOrCorruptedLinksAreRefused() {
        String link = ModShareCodec.encode("Моя сборка", "1.20.1", "FABRIC", "0.15.11",
                List.of(new ModShareCodec.Mod("sodium", "Sodium"), new ModShareCodec.Mod("iris", "Iris Shaders")));
        ModShareCodec.Payload p = ModShareCodec.decode(link);
        assertEquals("Моя сборка", p.n);
        assertEquals("1.20.1", p.v);
        assertEquals("FABRIC", p.l);
        assertEquals("0.15.11", p.lv);
        assertEquals(List.of("sodium", "iris"), p.m.stream().map(m -> m.id).toList());
        assertEquals(List.of("Sodium", "Iris Shaders"), p.m.stream().map(m -> m.t).toList());

        // Replaces the fifth character from the end with A, or with B when it is already A.
        // Exactly one character changes, and decode must detect it.
        char last = link.charAt(link.length() - 5);
        String corrupted = link.substring(0, link.length() - 5) + (last == 'A' ? 'B' : 'A') + link.substring(link.length() - 4);
        assertThrows(IllegalArgumentException.class, () -> ModShareCodec.decode(corrupted));
        assertThrows(IllegalArgumentException.class, () -> ModShareCodec.decode("https://example.org/share/abc"));
    }
}
