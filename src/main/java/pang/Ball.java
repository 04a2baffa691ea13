/*
 * Simulates one ball held in the GameCanvas.balls pool. activate puts a ball into play. move
 * applies its velocity and, for kind 0, gravity capped per level, while bounceWalls and
 * collideWithTiles reflect it off the playfield edges and solid tiles, and draw renders it. When a
 * ball is hit, split either turns it into two balls of the next level, reusing a dead slot, or at
 * level 3 starts a pop; timer then counts pop frames for animate and drawPopEffect. Speeds come
 * from tables picked through levelParams by GameCanvas.levelIndex, so that index must be set
 * before activate, split or move run. updateCoefficients caches a circle inequality built from the
 * current position.
 */
package pang;

public final class Ball implements GameConstants
{
    /**
     * Animation frame for kind 1 balls: animate cycles it 0, 1, 2, activate and split reset it to
     * 0, and draw adds it to the sprite index.
     */
    public byte frame;
    /**
     * False marks a free slot in GameCanvas.balls that split may refill through activate; every
     * update and draw method returns early on it.
     */
    public boolean alive;
    // Positions and velocities are 16.16 fixed point; screen coordinates are whole pixels.
    public int posX;
    public int posY;
    /**
     * Size step: activate and split read spriteSizes at index level*2, and split raises it by one,
     * except on level 3, where the ball pops instead.
     */
    public byte level;
    /**
     * Kind 0 uses the level tables and gravity; any other kind keeps fixed velocities of 90000 and
     * 140000 and animates frames.
     */
    public byte kind;
    /**
     * Whole-pixel copies of posX and posY, refreshed by activate, move and bounceWalls;
     * collideWithTiles reads them to find the centre tile but never refreshes them.
     */
    public int screenX;
    public int screenY;
    /**
     * Set only by updateCoefficients.
     */
    public int coefX;
    public int coefY;
    public int coefConst;
    /**
     * 0 while in play; 1 after a level 3 ball is split, which stops move, draw and both collision
     * methods until animate clears alive.
     */
    public byte state;
    /**
     * Pixel position at the moment of split, where drawPopEffect draws and spawnItem places a
     * drop.
     */
    public int lastScreenX;
    public int lastScreenY;
    /**
     * Pop counter: 0 is idle, split sets 1, and animate steps it up to 4 and then back to 0.
     */
    public byte timer;
    /**
     * One-shot horizontal nudge set after a tile bounce; move adds it to posX once and clears it.
     */
    public int jitter;
    /**
     * Maps levelIndex % 4 to the fourth drawSpriteFrame argument, e.g. levelIndex 7 gives entry 3,
     * value 1.
     */
    private static final int[] FRAME_CYCLE = {0, 1, 2, 1};
    /**
     * Half the sprite width in pixels, minus 2 for kind 0 at level 3; collision code shifts it
     * left 16 to compare with positions.
     */
    public byte radius;
    /**
     * Fixed-point distance added to posX and posY per move; the sign gives direction, and y grows
     * downward.
     */
    public int velX;
    public int velY;

    /**
     * Advances per-tick animation: kind 1 frames while active, and the pop timer whenever it runs.
     * A timer passing 4 returns to 0, and only a state 1 ball is then removed; a ball that split
     * normally stays alive, with just its pop effect ended.
     */
    public final void animate() {
        if (this.alive) {
            if (this.state == 0 && this.kind == 1) {
                this.frame++;
                if (this.frame == 3) {
                    this.frame = 0;
                }
            }
            if (this.timer != 0) {
                this.timer++;
                if (this.timer > 4) {
                    this.timer = 0;
                    if (this.state == 1) {
                        this.alive = false;
                    }
                }
            }
        }
    }

