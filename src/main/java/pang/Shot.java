/*
 * Moves and draws the player's shot: reset sets it up from the player's position and action,
 * update advances it one step per call, and paint draws it. The action becomes mode. Modes 0 and 1
 * fire one shot that climbs until it hits anything. Mode 3 fires one shot that sticks under a
 * solid tile for a while, and mode 2 fires four shots that spread sideways. update steps each shot
 * and asks hitTiles, hitEnemy and hitItem in turn; these read savedX and savedY set just before
 * the call, may replace them with a stop position, and change the score and shared PangCanvas
 * state.
 */
package pang;

import javax.microedition.lcdui.Graphics;

public class Shot implements Constants {
  public boolean active;

  /**
   * In mode 2 xPos holds 16.16 fixed-point values (pixel times 65536); in the other modes it holds
   * whole pixels, and yPos is whole pixels in every mode.
   */
  public int[] xPos;
  public int[] yPos;
  /**
   * Pixel row of the shot's lower end in the single-shot modes; reset sets it only outside mode 2,
   * paint clips to it, and the hit tests treat the span from yPos[0] down to it as the shot's
   * body.
   */
  public int bottomY;

  /**
   * Per mode 2 shot: 0 gone, 1 climbing, 2 stopped against a tile; shotTimer counts the ticks left
   * before state 2 falls back to 0.
   */
  public byte[] shotState;
  public byte[] shotTimer;
  public byte mode;
  /**
   * Mode 3 stages: 0 climbing, 1 stuck for 30 ticks, 2 stuck for another 15 ticks, then
   * deactivation; phaseTimer counts the ticks left in the stage.
   */
  public byte phase;
  public byte phaseTimer;
  /**
   * Scratch position passed between update and the hit tests: set to the current point before a
   * test, and replaced by the test with where the shot should stop.
   */
  private int savedX;
  private int savedY;

  public Shot() {
    this.active = false;

    this.xPos = new int[4];
    this.yPos = new int[4];

    this.shotState = new byte[4];
    this.shotTimer = new byte[4];
  }

  public void reset() {
    this.mode = PangCanvas.playerAction;
    this.active = true;
    this.phase = 0;
    this.phaseTimer = 0;

    if (this.mode == 2) {
      // All four shots start on the same row, taken from the player's y and half of speedTable[1].
      for (int i = 0; i < 4; i++) this.yPos[i] = ((PangCanvas.playerY >> 16) + (speedTable[1] >> 1) - 6);

      int offset = 3;
      // Shots 0 and 1 start stepDelays[12] pixels left of shots 2 and 3; << binds looser than +
      // and -, so the whole pixel sum becomes fixed point.
      this.xPos[0] = ((PangCanvas.playerX >> 16) - stepDelays[12] + offset << 16);
      this.shotState[0] = 1;
      this.shotTimer[0] = 0;
      this.xPos[1] = ((PangCanvas.playerX >> 16) - stepDelays[12] + offset << 16);
      this.shotState[1] = 1;
      this.shotTimer[1] = 0;
      this.xPos[2] = ((PangCanvas.playerX >> 16) + offset << 16);
      this.shotState[2] = 1;
      this.shotTimer[2] = 0;
      this.xPos[3] = ((PangCanvas.playerX >> 16) + offset << 16);
      this.shotState[3] = 1;
      this.shotTimer[3] = 0;
    } else {
      // yPos[0] works out to the player's y minus stepDelays[1], since the half of speedTable[1]
      // added to bottomY is taken off again.
      this.bottomY = ((PangCanvas.playerY >> 16) + (speedTable[1] >> 1));
      this.yPos[0] = (this.bottomY - (speedTable[1] >> 1) - stepDelays[1]);
      this.xPos[0] = (PangCanvas.playerX >> 16);
    }
  }

  public void deactivate() {
    this.active = false;
  }

