/*
 * Walks one logged-in user, ann, through the server list, the room list and room 1's hall,
 * checking the alerts for an unsupported game, a full server and a full room. Peers bob and cy
 * then enter room 1 to check that the hall's player table follows arrivals and departures, and
 * that ann is gone from the room once she opens the room list. It ends by checking that the server
 * list is empty when the hall address gets no answer, and that going back to login and submitting
 * again reaches room 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.Main;

import org.junit.Test;

public class RoomTest {

    @Test
    public void serversRoomsAndTheHall() throws Exception {
        Main main = Phone.logIn("ann");
        Phone.choose(main, "serverList", Phone.indexOf(5, "other"));
        assertEquals("对不起，你的客户端不支持此游戏，请下载相应的客户端！", Phone.alertText());
        Phone.choose(main, "serverList", Phone.indexOf(2, "3"));
        assertEquals("服务器人数已满", Phone.alertText());
        Phone.choose(main, "serverList", Phone.indexOf(2, "1"));
        Phone.waitForName("roomlist");
        Phone.choose(main, "roomList", Phone.indexOf(0, "4"));
        assertEquals("此房间人数已满", Phone.alertText());
        // that alert stays until dismissed
        Main.display.setCurrent((Displayable) Phone.field(Main.class, "roomList"));
        Phone.choose(main, "roomList", Phone.indexOf(0, "1"));
        Phone.waitForName("roomhall");
        Phone.waitForScreen(Main.hallCanvas);
        assertEquals("1", GameConnection.roomId);
        assertNotNull(GameConnection.playersByName.get("ann"));
        assertNotNull(GameConnection.gameState);

        // another user comes in and goes again
        Peer bob = new Peer("bob", "Bob");
        bob.enterRoom("1");
        Phone.waitFor("bob in the room", new Phone.Check() {
            public boolean ok() {
                return GameConnection.playersByName.get("bob") != null;
            }
        });
        bob.send("5010?r=1~2008?o=1");
        Phone.waitFor("bob gone", new Phone.Check() {
            public boolean ok() {
                return GameConnection.playersByName.get("bob") == null;
            }
        });

        // the room list leaves the room; its back shows the servers, theirs the login
        Phone.command(main, "roomListCommand");
        Phone.waitForName("roomlist");
        Peer cy = new Peer("cy", "Cy");
        cy.enterRoom("1");
        // cy's view of room 1 must not list ann, which shows that opening the room list also took
        // her out of the room.
        assertTrue(cy.roomUsers().indexOf("ann") == -1);
        // no answer from the hall's address (nothing listens there): the server list is empty
        String address = Config.serverAddress;
        // The address is swapped only around the one command and restored before the wait, so
        // every later step reaches the real hall again.
        Config.serverAddress = "127.0.0.1:1";
        Phone.command(main, "roomListBackCommand");
        Config.serverAddress = address;
        Phone.waitForName("serverlist");
        assertEquals(0, ((List) Phone.field(Main.class, "serverList")).size());
        Phone.command(main, "backToLoginCommand");
        Phone.waitForName("login");
        Phone.waitForScreen((Displayable) Phone.field(Main.class, "loginForm"));

        // that logged her out: she logs in again and enters a room
        Phone.command(main, "loginSubmitCommand");
        Phone.waitForName("serverlist");
        Phone.choose(main, "serverList", Phone.indexOf(2, "1"));
        Phone.waitForName("roomlist");
        Phone.choose(main, "roomList", Phone.indexOf(0, "2"));
        Phone.waitForName("roomhall");
        // Polled rather than asserted at once: the room id is read again until it shows 2.
        Phone.waitFor("room 2", new Phone.Check() {
            public boolean ok() {
                return GameConnection.roomId.equals("2");
            }
        });
    }
}
