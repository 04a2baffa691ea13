/*
 * An enemy with three behaviours chosen by type: type 0 walks on tiles and turns at the field
 * edges, type 1 runs a sequence of moves driven by a timer, and type 2 flies a fixed path. spawn
 * resets it. Each update counts down flashTimer, checks the balls and the player overlap, runs the
 * movement for the type, then calls animate. state and animFrame pick spriteIndex from the type's
 * animation table, and setState restarts that animation. phase tracks how far the enemy is through
 * being hit.
 */
package pang;

public final class Monster implements GameData {

	public byte state;
	public byte type; // el tipo de monstruo
	public byte phase; // si esta muriendo, en la primera fase de muerte?
	public boolean alive; 
	public byte facing;
	public byte spriteIndex;
	public byte spriteBase;
	public byte animFrame;
	public byte prevFrame;
	public byte frameCount;
	public short timer;
	public byte subState;
	public int x;
	public int y;  // x, y posicion
	public byte nextSubState;
	public short savedTimer;
	public short velX;
	public short velY;
	public byte fallSpeed;
	public short cooldown;
	public short[] particles;
	public byte flashTimer;
	public byte hitCount;

	/**
	 * spriteIndex is read before the step, so prevFrame names the frame just shown. animFrame
	 * advances on every other frameCounter tick and wraps at frameCount; for a type 0 in phase 3,
	 * that wrap ends it.
	 */
	private void animate() {
		if(type == 0) spriteIndex = walkerAnims[state][animFrame];
		else if(type == 1) spriteIndex = platformAnims[state][animFrame];
		else if(type == 2) spriteIndex = flyerAnims[state][animFrame];
		prevFrame = animFrame;
		if(GameCanvas.frameCounter % 2 == 0) {
			animFrame++;
			if(animFrame == frameCount) {
				if(type == 0 && phase == 3) alive = false;
				animFrame = 0;
			}
		}
	}

	/**
	 * Runs for type 2 when timer expires. Substate 0 goes to the path in substate 1, which lasts
	 * (length-1)*2 updates: one play of animation 1 at two updates per frame. The path leads to
	 * substate 2 for 50 updates. A phase 1 recoil restores the substate and timer saved in
	 * checkBallHit, and phase 2 ends the enemy.
	 */
	private final void advanceState() {
		if(subState == 0) {
			subState = 1;
			setState((byte) 1);
			timer = (short)((flyerAnimLengths[1] - 1) * 2);
			return;
		} 
		if(subState == 1) {
			facing = 2;
			subState = 2;
			setState((byte) 0);
			timer = 50;
			return;
		} 
		if(phase == 1) {
			subState = nextSubState;
			// Substate 2, leaving, shows animation 0, as set when it began.
			setState(subState == 2 ? (byte) 0 : subState);
			// setState reset animFrame to 0, so the saved frame is put back.
			animFrame = spriteBase;
			phase = 0;
			timer = savedTimer;
			return;
		} 
		if(phase == 2) alive = false;
	}
	
	/**
	 * Sets a velocity that reaches the target in timer steps. timer is the larger of |dx| and |dy|
	 * divided by speed, cut to a byte and at least 1. For dx 40, dy -10 and speed 4: timer 10,
	 * velX 4, velY -1, facing 2. Integer division drops remainders.
	 */
	private void aimAt(int tx, int ty, int speed) {
		int dx = tx - x;
		int dy = ty - y;
		facing = 2;
		if(dx < 0) facing = 1;
		int adx = dx;
		if(adx < 0) adx = -adx;
		int ady = dy;
		if(ady < 0) ady = -ady;
		if(adx < ady) adx = ady;
		timer = (short)(byte)(adx / speed);
		if(timer == 0) timer = 1;
		velX = (short)(dx / timer);
		velY = (short)(dy / timer);
	}
	
