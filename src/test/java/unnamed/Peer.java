/*
 * A second protocol client for the tests. The constructor registers the user and logs in through
 * gameServlet1. send posts numbered commands to gp1 and files the messages that come back in an
 * inbox. waitFor takes messages out of the inbox by code, polling the server while none matches.
 * Each instance keeps its own sequence counter and inbox, so several users can run alongside ann's
 * MIDlet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Test helper: a second user that speaks the hall's protocol to the stand-in server directly.
 */
public class Peer {
    public final String user;
    /**
     * Each command takes the next number, starting at 1000, so numbers never repeat within one
     * Peer.
     */
    private int sequence = 1000;
    // messages received and not yet taken by waitFor
    private final Vector inbox = new Vector();

    public Peer(String user, String nick) throws Exception {
        this.user = user;
        servlet("5030?u=" + user + "&p=pw&n=" + nick + "&s=1&h=2&");
        servlet("5001?u=" + user + "&p=pw&t=peer&v=1.3&");
    }

    private static HttpURLConnection post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6661/movegame/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // writeUTF is given a string made one char per UTF-8 byte of the body, so the server
        // receives the body's UTF-8 bytes inside the modified-UTF-8 frame; writeUTF throws if the
        // encoded form exceeds 65535 bytes.
        out.writeUTF(new String(body.getBytes("UTF-8"), "ISO-8859-1"));
        out.close();
        return c;
    }

    public static String servlet(String message) throws Exception {
        DataInputStream in = new DataInputStream(post("gameServlet1", message).getInputStream());
        String answer = in.readUTF();
        in.close();
        // The answer comes back in the same one-char-per-byte form, which decode turns into text.
        return MessageParser.decode(answer);
    }

    /**
     * Sends commands in one batch; what comes back goes to the inbox.
     */
    public void send(String commands) throws Exception {
        String body = "";
        String[] parts = commands.split("~");
        for (int i = 0; i < parts.length; i++) {
            // With sequence at 1000, "5009?r=1~5031?" becomes "10005009?r=1~10015031?".
            body += (i > 0 ? "~" : "") + (sequence++) + parts[i];
        }
        // The sender's id goes after the last command as &who=.
        InputStream in = post("gp1", body + "&who=" + user).getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Only the reply's first line, up to '\n', is read.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        in.close();
        String[] messages = new String(line.toByteArray(), "UTF-8").split("~");
        for (int i = 0; i < messages.length; i++) {
            // The first four chars of each message are dropped before filing, and a message of
            // four chars or fewer is not kept at all.
            if (messages[i].length() > 4) {
                inbox.addElement(messages[i].substring(4));
            }
        }
    }

    /**
     * The first message with this code, polling for it.
     */
    public String waitFor(final String code) throws Exception {
        final String[] found = {null};
        Phone.waitFor(user + " receiving " + code, new Phone.Check() {
            public boolean ok() throws Exception {
                // Scans in arrival order and removes the first match, so a later wait for the same
                // code gets the next such message.
                for (int i = 0; i < inbox.size(); i++) {
                    String m = (String) inbox.elementAt(i);
                    if (m.startsWith(code)) {
                        inbox.removeElementAt(i);
                        found[0] = m;
                        return true;
                    }
                }
                // With no match, a 5031 is posted so that its reply refills the inbox for the next
                // poll. Phone.waitFor retries every 50 ms and treats an exception as not yet.
                send("5031?");
                return false;
            }
        });
        return found[0];
    }

    /**
     * The ids of the users in the room, as the server lists them now.
     */
    public String roomUsers() throws Exception {
        // Always asks about room 1, whichever room the Peer entered.
        send("5009?r=1");
        return waitFor("9010");
    }

    public void enterRoom(String room) throws Exception {
        // Seven commands go in one batch, and the call returns only once a 9011 has arrived.
        send("5004?u=" + user + "&p=6661~5005?r=" + room + "~5019?~5009?r=" + room + "~5010?r=" + room
             + "~5058?u=" + user + "~5064?r=" + room);
        waitFor("9011");
    }
}
