/*
 * Runs a four-seat tile-swapping match on a small canvas: a background thread (run) steps the
 * board through phase values 0 to 7 (deal-in, choose, swap, swap back, clear, fall, check), key
 * presses move a cursor and pick two orthogonally adjacent cells, and server messages update
 * scores, ready marks, rankings and the overall gameState. Drawing is split in two: redrawBoard
 * renders changed cells into the 103 by 103 off-screen boardImage, and paint copies the matching
 * clip region of that image to the screen at (5, 4) along with the surrounding panels. The
 * needsRedraw flag couples them: false forces a full redraw on the next call, and paint sets it
 * true afterwards so later frames are partial. Network work is posted as numbered actions to the
 * shared Timer and handled in onTask under messageLock. All state is static, so the loop thread,
 * the event thread and the timer thread read and write the same fields.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * Board gameplay canvas for match rendering and control.
 */
public class GameScreen extends BaseCanvas implements Runnable, GameListener {

    /**
     * Per-seat results indexed by seat number minus one; message 2006 fills rankings with each
     * seat's place and roundScores with its round score, and the result screen reads both.
     */
    public static final int[] rankings = {0, 0, 0, 0};
    public static final int[] roundScores = {0, 0, 0, 0};
    /**
     * Incremented for each seat ranked 1 in a 2006 message and overwritten from w1..w4 in a 2010
     * message; paint draws each count as digit frames beside the seat's avatar.
     */
    public static final int[] winCounts = {0, 0, 0, 0};

    // Per-seat marks drawn with frame 708.
    public static final boolean readyFlags[] = {false, false, false, false};

    /**
     * applyState ignores server-sent states while this is 1, so during play it changes through the
     * 2006 result message or the reset and start methods instead; the run loop steps board phases
     * only while it is 1.
     */
    public static int gameState = -1; // -1 loading, -2 waiting for others, 0 lobby, 1 playing, 3 results

    /**
     * Set by beginGame and cleared by onResume; while set, canStartGame refuses and isGameOver
     * reports true, so the exit command leaves without the confirmation dialog.
     */
    public static boolean exitRequested = false;
    /**
     * Loop-thread flag: startLoop sets it and starts the thread, and stopLoop clears it so run
     * exits after its current cycle; while it is false, paint and onServerMessage do nothing.
     */
    public static boolean running = false;

    // Scroll box offset used when drawing message banners.
    public int offsetX = 128;
    /**
     * Together with offsetX, passed to mainApp.paintScroll at the end of every paint.
     */
    public int offsetY = 127;

    // Player avatar and win count positions.
    public static final int[][] playerSlotPos = {{5, 110}, {33, 110}, {61, 110}, {89, 110}};
    /**
     * Right edge and top of each seat's win-count digits; the digits are laid out leftwards from
     * the x value, 6 pixels apiece.
     */
    public static final int[][] scoreSlotPos = {{32, 113}, {60, 113}, {88, 113}, {116, 113}};

    // Result text layout constants.
    public int nameX = 24;
    /**
     * In the lobby and result lists the avatar is drawn 18 pixels left of nameX and the ready mark
     * 13 pixels left of it, with names at nameX and the win rate at winRateX.
     */
    public int winRateX = 65;

    /**
     * False means the next redrawBoard and paint must redraw everything (background, all cells,
     * avatars); paint sets it true after drawing, so later frames redraw only the cells the
     * current phase touches.
     */
    public static boolean needsRedraw = false;
    /**
     * Set whenever a score or win count changes; paint then repaints the win-count digits and
     * score bars and clears it.
     */
    public static boolean scoreDirty = false;
    public static boolean loaded = false;
    /**
     * Set by setMainApp; paint and the command handlers call into it without null checks, so
     * setMainApp must run before the canvas is shown.
     */
    public static Main mainApp;

    public static Command exitCommand;
    public static Command startCommand;
    public static Command playerStatusCommand;
    public static Command chatCommand;
    public static Command backCommand;
    public static Command selectCommand;

    /**
     * Single shared instance; the Board arrays read here through the class (grid, offsets, counts,
     * stepX, stepY, fallCounts) hold the tile values and per-cell drawing state used throughout
     * this class.
     */
    public static final Board board = new Board();

    // Current gameplay phase.
    public static int phase = 1;
    // Phase timing counters used by lightweight animations.
    public static int animStep;

    // Cursor and selection indices.
    public static int cursorCol = Board.size / 2;
    /**
     * The cursor starts at the board centre; key moves keep both indices in 0..Board.size-1, and
     * in phases 1 and 2 redrawBoard and paint refresh a 3 by 3 region centred on it.
     */
    public static int cursorRow = Board.size / 2;
    /**
     * The first cell chosen with FIRE in phase 1; together with the cursor it forms the pair
     * swapped in phases 3 and 4.
     */
    public static int selectedCol;
    public static int selectedRow;

    // Score needed to win a match.
    public static int targetScore = 200;

    // Timer driving periodic tick events.
    public static Timer timer;

    // Cell range animated while tiles drop in.
    public static int minCol;
    /**
     * Inclusive cell bounds read by phases 0 and 6: the run loop lowers offsets only inside them,
     * and redrawBoard and paint refresh only the rectangle they span.
     */
    public static int minRow;
    public static int maxCol;
    public static int maxRow;
    public static byte padding = 8;
    /**
     * Cell pitch in pixels: tiles are clipped to cellSize-1, so a one-pixel gap of background
     * stays between them; swap animations slide a full cellSize, and deal-in drops tiles by
     * cellSize per cycle.
     */
    public static byte cellSize = 13;
    /**
     * Mutable 103 by 103 image created by loadImages; paint copies it to the screen at (5, 4).
     */
    public static Image boardImage;

    // Off-screen buffers for board and tile drawing.
    public static Graphics boardGraphics;
    /**
     * Horizontal strip of tile frames loaded from /705.png; a tile value v is shown by drawing the
     * strip shifted left by Board.stepX[v] inside a clip the size of one cell.
     */
    public static Image tileImage;

    /**
     * Starts at 1, is reset to 1 while the player is choosing, and is incremented for every clear
     * in a cascade; redrawBoard passes it as the frame index for the 819 frame drawn on cleared
     * cells.
     */
    public static byte comboCount = 1;

    public static boolean startPending = false; // set when start is pressed, cleared when the server reports this seat

    /**
     * Only ever set to true (by stop), so once it is set the loop ends and any thread started
     * later by startLoop exits at once.
     */
    private static boolean stopped = false;
    public static final Object stateLock = new Object();
    /**
     * Held by onTask while it runs a posted action, so two actions never run at the same time.
     */
    public static final Object messageLock = new Object();
    public static final byte scratch[] = new byte[10];

    /**
     * Listener callback; not used by this screen.
     */
    public void onIdle(int phase) {
    }