	/**
	 * Checks are skipped while hit or flashing, except for a type 0 in phase 3. Only the first
	 * overlapping ball is handled.
	 */
	private final void checkBallHit() {
		if(phase != 0 || flashTimer != 0) {
			if(type != 0 || phase != 3) return;
	    }
	    for(int i = 0; i < GameCanvas.ballCount; i++) {
	    	int bx = x - (enemyFrameSizes[spriteIndex*2] >> 1);
	   		int by = y - (enemyFrameSizes[spriteIndex*2+1] >> 1);
	   		int bw = enemyFrameSizes[spriteIndex*2];
	   		int bh = enemyFrameSizes[spriteIndex*2+1];
	        // This box matches the doubled sprite that render draws in phase 3. Its left edge is x
	        // - w + 5, its width (w - 5)/2, and its top is 5 pixels lower.
	        if(type == 0 && phase == 3) {
	        	bx = x - enemyFrameSizes[spriteIndex*2] + 5;
	       		by += 5;
	       		bw = (enemyFrameSizes[spriteIndex*2] - 5) >> 1;
	       		bh -= 5;
	        }
	        if(GameCanvas.balls[i].overlapsRect(bx, by, bw, bh)) {
				// A type 0 only flashes and splits the ball; a type 1 also takes onHit.
				if(type == 0) {
			    	flashTimer = 20;
			    	GameCanvas.balls[i].split();
			    }
				if(type == 1) {
			    	flashTimer = 20;
			    	GameCanvas.balls[i].split();
			    	onHit();
			    	return;
	    		}
	        	if(type == 2) {
	        		// A type 2 recoils for 18 updates in substate 3 and state 2, saving its frame,
	        		// substate and timer for advanceState. Each living type 2 among the first four
	        		// enemies gets 100 updates of flashTimer, which skips their ball checks.
	        		spriteBase = animFrame;
	        		setState((byte) 2);
	        		phase = 1;
	        		nextSubState = subState;
	        		subState = 3;
	        		savedTimer = timer;
	        		timer = 18;
	        		for(int j = 0; j < 4; j++) {
	        			if(GameCanvas.enemies[j].type == 2 && GameCanvas.enemies[j].alive) {
	        				GameCanvas.enemies[j].flashTimer = 100;
	        			}
	        		}
	        		return;
			    }
	        	return;
	        }
	    }
	}
	
	private final void checkHazard() {
		// A type 0 never dazes the player, and no enemy does while in phase 2 or while
		// playerDazedTimer runs. An overlap flag of 3 starts 60 updates of it.
		if(phase != 2 && GameCanvas.playerDazedTimer == 0 && type != 0
				&& GameCanvas.getOverlapFlags(x - ((enemyFrameSizes[spriteIndex*2] >> 1)), y - ((enemyFrameSizes[spriteIndex*2 + 1] >> 1)), enemyFrameSizes[spriteIndex*2], enemyFrameSizes[spriteIndex*2 + 1]) == 3) {
			GameCanvas.playerDazedTimer = 60;
	    }
	}
	
	private final boolean checkGround() {
		boolean result = true;
	    short tx = (short)(x / tileSize[0]);
	    // Looks at the tile row below the one holding the bottom edge, using frame 0's height. At
	    // row 21 or beyond, the cell counts as ground; columns outside 0-27 count as empty. With
	    // nothing below, the enemy drops by fallSpeeds[type] and the method returns false. On a
	    // solid tile other than 23, 24 or 25, the bottom snaps to that row's top unless state is
	    // 0.
	    short ty = (short)((y + (enemyFrameSizes[1] >> 1) - tileSize[1]) / tileSize[1]);
	    short groundBelow = -1;
	    if(ty < 21) {
	    	if(tx >= 0 && tx < 28) groundBelow = (short)(GameCanvas.tileGrid[(ty + 1) * 29 + tx] & 0x1f);
	    	else groundBelow = 0;
	    }
	    if(groundBelow == 0) {
	       	y += fallSpeeds[type];
	        if(state != 1 && phase == 0) {
	        	setState((byte) 1);
	        }
	        result = false;
	    }
		else if(state != 0 && groundBelow != 23 && groundBelow != 24 && groundBelow != 25) {
	      	y = (ty + 1) * tileSize[1] - (enemyFrameSizes[1] >> 1);
	       	if(phase == 0) setState((byte) 0);
	    }
		return result;
	}
	
	private final void spawnSpark() {
	    for(int i = 0; i < 4; i++) {
	    	// particles holds four slots of (x, y, age). The first free slot (age 0) starts at age
	    	// 1; if all slots are busy, nothing is added.
	    	if(particles[i*3 + 2] == 0) {
	    		particles[i*3] = (short)x;
	    		particles[i*3 + 1] = (short)y;
	    		particles[i*3 + 2] = 1;
	    		return;
	    	}
	    }
	}
	
