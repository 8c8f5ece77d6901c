/*
 * Boots a local server process and MicroEmulator's headless runtime with main.Main, then acts on
 * the MIDlet as a user would and waits for the results. Most of it rests on waitFor, which polls a
 * Check every 50 ms for up to 30 s; the other waits wrap it around Main's static display and
 * currentScreen. Private static fields of Main are read by reflection, commands go to
 * Main.commandAction with the current screen, and keys go straight to Canvas.keyPressed. The
 * higher helpers build on one another: logIn uses startToCover, which uses start, and enterRoom
 * uses logIn.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import main.Main;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the stand-in server of stubs/ and main.Main in MicroEmulator (headless,
 * RMS in memory, the MIDlet on the system class loader so its statics can be read), then drives
 * it the way a user does: commands, keys and list choices.
 */
public class Phone {
    /**
     * One server process per JVM: startServer returns at once if this is set.
     */
    private static Process server;
    // MicroEmulator's device arguments, if not its default device
    public static String[] device = {};

    public static Main start() throws Exception {
        startServer();
        System.setProperty("java.awt.headless", "true");
        String[] args = {"--appclassloader", "system", "--rms", "memory", "main.Main", "--propertiesjad", "app.jad"};
        // Any device arguments go before the fixed ones.
        String[] all = new String[device.length + args.length];
        System.arraycopy(device, 0, all, 0, device.length);
        System.arraycopy(args, 0, all, device.length, args.length);
        org.microemu.app.Headless.main(all);
        // Both the Main instance and a current screen must exist, so Main.display is set before
        // callers read it.
        waitFor("MIDlet started", new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() instanceof Main && Main.display.getCurrent() != null;
            }
        });
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // The server's source file is run directly with java, and its output goes to
        // target/stub.log.
        server = new ProcessBuilder("java", "stubs/GameServerStub.java", "6661")
            .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // The hook destroys the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        // The server counts as ready once a TCP connection to port 6661 succeeds.
        waitFor("stand-in server on 127.0.0.1:6661", new Check() {
            public boolean ok() {
                try {
                    new Socket("127.0.0.1", 6661).close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        // An exception thrown by the check counts as not yet, so a check may read fields that are
        // still null. On timeout, the error names the screen showing and Main.currentScreen.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; showing " + Main.display.getCurrent() + " (" + Main.currentScreen + ")");
    }

    /**
     * The screen is compared by identity with Display.getCurrent.
     */
    public static void waitForScreen(final Displayable screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() {
                return Main.display.getCurrent() == screen;
            }
        });
    }

    public static Object field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null to get works only for static fields, so only Main's statics can be read
        // this way.
        return f.get(null);
    }

    /**
     * Chooses Main's command named by its field on the screen now showing.
     */
    public static void command(Main main, String name) throws Exception {
        // The command goes with whatever screen is current, so callers wait for the right screen
        // first.
        main.commandAction((Command) field(Main.class, name), Main.display.getCurrent());
    }

    /**
     * Presses the key of a game action (Canvas.UP, FIRE...) on a canvas.
     */
    public static void action(javax.microedition.lcdui.Canvas canvas, int gameAction) throws Exception {
        // The game action is mapped to the canvas's own key code before being pressed.
        key(canvas, canvas.getKeyCode(gameAction));
    }

    public static String alertText() throws Exception {
        waitFor("an alert", new Check() {
            public boolean ok() {
                return Main.display.getCurrent() instanceof javax.microedition.lcdui.Alert;
            }
        });
        // The text is read only after an Alert has become the current screen.
        return ((javax.microedition.lcdui.Alert) Main.display.getCurrent()).getString();
    }

    /**
     * Waits until Main says it shows the named screen.
     */
    public static void waitForName(final String name) throws Exception {
        waitFor("currentScreen " + name, new Check() {
            public boolean ok() {
                return name.equals(Main.currentScreen);
            }
        });
    }

    /**
     * First start: the connection mode chosen, the image pack downloaded, the cover shown.
     */
    public static Main startToCover(int mode) throws Exception {
        Main main = start();
        waitForScreen((Displayable) field(Main.class, "connectionForm"));
        ((javax.microedition.lcdui.ChoiceGroup) field(Main.class, "connectionChoice")).setSelectedIndex(mode, true);
        command(main, "selectItemCommand");
        waitForScreen(Main.messageForm);
        command(main, "confirmCommand");
        waitForName("cover");
        // Returns only once GameConnection.gameList has been filled, which CoverTest then checks.
        waitFor("news entries", new Check() {
            public boolean ok() {
                return GameConnection.gameList != null;
            }
        });
        return main;
    }

    /**
     * Chooses the entry of a list that Main handles in handleSelection.
     */
    public static void choose(Main main, String list, int index) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) field(Main.class, list);
        waitForScreen(l);
        // Selecting the index and then sending SELECT_COMMAND with the list is what Main receives
        // when a user picks an entry.
        l.setSelectedIndex(index, true);
        main.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
    }

    /**
     * The index in Main.currentItems of the record whose field holds value.
     */
    public static int indexOf(int field, String value) {
        // The first matching record wins; when none matches, an AssertionError is thrown instead
        // of returning -1.
        for (int i = 0; i < Main.currentItems.size(); i++) {
            if (((String[]) Main.currentItems.elementAt(i))[field].equals(value)) {
                return i;
            }
        }
        throw new AssertionError("no " + value);
    }

    /**
     * A new user registers (on the server), logs in from the cover and shows the server list.
     */
    public static Main logIn(String user) throws Exception {
        startServer();
        // The user is registered before the MIDlet starts, with nick "N" followed by the id.
        Peer.servlet("5030?u=" + user + "&p=pw&n=N" + user + "&s=1&h=1&");
        Main main = startToCover(0);
        action(Main.loadingScreen, javax.microedition.lcdui.Canvas.FIRE);
        waitForName("login");
        ((javax.microedition.lcdui.TextField) field(Main.class, "usernameField")).setString(user);
        ((javax.microedition.lcdui.TextField) field(Main.class, "passwordField")).setString("pw");
        command(main, "loginSubmitCommand");
        waitForName("serverlist");
        return main;
    }

    /**
     * Logs in, then enters a room of server 1 and waits for the hall.
     */
    public static Main enterRoom(String user, String room) throws Exception {
        Main main = logIn(user);
        choose(main, "serverList", indexOf(2, "1"));
        waitForName("roomlist");
        choose(main, "roomList", indexOf(0, room));
        waitForName("roomhall");
        waitForScreen(Main.hallCanvas);
        return main;
    }

    /**
     * Waits until this many game loops run (a thread in GameScreen's or BattleCanvas's run).
     */
    public static void waitLoops(final int count) throws Exception {
        waitFor(count + " game loops", new Check() {
            public boolean ok() {
                int loops = 0;
                // Counts the frames named run of GameScreen or BattleCanvas across all live
                // threads' stacks; the wait ends when that total equals count.
                for (java.util.Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
                    StackTraceElement[] stack = (StackTraceElement[]) i.next();
                    for (int f = 0; f < stack.length; f++) {
                        if (stack[f].getMethodName().equals("run")
                            && (stack[f].getClassName().equals(GameScreen.class.getName())
                                || stack[f].getClassName().equals(BattleCanvas.class.getName()))) {
                            loops++;
                        }
                    }
                }
                return loops == count;
            }
        });
    }

    public static void key(Object canvas, int keyCode) throws Exception {
        // keyPressed is protected in Canvas, hence setAccessible; the invocation runs the canvas's
        // override on the calling test thread.
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {Integer.valueOf(keyCode)});
    }
}