    /**
     * Records the pop position and starts timer. Unless at level 3, it shrinks this ball to the
     * next level moving left and places a second ball of that level to its right in the first dead
     * slot. If no slot below ballCount is free, only this ball goes on. Both halves get the same
     * upward speed, then an item may drop at the recorded spot.
     */
    public final void split() {
        this.timer = 1;
        this.lastScreenX = this.screenX;
        this.lastScreenY = this.screenY;
        // Level 3 has no smaller size: the ball enters state 1, animate removes it once the timer
        // runs out, and no item is rolled on this path.
        if (this.level == 3) {
            this.state = 1;
            return;
        }
        // Next level's half width; (level + 1) << 1 is that level's width entry in spriteSizes.
        this.radius = (byte) (spriteSizes[this.level + 1 << 1] >> 1);
        // Divides both halves' launch speed; it stays 4 unless a free slot is found for a kind 0
        // ball near the player's height.
        int divisor = 4;
        int ballIndex = 0;
        while (ballIndex < GameCanvas.ballCount) {
            if (GameCanvas.balls[ballIndex].alive) {
                ++ballIndex;
            }
            else {
                // speed 1 sends the new ball right; it starts radius pixels right of the old
                // centre while this ball moves radius pixels left.
                GameCanvas.balls[ballIndex].activate(this.posX + (this.radius << 16), this.posY, (byte) 1, this.kind, (byte)(this.level + 1));
                if (this.kind == 0) {
                    int ballOffset;
                    // ballOffset is how far the new ball sits above a point half a hitbox below
                    // playerY; within (0, 1.5 hitbox heights] it maps to divisor 2, 3 or 4. With
                    // hitbox height 30 the bound is 45: offset 20 gives 40/45 = 0, so 2; offset 30
                    // gives 1, so 3; offset 45 gives 4. A smaller divisor means a faster launch.
                    if ((ballOffset = (GameCanvas.playerY >> 16) + (playerHitbox[1] >> 1) - GameCanvas.balls[ballIndex].screenY) > 0 && ballOffset <= playerHitbox[1] + (playerHitbox[1] >> 1)) {
                        divisor = ballOffset * 2 / (playerHitbox[1] + (playerHitbox[1] >> 1)) + 2;
                    }
                    // Uses level + 1, the same entry this ball reads below once this.level has
                    // been raised.
                    GameCanvas.balls[ballIndex].velY = -(speedTable[levelParams[GameCanvas.levelIndex * 4 + 1]][this.level + 1] / divisor);
                }
                else {
                    GameCanvas.balls[ballIndex].velY = -140000;
                }
                break;
            }
        }
        this.level++;
        // Raising level first makes the speed lookups below use the new level; posX is rebuilt
        // from whole pixels, dropping any fraction.
        this.screenX -= this.radius;
        this.posX = this.screenX << 16;
        this.jitter = 0;
        if (this.kind == 0) {
            // As in activate, a kind 0 level 3 ball has a radius 2 smaller than half its width.
            if (this.level == 3) {
                this.radius -= 2;
            }
            // The minus sign sends this half left, mirroring the positive velX that activate gave
            // the other half.
            this.velX = -(baseSpeed[levelParams[GameCanvas.levelIndex * 4]] + this.level * speedStep[levelParams[GameCanvas.levelIndex * 4 + 2]]);
            this.velY = -(speedTable[levelParams[GameCanvas.levelIndex * 4 + 1]][this.level] / divisor);
        }
        else {
            this.velX = -90000;
            this.velY = -140000;
        }
        this.frame = 0;
        byte item;
        // 127 is pickType's no-drop value.
        if ((item = pickType()) != 127) {
            GameCanvas.spawnItem(item, this.lastScreenX, this.lastScreenY);
        }
    }

