/*
 * Draws a loading screen or a start menu for the MIDlet into an off-screen buffer shared through
 * ImageCache, and paint only copies that buffer to the display. drawScreen picks the mode from the
 * static menuActive flag: the loading mode shows a message, a looping progress bar and one text
 * entry from GameConnection.gameList, while the menu mode shows the cover image with a selection
 * marker. A background thread started by showMessage or showNotify redraws and repaints every 50
 * ms while the canvas is shown. A timer task reaches advanceStage through onTask, and keyPressed
 * moves the menu selection and opens the chosen screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class SplashCanvas extends Canvas implements Runnable, GameListener {
   /**
    * Text shown in red under the title in loading mode. showMessage sets it.
    */
   public String message = "";
   public Main midlet = null;
   /**
    * Static, so it guards the one animation thread across all instances: showMessage and
    * showNotify start a thread only while this is false.
    */
   public static boolean running = false;
   /**
    * Width in pixels of the red bar. Each loading-mode draw adds 1, and it goes back to 0 at 106,
    * so the bar grows from 0 to 105 and starts again.
    */
   public static int progress = 0;
   /**
    * When true, the next loading-mode draw also repaints the background, title, message and entry
    * text, not only the bar.
    */
   public static boolean needRedraw = false;
   public static boolean menuActive = false;
   /**
    * Menu row from 0 to 4. It is also the index that FIRE uses to pick the next screen.
    */
   public static byte selectedItem = 0;
   public static byte lastItem = 4;
   /**
    * Menu layout: row n sits at menuTop + menuSpacing * n, so row 2 is at 32 + 19 * 2 = 70.
    */
   public static int menuTop = 32;
   public static int menuX = 70;
   public static int menuSpacing = 19;
   public static boolean showLast = false;
   /**
    * Set on each full redraw from the width of a sample full-width character. Wrapping starts a
    * new line once less than this width is left before x = 128.
    */
   public static byte charWidth;
   public static byte stage = 0;
   /**
    * Graphics of the shared ImageCache buffer. All drawing goes here, never straight to the
    * screen.
    */
   public Graphics buffer = null;

   public void drawScreen(Graphics graphics) {
      // Locks the shared image cache so that drawing does not overlap other users of the cached
      // images and buffer.
      synchronized(ImageCache.imageCache) {
         if (graphics == null) {
            return;
         }

         try {
            Font font;
            int x;
            if (!menuActive) {
               if (needRedraw) {
                  // Switches on continuous drawing: run only calls drawScreen while
                  // ImageCache.state is 1.
                  ImageCache.state = 1;
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, 128, 127);
                  graphics.setColor(0, 128, 128);
                  graphics.fillRect(0, 0, 128, 127);
                  graphics.setColor(0, 0, 0);
                  graphics.drawString("【星辰坊】网络精品", 64, 2, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(255, 0, 0);
                  graphics.drawString(this.message, 64, 33, Graphics.TOP | Graphics.HCENTER);
                  // Draws an entry only if the list holds one at listIndex, so an empty list or an
                  // index past the end shows no text.
                  if (GameConnection.gameList != null && GameConnection.gameList.size() >= 1 && GameConnection.listIndex < GameConnection.gameList.size()) {
                     // showLast pins the display to the newest entry, not the one listIndex points
                     // at.
                     if (showLast) {
                        GameConnection.listIndex = GameConnection.gameList.size() - 1;
                     }

                     String[] entry = (String[])GameConnection.gameList.elementAt(GameConnection.listIndex);
                     graphics.setColor(255, 255, 255);
                     font = graphics.getFont();
                     charWidth = (byte)font.charWidth('移');
                     x = 5;
                     int y = 50;
                     int pos = 0;

                     // Wrap the entry text character by character into lines 16 pixels apart
                     while(y < 50 + 67 && pos < entry[2].length()) {
                        for(; x < 128 - charWidth && pos < entry[2].length(); ++pos) {
                           char ch = entry[2].charAt(pos);
                           graphics.drawString("" + ch, x, y, Graphics.TOP | Graphics.LEFT);
                           x += font.charWidth(ch);
                        }

                        y += 16;
                        x = 5;
                     }
                  }
               }

               graphics.setColor(0, 0, 0);
               graphics.fillRect(10, 20, 108, 10);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(11, 21, 106, 8);
               graphics.setColor(255, 0, 0);
               graphics.fillRect(12, 22, progress < 108 ? progress : 104, 6);
               ++progress;
               if (progress >= 106) {
                  progress = 0;
               }

               needRedraw = false;
            } else {
               if (stage == 0) {
                  ImageCache.drawFrame(graphics, 8, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
               } else if (stage == 1) {
                  ImageCache.drawFrame(graphics, 13, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
               } else {
                  ImageCache.drawFrame(graphics, 7, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                  // The marker moves with selectedItem, so selecting item 2 draws it at y = 70.
                  ImageCache.drawFrame(graphics, 192, 2, menuX, menuTop + menuSpacing * selectedItem, Graphics.TOP | Graphics.LEFT);
                  // Without a server list, frame 4 is drawn over the first two rows (login and
                  // register) and a connecting notice is shown.
                  if (GameConnection.gameList == null) {
                     ImageCache.drawFrame(graphics, 4, -1, menuX + 25, menuTop + menuSpacing * 0 - 1, Graphics.TOP | Graphics.LEFT);
                     ImageCache.drawFrame(graphics, 4, -1, menuX + 25, menuTop + menuSpacing * 1 - 1, Graphics.TOP | Graphics.LEFT);
                     graphics.setColor(255, 255, 255);
                     graphics.drawString("...正在连接服务器...", Main.imageWidth / 2, Main.imageHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
                     graphics.setColor(255, 0, 0);
                     // The red copy sits one pixel up and left of the white one, which gives the
                     // text a shadow.
                     graphics.drawString("...正在连接服务器...", Main.imageWidth / 2 - 1, Main.imageHeight / 2 + 4, Graphics.BOTTOM | Graphics.HCENTER);
                  }

                  graphics.setColor(255, 255, 255);
                  graphics.drawString("1.3", 34, 114, Graphics.TOP | Graphics.LEFT);
                  graphics.drawString("--对对碰", 30, 25, Graphics.TOP | Graphics.LEFT);
               }
            }
         } catch (Exception e) {
         }

      }
   }

   public void paint(Graphics graphics) {
      synchronized(this) {
         ImageCache.drawBuffer(graphics, 0, 0);
      }
   }

   /**
    * A null midlet leaves the field null. Any later call that uses midlet would then throw.
    */
   public SplashCanvas(Main midlet) {
      if (midlet != null) {
         this.midlet = midlet;
      }

      this.buffer = ImageCache.getBufferGraphics();
   }

   /**
    * Opens the start menu. It closes the other screens, loads menu images 7, 192 and 4, and draws
    * the cover with the first item selected. Errors are ignored.
    */
   public void advanceStage() {
      try {
         this.midlet.disposeAllScreens();
         menuActive = true;
         stage = 2;
         if (stage == 0) {
            this.midlet.loadImage("8");
            ImageCache.switchCanvas(this.midlet, this);
            this.drawScreen(this.buffer);
            this.repaint();
            this.serviceRepaints();
            ++stage;
            this.midlet.releaseImage("8");
            this.scheduleAction(1, 2500);
         } else if (stage == 1) {
            this.midlet.loadImage("13");
            this.drawScreen(this.buffer);
            this.repaint();
            this.serviceRepaints();
            ++stage;
            this.midlet.releaseImage("13");
            this.scheduleAction(1, 2500);
         } else {
            selectedItem = 0;
            this.midlet.loadImage("7");
            this.midlet.loadImage("192");
            this.midlet.loadImage("4");
            ImageCache.switchCanvas(this.midlet, this);
            this.drawScreen(this.buffer);
            this.repaint();
            this.serviceRepaints();
            // Tells the MIDlet that the cover menu is the current screen.
            Main.currentScreen = "cover";
         }
      } catch (Exception e) {
      }

   }

   public void showMessage(String message) {
      // Restarts the bar from empty for each new message.
      progress = 0;
      this.midlet.closeChat();
      this.message = message;
      this.requestRedraw();
      ImageCache.switchCanvas(this.midlet, this);
      // Starts the redraw loop only if none is running, so repeated messages do not add threads.
      if (!running) {
         running = true;
         (new Thread(this)).start();
      }

   }

   protected void keyPressed(int keyCode) {
      // Keys are ignored until the menu is active.
      if (menuActive && stage != 0) {
         switch(this.getGameAction(keyCode)) {
         // The selection wraps within 0 to 4.
         case UP:
            --selectedItem;
            if (selectedItem < 0) {
               selectedItem = 4;
            }

            this.drawScreen(this.buffer);
            this.repaint();
            this.serviceRepaints();
            break;
         // After the redraw, DOWN falls through to the shared break.
         case DOWN:
            ++selectedItem;
            if (selectedItem > 4) {
               selectedItem = 0;
            }

            this.drawScreen(this.buffer);
            this.repaint();
            this.serviceRepaints();
         case LEFT:
         case 3:
         case 4:
         case RIGHT:
         default:
            break;
         case FIRE:
            // The first two items need the server entries to be loaded
            if (GameConnection.gameList != null || selectedItem >= 2) {
               // Menu images are released before the next screen is opened, and System.gc asks to
               // free their memory.
               this.midlet.releaseImage("7");
               this.midlet.releaseImage("192");
               System.gc();
               if (selectedItem == 0) {
                  this.midlet.showLoginScreen();
               } else if (selectedItem == 1) {
                  this.midlet.showRegisterForm();
               } else if (selectedItem == 2) {
                  this.midlet.showConnectionSettings();
               } else if (selectedItem == 3) {
                  this.midlet.showAboutScreen();
               } else if (selectedItem == 4) {
                  this.midlet.exitApp();
               }

               // Clearing menuActive returns drawScreen to loading mode and stops menu key
               // handling.
               menuActive = false;
            }
         }

      }
   }

   public void requestRedraw() {
      needRedraw = true;
      this.drawScreen(this.buffer);
      this.repaint();
      this.serviceRepaints();
   }

   public void run() {
      try {
         // Busy-waits until the canvas is visible, so the loop's first isShown check does not end
         // it at once.
         while(!this.isShown()) {
            Thread.yield();
         }

         while(running) {
            // Once the canvas is hidden, this pass still finishes and then the loop ends.
            if (!this.isShown()) {
               running = false;
            }

            if (ImageCache.state == 1) {
               this.drawScreen(this.buffer);
            }

            // Repaints even when the buffer was not redrawn, so paint keeps showing its last
            // content.
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(50L);
         }

         // Each time the thread ends, the next entry is picked. The index wraps to 0 once it
         // passes the last entry.
         ++GameConnection.listIndex;
         if (GameConnection.gameList != null && GameConnection.listIndex >= GameConnection.gameList.size()) {
            GameConnection.listIndex = 0;
         }
      } catch (Exception e) {
      }

   }

   /**
    * A new Timer fires one GameTask after delay ms. For example, (1, 2500) leads to onTask(ACTION,
    * "1", ...) after 2.5 s, which runs advanceStage.
    */
   public void scheduleAction(int action, int delay) {
      (new Timer()).schedule(new GameTask(this, GameTask.ACTION, "" + action, null), delay);
   }

   public void onTask(int type, String data, Hashtable params) {
      if (type == GameTask.ACTION) {
         // The action number goes through GameTask as a string, because scheduleAction turns it
         // into text.
         int action = Integer.parseInt(data);
         if (action == 1) {
            this.advanceStage();
         }
      }

   }

   /**
    * Runs when the canvas is shown. It restarts the loop with a full redraw if no thread is
    * running, for example after run ended because the canvas was hidden.
    */
   protected void showNotify() {
      if (!running) {
         running = true;
         needRedraw = true;
         (new Thread(this)).start();
      }

   }
}
