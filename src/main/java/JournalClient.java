/*
 * Sends form-encoded requests by HTTP POST to the URL stored under "sr" and turns the line-based
 * reply into a Hashtable of keys to values. publishEntry and fetchLastPost each build a parameter
 * string from the stored "un" and "pw" values and Post fields. They pass it to sendRequest, which
 * hands the reply text to parseResponse, and then check the "success" key for "OK". Progress and
 * network errors are reported through the application's showAlert, reached through the
 * SettingsForm passed in, whose app field must already be set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * API implementation.
 */
public class JournalClient {
    /**
     * Held only to reach the running application for alerts through settings.app.
     */
    private SettingsForm settings;
    
    public JournalClient(SettingsForm settings) {
        this.settings = settings;
    }
	
    /**
     * Posts form-encoded parameters (key=value pairs joined by &)
     * to the stored post url and returns the parsed response,
     * or null on error.
     */
    private Hashtable sendRequest(String parameters) {
        StringBuffer content = new StringBuffer();
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int ch;
        long length;
        String url;
        
        // Both handlers show an alert and return null. The inner one covers failures while talking
        // to the server, and the outer one covers anything escaping it, so callers treat null as
        // failure.
        try {
            url = Storage.read("sr");
            try {
                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("User-Agent", MidnightOil.userAgent);
                connection.setRequestProperty("Content-Length", Integer.toString(parameters.length()));

                settings.app.showAlert("connecting...", 1);

                // write the query
                output = connection.openDataOutputStream();
                byte[] paramBytes = parameters.getBytes();
                for (int d = 0; d < paramBytes.length; d++) {
                    output.writeByte(paramBytes[d]);
                }
                output.close();
                // Cleared so the finally block skips it; input is cleared the same way below.
                output = null;			

                // read the response
                input = new DataInputStream(connection.openInputStream());
                // getLength is -1 when the server sends no length, and reading then runs to end of
                // stream. Otherwise exactly that many reads are made, and end-of-stream results
                // are skipped. Each byte is cast to one char, with no charset decoding.
                length = connection.getLength();
                if (length != -1) {
                    for (int i = 0; i < length; i++) {
                        ch = input.read();
                        if (ch != -1) {
                            content.append((char)ch);
                        }
                    }
                } else {
                    while ((ch = input.read()) != -1) {
                        content.append((char)ch);
                    }
                }
                input.close();
                input = null;
            } catch (Exception e) {
                settings.app.showAlert("net error" + e.toString(), 3);
                return null;
            } finally{
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException ioe){
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ioe){
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ioe) {
                }
            }
        } catch (Exception e) {
            settings.app.showAlert("evil network code error - report this to the developer\n" + e, 10);
            return null;
        }
		
		// begin really evil "parse response" code
        return parseResponse(content.toString());
    }

	// response alternates key and value lines
	private Hashtable parseResponse(String contents) {
		// Example trace: "success\nOK\nevents_count\n1\n" gives success=OK and events_count=1, as
		// each first line of a pair waits in currentKey for the next line. Text after the last
		// line break is ignored, as is a key with no value line, and empty input gives an empty
		// table. A repeated key keeps the later value.
		Hashtable responseMap = new Hashtable();
		int startOffset,endOffset;
		startOffset = 0;
		String currentKey = null;
		String currentVal = null;
		do {
    		endOffset = contents.indexOf('\n',startOffset);
			if (endOffset > 0) {
				if (currentKey == null) {
					currentKey = contents.substring(startOffset, endOffset);
				} else {
					currentVal = contents.substring(startOffset, endOffset);
					responseMap.put(currentKey, currentVal);
					currentKey = null; // reset
					currentVal = null;
				}
			}
			startOffset = endOffset + 1;
		} while (endOffset > 0);
		return responseMap;
	}
	
    /**
     * Post a new entry, or edit the existing entry when the post
     * carries an item id.
     */
    public boolean publishEntry(Post post) {    
        StringBuffer request = new StringBuffer();

        // An itemId below zero, as in a new Post (-1), creates a new entry; zero or more edits
        // that item on the server.
        if (post.itemId < 0) {
            request.append("mode=postevent");
        } else {
            request.append("mode=editevent");
            request.append("&itemid=" + Integer.toString(post.itemId));
        }        
        request.append("&user=" + Codec.encode(Storage.read("un"))); 
        request.append("&password=" + Codec.encode(Storage.read("pw"))); 
        request.append("&lineendings=unix");
        request.append("&event="+Codec.encode(Post.restoreLineBreaks(post.content)));
        request.append("&" + post.dateParams());
        request.append("&subject="+Codec.encode(post.subject));
        request.append("&security=" + post.security + "&allowmask=" + post.allowMask);
        
        if (post.backdated) {
            request.append("&prop_opt_backdated=1");
        }

        Hashtable ret = sendRequest(request.toString());

        // sendRequest has already alerted on a network failure; a reply without success=OK also
        // gives false, with no alert here. Only a successful post removes the stored "dr" draft.
        if (ret == null) {
            return false;
        } else if ("OK".equals(ret.get("success"))) {
            if (post.draft) {
                // should have been saved to storage
                // already, clean up
                Storage.delete("dr");
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Fetch the users last entry.
     */
    public Post fetchLastPost() {
        StringBuffer request = new StringBuffer();
        request.append("mode=getevents");
        request.append("&user=" + Codec.encode(Storage.read("un")));
        request.append("&password=" + Codec.encode(Storage.read("pw")));
        request.append("&prefersubject=0");
        request.append("&noprops=1");
        // Together with itemid=-1 this asks for a single entry, whose fields the reply carries
        // under the events_1_ keys read below.
        request.append("&selecttype=one"); 
        request.append("&itemid=-1");
        request.append("&lineendings=unix");
        Hashtable responseMap = sendRequest(request.toString());
        Post retPost = null;
                
        if (responseMap == null || !"OK".equals(responseMap.get("success"))) {
            return null;
        }
        
		// events_count is parsed from the successful reply. A count of zero leaves retPost null,
		// so the caller sees the same null as on failure.
		int eventCount = Integer.parseInt((String)responseMap.get("events_count"));
        if (eventCount > 0) {
            retPost = new Post();
            retPost.subject = Codec.decode((String)responseMap.get("events_1_subject"));
            retPost.content = Codec.decode((String)responseMap.get("events_1_event"));
            retPost.itemId = Integer.parseInt((String)responseMap.get("events_1_itemid"));
            retPost.parseDate((String)responseMap.get("events_1_eventtime"));
        }
        
        return retPost;
    }
} // EOF
