/*
 * Runs one enemy of one of three kinds, chosen by kind: a ground walker, a shooter and a flyer.
 * Each update ticks cooldown, tests the enemy's box against Game.enemies and Game.checkCollision,
 * moves it with the kind's own state machine, then advances its animation. The movers share phase,
 * subState, timer and countdown, and setAction restarts the animation whenever the action changes.
 * spawn must run before update or draw, and only a kind 1 enemy gets the bullets array that
 * moveShooter and draw read.
 */
package pang;

public class Enemy implements Constants {
	public int x;
	public int y;
	public byte kind; // 0 ground, 1 shooter, 2 flyer
	public boolean alive;
	public byte frame;
	public byte lastFrame;
	public byte savedFrame;
	public byte action;
	public byte frameCount;
	public byte sprite;
	/**
	 * Direction 1 moves a walker left and sets horizontal flip 2 in draw; direction 2 moves it
	 * right.
	 */
	public byte direction;
	public byte phase;
	public byte cooldown;
	public short dx;
	public short dy;
	public byte subState;
	public byte savedAction;
	public short timer;
	public short savedTimer;
	public short countdown;
	public byte hits;
	public byte velocityY;
	// four entries of x, y and age; an age of 0 marks a free entry
	public short[] bullets;

	/**
	 * steps is read only for a flyer, as the number of updates it rises before its loop. A ground
	 * enemy gets a countdown of 100 plus Game.random(50), and turns at the screen edges until it
	 * runs out.
	 */
	public void spawn(int x, int y, byte kind, byte direction, byte steps) {
		this.x = x;
		this.y = y;
		this.kind = kind;
		this.direction = direction;
		phase = 0;
		cooldown = 0;
		setAction((byte) 0);
		hits = 0;
		if (this.kind == 0) {
			countdown = (short) (100 + Game.random(50));
		} else if (this.kind == 1) {
			bullets = new short[12];
			for (int i = 0; i < 12; i++) {
				bullets[i] = 0;
			}
			// Twice the frame count of action 0 is one play of that animation, since animate
			// advances a frame every other tick; the byte cast keeps only the low eight bits.
			timer = (short) (byte) (Constants.SHOOTER_FRAME_COUNTS[0] * 2);
			cooldown = (byte) timer;
			subState = 0;
		} else if (this.kind == 2) {
			timer = (short) steps;
			subState = 0;
		}
		alive = true;
	}

	/**
	 * Movement runs before animate, so the flyer path in moveFlyer reads the lastFrame left by the
	 * previous update.
	 */
	public void update() {
		if (!alive) {
			return;
		}
		if (cooldown != 0) {
			cooldown--;
		}
		checkHits();
		checkDanger();
		if (kind == 0) {
			moveGround();
		} else if (kind == 1) {
			moveShooter();
		} else if (kind == 2) {
			moveFlyer();
		}
		animate();
	}

	public void draw() {
		if (!alive) {
			return;
		}
		int flip = 0;
		if (direction == 1) {
			flip = 2;
		}
		if (kind == 1) {
			// A bullet of age a uses sprite 23 + a, centred on its stored point.
			for (int i = 0; i < 4; i++) {
				if (bullets[i * 3 + 2] != 0) {
					Game.instance.assembleImage(Game.graphics, Game.tilesetEnemies, 23 + bullets[i * 3 + 2],
							bullets[i * 3] - (Constants.SPRITE_SIZES[(23 + bullets[i * 3 + 2]) * 2] >> 1) + 1,
							bullets[i * 3 + 1] - (Constants.SPRITE_SIZES[(23 + bullets[i * 3 + 2]) * 2 + 1] >> 1) + 9,
							0, 0);
				}
			}
		}
		if (kind == 2) {
			if (subState == 1) {
				flip = Constants.FLYER_FLIPS[(int) lastFrame];
			} else if (subState == 2) {
				flip = 1;
			}
		}
		// A landed walker is drawn as two copies side by side, the second flipped, spanning x - w
		// + 1 to x + w + 1 for sprite width w.
		if (kind == 0 && phase == 3) {
			int x0 = x - Constants.SPRITE_SIZES[sprite * 2] + 1;
			int y0 = y - (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1) + 9;
			Game.instance.assembleImage(Game.graphics, Game.tilesetEnemies, sprite, x0, y0, 0, 0);
			int x1 = x0 + Constants.SPRITE_SIZES[sprite * 2];
			Game.instance.assembleImage(Game.graphics, Game.tilesetEnemies, sprite, x1, y0, 0, 2);
		} else {
			Game.instance.assembleImage(Game.graphics, Game.tilesetEnemies, sprite,
					x - (Constants.SPRITE_SIZES[sprite * 2] >> 1) + 1,
					y - (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1) + 9, 0, flip);
		}
	}

