/*
 * Paints one of two views, chosen by the static gridMode: a 7-column grid of smiley frames with a
 * red box on the selected one, or a received message laid out character by character under a
 * header line. Callers set headerIcon, title and gridMode, then call startText, which also clears
 * finished. Keys move the grid selection or scroll the text by whole lines.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Shows a received message: the sender's icon and title, then the text, in which "+NN" (NN from
 * 01) is smiley NN of image 229. In gridMode it shows the smileys to choose one from instead.
 */
public class SmileyCanvas extends Canvas {
    public static final int SMILEYS = 33;
    private static final int COLUMNS = 7;

    public static boolean gridMode = false;
    public static int headerIcon = 0;
    public static String title = "";
    // Set when the message screens are closed.
    public static boolean finished = false;

    // The chosen smiley, from 1.
    public int selection = 1;
    private String text = "";
    private int topLine = 0;

    public SmileyCanvas(Main midlet) {
    }

    public void startText(String message) {
        text = message == null ? "" : message;
        topLine = 0;
        finished = false;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, getHeight());
        if (gridMode) {
            for (int i = 0; i < SMILEYS; i++) {
                // Cells are 17 pixels apart from a 4-pixel margin. Smiley 9 (i = 8) sits at column
                // 1, row 1, at x = y = 21. The 33 smileys take five rows, the last holding five.
                int x = 4 + (i % COLUMNS) * 17;
                int y = 4 + (i / COLUMNS) * 17;
                ImageCache.drawFrame(g, 229, i + 1, x, y, Graphics.TOP | Graphics.LEFT);
                if (i + 1 == selection) {
                    g.setColor(255, 0, 0);
                    // The 16 x 16 frame starts one pixel up and left, so it surrounds the cell.
                    g.drawRect(x - 1, y - 1, 16, 16);
                }
            }
            return;
        }
        Font font = g.getFont();
        // Lines are at least 15 pixels high so a 15-pixel smiley fits in any font.
        int lineHeight = font.getHeight() > 15 ? font.getHeight() : 15;
        ImageCache.drawFrame(g, 11, headerIcon + 1, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.drawString(title, 22, 2, Graphics.TOP | Graphics.LEFT);
        int x = 2;
        int row = 0;
        // Characters above topLine are laid out but not drawn, so scrolling keeps the same
        // wrapping. A smiley takes 15 pixels, and a line breaks before anything that would pass
        // width - 2.
        for (int i = 0; i < text.length(); i++) {
            int smiley = smileyAt(i);
            int w = smiley > 0 ? 15 : font.charWidth(text.charAt(i));
            if (x + w > width - 2) {
                x = 2;
                row++;
            }
            int y = 20 + (row - topLine) * lineHeight;
            if (row >= topLine) {
                if (smiley > 0) {
                    ImageCache.drawFrame(g, 229, smiley, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0, 0, 0);
                    g.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (smiley > 0) {
                // Skips the code's two digits; with the loop's own step, "+05" uses three
                // characters.
                i += 2;
            }
            x += w;
        }
    }

    /**
     * The smiley whose code starts at i, or 0.
     */
    private int smileyAt(int i) {
        // Needs two characters after "+", so at i = length - 3 the code fits exactly. Non-digits,
        // or a number outside 1 to 33, leave the "+" as plain text.
        if (text.charAt(i) != '+' || i + 3 > text.length()) {
            return 0;
        }
        try {
            int n = Integer.parseInt(text.substring(i + 1, i + 3));
            return n >= 1 && n <= SMILEYS ? n : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (gridMode) {
            // Grid moves stop at the edges rather than wrapping. UP works only below the first
            // row, and DOWN only when a smiley lies directly below, so DOWN from 29 does nothing.
            if (action == LEFT && selection > 1) {
                selection--;
            } else if (action == RIGHT && selection < SMILEYS) {
                selection++;
            } else if (action == UP && selection > COLUMNS) {
                selection -= COLUMNS;
            } else if (action == DOWN && selection + COLUMNS <= SMILEYS) {
                selection += COLUMNS;
            }
        } else if (action == UP && topLine > 0) {
            topLine--;
        } else if (action == DOWN) {
            topLine++;
        }
        repaint();
    }
}
