/*
 * Covers the first and second start of the MIDlet and its cover menu. startToCover chooses
 * connection mode 1 and accepts the image download. The test then restarts the same Main instance
 * and moves through the cover's items with game-action keys, reading SplashCanvas.selectedItem
 * after the moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import main.Main;

import org.junit.Test;

public class CoverTest {

    @Test
    public void firstStartSecondStartAndTheCoverMenu() throws Exception {
        Main main = Phone.startToCover(1);
        // the chosen mode and the image pack are in RMS
        assertEquals(1, MessageParser.readRecord("settings")[0]);
        for (int i = 0; i < Config.initIds.length; i++) {
            assertNotNull("image " + Config.initIds[i], MessageParser.loadBytes("" + Config.initIds[i]));
        }
        assertTrue(GameConnection.gameList.size() >= 1);
        assertTrue(Main.display.getCurrent() == Main.loadingScreen);

        // a second start reads the mode back and goes straight to the cover
        Config.useProxy = false;
        Main.currentScreen = "";
        main.startApp();
        Phone.waitForName("cover");
        assertTrue(Config.useProxy);

        // about, then back
        Phone.action(Main.loadingScreen, Canvas.UP);
        Phone.action(Main.loadingScreen, Canvas.UP);
        assertEquals(3, SplashCanvas.selectedItem);
        Phone.action(Main.loadingScreen, Canvas.FIRE);
        Phone.waitForName("about");
        Phone.command(main, "aboutBackCommand");
        Phone.waitForName("cover");

        // connection settings, then back
        Phone.action(Main.loadingScreen, Canvas.DOWN);
        Phone.action(Main.loadingScreen, Canvas.DOWN);
        Phone.action(Main.loadingScreen, Canvas.FIRE);
        Phone.waitForScreen((Displayable) Phone.field(Main.class, "connectionForm"));
        Phone.command(main, "backCommand");
        Phone.waitForName("cover");

        // exit: up from the first item wraps round to it
        Phone.action(Main.loadingScreen, Canvas.UP);
        assertEquals(4, SplashCanvas.selectedItem);
        Phone.action(Main.loadingScreen, Canvas.FIRE);
        // Ending the MIDlet does not happen at once, so GameConnection.stopped is polled.
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return GameConnection.stopped;
            }
        });
    }
}
