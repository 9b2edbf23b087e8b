// Stand-in for a mod loader's server entry point (Fabric's server launcher, Forge/NeoForge run
// scripts): says which loader started and hands on to the main class of server.jar in the
// working directory, with the same arguments.
package loader;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarFile;

public final class ServerLaunch {
    public static void main(String[] args) throws Exception {
        Properties p = Launch.props();
        System.out.println("[" + p.getProperty("name") + "] " + p.getProperty("name") + " " + p.getProperty("version")
                + " server starting, handing over to server.jar");
        Path jar = Path.of("server.jar").toAbsolutePath();
        String main;
        try (JarFile jf = new JarFile(jar.toFile())) {
            main = jf.getManifest().getMainAttributes().getValue("Main-Class");
        }
        ClassLoader cl = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ServerLaunch.class.getClassLoader());
        Class.forName(main, true, cl).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
