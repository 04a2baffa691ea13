package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds the frames of one sprite, loaded from a strip image or from a single image.
 */
public final class Sprite implements GameConstants {
	public short collisionMap[];
	public boolean looping = false, cached;
	public String baseName;
	public Image frames[];
	public int frameCount;
	public boolean optional = false;
	
	/* The stream, directory length, directory block, flags and type id are not used. */
	public Sprite(InputStream in, String name, int frames, int dirLen, byte dirBlock[], boolean falloc[], byte tpId, short salloc[], boolean cache) {
		load(name, frames, dirBlock, falloc, salloc, cache);
	}
	
	public Sprite(InputStream in, String name, int frames, int dirLen, byte dirBlock[], boolean falloc[], byte tpId, short salloc[]) {
		load(name, frames, dirBlock, falloc, salloc, false);
	}
	
	private void load(String name, int frames, byte dirBlock[], boolean falloc[], short salloc[], boolean cache) {
		int seq = 0;
		String tname = name;
		String t;
		
		frameCount = 1;
		// Bits 8 to 11 of frames give a frame count of up to 15; bit 7 marks a sequence that takes
		// salloc as its collision map directly.
		if((frames & 0xF00) != 0) {
			frameCount = (frames & 0xF00) >> 8;
			frames &= 0xFF;
		}
		
		if((frames & 0x80) == 0x80) {
			frames &= 0x7F;
			seq = -1;
		}
		
		this.cached = cache;
		
		// A last character of '*' or '?' makes a name-only entry with no images loaded; '+' only
		// removes itself from the name. The name must not be empty.
		t = tname.substring(tname.length() - 1, tname.length());
		if(t.compareTo("*") == 0) {
			looping = true;
			baseName = tname.substring(0, tname.length() - 1);
			frameCount = frames;
		} else if(t.compareTo("?") == 0) {
			optional = true;
			baseName = tname.substring(0, tname.length() - 1);
			frameCount = frames;
		} else if(t.compareTo("+") == 0) {
			baseName = tname.substring(0, tname.length() - 1);
		}
		
		if(looping || optional)
			return;
		
		this.frames = new Image[frameCount];
		if(frameCount != 1) {
			InputStream _pin = GameCanvas.instance.openResource(name.toString());
			GameCanvas.instance.readPngHeader(_pin);
			GameCanvas.instance.readPngStream(_pin);
			GameCanvas.closeStream(_pin);
			
			for(int i = 0; i < frameCount; i++)
				this.frames[i] = GameCanvas.instance.createPngImage(GameCanvas.instance.headerChunk, GameCanvas.instance.dataChunk, i);
			GameCanvas.instance.clearPngBuffers();
		} else {
			// If loading fails, frames[0] stays null and that null is passed on to computeSlices.
			try {
				this.frames[0] = Image.createImage(name.toString());
			} catch(Exception e) {

			}
		}
		
		if(seq != 0) {
			collisionMap = salloc;
			return;
		} else if(salloc == null) {
		
			collisionMap = MainClass.computeSlices(salloc, frames, this.frames[0]);
		} else {
			// salloc holds pairs, so its length is halved to get the count.
			collisionMap = MainClass.computeSlices(salloc, salloc.length >> 1, this.frames[0]);
		}
	}
}
