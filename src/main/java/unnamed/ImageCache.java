/*
 * Keeps loaded images in imageCache by string key, together with the frame sizes of images that
 * hold several frames side by side, and an offscreen buffer image. loadImage fills the cache from
 * a packaged PNG or from bytes returned by MessageParser.loadBytes. drawFrame and getImage then
 * cut one frame out of a strip, counting frames from 1, or use the whole image for frame -1. state
 * gates GameCanvas, whose paintGame draws only while it is 2 and locks imageCache while drawing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public class ImageCache {
    public static final Hashtable imageCache = new Hashtable();

    // key -> {frame count, frame width, frame height}
    public static final Hashtable frameInfo = new Hashtable();
    /**
     * Offscreen image made by createBuffer and dropped by releaseBuffer; drawBuffer needs it to
     * exist.
     */
    public static Image buffer;

    /**
     * GameCanvas.run sets this to 2 when it repaints in full; any other value stops paintGame.
     */
    public static byte state = 0;

    /**
     * Must run before framed drawing, as drawFrame draws nothing and getImage returns null for a
     * key without an entry.
     */
    public static void initFrames() {
        frameInfo.put("12", new int[] {
            21, 16, 25}
        );
        frameInfo.put("10", new int[] {
            5, 35, 35}
        );
        frameInfo.put("11", new int[] {
            6, 16, 16}
        );
        frameInfo.put("229", new int[] {
            33, 15, 15}
        );
        frameInfo.put("192", new int[] {
            2, 11, 12}
        );
        frameInfo.put("819", new int[] {
            10, 5, 10}
        );
        frameInfo.put("709", new int[] {
            4, 11, 11}
        );
        frameInfo.put("705", new int[] {
            7, 12, 12}
        );
    }

    public static final void removeImage(String key) {
        imageCache.remove(key);
        System.gc();
    }

    /**
     * Returns true at once for a cached key. Otherwise it tries the packaged resource /key.png,
     * ignoring any failure, then the bytes from MessageParser.loadBytes, and returns false if
     * neither gives an image.
     */
    public static final boolean loadImage(String key) {
        if (imageCache.get(key) != null) {
            return true;
        }
        try {
            Image image = Image.createImage("/" + key + ".png");

            if (image != null) {
                imageCache.put(key, image);
                return true;
            }
        } catch (Exception ex) {}
        byte[] data = MessageParser.loadBytes(key);

        if (data != null) {
            try {
                Image image = Image.createImage(data, 0, data.length);

                if (image != null) {
                    imageCache.put(key, image);
                    return true;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * pid is turned into the string key. Frame -1 draws the whole image, while 0 and other
     * negative frames draw nothing. Any other frame clips to one frame's size and shifts the strip
     * left by width * (frame - 1): frame 3 of key 11, which is 16 wide, shifts it 32 px. With a
     * bottom-left anchor the clip reaches up from y.
     */
    public static final void drawFrame(Graphics g, int pid, int frame, int x,
                                       int y, int anchor) {
        Image image = (Image) imageCache.get(pid + "");

        if (image == null) {
            return;
        }
        if (frame == -1) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        if (frame <= 0) {
            return;
        }

        int[] info = (int[]) frameInfo.get(pid + "");

        if (info == null) {
            return;
        }
        if (info[0] != -1) {
            if (((anchor & Graphics.BOTTOM) != 0) &&
                ((anchor & Graphics.LEFT) != 0)) {
                g.setClip(x, y - info[2], info[1], info[2]);
            } else {
                g.setClip(x, y, info[1], info[2]);
            }
            if (info[0] >= frame) {
                // A frame past the count draws nothing, but the clip is still reset below.
                g.drawImage(image, x - info[1] * (frame - 1), y, anchor);
            }

            // The clip goes back to a fixed 300 by 300 area, not to the clip g had before.
            g.setClip(0, 0, 300, 300);
        }
    }

    /**
     * For a frame, draws it onto a new image of one frame's size with the same shift as drawFrame,
     * then returns an immutable copy. It returns null when the key has no frame entry or no cached
     * image.
     */
    public static final Image getImage(String key, int frame) {
        if (frame == -1) {
            Image image = (Image) imageCache.get(key);

            if (image != null) {
                return image;
            }
        } else {
            int[] info = (int[]) frameInfo.get(key);

            if (info != null) {
                Image image = Image.createImage(info[1], info[2]);
                Graphics g = image.getGraphics();

                Image source = (Image) imageCache.get(key);
                if (source != null) {
                    g.drawImage(source, info[1] * (1 - frame), 0,
                                Graphics.TOP | Graphics.LEFT);
                    return Image.createImage(image);
                }
            }
        }
        return null;
    }

    public static final void createBuffer(int w, int h) {
        releaseBuffer();
        buffer = Image.createImage(w, h);
    }

    /**
     * Each call gives a new Graphics for the buffer, or null when there is no buffer.
     */
    public static final Graphics getBufferGraphics() {
        if (buffer != null) {
            return buffer.getGraphics();
        } else {
            return null;
        }
    }

    public static final void drawBuffer(Graphics g, int x, int y) {
        // The clip is set to 130 by 130 first, so an earlier clip on g does not cut the buffer.
        g.setClip(0, 0, 130, 130);
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void releaseBuffer() {
        if (buffer != null) {
            buffer = null;
            System.gc();
        }
    }

    /**
     * Changes the display only when canvas is non-null and not already shown.
     */
    public static final void switchCanvas(Main midlet, Canvas canvas) {
        if (canvas != null && canvas != Main.display.getCurrent()) {
            Main.display.setCurrent(canvas);
            return;
        }
    }

    public static final void drawBackground(Graphics g) {}


}
