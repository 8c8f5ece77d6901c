/*
 * Checks that a player cut off from a running game gets back into it by logging in again. Main is
 * driven through the Phone helpers while a Peer, bob, holds the other seat. Clearing
 * GameConnection.connected stands for the lost network; bob must be told, and the timed-out
 * request must bring back the login form with no game loop left. A fresh login must then land on
 * the game canvas with the same table and seat, in state 1, with one loop again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import main.Main;

import org.junit.Test;

public class ReconnectTest {

    @Test
    public void aLoginAfterALostConnectionReentersTheGame() throws Exception {
        Phone.startServer();
        Peer bob = new Peer("bob", "Bob");
        Main main = GameTest.enterGame(bob, "1");
        GameTest.waitState(0);
        GameTest.command(GameScreen.startCommand, Main.gameCanvas);
        bob.waitFor("2004");
        bob.send("2005?r=1&n=1");
        GameTest.waitState(1);

        // the network goes: ann's client stops asking; after 12 s bob is told; her request
        // times out: the login form, and the game's loop ends
        GameConnection.connected = false;
        assertEquals("ann", MessageParser.getParam(bob.waitFor("2007"), "u"));
        GameConnection.handleTimer(GameTask.NETWORK, "1000", null);
        Phone.waitForName("login");
        Phone.waitLoops(0);

        // ann logs in again: 9026 takes her back into the running game (9027), with its own loop
        ((TextField) Phone.field(Main.class, "usernameField")).setString("ann");
        ((TextField) Phone.field(Main.class, "passwordField")).setString("pw");
        Phone.command(main, "loginSubmitCommand");
        assertEquals("ann", MessageParser.getParam(bob.waitFor("2009"), "u"));
        Phone.waitForScreen(Main.gameCanvas);
        assertEquals("game", Main.currentScreen);
        assertEquals("1", GameConnection.tableId);
        assertEquals("1", GameConnection.mySeat);
        GameTest.waitState(1);
        Phone.waitLoops(1);
    }
}
