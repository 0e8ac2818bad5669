/*
 * Edits one Post on a form with subject, content, date, backdate and security fields. newPost and
 * editPost set the shared post field, copy it into the fields with fillFields and show the form.
 * The commands copy the fields back with readFields before publishing through the application's
 * JournalClient or saving a draft under "dr". Posting, saving and cancelling all return the
 * display to the main form.
 */
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PostEditor implements CommandListener {
    public Form form;
    private TextField subjectField, contentField;
    private Command cancelCommand, postCommand, saveDraftCommand, deleteDraftCommand;
    private Command placeholderCommand;
    private ChoiceGroup securityChoice, backdateChoice;
    private DateField dateField;
    private MidnightOil app;
    
    /**
     * Editor state shared by all commands; replaced with a fresh Post on cancel and after a
     * successful publish.
     */
    public Post post = new Post();
    
    public PostEditor(MidnightOil application) {
        this.app = application;
        form = new Form("create post");
        cancelCommand = new Command("cancel", Command.CANCEL, 0);
        postCommand = new Command("post now", Command.OK, 1);
        saveDraftCommand = new Command("save draft", Command.SCREEN, 1);
        deleteDraftCommand = new Command("delete stored draft", Command.SCREEN, 1);
        form.addCommand(cancelCommand);
        form.addCommand(postCommand);
        form.addCommand(saveDraftCommand);
        form.addCommand(deleteDraftCommand);
        form.setCommandListener(this);
        subjectField = new TextField("subject:", "", 255, TextField.ANY);
        contentField = new TextField("content:", "", 8192, TextField.ANY);
        contentField.setMaxSize(contentField.getMaxSize());
        dateField = new DateField("date/time", DateField.DATE_TIME);
        dateField.setDate(new Date());
        String[] securityNames = {"private", "public", "friends"};
        securityChoice = new ChoiceGroup("security level", ChoiceGroup.EXCLUSIVE, securityNames, null);
        String[] backdateNames = {"backdate post?"};
        backdateChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, backdateNames, null);
        form.append(subjectField);
        form.append(contentField);
        form.append(dateField);
        form.append(backdateChoice);
        form.append(securityChoice);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == cancelCommand) {
            post = new Post();
            app.display.setCurrent(app.mainForm);
        } else if (c == postCommand) {
            readFields();
            
            // The signature is added only to non-empty content, and only unless "n" is stored
            // under "si"; an absent setting counts as enabled.
            if (post.content.length() > 0 && !"n".equals(Storage.read("si"))) {
                post.content += app.settingsForm.signature();
            }
            
            // A false result gives no alert here, since sendRequest has alerted on network errors.
            // The post keeps its values.
            if (app.client.publishEntry(post)) {
                post = new Post();
                app.showAlert("posted ok, thankyou for flying MidnightOil", 1);
            }
            // Reached after both success and failure.
            app.display.setCurrent(app.mainForm);
        } else if (c == saveDraftCommand) {
            readFields();
            // Storage.write updates an existing "dr" record, so this replaces any earlier draft.
            Storage.write("dr", post.dump());
            app.display.setCurrent(app.mainForm);
        } else if (c == deleteDraftCommand) {
            // Stays on the editor and leaves the post being edited unchanged.
            Storage.delete("dr");
        }
    }
    
    public void newPost() {
        post = new Post();
        fillFields();
        app.display.setCurrent(form);
    }
    
    public void editPost(Post editPost) {
        post = editPost;
        fillFields();
        app.display.setCurrent(form);
    }

    public void fillFields() {
        subjectField.setString(post.subject);
        contentField.setString(post.content);
        
		System.err.println("setting security from " + post.security);
		
        // Choice indexes follow securityNames: 0 private, 1 public, 2 friends, stored as
        // "usemask". Any other security value leaves the previous selection in place.
        if (post.security.equals("private")) {
            securityChoice.setSelectedIndex(0, true);
			System.out.println("setFields: its a private post");
        } else if (post.security.equals("public")) {
            securityChoice.setSelectedIndex(1, true);
			System.out.println("setFields: its a public post");
        } else if (post.security.equals("usemask")) {
            securityChoice.setSelectedIndex(2, true);
			System.out.println("setFields: its a friends/masked post");
        }
        
        dateField.setDate(post.eventTime);
        // Index 0 is the only backdate choice.
        backdateChoice.setSelectedIndex(0, post.backdated);
    }
    
    /**
     * reads from form fields into Post object
     */
    private void readFields() {
        // Any index other than 0 or 1 is saved as "usemask"; allowMask is left as the Post already
        // holds it.
        if (securityChoice.getSelectedIndex() == 0) {
            post.security = "private";
        } else if (securityChoice.getSelectedIndex() == 1) {
            post.security = "public";
        } else {
            post.security = "usemask";
        }
        post.subject = subjectField.getString();
        post.content = contentField.getString();
        // Replaces eventTime with the DateField's value.
        post.eventTime = dateField.getDate();
        post.backdated = backdateChoice.isSelected(0);
    }
} // EOF