	/**
	 * Every call scores, even when no branch below applies. At level 8 it adds 500 + 4000 / 40 =
	 * 600, with integer division.
	 */
	public void hit() {
		Game.score += 500 + 500 * Game.level / 40;
		if (kind == 0) {
			if (phase == 0) {
				Game.instance.playSoundOnce(Game.soundWin);
				phase = 1;
				timer = 30;
				setAction((byte) 2);
			} else if (phase == 1) {
				phase = 2;
				velocityY = 7;
				countdown = 10;
				setAction((byte) 3);
			}
		} else if (kind == 1) {
			// A shooter reacts only while it is moving (action not 0) and not already reeling. A
			// first hit sends it on four re-aimed dashes, and a second hit starts its dying
			// animation.
			if (action != 0) {
				if (phase == 0) {
					hits++;
					subState = 0;
					if (hits == 1) {
						Game.instance.playSoundOnce(Game.soundWin);
						setAction((byte) 3);
						aimAt(Game.random(40) * 2 + 20, Game.random(40) + 10, 6);
						countdown = 4;
						phase = 1;
					} else {
						Game.instance.playSoundOnce(Game.soundHit);
						timer = (short) (byte) ((Constants.SHOOTER_FRAME_COUNTS[5] - 1) * 2);
						setAction((byte) 5);
						phase = 2;
					}
				}
			}
		} else if (kind == 2) {
			Game.instance.playSoundOnce(Game.soundHit);
			// The bonus is paid once, on the hit that brings Game.flyersLeft to 0.
			Game.flyersLeft--;
			if (Game.flyersLeft == 0) {
				Game.score += 2000 + 2000 * Game.level / 40;
			}
			timer = (short) (byte) ((Constants.FLYER_FRAME_COUNTS[3] - 1) * 2);
			setAction((byte) 3);
			subState = 3;
			phase = 2;
		}
	}

	/**
	 * Restarting at frame 0 picks the first sprite at once, so draw never shows a frame from the
	 * previous action.
	 */
	private void setAction(byte action) {
		this.action = action;
		frame = 0;
		lastFrame = 0;
		if (kind == 0) {
			frameCount = Constants.GROUND_FRAME_COUNTS[this.action];
			sprite = Constants.GROUND_FRAMES[this.action][(int) frame];
		} else if (kind == 1) {
			frameCount = Constants.SHOOTER_FRAME_COUNTS[this.action];
			sprite = Constants.SHOOTER_FRAMES[this.action][(int) frame];
		} else if (kind == 2) {
			frameCount = Constants.FLYER_FRAME_COUNTS[this.action];
			sprite = Constants.FLYER_FRAMES[this.action][(int) frame];
		}
	}

	/**
	 * The sprite is taken before frame advances, so lastFrame names the frame on screen. Because
	 * frames advance only on even Game.stateTime, an action of n frames lasts about 2n updates,
	 * which is why timers elsewhere use (count - 1) * 2.
	 */
	private void animate() {
		if (kind == 0) {
			sprite = Constants.GROUND_FRAMES[action][(int) frame];
		} else if (kind == 1) {
			sprite = Constants.SHOOTER_FRAMES[action][(int) frame];
		} else if (kind == 2) {
			sprite = Constants.FLYER_FRAMES[action][(int) frame];
		}
		lastFrame = frame;
		if (Game.stateTime % 2 == 0) {
			if (++frame == frameCount) {
				if (kind == 0 && phase == 3) {
					alive = false;
				}
				frame = 0;
			}
		}
	}

