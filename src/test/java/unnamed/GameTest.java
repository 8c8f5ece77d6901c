/*
 * Plays a whole game between ann, driven inside MicroEmulator, and bob, a Peer posting protocol
 * lines. The static helpers are shared with MatchTest: enterGame seats both players at table 1 and
 * opens the game, waitState and waitPhase1 poll GameScreen's state, dealKnownBoard and swap force
 * a board and a move, and timerNumber counts Timer threads. The single test runs in a fixed order,
 * each step relying on the screen and state the one before left: lobby, start, swaps and scores,
 * round end, a refusal, a restart, menus, chat, a dropped peer, and leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import main.Main;

import org.junit.Test;

/**
 * The game cycle on the default 176 x 176 canvas (GameScreen), with bob as the other player.
 */
public class GameTest {
    private Main main;

    /**
     * Polls GameScreen.gameState; the values this file waits on are -2 after its own start, 0 in
     * the lobby, 1 while playing and 3 after a round.
     */
    public static void waitState(final int state) throws Exception {
        Phone.waitFor("game state " + state, new Phone.Check() {
            public boolean ok() {
                return GameScreen.gameState == state;
            }
        });
    }

    /**
     * The tests wait for state 1 with phase 1 before writing a board or swapping, because that is
     * when a swap is taken.
     */
    public static void waitPhase1() throws Exception {
        Phone.waitFor("choosing", new Phone.Check() {
            public boolean ok() {
                return GameScreen.gameState == 1 && GameScreen.phase == 1;
            }
        });
    }

    /**
     * A board with no run and no move, but for a row of 6 at (0,0), (1,0) and (2,1): moving (2,1)
     * up makes it a run of three.
     */
    public static void dealKnownBoard() {
        // Each cell gets (col*3+row)%6. Cells next to each other in a column differ by 1 and in a
        // row by 3 (mod 6), so three in a line never match. For example, row 0 reads 0,3,0,3 and
        // column 0 reads 0,1,2,3. Value 6 never comes from the formula, so only the three 6s set
        // below can form a run.
        for (int col = 0; col < Board.size; col++) {
            for (int row = 0; row < Board.size; row++) {
                Board.grid[col][row] = (byte) ((col * 3 + row) % 6);
            }
        }
        Board.grid[0][0] = 6;
        Board.grid[1][0] = 6;
        Board.grid[2][1] = 6;
    }

    /**
     * Both GameScreen's and BattleCanvas's cursor fields are set, so the helper works whichever
     * canvas is showing. It then presses FIRE, the direction and FIRE on that canvas.
     */
    public static void swap(Canvas game, int col, int row, int direction) throws Exception {
        GameScreen.cursorCol = col;
        GameScreen.cursorRow = row;
        BattleCanvas.cursorX = col;
        BattleCanvas.cursorY = row;
        Phone.action(game, Canvas.FIRE);
        Phone.action(game, direction);
        Phone.action(game, Canvas.FIRE);
    }

    /**
     * The number in the name of a new Timer's thread: two calls tell how many Timers were made
     * between them.
     */
    public static int timerNumber() throws Exception {
        // Timer threads are named Timer-n from a JVM-wide counter, so the n of this probe's thread
        // is one more than the number of Timers made before it. That is why callers subtract 1 for
        // the probe itself.
        Timer timer = new Timer();
        final String[] name = {null};
        timer.schedule(new TimerTask() {
            public void run() {
                name[0] = Thread.currentThread().getName();
            }
        }, 0);
        Phone.waitFor("the probe's thread", new Phone.Check() {
            public boolean ok() {
                return name[0] != null;
            }
        });
        // Cancelling lets the probe's thread end, so it is not left running.
        timer.cancel();
        return Integer.parseInt(name[0].substring("Timer-".length()));
    }

    public static void command(Command c, javax.microedition.lcdui.Displayable on) {
        // Goes to the game canvas's own commandAction instead of Main's, with the screen passed in
        // by the caller.
        Main.gameCanvas.commandAction(c, on);
    }

