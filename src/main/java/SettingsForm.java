/*
 * Lets the user enter and store username, password, post URL and the signature option, and
 * supplies the signature text. Its constructor opens the Storage record store, so it must be built
 * before any class reads settings. show builds a fresh form from the stored values each time. Save
 * writes the trimmed fields under "un", "pw" and "sr", plus "y" or "n" under "si". Save and cancel
 * both drop the form and return to the main form.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for users to input username, password and post url
 */
public class SettingsForm implements CommandListener {
    // components
    private Command cancelCommand, saveCommand;
    private TextField usernameField, passwordField, urlField;
    private ChoiceGroup signatureChoice;
    private ChoiceGroup placeholderChoice2;
    /**
     * Public so JournalClient can reach the application for alerts.
     */
    public MidnightOil app;
    
    private Form form;
    
    public static String DEFAULT_URL = 
       "http://www.livejournal.com/interface/flat";

    public void noteMessage(String s) {
    }

    /**
     * Readers treat any value but "n", including a missing record, as enabled.
     */
    public void setSignatureEnabled(boolean enabled) {
        if (enabled) {
            Storage.write("si", "y");
        } else {
            Storage.write("si", "n");
        }
    }
    
    public SettingsForm(MidnightOil app) {
        this.app = app;
        Storage.open();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == saveCommand) {
            Storage.write("un", usernameField.getString().trim());
            Storage.write("pw", passwordField.getString().trim());
            Storage.write("sr", urlField.getString().trim());
            setSignatureEnabled(signatureChoice.isSelected(0));
            form = null;
            app.display.setCurrent(app.mainForm);
        } else if (c == cancelCommand) {
            form = null;
            app.display.setCurrent(app.mainForm);
        }
    }

    public void show() {
        form = new Form("settings");
        cancelCommand = new Command("cancel", Command.CANCEL, 1);
        saveCommand = new Command("save", Command.OK, 1);
        // With no stored URL the field starts at DEFAULT_URL.
        String storedUrl = Storage.read("sr");
        if (storedUrl == null) {
            storedUrl = DEFAULT_URL;
        }
        // A missing username or password gives null initial text, which shows as an empty field.
        usernameField = new TextField("username:", Storage.read("un"), 32, TextField.ANY);
        passwordField = new TextField("password:", Storage.read("pw"), 32, TextField.PASSWORD);
        urlField = new TextField("post url:", storedUrl, 128, TextField.ANY);
        form.append(usernameField);
        form.append(passwordField);
        form.append("\n\nURL we post to.  Don't change this " +
                    "unless you know what you're doing!");
        form.append(urlField);
        String[] signatureNames = {"add signature to posts"};
        signatureChoice = new ChoiceGroup("signature:", ChoiceGroup.MULTIPLE, signatureNames, null);
        signatureChoice.setSelectedIndex(0, !"n".equals(Storage.read("si")));
        form.append(signatureChoice);
        form.addCommand(cancelCommand);
        form.addCommand(saveCommand);
        form.setCommandListener(this);
        app.display.setCurrent(form);
    }

    /**
     * Returns HTML for appending to post content, with VERSION in the link text, or an empty
     * string when disabled.
     */
    public String signature() {
        if (!"n".equals(Storage.read("si"))) {
            return "\n\n<font size='-2'><a " +
                "href='http://www.project-site.example/projects/midnightoil/'>" +
                "MO v" + MidnightOil.VERSION + "</a></font>";
        } else {
            return "";
        }
    }
} // EOF
