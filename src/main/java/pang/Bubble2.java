/*
 * A collectible item that falls from where it is spawned, comes to rest on the floor or on a solid
 * tile, and gives a reward when the player touches it before its 100-update life runs out. spawn
 * must be called first, since it sets alive and stores Y in 16.16 fixed point. After that, update
 * moves the item, lands it and tests for pickup once per frame, and draw shows the image picked
 * from kind and the current animation frame.
 */
package pang;

public class Bubble2 implements Constants
{
   public int   posX;
   public int   posY;
   public short  lifeTimer;
   public byte  kind;
   public boolean alive = false;
   public byte  imageBase;
   private byte  frameIndex;
   private byte  frameStep;

   public void spawn(int posX, int posY, byte kind)
   {
      this.alive = true;
      this.posX = posX;
      // Only Y is kept in 16.16 fixed point while X stays in whole pixels, so every read of posY
      // shifts right by 16 first.
      this.posY = posY << 16;
      this.kind = kind;
      this.lifeTimer = 100;
      this.frameIndex = 0;
      this.frameStep = 1;

      // Calcular imageBase aquí (una vez)
      this.imageBase = (byte)(this.kind + this.frameIndex);
      if (this.kind > 3)
         this.imageBase += 2;
      if (this.kind > 4)
         this.imageBase += 1;
      if (this.kind > 7)
         this.imageBase += 4;
   }

   public void update()
   {
      if (!this.alive)
         return;

      this.lifeTimer--;
      if (this.lifeTimer == 0)
      {
         this.alive = false;
      }

      // Movimiento y caída
      this.posY += 130000;
      this.advanceFrame();

      // Colisión con suelo
      if ((this.posY >> 16) + Constants.gfxCropImgY[1] >= Constants.objStdPos[1])
      {
         // Shift binds looser than minus, so this is (floor - height) << 16, which puts the bottom
         // edge on the floor.
         this.posY = Constants.objStdPos[1] - Constants.gfxCropImgY[1] << 16;
      }
      else
      {
         short tileX = (short)(this.posX / Constants.tileSyPad[0]);
         short tileY = (short)(((this.posY >> 16) + Constants.gfxCropImgY[1]) / Constants.tileSyPad[1]);
         // The grid is read as rows of 29 cells, with the tile type in the low 5 bits, and the
         // cell is found from the item's bottom edge. Types 0, 23, 24 and 25 let it keep falling;
         // any other type puts its bottom on that tile's top edge.
         int tileType = Game.gridFlags[tileY * 29 + tileX] & 0x1F;
         if (tileType != 0 && tileType != 23 && tileType != 24 && tileType != 25)
         {
            this.posY = tileY * Constants.tileSyPad[1] - Constants.gfxCropImgY[1] << 16;
         }
      }

      // Colisión con jugador
      if (Game.instance.checkHit(this.posX - ((Constants.gfxCropImgY[0] >> 1) - 1), (this.posY >> 16) - ((Constants.gfxCropImgY[1] >> 1) - 1), Constants.gfxCropImgY[0] - 2, Constants.gfxCropImgY[1] - 2) == 3)
      {
         this.alive = false;
         Game.instance.playSound(Game.cheatSound);
         // This is integer maths: at levelIndex 20 it adds 500 + 10000 / 40 = 750.
         Game.score += 500 + 500 * Game.levelIndex / 40;

         if (this.kind < 3)
         {
            Game.pendingKind = this.kind;
            Game.pendingLevel = (byte)(this.kind + 1);
         }
         else if (this.kind == 3)
         {
            Game.bonusOne = 1;
         }
         else if (this.kind == 4)
         {
            Game.slowFlag = 1;
            Game.instance.vibrate(300);
         }
         else if (this.kind == 5)
         {
            Game.hazardTimer = 70;
         }
         else if (this.kind == 6)
         {
            Game.shieldTimer = 70;
            Game.levelBonus += 100;
         }
         else if (this.kind == 7)
         {
            if (Game.lives < 4)
            {
               Game.lives++;
               Game.lifeFlag = 1;
               Game.lifeCounter = 0;
            }
         }
         else if (this.kind > 7)
         {
            Game.score += 2000 + 2000 * Game.levelIndex / 20;
            Game.bonusTimer = 8;
            Game.bonusX = (short)(this.posX + (Constants.gfxCropImgY[0] >> 1));
            Game.bonusY = (short)(this.posY >> 16);
         }
      }
   }

   public void draw()
   {
      if (!this.alive)
         return;

      int imageIndex = this.kind + this.frameIndex;
      // These are the same offsets as in spawn, applied to the live frameIndex. Kind 3 uses images
      // 3 to 5, kind 4 uses 6 and 7, kind 5 is 8 and kind 8 is 15.
      if (this.kind > 3)
         imageIndex += 2;
      if (this.kind > 4)
         imageIndex += 1;
      if (this.kind > 7)
         imageIndex += 4;

      // Parpadea cuando lifeTimer <= 30
      if (this.lifeTimer > 30 || Game.stateTimer % 4 == 0)
      {
         Game.directGraphics.drawImage(Game.iconSprites.frames[imageIndex], this.posX + 6 - (Constants.gfxCropImgY[0] >> 1), (this.posY >> 16) + 3, 0, 0);
      }
   }

   private void advanceFrame()
   {
      if (this.kind == 3)
      {
         this.frameIndex += this.frameStep;
         // Going past either end flips the step and moves back by it, so each end frame shows
         // twice: 1, 2, 2, 1, 0, 0, 1 and so on.
         if (this.frameIndex < 0 || this.frameIndex > 2)
         {
            this.frameStep = (byte)(-this.frameStep);
            this.frameIndex += this.frameStep;
         }
      }
      else if (this.kind == 4)
      {
         this.frameIndex += 1;
         if (this.frameIndex == 2)
            this.frameIndex = 0;
      }
   }
}
