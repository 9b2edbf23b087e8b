// Stand-in for the game client's main class: prints the arguments it got, checks the mods in
// <gameDir>/mods as the mod loader does (a dependency no mod there provides ends the game with
// the loader's own message and exit code 1) and runs until it is stopped or its launcher ends.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {
    public static void main(String[] args) throws Exception {
        Class.forName("com.mojang.logging.LogUtils"); // the game's library must be on the classpath
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) opts.put(args[i].substring(2), args[i + 1]);
        }
        System.out.println("Arguments: " + String.join(" ", args));
        System.out.println("Setting user: " + opts.get("username"));
        System.out.println("Version " + opts.get("version") + ", game dir " + opts.get("gameDir")
                + ", asset index " + opts.get("assetIndex"));
        String crash = missingDependencies(Path.of(opts.getOrDefault("gameDir", ".")).resolve("mods"));
        if (crash != null) {
            System.out.print(crash);
            System.out.flush();
            System.exit(1);
        }
        System.out.println("Game started");
        ProcessHandle.current().parent().map(ProcessHandle::onExit).orElseGet(CompletableFuture::new).join();
    }

    /** The loader's message for dependencies that no mod jar in {@code mods} provides, or null. */
    @SuppressWarnings("unchecked")
    static String missingDependencies(Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return null;
        List<Map<String, Object>> found = new ArrayList<>();
        Set<String> provided = new HashSet<>(List.of("minecraft", "java", "fabricloader"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry e = zip.getEntry("fabric.mod.json");
                    if (e == null) continue;
                    Map<String, Object> mod = (Map<String, Object>) new Json(
                            new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)).value();
                    found.add(mod);
                    provided.add((String) mod.get("id"));
                    if (mod.get("provides") instanceof List<?> l) l.forEach(p -> provided.add((String) p));
                }
            }
        }
        Set<String> fixes = new LinkedHashSet<>();
        StringBuilder details = new StringBuilder();
        for (Map<String, Object> mod : found) {
            if (!(mod.get("depends") instanceof Map<?, ?> deps)) continue;
            for (Map.Entry<?, ?> d : deps.entrySet()) {
                String id = (String) d.getKey();
                if (provided.contains(id)) continue;
                String range = String.valueOf(d.getValue() instanceof List<?> l && !l.isEmpty() ? l.get(0) : d.getValue());
                String v = range.replaceFirst("^(>=|\\^|~|=)", "").trim();
                boolean any = range.equals("*");
                fixes.add("\t - Install " + id + (any ? ", any version." : ", version " + v + " or later."));
                details.append("\t - Mod '").append(mod.getOrDefault("name", mod.get("id"))).append("' (")
                        .append(mod.get("id")).append(") ").append(mod.get("version"))
                        .append(any ? " requires any version of mod '" : " requires version " + v + " or later of mod '")
                        .append(id).append("' (").append(id).append("), which is missing!\n");
            }
        }
        if (fixes.isEmpty()) return null;
        return "net.fabricmc.loader.impl.FormattedException: Some of your mods are incompatible with the game or each other!\n"
                + "A potential solution has been determined, this may resolve your problem:\n"
                + String.join("\n", fixes) + "\nMore details:\n" + details;
    }

    /** The smallest JSON reader fabric.mod.json needs: objects, arrays, strings; other literals as text. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '[') {
                            l.add(value());
                        } else {
                            String k = (String) value();
                            skip();
                            i++; // ':'
                            m.put(k, value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("btnfr".indexOf(ch) >= 0) {
                            ch = "\b\t\n\f\r".charAt("btnfr".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
