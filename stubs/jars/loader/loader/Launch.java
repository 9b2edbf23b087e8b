// Stand-in for a mod loader's client entry point (Fabric, Forge, NeoForge, OptiFine): says which
// loader started (loader.properties, added by the web stand-in) and hands on to the game's main
// class with the same arguments.
package loader;

import java.io.InputStream;
import java.util.Properties;

public final class Launch {
    public static void main(String[] args) throws Exception {
        Properties p = props();
        System.out.println("[" + p.getProperty("name") + "] " + p.getProperty("name") + " " + p.getProperty("version")
                + " started, handing over to net.minecraft.client.main.Main");
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static Properties props() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Launch.class.getResourceAsStream("/loader.properties")) {
            p.load(in);
        }
        return p;
    }
}
