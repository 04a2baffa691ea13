/*
 * Runs the whole game on one full-screen MIDP canvas. A self-rescheduling run loop waits about 63
 * ms per tick, calls updateState to advance the current numbered screen and then repaints
 * synchronously through paintScreen. Screens move forward through setScreen, usually because some
 * handler sets pendingScreen to 127 so that the next tick steps along a fixed sequence. Almost all
 * game state lives in public static fields next to fixed pools of bubbles, enemies, harpoons and
 * effects, and these pools are reset and reused for each stage. Key handlers only record keys in
 * pendingKey, lastKeyCode and the held flags, and the update methods consume them later. Sprites
 * are drawn from SpriteSheet objects, some rebuilt from chunked PNG resources on every draw, and
 * scores are posted to a server over HTTP.
 */
package pang;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PangCanvas extends Canvas implements Runnable, PangGameData {

   /**
    * Starts a track only when sound is on and the game is not paused. A request made while paused
    * is dropped, not queued.
    */
   public void playMusicFor(String music) {
      if (MainClass.instance.soundEnabled == 1 && pauseState == 0) {
         startMusic(music);
      }
   }

   /**
    * Set to 2 by hideNotify and counted down after each paint. While it is nonzero, the paint
    * methods redraw their full backgrounds, so the first two frames after the canvas is shown
    * again are complete redraws.
    */
   private int repaintCounter;
   /**
    * Chooses the glyph sheet for drawText: 3 selects fontSheetA and any other value selects
    * fontSheetB. Callers set it just before drawing.
    */
   private static int textFont;
   public static Random random;
   public static PangCanvas instance;
   public static int screenWidth;
   public static int screenHeight;
   public static Graphics graphics;
   /**
    * Set to 1 by startStage. paintGameplay then clears the screen, draws the border and the static
    * HUD, and resets it to 0.
    */
   public static byte needRedraw;
   public static SpriteSheet cloudSheetA;
   public static SpriteSheet cloudSheetB;
   public static SpriteSheet titleTileSheet;
   public static SpriteSheet playerSheet;
   public static SpriteSheet shieldSheet;
   /**
    * Player position in 16.16 fixed point relative to the playfield. Shifting right by 16 gives
    * pixels.
    */
   public static int playerX;
   public static int playerY;
   /**
    * 0 means no pending target. Otherwise, when a one-shot step animation (animState 7 or 8) ends,
    * updateAnim copies this value into playerY.
    */
   public static int playerTargetY;
   /**
    * 1 moves the player left and mirrors the sprite, and 2 moves the player right. resetPlayer
    * sets it to 0, which matches neither direction.
    */
   public static byte facing;
   /**
    * Values used here: 5 and 6 move up and down half a cell per tick, 7 walks, 8 stands, 9 fires,
    * 10 means a bubble hit the player, 11 follows a stage clear and 12 follows the level timer
    * reaching zero.
    */
   public static byte playerState;
   /**
    * Indexes ANIM_INFO pairs (frame count, loop flag) and ANIM_SEQUENCES. Values 0 to 6 are
    * derived from playerState by setAnimState, and 7 and 8 are one-shot step animations.
    */
   public static byte animState;
   public static byte animFrames;
   public static byte animLoop;
   public static byte animFrameIndex;
   public static short playerFrame;
   /**
    * Weapon mode read by insertNewHarpoon: 2 fires without a limit, 1 allows two harpoons at once,
    * and 0 or 3 allow one. paintHud draws icon ballMode - 1.
    */
   public static byte ballMode;
   /**
    * 0 means no shield. Values 1 to 3 cycle the shield animation in drawPlayer. A bubble touching
    * a shielded player clears it back to 0.
    */
   public static byte shieldFrame;
   /**
    * Set to 40 when the shield absorbs a hit. checkBubbleHit skips all collisions until it has
    * counted back to 0.
    */
   public static byte respawnTimer;
   public static byte stateTimer;
   /**
    * Set to 30 when the stage is cleared. The stage advances on the tick it reaches 1, so the
    * advance happens only once.
    */
   public static byte stageEndTimer;
   /**
    * Stays 0 while the player first flies back after being hit. It becomes 1 when the player
    * strikes a field edge and then counts up every tick until the life is taken after 40.
    */
   public static byte bounceCounter;
   /**
    * While nonzero, updateBubbles freezes every bubble, collisions are skipped, and during the
    * last 20 ticks the bubbles blink.
    */
   public static byte hitCooldown;
   /**
    * Nonzero values drive the chain pop in updatePopState, where popState - 1 is the bubble size
    * popped at each step.
    */
   public static byte popState;
   /**
    * While nonzero, bubbles take one movement step per tick instead of two.
    */
   public static byte slowTimer;
   public static byte comboCount;
   /**
    * The low-5-bit tile types around the player's cell, refreshed by updateTileContext. 0 is
    * empty, -1 below means past the bottom row, and types 23 and above allow vertical movement.
    */
   public static short tileCenter;
   public static short tileLeft;
   public static short tileRight;
   public static short tileAbove;
   public static short tileUpLeft;
   public static short tileUpRight;
   public static short tileBelow;
   public static short tileBelowLeft;
   public static short tileBelowRight;
   /**
    * 2 means nothing supports the player from below, so the player falls. 1 means standing in a
    * cell of type above 22, where up and down are allowed. 0 means standing on ground or stepping.
    */
   public static byte fallState;
   /**
    * While nonzero, the player blinks (hidden two ticks out of four) and cannot fire.
    */
   public static byte blinkTimer;
   public static SpriteSheet bubbleSheet;
   /**
    * Fixed pools: bubbles, enemies, harpoons and effects are allocated once in initGame and only
    * switched active or inactive afterwards.
    */
   public static Bubble[] bubbles;
   public static byte bubbleCount;
   public static SpriteSheet enemySheet;
   public static Enemy[] enemies;
   public static byte enemyCount;
   public static byte spawnCooldown;
   public static byte formationSize;
   public static SpriteSheet harpoonSheet;
   public static Harpoon[] harpoons;
   public static byte harpoonCount;
   public static SpriteSheet blockSheet;
   public static SpriteSheet borderSheet;
   /**
    * 66 save slots, 11 per strip image, give 6 strips in frameImages. Each slot holds the
    * background under one breakable block, so the block can be erased later.
    */
   public static short totalTiles;
   public static Image[] frameImages;
   public static Image backgroundSave;
   public static Image scratchTile;
   /**
    * Next free slot in frameImages, reset by loadStageTiles. A stage can therefore save at most 66
    * blocks.
    */
   public static short tileImageCount;
   // Four shorts per entry: timer, saved background slot, column, row.
   public static short[] tileEffects;
   /**
    * Bits 5 to 7 of every cell breakTile is called on are ORed in here, even for empty cells.
    */
   public static byte collectedFlags;
   public static byte tilesPerSheet;
   public static SpriteSheet iconSheet;
   public static Effect[] effects;
   public static byte effectCount;
   public static byte stageStartFlag;
   /**
    * Ticks left for the floating score popup. paintGameplay raises it one pixel per tick from
    * scoreY.
    */
   public static short scoreFlashTimer;
   public static short scoreX;
   public static short scoreY;
   /**
    * Allows one power-up per stage. startStage sets it to 1 and spawnPowerUpIfReady clears it.
    */
   public static byte powerUpAvailable;
   public static SpriteSheet digitSheet;
   public static SpriteSheet miscSheet;
   /**
    * 127 means nothing is pending. Any other value makes paintHud draw the weapon icon once and
    * reset it to 127.
    */
   public static byte pendingIconDraw;
   public static int score;
   /**
    * Cached values of the last HUD draw. paintHudAux sets them to 127 or -1 so that every HUD
    * element differs and is redrawn.
    */
   public static int lastScoreDrawn;
   public static byte livesLeft;
   public static byte lastLivesDrawn;
   public static int levelTimer;
   public static byte cachedHundreds;
   public static byte cachedTens;
   public static byte cachedOnes;
   /**
    * Step counter shared by the life-icon animations in paintHud, for the hit sequence and the
    * stage-clear sequence.
    */
   public static byte animStep;
   /**
    * Zero-based stage index, 0 to 19. levelData holds 20 stages of 29 × 22 = 638 bytes each, 12760
    * in all.
    */
   public static int currentStage;
   public static byte[] levelData;
   // Low 5 bits: tile type; bits 8-14: saved background slot.
   public static short[] cellFlags;
   /**
    * Raw copy of the current stage's 638 bytes. Types are then expanded into cellFlags.
    */
   public static byte[] currentLevel;
   /**
    * MIDI resource paths passed to Manager. The title and intro entries are set to null once those
    * screens are left.
    */
   public static String introMusic;
   public static String titleMusic;
   public static String spareMusicA;
   public static String spareMusicB;
   public static String stageClearMusic;
   public static String deathMusic;
   public static String spareMusicC;
   public static String gameMusic;
   public static String spareMusicD;
   public static String bonusMusic;
   public static String spareMusicE;
   /**
    * 0 while running and -1 while the pause menu is open. frameCounter stops advancing while it is
    * nonzero.
    */
   public static byte pauseState;
   public static byte pauseSelection;
   public static SpriteSheet fontSheetA;
   public static SpriteSheet fontSheetB;
   public static byte bannerIndex;
   public static SpriteSheet stageBgSheet;
   public static SpriteSheet screensSheet;
   public static SpriteSheet titleScreenSheet;
   /**
    * Cursor over the five characters being edited, wrapping in the range 0 to 4.
    */
   public static byte nameCursor;
   /**
    * Status shown by paintScoreSubmit: 1 while submitScore runs, 5 after success, 6 after a failed
    * submit, 2 while login runs and 3 after it fails. 0 is idle.
    */
   public static byte scoreStatus;
   public static byte submitFlag;
   public static String submittedName;
   public static String submittedCode;
   /**
    * Each slot cycles A to Z and then 0 to 9 in updateNameEntry.
    */
   public static char[] nameChars = new char[]{'A', 'A', 'A', 'A', 'A'};
   public static char[] codeChars = new char[]{'0', '0', '0', '0', '0'};
   public static Object scoreData;
   /**
    * 31 means waiting for the first key of a sequence. Otherwise it is the index of the next
    * expected key in CHEAT_CODES[cheatIndex].
    */
   public static byte cheatStep;
   public static byte cheatIndex;
   /**
    * Toggled between 0 and -1. When nonzero, bubble hits are ignored and the score is zeroed on
    * the map and end screens.
    */
   public static byte cheatEnabled;
   /**
    * Ticks since the current screen began, reset by setScreen and advanced only while not paused.
    * Many paint methods treat 0 or 1 as "first frame".
    */
   public static int frameCounter;
   /**
    * File or palette index for each stage inside a group of four: stage % 4 picks 0, 1, 2, 1.
    */
   int[] frameOrder = new int[]{0, 1, 2, 1};
   /**
    * Compared by reference in startMusic, so passing the same static String keeps the loaded
    * player.
    */
   static String currentMusic = null;
   static Player musicPlayer = null;
   /**
    * pendingScreen 0 means no change and 127 means "advance per setScreen's sequence". Any other
    * value jumps straight to that screen.
    */
   private byte screenState;
   private byte pendingScreen;
   /**
    * Resource groups still to load on the loading screen, counting down from 5 to 0 one per tick.
    */
   private byte loadStage;
   /**
    * Off-screen copy of the playfield: the stage background with blocks drawn over it. Broken
    * blocks are erased by restoring saved background into it.
    */
   private Image stageImage;
   private Graphics stageGraphics;
   private Font plainFont;
   private Font boldFont;
   /**
    * Item labels joined and then repeated three times, so the scrolling strip in paintMainMenu
    * always has text on both sides of the selected item.
    */
   private String menuText;
   private short menuCursorX;
   private byte menuIndex;
   private byte currentMenu;
   private byte screenMode;
   /**
    * Pixel width of each item in byte form, so a label wider than 127 pixels would wrap negative.
    */
   private byte[] menuItemWidths;
   private byte helpPage;
   /**
    * Holds the confirm keys (21, 22 or FIRE) for menus and pause. pendingKey holds one direction
    * or 53 for fire until an update method consumes it.
    */
   private byte lastKeyCode;
   private byte pendingKey;
   /**
    * Exclusive flags for the direction currently held. After a shot, they let movement resume
    * without pressing again.
    */
   private byte upHeld;
   private byte downHeld;
   private byte leftHeld;
   private byte rightHeld;
   private long now;
   private long lastFrameTime;
   /**
    * Time bonus rate: 100 + 100 * stage / 40, so stage 0 gives 100 and stage 19 gives 100 + 1900 /
    * 40 = 147 per remaining unit.
    */
   private int pointsPerUnit;
   byte[] pngSignature;
   /**
    * Up to five palette chunks from the current .tpng file. decodePng picks one by fileIndex.
    */
   byte[][] paletteData;
   byte[] pngEndChunk;
   byte[] transparency;
   byte[] chunkBuffer;
   /**
    * Shared scratch buffers for PNG assembly. chunkData is overwritten by every readChunk call, so
    * each chunk must be copied out before the next read.
    */
   static byte[] pngBuffer;
   static byte[] chunkData;
   public static byte[] ihdrData;
   public static byte[] idatData;
   byte[] chunkHeader;
   byte spareFlag;
   private String gameName;
   private String serverAddress;
   private String actionCode;
   /**
    * Null until the first successful server reply. After that, it is appended to the URL as
    * jsessionid and selects command NS instead of NH.
    */
   private String sessionId;

   /**
    * Publishes the canvas in instance before initGame runs, because initGame starts the frame
    * loop. Any exception from initialisation is swallowed.
    */
   public PangCanvas() {
      this.pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
      this.paletteData = (byte[][])null;
      this.pngEndChunk = null;
      this.transparency = null;
      this.chunkBuffer = null;
      this.chunkHeader = new byte[8];
      this.spareFlag = 0;
      this.gameName = "PANG";
      this.serverAddress = "203.0.113.7:2261/io/sc";
      this.actionCode = "UP";
      instance = this;
      ((Canvas)this).setFullScreenMode(true);

      try {
         this.initGame();
      } catch (Exception e) {
      }

   }

   /**
    * Fixed logical height of 204. All layout assumes it, for example the bottom bar from 188 to
    * 204.
    */
   public int getHeight() {
      return 204;
   }

   static String passThrough(String s) {
      return s;
   }

   /**
    * Walks the MMAPI player down its lifecycle: stop if STARTED (400), deallocate if PREFETCHED
    * (300), close if REALIZED (200). The state is re-read before each check, so a started player
    * passes through all three steps. The argument is not used.
    */
   static void stopMusic(String music) {
      if (musicPlayer != null) {
         try {
            if (musicPlayer.getState() == 400) {
               musicPlayer.stop();
            }

            if (musicPlayer.getState() == 300) {
               musicPlayer.deallocate();
            }

            if (musicPlayer.getState() == 200) {
               musicPlayer.close();
            }

            // Clearing currentMusic on both paths makes the next startMusic reload the track.
            currentMusic = null;
         } catch (Exception e) {
            currentMusic = null;
         }
      }

   }

   /**
    * Replaces the current player with a new MIDI player for the resource. Realizing and
    * prefetching up front keeps the later start short. Errors are ignored.
    */
   static void loadMusic(String music) {
      stopMusic(music);

      try {
         currentMusic = music;
         musicPlayer = Manager.createPlayer((new Object()).getClass().getResourceAsStream(music), "audio/midi");
         musicPlayer.realize();
         musicPlayer.prefetch();
      } catch (Exception e) {
      }

   }

   /**
    * A different track (by reference) is loaded and started. The same track is only restarted when
    * it is not already playing. Every exception, including a missing player, is swallowed.
    */
   static void startMusic(String music) {
      try {
         if (currentMusic != music) {
            loadMusic(music);
            musicPlayer.start();
         } else if (musicPlayer.getState() != 400) {
            if (musicPlayer.getState() == 400) {
               musicPlayer.stop();
            }

            musicPlayer.start();
         }
      } catch (Exception e) {
      }

   }

   /**
    * One tick: spin until 63 ms have passed since the last frame, update, repaint and flush the
    * paint with serviceRepaints. The method then queues itself with callSerially, so ticks run one
    * after another on the UI event thread. The loop ends if MainClass.instance is null.
    */
   public void run() {
      do {
         this.now = System.currentTimeMillis();
      } while(this.now < this.lastFrameTime + 63L);

      this.lastFrameTime = this.now;
      this.updateState();
      this.repaint();
      this.serviceRepaints();
      if (MainClass.instance != null) {
         Display.getDisplay(MainClass.instance).callSerially(this);
      }

   }

   /**
    * Returns 0 to maxVal from a two-digit roll. For maxVal 3 the divisor is 101 / 4 = 25, so rolls
    * 0 to 99 map to 0 to 3. For maxVal 12 the divisor is 7, giving up to 14, which is clamped to
    * 12. maxVal must be at most 100, or the divisor becomes 0.
    */
   public static int randomBelow(int maxVal) {
      int r = random.nextInt();
      if (r < 0) {
         r = -r;
      }

      int value = r % 100 / (101 / (maxVal + 1));
      if (value > maxVal) {
         value = maxVal;
      }

      return value;
   }

   /**
    * Allocates every pool and buffer once, then opens screen 7. The first tick runs directly
    * through run(), which also starts the callSerially loop.
    */
   private void initGame() throws Exception {
      System.gc();
      this.lastFrameTime = System.currentTimeMillis();
      this.now = this.lastFrameTime;
      random = new Random();
      levelData = new byte[12760];
      cellFlags = new short[638];
      currentLevel = new byte[638];
      bubbleCount = 20;
      bubbles = new Bubble[bubbleCount];

      int i;
      for(i = 0; i < bubbleCount; ++i) {
         bubbles[i] = new Bubble();
      }

      enemyCount = 4;
      enemies = new Enemy[enemyCount];

      for(i = 0; i < enemyCount; ++i) {
         enemies[i] = new Enemy();
      }

      harpoonCount = 8;
      harpoons = new Harpoon[harpoonCount];

      for(i = 0; i < harpoonCount; ++i) {
         harpoons[i] = new Harpoon();
      }

      effectCount = 6;
      effects = new Effect[effectCount];

      for(i = 0; i < effectCount; ++i) {
         effects[i] = new Effect();
      }

      totalTiles = 66;
      tilesPerSheet = 11;
      // 66 / 11 = 6 strip images, each 11 blocks wide, that hold the backgrounds under breakable
      // blocks.
      frameImages = new Image[totalTiles / tilesPerSheet];

      for(i = 0; i < totalTiles / tilesPerSheet; ++i) {
         frameImages[i] = Image.createImage(BLOCK_SIZE[0] * tilesPerSheet, BLOCK_SIZE[1]);
      }

      scratchTile = Image.createImage(BLOCK_SIZE[0], BLOCK_SIZE[1]);
      // Sized to one map marker. The map screen stores the background under the current marker
      // here so the marker can blink.
      backgroundSave = Image.createImage(MISC_FRAMES[12], MISC_FRAMES[13]);
      tileEffects = new short[totalTiles * 4];
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.plainFont = Font.getFont(0, 0, 8);
      this.boldFont = Font.getFont(0, 1, 8);
      this.setScreen((byte)7);
      this.pendingScreen = 0;
      cheatEnabled = 0;
      this.run();
   }

   /**
    * Runs when a new game starts from the menu: three lives, a fresh field image and cleared input
    * and pause state.
    */
   private void initStageBuffers() {
      livesLeft = 3;
      System.gc();
      this.stageImage = Image.createImage(FIELD_SIZE[0], FIELD_SIZE[1]);
      this.stageGraphics = this.stageImage.getGraphics();
      this.pendingKey = 0;
      this.lastKeyCode = 0;
      frameCounter = 0;
      pauseState = 0;
   }

   /**
    * Resets the per-stage state, then rebuilds the stage. Bubbles, harpoons and effects are
    * cleared before resetPlayer. loadStageTiles must follow the stageImage allocation in
    * initStageBuffers, because it draws into it. levelTimer counts ticks, ten per displayed unit.
    */
   private void startStage() {
      needRedraw = 1;
      levelTimer = STAGE_TIMES[currentStage] * 10;
      this.pointsPerUnit = 100 + 100 * currentStage / 40;
      hitCooldown = 0;
      popState = 0;
      slowTimer = 0;
      comboCount = 0;
      spawnCooldown = 0;
      scoreFlashTimer = 0;
      powerUpAvailable = 1;
      this.pendingKey = 0;
      this.upHeld = 0;
      this.downHeld = 0;
      this.rightHeld = 0;
      this.leftHeld = 0;
      this.loadStageBubbles();
      this.clearHarpoons();
      this.clearEffects();
      this.resetPlayer();
      this.loadStageTiles();
      this.clearEnemySpawn();
      loadMusic(gameMusic);
   }

   /**
    * Synchronized with paintScreen and the key handlers, so a tick never interleaves with a paint
    * or a key event. A pending screen change uses up the whole tick.
    */
   private synchronized void updateState() {
      if (this.pendingScreen != 0) {
         this.setScreen(this.pendingScreen);
         this.pendingScreen = 0;
      } else {
         if (pauseState == 0) {
            ++frameCounter;
            // If the counter ever wraps round to 0, it jumps to 5000, so the checks for 0, 1 and
            // small values do not fire again.
            if (frameCounter == 0) {
               frameCounter = 5000;
            }
         }

         if (this.screenState == 7) {
            if (frameCounter == 4) {
               this.playMusicFor(titleMusic);
            }

            if (frameCounter > 90) {
               this.pendingScreen = 127;
            }
         } else if (this.screenState == 2) {
            if (frameCounter == 1) {
               this.playMusicFor(introMusic);
            }

            if (this.loadStage != 0) {
               this.loadNextResource();
            } else {
               this.pendingScreen = 127;
            }
         } else if (this.screenState == 3 || this.screenState == 8 || this.screenState == 6) {
            this.updatePauseMenu();
         } else if (this.screenState == 1) {
            this.updateMenu();
         } else if (this.screenState == 4) {
            this.updatePauseMenu();
            // Gameplay logic waits until tick 21. Until then paintGameplay shows the stage banner.
            if (frameCounter > 20 && pauseState == 0) {
               this.updateStageLogic();
            }
         }

      }
   }

   /**
    * Checks the clear condition first and counts down the timers, then tests collisions against
    * the positions from the previous tick, moves things, and handles input last, so a key pressed
    * during the tick acts on the player next tick.
    */
   private void updateStageLogic() {
      if (this.screenState == 4) {
         this.checkStageClear();
         if (hitCooldown != 0) {
            --hitCooldown;
         }

         if (slowTimer != 0) {
            --slowTimer;
         }

         if (respawnTimer != 0) {
            --respawnTimer;
         }

         if (spawnCooldown != 0) {
            --spawnCooldown;
         }

         if (blinkTimer != 0) {
            --blinkTimer;
         }

         if (scoreFlashTimer != 0) {
            --scoreFlashTimer;
         }

         this.updateStageTimer();
         this.checkBubbleHit();
         this.updatePopState();
         this.updateBubbles();
         this.updateHarpoons();
         this.updateEffects();
         this.updateEnemies();
         this.updateAnim();
         this.spawnEnemyIfReady();
         this.spawnPowerUpIfReady();
         this.updatePlayerState();
         this.handlePlayerInput();
      }
   }

   /**
    * The timer only runs while the player can still act. When it hits 0 the player enters state
    * 12, the banner animation is rewound and all shots vanish.
    */
   private void updateStageTimer() {
      if (playerState != 10 && playerState != 12 && playerState != 11) {
         --levelTimer;
         if (levelTimer == 0) {
            playerState = 12;
            bannerIndex = (byte)(BANNER_SPACING.length - 1);
            this.clearHarpoons();
         }
      }

   }

   /**
    * Synchronized with updateState. The static graphics field is set first, because the sprite
    * helpers draw through it. Screens 8 and 6 zero the score before painting when the cheat flag
    * is set.
    */
   private synchronized void paintScreen(Graphics g) {
      graphics = g;
      if (this.screenState == 7) {
         this.paintTitle(g);
      } else if (this.screenState == 2) {
         this.paintLoading(g);
      } else if (this.screenState == 1) {
         this.paintMenu(g);
      } else {
         if (this.screenState == 8) {
            if (cheatEnabled != 0) {
               score = 0;
            }

            this.drawTitleIcon((byte)6);
            this.drawBottomBar(g);
            if (pauseState != 0) {
               this.drawPauseMenu(g);
            }
         } else if (this.screenState == 6) {
            if (cheatEnabled != 0) {
               score = 0;
            }

            this.paintGameOver(g);
         } else if (this.screenState == 3) {
            if (frameCounter < 1) {
               // On the first frame of the map screen, the background under the current stage's
               // marker is copied into the top-left of stageImage, saved into backgroundSave, and
               // then the map and all five markers are drawn. Markers for groups already passed
               // (index below stage / 4) get the extra sprite 3.
               this.drawScreenSprite(5, MAP_POINTS[currentStage / 4 * 2] + 0, MAP_POINTS[currentStage / 4 * 2 + 1] + 0);
               backgroundSave.getGraphics().drawRegion(this.stageImage, 0, 0, MISC_FRAMES[12], MISC_FRAMES[13], 0, 0, 0, 20);
               this.drawTitleIcon((byte)5);

               for(int i = 0; i < 5; ++i) {
                  this.drawSprite(graphics, miscSheet, 2, MAP_POINTS[i * 2] + 0, MAP_POINTS[i * 2 + 1] + 0, 20, 0);
                  if (i < currentStage / 4) {
                     this.drawSprite(graphics, miscSheet, 3, MAP_POINTS[i * 2] - 1 + 0, MAP_POINTS[i * 2 + 1] - 1 + 0, 20, 0);
                  }
               }
            }

            if (frameCounter < 1) {
               g.setColor(251701484);
               g.setFont(this.boldFont);
               if (cheatEnabled != 0) {
                  score = 0;
                  g.drawString(TEXTS[48], screenWidth / 2, 154, 33);
               } else if (score != 0) {
                  // Time bonus line, for example 45 units left at stage 0 gives "45x100 : 4500".
                  // The bonus was already added to the score by updatePlayerState before this
                  // screen opened.
                  g.drawString(TEXTS[23] + Integer.toString(levelTimer / 10) + "x" + Integer.toString(this.pointsPerUnit) + " : " + Integer.toString(levelTimer / 10 * this.pointsPerUnit), screenWidth / 2, 144, 33);
                  g.drawString(TEXTS[13] + Integer.toString(score), screenWidth / 2, 178, 33);
               } else {
                  g.drawString(TEXTS[24], screenWidth / 2, 154, 33);
               }
            }

            if (frameCounter >= 2) {
               // Blinks the current marker: ticks with frameCounter % 8 of 4 to 7 paint the saved
               // background over it, and the others redraw it.
               if (frameCounter % 8 > 3) {
                  graphics.drawImage(backgroundSave, MAP_POINTS[currentStage / 4 * 2] + 0, MAP_POINTS[currentStage / 4 * 2 + 1] + 0, 20);
               } else {
                  this.drawSprite(graphics, miscSheet, 2, MAP_POINTS[currentStage / 4 * 2] + 0, MAP_POINTS[currentStage / 4 * 2 + 1] + 0, 20, 0);
               }

               this.drawBottomBar(g);
            }

            if (pauseState != 0) {
               this.drawPauseMenu(g);
            }
         } else if (this.screenState == 4) {
            this.paintGameplay(g);
         }
      }

   }

   /**
    * Starts the track on tick 5, then repaints the whole screen each frame with 30 bubbles at
    * random positions on a 4-pixel grid, followed by the fixed text.
    */
   private void paintGameOver(Graphics g) {
      if (frameCounter == 5) {
         this.playMusicFor(bonusMusic);
      }

      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (pauseState == 0) {
         for(int i = 0; i < 30; ++i) {
            // randomBelow keeps at most 100 possible results, so the screen size shifted right by
            // 2 must stay at or below 100.
            int x = randomBelow(screenWidth >> 2) << 2;
            int y = randomBelow(screenHeight >> 2) << 2;
            instance.drawSprite(graphics, bubbleSheet, 0, x - BUBBLE_FRAMES[0] + 1, y - BUBBLE_FRAMES[1] + 9, 0, 0);
         }
      }

      textFont = 3;
      this.drawText(TEXTS[17], screenWidth / 2, 40, 0, 1);
      this.drawText(TEXTS[22], screenWidth / 2, 60, 0, 1);
      this.drawText(Integer.toString(score), screenWidth / 2, 80, 0, 1);
      this.drawText(TEXTS[3] + Integer.toString(currentStage + 1), screenWidth / 2, 100, 0, 1);
      this.drawBottomBar(g);
      if (pauseState != 0) {
         this.drawPauseMenu(g);
      }

   }

   /**
    * Grey bar from y 188 to the bottom with a black top line and a centred label.
    */
   private void drawBottomBar(Graphics g) {
      g.setColor(-11184811);
      g.fillRect(0, 188, screenWidth, screenHeight - 188);
      g.setColor(0);
      g.fillRect(0, 188, screenWidth, 1);
      this.drawText(TEXTS[10], screenWidth / 2, 188, 0, 1);
   }

   /**
    * Full background redraw only on the first frame, after needRedraw or while repaintCounter
    * runs. Each frame restores broken tiles into stageImage, blits the field at offset (1, 9), and
    * then draws the sprites clipped to the field.
    */
   private void paintGameplay(Graphics g) {
      if (frameCounter == 1 || needRedraw == 1 || this.repaintCounter != 0) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.paintBorder(g);
         this.paintHudAux(g);
         needRedraw = 0;
      }

      // The border is redrawn while the hit or timeout countdown runs so that it can flash, see
      // paintBorder.
      if ((playerState == 10 || playerState == 12) && stateTimer != 0) {
         this.paintBorder(g);
      }

      this.drawTileEffects();
      g.drawImage(this.stageImage, 1, 9, 0);
      this.paintHud(g);
      this.drawHarpoons(g);
      g.setClip(1, 9, FIELD_SIZE[0], FIELD_SIZE[1]);
      this.drawEffects();
      this.drawPlayer();
      this.drawBubbleOverlayAll();
      this.drawBubbleShadows();
      this.drawEnemiesPass();
      if (scoreFlashTimer != 0) {
         // Popup rises one pixel per tick: timer 8 draws at scoreY and timer 1 at scoreY - 7. A
         // black copy offset by one pixel acts as a shadow. The value is 2000 + 2000 * stage / 40,
         // for example 2500 at stage 10.
         int y = scoreY - (8 - scoreFlashTimer);
         g.setFont(this.plainFont);
         g.setColor(0);
         g.drawString(Integer.toString(2000 + 2000 * currentStage / 40), scoreX + 1, y + 1, 17);
         g.setColor(-1);
         g.drawString(Integer.toString(2000 + 2000 * currentStage / 40), scoreX, y, 17);
      }

      g.setClip(1, 9, FIELD_SIZE[0] - 1, FIELD_SIZE[1]);
      if (pauseState != 0) {
         this.drawPauseMenu(g);
      } else if (frameCounter < 20) {
         // Stage index 19, the last stage, uses its own banner text instead of the stage number.
         if (currentStage + 1 == 20) {
            this.drawPopupText(TEXTS[18], g, 263127034, (short)80, (short)((FIELD_SIZE[1] >> 1) - 22));
         } else {
            this.drawPopupText(TEXTS[3] + Integer.toString(currentStage + 1), g, 263127034, (short)80, (short)((FIELD_SIZE[1] >> 1) - 22));
         }
      } else if (playerState == 12) {
         // Letter spacing is read from BANNER_SPACING while bannerIndex steps down one per frame,
         // so the banner animates until it holds at entry 0.
         this.drawText(TEXTS[15], screenWidth / 2, 80, BANNER_SPACING[bannerIndex], 1);
         if (bannerIndex != 0) {
            --bannerIndex;
         }
      } else if (playerState == 11) {
         this.drawText(TEXTS[16], screenWidth / 2, 80, BANNER_SPACING[bannerIndex], 1);
         if (bannerIndex != 0) {
            --bannerIndex;
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * With 127 the screens advance 7 to 2 to 1 to 3 to 4, and 8 or 6 return to 1. Screen 4 ignores
    * 127. Any other value jumps there directly, for example 4 restarts the stage and 3 opens the
    * map for the next one. The second half runs the setup for whichever screen is now current.
    */
   private void setScreen(byte screen) {
      System.gc();
      int nextMenu = 1;
      if (screen != 127) {
         this.screenState = screen;
         frameCounter = 0;
      } else if (this.screenState == 7) {
         this.screenState = 2;
         frameCounter = 0;
         loadMusic(introMusic);
      } else if (this.screenState == 2) {
         this.screenState = 1;
      } else if (this.screenState == 1) {
         this.screenState = 3;
         this.initStageBuffers();
         frameCounter = 0;
      } else if (this.screenState == 3) {
         this.screenState = 4;
         frameCounter = 0;
      } else {
         if (this.screenState != 8 && this.screenState != 6) {
            return;
         }

         this.screenState = 1;
         // At the end of a game, a score above the best one ever submitted opens the submit
         // screen, and the local table is updated later there. Otherwise a new local high score
         // opens the table, and anything else returns to the main menu.
         if (this.beatsBestScore()) {
            nextMenu = 6;
         } else if (this.insertHighScore()) {
            nextMenu = 0;
         }
      }

      // Leaving the title frees its sheets and music before loading the three background sheets at
      // once. The remaining groups are then loaded one per tick.
      if (this.screenState == 2) {
         stopMusic(titleMusic);
         titleMusic = null;
         cloudSheetA = null;
         cloudSheetB = null;
         titleTileSheet = null;
         System.gc();
         stageBgSheet = new SpriteSheet(null, "/pang/Resources/fondos?", 5, 0, BACKGROUND_GROUP, BACKGROUND_KIND, (byte)0, null);
         screensSheet = new SpriteSheet(null, "/pang/Resources/screens*", 2, 0, BACKGROUND_GROUP, BACKGROUND_KIND, (byte)0, null);
         titleScreenSheet = new SpriteSheet(null, "/pang/Resources/pang_scr.png", 1, 0, TITLE_GROUP, BACKGROUND_KIND, (byte)0, null);
         this.loadStage = 5;
      } else if (this.screenState == 1) {
         if (nextMenu == 1) {
            this.setMenu((byte)0, MENU_DEFAULTS[0]);
            cheatStep = 31;
         } else if (nextMenu == 6) {
            this.goToScoreResult();
         } else if (nextMenu == 0) {
            this.goToMainMenu();
         }

         frameCounter = 0;
      } else if (this.screenState == 3) {
         stageStartFlag = 1;
         if (introMusic != null) {
            stopMusic(introMusic);
            introMusic = null;
         }
      } else if (this.screenState == 4) {
         this.startStage();
      }

   }

   /**
    * Finds the first of five entries lower than the score and shifts the entries below it down
    * one, so the last entry drops off. For example, [500,400,300,200,100] with 350 becomes
    * [500,400,350,300,200]. A tie does not qualify. The table is saved only when an insert
    * happens.
    */
   private boolean insertHighScore() {
      boolean isHighScore = false;

      int i;
      for(i = 0; i < 5; ++i) {
         if (MainClass.instance.highScores[i] < score) {
            isHighScore = true;
            break;
         }
      }

      if (isHighScore) {
         for(i = 0; i < 5; ++i) {
            if (MainClass.instance.highScores[i] < score) {
               for(int j = 0; j < 4 - i; ++j) {
                  MainClass.instance.highScores[4 - j] = MainClass.instance.highScores[3 - j];
               }

               MainClass.instance.highScores[i] = score;
               break;
            }
         }

         MainClass.instance.save((byte)0);
         return isHighScore;
      } else {
         return isHighScore;
      }
   }

   /**
    * Strictly greater than the best submitted score, so an equal score is not offered for
    * submission.
    */
   private boolean beatsBestScore() {
      boolean beats = false;
      if (MainClass.instance.bestSubmittedScore < score) {
         beats = true;
      }

      return beats;
   }

   /**
    * Loads one group per tick as loadStage counts 5, 4, 3, 2, 1. Step 4 loads nothing. updateState
    * leaves the screen once the count reaches 0.
    */
   private void loadNextResource() {
      if (this.loadStage == 5) {
         enemySheet = new SpriteSheet(null, "/pang/Resources/enemigos.png", 41, 0, ENEMY_GROUP, SPRITE_KIND, (byte)0, ENEMY_FRAMES);
      } else if (this.loadStage == 3) {
         bubbleSheet = new SpriteSheet(null, "/pang/Resources/bolas.tpng", 802, 0, BUBBLE_GROUP, SPRITE_KIND, (byte)0, BUBBLE_FRAMES);

         DataInputStream in = null;
         try {
            (in = new DataInputStream(this.getClass().getResourceAsStream("/pang/Resources/fases.bin"))).readFully(levelData);
         } catch (Exception e) {
         }
         this.closeStream(in);

         digitSheet = new SpriteSheet(null, "/pang/Resources/varios1.png", 22, 0, MISC_GROUP, BACKGROUND_KIND, (byte)0, DIGIT_FRAMES);
         miscSheet = new SpriteSheet(null, "/pang/Resources/varios2.png", 132, 0, MISC_GROUP, BACKGROUND_KIND, (byte)0, MISC_FRAMES);
      } else if (this.loadStage == 2) {
         blockSheet = new SpriteSheet(null, "/pang/Resources/bloques.tpng", 808, 0, BLOCK_GROUP, BACKGROUND_KIND, (byte)0, BLOCK_SIZE, true);
         borderSheet = new SpriteSheet(null, "/pang/Resources/borde.tpng", 520, 0, BLOCK_GROUP, BACKGROUND_KIND, (byte)0, BLOCK_SIZE, true);
         iconSheet = new SpriteSheet(null, "/pang/Resources/iconos.png", 29, 0, ICON_GROUP, SPRITE_KIND, (byte)0, ICON_SIZE);
      } else if (this.loadStage == 1) {
         playerSheet = new SpriteSheet(null, "/pang/Resources/prota_t.png", 13, 0, PLAYER_GROUP, SPRITE_KIND, (byte)0, PLAYER_SIZE, true);
         shieldSheet = new SpriteSheet(null, "/pang/Resources/escudo_t.png", 3, 0, PLAYER_GROUP, SPRITE_KIND, (byte)0, SHIELD_FRAMES);
         harpoonSheet = new SpriteSheet(null, "/pang/Resources/disparos.png", 12, 0, SHOT_GROUP, SPRITE_KIND, (byte)0, SHOT_FRAMES);
      }

      --this.loadStage;
   }

   /**
    * The static parts are drawn only on frame 0. The bar grows by barWidth / 5 per finished step.
    * For example, a 64-pixel bar fills 12 more pixels each step, reaching 60 at the end.
    */
   private void paintLoading(Graphics g) {
      if (frameCounter == 0) {
         this.drawTitleFrame((byte)0);
         g.setColor(-11184811);
         g.fillRect(0, 188, screenWidth, screenHeight - 188);
         g.setColor(0);
         g.fillRect(0, 188, screenWidth, 1);
         textFont = 3;
         this.drawText(TEXTS[2], 30, 188, 0, 4);
      }

      int barX = this.measureText(TEXTS[2], 0) + 30 + 2;
      int barWidth = 144 - barX;
      int barHeight = 8;
      int barY = 188 + barHeight / 2;
      g.setColor(0);
      g.fillRect(barX, barY, barWidth + 2, barHeight);
      g.setColor(-65536);
      g.fillRect(barX + 1, barY + 1, barWidth / 5 * (5 - this.loadStage), barHeight - 2);
   }

   /**
    * Input is ignored in states 10 to 12 and during step animations 7 and higher. Left and right
    * only act when direction or state changes, so the walk animation is not restarted every tick.
    */
   private void handlePlayerInput() {
      if (playerState != 10 && playerState != 12 && playerState != 11 && animState < 7) {
         if (this.pendingKey == 52 && (facing != 1 || playerState != 7)) {
            facing = 1;
            playerState = 7;
            this.setAnimState((byte)127);
         } else if (this.pendingKey == 54 && (facing != 2 || playerState != 7)) {
            facing = 2;
            playerState = 7;
            this.setAnimState((byte)127);
         } else if (this.pendingKey == 50 && playerState != 5 && fallState == 1) {
            playerState = 5;
            this.setAnimState((byte)127);
            this.snapPlayerToTile(tileCenter);
         } else if (this.pendingKey == 56 && playerState != 6 && tileBelow >= 23) {
            if (fallState == 1) {
               playerState = 6;
               this.setAnimState((byte)127);
               this.snapPlayerToTile(tileCenter);
            } else {
               // Stepping down from solid ground moves one cell at once and aims playerTargetY one
               // further cell down. Animation 8 snaps to that target when it ends.
               playerState = 6;
               playerY += CELL_SIZE[1] << 16;
               playerTargetY = playerY + (CELL_SIZE[1] << 16);
               this.setAnimState((byte)8);
               this.snapPlayerToTile(tileBelow);
            }
         } else if (this.pendingKey == 53 && playerState != 9) {
            boolean fired = false;
            if (blinkTimer == 0 && this.insertNewHarpoon()) {
               playerState = 9;
               this.setAnimState((byte)127);
               fired = true;
            }

            // If no harpoon could be fired, the held direction becomes the pending key again, so
            // holding a direction keeps the player moving.
            if (!fired) {
               this.pendingKey = 0;
               if (this.upHeld != 0) {
                  this.pendingKey = 50;
               } else if (this.downHeld != 0) {
                  this.pendingKey = 56;
               } else if (this.leftHeld != 0) {
                  this.pendingKey = 52;
               } else if (this.rightHeld != 0) {
                  this.pendingKey = 54;
               }
            }
         } else if (this.pendingKey == 0 && playerState != 8) {
            playerState = 8;
            this.setAnimState((byte)127);
         }

      }
   }

   /**
    * Draws the static HUD art and the stage label, then invalidates every cache so the next
    * paintHud redraws all digits, the icon and the lives.
    */
   private void paintHudAux(Graphics g) {
      this.drawSprite(graphics, miscSheet, 1, 2, 176, 20, 0);
      this.drawSprite(graphics, miscSheet, 0, 40, 176, 20, 0);
      graphics.setColor(251701484);
      graphics.setFont(this.boldFont);
      graphics.drawString(TEXTS[3] + Integer.toString(currentStage + 1), 41, 206, 36);
      pendingIconDraw = 127;
      cachedHundreds = 127;
      cachedTens = 127;
      cachedOnes = 127;
      lastLivesDrawn = 127;
      lastScoreDrawn = -1;
   }

   /**
    * Redraws only what changed. For example, levelTimer 1234 gives 123 units, split into hundreds
    * 1, tens 2 and ones 3.
    */
   private void paintHud(Graphics g) {
      int digitY = 177;
      int digitX = 88;
      int seconds = levelTimer / 10;
      byte ones = (byte)(seconds % 10);
      byte tens = (byte)(seconds % 100 / 10);
      byte hundreds = (byte)(seconds / 100);
      if (hundreds != cachedHundreds) {
         cachedHundreds = hundreds;
         this.drawSprite(graphics, digitSheet, cachedHundreds, digitX, digitY, 20, 0);
      }

      int tensX = digitX + DIGIT_FRAMES[0];
      if (tens != cachedTens) {
         cachedTens = tens;
         this.drawSprite(graphics, digitSheet, cachedTens, tensX, digitY, 20, 0);
      }

      int onesX = tensX + DIGIT_FRAMES[0];
      if (ones != cachedOnes) {
         cachedOnes = ones;
         this.drawSprite(graphics, digitSheet, cachedOnes, onesX, digitY, 20, 0);
      }

      if (score != lastScoreDrawn) {
         int slotX = 162;
         int slotY = 204 - DIGIT_FRAMES[21];
         int base = 10;
         int divisor = 1;

         // Draws seven score digits from right to left, using sprites 10 to 19 and including
         // leading zeros. For example, 4500 draws 0, 0, 5, 4, 0, 0, 0 going left, each step moving
         // by that digit's width entry.
         for(int i = 0; i < 7; ++i) {
            int digit = score / divisor % base;
            this.drawSprite(graphics, digitSheet, digit + 10, slotX, slotY, 20, 0);
            slotX -= DIGIT_FRAMES[digit << 1];
            divisor *= 10;
         }

         lastScoreDrawn = score;
      }

      if (pendingIconDraw != 127) {
         this.drawSprite(graphics, iconSheet, ballMode - 1, 9, 183, 0, 0);
         pendingIconDraw = 127;
      }

      if (livesLeft != lastLivesDrawn && playerState != 10 && playerState != 12) {
         graphics.setColor(0);
         graphics.fillRect(128, 176, ICON_SIZE[0] * 3, ICON_SIZE[1]);
         lastLivesDrawn = livesLeft;

         // Only the spare lives are shown, livesLeft - 1 icons.
         for(int i = 0; i < livesLeft - 1; ++i) {
            this.drawSprite(graphics, iconSheet, 10, 128 + ICON_SIZE[0] * i, 176, 0, 0);
         }
      }

      // After the hit freeze ends, the spare-life icons step through four frames and offsets,
      // advancing every 4 ticks. The return skips the rest of the HUD for that frame.
      if (playerState == 10 && stateTimer == 0) {
         if (animStep <= 3) {
            graphics.setColor(0);
            graphics.fillRect(128, 176, ICON_SIZE[0] * 3, ICON_SIZE[1]);

            for(int i = 0; i < livesLeft - 1; ++i) {
               this.drawSprite(graphics, iconSheet, 10 + animStep, 128 + ICON_SIZE[0] * i, 176 + LIFE_ICON_OFFSETS[animStep], 0, 0);
            }

            if (frameCounter % 4 == 0) {
               ++animStep;
            }

            return;
         }
      } else if (playerState == 11) {
         graphics.setColor(0);
         graphics.fillRect(128, 176, ICON_SIZE[0] * 3, ICON_SIZE[1]);
         int frameShift = 0;
         int transform = 0;
         if (animStep == 1) {
            frameShift = 4;
         }

         if (animStep == 3) {
            frameShift = 4;
            transform = 2;
         }

         for(int i = 0; i < livesLeft - 1; ++i) {
            this.drawSprite(graphics, iconSheet, 10 + frameShift, 128 + ICON_SIZE[0] * i, 176, 0, transform);
         }

         // Post-increment test: when animStep was 4 it is reset to 0, so the stage-clear icons
         // cycle 0 to 4. Step 1 shifts the frame and step 3 also mirrors it.
         if (frameCounter % 3 == 0 && animStep++ == 4) {
            animStep = 0;
         }

         return;
      }

   }

   /**
    * Draws the screen image shifted by (-x, -y), so the area at (x, y) lands at the origin of
    * stageImage for copying.
    */
   private void drawScreenSprite(int screen, int x, int y) {
      this.drawSprite(this.stageGraphics, screensSheet, screen - 5, -x, -y, 20, 0);
   }

   /**
    * Picks the background by stage group (stage / 4) and file by frameOrder, and clears all tile
    * effects. It must draw before buildCellMap, because placeTile saves the background under each
    * block.
    */
   private void loadStageTiles() {
      int stageGroup = currentStage / 4;
      System.gc();
      this.drawSprite(this.stageGraphics, stageBgSheet, stageGroup, this.frameOrder[currentStage % 4], 0, 0, 20, 0);
      this.stageGraphics.setClip(0, 0, FIELD_SIZE[0], FIELD_SIZE[1]);
      System.gc();
      tileImageCount = 0;

      for(int i = 0; i < totalTiles; ++i) {
         tileEffects[i * 4] = 0;
         tileEffects[i * 4 + 1] = 0;
         tileEffects[i * 4 + 2] = 0;
         tileEffects[i * 4 + 3] = 0;
      }

      this.buildCellMap();
   }

   /**
    * Copies the stage's slice of levelData and clears all flags. Cells are then placed in row
    * order, left to right.
    */
   private void buildCellMap() {
      int row;
      int col;
      for(row = 0; row < 638; ++row) {
         currentLevel[row] = levelData[currentStage * 29 * 22 + row];
      }

      for(row = 0; row < 22; ++row) {
         for(col = 0; col < 29; ++col) {
            cellFlags[row * 29 + col] = 0;
         }
      }

      for(row = 0; row < 22; ++row) {
         for(col = 0; col < 29; ++col) {
            byte tileType = currentLevel[row * 29 + col];
            if (tileType != 0) {
               this.placeTile(col, row, tileType);
            }
         }
      }

   }

   /**
    * Block types below 10 (low 5 bits) first save the background under them into the next
    * frameImages slot, and the slot goes into bits 8 to 14. In stage index 6, rows above 11 all
    * share the one scratchTile instead. The block sprite is then drawn into stageImage.
    */
   private void placeTile(int x, int y, byte tileType) {
      short flags = (short)((short)tileType & 255);
      int px = x * CELL_SIZE[0];
      int py = y * CELL_SIZE[1];
      if ((tileType & 31) < 10) {
         if (currentStage == 6 && y < 11) {
            scratchTile.getGraphics().drawRegion(this.stageImage, px, py, BLOCK_SIZE[0], BLOCK_SIZE[1], 0, 0, 0, 20);
         } else {
            frameImages[tileImageCount / tilesPerSheet].getGraphics().drawRegion(this.stageImage, px, py, BLOCK_SIZE[0], BLOCK_SIZE[1], 0, tileImageCount % tilesPerSheet * BLOCK_SIZE[0], 0, 20);
            flags |= tileImageCount << 8;
            ++tileImageCount;
         }
      }

      this.drawSprite(this.stageGraphics, blockSheet, (byte)((tileType & 31) - 1), this.frameOrder[currentStage % 4], px, py, 20, 0);
      cellFlags[y * 29 + x] = flags;
      // Every placed tile except types 23, 24 and 25 sets bit 15 on all cells of the 5 × 5 square
      // centred on it, clipped to the grid.
      if (tileType != 23 && tileType != 24 && tileType != 25) {
         for(int ty = y - 2; ty <= y + 2; ++ty) {
            if (ty >= 0 && ty < 22) {
               for(int tx = x - 2; tx <= x + 2; ++tx) {
                  if (tx >= 0 && tx < 29) {
                     cellFlags[ty * 29 + tx] = (short)(cellFlags[ty * 29 + tx] | 32768);
                  }
               }
            }
         }
      }

   }

   /**
    * Saves bits 5 to 7 before the empty check. A free effect slot then gets timer 3, the
    * background slot and the cell position. If all 66 slots are busy, the cell is still cleared
    * but nothing is redrawn.
    */
   public void breakTile(int x, int y) {
      short flags = cellFlags[y * 29 + x];
      collectedFlags |= flags >> 5 & 7;
      if (flags == 0) {
         return;
      }

      for(int i = 0; i < totalTiles; ++i) {
         if (tileEffects[i * 4] == 0) {
            tileEffects[i * 4] = 3;
            tileEffects[i * 4 + 1] = (short)(flags >> 8 & 127);
            tileEffects[i * 4 + 2] = (short)x;
            tileEffects[i * 4 + 3] = (short)y;
            break;
         }
      }

      // Clearing the cell before recursing stops the chain. For types 2 or 3 at x 4 between a type
      // 1 at x 3 and a type 4 at x 5, breaking x 4 breaks both neighbours, and their links back
      // find an empty cell and return. Linked neighbours must lie inside the grid, because no
      // bounds are checked.
      cellFlags[y * 29 + x] = 0;
      if ((flags & 31) == 1) {
         this.breakTile(x + 1, y);
      } else if ((flags & 31) == 4) {
         this.breakTile(x - 1, y);
      } else if ((flags & 31) == 2 || (flags & 31) == 3) {
         this.breakTile(x + 1, y);
         this.breakTile(x - 1, y);
      }

      if ((flags & 31) == 5) {
         this.breakTile(x, y + 1);
      } else if ((flags & 31) == 8) {
         this.breakTile(x, y - 1);
      } else if ((flags & 31) == 6 || (flags & 31) == 7) {
         this.breakTile(x, y + 1);
         this.breakTile(x, y - 1);
      }

   }

   /**
    * Every tick restores the saved background of each active cell into stageImage. While the timer
    * is above 1 it draws block frame 10 - (timer - 2), so frame 9 and then frame 10, stepping on
    * even ticks. At 1 only the background is restored and the slot is freed.
    */
   private void drawTileEffects() {
      for(int i = 0; i < totalTiles; ++i) {
         if (tileEffects[i * 4] != 0) {
            int px = tileEffects[i * 4 + 2] * CELL_SIZE[0];
            int py = tileEffects[i * 4 + 3] * CELL_SIZE[1];
            short tile = tileEffects[i * 4 + 1];
            if (currentStage == 6 && tileEffects[i * 4 + 3] < 11) {
               this.stageGraphics.drawRegion(scratchTile, 0, 0, CELL_SIZE[0], CELL_SIZE[1], 0, px, py, 20);
            } else {
               this.stageGraphics.drawRegion(frameImages[tile / tilesPerSheet], tile % tilesPerSheet * BLOCK_SIZE[0], 0, CELL_SIZE[0], CELL_SIZE[1], 0, px, py, 20);
            }

            if (tileEffects[i * 4] != 1) {
               this.drawSprite(this.stageGraphics, blockSheet, 10 - (tileEffects[i * 4] - 2), this.frameOrder[currentStage % 4], px, py, 20, 0);
               if (frameCounter % 2 == 0) {
                  --tileEffects[i * 4];
               }
            } else {
               tileEffects[i * 4] = 0;
            }
         }
      }

   }

   /**
    * Draws 30 blocks along the top and bottom edges, alternating sprites 3 and 2. During the hit
    * or timeout countdown, every fourth value of stateTimer uses file 1 so that the border
    * flashes.
    */
   private void paintBorder(Graphics g) {
      int frame = 0;
      if ((playerState == 10 || playerState == 12) && stateTimer != 0 && stateTimer % 4 == 0) {
         frame = 1;
      }

      int x = -2;
      int topY = 1;
      int bottomY = FIELD_SIZE[1] + 9;

      for(int i = 0; i < 30; ++i) {
         this.drawSprite(graphics, borderSheet, (byte)(3 - i % 2), frame, x, topY, 20, 0);
         this.drawSprite(graphics, borderSheet, (byte)(3 - i % 2), frame, x, bottomY, 20, 0);
         x += BLOCK_SIZE[0];
      }

   }

   /**
    * Starts at the stage's cell from PLAYER_STARTS, centred in it and 2 pixels lower, converted to
    * 16.16. stateTimer 16 becomes the freeze length if the player is later hit or runs out of
    * time.
    */
   private void resetPlayer() {
      playerState = 8;
      facing = 0;
      fallState = 0;
      playerX = PLAYER_STARTS[currentStage * 2] * CELL_SIZE[0] + CELL_SIZE[0] / 2 << 16;
      playerY = PLAYER_STARTS[currentStage * 2 + 1] * CELL_SIZE[1] + CELL_SIZE[1] / 2 + 2 << 16;
      playerTargetY = 0;
      this.setAnimState((byte)127);
      ballMode = 0;
      blinkTimer = 0;
      shieldFrame = 0;
      respawnTimer = 0;
      bounceCounter = 0;
      stateTimer = 16;
      stageEndTimer = 0;
   }

   /**
    * 127 asks for the animation that matches playerState. Explicit values such as 0, 7 or 8 are
    * used as given. The frame index restarts and the first frame is applied immediately.
    */
   private void setAnimState(byte state) {
      animState = state;
      if (state == 127) {
         if (playerState == 8) {
            animState = 0;
         } else if (playerState == 7) {
            animState = 1;
         } else if (playerState == 5) {
            animState = 2;
         } else if (playerState == 6) {
            animState = 3;
         } else if (playerState == 9) {
            animState = 4;
         } else if (playerState == 10) {
            animState = 5;
         } else if (playerState == 11) {
            animState = 6;
         }
      }

      animFrames = ANIM_INFO[animState * 2];
      animLoop = ANIM_INFO[animState * 2 + 1];
      animFrameIndex = 0;
      playerFrame = (short)ANIM_SEQUENCES[animState][animFrameIndex];
   }

   /**
    * State 12 counts stateTimer down every 2 ticks and then takes a life. State 10 freezes, then
    * flies the player back and bounces. State 11 waits out the clear. Other states move the
    * player, then resolve tiles and clamp.
    */
   private void updatePlayerState() {
      if (playerState == 12) {
         if (stateTimer != 0) {
            if (frameCounter % 2 == 0) {
               --stateTimer;
            }
         } else {
            --livesLeft;
            if (livesLeft == 0) {
               this.pendingScreen = 6;
            } else {
               this.pendingScreen = 4;
            }
         }
      } else if (playerState == 10) {
         if (stateTimer != 0) {
            --stateTimer;
            if (stateTimer == 0) {
               this.setAnimState((byte)127);
               this.playMusicFor(deathMusic);
            }
         } else {
            // The first flight moves about 10.7 pixels sideways and 4.3 pixels up per tick, away
            // from the facing side. After the wall bounce, the horizontal speed drops to 220000
            // and the vertical speed rises from -360000 by 40000 per tick, so the player falls
            // after about 10 ticks. A life is taken past 40 bounce ticks.
            int speedX = 700000;
            int speedY = -280000;
            if (bounceCounter > 0) {
               speedX = 220000;
               speedY = -400000 + bounceCounter * 40000;
               ++bounceCounter;
               if (bounceCounter > 40) {
                  --livesLeft;
                  if (livesLeft == 0) {
                     this.pendingScreen = 6;
                  } else {
                     this.pendingScreen = 4;
                  }
               }
            }

            if (facing == 2) {
               speedX = -speedX;
            }

            playerX += speedX;
            playerY += speedY;
            if (bounceCounter == 0 && this.clampPlayerX()) {
               if (facing == 2) {
                  facing = 1;
               } else {
                  facing = 2;
               }

               bounceCounter = 1;
            }
         }
      } else if (playerState == 11) {
         if (stageEndTimer != 0) {
            --stageEndTimer;
            if (stageEndTimer == 1) {
               ++currentStage;
               if (currentStage == 20) {
                  this.pendingScreen = 8;
               } else {
                  // The time bonus is added only between stages. Finishing stage index 19 opens
                  // screen 8 without it. maxStage is raised and saved so the level select can
                  // unlock the stage.
                  score += levelTimer / 10 * this.pointsPerUnit;
                  this.pendingScreen = 3;
                  if (currentStage > MainClass.instance.maxStage) {
                     MainClass.instance.maxStage = currentStage;
                     MainClass.instance.save((byte)0);
                  }
               }
            }
         }
      } else {
         if (playerState == 8 && fallState == 2) {
            playerY += 280000;
         }

         if (playerState == 7) {
            // Walking moves 240000 per tick, about 3.7 pixels. While falling the speed is halved
            // and the player also drops 280000 per tick.
            int speed = 240000;
            if (fallState == 2) {
               speed >>= 1;
               playerY += 280000;
            }

            if (facing == 2) {
               playerX += speed;
            } else if (facing == 1) {
               playerX -= speed;
            }
         } else if (playerState == 5) {
            // CELL_SIZE[1] shifted left by 15 is half a cell in 16.16, so climbing takes two ticks
            // per cell.
            playerY -= CELL_SIZE[1] << 15;
         } else if (playerState == 6 && animState < 7) {
            playerY += CELL_SIZE[1] << 15;
         }

         this.updateTileContext();
         this.clampPlayerX();
      }

   }

   /**
    * Centres x on its column; types 23 and 26 move one column right and 25 and 28 one column left.
    * With 6-pixel cells, as an illustration, pixel 37 snaps to 37 / 6 * 6 + 3 = 39.
    */
   private void snapPlayerToTile(short tile) {
      playerX = (playerX >> 16) / CELL_SIZE[0] * CELL_SIZE[0] + (CELL_SIZE[0] >> 1) << 16;
      if (tile != 23 && tile != 26) {
         if (tile == 25 || tile == 28) {
            playerX -= CELL_SIZE[0] << 16;
         }
      } else {
         playerX += CELL_SIZE[0] << 16;
      }

   }

   /**
    * Works out which cell the player's feet are in. With 8-pixel cells and the bottom edge at 48,
    * as an illustration, row is (48 - 8) / 8 = 5. It then reads the neighbouring types and
    * classifies support. Rows 0 and 1 must not hold the player, because it reads two rows above.
    */
   private void updateTileContext() {
      short col = (short)((playerX >> 16) / CELL_SIZE[0]);
      short row = (short)(((playerY >> 16) + (PLAYER_SIZE[1] >> 1) - CELL_SIZE[1]) / CELL_SIZE[1]);
      short tileTwoUpLeft = 0;
      short tileTwoUpRight = 0;
      tileBelow = -1;
      tileBelowLeft = -1;
      tileBelowRight = -1;
      tileUpLeft = 0;
      tileUpRight = 0;
      tileLeft = 0;
      tileRight = 0;
      tileCenter = (short)(cellFlags[row * 29 + col] & 31);
      tileAbove = (short)(cellFlags[(row - 1) * 29 + col] & 31);
      if (col >= 0) {
         tileLeft = (short)(cellFlags[row * 29 + col - 1] & 31);
         tileUpLeft = (short)(cellFlags[(row - 1) * 29 + col - 1] & 31);
         tileTwoUpLeft = (short)(cellFlags[(row - 2) * 29 + col - 1] & 31);
      }

      if (col < 28) {
         tileRight = (short)(cellFlags[row * 29 + col + 1] & 31);
         tileUpRight = (short)(cellFlags[(row - 1) * 29 + col + 1] & 31);
         tileTwoUpRight = (short)(cellFlags[(row - 2) * 29 + col + 1] & 31);
      }

      if (row < 21) {
         tileBelow = (short)(cellFlags[(row + 1) * 29 + col] & 31);
         if (col >= 0) {
            tileBelowLeft = (short)(cellFlags[(row + 1) * 29 + col - 1] & 31);
         }

         if (col < 28) {
            tileBelowRight = (short)(cellFlags[(row + 1) * 29 + col + 1] & 31);
         }
      }

      // A solid tile (not 0 and not 23 to 25) two rows up on a side always pushes the player back
      // inside the column. One row up it does so only when the player is not climbing.
      if (tileTwoUpLeft != 0 && tileTwoUpLeft != 23 && tileTwoUpLeft != 24 && tileTwoUpLeft != 25 || tileUpLeft != 0 && tileUpLeft != 23 && tileUpLeft != 24 && tileUpLeft != 25 && playerState != 5 && playerState != 6) {
         playerX = (col - 1) * CELL_SIZE[0] + (PLAYER_SIZE[0] >> 1) << 16;
      }

      if (tileTwoUpRight != 0 && tileTwoUpRight != 23 && tileTwoUpRight != 24 && tileTwoUpRight != 25 || tileUpRight != 0 && tileUpRight != 23 && tileUpRight != 24 && tileUpRight != 25 && playerState != 5 && playerState != 6) {
         playerX = (col + 2) * CELL_SIZE[0] - (PLAYER_SIZE[0] >> 1) << 16;
      }

      // All three cells below empty means falling. A -1 from beyond the bottom row makes the OR
      // nonzero, so the player never falls out of the grid.
      if ((tileBelow | tileBelowLeft | tileBelowRight) == 0) {
         fallState = 2;
         if (playerState == 6) {
            playerState = 8;
            this.setAnimState((byte)127);
         }
      } else if (tileCenter > 22) {
         if (tileBelow < 23 && playerState == 6) {
            playerState = 8;
            this.setAnimState((byte)127);
         }

         if (tileAbove < 23 && playerState == 5 && animState != 8) {
            playerTargetY = row * CELL_SIZE[1] - (PLAYER_SIZE[1] >> 1) << 16;
            playerState = 8;
            this.setAnimState((byte)8);
         }

         fallState = 1;
      } else if ((tileLeft != 0 && tileUpLeft == 0 || tileRight != 0 && tileUpRight == 0) && animState != 7) {
         playerTargetY = row * CELL_SIZE[1] - (PLAYER_SIZE[1] >> 1) << 16;
         this.setAnimState((byte)7);
         fallState = 0;
      } else {
         // Otherwise the feet are snapped to the bottom of the current row, (row + 1) * cell
         // height, which matches the row formula above, so standing is stable.
         playerY = (row + 1) * CELL_SIZE[1] - (PLAYER_SIZE[1] >> 1) << 16;
         fallState = 0;
      }

   }

   /**
    * Keeps x at least half the width minus 2 pixels away from both edges of the field. Returns
    * true when it moved the player, which the hit flight uses to detect the wall.
    */
   private boolean clampPlayerX() {
      boolean clamped = false;
      if ((playerX >> 16) - ((PLAYER_SIZE[0] >> 1) - 2) < 0) {
         playerX = ((PLAYER_SIZE[0] >> 1) - 2) << 16;
         clamped = true;
      } else if ((playerX >> 16) + ((PLAYER_SIZE[0] >> 1) - 2) > FIELD_SIZE[0]) {
         playerX = FIELD_SIZE[0] - ((PLAYER_SIZE[0] >> 1) - 2) << 16;
         clamped = true;
      }

      return clamped;
   }

   /**
    * Advances every other tick, except climbing animations 2 and 3, which advance every tick. At
    * the end, a step animation applies its target and reverts, a loop flag of 1 holds the last
    * frame, and 0 restarts.
    */
   private void updateAnim() {
      if (playerState == 12) {
         return;
      }

      playerFrame = (short)ANIM_SEQUENCES[animState][animFrameIndex];
      if (frameCounter % 2 == 0 || animState == 2 || animState == 3) {
         ++animFrameIndex;
         if (animFrameIndex == animFrames) {
            if (animState >= 7) {
               if (playerTargetY != 0) {
                  playerY = playerTargetY;
                  playerTargetY = 0;
                  this.updateTileContext();
               }

               this.setAnimState((byte)127);
            } else if (animLoop == 1) {
               animFrameIndex = (byte)(animFrames - 1);
               // When the fire animation finishes, a held direction becomes the pending key again,
               // so movement resumes after shooting.
               if (animState == 4) {
                  this.pendingKey = 0;
                  if (this.upHeld != 0) {
                     this.pendingKey = 50;
                  } else if (this.downHeld != 0) {
                     this.pendingKey = 56;
                  } else if (this.leftHeld != 0) {
                     this.pendingKey = 52;
                  } else if (this.rightHeld != 0) {
                     this.pendingKey = 54;
                  }
               }
            } else {
               animFrameIndex = 0;
            }
         }

      }
   }

   /**
    * Field sprites are offset by (1, 9), the same offset at which stageImage is drawn. The shield
    * cycles frames 1 to 3 every 2 ticks. A blinking player is drawn only two ticks out of four,
    * and facing 1 uses transform 2, a mirror.
    */
   private void drawPlayer() {
      int x;
      int y;
      if (shieldFrame > 0) {
         x = (playerX >> 16) - SHIELD_OFFSET[0] + 1;
         y = (playerY >> 16) - SHIELD_OFFSET[1] + 9;
         this.drawSprite(graphics, shieldSheet, shieldFrame - 1, x, y, 0, 0);
         if (frameCounter % 2 == 0) {
            ++shieldFrame;
         }

         if (shieldFrame == 4) {
            shieldFrame = 1;
         }
      }

      if (blinkTimer == 0 || frameCounter % 4 > 1) {
         x = (playerX >> 16) - PLAYER_FRAME_OFFSETS[playerFrame * 2] + 1;
         y = (playerY >> 16) - PLAYER_FRAME_OFFSETS[playerFrame * 2 + 1] + 9;
         int rot = 0;
         if (facing == 1) {
            rot = 2;
         }

         this.drawSprite(graphics, playerSheet, playerFrame, x, y, 0, rot);
      }

   }

   /**
    * Tests each bubble against a hitbox centred on the player. A shield absorbs the first hit: it
    * pops that bubble and grants 40 safe ticks. Without a shield the player enters state 10 and
    * all shots are cleared.
    */
   private void checkBubbleHit() {
      if (frameCounter >= 20 && playerState != 10 && playerState != 12 && playerState != 11 && hitCooldown == 0 && respawnTimer == 0 && cheatEnabled == 0) {
         for(int i = 0; i < bubbleCount; ++i) {
            if (bubbles[i].overlaps((playerX >> 16) - (PLAYER_HITBOX[0] >> 1), (playerY >> 16) - (PLAYER_HITBOX[1] >> 1), PLAYER_HITBOX[0], PLAYER_HITBOX[1])) {
               if (shieldFrame != 0) {
                  bubbles[i].pop();
                  shieldFrame = 0;
                  respawnTimer = 40;
                  return;
               }

               playerState = 10;
               animStep = 0;
               this.setAnimState((byte)0);
               this.clearHarpoons();
            }
         }
      }

   }

   /**
    * Bit 1 means the horizontal ranges overlap and bit 2 means the vertical ranges overlap, so 3
    * means the boxes intersect. For example, with the player's box at left 10 and 8 wide, a box at
    * x 15 that is 4 wide sets bit 1. Returns 0 while the player is in state 10.
    */
   public byte checkPlayerOverlap(int x, int y, int width, int height) {
      byte result = 0;
      if (playerState != 10) {
         int playerLeft = (playerX >> 16) - (PLAYER_HITBOX[0] >> 1);
         int playerTop = (playerY >> 16) - (PLAYER_HITBOX[1] >> 1);
         if (playerLeft > x) {
            if (playerLeft < x + width) {
               result = (byte)(result | 1);
            }
         } else if (x < playerLeft + PLAYER_HITBOX[0]) {
            result = (byte)(result | 1);
         }

         if (playerTop > y) {
            if (playerTop < y + height) {
               result = (byte)(result | 2);
            }
         } else if (y < playerTop + PLAYER_HITBOX[1]) {
            result = (byte)(result | 2);
         }
      }

      return result;
   }

   private void clearEnemySpawn() {
      for(int i = 0; i < enemyCount; ++i) {
         enemies[i].active = false;
      }

   }

   /**
    * On each ready tick there is a 69 in 100 chance (rolls 31 to 99), and only after more than 40
    * units of stage time. The type comes from cumulative ENEMY_CHANCES: chances 50, 30, 0 with
    * roll 65 reach 80 at slot 1, so type 1 spawns. A roll beyond the total spawns nothing.
    */
   private void spawnEnemyIfReady() {
      if (spawnCooldown == 0 && randomBelow(100) > 30) {
         if (playerState != 10 && playerState != 12 && playerState != 11 && STAGE_TIMES[currentStage] - levelTimer / 10 > 40) {
            byte enemyType = (byte)randomBelow(100);
            int sum = 0;
            boolean found = false;

            int slot;
            for(slot = 0; slot < 3; ++slot) {
               sum += ENEMY_CHANCES[currentStage * 3 + slot];
               if (enemyType < sum) {
                  enemyType = (byte)slot;
                  found = true;
                  break;
               }
            }

            if (!found) {
               return;
            }

            byte activeCount = 0;
            byte emptySlot = 127;

            for(slot = 0; slot < enemyCount; ++slot) {
               if (enemies[slot].active) {
                  ++activeCount;
               } else if (emptySlot == 127) {
                  emptySlot = (byte)slot;
               }
            }

            if (emptySlot == 127) {
               return;
            }

            // The cooldown is set before the per-type limits are checked, so a rejected spawn
            // still waits 100 ticks.
            spawnCooldown = 100;
            if (enemyType == 0 && activeCount < 3) {
               int direction = 2;
               int spawnX = ENEMY_SPAWN_POINTS[currentStage << 1];
               int spawnY = FIELD_SIZE[1] - (ENEMY_FRAMES[1] >> 1);
               if (ENEMY_SPAWN_POINTS[(currentStage << 1) + 1] == 0) {
                  spawnY = 16;
               }

               if (randomBelow(100) < 50) {
                  direction = 1;
                  spawnX = FIELD_SIZE[0] - spawnX;
               }

               enemies[emptySlot].spawn(spawnX, spawnY, (byte)0, (byte)direction, (byte)0);
               return;
            }

            if (enemyType == 1 && activeCount < 2) {
               enemies[emptySlot].spawn(randomBelow(65) * 2 + 20, randomBelow(65) + 16, (byte)1, (byte)2, (byte)0);
               return;
            }

            // The formation of four only appears when no enemy is active. It fills slots 0 to 3
            // directly, staggered back along the type's step so the members enter one after
            // another.
            if (enemyType == 2 && activeCount == 0) {
               int baseY = 80 + randomBelow(40);
               formationSize = 4;

               for(int i = 0; i < formationSize; ++i) {
                  enemies[i].spawn(0 - i * (ENEMY_STEP_X[2] * 4), baseY + i * (ENEMY_STEP_Y[2] * 4), (byte)2, (byte)2, (byte)(17 + i * 4));
               }

               return;
            }
         }
      }
   }

   private void updateEnemies() {
      if (playerState != 10 && playerState != 12 && playerState != 11) {
         for(int i = 0; i < enemyCount; ++i) {
            enemies[i].update();
         }
      }

   }

   private void drawEnemiesPass() {
      for(int i = 0; i < enemyCount; ++i) {
         enemies[i].draw();
      }

   }

   /**
    * Deactivates every bubble, then spawns one per (x, y, type) triple of the stage. Type rows
    * whose second value is 1 also scale the horizontal speed by the fourth value.
    */
   private void loadStageBubbles() {
      int i;
      for(i = 0; i < bubbleCount; ++i) {
         bubbles[i].active = false;
      }

      for(i = 0; i < STAGE_BUBBLES[currentStage].length / 3; ++i) {
         bubbles[i].spawn(STAGE_BUBBLES[currentStage][i * 3] * 1 / 1 << 16, STAGE_BUBBLES[currentStage][i * 3 + 1] * 1 / 1 << 16, BUBBLE_TYPES[STAGE_BUBBLES[currentStage][i * 3 + 2]][0], BUBBLE_TYPES[STAGE_BUBBLES[currentStage][i * 3 + 2]][1], BUBBLE_TYPES[STAGE_BUBBLES[currentStage][i * 3 + 2]][2]);
         if (BUBBLE_TYPES[STAGE_BUBBLES[currentStage][i * 3 + 2]][1] == 1) {
            bubbles[i].speedX *= BUBBLE_TYPES[STAGE_BUBBLES[currentStage][i * 3 + 2]][3];
         }
      }

   }

   /**
    * popState 1 pops size 0 at once. Later steps come every 6 ticks and each pops size popState -
    * 1 before advancing. The chain stops once no active bubble of a size other than 3 remains.
    */
   private void updatePopState() {
      if (popState != 0 && playerState != 10 && playerState != 12 && (popState == 1 || frameCounter % 6 == 0)) {
         byte targetSize = (byte)(popState - 1);
         byte survivors = 0;

         for(int i = 0; i < bubbleCount; ++i) {
            if (bubbles[i].active && bubbles[i].size != 3) {
               ++survivors;
            }
         }

         if (survivors == 0) {
            popState = 0;
         } else {
            for(int i = 0; i < bubbleCount; ++i) {
               if (bubbles[i].active && bubbles[i].size == targetSize) {
                  bubbles[i].pop();
               }
            }

            ++popState;
         }
      }

   }

   /**
    * Bubbles normally take two move and bounds steps per tick, or one while slowed. They are
    * frozen while hitCooldown runs or the player is in states 10 to 12, but their timers and
    * bursts keep updating.
    */
   private void updateBubbles() {
      for(int i = 0; i < bubbleCount; ++i) {
         if (hitCooldown == 0 && playerState != 10 && playerState != 12 && playerState != 11) {
            int steps = 1;
            if (slowTimer == 0) {
               ++steps;
            }

            for(int step = 0; step < steps; ++step) {
               bubbles[i].move();
               bubbles[i].checkBounds();
            }

            bubbles[i].checkShots();
         }

         bubbles[i].updateTimers();
         bubbles[i].updateBurst();
      }

   }

   private void drawBubbleOverlayAll() {
      // Draws every frame except during the last 20 ticks of hitCooldown, when bubbles are drawn
      // two ticks out of four.
      if (hitCooldown == 0 || hitCooldown > 20 || frameCounter % 4 < 2) {
         for(int i = 0; i < bubbleCount; ++i) {
            bubbles[i].draw();
         }
      }

   }

   private void drawBubbleShadows() {
      for(int i = 0; i < bubbleCount; ++i) {
         bubbles[i].drawBurst();
      }

   }

   /**
    * The stage is cleared when no active bubble of kind 0 remains. The stageEndTimer guard stops
    * the trigger from repeating during the 30-tick countdown.
    */
   private void checkStageClear() {
      boolean allCleared = true;

      for(int i = 0; i < bubbleCount; ++i) {
         if (bubbles[i].active && bubbles[i].kind == 0) {
            allCleared = false;
            break;
         }
      }

      if (allCleared && stageEndTimer == 0) {
         playerState = 11;
         this.setAnimState((byte)127);
         animStep = 0;
         stageEndTimer = 30;
         this.clearHarpoons();
         shieldFrame = 0;
         this.playMusicFor(stageClearMusic);
         bannerIndex = (byte)(BANNER_SPACING.length - 1);
      }

   }

   private void clearHarpoons() {
      for(int i = 0; i < harpoonCount; ++i) {
         harpoons[i].active = false;
      }

   }

   private boolean insertNewHarpoon() {
      boolean fired = false;
      short activeCount = 0;

      int i;
      for(i = 0; i < harpoonCount; ++i) {
         if (harpoons[i].active) {
            ++activeCount;
         }
      }

      // Shot limits by ballMode: 2 is unlimited, 1 allows fewer than 2 active, and 0 or 3 only
      // fire with none active. The first free slot is used and true is returned.
      if (ballMode == 2 || ballMode == 3 && activeCount == 0 || ballMode == 0 && activeCount == 0 || ballMode == 1 && activeCount < 2) {
         for(i = 0; i < harpoonCount; ++i) {
            if (!harpoons[i].active) {
               harpoons[i].fire();
               return true;
            }
         }
      }

      return fired;
   }

   private void updateHarpoons() {
      for(int i = 0; i < harpoonCount; ++i) {
         harpoons[i].update();
      }

   }

   private void drawHarpoons(Graphics g) {
      for(int i = 0; i < harpoonCount; ++i) {
         harpoons[i].draw(g);
      }

   }

   private void clearEffects() {
      for(int i = 0; i < effectCount; ++i) {
         effects[i].active = false;
      }

   }

   /**
    * Takes the first inactive slot. When all six are busy, the effect is dropped.
    */
   public void spawnEffect(byte type, int x, int y) {
      for(int i = 0; i < effectCount; ++i) {
         if (!effects[i].active) {
            effects[i].spawn(x, y, type);
            return;
         }
      }

   }

   private void updateEffects() {
      if (playerState != 10 && playerState != 12 && playerState != 11) {
         for(int i = 0; i < effectCount; ++i) {
            effects[i].update();
         }
      }

   }

   private void drawEffects() {
      for(int i = 0; i < effectCount; ++i) {
         effects[i].draw();
      }

   }

   /**
    * 20 in 100 chance per tick, once per stage, only on stages flagged 1 and after more than 10
    * units. Types 8 to 20 come from 8 + randomBelow(12 + 1). Nothing spawns while any such effect
    * is active or while the last slot is busy.
    */
   private void spawnPowerUpIfReady() {
      if (randomBelow(100) < 20 && powerUpAvailable != 0 && STAGE_POWERUPS[currentStage] == 1 && STAGE_TIMES[currentStage] - levelTimer / 10 > 10) {
         for(int i = 0; i < effectCount; ++i) {
            if (effects[i].type > 7 && effects[i].active) {
               return;
            }
         }

         if (!effects[effectCount - 1].active) {
            this.spawnEffect((byte)(8 + randomBelow(13)), FIELD_SIZE[0] >> 1, ICON_SIZE[1] >> 1);
            powerUpAvailable = 0;
         }
      }

   }

   /**
    * Tiles a 6 × 7 grid of 32-pixel tiles whose index shifts with the frame and alternates by row.
    * It then lays horizontal lines every 2 pixels and draws two clouds whose offsets jitter
    * randomly and which skip random frames.
    */
   private void paintTitle(Graphics g) {
      int phase = frameCounter % 4;
      int period = randomBelow(15) + 1;
      int jitter = frameCounter % period * 2 / period;
      int rowIndex = 0;

      for(int y = 0; y < 204; y += 32) {
         int tile = phase + rowIndex % 2 * 2;
         if (tile >= 4) {
            tile = 0;
         }

         int columnCount = 0;

         for(int x = 0; x < 176; x += 32) {
            this.drawSprite(graphics, titleTileSheet, 0 + tile, x, y, 0, 0);
            ++tile;
            if (tile >= 4) {
               tile = 0;
            }

            ++columnCount;
         }

         ++rowIndex;
      }

      g.setColor(153, 170, 0);

      for(int i = 0; i < screenHeight / 2; ++i) {
         g.fillRect(0, i * 2, screenWidth, 1);
      }

      if (frameCounter % (30 + randomBelow(5)) != 0) {
         this.drawSprite(graphics, cloudSheetA, 0, 0 + randomBelow(4) * jitter, 88 + randomBelow(3) * jitter, 0, 0);
      }

      if (frameCounter % (20 + randomBelow(6)) != 0) {
         this.drawSprite(graphics, cloudSheetB, 0, 70 + randomBelow(2) * jitter, 138 + randomBelow(1) * jitter, 0, 0);
      }

   }

   private void drawTitleIcon(byte screen) {
      this.drawSprite(graphics, screensSheet, screen - 5, 0, 0, 20, 0);
   }

   private void drawTitleFrame(byte frame) {
      this.drawSprite(graphics, titleScreenSheet, frame, 0, 0, 20, 0);
   }

   /**
    * Draws a 24-pixel-high box centred horizontally with the text centred on its baseline at top +
    * 22.
    */
   private void drawPopupText(String text, Graphics g, int color, short width, short top) {
      int[] xs = new int[]{screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2};
      int[] ys = new int[]{top, top, top + 24, top + 24};
      graphics.setColor(-1269476011);
      graphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
      g.setColor(color);
      g.setFont(this.plainFont);
      g.drawString(text, screenWidth / 2, top + 4 + 16 + 2, 33);
   }

   /**
    * A confirm key opens the pause menu while running. When the menu is open, it either returns to
    * the main menu (selection 1) or resumes. Resuming on the map screen resets frameCounter so the
    * map is redrawn from scratch. Up and down move the selection.
    */
   private void updatePauseMenu() {
      if (this.lastKeyCode != 0) {
         if (pauseState == 0) {
            pauseState = -1;
            pauseSelection = 0;
         } else {
            if (pauseSelection != 0) {
               this.pendingScreen = 1;
            } else if (this.screenState == 3) {
               frameCounter = 0;
            }

            pauseState = 0;
         }

         this.lastKeyCode = 0;
      } else if (this.pendingKey == 50 && pauseState != 0 && pauseSelection != 0) {
         pauseSelection = 0;
         this.pendingKey = 0;
      } else if (this.pendingKey == 56 && pauseState != 0 && pauseSelection != 1) {
         pauseSelection = 1;
         this.pendingKey = 0;
      }

   }

   /**
    * In the scrolling menu, right or down selects the next item and left or up the previous,
    * wrapping, and menuCursorX shifts by the item width. Returning to the menu's default item
    * rebuilds it through setMenu. Other modes hand off to their own update methods.
    */
   private void updateMenu() {
      if (this.screenMode == 1) {
         if (this.lastKeyCode != 0) {
            this.activateMenuItem();
            this.lastKeyCode = 0;
         } else if (this.pendingKey != 52 && this.pendingKey != 50) {
            if (this.pendingKey == 54 || this.pendingKey == 56) {
               this.menuCursorX -= this.menuItemWidths[this.menuIndex];
               ++this.menuIndex;
               if (this.menuIndex > MENU_ITEMS[this.currentMenu].length - 1) {
                  this.menuIndex = 0;
               }

               if (MENU_DEFAULTS[this.currentMenu] == this.menuIndex) {
                  this.setMenu(this.currentMenu, MENU_DEFAULTS[this.currentMenu]);
               }

               this.pendingKey = 0;
            }
         } else {
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = (byte)(MENU_ITEMS[this.currentMenu].length - 1);
            }

            this.menuCursorX += this.menuItemWidths[this.menuIndex];
            if (MENU_DEFAULTS[this.currentMenu] == this.menuIndex) {
               this.setMenu(this.currentMenu, MENU_DEFAULTS[this.currentMenu]);
            }

            this.pendingKey = 0;
         }
      } else if (this.screenMode == 0 && this.lastKeyCode != 0) {
         this.updateHighScoreMenu();
         this.lastKeyCode = 0;
      } else if (this.screenMode == 2) {
         this.updateHelp();
      } else if (this.screenMode == 6) {
         this.updateScoreSubmit();
      } else if (this.screenMode != 3 && this.screenMode != 4) {
         if (this.screenMode == 5) {
            this.updateLevelSelect();
         }
      } else {
         this.updateNameEntry();
      }

   }

   /**
    * Two 22-pixel rows inside a one-pixel black frame. The highlight band is placed by
    * pauseSelection times 22.
    */
   private void drawPauseMenu(Graphics g) {
      int boxTop = (FIELD_SIZE[1] >> 1) - 22;
      if (pauseState != 0) {
         g.setColor(0);
         g.fillRect(27, (FIELD_SIZE[1] >> 1) - 22 - 1, 122, 46);
         g.setColor(-11184811);
         g.fillRect(28, (FIELD_SIZE[1] >> 1) - 22, 120, 44);
         g.setColor(-33024);
         g.fillRect(28, (FIELD_SIZE[1] >> 1) - 22 + pauseSelection * 22, 120, 22);
         g.setFont(this.boldFont);
         g.setColor(-1);
         g.drawString(TEXTS[0], screenWidth / 2, (FIELD_SIZE[1] >> 1) - 22 + 3 + 16 + 2, 33);
         g.drawString(TEXTS[1], screenWidth / 2, (FIELD_SIZE[1] >> 1) - 22 + 3 + 16 + 22 + 2, 33);
      }

   }

   /**
    * The second argument is the item to select, or 127 to keep the current one. The sound item's
    * label is extended by ON_OFF_LABELS indexed with soundEnabled, which is 0 or 1.
    */
   private void setMenu(byte menuType, byte itemCount) {
      if (itemCount != 127) {
         this.menuIndex = itemCount;
      }

      this.currentMenu = menuType;
      this.screenMode = 1;
      this.menuText = "";
      this.menuItemWidths = new byte[MENU_ITEMS[this.currentMenu].length];

      for(int i = 0; i < MENU_ITEMS[this.currentMenu].length; ++i) {
         String item = MENU_ITEMS[this.currentMenu][i];
         if (this.currentMenu == 1 && i == 0) {
            item = item + ON_OFF_LABELS[MainClass.instance.soundEnabled];
         }

         this.menuText += item;
         this.menuItemWidths[i] = (byte)this.measureText(item, 0);
      }

      this.menuText = this.menuText + this.menuText + this.menuText;
   }

   private void goToMainMenu() {
      this.screenMode = 0;
      frameCounter = 0;
   }

   private void goToLevelSelect() {
      if (this.screenMode != 5) {
         this.screenMode = 5;
         frameCounter = 0;
         currentStage = 0;
      }

   }

   private void goToScoreResult() {
      this.screenMode = 6;
      scoreStatus = 0;
   }

   private void goToNameEntry() {
      this.screenMode = 3;
      nameCursor = 0;
      frameCounter = 0;
   }

   private void goToCodeEntry() {
      this.screenMode = 4;
      nameCursor = 0;
      frameCounter = 0;
   }

   private void goToHelp() {
      this.screenMode = 2;
      frameCounter = 0;
      this.helpPage = 0;
   }

   /**
    * Main menu: item 0 opens the high-score view and item 1 opens help. Item 2 opens level select
    * once any stage has been reached, or else starts at stage 0 through pendingScreen 127. Item 3
    * opens the options menu and item 4 quits. Item 2 always clears the score.
    */
   private void activateMenuItem() {
      if (this.currentMenu == 0) {
         if (this.menuIndex == 0) {
            this.goToMainMenu();
         } else if (this.menuIndex == 1) {
            this.goToHelp();
         } else if (this.menuIndex == 2) {
            if (MainClass.instance.maxStage != 0) {
               this.goToLevelSelect();
            } else {
               this.pendingScreen = 127;
               currentStage = 0;
            }

            score = 0;
         } else if (this.menuIndex == 3) {
            this.setMenu((byte)1, MENU_DEFAULTS[1]);
         } else if (this.menuIndex == 4) {
            MainClass.quit();
         }
      } else if (this.currentMenu == 1) {
         if (this.menuIndex == 0) {
            // ~x & 1 flips 0 to 1 and 1 to 0. The menu is then rebuilt with the same item selected
            // so the new label shows.
            MainClass.instance.soundEnabled = (byte)(~MainClass.instance.soundEnabled & 1);
            // Switching sound off also stops the music that is playing.
            if (MainClass.instance.soundEnabled == 0) {
               stopMusic(null);
            }
            this.setMenu((byte)1, (byte)127);
         } else {
            this.setMenu((byte)0, MENU_DEFAULTS[0]);
            MainClass.instance.save((byte)0);
         }
      }

   }

   /**
    * Key 22 or FIRE returns to the main menu. Key 21 restores the default table and saves it.
    */
   private void updateHighScoreMenu() {
      if (this.lastKeyCode != 22 && this.lastKeyCode != this.getKeyCode(8)) {
         if (this.lastKeyCode == 21) {
            for(int i = 0; i < 5; ++i) {
               MainClass.instance.highScores[i] = DEFAULT_HIGH_SCORES[i];
            }

            MainClass.instance.save((byte)0);
         }
      } else {
         this.setMenu((byte)0, MENU_DEFAULTS[0]);
      }

      frameCounter = 0;
   }

   /**
    * Key 22 goes back to the menu. Up and down page through HELP_PAGES within its bounds,
    * resetting frameCounter so the page is redrawn.
    */
   private void updateHelp() {
      if (this.lastKeyCode == 22) {
         this.setMenu((byte)0, MENU_DEFAULTS[0]);
         this.lastKeyCode = 0;
         frameCounter = 0;
      } else if (this.pendingKey == 50 && this.helpPage != 0) {
         --this.helpPage;
         this.pendingKey = 0;
         frameCounter = 0;
      } else if (this.pendingKey == 56 && this.helpPage < HELP_PAGES.length - 1) {
         ++this.helpPage;
         this.pendingKey = 0;
         frameCounter = 0;
      }

   }

   /**
    * Keys are accepted only in statuses 0, 2, 3 and 6. Status 2 bypasses the key test, so after a
    * successful login this method submits on the next tick without another key press. The network
    * calls block the current tick until the server answers or fails.
    */
   private void updateScoreSubmit() {
      submitFlag = 0;
      if (scoreStatus != 0 && scoreStatus != 2 && scoreStatus != 3 && scoreStatus != 6) {
         return;
      }

      if (this.lastKeyCode != 21 && this.lastKeyCode != this.getKeyCode(8) && scoreStatus != 2) {
         if (this.lastKeyCode == 22) {
            if (this.insertHighScore()) {
               this.goToMainMenu();
            } else {
               this.setScreen((byte)1);
            }

            this.lastKeyCode = 0;
         }
      } else {
         this.lastKeyCode = 0;
         if (scoreStatus == 3) {
            this.goToNameEntry();
            return;
         }

         if (scoreStatus == 6) {
            scoreStatus = 0;
         }

         // Status 1 is painted before the blocking request. On success the best submitted score is
         // saved, status 5 shows the rank, and the busy wait keeps it on screen before the local
         // table is updated.
         try {
            scoreStatus = 1;
            this.repaint();
            this.serviceRepaints();
            scoreData = this.submitScore(score);
            MainClass.instance.bestSubmittedScore = score;
            MainClass.instance.save((byte)0);
            scoreStatus = 5;
            this.repaint();
            this.serviceRepaints();
            this.delayMillis(10000000);
         } catch (Exception e) {
            String message = e.getMessage();
            // A server reply of "User Not Registered" arrives here through checkResponse and sends
            // the player to name entry. Any other failure shows status 6.
            if (message != null && message.equals("User Not Registered")) {
               this.goToNameEntry();
            } else {
               scoreStatus = 6;
               this.repaint();
               this.serviceRepaints();
            }

            return;
         }

         if (this.insertHighScore()) {
            this.goToMainMenu();
         } else {
            this.setScreen((byte)1);
         }
      }
   }

   // Busy-waits about five seconds; the argument is not used.
   private void delayMillis(int millis) {
      long start = System.currentTimeMillis();
      int spins = 0;

      while(System.currentTimeMillis() - start < 5000L) {
         ++spins;
      }

   }

   /**
    * A confirm key in name mode stores the name and moves to code mode. In code mode it stores the
    * code and logs in, returning to the submit screen with status 2 on success or showing status 3
    * on failure.
    */
   private void updateNameEntry() {
      if (this.lastKeyCode == 22 || this.lastKeyCode == this.getKeyCode(8) || this.lastKeyCode == 21) {
         this.lastKeyCode = 0;
         if (this.screenMode == 3) {
            submittedName = new String(nameChars);
            this.goToCodeEntry();
         } else {
            submittedCode = new String(codeChars);

            try {
               scoreStatus = 2;
               this.repaint();
               this.serviceRepaints();
               this.delayMillis(600000);
               this.login(submittedName, submittedCode);
               this.screenMode = 6;
               submitFlag = 1;
            } catch (Exception e) {
               scoreStatus = 3;
               this.repaint();
               this.serviceRepaints();
            }
         }
      } else if (this.pendingKey == 52) {
         --nameCursor;
         if (nameCursor < 0) {
            nameCursor = 4;
         }

         this.pendingKey = 0;
      } else if (this.pendingKey == 54) {
         ++nameCursor;
         if (nameCursor > 4) {
            nameCursor = 0;
         }

         this.pendingKey = 0;
      } else if (this.pendingKey == 50) {
         // Up steps backwards through A to Z then 0 to 9, wrapping: 'A' - 1 gives '@', which
         // becomes '9', and '0' - 1 gives '/', which becomes 'Z'. Down mirrors this through '['
         // and ':'.
         if (this.screenMode == 3) {
            --nameChars[nameCursor];
            if (nameChars[nameCursor] == '@') {
               nameChars[nameCursor] = '9';
            } else if (nameChars[nameCursor] == '/') {
               nameChars[nameCursor] = 'Z';
            }
         } else {
            --codeChars[nameCursor];
            if (codeChars[nameCursor] == '@') {
               codeChars[nameCursor] = '9';
            } else if (codeChars[nameCursor] == '/') {
               codeChars[nameCursor] = 'Z';
            }
         }

         this.pendingKey = 0;
      } else if (this.pendingKey == 56) {
         if (this.screenMode == 3) {
            ++nameChars[nameCursor];
            if (nameChars[nameCursor] == '[') {
               nameChars[nameCursor] = '0';
            } else if (nameChars[nameCursor] == ':') {
               nameChars[nameCursor] = 'A';
            }
         } else {
            ++codeChars[nameCursor];
            if (codeChars[nameCursor] == '[') {
               codeChars[nameCursor] = '0';
            } else if (codeChars[nameCursor] == ':') {
               codeChars[nameCursor] = 'A';
            }
         }

         this.pendingKey = 0;
      }

   }

   /**
    * Stages wrap from 0 to 19 in both directions. Starting a stage or going back with key 22 only
    * works while the shown stage is at or below maxStage.
    */
   private void updateLevelSelect() {
      if (this.lastKeyCode == 22) {
         if (currentStage <= MainClass.instance.maxStage) {
            this.setMenu((byte)0, MENU_DEFAULTS[0]);
            frameCounter = 0;
         }
         this.lastKeyCode = 0;
      } else if ((this.lastKeyCode == 21 || this.lastKeyCode == this.getKeyCode(8)) && currentStage <= MainClass.instance.maxStage) {
         this.pendingScreen = 127;
         score = 0;
         this.lastKeyCode = 0;
         frameCounter = 0;
      } else if (this.lastKeyCode == 21 || this.lastKeyCode == this.getKeyCode(8)) {
         this.lastKeyCode = 0;
      }

      if (this.pendingKey == 54 || this.pendingKey == 56) {
         ++currentStage;
         if (currentStage >= 20) {
            currentStage = 0;
         }

         this.pendingKey = 0;
      } else if (this.pendingKey == 52 || this.pendingKey == 50) {
         --currentStage;
         if (currentStage < 0) {
            currentStage = 19;
         }

         this.pendingKey = 0;
      }

   }

   private void paintMenu(Graphics g) {
      if (this.screenMode == 1) {
         this.paintMainMenu(g);
      } else if (this.screenMode == 0) {
         this.paintHighScores(g);
      } else if (this.screenMode == 2) {
         this.paintHelp(g);
      } else if (this.screenMode == 3) {
         this.drawNameEntryPanel(g, nameChars);
      } else if (this.screenMode == 4) {
         this.drawNameEntryPanel(g, codeChars);
      } else if (this.screenMode == 6) {
         this.paintScoreSubmit(g);
      } else if (this.screenMode == 5) {
         this.paintLevelSelect(g);
      }

   }

   /**
    * Positions the tripled strip so the selected item of the middle copy sits centred: menuCursorX
    * is the centre minus the whole strip, minus the items before the selection, minus half the
    * item plus half of ">". The strip is redrawn only while no confirm key is shown as held.
    */
   private void paintMainMenu(Graphics g) {
      if (frameCounter == 1 || this.repaintCounter != 0) {
         this.drawTitleFrame((byte)0);
      }

      if (frameCounter >= 1) {
         if (this.lastKeyCode == 0) {
            this.menuCursorX = (short)(screenWidth / 2);

            for(int i = 0; i < MENU_ITEMS[this.currentMenu].length; ++i) {
               this.menuCursorX -= this.menuItemWidths[i];
            }

            for(int i = 0; i < this.menuIndex; ++i) {
               this.menuCursorX -= this.menuItemWidths[i];
            }

            this.menuCursorX -= this.menuItemWidths[this.menuIndex] / 2 - this.measureText(">", 0) / 2;
            g.setColor(-11184811);
            g.fillRect(0, 188, screenWidth, screenHeight - 188);
            textFont = 4;
            this.drawText(this.menuText, this.menuCursorX, 188, 0, 4);
            textFont = 3;
            String label = "<" + MENU_ITEMS[this.currentMenu][this.menuIndex];
            if (this.currentMenu == 1 && this.menuIndex == 0) {
               label = label + ON_OFF_LABELS[MainClass.instance.soundEnabled];
            }

            this.drawText(label, screenWidth / 2 - this.menuItemWidths[this.menuIndex] / 2 - this.measureText(">", 0) / 2 - 1, 188, 0, 4);
         }

         g.setColor(0);
         g.fillRect(0, 188, screenWidth, 1);
         g.fillRect(0, 188, 20, screenHeight - 188);
         // The side boxes light up while key 21, key 22 or FIRE is recorded, and keyPressed
         // repaints synchronously so the highlight shows before the action runs.
         if (this.lastKeyCode == 21 || this.lastKeyCode == this.getKeyCode(8)) {
            g.setColor(-33024);
            g.fillRect(1, 189, 18, screenHeight - 188 - 2);
         }

         g.setColor(0);
         g.fillRect(screenWidth - 20, 188, 20, screenHeight - 188);
         if (this.lastKeyCode == 22 || this.lastKeyCode == this.getKeyCode(8)) {
            g.setColor(-33024);
            g.fillRect(screenWidth - 19, 189, 18, screenHeight - 188 - 2);
         }

         this.drawText(TEXTS[9], 3, 188, 0, 4);
         this.drawText(TEXTS[9], screenWidth - 17, 188, 0, 4);
      }
   }

   /**
    * Full redraw only on the first frame or after the canvas is shown again: five ranked rows 15
    * pixels apart.
    */
   private void paintHighScores(Graphics g) {
      int top = 76;
      if (frameCounter == 1 || this.repaintCounter != 0) {
         this.drawMenuFrame(g, (byte)6, (byte)5, (byte)4);

         for(int i = 0; i < 5; ++i) {
            this.drawText(Integer.toString(i + 1) + ".  ", 40, top + i * 15 + 0, 0, 4);
            this.drawText(Integer.toString(MainClass.instance.highScores[i]), 80, top + i * 15 + 0, 0, 4);
         }

      }
   }

   private void paintHelp(Graphics g) {
      int posY = 67;
      if (frameCounter == 1 || this.repaintCounter != 0) {
         this.drawMenuFrame(g, (byte)7, (byte)8, (byte)4);
         if (this.helpPage < 2) {
            this.drawText(HELP_PAGES[this.helpPage][0], screenWidth / 2, posY + 0, 0, 1);
            posY += 15;

            for(int line = 2; line < HELP_PAGES[this.helpPage].length; ++line) {
               this.drawText(HELP_PAGES[this.helpPage][line], 30, posY + 15 * (line - 1) + 0, 0, 4);
            }
         } else if (this.helpPage < 10) {
            posY = 67;
            this.drawSprite(graphics, miscSheet, 1, screenWidth / 2 - MISC_FRAMES[4] / 2, posY, 20, 0);
            this.drawSprite(graphics, iconSheet, HELP_ICONS[this.helpPage - 2], screenWidth / 2 - ICON_SIZE[0] / 2, posY + (MISC_FRAMES[5] - ICON_SIZE[0]) / 2, 0, 0);

            for(int line = 0; line < HELP_PAGES[this.helpPage].length; ++line) {
               this.drawText(HELP_PAGES[this.helpPage][line], 30, posY + (10 + (ICON_SIZE[1] << 1)) + 15 * line + 0, 0, 4);
            }
         }
      }

      if (this.helpPage > 0) {
         this.drawText("^", screenWidth / 2, 188, 0, 1);
      }

      if (this.helpPage < HELP_PAGES.length - 1) {
         this.drawText("_", screenWidth / 2, 193, 0, 1);
      }

   }

   /**
    * The static text is drawn once. The status overlay is then drawn over it on every frame
    * according to scoreStatus, with status 5 showing user_rank and high_score from the server
    * reply.
    */
   private void paintScoreSubmit(Graphics g) {
      if (frameCounter == 1 || this.repaintCounter != 0) {
         this.drawMenuFrame(g, (byte)28, (byte)29, (byte)30);
         this.drawText(TEXTS[35], screenWidth / 2, 120, 0, 1);
         this.drawText(TEXTS[36], screenWidth / 2, 134, 0, 1);
         this.drawText(TEXTS[49], screenWidth / 2, 160, 0, 1);
         this.drawText(TEXTS[38], screenWidth / 2, 60, 0, 1);
         this.drawText(Integer.toString(score), screenWidth / 2, 80, 0, 1);
      }

      if (scoreStatus == 1) {
         this.drawMenuFrame(g, (byte)28, (byte)8, (byte)8);
         this.drawText(TEXTS[31], screenWidth / 2, 140, 0, 1);
      } else if (scoreStatus == 2) {
         this.drawMenuFrame(g, (byte)28, (byte)8, (byte)8);
         this.drawText(TEXTS[32], screenWidth / 2, 140, 0, 1);
      } else if (scoreStatus == 3) {
         this.drawMenuFrame(g, (byte)28, (byte)29, (byte)30);
         this.drawText(TEXTS[33], screenWidth / 2, 110, 0, 1);
         this.drawText(TEXTS[50], screenWidth / 2, 140, 0, 1);
      } else if (scoreStatus == 4) {
         this.drawMenuFrame(g, (byte)28, (byte)8, (byte)8);
         this.drawText(TEXTS[34], screenWidth / 2, 140, 0, 1);
      } else if (scoreStatus == 5) {
         this.drawMenuFrame(g, (byte)28, (byte)8, (byte)8);
         this.drawText(TEXTS[51], screenWidth / 2, 60, 0, 1);
         this.drawText(TEXTS[52] + this.extractField(scoreData, "user_rank"), screenWidth / 2, 110, 0, 1);
         this.drawText(TEXTS[53], screenWidth / 2, 130, 0, 1);
         this.drawText(this.extractField(scoreData, "high_score"), screenWidth / 2, 150, 0, 1);
      } else if (scoreStatus == 6) {
         this.drawMenuFrame(g, (byte)28, (byte)29, (byte)30);
         this.drawText(TEXTS[42], screenWidth / 2, 110, 0, 1);
         this.drawText(TEXTS[50], screenWidth / 2, 140, 0, 1);
      }

   }

   /**
    * On the first frame it draws the full panel. Afterwards only the five character boxes are
    * repainted, 19 pixels apart, with the one at nameCursor highlighted. Code mode also overlays
    * the login status.
    */
   private void drawNameEntryPanel(Graphics g, char[] chars) {
      int top = 38;
      int left = 40;
      if (frameCounter != 1 && this.repaintCounter == 0) {
         if (frameCounter >= 1) {
            for(int i = 0; i < 5; ++i) {
               int color = -11184811;
               if (i == nameCursor) {
                  color = -33024;
               }

               g.setColor(color);
               g.fillRect(left + 1 + i * 19, top + 56, 18, 18);
               this.drawText(new String(chars, i, 1), left + 6 + i * 19, top + 58 + 0, 0, 4);
            }
         }
      } else {
         // Name mode uses text 26 as its title and code mode text 43. Each subtitle is the next
         // text entry.
         int title = this.screenMode == 3 ? 26 : 43;
         this.drawMenuFrame(g, (byte)title, (byte)8, (byte)9);
         this.drawText(TEXTS[title + 1], screenWidth / 2, top + 20 + 0, 0, 1);
         g.setColor(-33024);
         g.fillRect(left, top + 55, 96, 20);
         this.drawText("<", left - 8, top + 56 + 0, 0, 1);
         this.drawText(">", left + 103, top + 56 + 0, 0, 1);
         this.drawText("^", screenWidth / 2, top + 38 + 0, 0, 1);
         this.drawText("_", screenWidth / 2, top + 76 + 0, 0, 1);
         this.drawText(TEXTS[45], screenWidth / 2, 110, 0, 1);
         this.drawText(TEXTS[46], screenWidth / 2, 130, 0, 1);
         this.drawText(TEXTS[47], screenWidth / 2, 150, 0, 1);
      }

      if (this.screenMode == 4) {
         if (scoreStatus == 2) {
            this.drawMenuFrame(g, (byte)28, (byte)8, (byte)8);
            this.drawText(TEXTS[32], screenWidth / 2, 140, 0, 1);
         } else if (scoreStatus == 3) {
            this.drawMenuFrame(g, (byte)28, (byte)29, (byte)30);
            this.drawText(TEXTS[33], screenWidth / 2, 110, 0, 1);
            this.drawText(TEXTS[50], screenWidth / 2, 140, 0, 1);
         }
      }

   }

   private void paintLevelSelect(Graphics g) {
      if (frameCounter == 1 || this.repaintCounter != 0) {
         this.drawMenuFrame(g, (byte)20, (byte)9, (byte)4);
         this.drawText(TEXTS[19], screenWidth / 2, 79, 0, 1);
         this.drawText("<", 59, 129, 0, 1);
         this.drawText(">", 117, 129, 0, 1);
      }

      if (frameCounter >= 1) {
         g.setColor(-33024);
         g.fillRect(70, 127, 36, 18);
         g.setColor(-11184811);
         g.fillRect(71, 128, 34, 16);
         g.setColor(-11184811);
         g.fillRect(0, 188, screenWidth, screenHeight - 188);
         g.setColor(0);
         g.fillRect(0, 188, screenWidth, 1);
         textFont = 3;
         // A stage beyond maxStage shows a locked message instead of the two key labels.
         if (currentStage > MainClass.instance.maxStage) {
            this.drawText(TEXTS[21], screenWidth / 2, 188, 0, 1);
            textFont = 4;
         } else {
            this.drawText(TEXTS[9], 2, 188, 0, 4);
            this.drawText(TEXTS[4], screenWidth - 2, 188, 0, 8);
         }

         this.drawText(Integer.toString(currentStage + 1), screenWidth / 2, 129, 0, 1);
      }

   }

   /**
    * Modes 3, 4 and 6 use a 4-pixel side margin instead of 20. The title band's y position reuses
    * the same margin value, and the bottom bar shows the two key labels.
    */
   private void drawMenuFrame(Graphics g, byte titleText, byte leftLabel, byte rightLabel) {
      int[] ix = new int[4];
      int[] iy = new int[4];
      this.drawTitleFrame((byte)0);
      iy[0] = iy[1] = 20;
      iy[2] = iy[3] = screenHeight - 20;
      if (this.screenMode != 6 && this.screenMode != 3 && this.screenMode != 4) {
         ix[0] = ix[3] = 20;
         ix[1] = ix[2] = screenWidth - 20 + 1;
         graphics.setColor(-816491179);
         graphics.fillRect(ix[0], iy[0], ix[1] - ix[0], iy[2] - iy[0]);
      } else {
         ix[0] = ix[3] = 4;
         ix[1] = ix[2] = screenWidth - 4 + 1;
         graphics.setColor(-816491179);
         graphics.fillRect(ix[0], iy[0], ix[1] - ix[0], iy[2] - iy[0]);
      }

      textFont = 3;
      g.setColor(-33024);
      g.fillRect(ix[0], ix[0], screenWidth - ix[0] * 2, 17);
      this.drawText(TEXTS[titleText], screenWidth / 2, ix[0] + 2 + 0, 0, 1);
      g.setColor(-11184811);
      g.fillRect(0, 188, screenWidth, screenHeight - 188);
      g.setColor(0);
      g.fillRect(0, 188, screenWidth, 1);
      this.drawText(TEXTS[leftLabel], 2, 188, 0, 4);
      this.drawText(TEXTS[rightLabel], screenWidth - 2, 188, 0, 8);
   }

   /**
    * Draws a bitmap font glyph per byte, taking sprite index byte - 32 and advancing by
    * CHAR_WIDTHS plus spacing. Anchor 8 right-aligns and 1 centres, and anything else is left.
    * Text must be printable ASCII so each byte maps to one character.
    */
   private void drawText(String text, int x, int y, int spacing, int anchor) {
      byte[] chars = text.getBytes();
      int width = this.measureText(text, spacing);
      if (anchor == 8) {
         x -= width;
      } else if (anchor == 1) {
         x -= width / 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         if (x > -10 || x < screenWidth) {
            if (textFont == 3) {
               this.drawSprite(graphics, fontSheetA, chars[i] - 32, x, y, 20, 0);
            } else {
               this.drawSprite(graphics, fontSheetB, chars[i] - 32, x, y, 20, 0);
            }
         }

         x += CHAR_WIDTHS[chars[i] - 32] + spacing;
      }

   }

   /**
    * Includes the spacing after every character, the last one too. For example, "AB" with spacing
    * 1 is width(A) + 1 + width(B) + 1.
    */
   private int measureText(String text, int spacing) {
      byte[] chars = text.getBytes();
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         width += CHAR_WIDTHS[chars[i] - 32] + spacing;
      }

      return width;
   }

   /**
    * Opens the pause menu when the canvas is hidden on any screen other than the menu and loading
    * screens, and asks for two full redraws when it returns.
    */
   protected void hideNotify() {
      if (this.screenState != 7 && this.screenState == 2) {
      }

      if (this.screenState != 1 && this.screenState != 2) {
         pauseState = -1;
         pauseSelection = 0;
      }

      this.repaintCounter = 2;
   }

   /**
    * On the title screen, showing the canvas clears any pause so the title keeps animating.
    */
   protected void showNotify() {
      if (this.screenState == 7 && pauseState != 0) {
         pauseState = 0;
      }

   }

   /**
    * During play, releasing a direction clears its held flag and the pending key. The player then
    * stands on the next tick unless another key is pressed.
    */
   protected synchronized void keyReleased(int key) {
      if (this.screenState == 4 && playerState != 10) {
         if (key == this.getKeyCode(1) || key == 50) {
            this.upHeld = 0;
            this.pendingKey = 0;
         } else if (key == this.getKeyCode(6) || key == 56) {
            this.downHeld = 0;
            this.pendingKey = 0;
         } else if (key == this.getKeyCode(2) || key == 52) {
            this.leftHeld = 0;
            this.pendingKey = 0;
         } else if (key == this.getKeyCode(5) || key == 54) {
            this.rightHeld = 0;
            this.pendingKey = 0;
         }
      }

   }

   /**
    * Cheat keys are checked first. Because && binds tighter than ||, keys 21 and 22 always take
    * the confirm path, while FIRE does so only outside unpaused play. Directions accept game
    * actions or keys 2, 4, 6 and 8, and keys 1, 3, 5 or FIRE mean fire.
    */
   protected synchronized void keyPressed(int key) {
      this.handleCheatKey(key);
      if (key == 21 || key == 22 || key == this.getKeyCode(8) && (this.screenState != 4 || pauseState != 0)) {
         if (this.screenState != 2) {
            // Unpaused map, ending, game-over and title screens treat a confirm key as "skip
            // ahead". Elsewhere it is stored for the update method, with an immediate repaint.
            if ((this.screenState == 3 || this.screenState == 8 || this.screenState == 6 || this.screenState == 7) && pauseState == 0) {
               this.pendingScreen = 127;
            } else {
               this.lastKeyCode = (byte)key;
               this.repaint();
               this.serviceRepaints();
            }
         }
      } else {
         if (key == this.getKeyCode(1) || key == 50) {
            this.pendingKey = 50;
            this.upHeld = 1;
            this.downHeld = 0;
            this.leftHeld = 0;
            this.rightHeld = 0;
         } else if (key == this.getKeyCode(6) || key == 56) {
            this.pendingKey = 56;
            this.upHeld = 0;
            this.downHeld = 1;
            this.leftHeld = 0;
            this.rightHeld = 0;
         } else if (key == this.getKeyCode(2) || key == 52) {
            this.pendingKey = 52;
            this.upHeld = 0;
            this.downHeld = 0;
            this.leftHeld = 1;
            this.rightHeld = 0;
         } else if (key == this.getKeyCode(5) || key == 54) {
            this.pendingKey = 54;
            this.upHeld = 0;
            this.downHeld = 0;
            this.leftHeld = 0;
            this.rightHeld = 1;
         } else if (key == 49 || key == 51 || key == 53 || key == this.getKeyCode(8)) {
            this.pendingKey = 53;
         }

         // On the title, ending, game-over and map screens, any other key also skips ahead. The
         // map screen waits until frameCounter reaches 2 so its first paint completes.
         if (pauseState == 0 && this.screenState != 4 && this.screenState != 1 && this.screenState != 2 && (this.screenState != 3 || frameCounter >= 2)) {
            this.pendingKey = 0;
            this.pendingScreen = 127;
         }

      }

   }

   /**
    * Works only on the main menu. In the idle state (31), the first key picks one of two
    * sequences, each correct key advances, and a wrong key resets. Sequence 0 toggles
    * invulnerability and sequence 1 unlocks every stage.
    */
   protected void handleCheatKey(int key) {
      if (this.screenState == 1 && this.screenMode == 1 && this.currentMenu == 0) {
         if (cheatStep == 31) {
            if (key == CHEAT_CODES[0][0]) {
               cheatIndex = 0;
               cheatStep = 1;
            } else if (key == CHEAT_CODES[1][0]) {
               cheatIndex = 1;
               cheatStep = 1;
            }
         } else if (key == CHEAT_CODES[cheatIndex][cheatStep]) {
            ++cheatStep;
            if (cheatStep == CHEAT_CODES[cheatIndex].length) {
               if (cheatIndex == 0) {
                  // XOR with -1 flips 0 to -1 and back, so any nonzero value means on.
                  cheatEnabled ^= -1;
               } else if (cheatIndex == 1) {
                  MainClass.instance.maxStage = 20;
               }

               this.playMusicFor(gameMusic);
               cheatStep = 31;
            }
         } else {
            cheatStep = 31;
         }
      }

   }

   protected void paint(Graphics g) {
      this.paintScreen(g);
      if (this.repaintCounter != 0) {
         --this.repaintCounter;
      }

   }

   /**
    * Overload for sheets with several files or palettes. fileIndex picks the image in
    * sheet.images, or the palette for paletted sheets.
    */
   public void drawSprite(Graphics g, SpriteSheet sheet, int spriteIndex, int fileIndex, int x, int y, int anchor, int transform) {
      this.drawSpriteInternal(g, sheet, spriteIndex, fileIndex, x, y, anchor, transform);
   }

   public void drawSprite(Graphics g, SpriteSheet sheet, int spriteIndex, int x, int y, int anchor, int transform) {
      this.drawSpriteInternal(g, sheet, spriteIndex, 0, x, y, anchor, transform);
   }

   /**
    * Separate-image sheets load path + index + ".png" on every draw. Paletted sheets rebuild a PNG
    * from .tpng chunks using palette fileIndex. Grid sheets with only (w, h) locate the cell by
    * index. Other sheets read a (w, h, x, y) quad per sprite. Any failure draws nothing.
    */
   private void drawSpriteInternal(Graphics g, SpriteSheet sheet, int spriteIndex, int fileIndex, int x, int y, int anchor, int transform) {
      InputStream in = null;

      try {
         short w;
         short h;
         int perLine;
         int srcX;
         int srcY;
         if (sheet.separateImages) {
            System.gc();
            Image img = null;

            try {
               String fileName = sheet.path + spriteIndex + ".png";
               img = Image.createImage(fileName.toString());
            } catch (Exception e) {
            }

            g.drawImage(img, x, y, anchor);
            img = null;
            System.gc();
         } else if (sheet.paletted) {
            System.gc();
            Image img = null;

            try {
               in = this.openResource((new StringBuffer(String.valueOf(sheet.path))).append(spriteIndex).append(".tpng").toString().toString());
               this.readPngHeader(in);
               this.readImageData(in);
               img = this.decodePng(ihdrData, idatData, fileIndex);
               this.closeStream(in);
               this.releasePngBuffers();
            } catch (Exception e) {
            }

            g.drawImage(img, x, y, anchor);
            img = null;
            System.gc();
         } else if (sheet.frames.length <= 2) {
            w = sheet.frames[0];
            h = sheet.frames[1];
            // In a vertical sheet, sprites run down columns first. For example, a 64-pixel-wide
            // horizontal sheet of 16-pixel cells has 4 per line, so sprite 6 is at srcX 32 and row
            // 1.
            if (sheet.vertical) {
               perLine = sheet.images[fileIndex].getHeight() / h;
               srcX = spriteIndex / perLine * w;
               srcY = spriteIndex % perLine * h;
            } else {
               perLine = sheet.images[fileIndex].getWidth() / w;
               srcX = spriteIndex % perLine * w;
               srcY = spriteIndex / perLine * h;
            }

            g.drawRegion(sheet.images[fileIndex], srcX, srcY, w, h, transform, x, y, anchor);
         } else {
            w = sheet.frames[spriteIndex * 4 + 0];
            h = sheet.frames[spriteIndex * 4 + 1];
            srcX = sheet.frames[spriteIndex * 4 + 2];
            srcY = sheet.frames[spriteIndex * 4 + 3];
            g.drawRegion(sheet.images[fileIndex], srcX, srcY, w, h, transform, x, y, anchor);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Returns null when the resource cannot be opened.
    */
   public InputStream openResource(String name) {
      InputStream in = null;

      try {
         in = this.getClass().getResourceAsStream(name);
      } catch (Exception e) {
      }

      return in;
   }

   /**
    * Both a null stream and a close error are ignored, so callers can pass whatever openResource
    * returned.
    */
   public void closeStream(InputStream in) {
      try {
         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Drops the per-file chunk copies after an image is built. ihdrData and idatData stay allocated
    * because they are static.
    */
   public void releasePngBuffers() {
      this.paletteData = (byte[][])null;
      this.transparency = null;
      this.pngEndChunk = null;
   }

   public short readPngHeader(InputStream in) {
      return this.readPng(in, true);
   }

   /**
    * Reads a 2-byte little-endian value first, then chunks until an end chunk. Up to five palette
    * chunks are kept, along with the transparency and header chunks, each copied out of the shared
    * chunkData buffer in standard layout. More than five palettes would overflow paletteData.
    */
   private short readPng(InputStream in, boolean readBody) {
      char[] type = new char[4];
      short headerValue = 0;

      try {
         headerValue = (short)((in.read() & 255) + ((in.read() & 255) << 8));
      } catch (Exception e) {
      }

      this.paletteData = new byte[5][];

      for(int i = 0; i < 5; ++i) {
         this.paletteData[i] = null;
      }

      this.transparency = null;
      this.pngEndChunk = null;
      int paletteCount = 0;
      int done = 0;

      while(done == 0) {
         this.chunkBuffer = this.readChunk(in, true);
         type[0] = (char)this.chunkBuffer[4];
         type[1] = (char)this.chunkBuffer[5];
         type[2] = (char)this.chunkBuffer[6];
         type[3] = (char)this.chunkBuffer[7];
         String s = new String(type);
         if (s.compareTo("PLTE") == 0) {
            this.paletteData[paletteCount] = new byte[this.chunkLength(this.chunkBuffer)];
            this.appendChunk(this.paletteData[paletteCount], this.chunkBuffer, 0);
            ++paletteCount;
         }

         if (s.compareTo("tRNS") == 0) {
            this.transparency = new byte[this.chunkLength(this.chunkBuffer)];
            this.appendChunk(this.transparency, this.chunkBuffer, 0);
         }

         if (s.compareTo("IHDR") == 0 || s.compareTo("nhdr") == 0) {
            this.appendChunk(ihdrData, this.chunkBuffer, 0);
         }

         if (s.compareTo("IEND") == 0 || s.compareTo("nend") == 0) {
            this.pngEndChunk = new byte[this.chunkLength(this.chunkBuffer)];
            this.appendChunk(this.pngEndChunk, this.chunkBuffer, 0);
            done = 1;
         }

         this.chunkBuffer = null;
      }

      return headerValue;
   }

   /**
    * The file stores the chunk length little-endian. This method rewrites it big-endian into
    * chunkData[0..3], puts the type in [4..7], and reads the body after them. Types whose first
    * byte is 110, such as the n-prefixed names matched by the callers, carry no trailing 4 bytes.
    * Other types read length + 4 bytes, and with readBody false the body is skipped.
    */
   public byte[] readChunk(InputStream in, boolean readBody) {
      try {
         in.read(this.chunkHeader);
         int length = (this.chunkHeader[0] & 255) + ((this.chunkHeader[1] & 255) << 8) + ((this.chunkHeader[2] & 255) << 16) + ((this.chunkHeader[3] & 255) << 24);
         if (this.chunkHeader[4] == 110) {
            if (!readBody) {
               chunkData[0] = this.chunkHeader[3];
               chunkData[1] = this.chunkHeader[2];
               chunkData[2] = this.chunkHeader[1];
               chunkData[3] = this.chunkHeader[0];
               chunkData[4] = this.chunkHeader[4];
               chunkData[5] = this.chunkHeader[5];
               chunkData[6] = this.chunkHeader[6];
               chunkData[7] = this.chunkHeader[7];
               in.skip((long)length);
            } else {
               chunkData[0] = this.chunkHeader[3];
               chunkData[1] = this.chunkHeader[2];
               chunkData[2] = this.chunkHeader[1];
               chunkData[3] = this.chunkHeader[0];
               chunkData[4] = this.chunkHeader[4];
               chunkData[5] = this.chunkHeader[5];
               chunkData[6] = this.chunkHeader[6];
               chunkData[7] = this.chunkHeader[7];
               if (length != 0) {
                  in.read(chunkData, 8, length);
               }
            }
         } else if (!readBody) {
            chunkData[0] = this.chunkHeader[3];
            chunkData[1] = this.chunkHeader[2];
            chunkData[2] = this.chunkHeader[1];
            chunkData[3] = this.chunkHeader[0];
            chunkData[4] = this.chunkHeader[4];
            chunkData[5] = this.chunkHeader[5];
            chunkData[6] = this.chunkHeader[6];
            chunkData[7] = this.chunkHeader[7];
            in.skip((long)(length + 4));
         } else {
            chunkData[0] = this.chunkHeader[3];
            chunkData[1] = this.chunkHeader[2];
            chunkData[2] = this.chunkHeader[1];
            chunkData[3] = this.chunkHeader[0];
            chunkData[4] = this.chunkHeader[4];
            chunkData[5] = this.chunkHeader[5];
            chunkData[6] = this.chunkHeader[6];
            chunkData[7] = this.chunkHeader[7];
            in.read(chunkData, 8, length + 4);
         }
      } catch (Exception e) {
      }

      return chunkData;
   }

   public void readImageData(InputStream in) {
      this.skipToIdat(in, true);
   }

   /**
    * Reads chunks until the first image-data chunk, in IDAT or one of its n-prefixed forms, and
    * copies only that one into idatData. A header met on the way is stored too.
    */
   public void skipToIdat(InputStream in, boolean readBody) {
      char[] type = new char[4];
      boolean found = false;

      while(!found) {
         this.chunkBuffer = this.readChunk(in, readBody);
         type[0] = (char)this.chunkBuffer[4];
         type[1] = (char)this.chunkBuffer[5];
         type[2] = (char)this.chunkBuffer[6];
         type[3] = (char)this.chunkBuffer[7];
         String s = new String(type);
         if (s.compareTo("IHDR") == 0 || s.compareTo("nhdr") == 0) {
            this.appendChunk(ihdrData, this.chunkBuffer, 0);
         }

         if (s.compareTo("IDAT") == 0 || s.compareTo("nda6") == 0 || s.compareTo("nda4") == 0 || s.compareTo("nda3") == 0) {
            this.appendChunk(idatData, this.chunkBuffer, 0);
            found = true;
         }
      }

      this.chunkBuffer = null;
   }

   public Image decodePng(byte[] header, byte[] data, int paletteIndex) {
      return this.buildPng(header, data, paletteIndex);
   }

   /**
    * Assembles signature, header, the chosen palette, optional transparency, data and end chunk
    * into pngBuffer in the order PNG requires, palette before transparency and data.
    * Image.createImage then decodes the result. Swapping paletteIndex redraws the same pixels in
    * another palette. Returns null if decoding fails.
    */
   private Image buildPng(byte[] header, byte[] data, int paletteIndex) {
      int length = this.copyBytes(pngBuffer, this.pngSignature, 0);
      length = this.appendChunk(pngBuffer, header, length);
      length = this.appendChunk(pngBuffer, this.paletteData[paletteIndex], length);
      if (this.transparency != null) {
         length = this.appendChunk(pngBuffer, this.transparency, length);
      }

      length = this.appendChunk(pngBuffer, data, length);
      length = this.appendChunk(pngBuffer, this.pngEndChunk, length);
      Image img = null;

      try {
         img = Image.createImage(pngBuffer, 0, length);
      } catch (Exception e) {
      }

      return img;
   }

   /**
    * Big-endian data length plus 12 bytes for the length, type and CRC fields. For example, bytes
    * 0, 0, 0, 13 give 25.
    */
   private int chunkLength(byte[] chunk) {
      return (chunk[3] & 255) + ((chunk[2] & 255) << 8) + ((chunk[1] & 255) << 16) + ((chunk[0] & 255) << 24) + 12;
   }

   private int copyBytes(byte[] target, byte[] source, int offset) {
      System.arraycopy(source, 0, target, offset, source.length);
      return offset + source.length;
   }

   /**
    * Copies a whole chunk and returns the offset just past it, so calls can be chained to build a
    * file.
    */
   private int appendChunk(byte[] target, byte[] chunk, int offset) {
      System.arraycopy(chunk, 0, target, offset, this.chunkLength(chunk));
      return offset + this.chunkLength(chunk);
   }

   /**
    * Sends params as "key: value" lines ended by a blank line, in Hashtable order. Without a
    * session it posts to the base address with placeholder credentials and keeps the S field as
    * the session. If the server reports the session as NS, the session is dropped and the request
    * is retried without it.
    */
   private Object postRequest(Hashtable params) throws Exception {
      if (this.sessionId != null) {
         params.put("C", "NS");
      } else {
         params.put("C", "NH");
      }

      while(true) {
         HttpConnection connection = null;
         InputStream in = null;
         OutputStream out = null;
         String response;

         try {
            if (this.sessionId == null) {
               connection = (HttpConnection)Connector.open("http://" + this.serverAddress);
               params.put("U", "null");
               params.put("P", "null");
            } else {
               connection = (HttpConnection)Connector.open("http://" + this.serverAddress + ";jsessionid=" + this.sessionId);
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Enumeration keys = params.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               body.write((key + ": " + params.get(key) + "\n").getBytes());
            }

            body.write("\n".getBytes());
            byte[] data = body.toByteArray();
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            out = connection.openOutputStream();
            out.write(data);
            out.close();
            // Any status other than 200 becomes an IOException carrying the response message,
            // which the caller handles as a failure.
            if (connection.getResponseCode() != 200) {
               throw new IOException(connection.getResponseMessage());
            }

            in = connection.openInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int read;
            while((read = in.read(buffer)) != -1) {
               received.write(buffer, 0, read);
            }

            // The ";" prefix lets extractField find a field at the very start of the reply, since
            // it searches for ";key=".
            response = "10000;" + new String(received.toByteArray());
         } finally {
            if (out != null) {
               out.close();
            }

            if (in != null) {
               in.close();
            }

            if (connection != null) {
               connection.close();
            }

         }

         if (this.sessionId == null) {
            if (!this.checkResponse(response)) {
               continue;
            }

            this.sessionId = this.extractField(response, "S");
         } else if ("NS".equals(this.extractField(response, "PEC_ERC"))) {
            params.put("C", "NH");
            this.sessionId = null;
            continue;
         }

         return response;
      }
   }

   /**
    * Returns the trimmed text between ";key=" and the next ';', or null when the key is absent.
    * For example, key u in "10000;S=ab;u=7;" gives "7". A value with no ';' after it makes
    * substring throw.
    */
   private String extractField(Object response, String key) {
      String text = response.toString();
      String marker = ";" + key + "=";
      int start = text.indexOf(marker);
      if (start == -1) {
         return null;
      } else {
         String value = text.substring(start + marker.length(), text.indexOf(";", start + marker.length()));
         return value.trim();
      }
   }

   /**
    * Turns a "User Not Registered" message or any PEC_ERR field into an exception with that text.
    * The callers rely on the exact message to route the player to name entry.
    */
   private boolean checkResponse(Object response) throws Exception {
      String message = this.extractField(response, "message");
      if (message != null && message.equals("User Not Registered")) {
         throw new Exception(message);
      } else {
         String error = this.extractField(response, "PEC_ERR");
         if (error != null) {
            throw new Exception(error);
         } else {
            return true;
         }
      }
   }

   /**
    * Sends name, code and the action code, and returns the u field of the reply. If the reply has
    * no u field it throws, and updateNameEntry shows that as status 3.
    */
   private String login(String user, String password) throws Exception {
      Hashtable params = new Hashtable();
      params.put("U_u", user);
      params.put("U_p", password);
      params.put("A", this.actionCode);
      String userId = this.extractField(this.postRequest(params), "u");
      if (userId == null) {
         throw new Exception();
      } else {
         return userId;
      }
   }

   /**
    * Sends the score as "N:" followed by the number and returns the whole reply. paintScoreSubmit
    * later reads user_rank and high_score from it.
    */
   private Object submitScore(int value) throws Exception {
      Hashtable params = new Hashtable();
      params.put("U_score", "N:" + Integer.toString(value));
      params.put("U_command", "SCOREH");
      params.put("A", this.gameName);
      params.put("U_G_CREATEPLAYER", "true");
      return this.postRequest(params);
   }
}
