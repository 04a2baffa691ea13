/*
 * Turns packed, paletted pixel data read from a stream into colour values, either drawn row by row
 * into Images or kept raw for decodeFrame. The constructor skips firstFrame frames, then reads
 * count frames in one of two ways, chosen by bits 2 to 4 of format; the low two bits choose 2, 3
 * or 4 bits per pixel. Colours come from PangCanvas.paletteColors, 16 per palette slot. sizes,
 * paletteIndex and transparent hold either one shared entry or one per frame, and each method
 * checks the array length to choose.
 */
package pang;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet implements Constants {
  public Image[] images;
  /**
   * Raw packed bytes per frame, filled only when (format & 0x1C) is 8; decodeFrame reads them.
   */
  public byte[][] pixelData;
  public byte[] paletteIndex;
  public boolean[] transparent;
  public short[] sizes;
  public short[][] palettes;
  public byte format;

  public SpriteSheet(InputStream stream, String resourcePath, short count, short firstFrame, byte[] paletteIndex, boolean[] transparent, byte format, short[] sizes) {
    this.sizes = sizes;
    this.format = format;
    this.paletteIndex = paletteIndex;
    this.transparent = transparent;
    try {
      if (stream == null)
        stream = getClass().getResourceAsStream(resourcePath);

      skipFrames(stream, firstFrame);

      // The value 8 in bits 2 to 4 keeps the raw bytes for decodeFrame; any other value builds one
      // Image per frame now.
      if ((this.format & 0x1C) == 8) readPixelData(stream, count, firstFrame);
      else decodeImages(stream, count, firstFrame, false);

      // With per-frame tables and a nonzero first frame, the tables are rebased so that index 0 is
      // firstFrame, matching the local indices of images and pixelData. Example: firstFrame 3
      // fills this.sizes[0..1] from sizes[6..7].
      if ((this.sizes.length > 2) && (firstFrame != 0)) {
        this.sizes = new short[count * 2];
        this.paletteIndex = new byte[count];
        this.transparent = new boolean[count];
        for (int i = 0; i < count; i++) {
          this.sizes[(i * 2)] = sizes[((i + firstFrame) * 2)];
          this.sizes[(i * 2 + 1)] = sizes[((i + firstFrame) * 2 + 1)];
          // A single shared palette or transparency entry is copied to every frame.
          this.paletteIndex[i] = paletteIndex[paletteIndex.length > 1 ? i + firstFrame : 0];
          this.transparent[i] = transparent[transparent.length > 1 ? i + firstFrame : 0];
        }
      }
    }
    catch (Exception e) {
    }
    // A failed read is ignored. The stream is closed whenever a path was given, even a stream the
    // caller supplied; with a null path the caller's stream stays open, positioned after the
    // frames read.
    if (resourcePath != null) {
      try {
        stream.close();
      } catch (Exception e) {
      }
      stream = null;
    }
  }

  public void decodeFrame(short[] pixels, byte index) {
    // pixels must hold at least pixelCount values, rounded up to 4 for 2-bit data or 2 for 4-bit
    // data, since whole bytes are written.
    int pixelCount = this.sizes[0] * this.sizes[1];
    if (this.sizes.length > 2) pixelCount = this.sizes[(index * 2)] * this.sizes[(index * 2 + 1)];

    // Each palette slot spans 16 entries of paletteColors.
    int paletteBase = this.paletteIndex[0] * 16;
    if (this.paletteIndex.length > 1) paletteBase = this.paletteIndex[index] * 16;

    if ((this.format & 0x3) == 0) {
      // four 2-bit pixels per byte
      int pos = 0;
      int byteIndex = 0;

      while (pos < pixelCount) {
        byte packed = this.pixelData[index][byteIndex];
        // The top two bits hold the first pixel; masking with 3 discards the sign bits that >>
        // spreads from a negative byte.
        pixels[(pos + 3)] = PangCanvas.paletteColors[(paletteBase + (packed & 0x3))];
        int shifted = packed >> 2;
        pixels[(pos + 2)] = PangCanvas.paletteColors[(paletteBase + (shifted & 0x3))];
        int shifted2 = shifted >> 2;
        pixels[(pos + 1)] = PangCanvas.paletteColors[(paletteBase + (shifted2 & 0x3))];
        pixels[pos] = PangCanvas.paletteColors[(paletteBase + (shifted2 >> 2 & 0x3))];
        pos += 4;
        byteIndex++;
      }
    } else if ((this.format & 0x3) == 1) {
      // eight 3-bit pixels in every 3 bytes, decoded as one row
      decodeRows(this.pixelData[index], pixels, paletteBase >> 4, pixelCount, 0, 0);
    } else {
      // two 4-bit pixels per byte
      int pos = 0;
      int byteIndex = 0;

      while (pos < pixelCount) {
        byte packed = this.pixelData[index][byteIndex];
        // & 0xFF keeps the byte's sign out of the high nibble, so the index stays within 0 to 15.
        pixels[pos] = PangCanvas.paletteColors[(paletteBase + ((packed & 0xFF) >> 4))];
        pixels[(pos + 1)] = PangCanvas.paletteColors[(paletteBase + (packed & 0xF))];
        pos += 2;
        byteIndex++;
      }
    }
  }

  /**
   * sourceOffset is in pixels and is turned into a byte offset, so it must be a multiple of 4
   * (2-bit), 8 (3-bit) or 2 (4-bit).
   */
  public void decodeRows(byte[] rowBytes, short[] pixels, int paletteSlot, int pixelCount, int sourceOffset, int destOffset) {
    // Writes pixelCount colours into pixels starting at destOffset, reading from the byte that
    // holds pixel sourceOffset; pixelCount is consumed in whole groups of 4, 8 or 2 pixels.
    int paletteBase = paletteSlot * 16;

    if ((this.format & 0x3) == 0) {
      int srcStart = sourceOffset >> 2;
      int pos = 0;
      int byteIndex = 0;

      while (pos < pixelCount) {
        int dst = destOffset + pos;
        int packed = rowBytes[(srcStart + byteIndex)] & 0xFF;
        pixels[(dst + 3)] = PangCanvas.paletteColors[(paletteBase + (packed & 0x3))];
        int shifted = packed >> 2;
        pixels[(dst + 2)] = PangCanvas.paletteColors[(paletteBase + (shifted & 0x3))];
        int shifted2 = shifted >> 2;
        pixels[(dst + 1)] = PangCanvas.paletteColors[(paletteBase + (shifted2 & 0x3))];
        pixels[dst] = PangCanvas.paletteColors[(paletteBase + (shifted2 >> 2 & 0x3))];
        pos += 4;
        byteIndex++;
      }
    } else if ((this.format & 0x3) == 1) {
      // Eight 3-bit pixels fill 3 bytes, the first pixel in the top bits.
      int srcStart = (sourceOffset >> 3) * 3;
      int pos = 0;
      int byteIndex = 0;

      while (pos < pixelCount) {
        int dst = destOffset + pos;
        // Example: bytes 0x20 0x00 0x00 give packed 0x200000, so pixel 0 (bits 23 to 21) is index
        // 1 and the other seven are 0.
        int packed = (rowBytes[(srcStart + byteIndex)] & 0xFF) << 16 | (rowBytes[(srcStart + byteIndex + 1)] & 0xFF) << 8 | rowBytes[(srcStart + byteIndex + 2)] & 0xFF;
        for (int k = 0; k < 8; k++) {
          pixels[(dst + k)] = PangCanvas.paletteColors[(paletteBase + (packed >> 21 - k * 3 & 0x7))];
        }
        pos += 8;
        byteIndex += 3;
      }
    } else {
      int srcStart = sourceOffset >> 1;
      int pos = 0;
      int byteIndex = 0;

      while (pos < pixelCount) {
        int dst = destOffset + pos;
        int packed = rowBytes[(srcStart + byteIndex)] & 0xFF;
        pixels[dst] = PangCanvas.paletteColors[(paletteBase + ((packed & 0xFF) >> 4))];
        pixels[(dst + 1)] = PangCanvas.paletteColors[(paletteBase + (packed & 0xF))];
        pos += 2;
        byteIndex++;
      }
    }
  }

  /**
   * Redraws images that already exist: skips skipCount frames, then decodes imageCount frames into
   * images[firstIndex] onward; errors are ignored, and closing is attempted either way.
   */
  public void loadFromResource(String resourcePath, short imageCount, short firstIndex, short skipCount) {
    InputStream resourceAsStream = null;
    try {
      resourceAsStream = getClass().getResourceAsStream(resourcePath);
      skipFrames(resourceAsStream, skipCount);
      decodeImages(resourceAsStream, imageCount, firstIndex, true);
    } catch (Exception e) {
    }
    try {
      resourceAsStream.close();
    } catch (Exception e) {
    }
  }

  private void readPixelData(InputStream stream, short frameCount, short firstFrame) throws Exception {
    this.pixelData = new byte[frameCount][];
    int shift = 1;
    int multiplier = 1;
    if ((this.format & 0x3) == 1) {
      shift = 3;
      multiplier = 3;
    } else if ((this.format & 0x3) == 0) {
      shift = 2;
      multiplier = 1;
    }

    for (int frame = 0; frame < frameCount; frame++) {
      int size = this.sizes[0] * this.sizes[1];
      if (this.sizes.length > 2) size = this.sizes[((frame + firstFrame) * 2)] * this.sizes[((frame + firstFrame) * 2 + 1)];
      // Bytes per frame are pixels/4 at 2 bits, pixels/8*3 at 3 bits and pixels/2 at 4 bits; a
      // 16x16 frame takes 64, 96 or 128 bytes.
      this.pixelData[frame] = new byte[(size >> shift) * multiplier];
      // readFully blocks until the whole frame is read, or throws at end of stream.
      new DataInputStream(stream).readFully(this.pixelData[frame]);
    }
  }

  public void decodeImages(InputStream stream, short imageCount, short firstIndex, boolean reuseImages) throws Exception {
    // With reuseImages the existing images are drawn over, so images must already have firstIndex
    // + imageCount entries.
    if (!reuseImages) this.images = new Image[imageCount];

    int shift = 1;
    int multiplier = 1;

    if ((this.format & 0x3) == 1) {
      shift = 3;
      multiplier = 3;
    } else if ((this.format & 0x3) == 0) {
      shift = 2;
      multiplier = 1;
    }

    for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
      short width = this.sizes[0];
      short height = this.sizes[1];

      if (this.sizes.length > 2) {
        width = this.sizes[((imageIndex + firstIndex) * 2)];
        height = this.sizes[((imageIndex + firstIndex) * 2 + 1)];
      }

      DirectGraphics directGraphics;
      if (!reuseImages) {
        // New images are created width by height with colour argument 0, then filled one decoded
        // row per drawPixels call.
        this.images[imageIndex] = DirectUtils.createImage(width, height, 0);
        directGraphics = DirectUtils.getDirectGraphics(this.images[imageIndex].getGraphics());
      } else {
        directGraphics = DirectUtils.getDirectGraphics(this.images[(imageIndex + firstIndex)].getGraphics());
      }

      byte paletteSlot = this.paletteIndex[0];
      if (this.paletteIndex.length > 1) paletteSlot = this.paletteIndex[(imageIndex + firstIndex)];

      boolean isTransparent = this.transparent[0];
      if (this.transparent.length > 1) isTransparent = this.transparent[(imageIndex + firstIndex)];

      // The row buffer size follows the same byte rule as readPixelData, applied to one row of
      // width pixels.
      byte[] rowBytes = new byte[(width >> shift) * multiplier];
      short[] rowPixels = new short[width];

      for (int row = 0; row < height; row++) {
        new DataInputStream(stream).readFully(rowBytes);
        decodeRows(rowBytes, rowPixels, paletteSlot, width, 0, 0);
        DirectGraphics graphics = directGraphics;
        // isTransparent is passed as the transparency flag of drawPixels.
        directGraphics.drawPixels(rowPixels, isTransparent, 0, width, 0, row, width, 1, 0, 4444);
      }
      rowPixels = null;
      rowBytes = null;
    }
  }

  private void skipFrames(InputStream stream, short frameCount)
    throws Exception
  {
    int shift = 1;
    int multiplier = 1;
    if ((this.format & 0x3) == 1) {
      shift = 3;
      multiplier = 3;
    } else if ((this.format & 0x3) == 0) {
      shift = 2;
      multiplier = 1;
    }
    for (int frame = 0; frame < frameCount; frame++) {
      int size = this.sizes[0] * this.sizes[1];
      // Sizes are read from frame 0 onward, since the skipped frames come first in the stream.
      if (this.sizes.length > 2) size = this.sizes[(frame * 2)] * this.sizes[(frame * 2 + 1)];
      stream.skip((size >> shift) * multiplier);
    }
  }
}
