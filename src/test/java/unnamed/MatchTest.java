/*
 * Covers a room that holds a match. In room 3, ann first declines the join prompt and is refused a
 * seat, then accepts and may sit. She plays three games against bob, with bob sending each result,
 * and after the third the client leaves the match and returns to the hall. Room 1 then lets her
 * sit with no prompt. The rounds are driven by GameTest's waitState and command helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import main.Main;

import org.junit.Test;

public class MatchTest {

    @Test
    public void joiningAMatchAndItsRanks() throws Exception {
        Main main = Phone.logIn("ann");
        // Server 1 is found by field 2 of the currentItems records, and rooms below by field 0.
        Phone.choose(main, "serverList", Phone.indexOf(2, "1"));
        Phone.waitForName("roomlist");
        Phone.choose(main, "roomList", Phone.indexOf(0, "3"));
        // the room's match asks to be joined; declined, its tables can't be sat at
        Phone.waitForScreen(Main.messageForm);
        assertEquals("M3", GameConnection.matchId);
        Phone.command(main, "cancelCommand");
        Phone.waitForScreen(Main.hallCanvas);
        // Without joining, FIRE picks the table, but sitting down is refused with an alert.
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        Phone.command(main, "sitDownCommand");
        assertEquals("对不起，你未参加比赛或者比赛盘数已满！", Phone.alertText());

        // back in the room, joined: the status alert, then sitting is let
        Phone.command(main, "roomListCommand");
        Phone.waitForName("roomlist");
        Phone.choose(main, "roomList", Phone.indexOf(0, "3"));
        Phone.waitForScreen(Main.messageForm);
        Phone.command(main, "confirmCommand");
        // The status alert's text includes the number of games already played, 0 here, and
        // matchGames is 3.
        assertTrue(Phone.alertText().indexOf("你已经玩了0") != -1);
        assertEquals(3, GameConnection.matchGames);
        assertTrue(GameConnection.inMatch);
        // Setting the hall as current dismisses the alert so the next command acts on the hall.
        Main.display.setCurrent(Main.hallCanvas);
        // the hall still shows table 1's seats
        Phone.command(main, "sitDownCommand");
        Phone.waitFor("seated", new Phone.Check() {
            public boolean ok() {
                return GameConnection.gameStage == 2;
            }
        });

        // the match ranks: only the own place while nobody has played
        Phone.command(main, "downloadMatchCommand");
        Phone.waitForName("playorder");
        assertEquals(1, Main.currentItems.size());
        assertEquals(1, GameConnection.rankType);

        // bob plays ann at table 1; he wins the match's three games, and the last ends play
        Peer bob = new Peer("bob", "Bob");
        bob.enterRoom("3");
        bob.send("5011r=3&t=1&p=2&c=1&~5013?");
        Phone.command(main, "hallBackCommand");
        Phone.waitForScreen(Main.hallCanvas);
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        Phone.action(Main.hallCanvas, Canvas.UP);
        Phone.waitForName("game");
        for (int game = 1; game <= 3; game++) {
            // The first game starts from the lobby (state 0), each later one from the end of the
            // previous round (state 3).
            GameTest.waitState(game == 1 ? 0 : 3);
            GameTest.command(GameScreen.startCommand, Main.gameCanvas);
            bob.waitFor("2004");
            bob.send("2005?r=1&n=1");
            GameTest.waitState(1);
            // Bob's 2006 ends the round; the wait for matchPlayed to reach the game number keeps
            // the next start from overlapping the count.
            bob.send("2006?p=2");
            final int played = game;
            Phone.waitFor("game " + game + " counted", new Phone.Check() {
                public boolean ok() {
                    return GameConnection.matchPlayed == played;
                }
            });
        }
        Phone.waitForName("roomhall");
        Phone.waitForScreen(Main.hallCanvas);
        assertTrue(!GameConnection.inMatch);
        // Waits until no thread is inside GameScreen's or BattleCanvas's run, so the game loop has
        // ended before the room is changed.
        Phone.waitLoops(0);

        // room 1 holds no match: its tables can be sat at
        Phone.command(main, "roomListCommand");
        Phone.choose(main, "roomList", Phone.indexOf(0, "1"));
        Phone.waitForName("roomhall");
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        Phone.command(main, "sitDownCommand");
        Phone.waitFor("seated in room 1", new Phone.Check() {
            public boolean ok() {
                // Checking roomId as well rules out a seat still held from room 3.
                return GameConnection.gameStage == 2 && GameConnection.roomId.equals("1");
            }
        });
    }
}
