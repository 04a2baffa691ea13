/*
 * Runs the player's harpoon shot: begin() fixes a mode from GameCanvas.jumpFrames and places the
 * hook, and update() then moves it once per call and checks it against tiles, bubbles and enemy
 * shooters. Modes 0 and 1 fire one hook that rises 5 pixels per update until something stops it.
 * Mode 3 fires one hook that sticks where it meets a tile or the ceiling. Mode 2 fires four short
 * hooks, two of which drift sideways. The collision helpers hand the hook position and a clamped
 * stop position back and forth through tempX and tempY, so update() must load those fields before
 * calling hitWall, and hitWall's result must be read before the next hook is handled.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public class Shooter implements Constants {
    /**
     * Bottom of the chain in pixels, taken from the player's bottom edge in begin() for every mode
     * except 2; paint clips the chain there, and the bubble and shooter tests check that the chain
     * reaches down past a target.
     */
    public int floorY;
    /**
     * In mode 2 each entry is 16.16 fixed point; the other modes use only index 0 and store whole
     * pixels. hookY is in pixels in every mode.
     */
    public int[] hookX;
    public int[] hookY;
    public byte mode;
    /**
     * Per hook in mode 2: 0 means gone, 1 means flying, and 2 means stuck in a wall until its
     * hookTimer runs out.
     */
    public byte[] hookState;
    public byte shotPhase;
    public byte phaseTimer;
    public byte[] hookTimer;
    public boolean active = false;
    public byte frame;
    /**
     * Scratch position shared with the collision helpers: it is loaded with the hook position
     * before hitWall, which replaces it with the position the hook stops at, and in modes 0, 1 and
     * 3 a tempY of -1 means a breakable tile was destroyed.
     */
    private int tempX;
    private int tempY;

    public Shooter() {
        this.hookX = new int[4];
        this.hookY = new int[4];
        this.hookState = new byte[4];
        this.hookTimer = new byte[4];
    }

    public void begin() {
        // The mode is copied when the shot starts, so a later change to GameCanvas.jumpFrames does
        // not affect a shot already in flight.
        this.mode = GameCanvas.jumpFrames;
        this.active = true;
        this.shotPhase = 0;
        this.phaseTimer = 0;
        if (this.mode == 2) {
            for (int i = 0; i < 4; i++) {
                // Player position is fixed point, so it is shifted down to pixels; all four hooks
                // start 8 pixels above the player's centre.
                this.hookY[i] = (GameCanvas.playerY >> 16) + (PLAYER_SIZE[1] >> 1) - 8;
            }
            int spread = 3;
            // The addition runs before the shift, so the whole pixel sum becomes 16.16; hooks 0
            // and 1 start one hook width left of hooks 2 and 3, which sit at player x plus 3.
            this.hookX[0] = ((GameCanvas.playerX >> 16) - SHOT_SIZES[20]) + spread << 16;
            this.hookX[1] = ((GameCanvas.playerX >> 16) - SHOT_SIZES[20]) + spread << 16;
            this.hookState[0] = 1;
            this.hookTimer[0] = 0;
            this.hookState[1] = 1;
            this.hookTimer[1] = 0;
            this.hookX[2] = ((GameCanvas.playerX >> 16) + spread) << 16;
            this.hookState[2] = 1;
            this.hookTimer[2] = 0;
            this.hookX[3] = ((GameCanvas.playerX >> 16) + spread) << 16;
            this.hookState[3] = 1;
            this.hookTimer[3] = 0;
            return;
        }
        this.frame = 0;
        this.floorY = (GameCanvas.playerY >> 16) + (PLAYER_SIZE[1] >> 1);
        // floorY minus half the player height is the player's centre, so the hook head starts one
        // shot tile above it.
        this.hookY[0] = (this.floorY - (PLAYER_SIZE[1] >> 1)) - SHOT_SIZES[1];
        this.hookX[0] = GameCanvas.playerX >> 16;
    }

    public void stop() {
        this.active = false;
    }

    public void update() {
        if (!this.active) {
            return;
        }
        if (this.mode == 0 || this.mode == 1) {
            this.tempY = this.hookY[0];
            // A tile, the ceiling or an enemy shooter ends the shot. Moving 5 pixels per update
            // matches the 5 rows that hitWall scans above the tip.
            if (hitWall((byte) 0) || hitBlock((byte) 0)) {
                stop();
                return;
            } else if (hitBubble((byte) 0) || hitBlock((byte) 0)) {
                return;
            } else {
                this.hookY[0] = this.hookY[0] - 5;
                return;
            }
        }
        if (this.mode == 3) {
            this.tempY = this.hookY[0];
            // This runs on every update, even after the hook has stuck, so a stuck chain still
            // pops bubbles that touch it.
            if (hitBubble((byte) 0) || hitBlock((byte) 0)) {
                return;
            }
            // Once the hook sticks, it stays in phase 1 for 30 updates, then in phase 2 for 15,
            // and then the shot ends, 45 updates in all.
            if (this.phaseTimer != 0) {
                this.phaseTimer = (byte) (this.phaseTimer - 1);
                if (this.phaseTimer == 0) {
                    if (this.shotPhase == 1) {
                        this.shotPhase = (byte) 2;
                        this.phaseTimer = (byte) 15;
                    } else {
                        stop();
                    }
                }
            }
            if (this.shotPhase == 0) {
                if (hitWall((byte) 0)) {
                    // A tempY of -1 means the tile that was hit broke, so the hook does not stick
                    // and the shot ends.
                    if (this.tempY == -1) {
                        stop();
                        return;
                    } else {
                        this.hookY[0] = this.tempY;
                        this.shotPhase = (byte) 1;
                        this.phaseTimer = (byte) 30;
                        return;
                    }
                }
                this.hookY[0] = this.hookY[0] - 5;
                return;
            }
            return;
        }
        // In mode 2, each hook is handled on its own; the shot ends only when all four have state
        // 0.
        byte activeCount = (byte) 0;
        for (int i = 0; i < 4; i++) {
            // A hook stuck in a wall is given a timer of 3, so it stays visible for 3 updates and
            // then disappears.
            if (this.hookTimer[i] != 0) {
                this.hookTimer[i]--;
                if (this.hookTimer[i] == 0) {
                    this.hookState[i] = (byte) 0;
                }
            }
            if (this.hookState[i] == 1) {
                this.tempX = this.hookX[i];
                this.tempY = this.hookY[i];
                // hitWall starts scanning from tempX and tempY and, on a hit, leaves the clamped
                // stop position there.
                if (hitWall((byte) i)) {
                    this.hookY[i] = this.tempY;
                    this.hookX[i] = this.tempX;
                    this.hookState[i] = (byte) 2;
                    this.hookTimer[i] = (byte) 3;
                } else if (!hitBubble((byte) i) && !hitBlock((byte) i)) {
                    // Each hook rises 8 pixels. Hooks 0 and 3 also move 40000/65536, about 0.61
                    // pixel, left or right, and hooks 1 and 2 go straight up.
                    this.hookY[i] -= 8;
                    if (i == 0) {
                        this.hookX[0] -= 40000;
                    } else if (i == 3) {
                        this.hookX[3] += 40000;
                    }
                }
            }
            if (this.hookState[i] != 0) {
                activeCount = (byte) (activeCount + 1);
            }
        }
        if (activeCount == 0) {
            stop();
        }
    }

    public void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        if (this.mode == 2) {
            // The play field is drawn at offset (1, 9), which is why every hook y has 9 added.
            g.setClip(1, 9, FIELD_SIZE[0], FIELD_SIZE[1]);
            for (int i = 0; i < 4; i++) {
                int flags = 0;
                if (i > 1) {
                    flags = 8192;
                }
                if (this.hookState[i] != 0) {
                    // A state of 1 draws tile 10 and a state of 2 draws tile 11. x is turned from
                    // fixed point to pixels and centred on the hook.
                    GameCanvas.instance.drawTile(GameCanvas.graphics, GameCanvas.tilesetShots, 10 + (this.hookState[i] >> 1), ((this.hookX[i] >> 16) + 1) - (SHOT_SIZES[20] / 2), this.hookY[i] + 9, 0, flags);
                }
            }
            return;
        }
        // Clipping at floorY keeps the last chain piece from drawing below the player's feet.
        g.setClip(1, 9, FIELD_SIZE[0], this.floorY);
        int chainTile;
        if (this.mode == 3) {
            if (this.shotPhase == 0) {
                chainTile = 0;
            } else {
                // Phase 1 draws head tile 6 and phase 2 draws tile 8. The chain below uses tile 7
                // in phases 0 and 1 and tile 9 in phase 2.
                chainTile = 4 + (this.shotPhase * 2);
            }
            GameCanvas.instance.drawTile(GameCanvas.graphics, GameCanvas.tilesetShots, chainTile, (this.hookX[0] + 1) - (SHOT_SIZES[0] / 2), this.hookY[0] + 9, 0, 0);
            int chainY = (this.hookY[0] + SHOT_SIZES[1]) + 9;
            // Chain pieces repeat downward from just under the head, one shot tile apart, until
            // they reach floorY.
            while (chainY < this.floorY + 9) {
                GameCanvas.instance.drawTile(GameCanvas.graphics, GameCanvas.tilesetShots, ((3 + this.shotPhase / 2) << 1) + 1, (this.hookX[0] + 1) - (SHOT_SIZES[0] / 2), chainY, 20, 0);
                chainY += SHOT_SIZES[1];
            }
            return;
        }
        GameCanvas.instance.drawTile(GameCanvas.graphics, GameCanvas.tilesetShots, this.frame << 1, (this.hookX[0] + 1) - (SHOT_SIZES[0] / 2), this.hookY[0] + 9, 0, 0);
        int chainY = (this.hookY[0] + SHOT_SIZES[1]) + 9;
        while (chainY < this.floorY + 9) {
            GameCanvas.instance.drawTile(GameCanvas.graphics, GameCanvas.tilesetShots, (this.frame << 1) + 1, (this.hookX[0] + 1) - (SHOT_SIZES[0] / 2), chainY, 20, 0);
            chainY += SHOT_SIZES[1];
        }
        // The frame steps through 0, 1 and 2 only while menuLocked is 0, so the head uses tiles 0,
        // 2 and 4 and the chain uses tiles 1, 3 and 5.
        if (GameCanvas.menuLocked == 0) {
            this.frame = (byte) (this.frame + 1);
            if (this.frame > 2) {
                this.frame = 0;
            }
        }
    }

    /**
     * Returns true when the hook reaches a side wall (mode 2 only), the ceiling or a solid grid
     * tile, and leaves the stop position in tempX and tempY. The level grid is 29 cells wide, and
     * a cell blocks the shot unless its type is 0 or 23 to 25.
     */
    private boolean hitWall(byte hook) {
        boolean hit = false;
        int cx = this.hookX[hook];
        int cy = this.hookY[hook];
        // Only mode 2 hooks drift sideways, so only they test the side walls; tempX is clamped to
        // half a hook width inside the field.
        if (cx < 0 && this.mode == 2) {
            this.tempY = cy;
            this.tempX = (SHOT_SIZES[20] / 2) << 16;
            return true;
        } else if ((cx >> 16) + (SHOT_SIZES[20] / 2) >= FIELD_SIZE[0] && this.mode == 2) {
            this.tempY = cy;
            this.tempX = (FIELD_SIZE[0] - (SHOT_SIZES[20] / 2)) << 16;
            return true;
        } else if (cy <= 0) {
            this.tempY = 0;
            this.tempX = cx;
            return true;
        } else {
            // the low five bits of a grid cell hold the tile type; types 23 to 25 let shots pass
            if (this.mode == 2) {
                // Eight rows, and eight 5000 steps that add up to 40000, cover exactly the path of
                // the next mode 2 update, so a tile cannot be skipped over.
                int count = 8;
                int sx = this.tempX;
                int sy = this.tempY;
                for (int i = 0; i < count; i++) {
                    if (hook == 0) {
                        sx -= 5000;
                    } else if (hook == 3) {
                        sx += 5000;
                    }
                    short cel = (short) ((sx >> 16) / TILE_SIZE[0]);
                    short row = (short) ((sy + i) / TILE_SIZE[1]);
                    if (!(((GameCanvas.levelGrid[(row * 29) + cel] & 0x1f) == 0 || ((GameCanvas.levelGrid[(row * 29) + cel] & 0x1f) >= 23 && (GameCanvas.levelGrid[(row * 29) + cel] & 0x1f) <= 25)))) {
                        // The hook is clamped to just under the tile, offset by half of
                        // SHOT_SIZES[21].
                        this.tempY = ((row + 1) * TILE_SIZE[1]) - (SHOT_SIZES[21] / 2);
                        this.tempX = sx;
                        return true;
                    }
                }
            } else {
                int sy = this.tempY;
                // In these modes cx is already in pixels, so it indexes the grid column directly.
                short cel = (short) (cx / TILE_SIZE[0]);
                int h = 5;
                int i = 0;
                while (i < h) {
                    short yTile = (short) ((sy + i) / TILE_SIZE[1]);
                    if (!(((GameCanvas.levelGrid[(yTile * 29) + cel] & 0x1f) == 0 || ((GameCanvas.levelGrid[(yTile * 29) + cel] & 0x1f) >= 23 && (GameCanvas.levelGrid[(yTile * 29) + cel] & 0x1f) <= 25)))) {
                        this.tempY = (yTile + 1) * TILE_SIZE[1];
                        // tile types below 10 break when hit and may drop a bonus
                        if ((GameCanvas.levelGrid[(yTile * 29) + cel] & 0x1f) < 10) {
                            // For example, at level 8 this gives 500 + 4000/40 = 600 points.
                            GameCanvas.score += 500 + ((500 * GameCanvas.level) / 40);
                            // The field is cleared first, so only a value that breakTile leaves in
                            // it counts as a bonus drop.
                            GameCanvas.collectedBits = (byte) 0;
                            GameCanvas.instance.breakTile(cel, yTile);
                            GameCanvas.instance.playSoundOnce(GameCanvas.soundBonus);
                            if (GameCanvas.collectedBits != (byte) 0) {
                                // Dropped values are shifted down by one, and then 4 becomes 5, 5
                                // becomes 7 (or a random pick when soundReady is 0), and 6 becomes
                                // nextRandom(13) plus 8.
                                byte bonusIdx = (byte) (GameCanvas.collectedBits - 1);
                                if (bonusIdx == 6) {
                                    bonusIdx = (byte) (GameCanvas.nextRandom(13) + 8);
                                } else if (bonusIdx == 4) {
                                    bonusIdx = (byte) 5;
                                } else if (bonusIdx == 5) {
                                    bonusIdx = (byte) 7;
                                    if (GameCanvas.soundReady == (byte) 0) {
                                        bonusIdx = (byte) (GameCanvas.nextRandom(13) + 8);
                                    }
                                }
                                GameCanvas.instance.spawnBonus(bonusIdx, cx, sy);
                            }
                            this.tempY = -1;
                        }
                        return true;
                    }
                    i++;
                }
            }
            return hit;
        }
    }

    /**
     * Tests the hook against each live, unstunned ball. Coordinates are scaled by 16 and put into
     * the ball's equation x² + y² + coefX·x + coefY·y + coefConst, and a negative result means the
     * point is inside the ball.
     */
    private boolean hitBubble(byte hook) {
        int hx;
        short score;
        int cx = this.hookX[hook];
        int cy = this.hookY[hook];
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            if (GameCanvas.enemies[i].inPlay && GameCanvas.enemies[i].stunned == 0) {
                if (this.mode != 2) {
                    int cyq = cy << 4;
                    int cxq = cx << 4;
                    hx = cx - GameCanvas.enemies[i].centerX;
                    if (hx < 0) {
                        hx = -hx;
                    }
                    // The second test catches the chain rather than the tip: the chain must be
                    // within halfWidth + 2 pixels of the ball's centre, and its top and bottom
                    // must lie on either side of groundY.
                    if (((((cxq * cxq) + (cyq * cyq)) + (GameCanvas.enemies[i].coefX * cxq)) + (GameCanvas.enemies[i].coefY * cyq)) + GameCanvas.enemies[i].coefConst < 0 || (hx <= GameCanvas.enemies[i].halfWidth + 2 && cy <= GameCanvas.enemies[i].groundY && this.floorY > GameCanvas.enemies[i].groundY)) {
                        score = BALL_SCORES[GameCanvas.enemies[i].scoreIndex];
                        // For example, a score of 300 at level 20 adds 300 + 6000/40 = 450.
                        GameCanvas.score += score + ((GameCanvas.level * score) / 40);
                        GameCanvas.enemies[i].die();
                        GameCanvas.instance.playSoundOnce(GameCanvas.soundBonus);
                        stop();
                        return true;
                    }
                } else {
                    // hitWall returned false just before, so tempX and tempY still hold this
                    // hook's position. They are reloaded for each ball, because the sideways steps
                    // below change cx.
                    cx = this.tempX;
                    cy = this.tempY;
                    int k = 8;
                    int py = 0;
                    while (py < k) {
                        if (hook == 0) {
                            cx -= 5000;
                        } else if (hook == 3) {
                            cx += 5000;
                        }
                        // The addition runs before the shift, and cx >> 12 turns 16.16 into pixels
                        // times 16, so both axes use the same scale as the other branch.
                        int oy = cy + py << 4;
                        int xx = cx >> 12;
                        if ((((xx * xx) + (oy * oy)) + (GameCanvas.enemies[i].coefX * xx)) + (GameCanvas.enemies[i].coefY * oy) + GameCanvas.enemies[i].coefConst < 0) {
                            short score2 = BALL_SCORES[GameCanvas.enemies[i].scoreIndex];
                            int half = score2 >> 1;
                            // A hook in mode 2 earns half the ball's score. Only this hook
                            // vanishes, so it hits no other ball.
                            GameCanvas.score += half + ((half * GameCanvas.level) / 40);
                            GameCanvas.enemies[i].die();
                            this.hookState[hook] = (byte) 0;
                            return true;
                        }
                        py++;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests the hook against enemy shooters that are alive with a phase of 0 or 1, using a box
     * centred on each one. On a hit, it calls hit() and returns true.
     */
    private boolean hitBlock(byte hook) {
        boolean hit = false;
        int cx = this.hookX[hook];
        if (this.mode == 2) {
            cx >>= 16;
        }
        int cy = this.hookY[hook];
        for (int i = 0; i < GameCanvas.enemyShooterCount; i++) {
            if (GameCanvas.enemyShooters[i].alive && GameCanvas.enemyShooters[i].phase <= (byte) 1) {
                int sx = GameCanvas.enemyShooters[i].x - (SHOOTER_SIZE[0] >> 1);
                int sy = GameCanvas.enemyShooters[i].y - (SHOOTER_SIZE[1] >> 1);
                // The box is open at the top, so this only checks that the tip is at or above the
                // box's bottom edge.
                if (cx >= sx && cx <= sx + SHOOTER_SIZE[0] && cy <= sy + SHOOTER_SIZE[1]) {
                    if (this.mode == 2) {
                        // A mode 2 hook has no chain, so its tip must also be at or below the top
                        // of the box.
                        if (cy < sy) {
                            continue;
                        }
                        this.hookState[hook] = (byte) 0;
                    } else {
                        // For a chained shot, the chain's base must reach down to at least the top
                        // of the box.
                        if (this.floorY < sy) {
                            continue;
                        }
                        // In mode 3, a shooter of kind 2 is hit but the hook keeps going; every
                        // other case ends the shot.
                        if (this.mode == 3 && GameCanvas.enemyShooters[i].kind != 2) {
                            stop();
                        } else if (this.mode != 3) {
                            stop();
                        }
                    }
                    GameCanvas.enemyShooters[i].hit();
                    return true;
                }
            }
        }
        return hit;
    }
}