  public void update() {
    if (!this.active) return;
    if ((this.mode == 0) || (this.mode == 1)) {
      this.savedY = this.yPos[0];
      // Hitting a tile or an enemy item ends the shot; a ball hit ends it inside hitEnemy, and the
      // shot climbs 4 pixels only when nothing is hit.
      if ((hitTiles(((byte)(0)))) || (hitItem(((byte)(0))))) {
        deactivate();
      } else if ((hitEnemy(((byte)(0)))) || (hitItem(((byte)(0))))) {
      } else {
        this.yPos[0] -= 4;
      }
      return;
    }
    if (this.mode == 3) {
      this.savedY = this.yPos[0];
      if ((hitEnemy(((byte)(0)))) || (hitItem(((byte)(0))))) {
      } else {
        // The stuck timer runs only while no ball or item is hit; a hit leaves position and stage
        // unchanged for this tick.
        if (this.phaseTimer != 0) {
          this.phaseTimer -= 1;
          if (this.phaseTimer == 0) {
            if (this.phase == 1) {
              this.phase = 2;
              this.phaseTimer = 15;
            } else {
              deactivate();
            }
          }
        }
        if (this.phase == 0)
          if (hitTiles(((byte)(0)))) {
            // savedY is -1 only when hitTiles broke the tile, so a shot that breaks a tile ends
            // instead of sticking.
            if (this.savedY == -1) {
              deactivate();
            } else {
              // The shot sticks with its tip at the lower edge of the tile row that hitTiles
              // reported.
              this.yPos[0] = this.savedY;
              this.phase = 1;
              this.phaseTimer = 30;
            }
          } else {
            this.yPos[0] -= 4;
          }
      }
    } else {
      // Counts shots whose state is not 0 after this tick; once all four are gone the whole shot
      // ends.
      byte movingCount = 0;
      for (int i = 0; i < 4; i++) {
        if (this.shotTimer[i] != 0) {
          this.shotTimer[i] -= 1;
          // A shot stopped by a tile stays in state 2 for 3 ticks, then drops to state 0.
          if (this.shotTimer[i] == 0) this.shotState[i] = 0;
        }
        if (this.shotState[i] == 1) {
          this.savedX = this.xPos[i];
          this.savedY = this.yPos[i];
          if (hitTiles(((byte)(i)))) {
            // hitTiles leaves savedX and savedY at the stop point, clamped to a screen edge or
            // placed under the tile, and the shot is moved there.
            this.yPos[i] = this.savedY;
            this.xPos[i] = this.savedX;
            this.shotState[i] = 2;
            this.shotTimer[i] = 3;
          } else if ((hitEnemy(((byte)(i)))) || (hitItem(((byte)(i))))) {
          } else {
            this.yPos[i] -= 6;

            // Outer shots drift 40000/65536, a little over 0.6 pixel, per tick to the left (shot
            // 0) or right (shot 3); the middle two climb straight up.
            if (i == 0) this.xPos[0] -= 40000;
            else if (i == 3) this.xPos[3] += 40000;
          }
        }
        if (this.shotState[i] != 0) movingCount = ((byte)(movingCount + 1));
      }
      if (movingCount == 0) deactivate();
    }
  }

  public void paint(Graphics graphics) {
    if (!this.active) return;
    if (this.mode == 2) {
      // Each live shot is drawn with image 6 while climbing and image 7 while stopped (6 +
      // state/2); shots 2 and 3 get the 8192 manipulation flag, the other two none.
      graphics.setClip(6, 3, priceTable[0], priceTable[1]);
      for (int i = 0; i < 4; i++) {
        int flip = 0;
        if (i > 1) flip = 8192;
        if (this.shotState[i] != 0)
          PangCanvas.directGraphics.drawImage(PangCanvas.shotSprites.images[(6 + (this.shotState[i] >> 1))], (this.xPos[i] >> 16) + 6 - stepDelays[12] / 2, this.yPos[i] + 3, 0, flip);
      }
    }
    else {
      // The clip ends at bottomY, so nothing is drawn below the shot's lower end.
      graphics.setClip(6, 3, priceTable[0], this.bottomY);
      // The head uses image phase*2 at the tip; the body below it uses shotImages[1] in stages 0
      // and 1 and shotImages[2] in stage 2 of mode 3, and shotImages[0] otherwise.
      PangCanvas.directGraphics.drawImage(PangCanvas.shotSprites.images[(this.phase * 2)], (this.xPos[0] + 6 - stepDelays[0] / 2), (this.yPos[0] + 3), 0, 0);
      if (this.mode == 3) {
        PangCanvas.directGraphics.drawImage(PangCanvas.shotImages[(1 + this.phase / 2)], (this.xPos[0] + 6 - stepDelays[0] / 2), (this.yPos[0] + stepDelays[1] + 3), 0, 0);
      } else {
        int flip = 0;
        // stateTimer % 4 is 2 or 3 on two of every four ticks, so the body alternates its flag
        // every two ticks.
        if (PangCanvas.stateTimer % 4 > 1) flip = 8192;
        PangCanvas.directGraphics.drawImage(PangCanvas.shotImages[0], (this.xPos[0] + 6 - stepDelays[0] / 2), (this.yPos[0] + stepDelays[1] + 3), 0, flip);
      }
    }
  }

