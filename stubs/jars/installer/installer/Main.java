// Stand-in for the Fabric, Forge and NeoForge installers: install.properties (added by the web
// stand-in) says which loader this installer is for. It fetches the loader library from the
// loader's maven and the game jar from the version stand-in, and writes what the real one writes:
//   --installClient DIR  the loader's version JSON (inheritsFrom the game version) and libraries
//   --installServer DIR  server.jar, the loader library, run.sh, run.bat, user_jvm_args.txt
//   server -mcversion X -loader Y -dir D [-downloadMinecraft]  (Fabric) server.jar, fabric-server-launch.jar
package installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Main {
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Main.class.getResourceAsStream("/install.properties")) {
            p.load(in);
        }
        if (args.length >= 2 && args[0].equals("--installClient")) installClient(p, Path.of(args[1]));
        else if (args.length >= 2 && args[0].equals("--installServer")) installServer(p, Path.of(args[1]));
        else if (args.length >= 1 && args[0].equals("server")) fabricServer(args);
        else {
            System.err.println("usage: --installClient DIR | --installServer DIR | server -mcversion X -loader Y -dir D [-downloadMinecraft]");
            System.exit(1);
        }
        System.out.println("Done");
    }

    static void installClient(Properties p, Path dir) throws Exception {
        if (!Files.exists(dir.resolve("launcher_profiles.json"))) {
            System.err.println("There is no launcher profile in " + dir + ", run the game launcher once first");
            System.exit(1);
        }
        String mc = p.getProperty("mc"), id = p.getProperty("id"), lib = p.getProperty("lib");
        String client = "net.minecraft:client:" + mc;
        fetch(p.getProperty("maven") + path(lib), dir.resolve("libraries").resolve(path(lib)));
        fetchGameJar(mc, "client", dir.resolve("libraries").resolve(path(client)));
        Path json = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"loader.Launch\",\"libraries\":[{\"name\":\"" + lib + "\"},{\"name\":\"" + client + "\"}]}");
        System.out.println("Installed " + p.getProperty("name") + " client " + id);
    }

    static void installServer(Properties p, Path dir) throws Exception {
        String lib = "libraries/" + path(p.getProperty("lib"));
        fetch(p.getProperty("maven") + path(p.getProperty("lib")), dir.resolve(lib));
        fetchGameJar(p.getProperty("mc"), "server", dir.resolve("server.jar"));
        Files.writeString(dir.resolve("user_jvm_args.txt"), "# JVM arguments for the server, e.g. -Xmx4G\n");
        Files.writeString(dir.resolve("run.sh"), "#!/usr/bin/env sh\njava @user_jvm_args.txt -cp " + lib + " loader.ServerLaunch \"$@\"\n");
        Files.writeString(dir.resolve("run.bat"), "java @user_jvm_args.txt -cp " + lib.replace('/', '\\') + " loader.ServerLaunch %*\r\npause\r\n");
        dir.resolve("run.sh").toFile().setExecutable(true);
        System.out.println("Installed " + p.getProperty("name") + " server in " + dir);
    }

    static void fabricServer(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            opt.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
        }
        Path dir = Path.of(opt.getOrDefault("-dir", "."));
        String lib = "net.fabricmc:fabric-loader:" + opt.get("-loader");
        fetch("https://maven.fabricmc.net/" + path(lib), dir.resolve("libraries").resolve(path(lib)));
        if (opt.containsKey("-downloadMinecraft")) fetchGameJar(opt.get("-mcversion"), "server", dir.resolve("server.jar"));
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "loader.ServerLaunch");
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, "libraries/" + path(lib));
        try (OutputStream out = Files.newOutputStream(dir.resolve("fabric-server-launch.jar"))) {
            new JarOutputStream(out, mf).close();
        }
        System.out.println("Installed Fabric server " + opt.get("-loader") + " for " + opt.get("-mcversion") + " in " + dir);
    }

    /** group:artifact:version → group/path/artifact/version/artifact-version.jar */
    static String path(String coord) {
        String[] c = coord.split(":");
        return c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2] + ".jar";
    }

    /** Game jar of one side (client/server): version manifest → version JSON → downloads.<side>.url. */
    static void fetchGameJar(String mc, String side, Path dest) throws Exception {
        String manifest = get("https://launchermeta.mojang.com/mc/game/version_manifest.json");
        Matcher v = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"" + Pattern.quote(mc) + "\"[^{}]*}").matcher(manifest);
        if (!v.find()) throw new IOException("Unknown game version " + mc);
        Matcher d = Pattern.compile("\"" + side + "\"\\s*:\\s*(\\{[^{}]*})").matcher(get(url(v.group())));
        if (!d.find()) throw new IOException("No " + side + " jar for " + mc);
        fetch(url(d.group(1)), dest);
    }

    static String url(String jsonObject) {
        Matcher m = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(jsonObject);
        return m.find() ? m.group(1) : "";
    }

    static String get(String url) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new IOException(url + " answered " + r.statusCode());
        return r.body();
    }

    static void fetch(String url, Path dest) throws Exception {
        System.out.println("Downloading " + url);
        Files.createDirectories(dest.toAbsolutePath().getParent());
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IOException(url + " answered " + r.statusCode());
        Files.write(dest, r.body());
    }
}