	private final void decideAction() {
		// Runs for type 1 when timer expires. From state 0, it moves straight to a height of 60
		// plus randomInt(30) in state 4.
		if(state == 0) {
	    	setState((byte) 4);
	    	aimAt(x, 60 + GameCanvas.randomInt(30), fallSpeeds[type]);
	    	subState = 0;
	    	return;
	    }
		// The cycle circles in state 1 for a random time, then flies at speed 4 to a random point,
		// then holds state 2. Each timer is cut to a byte.
		if(state == 4 || subState != 0) {
			if(subState == 0) {
				setState((byte) 1);
				timer = (short)(byte)(GameCanvas.randomInt(40) + 20);
				subState=1;
				return;
			} 
			if(subState == 1) {
				setState((byte) 1);
				aimAt(GameCanvas.randomInt(40) * 2 + 20, GameCanvas.randomInt(10) + 10, 4);
				subState = 2;
				return;
			} 
			if(subState == 2) {
				setState((byte) 2);
		    	timer = (short)(byte)(GameCanvas.randomInt(40) + 20);
		    	subState = 0;
			}
			return;
	    }
	    // After the hold, it dives again when randomInt(100) is below 30. Otherwise it walks
	    // sideways in substate 3, which updatePlatform never times out, so it keeps walking until
	    // it leaves the field.
	    if(state == 2) {
	        if(GameCanvas.randomInt(100) < 30) {
	        	setState((byte) 4);
	        	aimAt(x, 60 + GameCanvas.randomInt(30), fallSpeeds[type]);
	            subState = 0;
	            return;
	        }
	        setState((byte) 1);
	        subState = 3;
	        return;
	    }
	    // During the recoil after a first hit, it re-aims at speed 8 on each expiry. With cooldown
	    // 4 from onHit, that makes four more legs before the post-decrement sees 0 and it returns
	    // to state 2 and phase 0.
	    if(phase == 1) {
	        if(cooldown-- == 0) {
		        setState((byte) 2);
		        timer = (short)(byte)(GameCanvas.randomInt(40) + 20);
		        subState = 0;
		        phase = 0;
	        } else {
		        aimAt(20 + GameCanvas.randomInt(40) * 2, GameCanvas.randomInt(40) + 10, 8);
		        subState = 0;
	        }
	        return;
	    }
	    // Phase 2 removes it once the dying animation's timer runs out.
	    if(phase == 2) alive = false;
	    return;
	}

	/**
	 * Restarts the animation and takes its length from the type's table, so animate wraps at the
	 * right frame.
	 */
	private void setState(byte newState) {
		state = newState;
	    animFrame = 0;
	    prevFrame = 0;
	    if(type == 0) {
	        frameCount = walkerAnimLengths[state];
	        spriteIndex = walkerAnims[state][animFrame];
	    } else if(type == 1) {
	    	frameCount = platformAnimLengths[state];
	        spriteIndex = platformAnims[state][animFrame];
	    } else if(type == 2) {
	    	frameCount = flyerAnimLengths[state];
	        spriteIndex = flyerAnims[state][animFrame];
	    }
	}

	public final void spawn(int startX, int startY, byte enemyType, byte startFacing, byte startTimer) {
	    x = startX;
	    y = startY;
	    type = enemyType;
	    facing = startFacing;
	    phase = 0;
	    hitCount = 0;
	    flashTimer = 0;
	    setState((byte) 0);
	    // A type 0 turns at the field edges until cooldown runs out, then walks off the field.
	    if(type == 0) cooldown = (short)(GameCanvas.randomInt(50) + 100);
	    else if(type == 1) {
	        particles = new short[12];
	        for(int i = 0; i < 12; i++) {
	        	particles[i] = 0;
	        }
	        // flashTimer matches the timer, so a new type 1 can't be hit by balls during its first
	        // animation.
	        timer = (short)(byte)(platformAnimLengths[0] * 2);
	        flashTimer = (byte)timer;
	        subState = 0;
	    } else if(type == 2) {
	        timer = startTimer;
	        subState = 0;
	    }
	    alive = true;
	}