  private boolean hitTiles(byte index) {
    boolean hit = false;
    int x = this.xPos[index];
    int y = this.yPos[index];
    // In mode 2, a shot past the left or right screen edge is stopped, with savedX clamped half of
    // stepDelays[12] inside that edge.
    if ((x < 0) && (this.mode == 2)) {
      this.savedY = y;
      this.savedX = (stepDelays[12] / 2 << 16);
      hit = true;
    } else if (((x >> 16) + stepDelays[12] / 2 >= priceTable[0]) && (this.mode == 2)) {
      this.savedY = y;
      this.savedX = (priceTable[0] - stepDelays[12] / 2 << 16);
      hit = true;
    } else if (y > 0) {
      short col;
      short row;
      short tile;
      int localY;
      if (this.mode == 2) {
        int localX = this.savedX;
        localY = this.savedY;
        // Checks 6 rows from savedY down, moving the outer shots sideways 6666/65536 of a pixel
        // per row, as they drift while climbing.
        for (int i = 0; i < 6; i++) {
          if (index == 0) localX -= 6666; else if (index == 3) localX += 6666;
          col = (short)((localX >> 16) / tileSteps[0]);
          row = (short)((localY + i) / tileSteps[1]);
          // gridFlags rows are 29 entries wide; the low 5 bits give the tile type, where types 0
          // and 23 to 25 let the shot pass and every other type stops it.
          tile = PangCanvas.gridFlags[(row * 29 + col)];

          if (((tile & 0x1F) != 0) && (((tile & 0x1F) < 23) || ((tile & 0x1F) > 25))) {
            // Stop point: the lower edge of the tile row, raised by half of stepDelays[13].
            this.savedY = ((row + 1) * tileSteps[1] - stepDelays[13] / 2);
            this.savedX = localX;
            return true;
          }
        }
      } else {
        localY = this.savedY;
        col = (short)(x / tileSteps[0]);
        for (int i = 0; i < 4; i++) {
          row = (short)((localY + i) / tileSteps[1]);
          tile = PangCanvas.gridFlags[(row * 29 + col)];
          if (((tile & 0x1F) != 0) && (((tile & 0x1F) < 23) || ((tile & 0x1F) > 25))) {
            this.savedY = ((row + 1) * tileSteps[1]);
            // tile types below 10 are breakable
            if ((tile & 0x1F) < 10) {
              // The tile score grows with the level: at levelIndex 20 a broken tile gives 500 +
              // 500*20/40 = 750.
              PangCanvas.score += 500 + 500 * PangCanvas.levelIndex / 40;
              // itemType is cleared so that a nonzero value afterwards can only come from
              // breakTile; that value minus 1 is remapped: 6 becomes 8 plus randomInt(5), 4
              // becomes 5, and 5 becomes 7, or 8 plus randomInt(5) when bonusLock is 0.
              PangCanvas.itemType = 0;
              PangCanvas.instance.breakTile(col, row);
              PangCanvas.instance.playSound(PangCanvas.cheatSound);
              if (PangCanvas.itemType != 0) {
                byte item = (byte)(PangCanvas.itemType - 1);
                if (item == 6) item = (byte)(8 + PangCanvas.randomInt(5)); else if (item == 4) item = 5; else if (item == 5) {
                  item = 7;
                  if (PangCanvas.bonusLock == 0) item = ((byte)(8 + PangCanvas.randomInt(5)));
                }
                PangCanvas.instance.spawnItem(item, x, localY);
              }
              // -1 tells the mode 3 update that the tile broke, so the shot ends there instead of
              // sticking.
              this.savedY = -1;
            }
            return true;
          }
        }
      }
    } else {
      // A tip at or above row 0 counts as a hit at the top of the screen.
      this.savedY = 0;
      this.savedX = x;
      hit = true;
    }
    return hit;
  }

