package unnamed;

import main.Main;

/**
 * The games this client plays (one: the match-3 game), by the key the server list names them
 * with.
 */
public class StringUtil {
    private static final String[] keys = {"match3"};
    // The image shown beside each game's servers.
    private static final String[] icons = {"12"};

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
        selectedIndex = index;
    }

    public static String current() {
        return keys[selectedIndex];
    }

    public static String iconKey(String key) {
        int index = indexOf(key);
        return index == -1 ? "" : icons[index];
    }

    /**
     * GameScreen, or BattleCanvas where the screen has room for its whole 162 x 180 panel.
     */
    public static BaseCanvas createGameCanvas() {
        BaseCanvas canvas;
        if (Main.loadingScreen.getWidth() >= 162 && Main.loadingScreen.getHeight() >= 180) {
            canvas = new BattleCanvas();
        } else {
            canvas = new GameScreen();
        }
        canvas.setMainApp(midlet);
        return canvas;
    }
}
