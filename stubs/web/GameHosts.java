// Stand-in for the game's own hosts: the version manifest (launchermeta.mojang.com), the version
// JSONs and asset indexes (piston-meta.mojang.com), the client and server jars (piston-data.mojang.com),
// the game's library (libraries.minecraft.net) and the asset objects (resources.download.minecraft.net).
// Every document is built once at start from the bytes it serves: each sha1 and size is that of
// the served bytes, and the URLs carry the hashes as the real hosts' do.

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

final class GameHosts {
    /** id, type, Java major version, asset index id, release time; newest first, as in the manifest. */
    private static final String[][] VERSIONS = {
            {"24w33a", "snapshot", "21", "17", "2024-08-15T12:39:34+00:00"},
            {"1.21.1", "release", "21", "17", "2024-08-08T12:24:45+00:00"},
            {"1.20.1", "release", "17", "5", "2023-06-12T13:25:51+00:00"},
            {"1.16.5", "release", "8", "1.16", "2021-01-14T16:05:32+00:00"},
    };
    private static final String LIBRARY = "com/mojang/logging/1.1.1/logging-1.1.1.jar";
    private static final String ARGUMENTS = """
            {"game":["--username","${auth_player_name}","--version","${version_name}","--gameDir","${game_directory}",\
            "--assetsDir","${assets_root}","--assetIndex","${assets_index_name}","--uuid","${auth_uuid}",\
            "--accessToken","${auth_access_token}","--clientId","${clientid}","--xuid","${auth_xuid}",\
            "--userType","${user_type}","--versionType","${version_type}",\
            {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},\
            {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],\
            "value":["--width","${resolution_width}","--height","${resolution_height}"]}],\
            "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},\
            "-Djava.library.path=${natives_directory}","-Dminecraft.launcher.brand=${launcher_name}",\
            "-Dminecraft.launcher.version=${launcher_version}","-cp","${classpath}"]}""";

    static void register(Map<String, HttpHandler> hosts, Path stubs) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        Path jars = stubs.resolve("target/jars");
        String client = put(files, "piston-data.mojang.com", "/v1/objects/%s/client.jar",
                Files.readAllBytes(jars.resolve("game-client.jar")));
        String server = put(files, "piston-data.mojang.com", "/v1/objects/%s/server.jar",
                Files.readAllBytes(jars.resolve("game-server.jar")));
        String library = put(files, "libraries.minecraft.net", "/" + LIBRARY,
                Files.readAllBytes(jars.resolve("game-library.jar")));

        StringBuilder manifest = new StringBuilder();
        for (String[] v : VERSIONS) {
            String[] assets = {"minecraft/sounds.json", "{}",
                    "minecraft/lang/en_us.json", "{\"menu.singleplayer\":\"Singleplayer\"}",
                    "pack.mcmeta", "{\"pack\":{\"description\":\"Assets " + v[3] + "\"}}"};
            StringBuilder objects = new StringBuilder();
            int totalSize = 0;
            for (int i = 0; i < assets.length; i += 2) {
                byte[] bytes = assets[i + 1].getBytes(StandardCharsets.UTF_8);
                String hash = sha1(bytes);
                files.put("resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, bytes);
                totalSize += bytes.length;
                objects.append(i == 0 ? "" : ",").append(Http.q(assets[i]))
                        .append(":{\"hash\":\"").append(hash).append("\",\"size\":").append(bytes.length).append('}');
            }
            String index = put(files, "piston-meta.mojang.com", "/v1/packages/%s/" + v[3] + ".json",
                    ("{\"objects\":{" + objects + "}}").getBytes(StandardCharsets.UTF_8));
            String json = "{\"id\":\"" + v[0] + "\",\"type\":\"" + v[1] + "\",\"mainClass\":\"net.minecraft.client.main.Main\","
                    + "\"arguments\":" + ARGUMENTS + ",\"assets\":\"" + v[3] + "\",\"assetIndex\":{\"id\":\"" + v[3] + "\","
                    + index + ",\"totalSize\":" + totalSize + "},"
                    + "\"downloads\":{\"client\":{" + client + "},\"server\":{" + server + "}},"
                    + "\"javaVersion\":{\"component\":\"java-runtime\",\"majorVersion\":" + v[2] + "},"
                    + "\"libraries\":[{\"name\":\"com.mojang:logging:1.1.1\",\"downloads\":{\"artifact\":{\"path\":\""
                    + LIBRARY + "\"," + library + "}}}],"
                    + "\"minimumLauncherVersion\":21,\"releaseTime\":\"" + v[4] + "\",\"time\":\"" + v[4] + "\"}";
            String url = put(files, "piston-meta.mojang.com", "/v1/packages/%s/" + v[0] + ".json",
                    json.getBytes(StandardCharsets.UTF_8));
            manifest.append(manifest.length() == 0 ? "" : ",").append("{\"id\":\"").append(v[0])
                    .append("\",\"type\":\"").append(v[1]).append("\",").append(url.replaceFirst(".*\"url\"", "\"url\""))
                    .append(",\"time\":\"").append(v[4]).append("\",\"releaseTime\":\"").append(v[4]).append("\"}");
        }
        files.put("launchermeta.mojang.com/mc/game/version_manifest.json", ("{\"latest\":{\"release\":\""
                + VERSIONS[1][0] + "\",\"snapshot\":\"" + VERSIONS[0][0] + "\"},\"versions\":[" + manifest + "]}")
                .getBytes(StandardCharsets.UTF_8));

        for (String host : new String[]{"launchermeta.mojang.com", "piston-meta.mojang.com", "piston-data.mojang.com",
                "libraries.minecraft.net", "resources.download.minecraft.net"}) {
            hosts.put(host, ex -> {
                String path = ex.getRequestURI().getPath();
                byte[] body = files.get(host + path);
                if (body == null) Http.send(ex, 404, "text/plain", ("not found: " + path).getBytes());
                else Http.send(ex, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream", body);
            });
        }
    }

    /** Serves bytes at https://host + path (%s in path = their sha1); returns their sha1, size and url as JSON members. */
    private static String put(Map<String, byte[]> files, String host, String path, byte[] bytes) {
        String sha1 = sha1(bytes);
        String p = path.formatted(sha1);
        files.put(host + p, bytes);
        return "\"sha1\":\"" + sha1 + "\",\"size\":" + bytes.length + ",\"url\":\"https://" + host + p + "\"";
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
