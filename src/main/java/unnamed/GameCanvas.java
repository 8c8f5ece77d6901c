/*
 * Draws the table lobby and turns key presses into table choices and seat requests. Tables are
 * numbered from 1 and shown in a grid with columns tables per row; page is the 1-based top visible
 * grid row and pageCount the number of visible rows. detail switches to a view of one table, where
 * SmileyRegistry.selectedSeat picks a seat. A thread started by start redraws through paintGame,
 * which paints only while ImageCache.state is 2 and holds the imageCache lock, and the same thread
 * drives the blinking clock colon and the pending-event icon. sitDown, standUp and the Up key in
 * the detail view set the selection and post numbered events to Main.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * A 1-based grid row, not a page of items: visible tables run from (page - 1) * columns + 1 to
     * (page + pageCount - 1) * columns.
     */
    public static int page = 1;
    public static int selectedTable = 1;
    /**
     * Tables per grid row, set by updateLayout; it must be at least 1, since it is used as a
     * divisor and modulus.
     */
    public static int columns = 1;
    /**
     * Number of grid rows that fit on screen.
     */
    public static int pageCount = 1;
    /**
     * Set by updateLayout to TABLES / columns, rounded down.
     */
    public static int perPage = 1;

    public static Main game;
    /**
     * True while no paint thread is running; start and stop flip it.
     */
    public static boolean stopped = true;
    public static boolean detail = false;
    /**
     * Toggled by run; while true, the pending-event icon is drawn.
     */
    public static boolean blink = false;
    /**
     * Toggled by run every sixth pass; while true, the colon between hours and minutes is drawn.
     */
    public static boolean blinkColon = false;

    public static int blinkCount = 0;
    public static int tick = 0;
    /**
     * A reused Date that run sets to the current time before passing it to Main.calendar.
     */
    final public static Date clock = new Date();

    /**
     * Graphics that keyPressed, run and sitDown paint into; paintGame returns at once while it is
     * null.
     */
    public Graphics offscreen = null;
    /**
     * Makes run repaint the full screen on its next pass instead of only the bottom strip.
     */
    public static boolean dirty = true;

    public void showGrid() {
        // The grid view; showTable shows the detail view. Both force a full repaint.
        detail = false;
        game.enterHall();
        dirty = true;
        repaint();
    }

    public void showTable() {
        detail = true;
        game.enterHall();
        dirty = true;
        repaint();
    }

    /**
     * Draws the whole lobby into g while holding the imageCache lock, so it cannot overlap other
     * code that locks the same table. It does nothing while g is null or state is not 2.
     */
    public void paintGame(Graphics g) {
        synchronized (ImageCache.imageCache) {
            if ((g == null) || ImageCache.state != 2) {
                return;
            }

            g.setColor(30, 104, 123);
            // tile the background image over the screen
            for (int y = 0; y - 24 < 127; y = y + 24) {
                int x = 0;

                for (; x - 46 < 128; x = x + 46) {
                    ImageCache.drawFrame(g, 2, -1, x, y,
                                         Graphics.TOP | Graphics.LEFT);
                }
            }

            if (detail) {
                drawDetail(g);
            } else {
                drawGrid(g);
            }

            g.setColor(0, 0, 0);

            int minutes = Main.calendar.get(Calendar.MINUTE);
            // Minutes are padded to two digits, so 5 reads 05; hours are not padded.
            String mins = minutes >= 10 ? "" + minutes : "0" + minutes;

            // The time is drawn with a space where the colon goes, and the colon is laid over it
            // when blinkColon is set, so it blinks without shifting the digits.
            g.drawString(Main.calendar.get(Calendar.HOUR_OF_DAY) +
                         " " + mins, 126, 125, Graphics.BOTTOM |
                         Graphics.RIGHT);

            if (blinkColon) {
                Font font = g.getFont();
                int charWidth = font.charWidth('1');
                // Two widths of '1' back from the right edge lands on the space before the two
                // minute digits, assuming digits are as wide as '1'.
                int x = 126 - charWidth - charWidth;

                g.drawString(":", x, 125, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if ((GameConnection.pendingEvents.size() > 0) &&
                blink) {
                ImageCache.drawFrame(g, 210, -1, 3, 124,
                                     Graphics.BOTTOM | Graphics.LEFT);
            }
            game.paintScroll(128, 127, g);
        }
    }

    /**
     * drawBackground draws nothing, so the screen shows only what paintGame draws.
     */
    public void paint(Graphics g) {
        ImageCache.drawBackground(g);
        paintGame(g);
    }

    /**
     * Selects table num and seat forceIndex and scrolls page so the table is on screen; num 0 is
     * ignored. Example with columns 4 and pageCount 3: from page 1 (tables 1 to 12), choosing 20
     * sets page to 20 / 4 - 1 = 4, showing 13 to 24; from there, choosing 5 sets page to (5 - 1) /
     * 4 + 1 = 2, showing 5 to 16.
     */
    public void selectNumber(int num, int forceIndex) {
        if (num == 0) {
            return;
        }

        selectedTable = num;
        SmileyRegistry.selectedSeat = forceIndex;
        if ((page + pageCount - 1) * columns < selectedTable) {
            page = selectedTable / columns - 1;
        }

        if ((page - 1) * columns + 1 > selectedTable) {
            page = (selectedTable - 1) / columns + 1;
        }
    }

    /**
     * Draws the selected table near the centre, using SmileyRegistry.rows as its height. A hint at
     * the top tells the player to press Up after sitting down, which the UP case handles; the
     * table number goes below, and drawInfo adds the seated player's details.
     */
    public void drawDetail(Graphics g) {
        g.setColor(0, 0, 0);
        GameConnection.gameState.drawSelectedItem(g, "" + selectedTable,
            64 - SmileyRegistry.cellWidth / 2,
            63 - SmileyRegistry.rows / 2,
            Graphics.LEFT | Graphics.TOP);
        g.setColor(0, 0, 0);
        g.drawString("坐下后按'上'键开始", 64, 0,
                     Graphics.TOP | Graphics.HCENTER);
        g.setColor(0, 0, 0);
        g.drawString("" + selectedTable, 64, 112,
                     Graphics.LEFT | Graphics.TOP);
        g.setColor(0, 0, 0);
        drawInfo(g);
    }

    /**
     * Looks up the player in the selected seat by the name in slot[0] and prints fields 1, 2 and 6
     * of that player's record. A null slot, an empty name or an unknown name draws nothing.
     */
    public void drawInfo(Graphics g) {
        String[] info = GameConnection.gameState.getSlot(selectedTable,
            SmileyRegistry.selectedSeat);

        if (info == null) {
            return;
        }
        if (info[0].equals("")) {
            return;
        }
        String[] level = (String[]) GameConnection.playersByName.get(info[0]);

        if (level != null) {
            g.drawString(level[1] + " t:" + level[2] +
                         " lv:" + level[6], 64,
                         76 + SmileyRegistry.rows / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Lays the visible tables out left to right and wraps after columns items; each cell is
     * cellHeight + cellWidth wide and marginX + rows high, starting at x 18 and y marginY. Example
     * with columns 4, page 2 and pageCount 3: tables 5 to 16, cut off at TABLES.
     */
    public void drawGrid(Graphics g) {
        int row = 0;
        int col = 0;
        int start = (page - 1) * columns + 1;
        int end = (page + pageCount - 1) * columns;

        if (end > SmileyRegistry.TABLES) {
            end = SmileyRegistry.TABLES;
        }

        for (int idx = start; idx <= end; idx = idx + 1) {
            GameConnection.gameState.drawItem(g, "" + idx,
                                  18 + col *
                                  (SmileyRegistry.cellHeight +
                                   SmileyRegistry.cellWidth),
                                  SmileyRegistry.marginY +
                                  row *
                                  (SmileyRegistry.marginX +
                                   SmileyRegistry.rows), Graphics.LEFT |
                                  Graphics.TOP);
            g.setColor(30, 104, 123);
            g.drawString("" + idx, 18 + col *
                         (SmileyRegistry.cellHeight +
                          SmileyRegistry.cellWidth) +
                         SmileyRegistry.cellWidth,
                         SmileyRegistry.marginY + (row + 1) *
                         (SmileyRegistry.marginX +
                          SmileyRegistry.rows), Graphics.BOTTOM | Graphics.HCENTER);
            // The dotted frame sits one pixel left of and two above the item, and the stroke goes
            // back to solid so later drawing is not dotted.
            if (selectedTable == idx) {
                g.setColor(0, 0, 0);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(col * (SmileyRegistry.cellHeight +
                                  SmileyRegistry.cellWidth) + 17,
                           SmileyRegistry.marginY - 2 + row *
                           (SmileyRegistry.marginX +
                            SmileyRegistry.rows), SmileyRegistry.cellWidth +
                           1, SmileyRegistry.rows + 4);
                g.setStrokeStyle(Graphics.SOLID);
            }
            col = col + 1;
            if (col > columns - 1) {
                col = 0;
                row = row + 1;
            }
        }
    }

    /**
     * Fits the grid to a 128 by 127 area. It must run before the grid is drawn or navigated, and
     * the cell sizes must leave columns at least 1.
     */
    public void updateLayout() {
        columns = 128 / (SmileyRegistry.cellWidth + SmileyRegistry.cellHeight);
        pageCount = 127 / (SmileyRegistry.rows + SmileyRegistry.marginX);
        perPage = SmileyRegistry.TABLES / columns;
    }

    public GameCanvas(Main midlet) {
        super();
        game = midlet;
    }

    /**
     * After any key except star and pound, paints offscreen and repaints at once, so the change
     * shows before the next pass of run.
     */
    protected void keyPressed(int keyCode) {
        // Star jumps to the saved position for the current game, or opens the position search
        // when none is saved. A saved value must parse as an int.
        if (keyCode == KEY_STAR) {
            String slot = MessageParser.readSearchPos(Main.gameKey);

            if ((slot == null) || slot.equals("")) {
                game.showSearchPosition();
            } else {
                // findFreeSeat returns {table, seat}; a table of 0 leaves the selection unchanged
                // in selectNumber.
                int[] gameInfo = GameConnection.gameState.findFreeSeat(Integer.
                        parseInt(slot),
                        SmileyRegistry.TABLES,
                        selectedTable);

                selectNumber(gameInfo[0], gameInfo[1]);
                repaint();
            }
            return;
        } else if (keyCode == KEY_POUND) {
            game.showNextMessage();
            repaint();
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (detail) {
                    // Only in gameStage 2 does Up in the detail view select the player's own seat,
                    // parsed from mySeat, and post event 29.
                    if (GameConnection.gameStage == 2) {
                        SmileyRegistry.setSelection("" + selectedTable,
                                                    Integer.parseInt(
                                                            GameConnection.
                                                            mySeat));
                        game.postEvent(29);
                    }
                } else {
                    // Moves up a row and undoes the move from the top row; since it moves only one
                    // row, scrolling back one row is enough to keep it visible.
                    selectedTable -= columns;
                    if (selectedTable <= 0) {
                        selectedTable += columns;
                    }
                    if ((page - 1) * columns + 1 > selectedTable) {
                        page--;
                    }
                }
                break;
            case Canvas.LEFT:
                if (detail) {
                    GameConnection.gameState.selectPrevious();
                    game.updateGameMenuCommands();
                } else {
                    // Items start at 1, so selectedTable % columns is 1 in the first column and 0 in
                    // the last. With 4 columns those are 1, 5, 9 and 4, 8, 12. This keeps LEFT and
                    // RIGHT within the row.
                    if (selectedTable % columns != 1) {
                        selectedTable--;
                    }
                }
                break;
            case Canvas.RIGHT:
                if (detail) {
                    GameConnection.gameState.selectNext();
                    game.updateGameMenuCommands();
                } else {
                    if (selectedTable % columns != 0) {
                        selectedTable++;
                    }
                }
                break;
            case Canvas.DOWN:
                if (!detail) {
                    // Moves down a row but stops at the last table: with TABLES 30 and columns 4,
                    // 28 goes to 30 rather than 32. It then scrolls one row if the table has left
                    // the visible rows.
                    selectedTable += columns;
                    if (selectedTable > SmileyRegistry.TABLES) {
                        selectedTable = SmileyRegistry.TABLES;
                    }
                    if ((page + pageCount - 1) * columns < selectedTable) {
                        page++;
                    }
                }
                break;
            case Canvas.FIRE:
                // In the detail view FIRE shows the user in the selected seat. In the grid it
                // opens the detail view with seat 1 selected.
                if (detail) {
                    String[] slot = GameConnection.gameState.
                                    getSlot(selectedTable,
                                            SmileyRegistry.selectedSeat);

                    if (slot != null) {
                        game.showUserDetail(slot[0]);
                        game.showUserDetailScreen();
                    }
                } else {
                    detail = true;
                    SmileyRegistry.selectedSeat = 1;
                    game.enterHall();
                    repaint();
                    serviceRepaints();
                }
                break;
            default:
                break;
        }
        paintGame(offscreen);
        repaint();
        serviceRepaints();
    }

    /**
     * Starts a paint thread only when stopped is set, so a second call while running does nothing.
     */
    public void start() {
        if (stopped) {
            stopped = false;
            new Thread(this).start();
        }
    }

    /**
     * The thread ends at its next check of stopped, after its current pass.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * While the canvas is hidden, each pass only yields and sets dirty, so the first pass once it
     * is shown repaints the whole screen. Otherwise it repaints everything when dirty, or only the
     * strip from y 77 to 126 (clock and event icon) when not, then sleeps 50 ms. Any exception in
     * a pass is dropped and the loop goes on.
     */
    public void run() {
        while (!stopped) {
            if (!isShown()) {
                Thread.yield();
                dirty = true;
            } else {
                try {
                    if (dirty) {
                        // Setting state to 2 lets paintGame draw from here on.
                        ImageCache.state = 2;
                        paintGame(offscreen);
                        repaint();
                    } else if (ImageCache.state == 2) {
                        paintGame(offscreen);
                        repaint(0, 77, 128, 50);
                    }
                    dirty = false;
                    serviceRepaints();

                    int trigger = 2;

                    if (blink) {
                        trigger = 3;
                    }

                    // tick runs from 0 to 5, so every sixth pass the colon flips and the clock is
                    // read again from the system time.
                    if (tick < 5) {
                        tick++;
                    } else {
                        tick = 0;
                        blinkColon = !blinkColon;
                        clock.setTime(System.currentTimeMillis());
                        Main.calendar.setTime(clock);
                    }
                    // The icon stays off for 3 passes (trigger 2) and on for 4 (trigger 3), since
                    // blinkCount counts up to trigger before each flip.
                    if (blinkCount < trigger) {
                        blinkCount++;
                    } else {
                        blink = !blink;
                        blinkCount = 0;
                    }

                    System.gc();

                    Thread.sleep(50);
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Passes the selected table and seat to setSelection and repaints before posting the request.
     */
    public void sitDown() {
        SmileyRegistry.setSelection("" + selectedTable, SmileyRegistry.selectedSeat);

        paintGame(offscreen);
        repaint();
        serviceRepaints();
        // Cleared first so no earlier parameters are sent. r is the room, t the selected table, p
        // the selected seat. standUp sends the same with event 30.
        Main.pendingParams.clear();
        Main.pendingParams.put("r", GameConnection.roomId);
        Main.pendingParams.put("t", "" + selectedTable);
        Main.pendingParams.put("p", "" + SmileyRegistry.selectedSeat);
        game.postEvent(28);
    }

    public void standUp() {
        SmileyRegistry.setSelection("" + selectedTable, SmileyRegistry.selectedSeat);

        paintGame(offscreen);
        repaint();
        serviceRepaints();
        Main.pendingParams.clear();
        Main.pendingParams.put("r", GameConnection.roomId);
        Main.pendingParams.put("t", "" + selectedTable);
        Main.pendingParams.put("p", "" + SmileyRegistry.selectedSeat);
        game.postEvent(30);
    }

    public void askLeave() {
        game.askLeaveTable();
    }

    /**
     * Asks to watch the selected table as this user; unlike sitDown, it goes through
     * GameConnection directly rather than Main.pendingParams.
     */
    public void spectate() {
        GameConnection.requestSpectate("" + selectedTable, GameConnection.userId);
    }

}