    // Returns the item type to drop, or 127 for no drop.
    private static byte pickType() {
        byte result = 127;
        // If any of the level's seven weights is exactly 100, result starts at 0 and the early
        // exit below is skipped; otherwise it stays 127.
        for (int j = 0; j < 7; ++j) {
            if (itemWeights[GameCanvas.levelIndex * 7 + j] == 100) {
                result = 0;
                break;
            }
        }
        // With result still 127, this returns no drop whenever randomInt(100) is 30 or less.
        if (GameCanvas.randomInt(100) <= 30 && result != (byte)0) {
            return result;
        }
        // Walks the weights as running totals and picks the first index whose total exceeds roll:
        // with weights 10, 0, 20, a roll of 5 picks 0 and a roll of 15 picks 2. If no total
        // exceeds roll, result keeps its earlier value.
        byte roll = (byte)GameCanvas.randomInt(100);
        int sum = 0;
        for (int k = 0; k < 7; ++k) {
            sum += itemWeights[GameCanvas.levelIndex * 7 + k];
            if (roll < sum) {
                result = (byte)k;
                break;
            }
        }
        // Each type becomes 127 when its matching state is already set: types 0 to 2 against
        // shotMode 1 to 3, types 3 to 6 against a nonzero shieldFrame, bubbleWave, stunTimer or
        // slowTimer.
        if (result == 0 && GameCanvas.shotMode == 1) {
            result = 127;
        }
        else if (result == 1 && GameCanvas.shotMode == 2) {
            result = 127;
        }
        else if (result == 2 && GameCanvas.shotMode == 3) {
            result = 127;
        }
        else if (result == 3 && GameCanvas.shieldFrame != 0) {
            result = 127;
        }
        else if (result == 4 && GameCanvas.bubbleWave != 0) {
            result = 127;
        }
        else if (result == 5 && GameCanvas.stunTimer != 0) {
            result = 127;
        }
        else if (result == 6 && GameCanvas.slowTimer != 0) {
            result = 127;
        }
        return result;
    }

