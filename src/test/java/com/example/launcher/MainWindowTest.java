/*
 * Sets headless JavaFX properties before the toolkit loads, runs the launcher's main on a daemon
 * thread and polls until a window shows, then drives that window's scene end to end: FXML wiring,
 * the update modal, navigation, creating and importing builds, sorting, the console, theme and
 * language. fx runs each action or check on the FX thread and waits up to 10 seconds, so every
 * read and click goes through it. node and button search the scene depth first by id or button
 * text. Results are checked both in the UI and in files under the temp game directory and
 * config/launcher.json.
 */
package com.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.launcher.controller.MainController;
import com.example.launcher.model.Profile;
import com.example.launcher.service.ModShareCodec;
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
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/**
 * Starts the launcher as AppLauncher does, headless (Monocle), in the working directory surefire gives
 * this test (target/window-test), and works the window through its scene. Needs the stand-ins (stubs/).
 */
class MainWindowTest {

    static {
        // Set in a static initializer so they are in place before any JavaFX class starts the
        // toolkit.
        Map.of("glass.platform", "Monocle", "monocle.platform", "Headless", "prism.order", "sw",
                "testfx.robot", "glass", "java.awt.headless", "true").forEach(System::setProperty);
    }

    /**
     * Set once by the start loop; node, button and the stylesheet checks all read from it.
     */
    private Scene scene;