    /**
     * ann at table 1 seat 1 and bob at seat 2 raise their hands: the game starts.
     */
    public static Main enterGame(Peer bob, String room) throws Exception {
        Main main = Phone.enterRoom("ann", room);
        bob.enterRoom(room);
        // Bob's batch is posted before ann picks a table, so the hall already shows him seated at
        // table 1 when she sits down.
        bob.send("5011r=" + room + "&t=1&p=2&c=1&~5013?");
        Phone.action(Main.hallCanvas, Canvas.FIRE);
        Phone.command(main, "sitDownCommand");
        Phone.waitFor("seated", new Phone.Check() {
            public boolean ok() {
                return GameConnection.gameStage == 2;
            }
        });
        // Once ann is seated (gameStage 2), UP in the hall opens the game; the test waits for the
        // screen name and then for the canvas itself.
        Phone.action(Main.hallCanvas, Canvas.UP);
        Phone.waitForName("game");
        Phone.waitForScreen(Main.gameCanvas);
        return main;
    }

    @Test
    public void enterStartPlayFinishAndLeave() throws Exception {
        // The server must be up before the Peer registers, and that happens before Phone starts
        // the MIDlet.
        Phone.startServer();
        Peer bob = new Peer("bob", "Bob");
        main = enterGame(bob, "1");
        // On the default 176 x 176 device, Main creates a GameScreen rather than a BattleCanvas.
        assertTrue(Main.gameCanvas instanceof GameScreen);
        Canvas game = Main.gameCanvas;
        // entering: the game's images and its init data (2010): the lobby
        waitState(0);
        assertNotNull(GameScreen.tileImage);
        assertNotNull(ImageCache.imageCache.get("701"));
        assertEquals(4, GameConnection.gameStage);
        // the room's hall screens are gone meanwhile: a user comes into the room and goes again
        Peer cy = new Peer("cy", "Cy");
        cy.enterRoom("1");
        Phone.waitFor("cy listed", new Phone.Check() {
            public boolean ok() {
                return Main.roomUserKeys.contains("cy");
            }
        });
        cy.send("2008?o=1");
        Phone.waitFor("cy no longer listed", new Phone.Check() {
            public boolean ok() {
                return !Main.roomUserKeys.contains("cy");
            }
        });

        // start: the own ready mark; bob is asked (2004) and agrees: the round begins
        int made = timerNumber();
        command(GameScreen.startCommand, game);
        Phone.waitFor("the own ready mark", new Phone.Check() {
            public boolean ok() {
                return GameScreen.readyFlags[0];
            }
        });
        assertEquals(-2, GameScreen.gameState);
        bob.waitFor("2004");
        // its two actions (105, then 101) ran on the game's own timer, with no Timer of their own
        // (one made meanwhile for a scroll line or an alert would not be theirs)
        assertTrue(timerNumber() - made - 1 < 2);
        // r=1 is bob's agreement, after which the round begins (state 1).
        bob.send("2005?r=1&n=4");
        waitState(1);

        // a swap that makes no run goes back
        waitPhase1();
        // On the dealt board, (4,4) holds (12+4)%6 = 4 and (5,4) holds (15+4)%6 = 1. Swapping them
        // makes no run, so the check expects those same values back in place and a score of 0.
        dealKnownBoard();
        swap(game, 4, 4, Canvas.RIGHT);
        Phone.waitFor("the swap back", new Phone.Check() {
            public boolean ok() {
                return GameScreen.phase == 1 && Board.grid[4][4] == 4 && Board.grid[5][4] == 1;
            }
        });
        assertEquals(0, Board.counts[0]);

        // a run clears and scores; the score goes to the server
        swap(game, 2, 1, Canvas.UP);
        String score = bob.waitFor("2002");
        // The 2002 sent to the server carries p=1, ann's seat.
        assertEquals("1", MessageParser.getParam(score, "p"));
        assertTrue(Board.counts[0] >= 3);
        // five in a row: doubled; the score goes to bob alone: the server's answer, read after
        // the own score has grown, leaves it as it is
        waitPhase1();
        dealKnownBoard();
        // With 6s also at (3,0) and (4,0), the same swap makes five in row 0.
        Board.grid[3][0] = 6;
        Board.grid[4][0] = 6;
        // The bonus check needs the score to rise by at least 10 over its value before this swap.
        final int five = Board.counts[0] + 10;
        // While this monitor is held, code that synchronizes on GameConnection.messageQueue has to
        // wait. The score is therefore raised by 20 before any later answer is handled.
        synchronized (GameConnection.messageQueue) {
            swap(game, 2, 1, Canvas.UP);
            bob.waitFor("2002");
            Phone.waitFor("the bonus for five", new Phone.Check() {
                public boolean ok() {
                    return Board.counts[0] >= five;
                }
            });
            waitPhase1();
            Board.counts[0] += 20;
        }
        int grown = Board.counts[0];
        // Bob's score of 50 for seat 2 must land in counts[1] and leave ann's raised score
        // untouched.
        bob.send("2002?n=50&p=2");
        Phone.waitFor("bob's score", new Phone.Check() {
            public boolean ok() {
                return Board.counts[1] == 50;
            }
        });
        assertEquals(grown, Board.counts[0]);

        // passing the target ends the round: the results for every player
        waitPhase1();
        dealKnownBoard();
        // 199 plus this run's points passes the target, so the swap ends the round (state 3) and
        // bob receives the 2006.
        Board.counts[0] = 199;
        swap(game, 2, 1, Canvas.UP);
        waitState(3);
        bob.waitFor("2006");
        assertEquals(1, GameScreen.rankings[0]);
        assertEquals(2, GameScreen.rankings[1]);
        assertEquals(1, GameScreen.winCounts[0]);

        // start again: bob refuses this time
        command(GameScreen.startCommand, game);
        bob.waitFor("2004");
        // r=0 is the refusal; the alert text is read, then the game falls back to the lobby (state
        // 0).
        bob.send("2005?r=0&n=1");
        assertEquals("对方拒绝开始", Phone.alertText());
        waitState(0);

        // bob starts; ann is asked and agrees
        bob.send("2021?p=2");
        Phone.waitForScreen(Main.messageForm);
        assertEquals("askforbegin", Main.pendingAction);
        Phone.command(main, "confirmCommand");
        // pressed again before the dialog goes: nothing is pending any more
        Phone.command(main, "confirmCommand");
        waitState(1);

        // the game menu (*) offers the game's commands, and back
        Phone.key(game, Canvas.KEY_STAR);
        Phone.waitForScreen(Main.gameMenuList);
        command(GameScreen.backCommand, Main.gameMenuList);
        Phone.waitForScreen(game);

        // the players' list, and back
        command(GameScreen.playerStatusCommand, game);
        Phone.waitForName("tableuserlist");
        // The table's list holds one record each for ann and bob.
        assertEquals(2, Main.currentItems.size());
        Phone.command(main, "backToGameCommand");
        Phone.waitForScreen(game);

        // a message to the table's players
        command(GameScreen.chatCommand, game);
        Phone.waitForScreen((List) Phone.field(Main.class, "groupList"));
        Phone.command(main, "sendToGroupCommand");
        TextBox box = (TextBox) Phone.field(Main.class, "messageBox");
        Phone.waitForScreen(box);
        // The table chat's target is the other players at the table, each followed by ";".
        assertEquals("bob;", GameConnection.chatTarget);
        box.setString("gg");
        Phone.command(main, "sendMessageCommand");
        assertEquals("1", MessageParser.getParam(bob.waitFor("2012"), "l"));
        // After sending, control returns to the game canvas rather than the hall.
        Phone.waitForScreen(game);

        // # reads a message, back returns to the game
        bob.send("2012?t=ann&m=nice_2&q=0");
        Phone.waitFor("the message", new Phone.Check() {
            public boolean ok() {
                return GameConnection.pendingEvents.size() == 1;
            }
        });
        Phone.key(game, Canvas.KEY_POUND);
        Phone.waitForScreen(Main.chatScreen);
        Phone.command(main, "backCommand");
        Phone.waitForScreen(game);

        // bob's connection drops (no request for 12 s): ann keeps waiting; bob comes back
        Phone.waitForScreen(Main.messageForm);
        assertEquals("askforleave", Main.pendingAction);
        Phone.command(main, "confirmCommand");
        Phone.waitForScreen(game);
        bob.send("2009?u=bob&p=pw");
        assertEquals("bob已经重新进入", Phone.alertText());
        assertEquals("4", ((String[]) GameConnection.playersByName.get("bob"))[7]);

        // leaving a running round asks first, then goes back to the hall
        command(GameScreen.exitCommand, game);
        Phone.waitForScreen(Main.messageForm);
        assertEquals("leavegame", Main.pendingAction);
        Phone.command(main, "confirmCommand");
        Phone.waitForName("roomhall");
        Phone.waitForScreen(Main.hallCanvas);
        // Leaving the table clears GameConnection.tableId to the empty string.
        assertEquals("", GameConnection.tableId);
    }
}