	/**
	 * The phase runs from 0 (walking) to 1 (stunned) to 2 (launched) to 3 (landed), moved on by
	 * hit and by landing.
	 */
	private void moveGround() {
		if (countdown != 0) {
			countdown--;
		}
		if (phase == 3) {
			y = Constants.SCREEN_SIZE[1] - (Constants.SPRITE_SIZES[73] >> 1);
			if (countdown == 0) {
				alive = false;
			}
		} else if (phase == 2) {
			// Landing needs both solid ground and an expired countdown; the walker is then pinned
			// to the screen bottom using the height of sprite 73.
			if (checkTile() && countdown == 0) {
				Game.instance.playSoundOnce(Game.soundHit);
				countdown = 10;
				phase = 3;
				y = Constants.SCREEN_SIZE[1] - (Constants.SPRITE_SIZES[73] >> 1);
				setAction((byte) 4);
			} else {
				int step = Constants.SPEED_X[kind] << 2;
				if (direction == 1) {
					step = -step;
				}
				x += step;
				// Gravity removes one from velocityY every other tick, so the rise of 7 slows,
				// reverses and becomes a fall.
				if (Game.stateTime % 2 == 0) {
					velocityY--;
				}
				y -= velocityY;
			}
		} else if (phase == 1) {
			checkTile();
			// The post-decrement means timer 30 ends the stun on the 31st update.
			if (timer-- == 0) {
				phase = 0;
				setAction((byte) 0);
			}
		} else if (checkTile()) {
			int step = Constants.SPEED_X[kind] << 1;
			if (direction == 1) {
				step = -step;
			}
			x += step;
		}
		// Walkers turn at the edges only while stunned, landed, or still walking with countdown
		// left. Launched walkers, and walkers whose countdown has run out, die once fully off
		// screen.
		if (phase != 2 && (phase != 0 || countdown != 0)) {
			if (x - (Constants.SPRITE_SIZES[sprite * 2] >> 1) < 0 && direction == 1) {
				x = Constants.SPRITE_SIZES[sprite * 2] >> 1;
				direction = 2;
			} else if (x + (Constants.SPRITE_SIZES[sprite * 2] >> 1) > Constants.SCREEN_SIZE[0] && direction == 2) {
				x = Constants.SCREEN_SIZE[0] - (Constants.SPRITE_SIZES[sprite * 2] >> 1);
				direction = 1;
			}
		} else if (x + (Constants.SPRITE_SIZES[sprite * 2] >> 1) < 0 || x - (Constants.SPRITE_SIZES[sprite * 2] >> 1) > Constants.SCREEN_SIZE[0]) {
			alive = false;
		}
	}

	/**
	 * The method returns false only when the cell below the feet is 0 and the walker was moved
	 * down by SPEED_Y. Off-grid columns count as 0, so a walker past the side of the grid falls.
	 */
	private boolean checkTile() {
		boolean free = true;
		short col = (short) (x / Constants.TILE_SIZE[0]);
		short row = (short) ((y + (Constants.SPRITE_SIZES[1] >> 1) - Constants.TILE_SIZE[1]) / Constants.TILE_SIZE[1]);
		short tile = -1;
		// For row 21 or more, tile stays -1, so the walker never falls there and is snapped to the
		// row edge instead.
		if (row < 21) {
			if (col >= 0 && col < 28) {
				tile = (short) (Game.levelGrid[(row + 1) * 29 + col] & 31);
			} else {
				tile = 0;
			}
		}
		if (tile == 0) {
			y += Constants.SPEED_Y[kind];
			if (action != 1 && phase == 0) {
				setAction((byte) 1);
			}
			free = false;
		} else if (action != 0 && tile != 23 && tile != 24 && tile != 25) {
			y = (row + 1) * Constants.TILE_SIZE[1] - (Constants.SPRITE_SIZES[1] >> 1);
			if (phase == 0) {
				setAction((byte) 0);
			}
		}
		return free;
	}

	/**
	 * The flyer rises for timer updates, follows FLYER_PATH while its loop animation plays, then
	 * drifts right and down until it leaves the right edge.
	 */
	private void moveFlyer() {
		if (timer-- <= 0) {
			nextSubState();
		}
		if (subState == 0) {
			x += Constants.SPEED_X[2];
			y -= Constants.SPEED_Y[2];
		} else if (subState == 1) {
			direction = 2;
			// While lastFrame is 3 to 9, direction is set to 1.
			if (lastFrame > 2 && lastFrame < 10) {
				direction = 1;
			}
			x += Constants.FLYER_PATH[lastFrame * 2];
			y += Constants.FLYER_PATH[lastFrame * 2 + 1];
		} else if (subState == 2) {
			x += Constants.SPEED_X[2];
			y += Constants.SPEED_Y[2];
			if (x - (Constants.SPRITE_SIZES[sprite * 2] >> 1) > Constants.SCREEN_SIZE[0]) {
				alive = false;
			}
		}
	}