    @Test
    void windowShowsEachScreenCreatesAndImportsBuildsKeepsTheConsoleAndSavesThemeAndLanguage() throws Exception {
        Path gameDir = Files.createTempDirectory("window-game");
        // Relative paths resolve against the working directory, and the config written here sets
        // gameDirectory to the temp directory, under which the later file checks look.
        Files.createDirectories(Path.of("config"));
        // toJson quotes and escapes the path, so backslashes in a Windows path stay valid JSON.
        Files.writeString(Path.of("config", "launcher.json"),
                "{\"gameDirectory\": " + new Gson().toJson(gameDir.toString()) + "}");
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        // main runs on its own daemon thread so the test thread stays free and the JVM can exit
        // without waiting for it.
        Thread app = new Thread(() -> {
            try { AppLauncher.main(new String[0]); } catch (Throwable e) { failed.complete(e); }
        });
        app.setDaemon(true);
        app.start();
        // Up to 300 × 100 ms = 30 s; an exception thrown by main ends the wait at once.
        for (int i = 0; scene == null; i++) {
            if (failed.isDone()) throw new AssertionError("the window did not start", failed.get());
            assertTrue(i < 300, "no window after 30 s");
            Thread.sleep(100);
            // Read off the FX thread only until the window shows: runLater would wait for a toolkit that may never start.
            scene = List.copyOf(Window.getWindows()).stream().filter(Window::isShowing).findFirst().map(Window::getScene).orElse(null);
        }

        // Every @FXML field is in the window with its type, every @FXML handler is wired.
        String fxml = new String(MainApp.class.getResourceAsStream("/fxml/main.fxml").readAllBytes(), StandardCharsets.UTF_8);
        // Each @FXML field except a ToggleGroup, which is not a node with an id, must be found in
        // the scene under its own name and be of its declared type.
        fx(() -> {
            for (Field f : MainController.class.getDeclaredFields()) {
                if (f.isAnnotationPresent(FXML.class) && f.getType() != ToggleGroup.class) {
                    assertTrue(f.getType().isInstance(node(f.getName())), f.getName());
                }
            }
            return assertInstanceOf(ToggleGroup.class, this.<ToggleButton>node("navHomeButton").getToggleGroup());
        });
        for (Method m : MainController.class.getDeclaredMethods()) {
            // Handlers are checked in the FXML text: "#name" in quotes, as in onAction="#name",
            // must appear for each @FXML method.
            if (m.isAnnotationPresent(FXML.class)) assertTrue(fxml.contains("\"#" + m.getName() + "\""), m.getName());
        }

        // The backend stand-in offers a newer version: the update modal comes up at start; "later" closes it.
        for (int i = 0; !fx(() -> node("updateOverlay").isVisible()); i++) {
            assertTrue(i < 100, "no update modal");
            Thread.sleep(100);
        }
        // The label starts with the current version v1.4 and an arrow before the offered one.
        assertTrue(fx(() -> this.<Label>node("updateVersionLabel").getText().startsWith("v1.4 → ")));
        fire("updateLaterBtn");
        assertFalse(fx(() -> node("overlayLayer").isVisible()));

        // Each nav button shows its screen alone.
        List<String> screens = List.of("screenHome", "screenBuilds", "screenMods", "screenServer",
                "screenServerAdvanced", "screenServerDetail", "screenSettings");
        for (String[] nav : new String[][] {{"navBuildsButton", "screenBuilds"}, {"navModsButton", "screenMods"},
                {"navServerButton", "screenServer"}, {"navSettingsButton", "screenSettings"}, {"navHomeButton", "screenHome"}}) {
            fire(nav[0]);
            // Each of the 5 buttons leaves exactly its target of the 7 screens visible.
            for (String s : screens) assertEquals(s.equals(nav[1]), fx(() -> node(s).isVisible()), nav[0] + " " + s);
        }

        // The add card opens the create-build modal; the new build shows in the grid and is saved.
        fire("navBuildsButton");
        Pane grid = node("allBuildsGrid");
        // The last child of the grid is the add card.
        fx(() -> { ((ButtonBase) grid.getChildren().get(grid.getChildren().size() - 1)).fire(); return null; });
        assertTrue(fx(() -> node("overlayLayer").isVisible() && node("createBuildOverlay").isVisible()));
        fx(() -> { this.<TextField>node("buildNameField").setText("Window Test"); return null; });
        fire("createBuildConfirmBtn");
        assertFalse(fx(() -> node("createBuildOverlay").isVisible()));
        assertTrue(fx(() -> grid.lookupAll(".build-title").stream().anyMatch(l -> "Window Test".equals(((Label) l).getText()))));
        // The profile file is named after the build and holds a versionId key.
        assertTrue(Files.readString(gameDir.resolve("profiles/Window Test.json")).contains("\"versionId\""));

        // J6: a shared link is imported with its mods; the toast stays once the share modal closes.
        String link = ModShareCodec.encode("Pack", "1.21.1", "fabric", "0.16.0",
                List.of(new ModShareCodec.Mod("cL1b2c3D", "Core Lib"), new ModShareCodec.Mod("oT4e5f6G", "Ore Tweaks")));
        press("Импорт");
        fx(() -> { this.<TextField>node("importLinkField").setText(link); return null; });
        press("Импортировать");
        // Waits up to 150 × 100 ms for the share modal to close.
        for (int i = 0; fx(() -> node("shareOverlay").isVisible()); i++) {
            assertTrue(i < 150, "the import did not finish");
            Thread.sleep(100);
        }
        // The overlay layer stays visible because the toast stack is inside it.
        assertTrue(fx(() -> node("overlayLayer").isVisible() && node("toastStack").lookupAll(".toast-success").stream()
                .anyMatch(t -> "Сборка «Pack» импортирована".equals(((Label) t).getText()))));
        Profile pack = new Gson().fromJson(Files.readString(gameDir.resolve("profiles/Pack.json")), Profile.class);
        assertEquals(List.of("1.21.1", "fabric", "0.16.0"), List.of(pack.getVersionId(), pack.getModLoader(), pack.getModLoaderVersion()));
        // Each imported mod lands as a jar under mods/ in a folder named after the pack.
        assertTrue(Files.exists(gameDir.resolve("mods/Pack/core-lib-2.2.0.jar")) && Files.exists(gameDir.resolve("mods/Pack/ore-tweaks-1.1.0.jar")));
        // J5: the mod-count sort puts the build with the most mods first.
        fx(() -> { this.<ComboBox<String>>node("buildsSortCombo").getSelectionModel().select("Больше всего модов"); return null; });
        // Pack has two mods, Window Test none, so Pack's card comes first.
        assertEquals("Pack", fx(() -> ((Label) grid.getChildren().get(0).lookup(".build-title")).getText()));

        // J14: the console is saved under the game directory's logs/, then cleared.
        TextArea console = fx(() -> node("gameConsoleOutput"));
        // The text is read and the save fired in one FX call, so no line can arrive between them.
        String shown = fx(() -> { String text = console.getText(); button("Сохранить лог").fire(); return text; });
        try (var logs = Files.list(gameDir.resolve("logs"))) {
            // The saved file must hold exactly the text shown at the moment of saving.
            assertEquals(shown, Files.readString(logs.findFirst().orElseThrow()));
        }
        press("Очистить");
        // Clearing leaves a line ending in a newline; waits up to 5 s for it.
        for (int i = 0; !fx(console::getText).endsWith("\n"); i++) {
            assertTrue(i < 50, "no clear line");
            Thread.sleep(100);
        }
        String cleared = fx(console::getText);
        // Exactly one line remains: a timestamp and the clear message.
        assertTrue(cleared.matches("\\[\\d\\d:\\d\\d:\\d\\d] \\[CONSOLE] Очищено\n"), cleared);

        // The swatches swap the stylesheet and save the theme.
        for (String[] theme : new String[][] {{"themeBlackSwatch", "/css/theme-black.css", "black"},
                {"themeWhiteSwatch", "/css/theme-white.css", "white"}, {"themeVioletSwatch", "/css/theme.css", "violet"}}) {
            // Swatches answer mouse clicks rather than fire(), so a synthetic primary-button
            // MOUSE_CLICKED with click count 1 is dispatched to them.
            fx(() -> { Event.fireEvent(node(theme[0]), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)); return null; });
            // Exactly one stylesheet remains after each swap; the violet theme uses the base
            // theme.css.
            assertEquals(List.of(MainApp.class.getResource(theme[1]).toExternalForm()), fx(() -> List.copyOf(scene.getStylesheets())));
            // Read from disk after each click, so the value has been written out.
            assertEquals(theme[2], savedSetting("theme"));
        }

