/*
 * Checks that refusing the image pack on first start ends the MIDlet. The connection form is
 * accepted with its default mode, the download prompt is cancelled, and afterwards no bytes are
 * stored for the first image id.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;

import main.Main;

import org.junit.Test;

public class DeclineTest {

    @Test
    public void decliningTheImagePackExits() throws Exception {
        Main main = Phone.start();
        Phone.waitForScreen((Displayable) Phone.field(Main.class, "connectionForm"));
        Phone.command(main, "selectItemCommand");
        Phone.waitForScreen(Main.messageForm);
        Phone.command(main, "cancelCommand");
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return GameConnection.stopped;
            }
        });
        assertNull(MessageParser.loadBytes("" + Config.initIds[0]));
    }
}
