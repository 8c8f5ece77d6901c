/*
 * Runs one round on the large emulated device, where createGameCanvas picks BattleCanvas, with the
 * peer bob as the opponent. The client starts, bob answers, a known board is dealt, one swap
 * scores, bob's message ends the round, and exit returns to the hall without a question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import main.Main;

import org.junit.Test;

/**
 * The same game on a canvas with room for BattleCanvas's 162 x 180 panel.
 */
public class BattleTest {

    private void waitState(final int state) throws Exception {
        // Polls the static BattleCanvas.state until it equals the given value.
        Phone.waitFor("state " + state, new Phone.Check() {
            public boolean ok() {
                return BattleCanvas.state == state;
            }
        });
    }

    @Test
    public void aRoundOnTheLargerScreen() throws Exception {
        Phone.device = new String[] {
            "--device", "org/microemu/device/default/large.xml"};
        Phone.startServer();
        Peer bob = new Peer("bob", "Bob");
        Main main = GameTest.enterGame(bob, "1");
        assertTrue(Main.gameCanvas instanceof BattleCanvas);
        Canvas game = Main.gameCanvas;
        waitState(0);

        // The timer count is taken before start, so only timers made from here on count.
        int made = GameTest.timerNumber();
        GameTest.command(BattleCanvas.startCommand, game);
        bob.waitFor("2004");
        // its two actions ran on the canvas's own timer, with no Timer of their own
        assertTrue(GameTest.timerNumber() - made - 1 < 2);
        bob.send("2005?r=1&n=2");
        waitState(1);
        Phone.waitFor("choosing", new Phone.Check() {
            public boolean ok() {
                return BattleCanvas.phase == 1;
            }
        });
        GameTest.dealKnownBoard();
        GameTest.swap(game, 2, 1, Canvas.UP);
        // The report carries p = "1", and counts[0] reaching 3 shows that the swap cleared a run.
        assertEquals("1", MessageParser.getParam(bob.waitFor("2002"), "p"));
        assertTrue(Board.counts[0] >= 3);

        // bob passes the target: the results; leaving a finished round needs no question
        bob.send("2006?p=2");
        waitState(3);
        // After bob's message the canvas shows the results, with ranks[1] equal to 1.
        assertEquals(1, BattleCanvas.ranks[1]);
        GameTest.command(BattleCanvas.exitCommand, game);
        Phone.waitForName("roomhall");
        Phone.waitForScreen(Main.hallCanvas);
    }
}
