// Stand-in for the OptiFine installer (this jar is also the OptiFine library): installs OptiFine
// for the game version in loader.properties into <user.home>/.minecraft, which must already hold
// that vanilla version: versions/<mc>-OptiFine_<ver>/ (JSON inheriting the game version, jar) and
// libraries/optifine/OptiFine/<mc>_<ver>/ (a copy of this jar).
package optifine;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class Installer {
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Installer.class.getResourceAsStream("/loader.properties")) {
            p.load(in);
        }
        String mc = p.getProperty("mc"), ver = mc + "_" + p.getProperty("version"), id = mc + "-OptiFine_" + p.getProperty("version");
        Path home = Path.of(System.getProperty("user.home"), ".minecraft");
        Path vanilla = home.resolve("versions").resolve(mc).resolve(mc + ".jar");
        if (!Files.exists(vanilla)) {
            System.err.println("Minecraft " + mc + " not found in " + home + ", start it once first");
            System.exit(1);
        }
        Path self = Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path lib = home.resolve("libraries/optifine/OptiFine").resolve(ver).resolve("OptiFine-" + ver + ".jar");
        Path dir = home.resolve("versions").resolve(id);
        Files.createDirectories(lib.getParent());
        Files.createDirectories(dir);
        Files.copy(self, lib, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(vanilla, dir.resolve(id + ".jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(dir.resolve(id + ".json"), "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"loader.Launch\",\"libraries\":[{\"name\":\"optifine:OptiFine:" + ver + "\"}]}");
        System.out.println("OptiFine " + p.getProperty("version") + " installed as " + id);
    }
}