	/**
	 * Substate 3, entered on a hit, reaches the phase branches. With phase 1 the saved state is
	 * restored; with phase 2 the flyer dies once its death animation's timer ends.
	 */
	private void nextSubState() {
		if (subState == 0) {
			subState = 1;
			setAction((byte) 1);
			timer = (short) ((Constants.FLYER_FRAME_COUNTS[1] - 1) * 2);
		} else if (subState == 1) {
			direction = 2;
			subState = 2;
			setAction((byte) 0);
			timer = 50;
		} else if (phase == 1) {
			subState = savedAction;
			// Substate 2, leaving, shows action 0, as set when it began.
			setAction(subState == 2 ? (byte) 0 : subState);
			frame = savedFrame;
			phase = 0;
			timer = savedTimer;
		} else if (phase == 2) {
			alive = false;
		}
	}

	/**
	 * A shooter in subState 3 never chooses again, so it walks sideways until it leaves the
	 * screen.
	 */
	private void moveShooter() {
		if (timer-- <= 0 && subState != 3) {
			chooseAction();
		} else if (action == 4) {
			dx = (short) Constants.SPEED_X[kind];
			// dx flips sign every five ticks, giving a side-to-side wobble as it descends.
			if (Game.stateTime % 10 > 4) {
				dx = (short) (-dx);
			}
			x += dx;
			y += Constants.SPEED_Y[kind];
		} else if (action == 1) {
			if (subState == 1) {
				if (direction == 2) {
					// With direction 2 the loop table is walked in reverse order.
					x += Constants.SHOOTER_LOOP[((7 - timer % 8) * 2)];
					y += Constants.SHOOTER_LOOP[((7 - timer % 8) * 2 + 1)];
				} else {
					x += Constants.SHOOTER_LOOP[(timer % 8 * 2)];
					y += Constants.SHOOTER_LOOP[(timer % 8 * 2 + 1)];
				}
			} else if (subState == 2) {
				x += dx;
				y += dy;
			} else if (subState == 3) {
				dx = (short) Constants.SPEED_X[kind];
				if (direction == 1) {
					dx = (short) (-dx);
				}
				x += dx;
			}
		} else if (phase == 1) {
			spawnBullet();
			x += dx;
			y += dy;
		}
		ageBullets();
		if (x + (Constants.SPRITE_SIZES[sprite * 2] >> 1) < 0
				|| x - (Constants.SPRITE_SIZES[sprite * 2] >> 1) > Constants.SCREEN_SIZE[0]
				|| y + (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1) < 0
				|| y - (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1) > Constants.SCREEN_SIZE[1]) {
			alive = false;
		}
	}

	/**
	 * Starting at (100, 50) with target (40, 20) and speed 6, the offsets are -60 and -30. That
	 * gives direction 1, timer 60 / 6 = 10, dx -6 and dy -3, so the target is reached in ten
	 * steps.
	 */
	private void aimAt(int targetX, int targetY, int speed) {
		int dxRaw = targetX - x;
		int dyRaw = targetY - y;
		direction = 2;
		if (dxRaw < 0) {
			direction = 1;
		}
		int absDx = dxRaw;
		if (absDx < 0) {
			absDx = -absDx;
		}
		int absDy = dyRaw;
		if (absDy < 0) {
			absDy = -absDy;
		}
		int maxAbs = absDx;
		if (absDx < absDy) {
			maxAbs = absDy;
		}
		// Forcing timer to at least 1 keeps the divisions below from dividing by zero when the
		// target is nearer than speed.
		timer = (short) (byte) (maxAbs / speed);
		if (timer == 0) {
			timer = 1;
		}
		dx = (short) (dxRaw / timer);
		dy = (short) (dyRaw / timer);
	}

	/**
	 * The first free slot of four is used, and when all four are busy no bullet is added. A new
	 * bullet is aged to 2 later in the same update.
	 */
	private void spawnBullet() {
		for (int i = 0; i < 4; i++) {
			if (bullets[i * 3 + 2] == 0) {
				bullets[i * 3] = (short) x;
				bullets[i * 3 + 1] = (short) y;
				bullets[i * 3 + 2] = 1;
				break;
			}
		}
	}

