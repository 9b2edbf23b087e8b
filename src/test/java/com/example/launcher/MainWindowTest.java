package com.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.launcher.controller.MainController;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/**
 * Starts the launcher as AppLauncher does, headless (Monocle), in the working directory surefire gives
 * this test (target/window-test), and works the window through its scene. Needs the stand-ins (stubs/).
 */
class MainWindowTest {

    static {
        Map.of("glass.platform", "Monocle", "monocle.platform", "Headless", "prism.order", "sw",
                "testfx.robot", "glass", "java.awt.headless", "true").forEach(System::setProperty);
    }

    private Scene scene;

    @Test
    void windowShowsEachScreenCreatesBuildsAndSavesThemeAndLanguage() throws Exception {
        Path gameDir = Files.createTempDirectory("window-game");
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "launcher.json"),
                "{\"gameDirectory\": " + new Gson().toJson(gameDir.toString()) + "}");
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        Thread app = new Thread(() -> {
            try { AppLauncher.main(new String[0]); } catch (Throwable e) { failed.complete(e); }
        });
        app.setDaemon(true);
        app.start();
        for (int i = 0; scene == null; i++) {
            if (failed.isDone()) throw new AssertionError("the window did not start", failed.get());
            assertTrue(i < 300, "no window after 30 s");
            Thread.sleep(100);
            // Read off the FX thread only until the window shows: runLater would wait for a toolkit that may never start.
            scene = List.copyOf(Window.getWindows()).stream().filter(Window::isShowing).findFirst().map(Window::getScene).orElse(null);
        }

        // Every @FXML field is in the window with its type, every @FXML handler is wired, the logo loads.
        String fxml = new String(MainApp.class.getResourceAsStream("/fxml/main.fxml").readAllBytes(), StandardCharsets.UTF_8);
        fx(() -> {
            for (Field f : MainController.class.getDeclaredFields()) {
                if (f.isAnnotationPresent(FXML.class) && f.getType() != ToggleGroup.class) {
                    assertTrue(f.getType().isInstance(node(f.getName())), f.getName());
                }
            }
            return assertInstanceOf(ToggleGroup.class, this.<ToggleButton>node("navHomeButton").getToggleGroup());
        });
        for (Method m : MainController.class.getDeclaredMethods()) {
            if (m.isAnnotationPresent(FXML.class)) assertTrue(fxml.contains("\"#" + m.getName() + "\""), m.getName());
        }
        assertFalse(fx(() -> new Image(MainApp.class.getResourceAsStream("/images/logo.png")).isError()));

        // The backend stand-in offers a newer version: the update modal comes up at start; "later" closes it.
        for (int i = 0; !fx(() -> node("updateOverlay").isVisible()); i++) {
            assertTrue(i < 100, "no update modal");
            Thread.sleep(100);
        }
        assertTrue(fx(() -> this.<Label>node("updateVersionLabel").getText().startsWith("v1.4 → ")));
        fire("updateLaterBtn");
        assertFalse(fx(() -> node("overlayLayer").isVisible()));

        // Each nav button shows its screen alone.
        List<String> screens = List.of("screenHome", "screenBuilds", "screenMods", "screenServer",
                "screenServerAdvanced", "screenServerDetail", "screenSettings");
        for (String[] nav : new String[][] {{"navBuildsButton", "screenBuilds"}, {"navModsButton", "screenMods"},
                {"navServerButton", "screenServer"}, {"navSettingsButton", "screenSettings"}, {"navHomeButton", "screenHome"}}) {
            fire(nav[0]);
            for (String s : screens) assertEquals(s.equals(nav[1]), fx(() -> node(s).isVisible()), nav[0] + " " + s);
        }

        // The add card opens the create-build modal; the new build shows in the grid and is saved.
        fire("navBuildsButton");
        Pane grid = node("allBuildsGrid");
        fx(() -> { ((ButtonBase) grid.getChildren().get(grid.getChildren().size() - 1)).fire(); return null; });
        assertTrue(fx(() -> node("overlayLayer").isVisible() && node("createBuildOverlay").isVisible()));
        fx(() -> { this.<TextField>node("buildNameField").setText("Window Test"); return null; });
        fire("createBuildConfirmBtn");
        assertFalse(fx(() -> node("createBuildOverlay").isVisible()));
        assertTrue(fx(() -> grid.lookupAll(".build-title").stream().anyMatch(l -> "Window Test".equals(((Label) l).getText()))));
        assertTrue(Files.readString(gameDir.resolve("profiles/Window Test.json")).contains("\"versionId\""));

        // The swatches swap the stylesheet and with it the palette.
        for (String[] theme : new String[][] {{"themeBlackSwatch", "/css/theme-black.css", "#0f0f11"},
                {"themeWhiteSwatch", "/css/theme-white.css", "#f4f4f6"}, {"themeVioletSwatch", "/css/theme.css", "#1b1530"}}) {
            fx(() -> { Event.fireEvent(node(theme[0]), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)); return null; });
            assertEquals(List.of(MainApp.class.getResource(theme[1]).toExternalForm()), fx(() -> List.copyOf(scene.getStylesheets())));
            assertEquals(Color.web(theme[2]), fx(() -> {
                scene.getRoot().applyCss();
                return this.<Region>node("backgroundView").getBackground().getFills().get(0).getFill();
            }));
        }

        // The language buttons save the language and say so in a toast.
        for (String[] lang : new String[][] {{"langEnButton", "en"}, {"langRuButton", "ru"}}) {
            fire(lang[0]);
            assertEquals(lang[1], JsonParser.parseString(Files.readString(Path.of("config", "launcher.json")))
                    .getAsJsonObject().get("language").getAsString());
        }
        assertTrue(fx(() -> node("overlayLayer").isVisible() && node("toastStack").lookup(".toast-info") != null));
        Platform.exit();
    }

    private void fire(String id) throws Exception {
        fx(() -> { this.<ButtonBase>node(id).fire(); return null; });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        return (T) find(scene.getRoot(), id);
    }

    private static Node find(Node n, String id) {
        if (id.equals(n.getId())) return n;
        List<Node> kids = n instanceof ScrollPane sp ? List.of(sp.getContent())
                : n instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
        for (Node kid : kids) {
            Node found = find(kid, id);
            if (found != null) return found;
        }
        return null;
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