	public final void onHit() {
	    // Each hit scores 500 plus 500 per 40 levels, using integer division; for example,
	    // levelIndex 80 gives 1500.
	    GameCanvas.score += 500 + 500 * GameCanvas.levelIndex / 40;
	    if(type == 0) {
	        // For type 0, a first hit stuns it for 31 updates, since timer 30 is checked down to
	        // 0. A second hit launches it upward at 9, with 10 updates before it can land.
	        if(phase == 0) {
	        	GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
	        	phase = 1;
	            timer = 30;
	            setState((byte) 2);
	            return;
	        } 
	        if(phase == 1) {
	        	phase = 2;
	            fallSpeed = 9;
	            cooldown = 10;
	            setState((byte) 3);
	        }
	        return;
	    } 
	    if(type == 1) {
	        // Hits are ignored in state 0, and while it is recoiling or dying. hitCount reaches 2
	        // only after a recoil ends.
	        if(state == 0 || phase != 0) return; 
	        else {
	        	hitCount++;
	        	subState = 0;
	        	if(hitCount == 1) {
	        		GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
	        		setState((byte) 3);
	        		aimAt(20 + GameCanvas.randomInt(40) * 2, GameCanvas.randomInt(40) + 10, 6);
	        		cooldown = 4;
	        		phase = 1;
	        	} else {
	        		GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
					timer = (short)(byte)((platformAnimLengths[5] - 1) * 2);
	        		setState((byte) 5);
	        		phase = 2;
	        	}
	        }
	        return;
	    }
	    if(type == 2) {
	    	GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
	        // The last of the formation adds a bonus. Substate 3 stops movement while the death
	        // animation plays, and advanceState then removes it.
	        GameCanvas.formationSize--;
	        if(GameCanvas.formationSize == 0) GameCanvas.score += 2000 + 2000 * GameCanvas.levelIndex / 40;
	        timer = (short)(byte)((flyerAnimLengths[3] - 1) * 2);
	        setState((byte) 3);
	        subState = 3;
	        phase = 2;
	        return;
	    }
	}

//Virtualización de métodos según el tipo de monstruo
	public final void update() {
	    if(!alive) return;
	    if(flashTimer != 0) flashTimer--;
	    checkBallHit();
	    checkHazard();
	    if(type == 0) updateWalker();
	    else if(type == 1) updatePlatform();
	    else if(type == 2) updateFlying();
	    animate();
	}

	/**
	 * Substate 0 moves right and up. Substate 1 steps by the flyerPath pair for the frame just
	 * shown, facing 1 for frames 3-9. Substate 2 moves right and down until fully past the right
	 * edge.
	 */
	private final void updateFlying() {
	    if(timer-- <= 0) advanceState();
	    if(subState == 0) {
	    	x += walkSpeeds[2];
	    	y -= fallSpeeds[2];
	    } else if(subState == 1) {
	    	facing = 2;
	    	if(prevFrame > 2 && prevFrame < 10) facing = 1;
	    	x += flyerPath[prevFrame*2];
	    	y += flyerPath[prevFrame*2 + 1];
	    } else if(subState == 2) {
	    	x += walkSpeeds[2];
	    	y += fallSpeeds[2];
	    	if(x - (enemyFrameSizes[spriteIndex*2] >> 1) > fieldSize[0]) alive = false;
	    }
	}
	
	private final void decayParticles() {
		for(int i = 0; i < 4; i++) {
	       	if(particles[i*3 + 2] != 0) {
	        	particles[i*3 + 2] = (short)(particles[i*3 + 2] + 1);
	       		if(particles[i*3 + 2] > 4) particles[i*3 + 2] = 0;
	        }
	    }
	}
	
	private final void updateWalker() {
		// cooldown counts down every update. After a launch, it stops checkGround from ending the
		// arc at once, since the walker starts on the ground.
		if(cooldown != 0) cooldown--;
	    if(phase == 3) {
	    	// When flattened, it is pinned to the floor using the height at index 73 and removed
	    	// 10 updates after landing.
	    	y = fieldSize[1] - (enemyFrameSizes[73] >> 1);
			if(cooldown == 0) alive = false;
	    } else if(phase == 2) {
	    	if(checkGround() && cooldown == 0) {
	    		GameCanvas.playMusicFor(GameCanvas.levelStartMusic);
	        	cooldown=10;
	        	phase=3;
	        	y = fieldSize[1] - (enemyFrameSizes[73] >> 1);
	        	setState((byte) 4);
	        } else {
		        // During the arc it moves sideways at 4 times walk speed while fallSpeed drops by
		        // 1 every other update. The rise of 9 slows, then turns into a fall.
		        int vx = walkSpeeds[type] << 2;
		        if(facing == 1) vx = -vx;
		        x += vx;
		        if(GameCanvas.frameCounter % 2 == 0) fallSpeed--;
		        y -= fallSpeed;
	        }
	    } else if(phase == 1) {
	        checkGround();
	        if(timer-- == 0) {
		        phase = 0;
		        setState((byte) 0);
	        }
	    } else if(checkGround()) {
	        // Walking uses twice the walk speed and moves only while on ground.
	        int vx = walkSpeeds[type] << 1;
	        if(facing == 1) vx = -vx;
	        x += vx;
	    }
	    // When launched, or once cooldown has run out, it is removed when fully off either side.
	    // Otherwise it is clamped inside the field and turned around.
	    if(phase == 2 || (phase == 0 && cooldown == 0)) {
	        if(x + (enemyFrameSizes[spriteIndex*2] >> 1) < 0 || x - (enemyFrameSizes[spriteIndex*2] >> 1) > fieldSize[0]) alive = false;
	        return;
	    } 
		if(x - (enemyFrameSizes[spriteIndex*2] >> 1) < 0 && facing == 1) {
	        x = enemyFrameSizes[spriteIndex*2] >> 1;
	        facing = 2;
	        return;
	    }
	    if(x + (enemyFrameSizes[spriteIndex*2] >> 1) > fieldSize[0] && facing == 2) {
	        x = fieldSize[0] - (enemyFrameSizes[spriteIndex*2] >> 1);
	        facing = 1;
	    }
	}

