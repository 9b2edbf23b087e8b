/*
 * Starts the JavaFX toolkit headless, starts an agent through stubs/agent.sh and sets up a server
 * entry that has the first catalog plugin activated. A PluginsPanelController is driven through a
 * Host stub that always returns that server and client, runs background tasks on plain threads and
 * collects toasts into a list. onFx runs each UI step on the FX thread, and waitFor repeats a
 * probe until it returns non-null. The test checks the empty-key refusal, a key the licence server
 * refuses, the catalog rendering and the install toast.
 */
package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.model.BrandPlugin;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.BrandPluginCatalogService;
import com.example.launcher.service.PluginLicenseService;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** J11 activation and install onto a VPS through the plugins panel, headless (Monocle), against the backend and agent stand-ins. */
class PluginsPanelTest {
    static {
        // Set before Platform.startup so the toolkit comes up headless.
        Map.of("glass.platform", "Monocle", "monocle.platform", "Headless", "prism.order", "sw",
                "java.awt.headless", "true").forEach(System::setProperty);
    }

    private ProcessHandle agent;

    @AfterEach
    void stopAgent() {
        if (agent != null) {
            agent.destroy();
            agent.onExit().join();
        }
    }

    @Test
    void panelRefusesKeysNamesActivatedPluginsAndInstallsThemOnTheVps() throws Exception {
        // Platform.startup throws IllegalStateException if the toolkit already runs in this JVM.
        Platform.startup(() -> { });
        // The first catalog entry is used as the server's activated plugin throughout.
        List<BrandPlugin> catalog = new BrandPluginCatalogService().fetchCatalog().get(15, TimeUnit.SECONDS);
        // A VPS whose agent is connected, as the create-server flow leaves it.
        assertEquals(0, new ProcessBuilder("bash", "stubs/agent.sh", "--key=panel-key").inheritIO().start().waitFor());
        agent = ProcessHandle.of(Long.parseLong(Files.readString(Path.of("stubs/target/agent.pid")).trim())).orElseThrow();
        // The fingerprint is read with a keyless client and then pinned in the keyed one.
        AgentClient client = new AgentClient("127.0.0.1", 9090, "panel-key", new AgentClient("127.0.0.1", 9090).fetchFingerprint());
        ServerEntry server = new ServerEntry("S", "1.20.1", "vanilla", false);
        server.setHost("127.0.0.1");
        server.setAgentConnected(true);
        // This one activation is the count of 1 checked after the refused key.
        server.getActivatedBrandPlugins().add(catalog.get(0).getId());
        List<String> toasts = new CopyOnWriteArrayList<>();
        // Overlays and saving are no-ops; toasts are recorded as "type: text".
        PluginsPanelController panel = new PluginsPanelController(new PluginsPanelController.Host() {
            public ServerEntry findFocusedServer() { return server; }
            public void saveServers() { }
            public void showToast(String text, String type) { toasts.add(type + ": " + text); }
            public void showOverlay(Node panel) { }
            public void hideOverlay(Node panel) { }
            public AgentClient agentClientFor(ServerEntry s) { return client; }
            public void runInBackground(Runnable task) { new Thread(task).start(); }
        }, new PluginLicenseService(), new BrandPluginCatalogService());
        // Controls are created on the FX thread, where JavaFX expects them.
        VBox list = onFx(VBox::new);
        TextField key = onFx(TextField::new);
        Button activate = onFx(Button::new);
        Label status = onFx(Label::new);
        onFx(() -> { panel.wire(list, key, activate, status); panel.loadBrandPluginCatalog(); return null; });

        // An empty key is refused by the panel itself, before any request.
        onFx(() -> { key.setText("   "); panel.onActivateBrandPluginKey(); return null; });
        assertEquals("Введите ключ активации.", onFx(status::getText));
        // The empty key is refused without disabling the button, so it stays enabled.
        assertFalse(activate.isDisabled());

        // The licence server refuses the key; the panel shows its message and activates nothing.
        onFx(() -> { key.setText("ABCD-EFGH-IJKL"); panel.onActivateBrandPluginKey(); return null; });
        // The button is disabled while the request runs; once it is enabled again the status text
        // is taken.
        String shown = waitFor(() -> activate.isDisabled() ? null : status.getText());
        assertEquals("Ключ активации не найден.", shown);
        assertTrue(status.getStyleClass().contains("error-text"));
        // The refused key added nothing to the one preset activation.
        assertEquals(1, server.getActivatedBrandPlugins().size());

        // The loaded catalog names the server's activated plugin.
        assertNotNull(waitFor(() -> list.lookupAll(".server-name").stream()
                .filter(n -> catalog.get(0).getName().equals(((Label) n).getText())).findFirst().orElse(null)));

        // Its install button has the agent download the plugin and check its SHA-256.
        onFx(() -> { ((Button) list.lookup(".server-action")).fire(); return null; });
        // Waits for the first toast, then requires exactly one, a success.
        waitFor(() -> toasts.isEmpty() ? null : toasts);
        assertEquals(List.of("success: Плагин «" + catalog.get(0).getName() + "» установлен. Перезапустите сервер, чтобы он загрузился."), toasts);
    }

    /**
     * Waits up to 15 s; a failure inside the task comes back wrapped in ExecutionException.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Exception e) { result.completeExceptionally(e); }
        });
        return result.get(15, TimeUnit.SECONDS);
    }

    /**
     * Up to 150 probes 100 ms apart; null means the awaited state has not come yet.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = onFx(probe);
            if (value != null) return value;
            Thread.sleep(100);
        }
        return fail("timed out");
    }
}
