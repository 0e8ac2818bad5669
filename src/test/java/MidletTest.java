/*
 * Drives the running MIDlet through Phone, pressing commands on its screens and reading its
 * fields, alerts and stored values, to check the settings form, the post editor, stored drafts and
 * the about screen. All tests share one MIDlet and one store, so they do not start from a clean
 * state. Each test begins with a command on the main form or writes the stored values it depends
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone-side jobs, through the running MIDlet.
 */
public class MidletTest {
    private static MidnightOil app;
    private static final String MAIN = Phone.MAIN;

    @BeforeClass
    public static void start() {
        // Phone.start launches the MIDlet only on its first call, so this class and ServerTest get
        // the same instance within one JVM.
        app = Phone.start();
    }

    @Test
    public void startShowsSettingsUntilAUsernameIsStored() throws Exception {
        // With no stored username, startApp must show the settings screen. Once "un" is written, a
        // second startApp must go to the main form.
        Storage.delete("un");
        app.startApp();
        Phone.waitFor("settings");
        Storage.write("un", "alice");
        app.startApp();
        Phone.waitFor(MAIN);
    }

    @Test
    public void settingsSaveStoresAndCancelKeeps() throws Exception {
        Phone.press(app.mainForm, "settings");
        Form settings = (Form) Phone.waitFor("settings");
        // The trailing space is deliberate: the check on "un" below expects "alice", so saving
        // trims the username.
        Phone.field(settings, "username:").setString("alice ");
        Phone.field(settings, "password:").setString("secret");
        // Nothing has been typed yet, so the post url field must show the default.
        assertEquals(SettingsForm.DEFAULT_URL, Phone.field(settings, "post url:").getString());
        Phone.field(settings, "post url:").setString("http://localhost:1/interface/flat");
        Phone.press(settings, "save");
        Phone.waitFor(MAIN);
        assertEquals("alice", Storage.read("un"));
        assertEquals("secret", Storage.read("pw"));
        assertEquals("http://localhost:1/interface/flat", Storage.read("sr"));

        // Reopening settings must show the stored values. Cancel must then drop the typed "bob"
        // and leave "un" unchanged.
        Phone.press(app.mainForm, "settings");
        settings = (Form) Phone.waitFor("settings");
        assertEquals("alice", Phone.field(settings, "username:").getString());
        Phone.field(settings, "username:").setString("bob");
        Phone.press(settings, "cancel");
        Phone.waitFor(MAIN);
        assertEquals("alice", Storage.read("un"));
    }

    @Test
    public void editorOpensEmptyAndCancelGoesBack() throws Exception {
        Phone.press(app.mainForm, "create post");
        Form editor = (Form) Phone.waitFor("create post");
        Phone.field(editor, "subject:").setString("dropped");
        ((ChoiceGroup) Phone.item(editor, "")).setSelectedIndex(0, true);
        Phone.press(editor, "cancel");
        Phone.waitFor(MAIN);
        // editor still points at the Form from the first opening. The checks below pass only if
        // the editor reuses that same Form and empties it.
        Phone.press(app.mainForm, "create post");
        Phone.waitFor("create post");
        assertEquals("", Phone.field(editor, "subject:").getString());
        assertEquals("", Phone.field(editor, "content:").getString());
        assertFalse(((ChoiceGroup) Phone.item(editor, "")).isSelected(0));
    }

    @Test
    public void savedDraftFillsTheEditorAgain() throws Exception {
        // The ampersand in the content checks that a draft containing a form separator survives
        // being saved and loaded.
        Form editor = Phone.write("draft subject", "draft & body");
        ((ChoiceGroup) Phone.item(editor, "security level")).setSelectedIndex(1, true);
        ((ChoiceGroup) Phone.item(editor, "")).setSelectedIndex(0, true);
        Phone.press(editor, "save draft");
        Phone.waitFor(MAIN);

        // "edit stored draft" is looked up on the main form's commands. The editor must show every
        // field as it was saved, including the security level index and the ticked box.
        Phone.press(app.mainForm, "create post");
        Phone.press(app.mainForm, "edit stored draft");
        Phone.waitFor("create post");
        assertEquals("draft subject", Phone.field(editor, "subject:").getString());
        assertEquals("draft & body", Phone.field(editor, "content:").getString());
        assertEquals(1, ((ChoiceGroup) Phone.item(editor, "security level")).getSelectedIndex());
        assertTrue(((ChoiceGroup) Phone.item(editor, "")).isSelected(0));
        Phone.press(editor, "cancel");
    }

    @Test
    public void deleteStoredDraftRemovesIt() throws Exception {
        // Storing a default Post's dump under "dr" makes sure there is a draft for the delete
        // command to remove.
        Storage.write("dr", new Post().dump());
        Phone.press(app.mainForm, "create post");
        // "delete stored draft" is a command of the editor's form, not of the main form.
        Phone.press(app.postEditor.form, "delete stored draft");
        assertNull(Storage.read("dr"));
        // With no draft left, loading must show an Alert with a 3000 ms timeout. Reading it after
        // 1500 ms catches it while it is still the current screen.
        Phone.press(app.mainForm, "edit stored draft");
        Thread.sleep(1500); // still on screen, for its 3 seconds
        Alert alert = (Alert) app.display.getCurrent();
        assertEquals("oops, no draft to load", alert.getString());
        assertEquals(3000, alert.getTimeout());
    }

    @Test
    public void aboutAndOkGoBack() throws Exception {
        Phone.press(app.mainForm, "about");
        Phone.press(Phone.waitFor("About MidnightOil"), "OK");
        Phone.waitFor(MAIN);
    }
} // EOF