    /**
     * Applies a game state sent by the server while not in play and redraws.
     */
    public void applyState(String state) {
        // Server states are applied only in the loading (-1), waiting (-2), lobby (0) and result
        // (3) states; during play or with any other value the call is ignored. Integer.parseInt
        // throws on a non-numeric string, which is why the 2010 handler substitutes "0" for a
        // missing value.
        if (gameState != -1 && gameState != -2 && gameState != 3 && gameState != 0) {
        } else {
            gameState = Integer.parseInt(state);
            // Forces a full redraw of the board image and then of the screen, so the panel for the
            // new state is shown.
            needsRedraw = false;
            redrawBoard();
            repaint();
        }

    }

    /**
     * Returns to the lobby state from a loading, waiting or result state.
     */
    public void handleSelection() {
        // Playing (1) is left untouched; each of the other listed states moves to the lobby.
        if (gameState == -1 || gameState == -2 || gameState == 3) {
            gameState = 0;
        }
    }

    /**
     * Redraws the board into the off-screen image so the main paint is fast.
     */
    public synchronized void redrawBoard() {
        try {
            // Full redraw: clear the whole image and draw every cell from Board.grid; the phase
            // branches below then draw only what the current phase changes.
            if (!needsRedraw) {
                boardGraphics.setColor(34, 170, 227);
                boardGraphics.fillRect(0, 0, 103, 103);

                for (int i = 0; i < Board.size; i++)
                    for (int j = 0; j < Board.size; j++) {
                        // Clip to one cell minus a pixel so only one frame of the tile strip
                        // shows; Board.stepY gives the pixel offset of a row or column index.
                        boardGraphics.setClip(Board.stepY[i], Board.stepY[j], cellSize - 1, cellSize - 1);

                        // Shifting the strip left by stepX of the cell's tile value lines that
                        // tile's frame up with the clipped cell.
                        boardGraphics.drawImage(tileImage, Board.stepY[i] - Board.stepX[Board.grid[i][j]], Board.stepY[j], Graphics.TOP
                                | Graphics.LEFT);

                        // Restore the whole-image clip so later drawing is not limited to this
                        // cell.
                        boardGraphics.setClip(0, 0, 103, 103);
                    }
            }

            // Playing only: each phase redraws just the cells it animates, and paint copies the
            // same region to the screen.
            if (gameState == 1) {
                if (phase == 6 || phase == 0)  // 下落补齐
                {
                    boardGraphics.setColor(34, 170, 227);
                    // Clear the rectangle spanned by minCol..maxCol and minRow..maxRow; its size
                    // uses stepY of the cell count, so three columns give a width of stepY[3].
                    boardGraphics.setClip(Board.stepY[minCol], Board.stepY[minRow], Board.stepY[maxCol - minCol + 1], Board.stepY[maxRow - minRow
                            + 1]);
                    boardGraphics.fillRect(0, 0, 103, 103);

                    for (int i = minCol; i <= maxCol; i++)
                        for (int j = minRow; j <= maxRow; j++) {
                            // Each tile is drawn offsets[i][j] pixels above its cell, so shrinking
                            // the offsets in the run loop moves it down into place; the clip moves
                            // up with it.
                            boardGraphics.setClip(Board.stepY[i], Board.stepY[j] - Board.offsets[i][j], cellSize - 1, cellSize
                                    - 1);

                            boardGraphics.drawImage(tileImage, Board.stepY[i] - Board.stepX[Board.grid[i][j]], Board.stepY[j]
                                    - Board.offsets[i][j], Graphics.TOP | Graphics.LEFT);

                            boardGraphics.setClip(0, 0, 103, 103);
                        }
                } else if (phase == 1) {
                    int startCol;
                    int startRow;
                    // The refresh region starts one cell up and left of the cursor, clamped at 0,
                    // and ends one cell past it, covering two cells at the top or left edge and
                    // three elsewhere. Because the cursor moves one step at a time, the cell it
                    // just left is redrawn without its outline.
                    if (cursorCol == 0) {
                        startCol = 0;
                    } else {
                        startCol = cursorCol - 1;
                    }
                    if (cursorRow == 0) {
                        startRow = 0;
                    } else {
                        startRow = cursorRow - 1;
                    }

                    boardGraphics.setColor(34, 170, 227);
                    // The width stepY[cursorCol - startCol + 2] is 3 cells normally and 2 at the
                    // left edge; the height follows the same rule.
                    boardGraphics.fillRect(Board.stepY[startCol], Board.stepY[startRow],
                            Board.stepY[cursorCol - startCol + 2], Board.stepY[cursorRow - startRow + 2]);

                    for (int i = startCol; i <= cursorCol + 1; i++)
                        for (int j = startRow; j <= cursorRow + 1; j++) {
                            // At the right or bottom edge the region runs one past the board;
                            // those indices are skipped.
                            if (i >= 0 && j >= 0 && i < Board.size && j < Board.size) {
                                boardGraphics.setClip(Board.stepY[i], Board.stepY[j], cellSize - 1, cellSize - 1);

                                boardGraphics.drawImage(tileImage, Board.stepY[i] - Board.stepX[Board.grid[i][j]], Board.stepY[j],
                                        Graphics.TOP | Graphics.LEFT);

                                boardGraphics.setClip(0, 0, 103, 103);
                            }
                        }

                    boardGraphics.setColor(255, 255, 255);
                    // In phase 1 only the cursor outline is drawn, as a double white rectangle in
                    // a solid stroke (type 1).
                    drawCursor(Board.stepY[cursorCol], Board.stepY[cursorRow], cellSize,
                            cellSize, 1, boardGraphics);
                } else if (phase == 2) {
                    int startCol;
                    int startRow;
                    if (cursorCol == 0) {
                        startCol = 0;
                    } else {
                        startCol = cursorCol - 1;
                    }
                    if (cursorRow == 0) {
                        startRow = 0;
                    } else {
                        startRow = cursorRow - 1;
                    }

                    boardGraphics.setColor(34, 170, 227);
                    boardGraphics.fillRect(Board.stepY[startCol], Board.stepY[startRow],
                            Board.stepY[cursorCol - startCol + 2], Board.stepY[cursorRow - startRow + 2]);

                    for (int i = startCol; i <= cursorCol + 1; i++)
                        for (int j = startRow; j <= cursorRow + 1; j++) {
                            if (i >= 0 && j >= 0 && i < Board.size && j < Board.size) {
                                boardGraphics.setClip(Board.stepY[i], Board.stepY[j], cellSize - 1, cellSize - 1);

                                boardGraphics.drawImage(tileImage, Board.stepY[i] - Board.stepX[Board.grid[i][j]], Board.stepY[j],
                                        Graphics.TOP | Graphics.LEFT);

                                boardGraphics.setClip(0, 0, 103, 103);
                            }
                        }

                    boardGraphics.setColor(255, 255, 255);
                    // Phase 2 marks the first choice in white and the cursor in yellow; if both
                    // are the same cell, the yellow outline overwrites the white one.
                    drawCursor(Board.stepY[selectedCol], Board.stepY[selectedRow], cellSize,
                            cellSize, 1, boardGraphics);

                    boardGraphics.setColor(255, 255, 0);
                    drawCursor(Board.stepY[cursorCol], Board.stepY[cursorRow], cellSize,
                            cellSize, 1, boardGraphics);
                    boardGraphics.setColor(0, 0, 0);

                } else if (phase == 3 || phase == 4) {
                    boardGraphics.setColor(34, 170, 227);
                    // Erase both cells of the swapping pair before drawing their tiles at the
                    // animated positions.
                    boardGraphics.fillRect(Board.stepY[cursorCol], Board.stepY[cursorRow], cellSize, cellSize);
                    boardGraphics.fillRect(Board.stepY[selectedCol], Board.stepY[selectedRow], cellSize,
                            cellSize);

                    boardGraphics.setClip(0, 0, 128, 127);

                    // Direction each tile slides towards the other one
                    int k = 1;
                    // k and k2 are the signs that move the cursor tile towards the selected cell:
                    // -1 when the cursor is right of or below it, 1 when left of or above it, and
                    // 0 on the shared axis. The selected tile uses the opposite signs. For
                    // example, with the cursor at (4,2) and the selection at (3,2), k is -1 and k2
                    // is 0, so at animStep 6 the cursor tile is drawn 6 pixels left and the
                    // selected tile 6 pixels right.
                    if (cursorCol - selectedCol > 0) {
                        k = -1;
                    } else if (cursorCol - selectedCol == 0) {
                        k = 0;
                    }

                    int k2 = 1;
                    if (cursorRow - selectedRow > 0) {
                        k2 = -1;
                    } else if (cursorRow - selectedRow == 0) {
                        k2 = 0;
                    }

                    // At animStep == cellSize each tile sits exactly on the other's cell. In phase
                    // 4 the grid has already been swapped, so the same motion carries the tiles
                    // back to where they started.
                    boardGraphics.setClip(Board.stepY[cursorCol] + animStep * k, Board.stepY[cursorRow] + animStep
                            * k2, cellSize - 1, cellSize - 1);

                    boardGraphics.drawImage(tileImage, Board.stepY[cursorCol] + animStep * k
                            - Board.stepX[Board.grid[cursorCol][cursorRow]], Board.stepY[cursorRow] + animStep * k2,
                            Graphics.TOP | Graphics.LEFT);
                    boardGraphics.setClip(0, 0, 103, 103);

                    boardGraphics.setClip(Board.stepY[selectedCol] + animStep * k * -1, Board.stepY[selectedRow]
                            + animStep * k2 * -1, cellSize - 1, cellSize - 1);

                    boardGraphics.drawImage(tileImage, Board.stepY[selectedCol] + animStep * k * -1
                            - Board.stepX[Board.grid[selectedCol][selectedRow]], Board.stepY[selectedRow] + animStep * k2
                            * -1, Graphics.TOP | Graphics.LEFT);
                    boardGraphics.setClip(0, 0, 103, 103);

                } else if (phase == 5 || phase == 7) {
                    // Cleared cells hold -1 in Board.grid. They are blanked and drawn with frame
                    // 706 at animStep 0 and with frame 819 indexed by comboCount at animStep 1,
                    // the two 400 ms steps of phase 5; any other animStep only blanks them.
                    for (int i = 0; i < Board.size; i++)
                        for (int j = 0; j < Board.size; j++) {
                            if (Board.grid[i][j] == -1) {
                                boardGraphics.setColor(34, 170, 227);
                                boardGraphics.fillRect(Board.stepY[i], Board.stepY[j], cellSize, cellSize);
                                if (animStep == 0) {
                                    ImageCache.drawFrame(boardGraphics, 706, -1, Board.stepY[i],
                                            Board.stepY[j], Graphics.TOP | Graphics.LEFT);
                                }

                                if (animStep == 1) {
                                    ImageCache.drawFrame(boardGraphics, 819, comboCount, Board.stepY[i]
                                            + 4, Board.stepY[j], Graphics.TOP
                                            | Graphics.LEFT);
                                }
                            }
                        }

                }

            }
        } catch (Exception ex) {

        }

    }

