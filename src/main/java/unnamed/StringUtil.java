/*
 * Maps the server's game keys to indices into a one-entry table, keeps the selected game's index,
 * and builds the game canvas that fits the screen. init must run before createGameCanvas, since
 * the canvas is handed the stored Main.
 */
package unnamed;

import main.Main;

/**
 * The games this client plays (one: the match-3 game), by the key the server list names them
 * with.
 */
public class StringUtil {
    private static final String[] keys = {"match3"};

    public static int selectedIndex = 0;
    private static Main midlet;

    public static void init(Main m) {
        midlet = m;
    }

    public static int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static void select(int index) {
        // index must be a valid position in keys, as current reads keys[selectedIndex] without a
        // check.
        selectedIndex = index;
    }

    public static String current() {
        return keys[selectedIndex];
    }

    /**
     * The image shown beside a game's servers: the one cached under the game's key (no such art
     * ships), "" for a game this client doesn't play.
     */
    public static String iconKey(String key) {
        return indexOf(key) == -1 ? "" : key;
    }

    /**
     * GameScreen, or BattleCanvas where the screen has room for its whole 162 x 180 panel.
     */
    public static BaseCanvas createGameCanvas() {
        BaseCanvas canvas;
        // Both sides must reach the panel size; a 176 x 160 screen gets GameScreen.
        if (Main.loadingScreen.getWidth() >= 162 && Main.loadingScreen.getHeight() >= 180) {
            canvas = new BattleCanvas();
        } else {
            canvas = new GameScreen();
        }
        canvas.setMainApp(midlet);
        return canvas;
    }
}
