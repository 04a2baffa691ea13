/*
 * The MIDlet entry point. startApp runs once and loads saved progress from the "HiScore" record
 * store, then builds the GameCanvas, shows it and starts its thread. The loaded values live in
 * public fields, which saveScores writes back as one record. destroyApp drops the static
 * GameCanvas references. computeSlices turns an image and a list of frame sizes into source
 * rectangles.
 */
package pang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 
 * Clase principal. Hereda de MIDlet 
 */
public class MainClass extends MIDlet implements GameConstants {
	
	/**
	 * The constructor sets this, and quit uses it and then clears it.
	 */
	public static MainClass instance;
	
	private GameCanvas canvas;
	public int[] highScores;
	public int score;
	public int lives;
	public int stage;
	public int level;
	/** Highest level index unlocked; saved in the record after level. */
	public int maxLevel;
	/** The opciones sound switch: 1 on, 0 off; saved in the record after maxLevel. */
	public byte soundOn = 1;
	public static RecordStore store;
		
    public void destroyApp(boolean unconditional) {
    	// Nulling these statics drops the references that GameCanvas keeps to sprites, arrays and
    	// music paths.
    	GameCanvas.random=null;
    	GameCanvas.drawGraphics=null;
    	GameCanvas.playerSprite=null;
    	GameCanvas.ballSprite=null;
    	GameCanvas.balls=null;
    	GameCanvas.enemySprite=null;
    	GameCanvas.enemies=null;
    	GameCanvas.shotSprite=null;
    	GameCanvas.shots=null;
    	GameCanvas.blockSprite=null;
    	GameCanvas.blockImages=null;
    	GameCanvas.blockData=null;
    	GameCanvas.iconSprite=null;
    	GameCanvas.items=null;
    	GameCanvas.digitSprite=null;
    	GameCanvas.panelSprite=null;
    	GameCanvas.levelData=null;
    	GameCanvas.tileGrid=null;
    	GameCanvas.levelTiles=null;
    	GameCanvas.menuMusic=null;
    	GameCanvas.titleMusic=null;
    	GameCanvas.levelStartMusic=null;
    	GameCanvas.bonusMusic=null;
    	GameCanvas.deathMusic=null;
    	GameCanvas.gameOverMusic=null;
    	GameCanvas.fontSprite=null;
    	GameCanvas.transitionSprite=null;
    	GameCanvas.overlaySprite=null;
    }

    /**
     * The result holds four shorts per frame: width, height, x and y. The two early returns give a
     * single width and height pair instead. If the image can't be read, the width and height fall
     * back to 1.
     */
    static short[] computeSlices(short[] sizes, int frameCount, Image image) {
    	int imgHeight = 1;
    	int imgWidth = 1;
    	try {
    		imgHeight = image.getHeight();
    		imgWidth = image.getWidth();
    	} catch (Exception ex) {
    	}
		short[] rects;
		if(sizes==null) {
			// With no sizes, the image is cut into frameCount equal strips stacked from the top.
			// For example, a 16x48 image with 3 frames gives 16x16 slices at y 0, 16 and 32. A
			// frameCount of 0 counts as 1.
			if(frameCount==0) frameCount=1;
	    	rects = new short[frameCount<<2];
	    	int j=0;
	    	short sliceHeight = (short)(imgHeight/frameCount);
	    	short sliceWidth = (short)imgWidth;
	    	short posY = 0, posX = 0;
	    	for(j=0; j<frameCount; j++) {
	            rects[4*j + 2] = posX;
	            rects[4*j + 3] = posY;
	            rects[4*j + 0] = sliceWidth;
	            rects[4*j + 1] = sliceHeight;
	            posY += sliceHeight;
	    	}
	    	return rects;
		} 
		// A first size of -1 means the whole image is one frame.
		if(sizes[0]==-1) {
			rects = new short[2];
	        rects[0] = (short) imgWidth;
	        rects[1] = (short) imgHeight;
	        return rects;

		}
		if(frameCount==1) {
			rects = new short[2];
	        rects[0] = sizes[0];
	        rects[1] = sizes[1];
	        return rects;
		} 
		// Frames stack down a column. When the next frame would pass the image bottom, a new
		// column starts to the right of the widest frame so far, and the sizes are reused in
		// pairs. Example with sizes {10,20}, height 50 and 4 frames: (0,0), then (0,20); then
		// 40+20 > 50 moves to (10,0), then (10,20).
		rects = new short[frameCount<<2];
		int i=0;
		short x=0, y=0, columnWidth=0;
		for(int j=0; j<frameCount; j++) {
			if((y+sizes[2*i+1])>image.getHeight()) {
				y=0;
				x += columnWidth;
				columnWidth = 0;
			}
	    	rects[4*j + 2] = x;
	        rects[4*j + 3] = y;
			rects[4*j + 0] = sizes[2*i];
			rects[4*j + 1] = sizes[2*i + 1];
			y+=sizes[2*i + 1];
			if(columnWidth<rects[4*j + 0]) columnWidth=rects[4*j + 0];
			i++;
			if(2*i >= sizes.length) i=0;
		}
		return rects;
	}

