/*
 * Runs the player's shot, with the mode read from GameCanvas.shotMode at reset: a rising rope in
 * modes 0 and 1, a rope that can stick under a solid tile in mode 3, and four bolts in mode 2
 * whose outer two drift sideways. reset must run before update and paint. Each tick, update moves
 * the shot and tests it against tiles, enemies and balls through the private hit methods, and
 * paint draws what update left. The hit methods share posX and posY with update: update loads the
 * scan start into them and hitTile writes the stop point back. Clearing active ends the shot, and
 * from then on update and paint return at once.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public final class Hook implements GameConstants {
	public byte mode;
	public boolean active = false;
	
	private int posX, posY;
	public int groundY;
	/**
	 * In mode 2, xs holds 16.16 fixed point and ys whole pixels; other modes use only index 0,
	 * with both in whole pixels.
	 */
	public int xs[] = new int[4];
	public int ys[] = new int[4];
	/**
	 * Per bolt, state 0 is gone, 1 is flying and 2 is stopped on a tile; timers counts a stopped
	 * bolt down to state 0.
	 */
	public byte states[], timers[];
	
	/**
	 * frame cycles the rope animation through 0 to 2; stage and delay drive mode 3's sticking
	 * phases.
	 */
	public byte frame, stage, delay;
	
	public Hook() {
		states = new byte[4];
		timers = new byte[4];
	}
		
	public final void reset() {
		mode = GameCanvas.shotMode;
		active = true;
		stage = delay = 0;
		
		if(mode == 2) {
			// Every bolt starts 11 pixels above the player's feet.
			for(int i = 0; i < 4; i++)
				ys[i] = (GameCanvas.playerY >> 16) + (playerSize[1] >> 1) - 11;
				
			// The left pair starts one sprite width minus 3 left of the player and the right pair
			// 3 to the right, shifted back into 16.16.
			xs[0] = ((GameCanvas.playerX >> 16) - spriteSizes[20] + 3) << 16;
			xs[1] = ((GameCanvas.playerX >> 16) - spriteSizes[20] + 3) << 16;
			states[0] = 1; timers[0] = 0;
			states[1] = 1; timers[1] = 0;
			xs[2] = ((GameCanvas.playerX >> 16) + 3) << 16;
			states[2] = 1; timers[2] = 0;
			xs[3] = ((GameCanvas.playerX >> 16) + 3) << 16;
			states[3] = 1; timers[3] = 0;
		} else {
			frame = 0;
			// groundY is the player's feet and the bottom of the rope; the tip starts one sprite
			// height above the player's top.
			groundY = (GameCanvas.playerY >> 16) + (playerSize[1] >> 1);
			ys[0] = groundY - (playerSize[1] >> 1) - spriteSizes[1];
			xs[0] = GameCanvas.playerX >> 16;
		}
	}
	
	public final void update() {
		if(!active)
			return;
		
		int a, n;
		
		// A tile or enemy hit ends the shot before the ball test runs.
		if(mode == 0 || mode == 1) {
			posY = ys[0];
			if(hitTile((byte)0) || hitEnemy((byte)0)) {
				deactivate();
				return;
			}
			// On a hit, hitBall ends the shot itself, so this only returns; otherwise the tip
			// rises 7 pixels.
			if(hitBall((byte)0) || hitEnemy((byte)0))
				return;
			
			ys[0] -= 7;	
		} else if(mode == 3) {
			posY = ys[0];
			if(hitBall((byte)0) || hitEnemy((byte)0))
				return;
			
			// delay counts down stage 1 (stuck, 30 updates) and then stage 2 (15 updates), after
			// which the hook ends; in stage 0 delay stays 0.
			if(delay != 0) {
				delay--;
				if(delay == 0) {
					if(stage == 1) {
						stage = 2;
						delay = 15;
					} else {
						deactivate();
						return;
					}
				}
			}
			
			if(stage == 0) {
				if(hitTile((byte)0)) {
					// A posY of -1 means hitTile broke the tile, which ends the hook; otherwise
					// posY holds the tile's lower edge, or 0 at the ceiling, and the hook sticks
					// there.
					if(posY != -1) {
						ys[0] = posY;
						stage = 1; delay = 30;
					} else {
						deactivate();
					}
					return;
				} else {
					ys[0] -= 7;
				}
			}
		} else {
			n = 0;
			for(a = 0; a < 4; a++) {
				// A stopped bolt's timer of 3 runs out on the third update after the hit and
				// clears the bolt.
				if(timers[a] != 0) {
					timers[a]--;
					if(timers[a] == 0) {
						states[a] = 0;
					}
				}
				
				if(states[a] == 1) {
					// posX and posY hold the start of this step's scan; hitTile overwrites them
					// with the stop point, which is copied back below.
					posX = xs[a];
					posY = ys[a];
					
					if(hitTile((byte)a)) {
						ys[a] = posY; xs[a] = posX;
						states[a] = 2; timers[a] = 3;
					} else if(!hitBall((byte)a) && !hitEnemy((byte)a)) {
						// Bolts rise 11 pixels per update, the same 11 rows scanned per step in
						// hitTile and hitBall.
						ys[a] -= 11;
						if(a == 0) {
							xs[0] -= 57142;
						} else if(a == 3) {
							xs[3] += 57142;
						}
					}
				}
				// n counts bolts that are flying or stopped; when none are left, the spread ends.
				if(states[a] != 0)
					n++;
			}
			
			if(n == 0) {
				deactivate();
				return;
			}
		}
	}
	
	public final void paint(Graphics g) {
		int a, y, ang;
		
		if(!active)
			return;
		
		if(mode == 2) {
			// The +4 and +10 in the draw calls move playfield coordinates to screen coordinates,
			// matching this clip origin.
			g.setClip(4, 10, playfieldSize[0], playfieldSize[1]);
			for(a = 0; a < 4; a++) {
				ang = 0;
				if(a > 1)
					ang = 2;
					
				// states >> 1 picks frame 10 for a flying bolt and 11 for a stopped one; the last
				// argument is 0 for the left pair and 2 for the right.
				if(states[a] != 0)
					GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.shotSprite, 10 + (states[a] >> 1), 
						(xs[a] >> 16) + 4 - spriteSizes[20] / 2, (ys[a]) + 10, 0, ang);
			}
			return;
		}
		
		// A clip height of groundY cuts the rope off at the player's feet.
		g.setClip(4, 10, playfieldSize[0], groundY);
		
		if(mode == 3) {
			// The head frame is 0 in stage 0, 6 in stage 1 and 8 in stage 2.
			ang = 0;
			if(stage != 0)
				ang = 4 + stage * 2;
			GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.shotSprite, ang, xs[0] + 4 - spriteSizes[0] / 2,
				(ys[0] + 10), 0, 0);
			
			// Rope segments use frame ((3 + stage / 2) << 1) + 1, which is 7 in stages 0 and 1 and
			// 9 in stage 2, tiled down to groundY.
			y = ys[0] + spriteSizes[1] + 10;
			while(y < groundY + 10) {
				GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.shotSprite, (3 + (stage / 2) << 1) + 1, xs[0] + 4 - spriteSizes[0] / 2,
					(y), 20, 0);
				y += spriteSizes[1];
			}
			return;
		}
		
		// Head frames are 0, 2 and 4, each with a rope frame one higher.
		GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.shotSprite, frame << 1, xs[0] + 4 - spriteSizes[0] / 2, ys[0] + 10, 0, 0);
		
		y = ys[0] + spriteSizes[1] + 10;
		while(y < groundY + 10) {
			GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.shotSprite, (frame << 1) + 1, xs[0] + 4 - spriteSizes[0] / 2,
				(y), 20, 0);
			y += spriteSizes[1];
		}
		
		// The animation advances only while the game is not paused.
		if(GameCanvas.pauseState == 0) {
			frame++;
			if(frame > 2) frame = 0;
		}
	}
	
	/**
	 * Splits the first ball the shot touches. For the spread, each bolt scans its 11-row path,
	 * and bolts pay half the usual score.
	 */
	private boolean hitBall(byte id) {
		int a, j, x, y, tx, ty, t, s;
		
		x = xs[id];
		y = ys[id];
		// Only alive balls in state 0 count, and the first hit ends the search.
		for(a = 0; a < GameCanvas.ballCount; a++) {
			if(!GameCanvas.balls[a].alive || GameCanvas.balls[a].state != 0)
				continue;
			
			if(mode == 2) {
				x = posX;
				y = posY;
				// Scans rows posY to posY + 10, the span the bolt covers this step, drifting x per
				// row for outer bolts just as hitTile does.
				for(j = 0; j < 11; j++) {
					if(id == 0) {
						x -= 5194;
					} else if(id == 3) {
						x += 5194;
					}
					// circle test with 4 fractional bits
					ty = (y + j) << 4;
					tx = x >> 12;
					// A negative value of the expanded circle equation puts the point inside the
					// ball.
					if(tx * tx + ty * ty + GameCanvas.balls[a].coefX * tx + GameCanvas.balls[a].coefY * ty + GameCanvas.balls[a].coefConst < 0) {
						s = ballScores[GameCanvas.balls[a].level] >> 1;
						// The level bonus adds s * levelIndex / 40: with s at 100 and levelIndex
						// at 20, the score rises by 150.
						GameCanvas.score += s + (s * GameCanvas.levelIndex / 40);
						GameCanvas.balls[a].split();
						// Only this bolt ends; the others keep flying.
						states[id] = 0;
						return true;
					}
				}
			} else {
				// The tip is in whole pixels, so it gets the same 4 fractional bits by a left
				// shift.
				ty = y << 4;
				tx = x << 4;
				t = x - GameCanvas.balls[a].screenX;
				if(t < 0) t = -t;
				// The second test catches a ball touching the rope below the tip, within the
				// radius plus 2 pixels.
				if(tx * tx + ty * ty + GameCanvas.balls[a].coefX * tx + GameCanvas.balls[a].coefY * ty + GameCanvas.balls[a].coefConst < 0 || 
					(t <= GameCanvas.balls[a].radius + 2 && y <= GameCanvas.balls[a].screenY && groundY > GameCanvas.balls[a].screenY)) {
					s = ballScores[GameCanvas.balls[a].level];
					GameCanvas.score += s + (s * GameCanvas.levelIndex / 40);
					GameCanvas.balls[a].split();
					GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
					deactivate();
					return true;
				}
			} 
		}
		
		return false;
	}
	
	/**
	 * Tests the shot against each alive enemy in phase 0 or 1, using a blockSize box centred on
	 * the enemy; x must be in pixels, so mode 2 drops the fraction.
	 */
	private boolean hitEnemy(byte i) {
		int a;
		int x, y, gx, gy;
		
		x = xs[i];
		if(mode == 2)
			x >>= 16;
		y = ys[i];
		
		for(a = 0; a < GameCanvas.enemyCount; a++) {
			if(!GameCanvas.enemies[a].alive || GameCanvas.enemies[a].phase > 1)
				continue;
			
			gx = GameCanvas.enemies[a].x - (blockSize[0] >> 1);
			gy = GameCanvas.enemies[a].y - (blockSize[1] >> 1);
			// Skips enemies whose box misses x or lies wholly above the shot point.
			if(x < gx || x > gx + blockSize[0] || y > gy + blockSize[1])
				continue;
			
			if(mode == 2) {
				// A bolt hits only inside the box's height, and only that bolt is cleared.
				if(y >= gy) {
					states[i] = 0;
				} else {
					continue;
				}
			} else {
				// The rope runs from the tip down to groundY, so it hits once the ground reaches
				// the box top; in mode 3 an enemy of type 2 is hit without ending the hook.
				if(groundY >= gy) {
					if(mode == 3) {
						if(GameCanvas.enemies[a].type != 2) {
							deactivate();
						}
					} else {
						deactivate();
					}
				} else {
					continue;
				}
			}
		
			GameCanvas.enemies[a].onHit();
			return true;
		}
		return false;
	}
	
	/**
	 * Finds where the shot stops, leaving the stop point in posY (and posX in mode 2) and
	 * returning true.
	 */
	private boolean hitTile(byte i) {
		int x, y;
		short p, q;
		int j0, j, k, n;
		
		x = xs[i];
		y = ys[i];
		
		// In mode 2 the side walls clamp posX to half a sprite width inside the playfield edge,
		// and y at or below 0 stops at the ceiling.
		if(x < 0 && mode == 2) {
		
			posY = y;
			posX = (spriteSizes[20] / 2) << 16;
			return true;
		} else if((x >> 16) + spriteSizes[20] / 2 >= playfieldSize[0] && mode == 2) {
		
			posY = y;
			posX = (playfieldSize[0] - spriteSizes[20] / 2) << 16;
			return true;
		} else if(y <= 0) {
		
			posY = 0; posX = x;
			return true;
		}
		
		if(mode == 2) {
			k = posX;
			j0 = posY;
			
			// tileGrid rows are 29 entries wide; the low 5 bits are the tile id, with 0 meaning
			// empty.
			for(j = 0; j < 11; j++) {
				if(i == 0) {
					k -= 5194;
				} else if(i == 3) {
					k += 5194;
				}
				p = (short)((k >> 16) / tileSize[0]);
				q = (short)((j0 + j) / tileSize[1]);
				// tiles 23..25 let the shot pass
				if(((n = GameCanvas.tileGrid[q * 29 + p]) & 0x1F) != 0 && ((n & 0x1F) < 23 || (n & 0x1F) > 25)) {
					// The bolt stops half a sprite below the tile's lower edge; for example, with
					// tileSize[1] at 8 and row 3, that is 32 minus half the sprite.
					posY = ((q + 1) * tileSize[1]) - spriteSizes[21] / 2;
					posX = k;
					return true;
				}
			}
		} else {
			// The rope scans 7 rows from its tip, matching the 7 pixels it rises per update.
			j0 = posY;
			p = (short)(x / tileSize[0]);
			for(j = 0; j < 7; j++) {
				q = (short)((j0 + j) / tileSize[1]);
				if(((n = GameCanvas.tileGrid[q * 29 + p]) & 0x1F) != 0 && ((n & 0x1F) < 23 || (n & 0x1F) > 25)) {
					// posY takes the tile's lower edge so that a mode 3 hook can stick there.
					posY = (q + 1) * tileSize[1];
					// only tiles below 10 break
					if((n & 0x1F) >= 10)
						return true;

					GameCanvas.score += 500 + (500 * GameCanvas.levelIndex / 40);
					// revealedBits is cleared before floodFillTile, so any nonzero value
					// afterwards comes from this break.
					GameCanvas.revealedBits = 0;
					GameCanvas.instance.floodFillTile(p, q);
					GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
					if(GameCanvas.revealedBits != 0) {
						// revealedBits minus 1 selects the item; 6, and 5 when extraLifeAvailable is 0,
						// give a random item from 8 to 20.
						k = (byte)(GameCanvas.revealedBits - 1);
						// For example, a revealedBits of 5 gives k of 4, which spawns item 5.
						if(k == 6) {
							k = 8 + GameCanvas.randomInt(13);
						} else if(k == 4) {
							k = 5;
						} else if(k == 5) {
							k = 7;
							if(GameCanvas.extraLifeAvailable == 0) {
								k = 8 + GameCanvas.randomInt(13);
							}
						}
						GameCanvas.spawnItem((byte)k, x, j0);
					}
					// -1 tells mode 3 that the tile broke.
					posY = -1;
					return true;
				}
			}
		}
		return false;
	}
	
	private void deactivate() {
		active = false;
	}
	
}
