/*
 * Loads a sprite's frame images and frame rectangles from a resource name and a packed flags word.
 * The name's last character picks the path: '*' and '?' mark looping and optional sprites whose
 * images are not loaded here, '+' is stripped into baseName, and any other name loads at once.
 * Multi-frame images are decoded once through GameCanvas's PNG helpers and cut into frameCount
 * images before frameRects is built from sizes.
 */
package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite implements GameConstants {
	public short frameRects[];
	public boolean looping = false, cached;
	public String baseName;
	public Image frames[];
	public int frameCount;
	public boolean optional = false;
	
	/* The stream, index, info table, palette flags and type are not used. */
	public Sprite(InputStream in, String name, int flags, int index, byte info[], boolean palettes[], byte type, short sizes[], boolean cache) {
		load(name, flags, info, palettes, sizes, cache);
	}
	
	public Sprite(InputStream in, String name, int flags, int index, byte info[], boolean palettes[], byte type, short sizes[]) {
		load(name, flags, info, palettes, sizes, false);
	}
	
	private void load(String name, int flags, byte info[], boolean palettes[], short sizes[], boolean cache) {
		int seq = 0;
		String lastChar;
		
		frameCount = 1;
		// Bits 8 to 11 of flags give a frame count of up to 15; bit 7 marks a sequence that takes
		// sizes as its frame table directly.
		if((flags & 0xF00) != 0) {
			// For example, flags of 0x385 give a frameCount of 3 and leave 0x85; bit 7 then sets
			// seq and leaves 5.
			frameCount = (flags & 0xF00) >> 8;
			flags &= 0xFF;
		}
		
		if((flags & 0x80) == 0x80) {
			flags &= 0x7F;
			seq = -1;
		}
		
		this.cached = cache;
		
		lastChar = name.substring(name.length() - 1, name.length());
		if(lastChar.compareTo("*") == 0) {
			looping = true;
			baseName = name.substring(0, name.length() - 1);
			// For '*' and '?', frameCount becomes the flags left after masking, replacing any
			// count from bits 8 to 11.
			frameCount = flags;
		} else if(lastChar.compareTo("?") == 0) {
			optional = true;
			baseName = name.substring(0, name.length() - 1);
			frameCount = flags;
		} else if(lastChar.compareTo("+") == 0) {
			baseName = name.substring(0, name.length() - 1);
		}
		
		if(looping || optional)
			return;
		
		this.frames = new Image[frameCount];
		// readPngHeader and then readPngStream fill headerChunk and dataChunk, which
		// createPngImage reads for each frame index; clearPngBuffers follows.
		if(frameCount != 1) {
			InputStream stream = GameCanvas.instance.openResource(name);
			GameCanvas.instance.readPngHeader(stream);
			GameCanvas.instance.readPngStream(stream);
			GameCanvas.closeStream(stream);
			
			for(int i = 0; i < frameCount; i++)
				this.frames[i] = GameCanvas.instance.createPngImage(GameCanvas.instance.headerChunk, GameCanvas.instance.dataChunk, i);
			GameCanvas.instance.clearPngBuffers();
		} else {
			// A failed load leaves frames[0] null.
			try {
				this.frames[0] = Image.createImage(name);
			} catch(Exception e) {

			}
		}
		
		if(seq != 0) {
			// A sequence uses sizes as given, without slicing.
			frameRects = sizes;
			return;
		} else if(sizes == null) {
		
			// With no sizes, the remaining flags give the slice count.
			frameRects = MainClass.computeSlices(sizes, flags, this.frames[0]);
		} else {
			// sizes holds pairs, so its length is halved to get the count.
			frameRects = MainClass.computeSlices(sizes, sizes.length >> 1, this.frames[0]);
		}
	}
}
