/*
 * Drives the brand plugin section of a server detail view: it loads the plugin catalog, lists the
 * focused server's activated plugin ids as rows, lets the user activate a new id with a license
 * key, and installs a plugin file through the server's agent. wire must run before any other
 * method, because every render and status update writes to the bound controls. The catalog, the
 * focused server from Host and the server's activated id list together decide each row. The
 * catalog fetch, key validation and agent install all finish off the FX thread, and every UI
 * change they cause is posted back with Platform.runLater.
 */
package com.example.launcher.controller;

import com.example.launcher.agent.AgentClient;
import com.example.launcher.agent.AgentException;
import com.example.launcher.agent.AgentModels;
import com.example.launcher.model.BrandPlugin;
import com.example.launcher.model.ServerEntry;
import com.example.launcher.service.BrandPluginCatalogService;
import com.example.launcher.service.PluginLicenseService;

import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Activated brand plugins, file installation onto a server and activation key.
 *
 * Owns the catalog load, the focused-server-bound list render, the activation
 * key flow and the install button (which talks straight to the server agent).
 * {@link #onServerDetailOpened} resets the key field when a server detail panel
 * opens, and the list is bound to the detail panel's focused server.
 */
public class PluginsPanelController {

    /**
     * Callbacks into the owning window, which supplies the focused server, persistence, toasts,
     * overlays, agent clients and a background executor.
     */
    public interface Host {
        ServerEntry findFocusedServer();            // detail panel's server
        void saveServers();
        void showToast(String text, String type);
        void showOverlay(Node panel);
        void hideOverlay(Node panel);
        AgentClient agentClientFor(ServerEntry server);
        void runInBackground(Runnable task);        // agent polling off the FX thread
    }

    private final Host host;
    private final PluginLicenseService pluginLicenseService;
    private final BrandPluginCatalogService brandPluginCatalogService;

    /**
     * Null until a fetch succeeds, and it stays null after a failed fetch. Every null check on it
     * reads as "catalog not loaded". It is volatile, so a read on any thread sees the latest
     * assignment.
     */
    private volatile List<BrandPlugin> brandPluginCatalog = null;

    // Set by {@link #wire} after FXML injection.
    private VBox listEl;
    private TextField keyInput;
    private Button activateBtn;
    private Label statusLabel;

    public PluginsPanelController(Host host, PluginLicenseService licenseService,
                                  BrandPluginCatalogService catalogService) {
        this.host = host;
        this.pluginLicenseService = licenseService;
        this.brandPluginCatalogService = catalogService;
    }

    /** Bind the FXML controls. */
    public void wire(VBox listEl, TextField keyInput, Button activateBtn, Label statusLabel) {
        this.listEl = listEl;
        this.keyInput = keyInput;
        this.activateBtn = activateBtn;
        this.statusLabel = statusLabel;
    }

    /** Fetch the public plugin catalog asynchronously and re-render when it lands. */
    public void loadBrandPluginCatalog() {
        // The assignment and the re-render happen together on the FX thread, so the list redraws
        // with the new catalog as soon as it is stored.
        brandPluginCatalogService.fetchCatalog().thenAccept(cat -> Platform.runLater(() -> {
            brandPluginCatalog = cat;
            renderBrandPluginsList();
        })).exceptionally(ex -> {
            // A failed fetch is shown and tried again when the next server detail panel opens.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            Platform.runLater(() -> host.showToast("Каталог плагинов не загружен: " + cause.getMessage(), "error"));
            return null;
        });
    }

    /** Called when a server detail panel is opened — reset the key field + sync the list. */
    public void onServerDetailOpened() {
        keyInput.clear();
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);
        // The list is rendered at once even while a fetch is pending; rows then show bare ids
        // until the fetch's own re-render fills in names.
        if (brandPluginCatalog == null) loadBrandPluginCatalog();
        renderBrandPluginsList();
    }

    /** Render the server's activated plugins as installable rows. */
    public void renderBrandPluginsList() {
        ServerEntry server = host.findFocusedServer();
        // A missing focused server is treated like one with no activations. This keeps server
        // non-null further down, because the loop below runs only when the list is non-empty.
        List<String> activated = server != null ? server.getActivatedBrandPlugins() : List.of();
        // The whole list is rebuilt on every call, so repeated calls never duplicate rows.
        listEl.getChildren().clear();
        if (activated.isEmpty()) {
            final Label empty = new Label("Активированных плагинов нет — введите ключ ниже.");
            empty.getStyleClass().add("server-sub");
            listEl.getChildren().add(empty);
            return;
        }
        for (final String id : activated) {
            // Returns null when the id has no catalog entry or the catalog is not loaded. Such
            // rows show only the raw id and the badge, with no icon, description or install
            // button.
            final BrandPlugin plugin = findInCatalog(id);
            final HBox row = new HBox(10);
            row.getStyleClass().add("server-row");
            row.setAlignment(Pos.CENTER_LEFT);

            if (plugin != null && plugin.getIconUrl() != null && !plugin.getIconUrl().isBlank()) {
                try {
                    // Requests a 32x32 image that keeps its aspect ratio, is smoothed and loads in
                    // the background. Any exception from the constructor, such as a malformed URL,
                    // is swallowed so the row still renders without an icon.
                    row.getChildren().add(new ImageView(new Image(plugin.getIconUrl(), 32, 32, true, true, true)));
                } catch (Exception ignored) {
                }
            }

            final VBox textCol = new VBox(2);
            final Label nameLbl = new Label(plugin != null ? plugin.getName() : id);
            nameLbl.getStyleClass().add("server-name");
            textCol.getChildren().add(nameLbl);
            if (plugin != null && plugin.getDescription() != null && !plugin.getDescription().isBlank()) {
                final Label desc = new Label(plugin.getDescription());
                desc.getStyleClass().add("server-sub");
                desc.setWrapText(true);
                textCol.getChildren().add(desc);
            }
            // Lets the text column take all spare width, which pushes the badge and button column
            // to the right edge.
            HBox.setHgrow(textCol, Priority.ALWAYS);

            final VBox rightCol = new VBox(4);
            rightCol.setAlignment(Pos.CENTER_RIGHT);
            final Label badge = new Label("Активирован");
            badge.getStyleClass().add("server-name");
            rightCol.getChildren().add(badge);

            // An install button appears only when the catalog entry has a non-blank download URL.
            if (plugin != null && plugin.getDownloadUrl() != null && !plugin.getDownloadUrl().isBlank()) {
                final Label resultLbl = new Label();
                resultLbl.getStyleClass().add("server-sub");
                resultLbl.setVisible(false);
                resultLbl.setManaged(false);

                final Button installBtn = new Button("Установить");
                installBtn.getStyleClass().add("server-action");
                // Local servers and servers whose agent is not connected get a disabled button
                // with a tooltip. Only a connected remote server gets a click handler.
                if (server.isLocal()) {
                    installBtn.setDisable(true);
                    installBtn.setTooltip(new Tooltip(
                        "Установка на локальный сервер пока не поддерживается — используйте VPS-сервер."));
                } else if (!server.isAgentConnected()) {
                    installBtn.setDisable(true);
                    installBtn.setTooltip(new Tooltip("Сначала подключите агент этого сервера."));
                } else {
                    installBtn.setOnAction(ev -> installOnVps(server, plugin, installBtn, resultLbl));
                }
                rightCol.getChildren().addAll(installBtn, resultLbl);
            }
            row.getChildren().addAll(textCol, rightCol);
            listEl.getChildren().add(row);
        }
    }

    /**
     * Disables the button and shows a progress label at once, then runs the agent calls on the
     * host's background executor. The button stays disabled until the install succeeds or fails.
     */
    private void installOnVps(ServerEntry server, BrandPlugin plugin, Button installBtn, Label resultLbl) {
        final AgentClient client = host.agentClientFor(server);
        installBtn.setDisable(true);
        resultLbl.setText("Загрузка...");
        resultLbl.setVisible(true);
        resultLbl.setManaged(true);
        host.runInBackground(() -> {
            try {
                // The agent receives the download URL, target file name and SHA-256, then is
                // waited on. The success block below runs only if awaitPluginInstall returns
                // without throwing.
                client.startPluginInstall(plugin.getDownloadUrl(), plugin.getFileName(), plugin.getSha256());
                client.awaitPluginInstall(
                    Duration.ofSeconds(1),
                    progress -> Platform.runLater(() -> {
                        String statusText = progress.status == AgentModels.PluginInstallStatus.Status.VERIFYING
                            ? "Проверка" : "Загрузка";
                        resultLbl.setText(statusText + "... " + progress.pct + "%");
                    }));
                Platform.runLater(() -> {
                    installBtn.setDisable(false);
                    resultLbl.setText("Установлено — перезапустите сервер");
                    host.showToast("Плагин «" + plugin.getName() + "» установлен. Перезапустите сервер, чтобы он загрузился.", "success");
                });
            } catch (AgentException e) {
                Platform.runLater(() -> {
                    installBtn.setDisable(false);
                    resultLbl.setText("Ошибка установки");
                    host.showToast("Не удалось установить «" + plugin.getName() + "»: " + e.getMessage(), "error");
                });
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag so the executor can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
            }
        });
    }

    private BrandPlugin findInCatalog(String id) {
        if (brandPluginCatalog == null) return null;
        for (BrandPlugin p : brandPluginCatalog) {
            // Matching ignores case, and the first catalog entry with a matching id wins.
            if (p.getId().equalsIgnoreCase(id)) return p;
        }
        return null;
    }

    public void onActivateBrandPluginKey() {
        ServerEntry server = host.findFocusedServer();
        if (server == null) return;
        // A null field text becomes empty, and surrounding whitespace is trimmed, so "  ABC  " is
        // validated as "ABC" and blank input never reaches the license service.
        String key = keyInput.getText() == null ? "" : keyInput.getText().trim();
        if (key.isEmpty()) {
            showBrandPluginKeyStatus("Введите ключ активации.", true);
            return;
        }

        // Local servers are validated against "localhost"; remote servers use their configured
        // host.
        String serverHost = server.isLocal() ? "localhost" : server.getHost();
        // The button stays disabled while validation is in flight, which blocks parallel
        // submissions. Each outcome path re-enables it.
        activateBtn.setDisable(true);
        showBrandPluginKeyStatus("Проверяем ключ…", false);
        pluginLicenseService.validate(key, serverHost).thenAccept(res -> javafx.application.Platform.runLater(() -> {
            activateBtn.setDisable(false);
            if (res.isValid() && res.getPluginId() != null) {
                // Uses an exact contains check, so re-activating an already listed id adds no
                // duplicate and skips the save. The list is still re-rendered and the success
                // messages still shown.
                if (!server.getActivatedBrandPlugins().contains(res.getPluginId())) {
                    server.getActivatedBrandPlugins().add(res.getPluginId());
                    host.saveServers();
               }
                keyInput.clear();
                showBrandPluginKeyStatus("Плагин активирован.", false);
                renderBrandPluginsList();
                host.showToast("Плагин активирован на этом сервере", "success");
            } else {
                showBrandPluginKeyStatus(res.getMessage() != null ? res.getMessage() : "Ключ не подошёл.", true);
            }
        })).exceptionally(e -> {
            javafx.application.Platform.runLater(() -> {
                activateBtn.setDisable(false);
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // A PluginLicenseException message is shown as is. Any other failure gets a
                // generic prefix in front of its message.
                String msg = cause instanceof PluginLicenseService.PluginLicenseException
                    ? cause.getMessage() : "Не удалось проверить ключ: " + cause.getMessage();
                showBrandPluginKeyStatus(msg, true);
            });
            return null;
        });
    }

    private void showBrandPluginKeyStatus(String text, boolean error) {
        statusLabel.setText(text);
        // Clearing the error class first keeps it from stacking and lets a non-error message
        // remove the red styling left by an earlier error.
        statusLabel.getStyleClass().removeAll("error-text");
        if (error) {
            statusLabel.getStyleClass().add("error-text");
        }
        // Both flags are set because managed controls whether the label takes layout space, and
        // onServerDetailOpened clears both.
        statusLabel.setVisible(true);
        statusLabel.setManaged(true);
    }
}
