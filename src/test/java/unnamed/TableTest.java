/*
 * Drives ann through the table side of room 1's hall, with Peers bob, cy and dee. It covers
 * opening a table's detail, sitting down, raising the hand, standing up, asking a neighbour to
 * leave, invitations both ways, the position search and watching a game in play. The Peers send
 * raw protocol lines, and the test polls GameConnection's gameStage, tableId and the registry's
 * seats; waitStage and waitSeat wrap those polls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import main.Main;

import org.junit.Test;

public class TableTest {
    private Main main;

    private void waitStage(final int stage) throws Exception {
        Phone.waitFor("gameStage " + stage, new Phone.Check() {
            public boolean ok() {
                return GameConnection.gameStage == stage;
            }
        });
    }

    private void waitSeat(final int table, final int seat, final String user) throws Exception {
        Phone.waitFor(user + " at " + table + "/" + seat, new Phone.Check() {
            public boolean ok() {
                String[] slot = GameConnection.gameState.getSlot(table, seat);
                // A null user waits for the seat to be empty; otherwise it waits for that user's
                // name in the slot.
                return user == null ? slot == null : slot[0].equals(user);
            }
        });
    }

    @Test
    public void seatsHandsAndTables() throws Exception {
        main = Phone.enterRoom("ann", "1");
        Peer bob = new Peer("bob", "Bob");
        bob.enterRoom("1");

        // FIRE opens table 1, whose empty seat 1 has no user to show; sit on seat 1, raise the
        // hand, stand up
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        assertTrue(GameCanvas.detail);
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        assertEquals("roomhall", Main.currentScreen);
        Phone.command(main, "sitDownCommand");
        // The stages seen in this test are 1 standing in the room, 2 seated, 3 hand raised and 6
        // watching.
        waitStage(2);
        assertEquals("1", GameConnection.tableId);
        waitSeat(1, 1, "ann");
        // bob must be told of the change with a 9021 seat record for table 1, seat 1.
        bob.waitFor("9021?t=1&p=1&u=ann");
        Phone.action(Main.hallCanvas, Canvas.UP);
        waitStage(3);
        Phone.command(main, "standUpCommand");
        waitStage(1);
        assertEquals("", GameConnection.tableId);
        waitSeat(1, 1, null);

        // sit again; bob sits beside; ann asks him to leave
        Phone.command(main, "sitDownCommand");
        waitStage(2);
        // bob sits on seat 2 of table 1, beside ann.
        bob.send("5011r=1&t=1&p=2&c=1&");
        waitSeat(1, 2, "bob");
        // RIGHT moves the static seat selection from seat 1 to seat 2, the seat that is asked to
        // leave.
        Phone.action(Main.hallCanvas, Canvas.RIGHT);
        assertEquals(2, SmileyRegistry.selectedSeat);
        Phone.command(main, "askLeaveCommand");
        Phone.waitForScreen(Main.messageForm);
        Phone.command(main, "confirmCommand");
        Phone.waitForScreen(Main.hallCanvas);
        // bob must receive 9035, and after that seat 2 must be empty.
        bob.waitFor("9035");
        waitSeat(1, 2, null);

        // inviting bob from his detail: he gets the invitation to a free seat of table 1
        Phone.command(main, "allUsersCommand");
        Phone.waitForName("roomuserlist");
        Phone.choose(main, "roomUserList", Main.roomUserKeys.indexOf("bob"));
        Phone.waitForName("userdetail");
        Phone.command(main, "inviteCommand");
        String invitation = bob.waitFor("5025");
        // The invitation's t field must be ann's table, 1.
        assertEquals("1", MessageParser.getParam(invitation, "t"));
        Phone.waitForName("roomhall");

        // bob invites ann to his table 3: accepting seats her there
        Phone.command(main, "standUpCommand");
        waitStage(1);
        // bob takes seat 1 of table 3, so accepting his invitation must put ann on seat 2.
        bob.send("5011r=1&t=3&p=1&c=1&");
        bob.send("5025?u=ann&");
        Phone.waitForScreen(Main.messageForm);
        Phone.command(main, "confirmCommand");
        waitSeat(3, 2, "ann");
        assertEquals("3", GameConnection.tableId);

        // position search: tables with two players; * goes to table 3, its free seat 3
        Phone.command(main, "hallBackCommand");
        assertTrue(!GameCanvas.detail);
        Phone.command(main, "searchPosCommand");
        Phone.waitForName("searchpos");
        ((List) Phone.field(Main.class, "searchPosList")).setSelectedIndex(2, true);
        Phone.command(main, "saveSearchPosCommand");
        // Reading the alert's text waits for the alert that follows saving the search.
        Phone.alertText();
        for (int i = 0; i < 5; i++) {
            Phone.action(Main.hallCanvas, Canvas.DOWN);
        }
        Phone.key(Main.hallCanvas, Canvas.KEY_STAR);
        assertEquals(3, GameCanvas.selectedTable);
        assertEquals(3, SmileyRegistry.selectedSeat);
        // scrolled back to the page that shows table 3
        assertEquals(1, GameCanvas.page);

        // a table in play can be watched
        Peer cy = new Peer("cy", "Cy");
        cy.enterRoom("1");
        cy.send("5011r=1&t=2&p=1&c=1&");
        Peer dee = new Peer("dee", "Dee");
        dee.enterRoom("1");
        // dee sits on seat 3 of table 2 and raises her hand; bob leaves table 3 for seat 2 of
        // table 2 and raises his; cy's own raise completes the hands, and cy must get 9023 once
        // table 2 plays.
        dee.send("5011r=1&t=2&p=3&c=1&~5013?");
        bob.send("5012?r=1&t=3&p=1~5011r=1&t=2&p=2&c=1&~5013?");
        cy.send("5013?");
        cy.waitFor("9023");
        Phone.waitFor("table 2 in play", new Phone.Check() {
            public boolean ok() {
                return GameConnection.gameState.isPlaying(2);
            }
        });
        Phone.action(Main.hallCanvas, Canvas.LEFT);
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        Phone.command(main, "spectateCommand");
        waitStage(6);
        assertEquals("2", GameConnection.tableId);
        Phone.waitForName("game");
        Phone.waitForScreen(Main.gameCanvas);
        Phone.waitLoops(1);
        // the players' list; dee leaves the room meanwhile: choosing dee shows that dee has left
        GameTest.command(GameScreen.playerStatusCommand, Main.gameCanvas);
        Phone.waitForName("tableuserlist");
        // dee sends two 2008 lines and must end up gone from playersByName.
        dee.send("2008?o=1~2008?o=1");
        Phone.waitFor("dee gone", new Phone.Check() {
            public boolean ok() {
                return GameConnection.playersByName.get("dee") == null;
            }
        });
        Phone.choose(main, "tableUserList", Main.currentItems.indexOf("dee"));
        Phone.waitForName("userdetail");
        // Choosing a user who has left the room sets this message, which says that the user has
        // left.
        assertEquals("用户已经离开", Main.pendingMessage);
        Phone.command(main, "backToTableUsersCommand");
        Phone.command(main, "backToGameCommand");
        Phone.waitForScreen(Main.gameCanvas);
        // cy leaves: the watched game ends, and its loop with it
        cy.send("2008?o=1");
        Phone.waitForName("roomhall");
        Phone.waitLoops(0);
    }
}
