/*
 * MIDlet entry point that builds every screen and the network client once in its constructor, then
 * routes main-menu commands to them. The settings screen, editor and about screen keep a reference
 * back to this object, and JournalClient reaches it through the settings screen. They use its
 * public display, mainForm and showAlert to switch screens and report status. Commands that use
 * the network run on new threads, and showAlert queues its screen change with callSerially.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: main menu of the LiveJournal client.
 */
public class MidnightOil extends MIDlet implements CommandListener {
    // app consts
    public static final String VERSION = "1.34";
    /**
     * Completed in the constructor by appending VERSION.
     */
    public static String userAgent = "j2me-MidnightOil/";
    
    public static final String footerText = 
        "\n\n**still in development**\nbugs/features to dev@homepage.example";
    
    // components
    public Display display = Display.getDisplay(this);
    private Command quitCommand, settingsCommand, createCommand, aboutCommand;
    private Command editLastCommand, editDraftCommand, deleteLastCommand;
    private Command placeholderCommand;
    
    public Form mainForm;
    public SettingsForm settingsForm;
    public JournalClient client;
    public AboutForm aboutForm;
    public PostEditor postEditor;
    /**
     * Holds the alert most recently built by showAlert.
     */
    public Alert alert;
    /**
     * Stays null when the image resource cannot be loaded.
     */
    public Image banner;
    
    public MidnightOil() {
        userAgent += VERSION;
        mainForm = new Form("MidnightOil v" + VERSION);
        // Must come before any Storage read, since the SettingsForm constructor opens the record
        // store that startApp and the other screens read.
        settingsForm = new SettingsForm(this);
        aboutForm = new AboutForm(this);
        postEditor = new PostEditor(this);
        client = new JournalClient(settingsForm);
        
        try {
            banner = Image.createImage("/tinyrisks.png");
        } catch (IOException e) {
        } // eh, just won't have a banner   
        
        // create commands
        createCommand = new Command("create post", Command.SCREEN, 0);
        editLastCommand = new Command("edit last post", Command.SCREEN, 1);
        editDraftCommand = new Command("edit stored draft", Command.SCREEN, 1);
        deleteLastCommand = new Command("delete last post", Command.SCREEN, 1);
        settingsCommand = new Command("settings", Command.SCREEN, 1);
        aboutCommand = new Command("about", Command.SCREEN, 1);
        quitCommand = new Command("quit", Command.EXIT, 1);

        StringItem footer = new StringItem(
            null, footerText);

        mainForm.addCommand(createCommand);
        mainForm.addCommand(editLastCommand);
        mainForm.addCommand(editDraftCommand);
        mainForm.addCommand(deleteLastCommand);
        mainForm.addCommand(settingsCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(quitCommand);
        mainForm.append(banner);
        mainForm.append(footer);
        mainForm.setCommandListener(this);
    }

    /**
     * With no username stored, as on first run, the settings screen opens instead of the main
     * menu.
     */
    public void startApp() {
        if (Storage.read("un") == null) {
            settingsForm.show();
        } else {
            display.setCurrent(mainForm);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
        if (c == quitCommand) {
            this.destroyApp(false);
            notifyDestroyed();
        } else if (c == settingsCommand) {
            settingsForm.show();
        } else if (c == createCommand) {
            postEditor.newPost();
        } else if (c == aboutCommand) {
            display.setCurrent(aboutForm.form);
        } else if (c == editLastCommand) {
            // The alert shows at once; the editor or an error alert follows when the thread
            // finishes.
            showAlert("retrieving last post...", 1);
            // the network waits on a thread of its own, not the phone's event thread
            new Thread() {
                public void run() {
                    Post lastPost = client.fetchLastPost();

                    if (lastPost == null) {
                        showAlert("oops, couldn't retrieve last post.  " +
                                  "Check your net connection and make sure " +
                                  "there actually *is* a last post :-)",
                                  3);
                    } else {
                        postEditor.editPost(lastPost);
                    }
                }
            }.start();
        } else if (c == editDraftCommand) {
            // load draft from store, subject to null
            Post post = Post.load(Storage.read("dr"));

            // Post.load gives null when no "dr" record is stored; otherwise it has already set
            // draft.
            if (post == null) {
                showAlert("oops, no draft to load", 3);
            } else {
                post.draft = true; // mark it as a draft
                postEditor.editPost(post);
            }
        } else if (c == deleteLastCommand) {
            // The fetched entry carries its server itemId, so publishEntry below sends an edit of
            // it. A failed publish gives no alert here beyond any shown by sendRequest.
            new Thread() {
                public void run() {
                    Post lastPost = client.fetchLastPost();
                    if (lastPost == null) {
                        showAlert("Oops.  Check your net connection " +
                                  "and make sure there's a post to load :-)",
                                  3);
                    } else {
                        // an edit with empty subject and content deletes the entry
                        lastPost.subject = "";
                        lastPost.content = "";
                        if (client.publishEntry(lastPost)) {
                            showAlert("last post deleted.", 1);
                        }
                    }
                }
            }.start();
        }
    }
	
    public void showAlert(String text, int time) {
        alert = new Alert(null, text, null, AlertType.ALARM);
        // time is in seconds, so 3 becomes a 3000 ms timeout.
        alert.setTimeout(time * 1000);
        // after the screen changes already asked for, back to the main form
        final Alert shown = alert;
        // callSerially runs this on the event thread after pending events, so it works from worker
        // threads and comes after screen changes requested just before, such as
        // setCurrent(mainForm) after posting. setCurrent(alert, mainForm) then shows mainForm when
        // the alert ends.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(shown, mainForm);
            }
        });
    }
} // EOF
