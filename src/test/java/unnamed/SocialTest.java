/*
 * Exercises the social screens of one user, ann, in room 1 with three Peers. It covers a user's
 * detail with its score forecast, marking a friend and blocking, the sorted and filtered user
 * list, a close-friend request, the online friend list with chat, the rank list, editing her own
 * info, and leaving. Most steps send a command through Phone and then poll GameConnection or Main,
 * since answers arrive on another thread. The helpers open a detail, wait for a relation value and
 * check the detail form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.Main;

import org.junit.Test;

public class SocialTest {
    private Main main;

    /**
     * Picks the user by its position in Main.roomUserKeys, so that list must already hold the key.
     */
    private void detail(String user) throws Exception {
        Phone.command(main, "allUsersCommand");
        Phone.waitForName("roomuserlist");
        Phone.choose(main, "roomUserList", Main.roomUserKeys.indexOf(user));
        Phone.waitForName("userdetail");
    }

    /**
     * Polls until friendsList maps the user to type, or has no entry when type is null; below, 0
     * is a friend, 1 is blocked and 2 is a close friend.
     */
    private void relation(final String user, final String type) throws Exception {
        Phone.waitFor(user + " as " + type, new Phone.Check() {
            public boolean ok() {
                return type == null ? GameConnection.friendsList.get(user) == null
                    : type.equals(GameConnection.friendsList.get(user));
            }
        });
        // Main then rebuilds the detail of the user it shows, on the reader thread
        Thread.sleep(500);
    }

    // The shown screen is the detail of one user: its image and its text.
    private void showsOneDetail() throws Exception {
        Form form = (Form) Phone.field(Main.class, "userDetailForm");
        Phone.waitForScreen(form);
        assertEquals(2, form.size());
    }

    /**
     * c and d are added only when c is not null, so a two-key list is asked for with two nulls.
     */
    private Vector keys(String a, String b, String c, String d) {
        Vector v = new Vector();
        v.addElement(a);
        v.addElement(b);
        if (c != null) {
            v.addElement(c);
            v.addElement(d);
        }
        return v;
    }

    @Test
    public void usersRelationsFriendsRanksAndOwnInfo() throws Exception {
        main = Phone.enterRoom("ann", "1");
        Peer dee = new Peer("dee", "Dee");
        dee.enterRoom("1");
        Peer cy = new Peer("cy", "Cy");
        cy.enterRoom("1");
        Peer bob = new Peer("bob", "Bob");
        bob.enterRoom("1");
        // Four names: ann and the three Peers.
        Phone.waitFor("all in the room", new Phone.Check() {
            public boolean ok() {
                return GameConnection.playersByName.size() == 4;
            }
        });

        // relations from a user's detail, which forecasts the score of a game with them
        detail("bob");
        // The detail text is kept in pendingMessage and must include the score forecast.
        assertTrue(Main.pendingMessage.indexOf("对局积分情况将是") != -1);
        Phone.command(main, "markFriendCommand");
        relation("bob", "0");
        showsOneDetail();
        Phone.command(main, "backToRoomUsersCommand");
        detail("dee");
        Phone.command(main, "blockUserCommand");
        relation("dee", "1");
        Phone.command(main, "backToRoomUsersCommand");
        Phone.waitForName("roomuserlist");
        // self first, then friends, then the others (sorted again when 9031 is handled)
        Phone.waitFor("the sorted users", new Phone.Check() {
            public boolean ok() {
                return keys("ann", "bob", "cy", "dee").equals(Main.roomUserKeys);
            }
        });

        // categories: friends only; lower players only (all have the same score: self alone)
        Phone.command(main, "userCategoryCommand");
        // Index 1 is the friends-only category, which leaves ann and bob.
        Phone.choose(main, "roomSetupList", 1);
        assertEquals(keys("ann", "bob", null, null), Main.roomUserKeys);
        Phone.command(main, "userCategoryCommand");
        Phone.choose(main, "roomSetupList", 4);
        assertEquals(1, Main.roomUserKeys.size());

        // unblock; bob asks to be a close friend: accepted; then he can't be dropped here
        detail("dee");
        Phone.command(main, "unblockCommand");
        relation("dee", null);
        // bob's raw 5020 with t=0 brings up the message form; confirming it must make him a close
        // friend (2), and bob must get a 9031 that lists ann as 2.
        bob.send("5020?u=ann&t=0&");
        Phone.waitForScreen(Main.messageForm);
        Phone.command(main, "confirmCommand");
        relation("bob", "2");
        bob.waitFor("9031?u=ann&t=2");
        detail("bob");
        showsOneDetail();
        Phone.command(main, "unmarkFriendCommand");
        // The alert says a close friend cannot be revoked here.
        assertEquals("不能在此撤销密友！", Phone.alertText());

        // online friends, where each is; a message to one of them
        Phone.command(main, "friendListCommand");
        Phone.waitForName("friendlist");
        // bob is the only friend left, as dee was unblocked; the fourth field of his row, where he
        // is, must not be empty.
        assertEquals(1, Main.currentItems.size());
        assertEquals("bob", ((String[]) Main.currentItems.elementAt(0))[0]);
        assertTrue(!((String[]) Main.currentItems.elementAt(0))[3].equals(""));
        Phone.command(main, "chatFriendCommand");
        Phone.waitForScreen((TextBox) Phone.field(Main.class, "messageBox"));
        assertEquals("bob", GameConnection.chatTarget);
        Phone.command(main, "backCommand");
        Phone.waitForName("roomhall");

        // the rank list; the own place comes last and is not listed again when ann is in it
        Phone.command(main, "downloadRankCommand");
        Phone.waitForName("playorder");
        List ranks = (List) Phone.field(Main.class, "friendList");
        assertEquals("ann", ((String[]) Main.currentItems.lastElement())[0]);
        assertEquals(Main.currentItems.size() - 1, ranks.size());

        // own info: a retyped password must match; the new name comes back (9080)
        Phone.command(main, "updateUserInfoCommand");
        Phone.waitForName("updateUserInfo");
        ((TextField) Phone.field(Main.class, "regPasswordField")).setString("new");
        // The password is set without a matching retyped value, so the submit must stop at the
        // mismatch alert; clearing the password lets the next submit through.
        Phone.command(main, "updateSubmitCommand");
        assertEquals("密码不匹配！", Phone.alertText());
        ((TextField) Phone.field(Main.class, "regPasswordField")).setString("");
        ((TextField) Phone.field(Main.class, "nicknameField")).setString("Annie");
        // Avatar 3 must come back as GameConnection.avatar once the update has been answered.
        Main.avatarChoice.setSelectedIndex(3, true);
        Phone.command(main, "updateSubmitCommand");
        Phone.waitFor("the new name", new Phone.Check() {
            public boolean ok() {
                return "Annie".equals(((String[]) GameConnection.playersByName.get("ann"))[1]);
            }
        });
        assertEquals(3, GameConnection.avatar);
        Phone.waitForName("roomhall");

        // exit from the hall leaves the program
        Phone.command(main, "exitCommand");
        // stopped shows that the program has ended, and bob must then see a 9030 that names ann.
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return GameConnection.stopped;
            }
        });
        bob.waitFor("9030?u=ann");
    }
}
