// Placeholder until this host group is written.

import com.sun.net.httpserver.HttpHandler;

import java.nio.file.Path;
import java.util.Map;

final class ModCatalogHosts {
    static void register(Map<String, HttpHandler> hosts, Path stubs) {
    }
}
