import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet as MicroEmulator's Headless starts it,
 * and the keys a user presses on it.
 */
public class Phone {
    public static final String MAIN = "MidnightOil v" + MidnightOil.VERSION;
    private static MidnightOil app;

    /** Starts the MIDlet once for this JVM and hands it back. */
    public static synchronized MidnightOil start() {
        if (app == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MidnightOil"});
            app = (MidnightOil) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** Waits for the screen titled title (null: an alert) and hands it back. */
    public static Displayable waitFor(String title) throws InterruptedException {
        Displayable current = null;
        for (int i = 0; i < 100; i++) {
            current = app.display.getCurrent();
            if (current != null && Objects.equals(title, current.getTitle())) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("expected " + title + " on screen, got " + (current == null ? null : current.getTitle()));
    }

    /** Waits for the app to raise an alert whose text starts with text. */
    public static void waitForAlert(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !app.alert.getString().startsWith(text); i++) {
            Thread.sleep(50);
        }
        if (!app.alert.getString().startsWith(text)) {
            throw new AssertionError("expected alert " + text + ", got " + app.alert.getString());
        }
    }

    /**
     * Presses the command labelled label on the screen, as its soft key does:
     * on the emulator's event thread, and waits for it.
     */
    public static void press(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                CommandListener target = (CommandListener) listener.invoke(screen);
                CompletableFuture<Void> done = new CompletableFuture<>();
                app.display.callSerially(() -> {
                    try {
                        app.display.setCurrent(screen); // as the phone's menu does
                        target.commandAction((Command) c, screen);
                        done.complete(null);
                    } catch (Throwable e) {
                        done.completeExceptionally(e);
                    }
                });
                done.get(20, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Opens the editor from the main form and types subject and content. */
    public static Form write(String subject, String content) throws Exception {
        press(app.mainForm, "create post");
        Form editor = (Form) waitFor("create post");
        field(editor, "subject:").setString(subject);
        field(editor, "content:").setString(content);
        return editor;
    }

    /** The item of the form labelled label. */
    public static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    /** The text field of the form labelled label. */
    public static TextField field(Form form, String label) {
        return (TextField) item(form, label);
    }
} // EOF