	/**
	 * Ages run from 2 to 4 and the slot frees when it passes 4, so each bullet lives three updates
	 * after its spawning one.
	 */
	private void ageBullets() {
		for (int i = 0; i < 4; i++) {
			if (bullets[i * 3 + 2] != 0) {
				bullets[i * 3 + 2]++;
				if (bullets[i * 3 + 2] > 4) {
					bullets[i * 3 + 2] = 0;
				}
			}
		}
	}

	/**
	 * The normal cycle is drop (action 4), loop (subState 1), glide to a random point (subState
	 * 2), then pause (action 2). After a pause there is a 30 percent chance of a new drop;
	 * otherwise the shooter leaves sideways.
	 */
	private void chooseAction() {
		if (action == 0) {
			setAction((byte) 4);
			aimAt(x, Game.random(30) + 60, Constants.SPEED_Y[kind]);
			subState = 0;
		} else if (action != 4 && subState == 0) {
			if (action == 2) {
				if (Game.random(100) < 30) {
					setAction((byte) 4);
					aimAt(x, Game.random(30) + 60, Constants.SPEED_Y[kind]);
					subState = 0;
				} else {
					setAction((byte) 1);
					subState = 3;
				}
			} else if (phase == 1) {
				if (countdown-- != 0) {
					aimAt(Game.random(40) * 2 + 20, Game.random(40) + 10, 8);
					subState = 0;
				} else {
					setAction((byte) 2);
					timer = (short) (byte) (Game.random(40) + 20);
					subState = 0;
					phase = 0;
				}
			} else if (phase == 2) {
				alive = false;
			}
		} else if (subState == 0) {
			setAction((byte) 1);
			timer = (short) (byte) (Game.random(40) + 20);
			subState = 1;
		} else if (subState == 1) {
			setAction((byte) 1);
			aimAt(Game.random(40) * 2 + 20, Game.random(10) + 10, 4);
			subState = 2;
		} else if (subState == 2) {
			setAction((byte) 2);
			timer = (short) (byte) (Game.random(40) + 20);
			subState = 0;
		}
	}

	/**
	 * Checks run only in phase 0 with no cooldown, or always for a landed walker. For a walker, a
	 * touched entry is deactivated but hit is not called.
	 */
	private void checkHits() {
		if ((phase != 0 || cooldown != 0) && (kind != 0 || phase != 3)) {
			return;
		}
		for (int i = 0; i < Game.enemyCount; i++) {
			int hx = x - (Constants.SPRITE_SIZES[sprite * 2] >> 1);
			int hy = y - (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1);
			int hw = Constants.SPRITE_SIZES[sprite * 2];
			int hh = Constants.SPRITE_SIZES[sprite * 2 + 1];
			if (kind == 0 && phase == 3) {
				hx = x - Constants.SPRITE_SIZES[sprite * 2] + 5;
				hy += 5;
				// Operator precedence gives (w - 5) >> 1, so w = 20 yields a box 7 wide starting
				// at x - 15.
				hw = Constants.SPRITE_SIZES[sprite * 2] - 5 >> 1;
				hh -= 5;
			}
			if (Game.enemies[i].intersects(hx, hy, hw, hh)) {
				if (kind == 0) {
					cooldown = 20;
					Game.enemies[i].deactivate();
				}
				if (kind == 1) {
					cooldown = 20;
					Game.enemies[i].deactivate();
					hit();
				} else if (kind == 2) {
					savedFrame = frame;
					setAction((byte) 2);
					phase = 1;
					savedAction = subState;
					subState = 3;
					savedTimer = timer;
					timer = 18;
					// Every live kind 2 entry of Game.enemyShooters gets a 100-update cooldown,
					// which blocks its own hit checks.
					for (int j = 0; j < 4; j++) {
						if (Game.enemyShooters[j].kind == 2 && Game.enemyShooters[j].alive) {
							Game.enemyShooters[j].cooldown = 100;
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Only shooters and flyers that are not dying take part. A result of 3 sets Game.shotCooldown
	 * to 60, which stops further checks until that cooldown is back at 0.
	 */
	private void checkDanger() {
		if (phase != 2 && Game.shotCooldown == 0 && kind != 0) {
			if (Game.instance.checkCollision(x - (Constants.SPRITE_SIZES[sprite * 2] >> 1),
					y - (Constants.SPRITE_SIZES[sprite * 2 + 1] >> 1),
					Constants.SPRITE_SIZES[sprite * 2], Constants.SPRITE_SIZES[sprite * 2 + 1]) == 3) {
				Game.shotCooldown = 60;
			}
		}
	}
}