    /**
     * Resolves contact with solid tiles in a square of cells around the centre tile, reflecting
     * off at most one vertical and one horizontal face, or one corner, per call. hitMode collects
     * the handled axes (1 vertical, 2 horizontal, 3 both) so later cells skip them. The scan ends
     * once both are handled.
     */
    public final void collideWithTiles() {
        if (!this.alive || this.state != 0) {
            return;
        }
        short tileX = (short)(this.screenX / tileSize[0]);
        short tileY = (short)(this.screenY / tileSize[1]);
        // A centre tile inside the 29 by 22 grid without bit 0x8000 returns at once; a centre
        // outside the grid always scans.
        if (tileX >= 0 && tileX < 29 && tileY >= 0 && tileY < 22 && (GameCanvas.tileGrid[tileY * 29 + tileX] & 0x8000) == 0x0) {
            return;
        }  
        byte hitMode = 0;
        // Level 3 scans 3 by 3 cells, other levels 5 by 5, centred on the ball's tile.
        int size = 3;
        int startOffset = 1;
        if (this.level != 3) {
            size = 5;
            startOffset = 2;
        }
        short startX = (short)(tileX - startOffset);
        short startY;
        // startY doubles as the current row; startIndex is that row's first cell index, which may
        // be negative, but cells are only read after the row and column bounds pass.
        int startIndex = (startY = (short)(tileY - startOffset)) * 29 + startX;
        for (int rowStep = 0; rowStep < size; ++rowStep) {
            short cellX = startX;
            int cellIndex = startIndex;
            if (startY >= 0 && startY < 22) {
                for (int colStep = 0; colStep < size; ++colStep) {
                    short cellType;
                    // A cell is solid when its low five bits are nonzero and not 23, 24 or 25; the
                    // cellX test comes first, so no out-of-grid index is read.
                    if (cellX >= 0 && cellX < 29 && (cellType = (short)(GameCanvas.tileGrid[cellIndex] & 0x1F)) != 0 && cellType != 23 && cellType != 24 && cellType != 25) {
                        int hitAxis = 0;
                        int leftEdge = cellX * (tileSize[0] << 16);
                        int topEdge = startY * (tileSize[1] << 16);
                        int rightEdge = leftEdge + (tileSize[0] << 16);
                        int bottomEdge = topEdge + (tileSize[1] << 16);
                        int distTop;
                        // Distances from the centre to each edge line in fixed point, whichever
                        // side of the line the centre is on.
                        if ((distTop = this.posY - topEdge) < 0) {
                            distTop = -distTop;
                        }
                        int distBottom;
                        if ((distBottom = this.posY - bottomEdge) < 0) {
                            distBottom = -distBottom;
                        }
                        int distLeft;
                        if ((distLeft = this.posX - leftEdge) < 0) {
                            distLeft = -distLeft;
                        }
                        int distRight;
                        if ((distRight = this.posX - rightEdge) < 0) {
                            distRight = -distRight;
                        }
                        // Lets a face hit count a sixth of the radius beyond the tile's span;
                        // radius 12 gives 2 pixels.
                        int margin = this.radius / 6 << 16;
                        int reach = this.radius << 16;
                        byte hitFlags = 0;
                        if (hitMode != 1) {
                            // Only the nearer of top and bottom is tested, and it is skipped when
                            // the neighbouring cell is solid or outside the grid, since that edge
                            // is then inside a solid block.
                            if (distTop < distBottom && distTop < reach) {
                                int blocked = 0;
                                if (startY - 1 < 0) {
                                    blocked = 1;
                                }
                                else {
                                    short neighborType;
                                    if ((neighborType = (short)(GameCanvas.tileGrid[cellIndex - 29] & 0x1F)) != 0 && neighborType != 23 && neighborType != 24 && neighborType != 25) {
                                        blocked = 1;
                                    }
                                }
                                if (blocked == 0) {
                                    // Centre within the span plus margin is a face hit; outside
                                    // it, the edge is only remembered as flag 1 for the corner
                                    // test.
                                    if (this.posX >= leftEdge - margin && this.posX <= rightEdge + margin) {
                                        // Only a ball moving down or standing still reflects off a
                                        // top face, so one already leaving is not flipped back.
                                        if (this.velY >= 0) {
                                            this.posY = topEdge - reach;
                                            if (GameCanvas.levelIndex != 6 && this.kind != 1) {
                                                // The extra downward velocity before reflecting
                                                // makes landing on a tile bounce higher. Level 6 and
                                                // kind 1 skip it.
                                                this.velY += accelTable[levelParams[GameCanvas.levelIndex * 4 + 3]][this.level] << 1;
                                            }
                                            this.velY = -this.velY;
                                            // Flag 3 marks a resolved face hit and blocks the
                                            // horizontal and corner tests for this cell.
                                            hitFlags = 3;
                                            hitAxis = 1;
                                        }
                                    }
                                    else {
                                        hitFlags = 1;
                                    }
                                }
                            }
                            else if (distBottom < reach) {
                                int blocked = 0;
                                if (startY + 1 >= 22) {
                                    blocked = 1;
                                }
                                else {
                                    short neighborType;
                                    if ((neighborType = (short)(GameCanvas.tileGrid[cellIndex + 29] & 0x1F)) != 0 && neighborType != 23 && neighborType != 24 && neighborType != 25) {
                                        blocked = 1;
                                    }
                                }
                                if (blocked == 0) {
                                    if (this.posX >= leftEdge - margin && this.posX <= rightEdge + margin) {
                                        if (this.velY < 0) {
                                            // Bottom faces get no extra push before reflecting.
                                            this.posY = bottomEdge + reach;
                                            this.velY = -this.velY;
                                            hitFlags = 3;
                                            hitAxis = 1;
                                        }
                                    }
                                    else {
                                        hitFlags = 2;
                                    }
                                }
                            }
                        }
                        // Horizontal faces follow the same scheme with flags 4 and 8, OR-ed in so
                        // a remembered vertical flag survives for the corner test.
                        if (hitFlags != 3 && hitMode != 2) {
                            if (distLeft < distRight && distLeft < reach) {
                                int blocked = 0;
                                if (cellX - 1 < 0) {
                                    blocked = 1;
                                }
                                else {
                                    short neighborType;
                                    if ((neighborType = (short)(GameCanvas.tileGrid[cellIndex - 1] & 0x1F)) != 0 && neighborType != 23 && neighborType != 24 && neighborType != 25) {
                                        blocked = 1;
                                    }
                                }
                                if (blocked == 0) {
                                    if (this.posY >= topEdge - margin && this.posY <= bottomEdge + margin) {
                                        if (this.velX >= 0) {
                                            this.posX = leftEdge - reach;
                                            this.velX = -this.velX;
                                            hitFlags = 3;
                                            hitAxis = 2;
                                        }
                                    }
                                    else {
                                        hitFlags |= 4;
                                    }
                                }
                            }
                            else if (distRight < reach) {
                                int blocked = 0;
                                if (cellX + 1 >= 29) {
                                    blocked = 1;
                                }
                                else {
                                    short neighborType;
                                    if ((neighborType = (short)(GameCanvas.tileGrid[cellIndex + 1] & 0x1F)) != 0 && neighborType != 23 && neighborType != 24 && neighborType != 25) {
                                        blocked = 1;
                                    }
                                }
                                if (blocked == 0) {
                                    if (this.posY >= topEdge - margin && this.posY <= bottomEdge + margin) {
                                        if (this.velX < 0) {
                                            this.posX = rightEdge + reach;
                                            this.velX = -this.velX;
                                            hitFlags = 3;
                                            hitAxis = 2;
                                        }
                                    }
                                    else {
                                        hitFlags |= 8;
                                    }
                                }
                            }
                        }
                        // Corner hits: combined edge flags checked against the distance to the tile corner
                        if (hitMode == 0 && hitFlags > 4) {
                            // Flags 5, 6, 9 and 10 mean top-left, bottom-left, top-right and
                            // bottom-right; a component flips only when it points toward the tile.
                            // Example: radius 12 gives limit 36, so pixel distances 3 and 4 (9 +
                            // 16 = 25) hit.
                            int halfRadius = this.radius >> 1;
                            int distTopPx = distTop >> 16;
                            int distBottomPx = distBottom >> 16;
                            int distLeftPx = distLeft >> 16;
                            int distRightPx = distRight >> 16;
                            if (hitFlags == 5) {
                                if (distTopPx * distTopPx + distLeftPx * distLeftPx < halfRadius * halfRadius) {
                                    if (this.velX > 0) {
                                        this.velX = -this.velX;
                                    }
                                    if (this.velY > 0) {
                                        this.velY = -this.velY;
                                    }
                                    hitFlags = 3;
                                    hitAxis = 3;
                                }
                            }
                            else if (hitFlags == 6) {
                                if (distBottomPx * distBottomPx + distLeftPx * distLeftPx < halfRadius * halfRadius) {
                                    if (this.velX > 0) {
                                        this.velX = -this.velX;
                                    }
                                    if (this.velY < 0) {
                                        this.velY = -this.velY;
                                    }
                                    hitFlags = 3;
                                    hitAxis = 3;
                                }
                            }
                            else if (hitFlags == 9) {
                                if (distTopPx * distTopPx + distRightPx * distRightPx < halfRadius * halfRadius) {
                                    if (this.velX < 0) {
                                        this.velX = -this.velX;
                                    }
                                    if (this.velY > 0) {
                                        this.velY = -this.velY;
                                    }
                                    hitFlags = 3;
                                    hitAxis = 3;
                                }
                            }
                            else if (hitFlags == 10 && distBottomPx * distBottomPx + distRightPx * distRightPx < halfRadius * halfRadius) {
                                if (this.velX < 0) {
                                    this.velX = -this.velX;
                                }
                                if (this.velY < 0) {
                                    this.velY = -this.velY;
                                }
                                hitFlags = 3;
                                hitAxis = 3;
                            }
                        }
                        // Outside levelIndex 6, a resolved hit queues a nudge of randomInt(100)
                        // times 200 for kind 0, else times 100; 50 gives 10000, about 0.15 pixel,
                        // applied by the next move.
                        if (GameCanvas.levelIndex != 6 && hitFlags == 3) {
                            if (this.kind == 0) {
                                this.jitter = GameCanvas.randomInt(100) * 200;
                            }
                            else {
                                this.jitter = GameCanvas.randomInt(100) * 100;
                            }
                        }
                        // Setting rowStep to size and breaking leaves both loops once both axes
                        // are handled.
                        if (hitAxis != 0 && (hitMode |= hitAxis) == 3) {
                            rowStep = size;
                            break;
                        }
                    }
                    ++cellX;
                    ++cellIndex;
                }
            }
            ++startY;
            startIndex += 29;
        }
    }

