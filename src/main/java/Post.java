/*
 * Holds one journal entry and converts it to request parameters, from server time strings, and to
 * and from a line-per-field text used for drafts. dump writes seven lines, each ended by a line
 * break, and load reads them back in the same order. Defaults describe a new friends-only entry
 * ("usemask" with mask "1") with itemId -1 and the current time.
 */
import java.util.Calendar;
import java.util.Date;

/**
 * Encapsulates form data, converts to and from various
 * formats.
 */
public class Post {
    public String subject = "";
    public String content = "";
    public String security = "usemask";
    public String allowMask = "1";
    /**
     * -1 marks an entry not yet on the server; publishEntry sends an edit when it is zero or more.
     */
    public int itemId = -1;
    public Date eventTime = new Date();
    public boolean backdated = false;
    /**
     * Not written by dump; load sets it to true.
     */
    public boolean draft = false;
    
    /**
     * Returns date/time in backend-friendly format
     */
    public String dateParams() {
        Calendar time = Calendar.getInstance();
        time.setTime(eventTime);
        
		StringBuffer params = new StringBuffer();
        params.append("year=" + Integer.toString(time.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so March, MONTH 2, is sent as mon=3; seconds are not sent.
        params.append("&mon=" + Integer.toString(time.get(Calendar.MONTH)+1));
        params.append("&day=" + Integer.toString(time.get(Calendar.DATE)));
        params.append("&hour=" + Integer.toString(
            time.get(Calendar.HOUR_OF_DAY)));
        params.append("&min=" + Integer.toString(time.get(Calendar.MINUTE)));
        
        return params.toString();
    }
    
    public void parseDate(String eventtime) { 
        // yyyy-mm-dd hh:mm:ss
        Calendar time = Calendar.getInstance();
        // Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15
        // and second 17-18, with the month lowered by one for Calendar. Fields not set here, such
        // as milliseconds, keep their values from the previous eventTime. A shorter string throws
        // StringIndexOutOfBoundsException.
        time.setTime(eventTime);
        time.set(Calendar.YEAR, Integer.parseInt(eventtime.substring(0,4)));
        time.set(Calendar.MONTH, Integer.parseInt(eventtime.substring(5,7))-1);
        time.set(Calendar.DATE, Integer.parseInt(eventtime.substring(8,10)));
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(eventtime.substring(11,13)));
        time.set(Calendar.MINUTE, Integer.parseInt(eventtime.substring(14,16)));
        time.set(Calendar.SECOND, Integer.parseInt(eventtime.substring(17,19)));
        eventTime = time.getTime();
    }
    
    /**
     * Serialises post, one field per line
     */
    public String dump() {
        StringBuffer dump = new StringBuffer();
        // Subject, content and security go through Codec.encode; allowMask, itemId, the time in
        // milliseconds and backdated are written as they are.
        dump.append(Codec.encode(subject)+"\n");
        dump.append(Codec.encode(content)+"\n");
        dump.append(Codec.encode(security)+"\n");
        dump.append(allowMask+"\n");
        dump.append(Integer.toString(itemId)+"\n");
        dump.append(Long.toString(eventTime.getTime())+"\n");
        // A boolean prints as "true" or "false", which load compares against "true".
        dump.append(backdated+"\n");
        System.err.println("------ dumping a cereal -----");
        System.err.println(dump.toString());
        System.err.println("-----------------------------");
        return dump.toString();
    }
    
    /**
     * Builds a post from dump text, marked as a draft.
     * Returns null if there is no dump text.
     */
    static public Post load(String dump) {
        // Each step finds the next line break, takes the text before it and starts the next field
        // just after it. For a dump starting "x\ny\n", indexOf gives 1, endIndex is 2, subject is
        // substring(0,1) = "x", and startIndex becomes 2.
        int startIndex = 0, endIndex = 0;
        
        if (dump == null)
            return null;
        
        Post post = new Post();   // Order matters!
        endIndex = dump.indexOf('\n',0) + 1;
        post.subject = Codec.decode(dump.substring(startIndex, endIndex - 1));
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        post.content = Codec.decode(dump.substring(startIndex, endIndex-1));
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        post.security = Codec.decode(dump.substring(startIndex, endIndex-1));
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        post.allowMask = Codec.decode(dump.substring(startIndex, endIndex-1));
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        String itemId = Codec.decode(dump.substring(startIndex, endIndex-1));
        post.itemId = Integer.parseInt(itemId);
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        String eventTime = Codec.decode(dump.substring(startIndex, endIndex-1));
        // Sets the time on the Date the new Post already holds.
        post.eventTime.setTime(Long.parseLong(eventTime));
        startIndex = endIndex;
        
        endIndex = dump.indexOf('\n', startIndex) + 1;
        String backdated = Codec.decode(dump.substring(startIndex, endIndex-1));
        // Anything but exactly "true" gives false.
        if (backdated.equals("true")) {
            post.backdated = true;
        } else {
            post.backdated = false;
        }
        
        post.draft = true;
        
        return post;
    }
    
    /**
     * Put linebreaks back into single-line text in
     * order to preserve paragraphs.
     */
    public static String restoreLineBreaks(String data) {
        StringBuffer restored = new StringBuffer();
        
        // Each '?' becomes a blank line, so "one?two" becomes "one\n\ntwo"; other characters are
        // copied unchanged.
        for (int x = 0; x < data.length(); x++) {
            if (data.charAt(x) == '?') {	
                restored.append("\n\n");
            } else {
                restored.append(data.charAt(x));
            }
        }
        
        return restored.toString();
    }
} // EOF
