/*
 * Builds a fixed screen of descriptive text with one OK command; MidnightOil shows its form from
 * the main menu, and OK hands the display back to the main form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*
 * about, for cool kids.
 */
public class AboutForm implements CommandListener {
	private MidnightOil app;
	Form form;
	Command okCommand;
	
	public AboutForm(MidnightOil application) {
		this.app = application;
		String aboutText = "Minimalist LiveJournal client for J2ME-enabled mobile devices" +
			"\n\n" +
			"http://homepage.example/projects/midnightoil/";
		form = new Form("About MidnightOil");
		form.setCommandListener(this);
		form.append(aboutText);
		
		okCommand = new Command("OK", Command.OK, 1);
		form.addCommand(okCommand);
	}
	
	/**
	 * Only the OK command is handled; any other command leaves the about screen showing.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			app.display.setCurrent(app.mainForm);
		}
	}
} // EOF
