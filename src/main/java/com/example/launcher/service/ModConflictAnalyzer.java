package com.example.launcher.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбирает лог упавшей игры: сообщения загрузчиков (Fabric, Forge) о недостающих,
 * неподходящих по версии и несовместимых модах — и предлагает, что установить,
 * заменить или удалить.
 */
public class ModConflictAnalyzer {
    public enum Action { REPLACE, INSTALL, REMOVE }

    /** Одно предложение: действие над модом modTitle; versionPrefix — "major.minor" нужной версии или null. */
    public static class Suggestion { public Action action; public String modTitle, versionPrefix, detail; }

    // Fabric: "Mod 'A' (a) 1.0 requires version 0.92.0 or later of mod 'B' (b), which is missing!"
    // or "..., but only the wrong version is present: 0.80.0!"
    private static final Pattern FABRIC_REQUIRES = Pattern.compile(
            "Mod '(.+?)' \\((\\S+?)\\) \\S+ requires (.+?) of mod '(.+?)' \\(([^)]+)\\), (which is missing|but only the wrong version is present: .*?)!");
    // Fabric: "Mod 'A' (a) 1.0 is incompatible with any version of mod 'B' (b), but it is present!"
    private static final Pattern FABRIC_BREAKS = Pattern.compile(
            "Mod '(.+?)' \\((\\S+?)\\) \\S+ is incompatible with (.+?) of mod '(.+?)' \\(([^)]+)\\), but .*?!");
    // Fabric's proposed solution lines.
    private static final Pattern FABRIC_INSTALL = Pattern.compile("(?m)^\\s*- (Install ([^,\\s]+), (.+?))\\.\\s*$");
    private static final Pattern FABRIC_REPLACE = Pattern.compile("(?m)^\\s*- (Replace mod '(.+?)' \\(([^)]+)\\) \\S+ with (.+?))\\.\\s*$");
    private static final Pattern FABRIC_REMOVE = Pattern.compile("(?m)^\\s*- (Remove mod '(.+?)' \\(([^)]+)\\))\\.\\s*$");
    // Forge: "Mod ID: 'x', Requested by: 'y', Expected range: '[1.2,)', Actual version: '[MISSING]'"
    private static final Pattern FORGE = Pattern.compile(
            "Mod ID: '(.+?)', Requested by: '(.+?)', Expected range: '(.+?)', Actual version: '(.+?)'");
    private static final Pattern MARKERS = Pattern.compile(
            "Some of your mods are incompatible|Incompatible mods found|incompatible mod set"
                    + "|Missing or unsupported mandatory dependencies|Mod ID: '.+', Requested by:");
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    /** Быстрая проверка: есть ли в логе сообщение загрузчика о конфликте модов. */
    public static boolean looksLikeModConflict(String log) {
        return log != null && MARKERS.matcher(log).find();
    }

    /** Предложения по логу, без повторов (одно действие на мод). */
    public static List<Suggestion> analyze(String log) {
        List<Suggestion> out = new ArrayList<>();
        if (log == null) return out;
        Set<String> seen = new HashSet<>();
        // The detailed lines go first: they carry the mods' display names.
        Matcher m = FABRIC_REQUIRES.matcher(log);
        while (m.find()) {
            Action a = m.group(6).startsWith("which") ? Action.INSTALL : Action.REPLACE;
            add(out, seen, a, m.group(5), m.group(4), prefix(m.group(3)), m.group().trim());
        }
        m = FABRIC_BREAKS.matcher(log);
        while (m.find()) add(out, seen, Action.REMOVE, m.group(5), m.group(4), null, m.group().trim());
        m = FORGE.matcher(log);
        while (m.find()) {
            Action a = m.group(4).equalsIgnoreCase("[MISSING]") ? Action.INSTALL : Action.REPLACE;
            add(out, seen, a, m.group(1), m.group(1), prefix(m.group(3)), m.group());
        }
        m = FABRIC_INSTALL.matcher(log);
        while (m.find()) add(out, seen, Action.INSTALL, m.group(2), m.group(2), prefix(m.group(3)), m.group(1));
        m = FABRIC_REPLACE.matcher(log);
        while (m.find()) add(out, seen, Action.REPLACE, m.group(3), m.group(2), prefix(m.group(4)), m.group(1));
        m = FABRIC_REMOVE.matcher(log);
        while (m.find()) add(out, seen, Action.REMOVE, m.group(3), m.group(2), null, m.group(1));
        return out;
    }

    private static void add(List<Suggestion> out, Set<String> seen, Action action, String id, String title,
                            String versionPrefix, String detail) {
        if (!seen.add(action + ":" + id.toLowerCase(Locale.ROOT))) return;
        Suggestion s = new Suggestion();
        s.action = action;
        s.modTitle = title;
        s.versionPrefix = versionPrefix;
        s.detail = detail;
        out.add(s);
    }

    /** "version 0.92.0 or later" → "0.92", "[47.1.0,)" → "47.1", "any version" → null. */
    private static String prefix(String requirement) {
        Matcher m = VERSION.matcher(requirement);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(1) + "." + m.group(2) : m.group(1);
    }
}
