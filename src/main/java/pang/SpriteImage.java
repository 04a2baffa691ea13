/*
 * Loads the images for one sprite from a path and a packed flags word. The bits of the flags give
 * the frame count and say whether the caller supplies the frame layout, and a trailing marker
 * character on the path selects repeating, cycling, numbered or plain loading. A numbered sprite
 * loads one PNG per frame, a sprite with several frames cuts them from a single PNG through
 * GameCanvas, and a single frame loads the file directly. Frame rectangles are then taken from the
 * caller or computed by MainClass.computeSlices from the first image.
 */
package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteImage implements GameConstants {
    public short[][] frames;
    /**
     * Frame rectangles, either the caller's array or the one computed by MainClass.computeSlices
     * from images[0].
     */
    public short[] frameRects;
    public Image[] images;
    public boolean fromCache;
    public String baseName;
    public boolean repeating = false;
    public boolean cycling = false;
    public boolean numbered = false;
    public byte[][] frameIndex;
    public byte[] palette;
    public boolean[] flags;
    public int frameCount;
    public byte type;
    static final String resourceDir = "/f1/Resources/";

    public SpriteImage(InputStream data, String path, int flags, int index, byte[] palette, boolean[] flags2, byte type, short[] frameRects) {
        load(data, path, flags, index, palette, flags2, type, frameRects, false);
    }

    public SpriteImage(InputStream data, String path, int flags, int index, byte[] palette, boolean[] flags2, byte type, short[] frameRects, boolean cache) {
        load(data, path, flags, index, palette, flags2, type, frameRects, cache);
    }

    private void load(InputStream data, String path, int flags, int index, byte[] palette, boolean[] flags2, byte type, short[] frameRects, boolean cache) {
        boolean customLayout = false;
        this.frameCount = 1;
        // bits 8-11 carry the frame count, bit 7 marks a frame layout given by the caller
        if ((flags & 3840) != 0) {
            this.frameCount = (flags & 3840) >> 8;
            flags &= 0xff;
        }
        if ((flags & 0x80) == 0x80) {
            flags &= 0x7f;
            customLayout = true;
        }
        this.fromCache = cache;
        this.palette = palette;
        this.flags = flags2;
        // a trailing marker character on the path selects how the image is loaded
        String lastChar = path.substring(path.length() - 1, path.length());
        if (lastChar.compareTo("*") == 0) {
            this.repeating = true;
            this.baseName = path.substring(0, path.length() - 1);
            // For repeating and cycling sprites, the remaining low flag bits replace the frame
            // count, and no image is loaded here.
            this.frameCount = flags;
        } else if (lastChar.compareTo("?") == 0) {
            this.cycling = true;
            this.baseName = path.substring(0, path.length() - 1);
            this.frameCount = flags;
        } else if (lastChar.compareTo("+") == 0) {
            this.baseName = path.substring(0, path.length() - 1);
        } else if (lastChar.compareTo("=") == 0) {
            this.numbered = true;
            this.baseName = path.substring(0, path.length() - 1);
            // A numbered sprite always has two frames.
            this.frameCount = 2;
        }
        if (!this.repeating && !this.cycling) {
            this.images = new Image[this.frameCount];
            if (this.frameCount != 1) {
                if (this.numbered) {
                    for (int i = 0; i < this.frameCount; i++) {
                        try {
                            // For a base name of "ball", this loads "ball0.png" and "ball1.png". A
                            // file that fails to load leaves its slot null.
                            this.images[i] = Image.createImage(new StringBuffer().append(this.baseName).append(i).append(".png").toString());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // The header and data chunks must be read into GameCanvas before any frame is
                    // created from them, and are cleared only after every frame has been made.
                    InputStream stream = GameCanvas.instance.openResource(path);
                    GameCanvas.instance.readPngHeader(stream);
                    GameCanvas.instance.readPngStream(stream);
                    GameCanvas.instance.closeStream(stream);
                    for (int i = 0; i < this.frameCount; i++) {
                        this.images[i] = GameCanvas.instance.createPngImage(GameCanvas.instance.headerChunk, GameCanvas.instance.dataChunk, i);
                    }
                    GameCanvas.instance.clearPngBuffers();
                }
            } else {
                try {
                    // If loading fails, the slot stays null and computeSlices then falls back to a
                    // 1x1 size.
                    this.images[0] = Image.createImage(path);
                } catch (Exception e2) {
                }
            }
            if (customLayout) {
                this.frameRects = frameRects;
            } else if (frameRects == null) {
                this.frameRects = MainClass.computeSlices(frameRects, flags, this.images[0]);
            } else {
                // A supplied array is passed with half its length as the count, since it is read
                // as pairs.
                this.frameRects = MainClass.computeSlices(frameRects, frameRects.length >> 1, this.images[0]);
            }
        }
    }

    public void setSequence(short[] seq, byte count) {
    }

    public void setFlip(short idx, boolean flip) {
    }

    public void setLayout(byte[] layout, short[] parts, int w, int h, int xOff, int yOff) {
    }
}