        // The language buttons save the language and say so in a toast.
        for (String[] lang : new String[][] {{"langEnButton", "en"}, {"langRuButton", "ru"}}) {
            fire(lang[0]);
            assertEquals(lang[1], savedSetting("language"));
        }
        // At least one info toast is up after the language switches.
        assertTrue(fx(() -> node("overlayLayer").isVisible() && node("toastStack").lookup(".toast-info") != null));
        Platform.exit();
    }

    private void fire(String id) throws Exception {
        fx(() -> { this.<ButtonBase>node(id).fire(); return null; });
    }

    private void press(String text) throws Exception {
        fx(() -> { button(text).fire(); return null; });
    }

    /**
     * Parses the config file on each call, so it sees what the app last saved.
     */
    private static String savedSetting(String name) throws Exception {
        return JsonParser.parseString(Files.readString(Path.of("config", "launcher.json"))).getAsJsonObject().get(name).getAsString();
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        // Unchecked cast: a wrong expected type fails with ClassCastException where the result is
        // used, and a missing id gives null.
        return (T) find(scene.getRoot(), n -> id.equals(n.getId()));
    }

    private ButtonBase button(String text) {
        return (ButtonBase) find(scene.getRoot(), n -> n instanceof ButtonBase b && text.equals(b.getText()));
    }

    private static Node find(Node n, Predicate<Node> wanted) {
        // Depth-first in child order, so with duplicate ids or texts the first node met wins.
        if (wanted.test(n)) return n;
        // A ScrollPane is searched through getContent, since its content is reached that way
        // rather than through its own child list.
        List<Node> kids = n instanceof ScrollPane sp ? List.of(sp.getContent())
                : n instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
        for (Node kid : kids) {
            Node found = find(kid, wanted);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the task on the FX thread and waits up to 10 s; an assertion or exception thrown there
     * comes back wrapped in ExecutionException, and a stalled FX thread gives TimeoutException.
     */
    private static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