  private boolean hitEnemy(byte index) {
    boolean hit = false;
    int x = this.xPos[index];
    int y = this.yPos[index];

    for (int ballIndex = 0; ballIndex < PangCanvas.ballCount; ballIndex++) {
      // Only active balls in state 0 can be hit.
      if ((!PangCanvas.balls[ballIndex].active) || (PangCanvas.balls[ballIndex].state != 0)) continue;
      if (this.mode == 2) {
        x = this.savedX;
        y = this.savedY;

        for (int i = 0; i < 6; i++) {
          if (index == 0) x -= 6666;
          else if (index == 3) x += 6666;

          // Points on the shot are put in 1/16-pixel units (y<<4, fixed-point x>>12) and tested
          // against the ball's circle equation x²+y²+linearX·x+linearY·y+constant, which is
          // negative inside.
          int scaledY = y + i << 4;
          int scaledX = x >> 12;
          if (scaledX * scaledX + scaledY * scaledY + PangCanvas.balls[ballIndex].linearX * scaledX + PangCanvas.balls[ballIndex].linearY * scaledY + PangCanvas.balls[ballIndex].constant < 0) {
            // A mode 2 hit pays half of bonusScores and stops only this one shot; the ball loop
            // continues, so one tick can pop several balls.
            int points = bonusScores[PangCanvas.balls[ballIndex].kind] >> 1;
            PangCanvas.score += points + points * PangCanvas.levelIndex / 40;
            PangCanvas.balls[ballIndex].pop();
            this.shotState[index] = 0;
            hit = true;
            break;
          }
        }
        continue;
      }

      int scaledY = y << 4;
      int scaledX = x << 4;
      int dx = x - PangCanvas.balls[ballIndex].centerX;
      if (dx < 0) dx = -dx;

      // A hit is counted when the tip is inside the circle, or when the shot is within halfWidth+2
      // pixels of the ball centre and its span from tip to bottomY crosses floorY. Example: a
      // 200-point ball at levelIndex 10 adds 200+200*10/40 = 250.
      if ((scaledX * scaledX + scaledY * scaledY + PangCanvas.balls[ballIndex].linearX * scaledX + PangCanvas.balls[ballIndex].linearY * scaledY + PangCanvas.balls[ballIndex].constant < 0) || ((dx <= PangCanvas.balls[ballIndex].halfWidth + 2) && (y <= PangCanvas.balls[ballIndex].floorY) && (this.bottomY > PangCanvas.balls[ballIndex].floorY))) {
        short points = bonusScores[PangCanvas.balls[ballIndex].kind];
        PangCanvas.score += points + points * PangCanvas.levelIndex / 40;
        PangCanvas.balls[ballIndex].pop();
        PangCanvas.instance.playSound(PangCanvas.hitSound);
        // Only the first ball hit is popped, and the shot ends.
        deactivate();
        return true;
      }
    }

    return hit;
  }

  private boolean hitItem(byte index) {
    boolean hit = false;
    int x = this.xPos[index];
    // Mode 2 x is fixed point, so it is turned to pixels for the box test.
    if (this.mode == 2) x >>= 16;
    int y = this.yPos[index];
    for (int i = 0; i < PangCanvas.enemyCount; i++) {
      if ((!PangCanvas.enemies[i].alive) || (PangCanvas.enemies[i].phase > 1)) continue;
      // Each enemy's box is colorIndexes[0] by colorIndexes[1] pixels, centred on posX, posY;
      // enemies that are not alive or are past phase 1 are skipped.
      int left = PangCanvas.enemies[i].posX - (colorIndexes[0] >> 1);
      int top = PangCanvas.enemies[i].posY - (colorIndexes[1] >> 1);
      if ((x >= left) && (x <= left + colorIndexes[0]) && (y <= top + colorIndexes[1])) {
        if (this.mode == 2) {
          // A mode 2 shot needs its tip inside the box, and only that shot stops; a single shot
          // needs its span to reach the top of the box.
          if (y < top) continue;
          this.shotState[index] = 0;
        } else {
          if (this.bottomY < top) continue;
          if (this.mode == 3) {
            // In mode 3, an enemy of kind 2 is defeated without ending the shot.
            if (PangCanvas.enemies[i].kind != 2) deactivate();
          } else {
            deactivate();
          }
        }
        PangCanvas.enemies[i].onDefeated();
        return true;
      }
    }
    return hit;
  }
}
