/*
 * Declares what Main calls on whichever game canvas it created: loop control, releasing and
 * reloading images, restarting, applying a state string, and callbacks for notices, server
 * messages, idle levels and resumption. Subclasses supply all of these. The class adds only three
 * static helpers they share: filling the * game menu from their commands, drawing shadowed centred
 * text and drawing the framed panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * The game canvas as Main drives it: GameScreen, or BattleCanvas on a larger screen.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {

    public abstract void setMainApp(Main app);

    public abstract void startLoop();

    public abstract void stopLoop();

    public abstract void updateCommands();

    public abstract void requestRedraw();

    public abstract void releaseImages();

    public abstract void loadImages();

    public abstract void restartGame();

    public abstract void applyState(String state);

    public abstract void handleSelection();

    public abstract boolean canStartGame();

    public abstract void beginMatch();

    public abstract boolean isInputBlocked();

    public abstract void onNotice(String action, boolean accepted);

    public abstract void onServerMessage(int code, String message);

    public abstract void onIdle(int level);

    public abstract void onResume(int seat);

    /**
     * The game menu (key *) offers the canvas's commands, start only outside stage 6 as on the
     * canvas, and back to the game.
     */
    protected static void fillGameMenu(Command start, Command exit, Command status, Command chat, Command back) {
        // Start is removed first because adding a Command that a Displayable already holds has no
        // effect in MIDP. Without the removal, start would stay listed after the stage turns 6.
        Main.gameMenuList.removeCommand(start);
        if (GameConnection.gameStage != 6) {
            Main.gameMenuList.addCommand(start);
        }
        Main.gameMenuList.addCommand(exit);
        Main.gameMenuList.addCommand(status);
        Main.gameMenuList.addCommand(chat);
        Main.gameMenuList.addCommand(back);
    }

    /**
     * Draws text centred on (x, y), dark on a light outline so it reads over the board.
     */
    public static void drawCenteredText(Graphics g, String text, int x, int y) {
        // Turns the centre y into a TOP anchor: with a 16-pixel font and y = 100, the text starts
        // at 92. The white copy, one pixel right and down, goes first so the black one lies over
        // it.
        int top = y - g.getFont().getHeight() / 2;
        g.setColor(255, 255, 255);
        g.drawString(text, x + 1, top + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0, 0, 0);
        g.drawString(text, x, top, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the light panel with a dark frame that the lobby and results are written on.
     */
    public static void drawBackdrop(Graphics g, int width, int height) {
        g.setColor(230, 230, 230);
        // fillRect covers width - 4 pixels and drawRect spans width - 5 + 1. On a 100-wide canvas
        // both cover x 2 to 97, so the frame sits on the fill's edge.
        g.fillRect(2, 2, width - 4, height - 4);
        g.setColor(0, 0, 0);
        g.drawRect(2, 2, width - 5, height - 5);
    }
}