    /**
     * Tests the rectangle x, y, w, h against a square of side radius centred on screenX, screenY;
     * false for dead or popping balls. Example: screenX 100 and radius 20 give left 90, so x 105
     * overlaps on x, while x 80 with w 5 does not, since 90 is not below 85. Edges that only touch
     * do not count.
     */
    public final boolean overlapsRect(int x, int y, int w, int h) {
        boolean overlaps = false;
        if (this.alive && this.state == 0) {
            byte flags = 0;
            int left = this.screenX - (this.radius >> 1);
            int top = this.screenY - (this.radius >> 1);
            byte radius = this.radius;
            if (x > left) {
                if (x < left + radius) {
                    flags = 1;
                }
            }
            else if (left < x + w) {
                flags = 1;
            }
            if (y > top) {
                if (y < top + radius) {
                    flags |= 2;
                }
            }
            else if (top < y + h) {
                flags |= 2;
            }
            if (flags == 3) {
                overlaps = true;
            }
        }
        return overlaps;
    }

    /**
     * Keeps the centre at least radius pixels inside playfield[0] by playfield[1], snapping the
     * position onto the limit before changing velocity, then refreshes screenX and screenY.
     */
    public final void bounceWalls() {
        if (this.alive && this.state == 0) {
            if (this.posY + (this.radius << 16) > playfield[1] << 16) {
                this.posY = playfield[1] - this.radius << 16;
                if (this.kind == 0) {
                    // Kind 0 leaves the floor at a fixed speed for its level instead of
                    // reflecting, so bounce height never decays: a table value of 70000 gives velY
                    // -40000.
                    this.velY = -(speedTable[levelParams[GameCanvas.levelIndex * 4 + 1]][this.level] * 4 / 7);
                }
                else {
                    this.velY = -this.velY;
                }
            }
            else if (this.posY - (this.radius << 16) < 0) {
                this.posY = this.radius << 16;
                int speed;
                if ((speed = this.velY) < 0) {
                    speed = -speed;
                }
                // A slow kind 0 ball at the ceiling is pushed down at 3000 rather than reflected,
                // so a near-zero speed cannot hold it there.
                if (speed < 3000 && this.kind == 0) {
                    this.velY = 3000;
                }
                else {
                    this.velY = -this.velY;
                }
            }
            if (this.posX - (this.radius << 16) < 0) {
                this.posX = this.radius << 16;
                this.velX = -this.velX;
            }
            else if (this.posX + (this.radius << 16) > playfield[0] << 16) {
                this.posX = playfield[0] - this.radius << 16;
                this.velX = -this.velX;
            }
            this.screenX = this.posX >> 16;
            this.screenY = this.posY >> 16;
        }
    }

