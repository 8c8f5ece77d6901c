/*
 * A four-seat match-three game screen: the player moves a cursor, picks a cell and swaps it with
 * an orthogonal neighbour, and runs of three or more clear and score for the player's seat. A
 * background thread in run steps through the phase values 0 to 7, which cover drop-in, choosing,
 * swap, swap-back, clear flash, fall and chain check. Each step redraws into the 136x136
 * off-screen boardImage with renderBoard, and paint copies only the changed region to the screen
 * at offset (7,7). Server messages reach onServerMessage, which updates the shared static arrays
 * and state. Outgoing actions go through postAction to the Timer thread and onTask. loadImages
 * must run before renderBoard can draw, because bufferGraphics stays null until then and the
 * resulting exception is swallowed.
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

public class BattleCanvas
            extends BaseCanvas implements Runnable, GameListener {
	/**
	 * Set by beginGame and cleared by onResume; while true, canStartGame is false and isGameOver
	 * is true.
	 */
	public static boolean quitting = false;
	public static boolean started = false;
	/**
	 * Despite the name, false means a full repaint is due: renderBoard then redraws every cell,
	 * and paint redraws the frame and seat panels and sets this back to true when it finishes.
	 */
	public static boolean redrawNeeded = false;
	/**
	 * Makes paint redraw the win digits and the score bars; paint clears it after doing so.
	 */
	public static boolean scoreChanged = false;
	/**
	 * Per-seat finishing place from a 2006 message, indexed by seat minus one; 1 is the winner and
	 * earns a win in winCounts.
	 */
	public static final int[] ranks = {0, 0, 0, 0};
	public static final int[] roundScores = {0, 0, 0, 0};
	public static final int[] winCounts = {0, 0, 0, 0};
	/**
	 * Set per seat by a 2021 message, cleared for all seats by 2006 and beginMatch; paint shows
	 * sprite 708 under a ready seat.
	 */
	public static final boolean[] readyFlags = {false, false, false, false};
	public static Main mainApp;
	public static Command exitCommand;
	public static Command startCommand;
	public static Command playerInfoCommand;
	public static Command chatCommand;
	public static Command backCommand;
	public static Command okCommand;
	private static boolean stopped = false;
	public static final Object drawLock = new Object();
	/**
	 * Serialises the action commands that onTask runs on the Timer thread.
	 */
	public static final Object stateLock = new Object();
	/**
	 * Screen state: -1 and -2 show centred waiting texts, 0 the lobby player list, 1 live play,
	 * and 3 the round results.
	 */
	public static int state = -1;
	/**
	 * Both the game loop condition and isInputBlocked read this; paint and onServerMessage do
	 * nothing while it is false.
	 */
	public static boolean threadRunning = false;
	/**
	 * Width and height of the drawn area, used for the background fill, the centred texts and the
	 * final clip reset.
	 */
	public int panelX = 162;
	public int panelY = 180;
	/**
	 * Top-left of each seat's avatar frame in the bottom panel, indexed by seat minus one.
	 */
	public static final int[][] namePositions = {{4, 150}, {41, 150}, {78, 150}, {115, 150}};
	/**
	 * Right edge for each seat's win-count digits; paint places each digit 6 px further left per
	 * remaining character.
	 */
	public static final int[][] scorePositions = {{40, 155}, {77, 155}, {114, 155}, {151, 155}};
	public int textX = 30;
	public int winRateX = 98;
	public static final Board board = new Board();
	public static int phase = 1;
	/**
	 * Pixel slide of the two swapped pieces in phases 3 and 4, and the flash frame index (0, 1,
	 * then 2 to finish) in phase 5.
	 */
	public static int animOffset;
	public static int cursorX = Board.size / 2;
	public static int cursorY = Board.size / 2;
	public static int selectedX;
	public static int selectedY;
	/**
	 * Scale of the side score bars and the threshold that the own score must exceed for action 102
	 * to be posted.
	 */
	public static int winScore = 200;
	public static Timer timer;
	public static byte gridSize = 8;
	/**
	 * Pixel pitch of a cell; pieces are clipped to cellSize - 1 so a 1 px line of background shows
	 * between cells.
	 */
	public static byte cellSize = 17;
	/**
	 * Off-screen board buffer of 136x136 pixels; paint always draws it at (7,7), so every screen
	 * clip in paint adds 7 to the board coordinates.
	 */
	public static Image boardImage;
	public static Graphics bufferGraphics;
	public static Image pieceImage;
	/**
	 * Chain counter and the digit frame drawn on cleared cells; phase 3 and phase 7 increment it
	 * once per clear.
	 */
	public static byte comboCount = 1;
	/**
	 * Set when the local player presses start and cleared when the server reports this seat ready
	 * or on restartGame; while set, sprite 192 marks the own seat.
	 */
	public static boolean startPending = false;
	public static final byte[] buffer = new byte[10];

	public void onIdle(int value) {
	}

	/**
	 * Applies a server-sent state only from -1, -2, 3 or 0, so a match in progress (state 1) is
	 * never overwritten; a non-numeric value throws from parseInt.
	 */
	public void applyState(String value) {
		if ((state == -1) || (state == -2) || (state == 3) || (state == 0)) {
			state = Integer.parseInt(value);
			redrawNeeded = false;
			renderBoard();
			repaint();
		}
	}

	public void handleSelection() {
		if ((state == -1) || (state == -2) || (state == 3)) {
			state = 0;
		}
	}

	/**
	 * Without a full-redraw request only the phase-specific branch runs, and that only in state 1,
	 * so outside play the buffer changes only on full redraws. Any exception, such as a null
	 * buffer before loadImages, leaves the buffer partly drawn.
	 */
	public synchronized void renderBoard() {
		try {
			if (!redrawNeeded) {
				bufferGraphics.setColor(34, 170, 227);
				bufferGraphics.fillRect(0, 0, 136, 136);
				for (int i = 0; i < Board.size; i++) {
					for (int j = 0; j < Board.size; j++) {
						// pieceImage is a horizontal strip; clipping to one cell and shifting the
						// strip left by pieceOffsets of the cell's kind exposes only that kind's
						// frame.
						bufferGraphics.setClip(Board.cellPixels[i], Board.cellPixels[j], cellSize - 1,
																	cellSize - 1);
						bufferGraphics.drawImage(pieceImage,
																		 Board.cellPixels[i] - Board.pieceOffsets[Board.grid[i][j]],
																		 Board.cellPixels[j], Graphics.TOP | Graphics.LEFT);
						bufferGraphics.setClip(0, 0, 136, 136);
					}
				}
			}
			if (state == 1) {
				if ((phase == 6) || (phase == 0)) {
					bufferGraphics.setColor(34, 170, 227);
					// Phases 6 and 0 repaint the GameScreen column and row range, drawing each
					// cell raised by its Board.offsets value so pieces appear to fall into place.
					bufferGraphics.setClip(Board.cellPixels[GameScreen.minCol], Board.cellPixels[GameScreen.minRow],
																 Board.cellPixels[(GameScreen.maxCol - GameScreen.minCol + 1)],
																 Board.cellPixels[(GameScreen.maxRow - GameScreen.minRow + 1)]);
					bufferGraphics.fillRect(0, 0, 136, 136);
					for (int i = GameScreen.minCol; i <= GameScreen.maxCol; i++) {
						for (int j = GameScreen.minRow; j <= GameScreen.maxRow; j++) {
							bufferGraphics.setClip(Board.cellPixels[i],
																		 Board.cellPixels[j] - Board.offsets[i][j],
																		 cellSize - 1, cellSize - 1);
							bufferGraphics.drawImage(pieceImage,
																			 Board.cellPixels[i] - Board.pieceOffsets[Board.grid[i][j]],
																			 Board.cellPixels[j] - Board.offsets[i][j], Graphics.TOP | Graphics.LEFT);
							bufferGraphics.setClip(0, 0, 136, 136);
						}
					}
				} else if (phase == 1) {
					// In phase 1 the cursor has moved at most one cell, so a block reaching one
					// cell back and one cell on is redrawn to erase the old highlight. At cursorX
					// 0 startX stays 0, and cells beyond the last column are skipped in the loop.
					int startX = cursorX == 0 ? 0 : cursorX - 1;
					int startY = cursorY == 0 ? 0 : cursorY - 1;
					bufferGraphics.setColor(34, 170, 227);
					bufferGraphics.fillRect(Board.cellPixels[startX], Board.cellPixels[startY],
																Board.cellPixels[(cursorX - startX + 2)],
																Board.cellPixels[(cursorY - startY + 2)]);
					for (int k = startX; k <= cursorX + 1; k++) {
						for (int m = startY; m <= cursorY + 1; m++) {
							if ((k < 0) || (m < 0) || (k >= Board.size) || (m >= Board.size)) {
								continue;
							}
							bufferGraphics.setClip(Board.cellPixels[k],
																		 Board.cellPixels[m], cellSize - 1, cellSize - 1);
							bufferGraphics.drawImage(pieceImage,
																			 Board.cellPixels[k] - Board.pieceOffsets[Board.grid[k][m]],
																			 Board.cellPixels[m], Graphics.TOP | Graphics.LEFT);
							bufferGraphics.setClip(0, 0, 136, 136);
						}
					}
					// The cursor gets a white two-pixel border; drawBorder uses a solid line
					// because style 1 is passed.
					bufferGraphics.setColor(255, 255, 255);
					drawBorder(Board.cellPixels[cursorX],
										 Board.cellPixels[cursorY], cellSize, cellSize, 1, bufferGraphics);
				} else if (phase == 2) {
					int startX = cursorX == 0 ? 0 : cursorX - 1;
					int startY = cursorY == 0 ? 0 : cursorY - 1;
					bufferGraphics.setColor(34, 170, 227);
					bufferGraphics.fillRect(Board.cellPixels[startX], Board.cellPixels[startY],
																Board.cellPixels[(cursorX - startX + 2)],
																Board.cellPixels[(cursorY - startY + 2)]);
					for (int k = startX; k <= cursorX + 1; k++) {
						for (int m = startY; m <= cursorY + 1; m++) {
							if ((k < 0) || (m < 0) || (k >= Board.size) || (m >= Board.size)) {
								continue;
							}
							bufferGraphics.setClip(Board.cellPixels[k],
																		 Board.cellPixels[m], cellSize - 1, cellSize - 1);
							bufferGraphics.drawImage(pieceImage,
																			 Board.cellPixels[k] - Board.pieceOffsets[Board.grid[k][m]],
																			 Board.cellPixels[m], Graphics.TOP | Graphics.LEFT);
							bufferGraphics.setClip(0, 0, 136, 136);
						}
					}
					// In phase 2 the first pick keeps a white border and the moving cursor a
					// yellow one.
					bufferGraphics.setColor(255, 255, 255);
					drawBorder(Board.cellPixels[selectedX],
										 Board.cellPixels[selectedY], cellSize, cellSize, 1, bufferGraphics);
					bufferGraphics.setColor(255, 255, 0);
					drawBorder(Board.cellPixels[cursorX],
										 Board.cellPixels[cursorY], cellSize, cellSize, 1, bufferGraphics);
					bufferGraphics.setColor(0, 0, 0);
				} else if ((phase == 3) || (phase == 4)) {
					// Both swap cells are blanked, then each piece is drawn moved animOffset
					// pixels toward the other. For example, with cursor (4,3) and selection (3,3),
					// dx is -1 and dy 0; at animOffset 10 the cursor piece sits 10 px left and the
					// selected piece 10 px right.
					bufferGraphics.setColor(34, 170, 227);
					bufferGraphics.fillRect(Board.cellPixels[cursorX],
																	Board.cellPixels[cursorY], cellSize, cellSize);
					bufferGraphics.fillRect(Board.cellPixels[selectedX],
																	Board.cellPixels[selectedY], cellSize, cellSize);
					bufferGraphics.setClip(0, 0, 162, 180);
					// direction in which the cursor piece slides towards the selected one
					int dx = 1;
					if (cursorX - selectedX > 0) {
						dx = -1;
					} else if (cursorX - selectedX == 0) {
						dx = 0;
					}
					int dy = 1;
					if (cursorY - selectedY > 0) {
						dy = -1;
					} else if (cursorY - selectedY == 0) {
						dy = 0;
					}
					bufferGraphics.setClip(
																 Board.cellPixels[cursorX] + animOffset * dx,
																 Board.cellPixels[cursorY] + animOffset * dy, cellSize - 1,
																 cellSize - 1);
					bufferGraphics.drawImage(pieceImage,
																	 Board.cellPixels[cursorX] + animOffset * dx
																	 - Board.pieceOffsets[Board.grid[cursorX][cursorY]],
																	 Board.cellPixels[cursorY] + animOffset * dy, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(0, 0, 136, 136);
					bufferGraphics.setClip(
																 Board.cellPixels[selectedX] + animOffset * dx * -1,
																 Board.cellPixels[selectedY] + animOffset * dy * -1, cellSize - 1,
																 cellSize - 1);
					bufferGraphics.drawImage(pieceImage,
																	 Board.cellPixels[selectedX] + animOffset * dx * -1
																	 - Board.pieceOffsets[Board.grid[selectedX][selectedY]],
																	 Board.cellPixels[selectedY] + animOffset * dy * -1, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(0, 0, 136, 136);
				} else if ((phase == 5) || (phase == 7)) {
					// Only cells whose grid value is -1, the cleared ones, are redrawn: sprite 706
					// at animOffset 0, or the comboCount digit from sheet 819 shifted 4 px right
					// at animOffset 1.
					for (int i = 0; i < Board.size; i++) {
						for (int j = 0; j < Board.size; j++) {
							if (Board.grid[i][j] != -1) {
								continue;
							}
							bufferGraphics.setColor(34, 170, 227);
							bufferGraphics.fillRect(Board.cellPixels[i],
																			Board.cellPixels[j], cellSize, cellSize);
							if (animOffset == 0) {
								ImageCache.drawFrame(bufferGraphics, 706, -1,
																	Board.cellPixels[i], Board.cellPixels[j], Graphics.TOP | Graphics.LEFT);
							}
							if (animOffset == 1) {
								ImageCache.drawFrame(bufferGraphics, 819, comboCount,
																	Board.cellPixels[i] + 4, Board.cellPixels[j], Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws nothing while the game screen is hidden or input is blocked. Static parts are drawn
	 * only on a full redraw, the score area on scoreChanged, and then the part for the current
	 * state, all inside a try that swallows errors.
	 */
	public void paint(Graphics graphics) {
		if ((!mainApp.isGameShowing()) || (isInputBlocked())) {
			return;
		}
		try {
			if (!redrawNeeded) {
				graphics.setColor(104, 107, 140);
				graphics.fillRect(0, 0, panelX, panelY);
				ImageCache.drawFrame(graphics, 701, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
				ImageCache.drawFrame(graphics, 702, -1, 0, 143, Graphics.TOP | Graphics.LEFT);
				ImageCache.drawFrame(graphics, 703, -1, 0, 7, Graphics.TOP | Graphics.LEFT);
				ImageCache.drawFrame(graphics, 704, -1, 143, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < 4; i++) {
					// Seats are numbered 1 to 4 in the table state; a null slot means an empty
					// seat, which is skipped.
					String[] seat = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
																														 i + 1);
					if (seat == null) {
						continue;
					}
					String[] user = (String[]) GameConnection.playersByName.get(seat[0]);
					if (user != null) {
						// The avatar frame is the user record's field 11 plus one; an unknown user
						// falls back to frame 1.
						ImageCache.drawFrame(graphics, 11,
															Integer.parseInt(user[11]) + 1,
															namePositions[i][0], namePositions[i][1], Graphics.TOP | Graphics.LEFT);
					} else {
						ImageCache.drawFrame(graphics, 11, 1, namePositions[i][0],
															namePositions[i][1],
															Graphics.TOP | Graphics.LEFT);
					}
					if ((startPending) && (i == Integer.parseInt(GameConnection.mySeat) - 1)) {
						ImageCache.drawFrame(graphics, 192, 1, namePositions[i][0] + 10,
															namePositions[i][1] + 15, Graphics.TOP | Graphics.LEFT);
					}
					if (readyFlags[i]) {
						graphics.setColor(255, 255, 255);
						ImageCache.drawFrame(graphics, 708, -1, namePositions[i][0] + 10,
															namePositions[i][1] + 15, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			if (scoreChanged || !redrawNeeded) {
				// Before new digits are drawn, each seat's 12x25 digit area and the right bar
				// column are clipped and covered again with their background frames, erasing the
				// old values.
				graphics.setClip(29, 150, 12, 25);
				ImageCache.drawFrame(graphics, 702, -1, 0, 143, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(66, 150, 12, 25);
				ImageCache.drawFrame(graphics, 702, -1, 0, 143, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(103, 150, 12, 25);
				ImageCache.drawFrame(graphics, 702, -1, 0, 143, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(140, 150, 12, 25);
				ImageCache.drawFrame(graphics, 702, -1, 0, 143, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(143, 0, 19, 150);
				ImageCache.drawFrame(graphics, 704, -1, 143, 0, Graphics.TOP | Graphics.LEFT);
				for (int k = 0; k < 4; k++) {
					String[] seat = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
																														 k + 1);
					if (seat == null) {
						continue;
					}
					// Each decimal digit d is frame d + 1 of sheet 819, drawn right-aligned. For
					// example, 12 wins puts "1" at x - 12 and "2" at x - 6.
					String wins = Integer.toString(winCounts[k]);
					if ((wins != null) && (!wins.equals(""))) {
						for (int i = 0; i < wins.length(); i++) {
							ImageCache.drawFrame(graphics, 819,
																wins.charAt(i) - '0' + 1,
																scorePositions[k][0] - (wins.length() - i) * 6,
																scorePositions[k][1], Graphics.TOP | Graphics.LEFT);
						}
					}
					// The bar rises with the score: 141 - 127 * count / winScore in integer maths.
					// A count of 0 gives 141, 100 gives 141 - 63 = 78, and 200 gives 14.
					int barY = 141 - 127 * Board.counts[k] / winScore;
					ImageCache.drawFrame(graphics, 709, k + 1, 146, barY, Graphics.TOP | Graphics.LEFT);
					if (Integer.parseInt(GameConnection.mySeat) - 1 == k) {
						ImageCache.drawFrame(graphics, 707, -1, 142, barY - 4, Graphics.TOP | Graphics.LEFT);
					}
				}
				scoreChanged = false;
			}
			// During play only the region that renderBoard just changed for the phase is copied
			// from the buffer; phases 5 and 7 copy the whole board.
			if (state == 1) {
				if ((phase == 6) || (phase == 0)) {
					graphics.setClip(7 + Board.cellPixels[GameScreen.minCol],
													 7 + Board.cellPixels[GameScreen.minRow],
													 Board.cellPixels[(GameScreen.maxCol - GameScreen.minCol + 1)],
													 Board.cellPixels[(GameScreen.maxRow - GameScreen.minRow + 1)]);
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				} else if (phase == 1) {
					int startX = cursorX == 0 ? 0 : cursorX - 1;
					int startY = cursorY == 0 ? 0 : cursorY - 1;
					graphics.setClip(7 + Board.cellPixels[startX], 7 + Board.cellPixels[startY],
													 Board.cellPixels[(cursorX - startX + 2)],
													 Board.cellPixels[(cursorY - startY + 2)]);
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				} else if (phase == 2) {
					int startX = cursorX == 0 ? 0 : cursorX - 1;
					int startY = cursorY == 0 ? 0 : cursorY - 1;
					graphics.setClip(7 + Board.cellPixels[startX], 7 + Board.cellPixels[startY],
													 Board.cellPixels[(cursorX - startX + 2)],
													 Board.cellPixels[(cursorY - startY + 2)]);
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				} else if ((phase == 3) || (phase == 4)) {
					graphics.setClip(7 + Board.cellPixels[cursorX],
													 7 + Board.cellPixels[cursorY], cellSize,
													 cellSize);
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(7 + Board.cellPixels[selectedX],
													 7 + Board.cellPixels[selectedY], cellSize,
													 cellSize);
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				} else if ((phase == 5) || (phase == 7)) {
					graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				}
			} else if (state == -1) {
				graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				BaseCanvas.drawCenteredText(graphics, "..请稍候..",
														panelX / 2,
														panelY / 2);
			} else if (state == 3) {
				graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				BaseCanvas.drawBackdrop(graphics, panelX,
																panelY);
				// Seat numbers are 1-based, so the local seat index is mySeat minus one. Winners
				// get a congratulation line, and others their place taken from Main.searchCriteria
				// at their rank.
				int me = Integer.parseInt(GameConnection.mySeat) - 1;
				graphics.setColor(255, 0, 0);
				if (ranks[me] == 1) {
					graphics.drawString("恭喜！赢得第"
															+ Main.searchCriteria[ranks[me]] + "名",
															81, 23,
															Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString("你获得第" + Main.searchCriteria[ranks[me]] + "名",
															81,
															23,
															Graphics.TOP | Graphics.HCENTER);
				}
				graphics
					.drawString("得分:"
											+ (roundScores[me] > 0 ? "+" : "")
											+
											roundScores[me],
											81, 39, Graphics.TOP | Graphics.HCENTER);
				int lineY = 60;
				graphics.setColor(0, 0, 255);
				// Other seats are listed in rank order, 1 to 4, 27 px apart. Names longer than
				// four characters are cut to four plus "..", and positive scores get a plus sign.
				for (int rank = 1; rank <= 4; rank++) {
					for (int other = 0; other < 4; other++) {
						if ((ranks[other] != rank) || (other == me) || (GameConnection.gameState == null)) {
							continue;
						}
						String[] seat = GameConnection.gameState.getSlot(Integer.parseInt(GameConnection.tableId),
																															 other + 1);
						if (seat == null) {
							continue;
						}
						String[] user = (String[]) GameConnection.playersByName.get(seat[0]);
						if (user != null) {
							ImageCache.drawFrame(graphics, 11,
																Integer.parseInt(user[11]) + 1,
																textX - 27, lineY, Graphics.TOP | Graphics.LEFT);
						} else {
							ImageCache.drawFrame(graphics, 11, 1, textX - 27,
																lineY, Graphics.TOP | Graphics.LEFT);
						}
						if (readyFlags[other]) {
							ImageCache.drawFrame(graphics, 708, -1,
																textX - 17, lineY + 15, Graphics.TOP | Graphics.LEFT);
						}
						String name = "无名";
						if (user != null) {
							name = user[1];
							if (name.length() > 4) {
								name = name.substring(0, 4) + "..";
							}
						}
						graphics.drawString("<" + rank +
																">"
																+ name
																+ (roundScores[other] > 0 ? " +" : " ")
																+ roundScores[other], textX, lineY, Graphics.TOP | Graphics.LEFT);
						lineY += 27;
					}
				}
			} else if (state == -2) {
				graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				BaseCanvas.drawCenteredText(graphics, "..等待对方开始..",
														panelX / 2,
														panelY / 2);
			} else if (state == 0) {
				graphics.drawImage(boardImage, 7, 7, Graphics.TOP | Graphics.LEFT);
				BaseCanvas.drawBackdrop(graphics, panelX,
																panelY);
				// The lobby shows each occupied seat on two lines, 16 px then 20 px apart; a user
				// whose field 7 equals "5" is drawn in grey.
				int lineY = 23;
				for (int n = 0; n < 4; n++) {
					if (GameConnection.gameState != null) {
						String[] seat = GameConnection.gameState.getSlot(Integer
																															 .parseInt(GameConnection.tableId),
																															 n + 1);
						if (seat == null) {
							continue;
						}
						String[] user = (String[]) GameConnection.playersByName.get(seat[0]);
						graphics.setColor(0, 0, 0);
						if (user != null && user[7].equals("5")) {
							graphics.setColor(128, 128, 128);
						}
						if (user != null) {
							ImageCache.drawFrame(graphics, 11,
																Integer.parseInt(user[11]) +
																1, textX - 27, lineY, Graphics.TOP | Graphics.LEFT);
						} else {
							ImageCache.drawFrame(graphics, 11, 1, textX - 27, lineY, Graphics.TOP | Graphics.LEFT);
						}
						if (readyFlags[n]) {
							ImageCache.drawFrame(graphics, 708, -1,
																textX - 17, lineY + 15, Graphics.TOP | Graphics.LEFT);
						}
						graphics
							.drawString(user == null ? "未知" : user[1], textX,
													lineY, Graphics.TOP | Graphics.LEFT);
						lineY += 16;
						graphics
							.drawString(
													(user == null ? "0" : user[2])
													+ "分",
													textX, lineY, Graphics.TOP | Graphics.LEFT);
						graphics
							.drawString(
													"胜率:"
													+ (user == null ? "0" : user[5] + "%"),
													winRateX, lineY, Graphics.TOP | Graphics.LEFT);
						lineY += 20;
					}
				}
			}
			graphics.setClip(0, 0, panelX, panelY);
			// Sprite 210 at the bottom left signals that GameConnection has pending events.
			if (GameConnection.pendingEvents.size() > 0) {
				ImageCache.drawFrame(graphics, 210, -1, 3, panelY - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			mainApp.paintScroll(panelX, panelY, graphics);
			if (!redrawNeeded) {
				redrawNeeded = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws two nested rectangles, giving a two-pixel frame inside width by height; style 0 makes
	 * it dotted, and the stroke is reset to solid afterwards.
	 */
	private void drawBorder(int x, int y, int width,
													int height, int style, Graphics graphics) {
		if (style == 0) {
			graphics.setStrokeStyle(Graphics.DOTTED);
		}
		graphics.drawRect(x, y, width - 1,
											height - 1);
		graphics.drawRect(x + 1, y + 1, width - 3,
											height - 3);
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * FIRE in phase 1 records the first pick. In phase 2, firing on the same cell cancels, and
	 * firing on an orthogonal neighbour starts the swap animation. For example, a pick at (2,2)
	 * with the cursor at (3,2) swaps, while (3,3) is ignored. Every key, handled or not, ends with
	 * a redraw.
	 */
	protected void keyPressed(int keyCode) {
		// # and * still work when gameStage 6 blocks game input.
		if (keyCode == KEY_POUND) {
			mainApp.showNextMessage();
		}
		if (keyCode == KEY_STAR) {
			mainApp.showGameMenu();
		}
		if (GameConnection.gameStage == 6) {
			return;
		}
		// Cursor moves are clamped to the board and work only while choosing cells.
		switch (getGameAction(keyCode)) {
			case FIRE:
				if (phase == 1) {
					selectedX = cursorX;
					selectedY = cursorY;
					phase = 2;
				} else if (phase == 2) {
					if ((cursorX == selectedX) && (cursorY == selectedY)) {
						phase = 1;
					} else if (((cursorX == selectedX) &&
											(Math.abs(cursorY - selectedY) == 1)) ||
										 ((cursorY == selectedY) &&
											(Math.abs(cursorX - selectedX) == 1))) {
						animOffset = 0;
						phase = 3;
					}
				}
				break;
			case UP:
				if ((phase == 1) || (phase == 2)) {
					if (cursorY > 0) {
						cursorY -= 1;
					}
				}
				break;
			case DOWN:
				if ((phase == 1) || (phase == 2)) {
					if (cursorY < Board.size - 1) {
						cursorY += 1;
					}
				}
				break;
			case LEFT:
				if ((phase == 1) || (phase == 2)) {
					if (cursorX > 0) {
						cursorX -= 1;
					}
				}
				break;
			case RIGHT:
				if ((phase == 1) || (phase == 2)) {
					if (cursorX < Board.size - 1) {
						cursorX += 1;
					}
				}
				break;
		}
		renderBoard();
		repaint();
		serviceRepaints();
	}

	protected void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		}
	}

	/**
	 * Held keys only trigger handleGameAction, which redraws; they never move the cursor.
	 */
	protected void keyRepeated(int keyCode) {
		if (hasRepeatEvents()) {
			handleGameAction(getGameAction(keyCode));
		}
	}

	/**
	 * The one-second tick and all later postAction tasks share this Timer, so they run one after
	 * another on its single thread.
	 */
	public BattleCanvas() {
		backCommand = new Command("返回", Command.BACK, 2);
		okCommand = new Command("选定", Command.SCREEN, 1);
		timer = new Timer();
		GameTask tickTask = new GameTask(this, GameTask.TICK_EVENT, null, null);
		timer.scheduleAtFixedRate(tickTask, 1000L, 1000L);
		exitCommand = new Command("退出", Command.SCREEN, 3);
		startCommand = new Command("开始", Command.SCREEN, 1);
		playerInfoCommand = new Command("玩家情况", Command.SCREEN, 7);
		chatCommand = new Command("聊天", Command.SCREEN, 8);
	}

	/**
	 * Removing all four commands first keeps repeated calls from adding duplicates; the start
	 * command is left out while gameStage is 6.
	 */
	public void updateCommands() {
		removeCommand(exitCommand);
		removeCommand(startCommand);
		removeCommand(playerInfoCommand);
		removeCommand(chatCommand);
		if (GameConnection.gameStage == 6) {
			addCommand(exitCommand);
			addCommand(playerInfoCommand);
			addCommand(chatCommand);
		} else {
			addCommand(startCommand);
			addCommand(exitCommand);
			addCommand(playerInfoCommand);
			addCommand(chatCommand);
		}
		fillGameMenu(startCommand, exitCommand, playerInfoCommand, chatCommand, backCommand);
	}

	public void onNotice(String text, boolean flag) {
	}

	/**
	 * Exit is ignored while waiting (state -1 or -2). After the game is over it leaves through
	 * action 103 and stops the loop; otherwise it asks for confirmation first. Start posts 105,
	 * which enters the waiting state on the Timer thread.
	 */
	public void commandAction(Command command,
														Displayable displayable) {
		if ((command == exitCommand) && (!isWaiting())) {
			if ((isGameOver()) || (GameConnection.gameStage == 6)) {
				Main.loadingScreen.showMessage("..正在退出游戏..");
				postAction(103, null);
				stopLoop();
			} else {
				mainApp.showCountdownDialog("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是",
														"否", "leavegame", false, 10);
			}
		}
		if ((command == startCommand) && (canStartGame())) {
			startPending = true;
			postAction(105, null);
		}
		if (command == playerInfoCommand) {
			Main.chatMode = 0;
			mainApp.showTableUsers();
		}
		if (command == chatCommand) {
			Main.chatMode = 1;
			mainApp.fillGroupList();
			mainApp.showFriendsGroup();
		}
		if (command == backCommand) {
			mainApp.handleBack();
		}
	}

	/**
	 * Stores the main app and forces the next paint to be a full one.
	 */
	public void setMainApp(Main app) {
		mainApp = app;
		redrawNeeded = false;
	}

	public void handleGameAction(int action) {
		if (GameConnection.gameStage == 6) {
			return;
		}
		switch (action) {
		}
		renderBoard();
		repaint();
		serviceRepaints();
	}

	/**
	 * Zeroes all four seat scores, rebuilds the grid and sets phase 0, so the game loop animates
	 * the pieces dropping in.
	 */
	public void resetBoard() {
		Board.counts[0] = 0;
		Board.counts[1] = 0;
		Board.counts[2] = 0;
		Board.counts[3] = 0;
		board.initBoard();
		phase = 0;
	}

	/**
	 * The flag check stops a second loop thread from starting; stopLoop only clears the flag, and
	 * the running loop exits at its next condition check.
	 */
	public void startLoop() {
		if (!threadRunning) {
			threadRunning = true;
			new Thread(this).start();
		}
	}

	public void stopLoop() {
		threadRunning = false;
	}

	public void resetGameData() {
		state = -1;
		GameConnection.dispatchCommand("gameinidata", null, null);
	}

	public void postAction(int command, Hashtable params) {
		// Each command runs on the tick's Timer thread after 1 ms, so network calls leave the key
		// and paint threads at once. onTask runs them one at a time under stateLock.
		timer
			.schedule(new GameTask(this, GameTask.ACTION,
														 "" + command, params),
								1L);
	}

	public boolean isInputBlocked() {
		return (!GameConnection.connected) || (!threadRunning);
	}

	/**
	 * The tick currently does nothing. Action codes: 50 sends the score in param "s" during play,
	 * 101 sends start, 102 sends ready and ends the game data, 103 leaves, 104 ends the game data,
	 * and 105 enters waiting. Action 105 schedules 101 as a new task, which runs after this lock
	 * is released.
	 */
	public void onTask(int type, String data,
														Hashtable params) {
		if (type == GameTask.TICK_EVENT) {
			if (state == 1) {
			}
		} else if (type == GameTask.ACTION) {
			int command = Integer.parseInt(data);
			synchronized (stateLock) {
				if (command == 50) {
					if (state == 1) {
						sendScore(Integer.parseInt((String) params.get("s")));
					}
				} else if (command == 101) {
					GameConnection.sendStartGame();
				} else if (command == 102) {
					GameConnection.sendReady();
					GameConnection.dispatchCommand("gameenddata", null, null);
				} else if (command == 103) {
					GameConnection.leaveGame(true);
				} else if (command == 104) {
					GameConnection.dispatchCommand("gameenddata", null, null);
				} else if (command == 105) {
					enterWaitingState();
				}
			}
		}
	}

	/**
	 * Each pass aims at a 50 ms frame: if the work took 20 ms, it sleeps 30 ms. Phases 1, 2 and 5
	 * and the non-play branch sleep longer inside the pass. Exceptions end only the current pass.
	 */
	public void run() {
		while ((GameConnection.running) && (!stopped) && (threadRunning)) {
			long startTime = System.currentTimeMillis();
			try {
				// Outside play, or while gameStage is 6, the loop only repaints once a second.
				if ((state != 1) || (GameConnection.gameStage == 6)) {
					repaint();
					serviceRepaints();
					System.gc();
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
				} else if (phase == 6) {
					// Lifted cells move down by their column's fallCounts each frame, clamped at
					// 0; once no offset is positive, phase 7 checks for chain matches.
					boolean settled = true;
					for (int y = GameScreen.minRow; y <= GameScreen.maxRow; y++) {
						for (int x = GameScreen.minCol; x <= GameScreen.maxCol; x++) {
							if (Board.offsets[x][y] <= 0) {
								continue;
							}
							Board.offsets[x][y] -= Board.fallCounts[x];
							if (Board.offsets[x][y] < 0) {
								Board.offsets[x][y] = 0;
							}
							settled = false;
						}
					}
					renderBoard();
					repaint();
					serviceRepaints();
					if (settled) {
						phase = 7;
					}
				} else if (phase == 0) {
					// Drop-in lowers each lifted cell by one cell height per frame, for example
					// 34, then 17, then 0, before play starts in phase 1.
					boolean settled = true;
					for (int y = GameScreen.minRow; y <= GameScreen.maxRow; y++) {
						for (int x = GameScreen.minCol; x <= GameScreen.maxCol; x++) {
							if (Board.offsets[x][y] <= 0) {
								continue;
							}
							Board.offsets[x][y] -= cellSize;
							settled = false;
						}
					}
					renderBoard();
					repaint();
					serviceRepaints();
					if (settled) {
						phase = 1;
					}
				} else if ((phase == 1) || (phase == 2)) {
					comboCount = 1;
					renderBoard();
					repaint();
					serviceRepaints();
					Thread.sleep(500L);
				} else if (phase == 3) {
					// The slide grows 2 px per frame up to cellSize: 0, 2, ..., 16, 17. Only then
					// is the grid swap made.
					if (animOffset < cellSize) {
						animOffset += 2;
						if (animOffset > cellSize) {
							animOffset = cellSize;
						}
					} else {
						board.swap(cursorX, cursorY, selectedX, selectedY);
						// If neither swapped cell ends in a run of three or more, phase 4 slides
						// the pieces back and swaps the grid again to restore it.
						if ((board.runLength(cursorX, cursorY,
																			Board.grid[cursorX][cursorY]) < 3) &&
								(board.runLength(selectedX, selectedY, Board.grid[selectedX][selectedY]) < 3)) {
							phase = 4;
							animOffset = 0;
						} else {
							int seat = Integer.parseInt(GameConnection.mySeat) - 1;
							int before = Board.counts[seat];
							board.clearAt(cursorX, cursorY);
							board.clearAt(selectedX, selectedY);
							// bonus for clearing five or more cells at once
							int gained = Board.counts[seat] - before;
							// Clears of five or more earn a bonus: 5 cells add 5 more (10 total),
							// 6 add 12 (18 total), and 7 add 21 (28 total); fewer than five earn
							// no bonus.
							if (gained == 5) {
								Board.counts[seat] += gained;
							} else if (gained == 6) {
								Board.counts[seat] += 2 * gained;
							} else if (gained > 6) {
								Board.counts[seat] += 3 * gained;
							}
							scoreChanged = true;
							// comboCount counts chained clears and is the digit shown on cleared cells.
							// Phases 1 and 2 reset it to 1.
							comboCount++;
							phase = 5;
							animOffset = 0;
						}
					}
					renderBoard();
					repaint();
					serviceRepaints();
				} else if (phase == 4) {
					if (animOffset < cellSize) {
						animOffset += 2;
						if (animOffset > cellSize) {
							animOffset = cellSize;
						}
					} else {
						board.swap(cursorX, cursorY, selectedX, selectedY);
						phase = 1;
						animOffset = 0;
					}
					renderBoard();
					repaint();
					serviceRepaints();
				} else if (phase == 5) {
					// Cleared cells show sprite 706 at animOffset 0 and the comboCount digit at 1, each
					// held for 400 ms, before the columns drop.
					if (animOffset > 1) {
						// After the flash frames, refill sets up the falling pieces and phase 6
						// animates their offsets.
						board.refill();
						phase = 6;
					} else {
						renderBoard();
						repaint();
						serviceRepaints();
						Thread.sleep(400L);
						animOffset += 1;
					}
				} else if (phase == 7) {
					// While findMatch returns null the grid is rebuilt, and phase 0 makes the new
					// pieces drop in unless clearMarked below finds runs and moves on to phase 5.
					int[] match = board.findMatch();
					while (match == null) {
						board.initBoard();
						match = board.findMatch();
						phase = 0;
					}
					redrawNeeded = false;
					renderBoard();
					repaint();
					serviceRepaints();
					Thread.sleep(100L);
					int seat = Integer.parseInt(GameConnection.mySeat) - 1;
					// before is read after any refill, so gained counts only what clearMarked added
					// for this seat.
					int before = Board.counts[seat];
					// A further clear continues the chain with the same bonus rule. Otherwise the
					// turn ends: a positive score is sent, and a score strictly above winScore,
					// such as 201 against 200, posts ready through action 102.
					if (board.clearMarked()) {
						comboCount++;
						phase = 5;
						animOffset = 0;
						int gained = Board.counts[seat] - before;
						if (gained == 5) {
							Board.counts[seat] += gained;
						} else if (gained == 6) {
							Board.counts[seat] += 2 * gained;
						} else if (gained > 6) {
							Board.counts[seat] += 3 * gained;
						}
						scoreChanged = true;
						repaint();
						serviceRepaints();
					} else {
						phase = 0;
						if (Board.counts[seat] > 0) {
							Hashtable params = new Hashtable();
							params.put("s",
												 "" + Board.counts[seat]);
							postAction(50, params);
						}
						if (Board.counts[seat] > winScore) {
							postAction(102, null);
						}
					}
				}
				System.gc();
				long wait = 50L - (System.currentTimeMillis() - startTime);
				if (wait > 0L) {
					Thread.sleep(wait);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends the seat's score as a 2002 line carrying n and p; nothing is sent while disconnected.
	 */
	public void sendScore(int score) {
		if (!GameConnection.connected) {
			return;
		}
		GameConnection.sendWithTimeout("2002?n=" + score + "&p=" +
											GameConnection.mySeat + "\n");
	}

	/**
	 * Ignored while input is blocked. 2002 sets one seat's score, 2006 ends the round with
	 * per-seat ranks and scores, 2010 restores the table state and win counts, and 2021 marks a
	 * seat ready.
	 */
	public void onServerMessage(int code, String message) {
		if (isInputBlocked()) {
			return;
		}
		switch (code) {
			case 2002: {
				String score = MessageParser.getParam(message, "n");
				String player = MessageParser.getParam(message, "p");
				if ((score != null) && (player != null)) {
					Board.counts[(Integer.parseInt(player) - 1)] = Integer
						.parseInt(score);
					scoreChanged = true;
				}
				repaint();
				serviceRepaints();
				break;
			}
			case 2006: {
				for (int i = 0; i < 4; i++) {
					readyFlags[i] = false;
				}
				// Record i belongs to seat i + 1. A rank of 1 adds one win to winCounts.
				Vector records = MessageParser.parseRecords(message,
																								new String[]
																								{"w", "s"});
				for (int i = 0; i < records.size(); i++) {
					String[] record = (String[]) records.elementAt(i);
					if (record == null) {
						continue;
					}
					ranks[i] = Integer.parseInt(record[0]);
					roundScores[i] = Integer.parseInt(record[1]);
					if (ranks[i] == 1) {
						winCounts[i] += 1;
					}
				}
				scoreChanged = true;
				state = 3;
				postAction(104, null);
				repaint();
				serviceRepaints();
				break;
			}
			case 2010: {
				String newState = MessageParser.getParam(message, "s");
				// A missing or empty state becomes "0", the lobby, so applyState never parses an
				// empty string.
				if ((newState == null) || (newState.equals(""))) {
					newState = "0";
				}
				applyState(newState);
				winCounts[0] = Integer.parseInt(MessageParser.getParam(message, "w1"));
				winCounts[1] = Integer.parseInt(MessageParser.getParam(message, "w2"));
				winCounts[2] = Integer.parseInt(MessageParser.getParam(message, "w3"));
				winCounts[3] = Integer.parseInt(MessageParser.getParam(message, "w4"));
				scoreChanged = true;
				break;
			}
			case 2021: {
				String player = MessageParser.getParam(message, "p");
				if ((player != null) && (!player.equals(""))) {
					int seat = Integer.parseInt(player);
					readyFlags[(seat - 1)] = true;
					if (seat == Integer.parseInt(GameConnection.mySeat)) {
						startPending = false;
					}
				}
				requestRedraw();
				break;
			}
			default:
				break;
		}
	}

	public void requestRedraw() {
		redrawNeeded = false;
	}

	/**
	 * quitting stays set until onResume, so the start command stays refused meanwhile.
	 */
	public void beginGame() {
		quitting = true;
		resetBoard();
		resetGameData();
	}

	public void onResume(int value) {
		redrawNeeded = false;
		quitting = false;
		repaint();
	}

	public boolean isWaiting() {
		return (state == -1) || (state == -2);
	}

	public boolean canStartGame() {
		return ((state == 0) || (state == 3)) && (!quitting);
	}

	/**
	 * Used by the exit command: true means leaving needs no confirmation.
	 */
	public boolean isGameOver() {
		return (state == 0) || (state == 3) || (state == -2) || (quitting);
	}

	/**
	 * Posts the start request, then shows the waiting text, through state -2 and a full redraw.
	 */
	public void enterWaitingState() {
		postAction(101, null);
		state = -2;
		redrawNeeded = false;
		renderBoard();
		repaint();
	}

	public void releaseImages() {
		pieceImage = null;
		bufferGraphics = null;
		boardImage = null;
		System.gc();
	}

	/**
	 * Creates only the images that are missing, so a call after releaseImages restores them and a
	 * repeat call keeps the existing ones; the full render then fills the new buffer.
	 */
	public void loadImages() {
		try {
			if (pieceImage == null) {
				pieceImage = Image.createImage("/705.png");
			}
			if (boardImage == null) {
				boardImage = Image.createImage(136, 136);
				bufferGraphics = boardImage.getGraphics();
			}
		} catch (Exception e) {
		}
		redrawNeeded = false;
		renderBoard();
	}

	public void restartGame() {
		startPending = false;
		resetBoard();
		resetGameData();
		redrawNeeded = false;
		renderBoard();
		repaint();
		serviceRepaints();
	}

	/**
	 * Ignored while waiting or already in play. The board is rendered before state becomes 1, so
	 * renderBoard does only the full redraw and skips the phase branch.
	 */
	public void beginMatch() {
		if ((state == -1) || (state == 1) || (state == 2)) {
			return;
		}
		resetBoard();
		for (int i = 0; i < 4; i++) {
			readyFlags[i] = false;
		}
		redrawNeeded = false;
		renderBoard();
		state = 1;
		redrawNeeded = false;
		repaint();
		serviceRepaints();
	}

	/**
	 * stopped is private and nothing in this class clears it, so after this call run exits and
	 * startLoop starts only threads that end at once.
	 */
	public void stop() {
		stopped = true;
	}

	protected void hideNotify() {
	}

	/**
	 * Becoming visible forces a full repaint, since the screen may have been overdrawn meanwhile.
	 */
	protected void showNotify() {
		requestRedraw();
		repaint();
		serviceRepaints();
	}
}