	public void pauseApp() {
		
	}

	public static void quit() {
		// destroyApp runs before notifyDestroyed, so the statics are released first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * The record holds five high scores and then score, lives, stage, level and maxLevel, all
	 * written as ints, and last the sound setting (soundOn) as a byte. Mode 1 adds the first
	 * record. Any other mode overwrites record 1, which must already exist.
	 */
	public final void saveScores(byte mode) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		
		// Any exception in writing or storing is swallowed without notice.
		try {
			// This write order must match the reads in loadScores.
			for(int i=0; i<5; i++) dataOutputStream.writeInt(highScores[i]);
			dataOutputStream.writeInt(score);
			dataOutputStream.writeInt(lives);
			dataOutputStream.writeInt(stage);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(maxLevel);
			dataOutputStream.writeByte(soundOn);
			dataOutputStream.close();
			byte[] bytes = byteArrayOutputStream.toByteArray();
			store = RecordStore.openRecordStore("HiScore", true);
			if(mode == 1) store.addRecord(bytes, 0, bytes.length);
			else store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) { }	
	}

	public void startApp() {
		// The static flag stops a later startApp call, such as one after a pause, from building a
		// second canvas.
		if(started) return;
		started = true;
		// highScores must exist before loadScores fills it.
		highScores = new int[5];
		System.gc();
		loadScores();
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	private static volatile boolean started = false;

	public MainClass() {
		instance = this;
	}

	private void loadScores(){
		try {
		
			store = RecordStore.openRecordStore("HiScore", true);
			// An empty store gets default values and a first record, added with mode 1; maxLevel
			// stays 0 and soundOn stays 1. The store is closed first because saveScores opens it
			// again.
			if(store.getNumRecords()==0) {
				for(int i=0; i<5; i++) highScores[i] = GameConstants.defaultScores[i];
				score = 0;
				lives = 1;
				stage = 1;
				level = GameConstants.defaultScores[4];
				store.closeRecordStore();
				saveScores((byte)1);
			} else {
				// Fields are read in the order saveScores writes them. If the record is short, the
				// read throws and the fields not yet read keep their values.
				byte[] bytes = store.getRecord(1);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
				for(int i=0; i<5; i++) highScores[i] = dataInputStream.readInt();
				score = dataInputStream.readInt();
				lives = dataInputStream.readInt();
				stage = dataInputStream.readInt();
				level = dataInputStream.readInt();
				maxLevel = dataInputStream.readInt();
				soundOn = dataInputStream.readByte();
				dataInputStream.close();
				store.closeRecordStore();
			}
		
		} catch (Exception e) {}
		// These paths and sprites are set after the try block, so they load even when reading the
		// store fails.
		GameCanvas.menuMusic = "/pang/Resources/present.mid";
		GameCanvas.titleMusic = "/pang/Resources/intro.mid";
		GameCanvas.bonusMusic = "/pang/Resources/clearphase.mid";
		GameCanvas.deathMusic = "/pang/Resources/deadmain.mid";
		GameCanvas.levelStartMusic = "/pang/Resources/breakbrick.mid";
		GameCanvas.gameOverMusic = "/pang/Resources/gameover.mid";
		GameCanvas.titleOverlaySprite = new Sprite(null, "/pang/Resources/topgam.png", 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, (byte)0, null);
		GameCanvas.cloudSprite = new Sprite(null, "/pang/Resources/presents.png", 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, (byte)0, null);
		GameCanvas.titleTileSprite = new Sprite(null, "/pang/Resources/ruido.png", 4, 0, GameConstants.screenWidth, GameConstants.screenHeight, (byte)0, null);
		GameCanvas.fontSprite = new Sprite(null, "/pang/Resources/typo.png", 116, 0, GameConstants.fontWidth, GameConstants.fontHeight, (byte)0, GameConstants.fontGlyphSizes, true);
		GameCanvas.darkFontSprite = new Sprite(null, "/pang/Resources/typo_dark.png", 116, 0, GameConstants.fontWidth, GameConstants.fontHeight, (byte)0, GameConstants.fontGlyphSizes, true);
	}
	
	static {
		System.gc();
	}
}
