/*
 * A falling pickup. launch places it and gives it a life of 100 updates. Each update drops it,
 * rests it on the field floor or a solid tile, and applies its effect to GameCanvas state when the
 * overlap check returns 3. render draws it. The vertical position is kept in 16.16 fixed point in
 * yFixed, while x stays in whole pixels.
 */
package pang;

public final class Bubble implements GameConstants {
	public boolean active = false;
	public int x, yFixed;
	public byte kind;
	public short life;
	private byte phase;
	public byte frame;
	private byte direction;
	
	public Bubble() {
	}
	
	/**
	 * Kind 3 steps phase 0,1,2,2,1,0,0,1 because a step out of range flips direction and steps
	 * back. Kind 4 toggles between 0 and 1. The offsets pack the frames: kinds 0-2 use frames 0-2,
	 * kind 3 uses 3-5, kind 4 uses 6-7, kind 5 is 8, and kind 8 is 15.
	 */
	private void advanceAnimation() {
		if(kind == 3) {
			phase += direction;
			if(phase < 0 || phase > 2) {
				direction = (byte)-direction;
				phase += direction;
			}
		} else if(kind == 4) {
			phase++;
			if(phase == 2) phase = 0;
		}
		frame = (byte)(kind + phase);
		if(kind > 3) frame += 2;
		if(kind > 4) frame++;
		if(kind > 7) frame += 4;
	}
	
	public final void launch(int x, int y, byte kind) {
		active = true;
		this.x = x;
		this.yFixed = y << 16;
		this.kind = kind;
		this.life = 100;
		phase = 0;
		direction = 1;
		frame = (byte)(kind + phase);
		if(kind > 3) frame += 2;
		if(kind > 4) frame++;
		if(kind > 7) frame += 4;
	}
	
	public final void update() {
		if(!active) return;
		life--;
		if(life == 0) active = false;
		// In 16.16 fixed point, 260000 is just under 4 pixels per update.
		yFixed += 260000;
		advanceAnimation();
		if((yFixed >> 16) + itemSize[1] >= fieldSize[1]) {
			yFixed = (fieldSize[1] - itemSize[1]) << 16;
		} else {
			short tx = (short)(x / tileSize[0]);
			short ty = (short)(((yFixed >> 16) + itemSize[1]) / tileSize[1]);
			byte ti = 0;
			// The cell's low five bits are used, with 29 cells per row. Any non-zero value other
			// than 23, 24 or 25 rests the bottom edge on the top of that tile row.
			if((ti = (byte)(GameCanvas.tileGrid[ty * 29 + tx] & 0x1f)) != 0 && ti != 23 && ti != 24 && ti != 25) {
				yFixed = (ty * tileSize[1] - itemSize[1]) << 16;
			}
		}
		byte status = GameCanvas.getOverlapFlags(x - ((itemSize[0] >> 1) - 2), (yFixed >> 16) - ((itemSize[1] >> 1) - 2), itemSize[0] - 4, itemSize[1] - 4);
		if(status == 3) {
			active = false;
			GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
			GameCanvas.score += 500 + 500 * GameCanvas.levelIndex / 40;
			if(kind < 3) {
				GameCanvas.lifeIconSet = kind;
				GameCanvas.shotMode = (byte)(kind+1);
				return;
			}
			if(kind == 3) {
				GameCanvas.shieldFrame = 1;
				return;
			}
			if(kind == 4) {
				GameCanvas.bubbleWave = 1;
				return;
			}
			if(kind == 5) {
				GameCanvas.stunTimer = 70;
				return;
			}
			if(kind == 6) {
				GameCanvas.slowTimer = 70;
				GameCanvas.levelTimeLimit+=100;
				return;
			}
			if(kind == 7) {
				if(GameCanvas.livesCount < 4) {
					GameCanvas.livesCount++;
					GameCanvas.extraLifeAvailable = 0;
				}
				return;
			}
			if(kind > 7) {
				GameCanvas.score += 2000 + 2000 * GameCanvas.levelIndex / 20;
				GameCanvas.scoreFlashTimer = 8;
				GameCanvas.scoreX = (short)(x + (itemSize[0] >> 1));
				GameCanvas.scoreY = (short)(yFixed >> 16);
				return;
			}
		}
	}
	
	public final void render() {
		if(!active) return;
		// In its last 30 updates it is drawn only on every fourth frame.
		if(life > 30 || GameCanvas.frameCounter % 4 == 0) GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.iconSprite, frame, x + 4 - (itemSize[0] >> 1), (yFixed >> 16) + 10, 0, 0);
	}
}