    /**
     * Draws the current board image plus match details, score bars, and turn info.
     */
    public void paint(Graphics graphics) {

        // Nothing is drawn while another screen is showing, the connection is down or the loop is
        // stopped; the flags are left untouched, so the next allowed paint still does a full
        // redraw if one was requested.
        if (!mainApp.isGameShowing() || isInputBlocked()) {
            return;
        }

        try {

            // 绘制游戏界面背景图
            if (!needsRedraw) {
                // Full redraw: fill the canvas, draw the four panel frames and the whole board
                // image, then each occupied seat's avatar and marks.
                graphics.setColor(104, 107, 140);
                graphics.fillRect(0, 0, 128, 128);
                ImageCache.drawFrame(graphics, 701, -1, 4, 0, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawFrame(graphics, 702, -1, 0, 108, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawFrame(graphics, 703, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawFrame(graphics, 704, -1, 109, 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);

                // 绘制四个玩家头像
                for (int i = 0; i < 4; i++) {
                    // Seats are passed to getSlot as 1-based numbers; a null slot is an empty seat
                    // and nothing is drawn for it.
                    String playerInfo[] = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
                            i + 1);
                    if (playerInfo != null) {
                        // Player records come from playersByName, keyed by the slot's first field;
                        // element 11 selects the avatar, shifted by one for frame 11, and players
                        // without a record get avatar 1.
                        String user[] = (String[]) GameConnection.playersByName.get(playerInfo[0]);
                        if (user != null) {
                            ImageCache.drawFrame(graphics, 11, Integer.parseInt(user[11]) + 1,
                                    playerSlotPos[i][0], playerSlotPos[i][1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageCache.drawFrame(graphics, 11, 1, playerSlotPos[i][0], playerSlotPos[i][1],
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        // While this client's start request is pending, its own seat gets an extra
                        // frame 192 overlay.
                        if (startPending) {
                            // mySeat holds this client's 1-based seat number; the seat
                            // index is that value minus 1.
                            if (i == Integer.parseInt(GameConnection.mySeat) - 1) {
                                ImageCache.drawFrame(graphics, 192, 1, playerSlotPos[i][0] + 5,
                                        playerSlotPos[i][1] + 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        if (readyFlags[i]) {
                            graphics.setColor(255, 255, 255);
                            ImageCache.drawFrame(graphics, 708, -1, playerSlotPos[i][0] + 5,
                                    playerSlotPos[i][1] + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            if (scoreDirty || !needsRedraw) {

                // Erase the win-count digits by redrawing the bottom panel frame through four 10
                // by 15 windows left of each scoreSlotPos, then erase the score bars by redrawing
                // the right panel through its column; the new values are drawn on top below.
                graphics.setClip(22, 109, 10, 15);
                ImageCache.drawFrame(graphics, 702, -1, 0, 108, Graphics.TOP | Graphics.LEFT);


                graphics.setClip(50, 109, 10, 15);
                ImageCache.drawFrame(graphics, 702, -1, 0, 108, Graphics.TOP | Graphics.LEFT);


                graphics.setClip(78, 109, 10, 15);
                ImageCache.drawFrame(graphics, 702, -1, 0, 108, Graphics.TOP | Graphics.LEFT);


                graphics.setClip(106, 109, 10, 15);
                ImageCache.drawFrame(graphics, 702, -1, 0, 108, Graphics.TOP | Graphics.LEFT);



                graphics.setClip(110, 2, 16, 120);
                ImageCache.drawFrame(graphics, 704, -1, 109, 3, Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < 4; i++) {
                    String playerInfo[] = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
                            i + 1);
                    if (playerInfo != null) {

                        // Digits are laid out leftwards from scoreSlotPos: for a win count of 12,
                        // the '1' goes at x-12 and the '2' at x-6. charAt minus 48 is the digit
                        // value, and the frame index is that value plus one.
                        String t = Integer.toString(winCounts[i]);
                        if (t != null) {
                            if (!t.equals("")) {
                                for (int c = 0; c < t.length(); c++) {
                                    ImageCache.drawFrame(graphics, 819, t.charAt(c) - 48 + 1, scoreSlotPos[i][0]
                                                    - (t.length() - c) * 6, scoreSlotPos[i][1],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }

                        // Bar height scales the seat's score to the 103-pixel board height: with
                        // counts 50 and targetScore 200, h = 103*50/200 = 25, so the bar frame's
                        // top is at y 81. Integer division rounds down.
                        int h = 103 * Board.counts[i] / targetScore;

                        ImageCache.drawFrame(graphics, 709, i + 1, 113, 106 - h, Graphics.TOP | Graphics.LEFT);

                        // This client's own bar also gets marker frame 707, 4 pixels above its
                        // top.
                        if (Integer.parseInt(GameConnection.mySeat) - 1 == i) {
                            ImageCache.drawFrame(graphics, 707, -1, 109, 106 - h - 4, Graphics.TOP
                                    | Graphics.LEFT);
                        }

                    }
                }
                scoreDirty = false;
            }

            // Partial frames copy only the region that redrawBoard refreshed for the same phase;
            // the clip is offset by (5, 4), where the board image sits on the screen.
            if (gameState == 1) {
                if (phase == 6 || phase == 0) {
                    graphics.setClip(3 + 2 + Board.stepY[minCol], 3 + 1 + Board.stepY[minRow], Board.stepY[maxCol - minCol
                            + 1], Board.stepY[maxRow - minRow + 1]);
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                } else if (phase == 1) {
                    int startCol;
                    int startRow;
                    if (cursorCol == 0) {
                        startCol = 0;
                    } else {
                        startCol = cursorCol - 1;
                    }
                    if (cursorRow == 0) {
                        startRow = 0;
                    } else {
                        startRow = cursorRow - 1;
                    }

                    graphics.setClip(3 + 2 + Board.stepY[startCol], 3 + 1 + Board.stepY[startRow],
                            Board.stepY[cursorCol - startCol + 2], Board.stepY[cursorRow - startRow + 2]);
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                } else if (phase == 2) {
                    int startCol;
                    int startRow;
                    if (cursorCol == 0) {
                        startCol = 0;
                    } else {
                        startCol = cursorCol - 1;
                    }
                    if (cursorRow == 0) {
                        startRow = 0;
                    } else {
                        startRow = cursorRow - 1;
                    }

                    graphics.setClip(3 + 2 + Board.stepY[startCol], 3 + 1 + Board.stepY[startRow],
                            Board.stepY[cursorCol - startCol + 2], Board.stepY[cursorRow - startRow + 2]);
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);

                } else if (phase == 3 || phase == 4) {
                    graphics.setClip(3 + 2 + Board.stepY[cursorCol], 3 + 1 + Board.stepY[cursorRow], cellSize,
                            cellSize);
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);

                    graphics.setClip(3 + 2 + Board.stepY[selectedCol], 3 + 1 + Board.stepY[selectedRow], cellSize,
                            cellSize);
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                }

                else if (phase == 5 || phase == 7) {
                    graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                }

            } else if (gameState == -1) {
                graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                // Loading: the board plus a centred "please wait" text.
                drawCenteredText(graphics, "..请稍候..",
                        Main.imageWidth / 2, Main.imageHeight / 2);
            } else if (gameState == 3) {
                graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                drawBackdrop(graphics, Main.imageWidth, Main.imageHeight);
                // Result screen: this client's place and round score head the screen, with
                // rankings[self] indexing Main.searchCriteria for the place text; a score above
                // zero gets a leading '+'.
                int self = Integer.parseInt(GameConnection.mySeat) - 1;
                graphics.setColor(255, 0, 0);
                if (rankings[self] == 1) {
                    graphics.drawString("恭喜！赢得第" + Main.searchCriteria[rankings[self]] + "名", 64,
                            18, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString("你获得第" + Main.searchCriteria[rankings[self]] + "名", 64,
                            18, Graphics.HCENTER | Graphics.TOP);
                }

                graphics.drawString("得分:" + (roundScores[self] > 0 ? "+" : "") + roundScores[self], 64
                        , 30, Graphics.HCENTER | Graphics.TOP);

                int i = 45;
                graphics.setColor(0, 0, 255);
                int rank;
                // The other seats are listed in rank order 1 to 4, one 18-pixel row each starting
                // at y 45; this client is skipped because the header shows it. A seat whose
                // rankings value is outside 1..4 is not listed, and names longer than 4 characters
                // are cut to 4 plus "..".
                for (rank = 1; rank <= 4; rank++) {
                    for (int j = 0; j < 4; j++) {
                        if (rankings[j] == rank) {
                            if (j != self) {
                                if (GameConnection.gameState != null) {
                                    String playerInfo[] = GameConnection.gameState.getSlot(
                                            Integer.parseInt(GameConnection.tableId), j + 1);
                                    if (playerInfo != null) {
                                        String user[] = (String[]) GameConnection.playersByName.get(playerInfo[0]);
                                        if (user != null) {
                                            ImageCache.drawFrame(graphics, 11, Integer.parseInt(user[11]) + 1, nameX - 18, i,
                                                    Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            ImageCache.drawFrame(graphics, 11, 1, nameX - 18, i, Graphics.TOP | Graphics.LEFT);
                                        }

                                        if (readyFlags[j]) {
                                            ImageCache.drawFrame(graphics, 708, -1, nameX - 13, i + 10, Graphics.TOP | Graphics.LEFT);
                                        }

                                        String player = "无名";
                                        if (user != null) {
                                            player = user[1];
                                            if (player.length() > 4) {
                                                player = player.substring(0, 4) + "..";
                                            }
                                        }

                                        graphics.drawString("<" + rank + ">" + player + (roundScores[j] > 0 ? " +"
                                                        : " ") + roundScores[j], nameX, i,
                                                Graphics.TOP | Graphics.LEFT);
                                        i += 18;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (gameState == -2) {
                graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                drawCenteredText(graphics, "..等待对方开始..",
                        Main.imageWidth / 2, Main.imageHeight / 2);
            } else if (gameState == 0) {
                graphics.drawImage(boardImage, 3 + 2, 3 + 1, Graphics.TOP | Graphics.LEFT);
                drawBackdrop(graphics, Main.imageWidth, Main.imageHeight);
                int i = 10;
                for (int j = 0; j < 4; j++) {
                    if (GameConnection.gameState != null) {
                        String playerInfo[] = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
                                j + 1);
                        if (playerInfo != null) {
                            String user[] = (String[]) GameConnection.playersByName.get(playerInfo[0]);
                            graphics.setColor(0, 0, 0);
                            // Lobby list: 27 pixels per occupied seat (a name row, then points and
                            // win rate 12 pixels lower). A player whose field 7 is "5" is drawn in
                            // grey; a missing record shows "未知" with 0 points and a win rate of
                            // "0".
                            if (user != null && user[7].equals("5")) {
                                graphics.setColor(128, 128, 128);
                            }
                            if (user != null) {
                                ImageCache.drawFrame(graphics, 11, Integer.parseInt(user[11]) + 1, nameX - 18, i,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                ImageCache.drawFrame(graphics, 11, 1, nameX - 18, i, Graphics.TOP | Graphics.LEFT);
                            }

                            if (readyFlags[j]) {
                                ImageCache.drawFrame(graphics, 708, -1, nameX - 13, i + 10, Graphics.TOP | Graphics.LEFT);
                            }

                            graphics.drawString(user == null ? "未知" : user[1], nameX, i,
                                    Graphics.TOP | Graphics.LEFT);

                            String s = "0";
                            if (user != null) {
                                s = user[2];
                            }
                            i += 12;
                            graphics.drawString(s + "分", nameX, i, Graphics.TOP | Graphics.LEFT);

                            String l = "0";
                            if (user != null) {
                                l = user[5] + "%";
                            }
                            graphics.drawString("胜率:" + l, winRateX, i, Graphics.TOP | Graphics.LEFT);
                            i += 15;
                        }
                    }
                }
            }

            // Restore clip after per-region clipping so following text or controls render fully.
            graphics.setClip(0, 0, Main.imageWidth, Main.imageHeight);
            // Frame 210 is shown in the bottom-left corner while GameConnection.pendingEvents is
            // not empty.
            if (GameConnection.pendingEvents.size() > 0) {
                ImageCache.drawFrame(graphics, 210, -1, 3, Main.imageHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Draw scrolling message
            mainApp.paintScroll(offsetX, offsetY, graphics);

            // Later paints are partial until something sets needsRedraw back to false; an
            // exception above skips this step, so the next paint is full again.
            if (!needsRedraw) {
                needsRedraw = true;
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Draws a two-pixel outline as two nested rectangles inside a w by h cell; type 0 uses a
     * dotted stroke and other values a solid one, and the stroke is always reset to solid
     * afterwards. The colour comes from the caller.
     */
    private void drawCursor(int x, int y, int w, int h, int type, Graphics g) {
        if (type == 0) {
            g.setStrokeStyle(Graphics.DOTTED);
        }

        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);

        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Handles key press input mapped to gameplay actions.
     */
    protected void keyPressed(int keyCode) {

        // '#' and '*' work in every stage, including stage 6, where the board keys below are
        // ignored.
        if (keyCode == KEY_POUND) {
            mainApp.showNextMessage();
        }

        if (keyCode == KEY_STAR) {
            mainApp.showGameMenu();
        }

        if (GameConnection.gameStage == 6) {
            return;
        }

        switch (getGameAction(keyCode)) {
            case UP: // 1
                // The cursor moves only while choosing (phase 1 or 2) and stops at the board
                // edges.
                if (phase != 1 && phase != 2) {
                    break;
                }

                if (!(cursorRow > 0)) {
                } else {
                    cursorRow--;
                }
                break;
            case LEFT: // 2
                if (phase != 1 && phase != 2) {
                    break;
                }

                if (!(cursorCol > 0)) {
                } else {
                    cursorCol--;
                }
                break;
            case RIGHT: // 5
                if (phase != 1 && phase != 2) {
                    break;
                }

                if (!(cursorCol < Board.size - 1)) {
                } else {
                    cursorCol++;
                }
                break;
            case DOWN: // 6
                if (phase != 1 && phase != 2) {
                    break;
                }

                if (!(cursorRow < Board.size - 1)) {
                } else {
                    cursorRow++;
                }
                break;
            case FIRE: // 8

                // Phase 1 records the first cell and waits for a second. In phase 2, choosing the
                // same cell cancels, an orthogonal neighbour starts the swap animation (phase 3,
                // animStep 0), and any other cell is ignored, leaving the first choice in place.
                // For example, with (3,2) selected, (3,3) or (4,2) swaps and (4,3) does nothing.
                if (phase == 1) {
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    phase = 2;
                } else if (phase == 2) {
                    // 若第二次选择与第一次相同 取消选择
                    if (cursorCol == selectedCol && cursorRow == selectedRow) {
                        phase = 1;
                    } else if ((cursorCol == selectedCol && Math.abs(cursorRow - selectedRow) == 1)
                            || (cursorRow == selectedRow && Math.abs(cursorCol - selectedCol) == 1)) {
                        animStep = 0;
                        // 若选中有效可交换位置
                        phase = 3;
                    }
                }
                break;

        }

        // Redraw synchronously so the cursor change shows before the next key; the run loop also
        // redraws phases 1 and 2 every 500 ms.
        redrawBoard();
        repaint();
        serviceRepaints();
    }

    /**
     * Called when a key is released.
     */
    protected void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            default:
                return;
        }
    }

    /**
     * Called when a key is repeated (held down).
     */
    protected void keyRepeated(int keyCode) {
        // Repeat events only redraw; cursor movement happens only in keyPressed.
        if (this.hasRepeatEvents()) {
            handleGameAction(getGameAction(keyCode));
        }
    }


    public GameScreen() {

        // Softkey commands
        backCommand = new Command("返回", Command.BACK, 2);
        selectCommand = new Command("选定", Command.SCREEN, 1);

        // Periodic tick
        timer = new Timer();
        // Ticks every second after a one-second delay; the same Timer also runs posted actions, so
        // it must exist before postAction is called.
        GameTask t = new GameTask(this, GameTask.TICK_EVENT, null, null);
        timer.scheduleAtFixedRate(t, 1000, 1000);

        exitCommand = new Command("退出", Command.SCREEN, 3);
        startCommand = new Command("开始", Command.SCREEN, 1);

        playerStatusCommand = new Command("玩家情况", Command.SCREEN, 7);
        chatCommand = new Command("聊天", Command.SCREEN, 8);
    }

    /**
     * Removing all four commands first lets stage 6 drop the start command and keeps the add order
     * the same on every call; fillGameMenu always receives all five commands.
     */
    public void updateCommands() {
        removeCommand(exitCommand);
        removeCommand(startCommand);
        removeCommand(playerStatusCommand);
        removeCommand(chatCommand);
        if (GameConnection.gameStage == 6) {
            addCommand(exitCommand);
            addCommand(playerStatusCommand);
            addCommand(chatCommand);
        } else {
            addCommand(startCommand);
            addCommand(exitCommand);
            addCommand(playerStatusCommand);
            addCommand(chatCommand);
        }
        fillGameMenu(startCommand, exitCommand, playerStatusCommand, chatCommand, backCommand);
    }

    /**
     * Notice callback; ignored by this screen.
     */
    public void onNotice(String noticeText, boolean self) {
    }

    /**
     * Handles soft-key and menu commands for this screen.
     */
    public void commandAction(Command c, Displayable s) {

        // Exit is ignored while loading or waiting. When no match is in progress, or in stage 6,
        // it shows a leaving message, posts action 103 to leave the game and stops the loop;
        // otherwise it asks for confirmation through a countdown dialog keyed "leavegame", whose
        // text warns of a double score penalty.
        if (c == exitCommand && !isWaiting()) {

            if (isGameOver() || GameConnection.gameStage == 6) {
                Main.loadingScreen.showMessage("..正在退出游戏..");
                postAction(103, null);
                stopLoop();
            } else {
                mainApp.showCountdownDialog("确认",
                        "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否", "leavegame", false,
                        10);
            }
        }

        if (c == startCommand) {

            // startPending is set before the request goes out. Action 105 then sends the start
            // request and switches to the waiting state.
            if (canStartGame()) {
                startPending = true;
                postAction(105, null);
            }
        }

        // Main.chatMode is set before showing the table-user list (0) or the friend-group list
        // (1).
        if (c == playerStatusCommand) {
            Main.chatMode = 0;
            mainApp.showTableUsers();
        }

        if (c == chatCommand) {
            Main.chatMode = 1;
            mainApp.fillGroupList();
            mainApp.showFriendsGroup();
        }

        if (c == backCommand) {
            mainApp.handleBack();
        }

    }

    /**
     * Sets the main screen reference.
     */
    public void setMainApp(Main app) {
        GameScreen.mainApp = app;
        needsRedraw = false;
    }

    /**
     * Redraws after a repeated key unless the game stage is 6.
     */
    public void handleGameAction(int keyCode) {

        if (GameConnection.gameStage == 6) {
            return;
        }

        switch (keyCode) {

        }
        redrawBoard();
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the scores and deals a new board.
     */
    public void resetBoard() {
        // Zero all four seats' scores before dealing; phase 0 then makes the run loop animate the
        // deal-in once gameState is 1.
        Board.counts[0] = 0;
        Board.counts[1] = 0;
        Board.counts[2] = 0;
        Board.counts[3] = 0;

        board.initBoard();

        phase = 0;
    }

    /**
     * Starts the game loop thread if it is not running.
     */
    public void startLoop() {
        // Guarded by running, so a call while the loop is live does not start a second thread.
        if (running == false) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Requests the gameplay loop thread to stop on the next cycle.
     */
    public void stopLoop() {
        running = false;
    }

    /**
     * Enters the loading state and requests the initial game data.
     */
    public void resetGameData() {
        // Paint shows the wait text while gameState stays -1.
        gameState = -1;
        GameConnection.dispatchCommand("gameinidata", null, null);
    }

    /**
     * Schedules an action to run on a timer thread.
     */
    public void postAction(int action, Hashtable params) {
        // Each action runs once, on the tick's Timer thread, after 1 ms, so network work stays off
        // the event thread. onTask serializes the actions on messageLock.
        timer.schedule(new GameTask(this, GameTask.ACTION, "" + action, params), 1);
    }

    /**
     * True when disconnected or the game loop is stopped.
     */
    public boolean isInputBlocked() {
        return !GameConnection.connected || !running;
    }

    /**
     * Handles timer ticks and posted actions.
     */
    public void onTask(int type, String message, Hashtable params) {
        if (type == GameTask.TICK_EVENT) {
            if (gameState == 1) {
            }
        } else if (type == GameTask.ACTION) {
            // Action codes: 50 sends the score in params "s" (only while playing), 101 requests
            // the start, 102 calls sendReady and requests end data, 103 leaves the game, 104
            // requests end data, and 105 enters the waiting state, which posts 101 as a further
            // action; other codes do nothing.
            int action = Integer.parseInt(message);

            synchronized (messageLock) {

                if (action == 50) {
                    if (gameState == 1) {
                        sendScore(Integer.parseInt((String) params.get("s")));
                    }
                } else if (action == 101) {
                    GameConnection.sendStartGame();
                } else if (action == 102) {
                    GameConnection.sendReady();
                    GameConnection.dispatchCommand("gameenddata", null, null);
                } else if (action == 103) {
                    GameConnection.leaveGame(true);
                } else if (action == 104) {
                    GameConnection.dispatchCommand("gameenddata", null, null);
                } else if (action == 105) {
                    enterWaitingState();
                }
            }
        }
    }

    /**
     * Main gameplay loop thread measuring frame timing and driving board lifecycle.
     */
    public void run() {
        // keep the loop running while connected
        while (GameConnection.running && !stopped && running) {
            // Start time for the 50 ms minimum cycle enforced at the end of the loop.
            long start = System.currentTimeMillis();

            try {

                // Board phases advance only while playing and outside stage 6; otherwise the loop
                // idles with a repaint every second.
                if (gameState == 1 && GameConnection.gameStage != 6) // 游戏开始
                {
                    // Falling: each column's tiles drop by Board.fallCounts[i] pixels per cycle
                    // and stop at 0. A cell still above 0 when checked keeps done false, so one
                    // more cycle runs after the last tile lands before phase 7 checks for new
                    // matches.
                    if (phase == 6) // 下落补齐
                    {
                        boolean done = true;
                        for (int j = minRow; j <= maxRow; j++) {
                            for (int i = minCol; i <= maxCol; i++) {
                                if (Board.offsets[i][j] > 0) {
                                    Board.offsets[i][j] -= Board.fallCounts[i];

                                    if (Board.offsets[i][j] < 0) {
                                        Board.offsets[i][j] = 0;
                                    }
                                    done = false;
                                }
                            }
                        }

                        redrawBoard();
                        repaint();
                        serviceRepaints();

                        // if no blocks still falling do next loop
                        if (done) {
                            phase = 7; // 消除
                        }
                    } else if (phase == 0) // 游戏刚开始 //发牌
                    {
                        boolean done = true;
                        for (int j = minRow; j <= maxRow; j++) {
                            for (int i = minCol; i <= maxCol; i++) {
                                // Deal-in lowers every positive offset by a full cellSize per
                                // cycle without clamping, so an offset of 39 reaches 0 after three
                                // cycles; once no offset is positive, play starts (phase 1).
                                if (Board.offsets[i][j] > 0) {
                                    // Deal-in drops every tile one cell per cycle.
                                    Board.offsets[i][j] -= cellSize;
                                    done = false;
                                }
                            }
                        }

                        redrawBoard();
                        repaint();
                        serviceRepaints();

                        // if no blocks still falling do next loop
                        if (done) {
                            phase = 1; // 玩家可以开始操作
                        }
                    } else if (phase == 1 || phase == 2) // 选择中
                    {
                        // Choosing: comboCount is reset here so a new move starts at 1, and the
                        // board is redrawn twice a second; key presses redraw on their own in
                        // between.
                        comboCount = 1;
                        redrawBoard();
                        repaint();
                        serviceRepaints();
                        Thread.sleep(500);
                    } else if (phase == 3) // 交换中
                    {
                        // Swap slide: animStep goes 2, 4, ... 12, then clamps to 13 (cellSize),
                        // taking seven cycles; the grid swap happens on the cycle after that.
                        if (animStep < cellSize) {
                            animStep += 2;
                            if (animStep > cellSize) {
                                animStep = cellSize;
                            }
                        } else {
                            // Swap the grid values first, so runLength tests the board as it would
                            // be after the move; the swap stands only if either moved tile now has
                            // a run of 3 or more, otherwise phase 4 slides it back.
                            board.swap(cursorCol, cursorRow, selectedCol, selectedRow);

                            // 交换
                            // 判断是否能消除
                            if (board.runLength(cursorCol, cursorRow, Board.grid[cursorCol][cursorRow]) < 3 && board.runLength(selectedCol, selectedRow,
                                    Board.grid[selectedCol][selectedRow]) < 3) {
                                // 不能消除 则返回交换
                                phase = 4; // 返回
                                animStep = 0;
                            } else {
                                // clearAt adds to Board.counts for this client's seat, so the
                                // difference is the gain from both clears combined. Bonus: a gain
                                // of 5 is doubled (+5), 6 is tripled (+12), and above 6 it is
                                // quadrupled, so 7 becomes 28; below 5 there is no bonus.
                                int id = Integer.parseInt(GameConnection.mySeat) - 1;
                                int init = Board.counts[id];
                                board.clearAt(cursorCol, cursorRow);
                                board.clearAt(selectedCol, selectedRow);
                                int gained = Board.counts[id] - init;
                                if (gained == 5) {
                                    Board.counts[id] += gained;
                                } else if (gained == 6) {
                                    Board.counts[id] += gained * 2;
                                } else if (gained > 6) {
                                    Board.counts[id] += gained * 3;
                                }
                                scoreDirty = true;

                                comboCount++;

                                // 擦除 开始下落
                                phase = 5;
                                animStep = 0;
                            }
                        }
                        redrawBoard();
                        repaint();
                        serviceRepaints();
                    } else if (phase == 4) // 返回
                    {
                        // 让方块移动 到原始位置
                        if (animStep < cellSize) {
                            animStep += 2;
                            if (animStep > cellSize) {
                                animStep = cellSize;
                            }
                        } else {
                            // The grid was swapped at the end of phase 3, so swapping again
                            // restores the original tiles once the back-slide ends.
                            board.swap(cursorCol, cursorRow, selectedCol, selectedRow);
                            phase = 1;
                            animStep = 0;
                        }
                        redrawBoard();
                        repaint();
                        serviceRepaints();

                    } else if (phase == 5) // 消除
                    {
                        // Clear flash: animStep 0 and 1 each draw a frame and pause 400 ms; at 2
                        // the emptied cells are refilled and phase 6 animates them falling.
                        if (animStep > 1) {
                            // refill cleared cells
                            board.refill();
                            phase = 6;
                        } else {
                            redrawBoard();
                            repaint();
                            serviceRepaints();
                            Thread.sleep(400);
                            animStep++;
                        }
                    } else if (phase == 7) {

                        // Find matches
                        int[] firstMatch = board.findMatch();

                        // A null result makes the loop call initBoard repeatedly until findMatch
                        // returns non-null, so the play continues on a board where findMatch finds
                        // something.
                        if (firstMatch == null) {
                            // No match. Rebuild the board
                            while (firstMatch == null) {
                                board.initBoard();
                                firstMatch = board.findMatch();
                                phase = 0;
                            }
                        }

                        // Full redraw, so a rebuilt or refilled board is shown whole before the
                        // marked cells are cleared.
                        needsRedraw = false;
                        redrawBoard();
                        repaint();
                        serviceRepaints();
                        Thread.sleep(100);

                        // The gain is measured as in phase 3: clearMarked raises this seat's count
                        // and the same 5, 6, above-6 bonus applies, so a cascade keeps cycling
                        // through phases 5, 6 and 7, with comboCount growing each round.
                        int id = Integer.parseInt(GameConnection.mySeat) - 1;
                        int init = Board.counts[id];

                        if (board.clearMarked()) {
                            comboCount++;
                            phase = 5;
                            animStep = 0;
                            int gained = Board.counts[id] - init;
                            if (gained == 5) {
                                Board.counts[id] += gained;
                            } else if (gained == 6) {
                                Board.counts[id] += gained * 2;
                            } else if (gained > 6) {
                                Board.counts[id] += gained * 3;
                            }
                            scoreDirty = true;
                            repaint();
                            serviceRepaints();
                        }
                        else {

                            // No more clears: the cascade ends, and phase 0 runs the deal-in step
                            // again, which moves on to choosing as soon as no offset in range is
                            // above 0. The new total goes to the server through action 50 when
                            // above 0, and exceeding targetScore posts action 102; with 200, a
                            // total of 201 triggers it and 200 does not.
                            phase = 0;

                            if (Board.counts[id] > 0) {
                                Hashtable data = new Hashtable();
                                data.put("s", "" + Board.counts[id]);
                                postAction(50, data);
                            }

                            if (Board.counts[id] > targetScore) {
                                postAction(102, null);
                            }
                        }
                    }
                } else {
                    // Idle branch: repaint once a second, so flag changes made by other threads
                    // (needsRedraw, scoreDirty, readyFlags) reach the screen.
                    repaint();
                    serviceRepaints();

                    System.gc();

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                }

                System.gc();

                // Keep the loop at a minimum cycle time
                long diff = System.currentTimeMillis() - start;
                // A cycle that took 30 ms sleeps 20 more; one that took 50 ms or longer, such as
                // the 500 ms choosing sleep, goes straight on.
                if (50 - diff > 0) {
                    Thread.sleep(50 - diff);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sends the score update to the server for the current game.
     */
    public void sendScore(int score) {

        if (!GameConnection.connected) {
            return;
        }

        // Message 2002 with n as the score and p as this client's 1-based seat; the 2002 messages
        // handled in onServerMessage carry the same fields back. Nothing is sent while
        // disconnected.
        GameConnection.sendWithTimeout("2002?n=" + score + "&p=" + GameConnection.mySeat + "\n");

    }

    /**
     * Processes server-pushed game events for this screen.
     */
    public void onServerMessage(int id, String m) {

        if (isInputBlocked()) {
            return;
        }

        switch (id) {

            case 2002: {

                // 重新给分数
                String n1 = MessageParser.getParam(m, "n");
                // p is the 1-based seat whose score is replaced with n, including this client's
                // own seat.
                String u2 = MessageParser.getParam(m, "p");
                if (n1 != null && u2 != null) {
                    Board.counts[Integer.parseInt(u2) - 1] = Integer.parseInt(n1);
                    scoreDirty = true;
                }

                repaint();
                serviceRepaints();

            }
            break;
            case 2006: {
                // Result message: ready marks are cleared, then each record's w and s go to
                // rankings and roundScores in record order, record 0 being seat 1. Each seat with
                // w equal to 1 gains a win; the screen then switches to results and action 104
                // requests end data.
                for (int i = 0; i < 4; i++) {
                    readyFlags[i] = false;
                }


                Vector serials2 = MessageParser.parseRecords(m, new String[]{
                        "w", "s"
                });
                for (int i = 0; i < serials2.size(); i++) {
                    String player[] = (String[]) serials2.elementAt(i);
                    if (player != null) {
                        rankings[i] = Integer.parseInt(player[0]);
                        roundScores[i] = Integer.parseInt(player[1]);
                        if (rankings[i] == 1) {
                            winCounts[i]++;
                        }
                    }
                }
                scoreDirty = true;

                gameState = 3;
                postAction(104, null);
                repaint();
                serviceRepaints();
            }
            break;
            case 2010: {
                // State sync: a missing or empty s counts as lobby (0) and is applied only outside
                // play. w1..w4 replace the win counts and must all be present numbers, since
                // Integer.parseInt throws on null.
                String state = MessageParser.getParam(m, "s");
                if (state == null || state.equals("")) {
                    state = "0";
                }
                applyState(state);
                winCounts[0] = Integer.parseInt(MessageParser.getParam(m, "w1"));
                winCounts[1] = Integer.parseInt(MessageParser.getParam(m, "w2"));
                winCounts[2] = Integer.parseInt(MessageParser.getParam(m, "w3"));
                winCounts[3] = Integer.parseInt(MessageParser.getParam(m, "w4"));
                scoreDirty = true;
            }
            break;
            case 2021: {
                // Ready notice: seat p gets its mark, and if p is this client's seat the pending
                // start ends. requestRedraw only clears needsRedraw, so the mark appears on the
                // next repaint, such as the idle loop's once-a-second repaint.
                String seat = MessageParser.getParam(m, "p");
                if (seat != null && !seat.equals("")) {
                    int seatNumber = Integer.parseInt(seat);
                    readyFlags[seatNumber - 1] = true;
                    if (seatNumber == Integer.parseInt(GameConnection.mySeat)) {
                        startPending = false;
                    }
                }
                requestRedraw();
            }
            break;
            default:
                break;
        }

    }

    /**
     * Flags that the game canvas should redraw itself.
     */
    public void requestRedraw() {
        needsRedraw = false;
    }

    /**
     * 为本游戏做准备工作
     */
    public void beginGame() {
        // exitRequested stays set until onResume, so until then the start command is refused and
        // exit needs no confirmation.
        exitRequested = true;
        resetBoard();
        resetGameData();
    }

    /**
     * Clears the exit flag and forces a full redraw.
     */
    public void onResume(int type) {
        needsRedraw = false;
        exitRequested = false;

        repaint();
    }

    /**
     * True while loading or waiting for other players.
     */
    public boolean isWaiting() {
        return gameState == -1 || gameState == -2;
    }

    /**
     * Checks whether the current screen data allows the game to start.
     */
    public boolean canStartGame() {
        return (gameState == 0 || gameState == 3) && !exitRequested;
    }

    /**
     * @return 游戏是否已经结束
     */
    public boolean isGameOver() {
        // Anything but loading (-1) or playing (1) counts as over, as does an exit already
        // requested; the exit command uses this to skip the confirmation.
        return gameState == 0 || gameState == 3 || gameState == -2 || exitRequested;
    }

    /**
     * Requests the game start and waits for the other players.
     */
    public void enterWaitingState() {

        // The start request is posted first, then the screen switches to waiting (-2) with a full
        // redraw; the request itself runs later on the Timer thread.
        postAction(101, null);

        gameState = -2;

        needsRedraw = false;

        redrawBoard();
        repaint();
    }

    /**
     * Releases the cached images.
     */
    public void releaseImages() {
        // With the drawing target null, a later redrawBoard call fails at its first draw and its
        // catch ends it, so nothing is drawn until loadImages runs again.
        tileImage = null;
        boardGraphics = null;
        boardImage = null;

        System.gc();
    }

    /**
     * Loads the tile image and allocates the off-screen board buffer.
     */
    public void loadImages() {
        try {
            // Each image is created only when missing, so repeated calls keep the existing
            // buffers; if creation fails the image stays null and the redraw that follows is
            // skipped through redrawBoard's catch.
            if (tileImage == null) {
                tileImage = Image.createImage("/705.png");
            }

            if (boardImage == null) {
                boardImage = Image.createImage(103, 103);
                boardGraphics = boardImage.getGraphics();
            }

        } catch (Exception ex) {

        }
        needsRedraw = false;
        redrawBoard();
    }


    /**
     * Resets the board and requests fresh game data.
     */
    public void restartGame() {
        // Clears a pending start, deals a new board, returns to loading and repaints everything at
        // once.
        startPending = false;
        resetBoard();
        resetGameData();
        needsRedraw = false;
        redrawBoard();
        repaint();
        serviceRepaints();
    }

    /**
     * Starts play unless already loading or playing.
     */
    public void beginMatch() {
        // Ignored while loading or playing; from waiting, lobby or results it deals a new board,
        // clears the ready marks and sets gameState to 1, which lets the run loop animate the
        // deal-in.
        if (gameState == -1 || gameState == 1 || gameState == 2) {
            return;
        }

        resetBoard();
        for (int i = 0; i < 4; i++) {
            readyFlags[i] = false;
        }

        // The board image is redrawn in full before gameState turns 1, so the first playing frame
        // copies a complete image.
        needsRedraw = false;
        redrawBoard();

        gameState = 1;

        needsRedraw = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Stops the game loop for good.
     */
    public void stop() {
        stopped = true;
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        // Returning to this screen forces a full redraw, since another screen may have covered the
        // canvas.
        requestRedraw();
        repaint();
        serviceRepaints();
    }

}