    /**
     * Coefficients of the circle test x*x + y*y + coefX*x + coefY*y + coefConst < 0, with x and y in
     * pixels times 16.
     */
    public final void updateCoefficients() {
        // >> 11 gives pixels times 32, which is -2 times the centre at that scale.
        this.coefX = -(this.posX >> 11);
        this.coefY = -(this.posY >> 11);
        // Example: a centre at 10 pixels gives posX 655360, posX >> 12 = 160 and coefX -320;
        // radius 8 gives 16384, which is (8*16) squared.
        this.coefConst = (this.posX >> 12) * (this.posX >> 12) + (this.posY >> 12) * (this.posY >> 12) - (this.radius * this.radius << 8);
    }

    /**
     * Puts a ball into play at fixed-point x, y with the given kind and level, clearing timer,
     * state and jitter so a reused slot shows no leftover pop. speed multiplies velX and so sets
     * direction; split passes 1. Kind 0 starts with no vertical speed, other kinds move down at
     * 140000.
     */
    public final void activate(int x, int y, byte speed, byte kindArg, byte levelArg) {
        this.alive = true;
        this.state = 0;
        this.timer = 0;
        this.posX = x;
        this.posY = y;
        this.screenX = this.posX >> 16;
        this.screenY = this.posY >> 16;
        this.kind = kindArg;
        this.level = levelArg;
        this.jitter = 0;
        this.radius = (byte) (spriteSizes[this.level * 2] >> 1);
        if (this.kind == 0) {
            this.velX = (baseSpeed[levelParams[GameCanvas.levelIndex * 4]] + this.level * speedStep[levelParams[GameCanvas.levelIndex * 4 + 2]]) * speed;
            this.velY = 0;
            if (levelArg == 3) {
                this.radius -= 2;
            }
        }
        else {
            this.velX = 90000 * speed;
            this.velY = 140000;
        }
        this.frame = 0;
    }