	private final void updatePlatform() {
		// When the timer expires, decideAction takes over unless it is walking off in substate 3.
		if(timer-- <= 0 && subState != 3) {
	    	decideAction();
	    } else if(state == 4) {
	    	velX = walkSpeeds[type];
	        // Diving zigzags, flipping horizontal direction every 5 updates.
	        if(GameCanvas.frameCounter % 10 > 4) velX = (short)-velX;
	        x += velX;
	        y += fallSpeeds[type];
	    } else if(state == 1) {
		    if(subState == 1) {
		    	if(facing == 2) {
		    		// Circling steps through circlePath's eight pairs, in reverse order when
		    		// facing 2.
		    		x += GameConstants.circlePath[ 2*(7 - timer % 8) ];
		    		y += GameConstants.circlePath[ 2*(7 - timer % 8) + 1];
		        } else {
		        	x += GameConstants.circlePath[ 2*(timer % 8) ];
		        	y += GameConstants.circlePath[ 2*(timer % 8) + 1];
		        }
		    } else if(subState == 2) {
		    	x += velX;
		    	y += velY;
		    } else if(subState == 3) {
		    	velX = walkSpeeds[type];
		        if(facing == 1) velX = (short)-velX;
		        x += velX;
		    }
		} else if(phase == 1) {
			// The recoil leaves a spark at each step.
			spawnSpark();
		    x += velX;
		    y += velY;
		}
		decayParticles();
		// Removed once entirely outside the field on any side.
		if(x + (enemyFrameSizes[spriteIndex*2] >> 1) < 0 || x - (enemyFrameSizes[spriteIndex*2] >> 1) > fieldSize[0] || y + (enemyFrameSizes[spriteIndex*2 + 1] >> 1) < 0 || y - (enemyFrameSizes[spriteIndex*2 + 1] >> 1) > fieldSize[1]) {
			alive = false;
		}
	}
	
	public final void render() {
		if(!alive) return;
		// Facing 1 passes 2 as drawSprite's last argument. The +4 and +10 offsets appear in every
		// draw here.
		int dFacing = 0;
		if(facing == 1) dFacing = 2;
		if(type == 1) {
			for(int i = 0; i < 4; i++) {
		    	// The spark's age picks sprite 23 + age. Sparks are spawned and aged in the same
		    	// update, so between updates they hold ages 2 to 4.
		    	if(particles[i*3 + 2] != 0) GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.enemySprite, 23 + particles[i*3 + 2], particles[i*3] - (enemyFrameSizes[(23 + particles[i*3 + 2])*2] >> 1) + 4, particles[i*3 + 1] - (enemyFrameSizes[(23 + particles[i*3 + 2])*2 + 1] >> 1) + 10, 0, 0);
		    }
		}
		if(type == 2) {
	        // On the path, the flyerOffsets entry for the frame replaces the facing argument.
	        if(subState == 1) dFacing = GameConstants.flyerOffsets[prevFrame];
	        else if(subState == 2) dFacing = 1;
		}
	    if(type == 0 && phase == 3) {
	    	// In phase 3 it draws the sprite twice, side by side around x, with the second copy
	    	// passing argument 2.
	    	int dx = x - enemyFrameSizes[spriteIndex*2] + 4;
	        int dy = y - (enemyFrameSizes[spriteIndex*2 + 1] >> 1) + 10;
	        GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.enemySprite, spriteIndex, dx, dy, 0, 0);
	        dx += enemyFrameSizes[spriteIndex*2];
	        GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.enemySprite, spriteIndex, dx, dy, 0, 2);
	    } else GameCanvas.instance.drawSprite(GameCanvas.drawGraphics, GameCanvas.enemySprite, spriteIndex, x - (enemyFrameSizes[spriteIndex*2] >> 1) + 4, y - (enemyFrameSizes[spriteIndex*2 + 1] >> 1) + 10, 0, dFacing);
	}
	
	
}
