import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs that talk to the journal server, against the stand-in in stubs/.
 */
public class ServerTest {
    private static MidnightOil app;
    private static final String MAIN = Phone.MAIN;
    private Process server;

    @BeforeClass
    public static void start() {
        app = Phone.start();
    }

    /** A new stand-in, with no entries, on a free port; the settings point at it. */
    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub's source file directly with this JDK's java launcher, giving it the port
        // and the one account it accepts. Its per-request lines are appended to
        // target/journal-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/JournalServer.java", Integer.toString(port), "alice", "secret")
            .redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/journal-server.log"))).start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        Storage.write("un", "alice");
        Storage.write("pw", "secret");
        Storage.write("sr", "http://localhost:" + port + "/interface/flat");
        app.display.setCurrent(app.mainForm);
    }

    @After
    public void stopServer() {
        // Killing the process discards its in-memory entries, so the next test's server starts
        // empty.
        server.destroy();
    }

    @Test
    public void createPostSendsItWithTheSignature() throws Exception {
        // After posting, the editor's post must be emptied. The server must hold the content with
        // the signature appended.
        Phone.press(Phone.write("first post", "a & b = c"), "post now");
        Phone.waitFor(MAIN);
        assertEquals("", app.postEditor.post.subject);
        Post last = app.client.fetchLastPost();
        assertEquals("first post", last.subject);
        assertEquals("a & b = c" + app.settingsForm.signature(), last.content);
    }

    @Test
    public void signatureChoiceDecidesTheSignature() throws Exception {
        for (boolean signed : new boolean[] {false, true}) {
            Phone.press(app.mainForm, "settings");
            Form settings = (Form) Phone.waitFor("settings");
            ((ChoiceGroup) Phone.item(settings, "signature:")).setSelectedIndex(0, signed);
            Phone.press(settings, "save");
            Phone.press(Phone.write("signed? " + signed, "body"), "post now");
            String content = app.client.fetchLastPost().content;
            assertEquals(signed, content.endsWith("</font>"));
            assertTrue(content.startsWith("body"));
        }
    }

    @Test
    public void editLastPostEditsThatItem() throws Exception {
        // Publishes an entry directly through the client, so there is a known last post and item
        // id to edit.
        Post old = new Post();
        old.subject = "old subject";
        old.content = "old body";
        app.client.publishEntry(old);
        int itemId = app.client.fetchLastPost().itemId;

        Phone.press(app.mainForm, "edit last post");
        Form editor = (Form) Phone.waitFor("create post");
        assertEquals("old subject", Phone.field(editor, "subject:").getString());
        Phone.field(editor, "content:").setString("new body");
        Phone.press(editor, "post now");
        Phone.waitFor(MAIN);
        Post last = app.client.fetchLastPost();
        // Keeping the item id shows the post was edited in place rather than posted as a new
        // entry.
        assertEquals(itemId, last.itemId);
        assertEquals("old subject", last.subject);
        assertEquals("new body" + app.settingsForm.signature(), last.content);
    }

    @Test
    public void editLastPostWithNoEntryOrAWrongPasswordAlerts() throws Exception {
        // With "secret" the fresh server has no entry, and with "wrong" it refuses the login. Both
        // must give the same alert. The 200 ms pause lets any late screen change happen before
        // checking that the editor was not opened.
        for (String password : new String[] {"secret", "wrong"}) {
            Storage.write("pw", password);
            Phone.press(app.mainForm, "edit last post");
            Phone.waitForAlert("oops, couldn't retrieve last post.");
            Thread.sleep(200);
            assertNotSame(app.postEditor.form, app.display.getCurrent());
        }
    }

    @Test
    public void deleteLastPostRemovesIt() throws Exception {
        // The delete must show the alert first (title null, per Phone.waitFor), then return to the
        // main form, leaving the server empty.
        Phone.press(Phone.write("doomed", "gone soon"), "post now");
        Phone.press(app.mainForm, "delete last post");
        Phone.waitForAlert("last post deleted.");
        Phone.waitFor(null);
        Phone.waitFor(MAIN);
        assertNull(app.client.fetchLastPost());
    }

    /**
     * A server that answers once the phone's event thread has run a task:
     * getevents with one entry, editevent with FAIL.
     */
    @Test
    public void deleteLastPostWaitsOffTheEventThreadAndTellsNoRefusalAsDone() throws Exception {
        // A copy-on-write list, because server handler threads append to it while the test thread
        // reads it.
        List<String> answered = new CopyOnWriteArrayList<>();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // Only the first parameter is read, so this relies on the client sending mode first in
            // the request body.
            String mode = new String(exchange.getRequestBody().readAllBytes()).split("&")[0];
            CountDownLatch ran = new CountDownLatch(1);
            // Queues a task on the display's serial queue and waits up to 2 s for it to run. If
            // the event thread were blocked waiting on this request, the task could not run and
            // free would be false.
            app.display.callSerially(ran::countDown);
            boolean free;
            try {
                free = ran.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // getevents gets a reply with one entry, item 5. Every other request, here the
            // editevent, gets FAIL.
            byte[] answer = (mode.equals("mode=getevents")
                ? "success\nOK\nevents_count\n1\nevents_1_itemid\n5\nevents_1_subject\nkept\n"
                    + "events_1_event\nkept\nevents_1_eventtime\n2026-12-17 10:00:00\n"
                : "success\nFAIL\nerrmsg\nrefused\n").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            // Recorded only after the reply is sent, so answered lists requests in the order they
            // were served.
            answered.add(mode + (free ? " with the phone free" : " with the phone stuck"));
        });
        refusing.start();
        Storage.write("sr", "http://localhost:" + refusing.getAddress().getPort() + "/");
        try {
            Phone.press(app.mainForm, "delete last post");
            // Waits up to 5 s for both requests, then 300 ms more so that any late alert change
            // has time to show.
            for (int i = 0; i < 100 && answered.size() < 2; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            assertEquals(Arrays.asList("mode=getevents with the phone free",
                "mode=editevent with the phone free"), answered);
            // The FAIL from editevent must not turn the alert into a success message; it must
            // still read "connecting...".
            assertEquals("connecting...", app.alert.getString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void postingTheStoredDraftDeletesIt() throws Exception {
        // Posting a draft loaded from storage must remove "dr" and send the draft's subject to the
        // server.
        Phone.press(Phone.write("drafted", "later"), "save draft");
        Phone.press(app.mainForm, "edit stored draft");
        Phone.press(Phone.waitFor("create post"), "post now");
        Phone.waitFor(MAIN);
        assertNull(Storage.read("dr"));
        assertEquals("drafted", app.client.fetchLastPost().subject);
    }
} // EOF