    /**
     * Moves by one step of velocity plus any jitter; screenX and screenY come from the new
     * position before gravity changes velY. For kind 0, gravity is added and then taken back if
     * the speed would pass the level's cap: cap 100000, velY 99000 and accel 2000 give 101000, so
     * it returns to 99000.
     */
    public final void move() {
        if (!this.alive || this.state != 0) {
            return;
        }
        this.posX += this.velX + this.jitter;
        this.posY += this.velY;
        this.jitter = 0;
        this.screenX = this.posX >> 16;
        this.screenY = this.posY >> 16;
        if (this.kind == 0) {
            this.velY += accelTable[levelParams[GameCanvas.levelIndex * 4 + 3]][this.level];
            int speed;
            if ((speed = this.velY) < 0) {
                speed = -speed;
            }
            if (speed > speedTable[levelParams[GameCanvas.levelIndex * 4 + 1]][this.level]) {
                this.velY -= accelTable[levelParams[GameCanvas.levelIndex * 4 + 3]][this.level];
            }
        }
    }

    /**
     * Draws the active ball around its centre with a fixed offset of 4 and 10 pixels; kind 0 uses
     * frame level, other kinds frame 4 + level*3 + frame, three frames per level.
     */
    public final void draw() {
        if (!this.alive || this.state != 0) {
            return;
        }
        int halfW = spriteSizes[this.level * 2] >> 1;
        if (this.kind == 0) {
            GameCanvas.instance.drawSpriteFrame(GameCanvas.drawGraphics, GameCanvas.ballSprite, this.level, FRAME_CYCLE[GameCanvas.levelIndex % 4], (this.posX >> 16) - halfW + 4, (this.posY >> 16) - halfW + 10, 0, 0);
        }
        else {
            GameCanvas.instance.drawSpriteFrame(GameCanvas.drawGraphics, GameCanvas.ballSprite, 4 + this.level * 3 + this.frame, FRAME_CYCLE[GameCanvas.levelIndex % 4], (this.posX >> 16) - halfW + 4, (this.posY >> 16) - halfW + 10, 0, 0);
        }
    }

    /**
     * Draws the pop sprite at the split position while timer runs: timer 1 and 2 use the first
     * frame, 3 and 4 the second, counted from 16 + (level - 1)*2. A level 0 ball split to level 1
     * shows frames 16 then 17.
     */
    public final void drawPopEffect() {
        if (!this.alive || this.timer == 0) {
            return;
        }
        int half = 0;
        if (this.timer > 2) {
            half = 1;
        }
        short frameIndex = (short)(16 + ((this.level - 1) * 2 + half));
        short halfW = (short) (spriteSizes[frameIndex * 2] >> 1);
        short halfH = (short) (spriteSizes[frameIndex * 2 + 1] >> 1);
        GameCanvas.instance.drawSpriteFrame(GameCanvas.drawGraphics, GameCanvas.ballSprite, frameIndex, FRAME_CYCLE[GameCanvas.levelIndex % 4], this.lastScreenX - halfW + 4, this.lastScreenY - halfH + 10, 0, 0);
    }

}
