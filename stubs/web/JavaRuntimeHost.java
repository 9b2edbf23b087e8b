// Stand-in for the Java runtime download (Adoptium API, api.adoptium.net):
// /v3/binary/latest/<major>/<release>/<os>/<arch>/<image>/hotspot/normal/eclipse answers with a
// Linux runtime tar.gz for that major whose bin/java runs this machine's java.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

final class JavaRuntimeHost {
    static void register(Map<String, HttpHandler> hosts, Path stubs) {
        hosts.put("api.adoptium.net", JavaRuntimeHost::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        // "", v3, binary, latest, major, release, os, arch, image, jvm, heap, vendor
        if (p.length != 12 || !p[2].equals("binary") || !p[3].equals("latest") || !p[4].matches("\\d+")
                || Integer.parseInt(p[4]) < 8 || !Set.of("ga", "ea").contains(p[5])
                || !p[6].equals("linux")
                || !Set.of("x64", "x32", "aarch64", "arm").contains(p[7]) || !Set.of("jre", "jdk").contains(p[8])
                || !p[9].equals("hotspot") || !p[11].equals("eclipse")) {
            Http.json(ex, 404, "{\"errorMessage\":\"No releases match the request\"}");
            return;
        }
        int major = Integer.parseInt(p[4]);
        String top = (major == 8 ? "jdk8u0-b00" : "jdk-" + major + ".0.0+0") + (p[8].equals("jre") ? "-jre" : "") + "/";
        Map<String, String> files = new LinkedHashMap<>();
        files.put(top + "release", "JAVA_VERSION=\"" + major + "\"\nIMAGE_TYPE=\"" + p[8].toUpperCase() + "\"\n");
        // The served bin/java is only a shell script that runs this machine's own java, and the
        // archive holds just that script and a release file, not a full runtime as the public API
        // delivers.
        String script = "#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" \"$@\"\n";
        files.put(top + "bin/java", script);
        String name = "OpenJDK" + major + "U-" + p[8] + "_" + p[7] + "_linux_hotspot.tar.gz";
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        // The archive is sent directly with status 200, whereas the public API answers this
        // request with a redirect to the download location.
        Http.send(ex, 200, "application/octet-stream", tarGz(files));
    }

    /** ustar archive, gzip-compressed; everything under bin/ is executable. */
    private static byte[] tarGz(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                byte[] data = f.getValue().getBytes(StandardCharsets.UTF_8);
                byte[] h = new byte[512];
                put(h, 0, f.getKey());
                put(h, 100, f.getKey().contains("/bin/") ? "0000755" : "0000644");
                put(h, 108, "0000000");
                put(h, 116, "0000000");
                put(h, 124, String.format("%011o", data.length));
                put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
                put(h, 148, "        ");
                h[156] = '0';
                put(h, 257, "ustar");
                put(h, 263, "00");
                int sum = 0;
                for (byte b : h) sum += b & 0xff;
                put(h, 148, String.format("%06o", sum));
                h[154] = 0;
                h[155] = ' ';
                gz.write(h);
                gz.write(data);
                gz.write(new byte[(512 - data.length % 512) % 512]);
            }
            gz.write(new byte[1024]);
        }
        return bytes.toByteArray();
    }

    private static void put(byte[] header, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, header, at, b.length);
    }
}
