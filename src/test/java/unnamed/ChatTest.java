/*
 * Drives the chat flow end to end. Ann logs in through Phone and enters room 1, and bob joins as a
 * Peer that talks to the server directly. The test types into Main's message box and fires Main's
 * commands, then checks what reaches bob's inbox and what Main scrolls or alerts. The helpers box,
 * send and scrolled wrap the wait for the text box, the type-and-send step, and the polling for a
 * new scroll line. The seen vector lives for the whole test, so a line that shows once is never
 * matched a second time when equal text is expected again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

import org.junit.Test;

public class ChatTest {
    private Main main;

    /**
     * Reads Main's private static messageBox by reflection, then blocks until it is the current
     * screen, so text is only set once the box is really showing.
     */
    private TextBox box() throws Exception {
        TextBox box = (TextBox) Phone.field(Main.class, "messageBox");
        Phone.waitForScreen(box);
        return box;
    }

    /**
     * The send command is dispatched against whatever screen is current, which is why box() is
     * called first: it waits for the message box and fills it before the command fires.
     */
    private void send(String text) throws Exception {
        box().setString(text);
        Phone.command(main, "sendMessageCommand");
    }

    // the scroll lines already seen, by identity
    private final java.util.Vector seen = new java.util.Vector();

    /**
     * True only for a line not yet recorded that starts with text, and records it then. The
     * comparison is by identity (==), so a poll that finds the same String object again returns
     * false, while a later message with equal text is a new object and matches once.
     */
    private boolean fresh(String line, String text) {
        for (int i = 0; i < seen.size(); i++) {
            if (seen.elementAt(i) == line) {
                return false;
            }
        }
        if (line.startsWith(text)) {
            seen.addElement(line);
            return true;
        }
        return false;
    }

    /**
     * Waits for a new line to scroll in, or to wait its turn to.
     */
    private void scrolled(final String text) throws Exception {
        // Looks at the queued scrolls first (field 1 of each String[] in Main.pendingScrolls) and
        // then at the line showing in Main.scrollInfo, so a line still waiting its turn is
        // accepted as well.
        Phone.waitFor("the scroll " + text, new Phone.Check() {
            public boolean ok() {
                for (int i = 0; i < Main.pendingScrolls.size(); i++) {
                    if (fresh(((String[]) Main.pendingScrolls.elementAt(i))[1], text)) {
                        return true;
                    }
                }
                return fresh(Main.scrollInfo, text);
            }
        });
    }

    @Test
    public void writingSmileysAndReading() throws Exception {
        main = Phone.enterRoom("ann", "1");
        Peer bob = new Peer("bob", "Bob");
        bob.enterRoom("1");
        // Zed is registered through the servlet but never logs in, so he is a known user who is
        // offline when ann writes to him below.
        Peer.servlet("5030?u=zed&p=pw&n=Zed&s=1&h=0&");

        // to a user: empty text and illegal characters are refused
        main.openChatWith("bob");
        // Both refused sends must raise an Alert with the same text; Phone.alertText waits until
        // an Alert is current before reading it.
        send("");
        assertEquals("不能为空或者存在不合法的字符！", Phone.alertText());
        send("a&b");
        assertEquals("不能为空或者存在不合法的字符！", Phone.alertText());

        // a smiley from the grid goes into the text
        box().setString("你好");
        Phone.command(main, "smileyCommand");
        Phone.waitForScreen(Main.chatScreen);
        assertTrue(SmileyCanvas.gridMode);
        // Two RIGHT moves in the grid place the cursor on the smiley whose code, +03, the next
        // assertion expects to be appended to the text.
        Phone.action(Main.chatScreen, Canvas.RIGHT);
        Phone.action(Main.chatScreen, Canvas.RIGHT);
        Phone.command(main, "insertSmileyCommand");
        assertEquals("你好+03", box().getString());
        send(box().getString());
        // The 2012 bob receives carries the text with _1 appended in field m and the sender's id
        // in u.
        String got = bob.waitFor("2012");
        assertEquals("你好+03_1", MessageParser.getParam(got, "m"));
        assertEquals("ann", MessageParser.getParam(got, "u"));
        scrolled("消息发送成功！");

        // offline: kept for a registered user, refused for an unknown one
        main.openChatWith("zed");
        send("later");
        scrolled("留言发送成功！");
        // Nobody is registered under this id, unlike zed, so the result is the failure line
        // instead of the kept-message line.
        main.openChatWith("nobody");
        send("hello");
        scrolled("对方已下线，消息发送失败！");

        // to the administrator, and to the room from the say list
        Phone.command(main, "adminChatCommand");
        send("help");
        scrolled("消息发送成功！");
        Phone.command(main, "sayCommand");
        // Entry 0 of the say list addresses the room; bob sees l=2 on the 2012, while GameTest's
        // table message arrives with l=1.
        Phone.choose(main, "saySelectList", 0);
        send("hi all");
        assertEquals("2", MessageParser.getParam(bob.waitFor("2012"), "l"));

        // receiving: broadcast lines scroll; private ones wait for #
        bob.send("2012?t=&m=room line_2&q=2");
        scrolled(":room line_2");
        // no game entered yet: the reader's call returns once the line is handled
        GameConnection.dispatchResponse(new String[] {"1000", "2012?u=bob&m=again_2&l=1"});
        scrolled(":again_2");
        // Two private messages go in one batch, joined by "~"; both wait in
        // GameConnection.pendingEvents instead of scrolling, and only a notice line scrolls.
        bob.send("2012?t=ann&m=one+05_2&q=0~2012?t=ann&m=two_2&q=0");
        Phone.waitFor("two messages", new Phone.Check() {
            public boolean ok() {
                return GameConnection.pendingEvents.size() == 2;
            }
        });
        scrolled("你有一条新短信，请按#键查收");
        // Pressing # on the hall opens the chat screen in reading mode (gridMode false), with
        // bob's header icon and nick.
        Phone.key(Main.hallCanvas, Canvas.KEY_POUND);
        Phone.waitForScreen(Main.chatScreen);
        assertTrue(!SmileyCanvas.gridMode);
        assertEquals(2, SmileyCanvas.headerIcon);
        assertEquals("Bob", SmileyCanvas.title);

        // the smiley is drawn as image 229 (the placeholder's grey), not as text
        Image shot = Image.createImage(Main.chatScreen.getWidth(), Main.chatScreen.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
        paint.setAccessible(true);
        paint.invoke(Main.chatScreen, new Object[] {shot.getGraphics()});
        // The sample x is the left margin 2, plus the pixel width of "one" in the default font,
        // plus 7. That places it just past the word, where the smiley follows it; y is fixed at
        // 27.
        int x = 2 + shot.getGraphics().getFont().stringWidth("one") + 7;
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, x, 27, 1, 1);
        // Only the RGB bits are compared; the mask drops alpha.
        assertEquals(0xA0A0A0, pixel[0] & 0xFFFFFF);

        // Showing the next message removes the second queued one, so the wait is for pendingEvents
        // to become empty.
        Phone.command(main, "nextMessageCommand");
        Phone.waitFor("the second message", new Phone.Check() {
            public boolean ok() {
                return GameConnection.pendingEvents.size() == 0;
            }
        });
        Phone.command(main, "replyCommand");
        // Reply makes the sender of the message being read the chat target.
        assertEquals("bob", GameConnection.chatTarget);
        Phone.command(main, "backCommand");
        Phone.waitForName("roomhall");
        Phone.waitForScreen(Main.hallCanvas);
    }
}
