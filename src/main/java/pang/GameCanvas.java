/*
 * Runs a full-screen game on a fixed 240x320 canvas. A self-rescheduling run loop paces frames at
 * about 63 ms, calls tick to advance the state machine in gameState, then repaints synchronously
 * through renderState. Key callbacks only record pendingKey, lastKeyCode, the held-direction flags
 * and pendingState, so every state switch happens at the start of a later tick through
 * changeState. Play uses a 29x22 tile grid built from levelData and an off-screen back buffer
 * holding the drawn tiles. Balls, enemies, hooks and bubbles live in fixed pools whose slots are
 * reused by toggling their flags. Sprite frames come from sheets or from PNG files rebuilt in
 * memory with a chosen palette, and music is a single MIDI Player.
 */
package pang;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
  implements Runnable, GameData
{
  /**
   * Maps levelIndex % 4 to the file index used for the background and block sprites, so four
   * consecutive levels use files 0, 1, 2 and 1.
   */
  int[] animOffsets = { 0, 1, 2, 1 };

  /**
   * Returns null instead of throwing when the lookup fails. In drawSpriteFlip a null stream makes
   * the PNG rebuild throw, and that exception is caught there, so nothing is drawn for that frame.
   */
  public final InputStream openResource(String name)
  {
    InputStream stream;
    try
    {
      stream = getClass().getResourceAsStream(name);
    } catch (Exception e) {
      stream = null;
    }
    return stream;
  }

  /**
   * The static instance is set before initGame so static helpers such as drawGameOver can reach
   * drawSprite. Any exception from initGame is discarded, so construction itself never fails.
   */
  public GameCanvas() {
    instance = this;
    setFullScreenMode(true);
    try
    {
      initGame();
    } catch (Exception e) {
    }
  }

  /**
   * Width and height are fixed rather than taken from the device. All layout constants assume
   * 240x320, and initGame copies these values into screenWidth and screenHeight.
   */
  public final int getHeight()
  {
    return 320;
  }

  public final int getWidth() {
    return 240;
  }

  /**
   * Allocates everything that lives for the whole run: level storage, tile grids, object pools,
   * the block save strips and fonts. It then enters the title state directly.
   */
  private void initGame()
    throws Exception
  {
    System.gc();

    lastFrameTime = System.currentTimeMillis();
    lastUpdateTime = lastFrameTime;

    random = new Random();

    // 12760 bytes hold 20 levels of 638 tile bytes each (29 columns by 22 rows). loadLevelTiles
    // reads them at offset levelIndex * 638, and tileGrid and levelTiles hold only the current
    // level.
    levelData = new byte[12760];
    tileGrid = new short[638];
    levelTiles = new byte[638];

    // The pool sizes set here are the hard limits: 20 balls, 4 enemies, 8 hooks and 6 bubbles. The
    // pool objects are never replaced; slots are reused by switching their alive or active flags.
    ballCount = 20;
    balls = new Ball[ballCount];
    for (int i = 0; i < ballCount; i++) {
      balls[i] = new Ball();
    }
    enemyCount = 4;
    enemies = new Monster[enemyCount];
    for (int i = 0; i < enemyCount; i++) {
      enemies[i] = new Monster();
    }
    shotCount = 8;
    shots = new Hook[shotCount];
    for (int i = 0; i < shotCount; i++) {
      shots[i] = new Hook();
    }
    itemCount = 6;
    items = new Bubble[itemCount];
    for (int i = 0; i < itemCount; i++) {
      items[i] = new Bubble();
    }

    blockCount = 66;
    blocksPerRow = 11;
    // 66 / 11 gives 6 strips, each 11 tile cells wide, so 66 cells in all. placeTile copies the
    // background under each breakable tile into the cell numbered blockCounter.
    blockImages = new Image[blockCount / blocksPerRow];
    for (int i = 0; i < blockCount / blocksPerRow; i++) {
      blockImages[i] = Image.createImage(blockFrameSize[0] * blocksPerRow, blockFrameSize[1]);
    }
    blankTile = Image.createImage(blockFrameSize[0], blockFrameSize[1]);
    markerImage = Image.createImage(panelFrames[12], panelFrames[13]);
    // Four shorts per break slot: countdown, saved-cell number, column and row. floodFillTile
    // fills a slot and drawBlocks plays it out.
    blockData = new short[blockCount * 4];

    screenWidth = getWidth();
    screenHeight = getHeight();

    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // State 7 is entered directly, which also zeroes frameCounter. pendingState is then cleared so
    // the first tick does not switch state again.
    changeState((byte)7);
    pendingState = 0;

    cheatEnabled = 0;
  }

  /**
   * A state requested by input or update code and applied at the start of the next tick. 0 means
   * none, and 127 means advance along changeState's fixed flow.
   */
  private byte pendingState;
  private long lastUpdateTime;
  private long lastFrameTime;

  /**
   * Synchronized, like keyPressed, keyReleased and renderState, so input handling and drawing
   * never interleave with an update. A tick that applies a pending state does nothing else.
   */
  private synchronized void tick()
  {
    if (pendingState != 0) {
      changeState(pendingState);
      pendingState = 0;
      return;
    }

    // frameCounter advances only while unpaused, so timed events such as title music on frame 4 or
    // the 20-frame play delay hold during a pause.
    if (pauseState == 0) {
      frameCounter += 1;

      // If the counter ever wraps round to 0 it jumps to 5000, so first-frame checks such as
      // frameCounter == 1 do not fire again.
      if (frameCounter == 0) {
        frameCounter = 5000;
      }

    }

    // Title music starts on frame 4. After 90 frames, about 5.7 s at 63 ms per frame, the title
    // advances to loading by itself.
    if (gameState == 7) {
      if (frameCounter == 4) {
        playMusicFor(titleMusic);
      }

      if (frameCounter > 90) {
        pendingState = 127;
      }
    }
    else if (gameState == 2)
    {
      if (frameCounter == 1) {
        playMusicFor(menuMusic);
      }

      // loadStep counts down from 5 and loadSprites takes one step per tick, so loading lasts five
      // ticks before the menu is requested.
      if (loadStep == 0)
        pendingState = 127;
      else
        loadSprites();
    }
    else if ((gameState == 3) || (gameState == 8) || (gameState == 6))
    {
      updatePauseMenu();
    }
    else if (gameState == 1)
    {
      updateMenuNav();
    }
    else if (gameState == 4) {
      updatePauseMenu();

      if ((frameCounter > 20) && (pauseState == 0))
        updateGameplay(); 
    }
  }

  /**
   * A soft key (lastKeyCode) toggles the dialog. When running, it opens the dialog with row 0
   * selected. When paused, it closes the dialog: row 1 requests the menu state, and row 0 resumes.
   */
  private void updatePauseMenu() {
    if (lastKeyCode != 0) {
      if (pauseState == 0) {
        pauseState = 255;
        dialogOffset = 0;
      } else {
        // On the map screen, resuming also zeroes frameCounter, which makes renderState rebuild
        // the whole map on the next frame.
        if (dialogOffset != 0)
          pendingState = 1;
        else if (gameState == 3) {
          frameCounter = 0;
        }
        pauseState = 0;

        // In play the held-direction flags and pendingKey are cleared, so the player does not walk
        // off on a key pressed before the pause.
        if (gameState == 4) {
          keyUp = 0;
          keyDown = 0;
          keyLeft = 0;
          keyRight = 0;
          pendingKey = 0;
        }
      }
      lastKeyCode = 0;
      return;
    }

    // Inside the dialog NUM2 selects row 0 and NUM8 row 1. A key that would not change the row
    // returns without clearing pendingKey.
    if ((pendingKey == KEY_NUM2) && (pauseState != 0))
    {
      if (dialogOffset != 0)
        dialogOffset = 0;
      else {
        return;
      }
      pendingKey = 0; return;
    }if ((pendingKey == KEY_NUM8) && (pauseState != 0))
    {
      if (dialogOffset != 1)
        dialogOffset = 1;
      else {
        return;
      }
      pendingKey = 0;
    }
  }

  /**
   * Dispatches menu-state input by screenMode: 1 is the scrolling carousel, 0 the score table, 2
   * help and 5 level select.
   */
  private void updateMenuNav()
  {
    if (screenMode == 1) {
      if (lastKeyCode != 0) {
        applyMenuChoice();
        lastKeyCode = 0;
      }
      else {
        if ((pendingKey == KEY_NUM4) || (pendingKey == KEY_NUM2))
        {
          // Moving back wraps from entry 0 to the last entry. When the selection lands on the
          // menu's default entry, setMenu rebuilds the menu, which also refreshes the sound on/off
          // label.
          menuIndex = (byte)(menuIndex - 1); if (menuIndex < 0) {
            menuIndex = (byte)(menu[menuId].length - 1);
          }
          menuTextX += menuTextWidths[menuIndex];
          if (menuDefaults[menuId] == menuIndex) {
            setMenu(menuId, menuDefaults[menuId]);
          }
          pendingKey = 0;
        }
        else if ((pendingKey == KEY_NUM6) || (pendingKey == KEY_NUM8))
        {
          // Moving forward wraps from the last entry back to 0. The same default-entry rebuild
          // applies.
          menuTextX -= menuTextWidths[menuIndex];
          menuIndex = (byte)(menuIndex + 1);

          if (menuIndex > menu[menuId].length - 1) {
            menuIndex = 0;
          }
          if (menuDefaults[menuId] == menuIndex)
            setMenu(menuId, menuDefaults[menuId]);
          pendingKey = 0;
        }

      }

    }
    else if ((screenMode == 0) && (lastKeyCode != 0)) {
      // The score table only reacts to soft keys, and each one is consumed here.
      updateHighScoreMenu();
      lastKeyCode = 0;
    }
    else if (screenMode == 2) {
      updateHelp();
    }
    else if (screenMode == 5)
      handleLevelSelectKeys();
  }

  /**
   * Sums glyph advances plus spacing per character. Non-negative bytes map to glyph (byte
   * - 32), so ' ' = glyph 0. Negative bytes (codes 192..255) go through extendedCharMap indexed
   * from 192. A code of 128..191, or one below 32, would index outside the tables.
   */
  private static int measureText(String text, int spacing)
  {
    byte[] bytes = text.getBytes();
    int length = text.length();
    int width = 0;

    for (int k = 0; k < length; k++) {
      short glyph;
      if ((glyph = bytes[k]) < 0)
        glyph = extendedCharMap[(glyph + 256 - 192)];
      else {
        glyph = (short)(glyph - 32);
      }
      width += charWidths[glyph] + spacing;
    }

    return width;
  }

  /**
   * anchor selects alignment: Graphics.RIGHT = right edge at x, Graphics.HCENTER = centred on x,
   * anything else = left edge at x. spacing is extra space between glyphs.
   */
  private void drawText(String text, int x, int y, int spacing, int anchor)
  {
    byte[] bytes = text.getBytes();
    // The width is measured once for the whole string so the RIGHT and HCENTER anchors can shift x
    // before any glyph is drawn.
    int width = measureText(text, spacing);
    if (anchor == Graphics.RIGHT)
      x -= width;
    else if (anchor == Graphics.HCENTER) {
      x -= width / 2;
    }
    for (int j = 0; j < text.length(); j++) {
      short code;
      short glyph;
      if ((code = bytes[j]) < 0)
        glyph = extendedCharMap[(code + 256 - 192)];
      else {
        glyph = (short)(code - 32);
      }
      if ((x > -10) || (x < screenWidth)) {
        // fontSet is a global chosen by the caller before drawText: 3 uses fontSprite, any other
        // value uses darkFontSprite.
        if (fontSet == 3)
          drawSprite(drawGraphics, fontSprite, glyph, x, y, 20, 0);
        else {
          drawSprite(drawGraphics, darkFontSprite, glyph, x, y, 20, 0);
        }
      }
      // The advance uses the same charWidths + spacing sum as measureText, so the drawn width
      // matches the offset used for alignment.
      x += charWidths[glyph] + spacing;
    }
  }

  /**
   * Main menu (id 0) entries 0 to 4 open scores, help, play, menu 1 and quit. Menu 1 entry 0
   * toggles sound, and any other entry returns to the main menu.
   */
  private void applyMenuChoice() {
    if (menuId == 0) {
      if (menuIndex == 0)
        enterHighScores();
      else if (menuIndex == 1)
        enterHelp();
      else if (menuIndex == 2) {
        // With maxLevel 0 nothing beyond the first level is unlocked, so play starts level 0
        // directly. Otherwise the level select screen opens. Score is reset in both cases.
        if (MainClass.instance.maxLevel != 0) {
          enterLevelSelect();
        } else {
          pendingState = 127;
          levelIndex = 0;
        }
        score = 0;
      }
      else if (menuIndex == 3)
        setMenu((byte)1, menuDefaults[1]);
      else if (menuIndex == 4)
        MainClass.quit();
    }
    else if (menuId == 1) {
      if (menuIndex == 0) {
        // ~soundOn & 1 flips the flag: 1 becomes 0 and 0 becomes 1. onOffLabels is indexed by it,
        // so only 0 and 1 are valid.
        MainClass.instance.soundOn = (byte)(~MainClass.instance.soundOn & 0x1);
        // Switching sound off also stops the music that is playing.
        if (MainClass.instance.soundOn == 0) {
          stopMusic();
        }
        // Index 127 rebuilds menu 1 with the same selection, so the label now shows the new sound
        // setting.
        setMenu((byte)1, (byte)127);
      } else {
        setMenu((byte)0, menuDefaults[0]);
        MainClass.instance.saveScores((byte)0);
      }
    }
  }

  /**
   * Soft key -7 returns to the main menu, and NUM2/NUM8 page through helpPages without wrapping.
   * Each change zeroes frameCounter because drawHelp redraws the page only when frameCounter
   * reaches 1.
   */
  private void updateHelp() {
    if (lastKeyCode == -7) {
      setMenu((byte)0, menuDefaults[0]);
      lastKeyCode = 0;
      frameCounter = 0;
      return;
    }

    // Page 0 is the lowest. The next check stops at helpPages.length - 1.
    if ((pendingKey == KEY_NUM2) && (menuPage != 0))
    {
      menuPage = (byte)(menuPage - 1);
      pendingKey = 0;
      frameCounter = 0;
      return;
    }
    if ((pendingKey == KEY_NUM8) && (menuPage < helpPages.length - 1)) {
      menuPage = (byte)(menuPage + 1);
      pendingKey = 0;
      frameCounter = 0;
    }
  }

  /**
   * The selection wraps over 0 to maxPhases - 1 in both directions, so locked levels can be
   * browsed but not started or left.
   */
  private void handleLevelSelectKeys()
  {
    if (lastKeyCode == -7)
    {
      // A locked level (index above maxLevel) blocks both back and start, so the screen shows a
      // locked message until the player scrolls to an unlocked level. The key is used up either
      // way.
      if (levelIndex <= MainClass.instance.maxLevel) {
        setMenu((byte)0, menuDefaults[0]);
        frameCounter = 0;
      }
      lastKeyCode = 0;
    }
    else if (((lastKeyCode == -6) || (lastKeyCode == -5)) && (levelIndex <= MainClass.instance.maxLevel))
    {
      pendingState = 127;
      score = 0;
      lastKeyCode = 0;
      frameCounter = 0;
    }
    else if ((lastKeyCode == -6) || (lastKeyCode == -5)) {
      lastKeyCode = 0;
    }

    // Example with maxPhases 20: from 19, NUM6 gives 0, and from 0, NUM4 gives 19.
    if ((pendingKey == KEY_NUM6) || (pendingKey == KEY_NUM8))
    {
      levelIndex += 1;
      if (levelIndex >= maxPhases) {
        levelIndex = 0;
      }
      pendingKey = 0;
    }
    else if ((pendingKey == KEY_NUM4) || (pendingKey == KEY_NUM2)) {
      levelIndex -= 1;
      if (levelIndex < 0) {
        levelIndex = maxPhases - 1;
      }
      pendingKey = 0;
    }
  }

  /**
   * Enters state directly, or, when state is 127, advances along the fixed flow: title 7
   * -> loading 2 -> menu 1 -> map 3 -> play 4. Game over 6 and ending 8 lead back to menu 1. Any
   * other state ignores 127.
   */
  private void changeState(byte state)
  {
    // Collects garbage before each switch because several states load or drop large sprite images.
    System.gc();

    // Only the game over and ending paths change this. It decides whether menu state 1 opens the
    // main carousel (1) or the score table (0).
    int toMainMenu = 1;

    if (state != 127) {
      gameState = state;
      frameCounter = 0;
    }
    else if (gameState == 7) {
      gameState = 2;
      frameCounter = 0;
      loadMusic(menuMusic);
    }
    else if (gameState == 2) {
      gameState = 1;
    }
    else if (gameState == 1) {
      gameState = 3;
      initBuffers();
      frameCounter = 0;
    }
    else if (gameState == 3) {
      gameState = 4;
      frameCounter = 0;
    }
    else if ((gameState == 8) || (gameState == 6)) {
      gameState = 1;
      // After game over or the ending, a new high score opens the score table (toMainMenu = 0)
      // instead of the main menu.
      if (insertHighScore())
        toMainMenu = 0;
    }
    else
    {
      return;
    }

    // Entering loading releases the title music and title sprites and collects garbage before the
    // three screen sprites are created. loadStep 5 then drives loadSprites.
    if (gameState == 2) {
      stopMusic();
      titleMusic = null;
      cloudSprite = null;
      titleOverlaySprite = null;
      titleTileSprite = null;
      System.gc();
      backgroundSprite = new Sprite(null, "/pang/Resources/fondos?", 5, 0, GameData.screenSpriteInfo, GameData.fixedPalettes, (byte)0, null);
      transitionSprite = new Sprite(null, "/pang/Resources/screens*", 2, 0, GameData.screenSpriteInfo, GameData.fixedPalettes, (byte)0, null);
      overlaySprite = new Sprite(null, "/pang/Resources/pang_scr.png", 1, 0, GameData.titleSpriteInfo, GameData.fixedPalettes, (byte)0, null);
      loadStep = 5;
    }
    else if (gameState == 1) {
      if (toMainMenu == 1) {
        setMenu((byte)0, menuDefaults[0]);
        // 31 is checkCheatCode's idle value, so any partly typed sequence is dropped on return to
        // the main menu.
        cheatProgress = 31;
      } else if (toMainMenu == 0) {
        enterHighScores();
      }
      frameCounter = 0;
    } else if (gameState == 3) {
      // Music for the menu is stopped and released on the first map entry only; afterwards
      // menuMusic is null. initBuffers, which resets lives, runs only on the menu-to-map path.
      // Between levels, updateGame requests state 3 directly, so lives carry over.
      extraLifeAvailable = 1;
      if (menuMusic != null) {
        stopMusic();
        menuMusic = null;
      }
    } else if (gameState == 4)
      startLevel();
  }

  /**
   * Index of the next expected key within cheatCodes[cheatSlot]; 31 means no sequence is in
   * progress.
   */
  public static byte cheatProgress;
  public static byte cheatSlot;

  /**
   * Listens only on the main menu carousel. The first key of either sequence picks the slot and
   * sets progress to 1. Each further key must match the next entry, or progress returns to idle; a
   * wrong key does not restart a sequence even if it is a first key.
   */
  private void checkCheatCode(int key) {
    if ((gameState != 1) || (screenMode != 1) || (menuId != 0)) {
      return;
    }
    // While a sequence is in progress, the key is compared against the next entry of the chosen
    // slot.
    if (cheatProgress != 31) {
      if (key == cheatCodes[cheatSlot][cheatProgress]) {
        cheatProgress = (byte)(cheatProgress + 1);
        // Completing slot 0 flips cheatEnabled between 0 and -1. Completing slot 1 unlocks every
        // level. Both play levelStartMusic as confirmation.
        if (cheatProgress == cheatCodes[cheatSlot].length) {
          if (cheatSlot == 0)
            cheatEnabled = (byte)~cheatEnabled;
          else if (cheatSlot == 1) {
            MainClass.instance.maxLevel = maxPhases;
          }
          playMusicFor(levelStartMusic);
          cheatProgress = 31;
        }
      } else {
        cheatProgress = 31;
      }

    }
    else if (key == cheatCodes[0][0]) {
      cheatSlot = 0;
      cheatProgress = 1;
    } else if (key == cheatCodes[1][0]) {
      cheatSlot = 1;
      cheatProgress = 1;
    }
  }

  /**
   * Held-direction flags. keyPressed sets one and clears the others, and keyReleased clears it.
   * Shooting and climbing read them to resume movement in the held direction.
   */
  private byte keyUp;
  private byte keyDown;
  private byte keyLeft;
  private byte keyRight;
  /**
   * Resets the player for a level start: standing, facing 0, no shield, daze or immunity, and
   * animIndex 16 for the freeze used by the hit and time-out sequences.
   */
  private void resetPlayerPosition()
  {
    playState = 8;

    playerFacing = 0;
    playerState = 0;

    // playerStarts holds a column and row per level. The position is the tile centre, one pixel
    // higher vertically, in 16.16 fixed point. With 8-pixel tiles, column 3 gives (24 + 4) << 16.
    playerX = (playerStarts[(levelIndex * 2)] * tileSize[0] + tileSize[0] / 2 << 16);
    playerY = (playerStarts[(levelIndex * 2 + 1)] * tileSize[1] + tileSize[1] / 2 - 1 << 16);
    pendingPlayerY = 0;

    setAnimState((byte)127);
    shotMode = 0;

    playerDazedTimer = 0;
    shieldFrame = 0;
    immunityTimer = 0;
    fadeCounter = 0;
    animIndex = 16;
    bonusTimer = 0;
  }

  /**
   * Draws the level's background into the back buffer, clears every break slot, then places the
   * tiles on top. It needs backBuffer from initBuffers to exist.
   */
  private void resetLevelLayout() {
    // levelIndex / 4 picks the background frame and levelIndex % 4 the file, so each group of four
    // levels shares one background.
    int group = levelIndex / 4;
    System.gc();
    drawSpriteFrame(backGraphics, backgroundSprite, group, animOffsets[(levelIndex % 4)], 0, 0, 20, 0);
    backGraphics.setClip(0, 0, playArea[0], playArea[1]);
    System.gc();

    // Restarting numbering at 0 makes each level fill blockImages from the first cell again.
    blockCounter = 0;

    for (int j = 0; j < blockCount; j++) {
      blockData[(j * 4 + 0)] = 0;
      blockData[(j * 4 + 1)] = 0;
      blockData[(j * 4 + 2)] = 0;
      blockData[(j * 4 + 3)] = 0;
    }
    loadLevelTiles();
  }

  private static void clearEnemyFlags() {
    for (int i = 0; i < enemyCount; i++)
      enemies[i].alive = false;
  }

  private static void clearShots()
  {
    for (int i = 0; i < shotCount; i++)
      shots[i].active = false;
  }

  private static void clearItems() {
    for (int i = 0; i < itemCount; i++)
      items[i].active = false;
  }

  /**
   * Kills every ball, then activates one per triple in levelBalls[levelIndex] as x, y and type.
   * Slots beyond the level's count stay dead.
   */
  private static void loadLevelBalls()
  {
    for (int i = 0; i < ballCount; i++) {
      balls[i].alive = false;
    }
    for (int i = 0; i < levelBalls[levelIndex].length / 3; i++) {
      // Coordinates are scaled by 232/174 and 220/154, each in integer arithmetic, then shifted to
      // 16.16. Example: x 87 gives 87 * 232 / 174 = 116, and y 77 gives 110.
      balls[i].activate(((levelBalls[levelIndex][(i * 3)] * 232) / 174) << 16, ((levelBalls[levelIndex][(i * 3 + 1)] * 220) / 154) << 16, ballTypes[levelBalls[levelIndex][(i * 3 + 2)]][0], ballTypes[levelBalls[levelIndex][(i * 3 + 2)]][1], ballTypes[levelBalls[levelIndex][(i * 3 + 2)]][2]);

      // When a ball type's column 1 equals 1, its starting vertical speed is scaled by column 3 of
      // the same type row.
      if (ballTypes[levelBalls[levelIndex][(i * 3 + 2)]][1] == 1)
        balls[i].velY *= ballTypes[levelBalls[levelIndex][(i * 3 + 2)]][3];
    }
  }

  /**
   * Resets all per-level timers and input and rebuilds balls, hooks, bubbles, player, tiles and
   * enemies. It then loads the start music without playing it; playMusicFor starts it elsewhere.
   */
  private void startLevel()
  {
    redrawFlag = 1;
    // The counter drops by one per tick and is shown divided by 10, so one displayed unit lasts
    // ten ticks, about 630 ms.
    levelTimeLimit = (levelTimes[levelIndex] * 10);
    // Integer maths: level 0 gives 100, level 20 gives 100 + 2000 / 40 = 150 and level 39 gives
    // 197.
    scoreMultiplier = (100 + 100 * levelIndex / 40);
    stunTimer = 0;
    bubbleWave = 0;
    slowTimer = 0;
    enemySpawnTimer = 0;
    scoreFlashTimer = 0;
    bonusAvailable = 1;
    pendingKey = 0;
    keyUp = 0;
    keyDown = 0;
    keyRight = 0;
    keyLeft = 0;
    loadLevelBalls();
    clearShots();
    clearItems();
    resetPlayerPosition();
    resetLevelLayout();
    clearEnemyFlags();
    loadMusic(levelStartMusic);
  }

  /**
   * Starts a new game: three lives, a fresh back buffer the size of the play area, and cleared
   * input and pause state.
   */
  private void initBuffers()
  {
    livesCount = 3;

    System.gc();

    backBuffer = Image.createImage(playArea[0], playArea[1]);
    backGraphics = backBuffer.getGraphics();
    pendingKey = 0;

    lastKeyCode = 0;

    frameCounter = 0;

    pauseState = 0;
  }

  /**
   * Builds the carousel menu. index == 127 keeps the current selection. menuText is the
   * labels joined, then repeated three times, so the strip can scroll past either end without a
   * gap.
   */
  private void setMenu(byte id, byte index) {
    // Index 127 keeps the current selection; any other value replaces it.
    if (index != 127) {
      menuIndex = index;
    }
    menuId = id;
    screenMode = 1;

    menuText = "";

    // Widths are measured without spacing, one per label, and drawMenu uses them to scroll the
    // strip to the selected entry.
    menuTextWidths = new byte[menu[menuId].length];
    for (int i = 0; i < menu[menuId].length; i++) {
      String str = menu[menuId][i];
      if ((menuId == 1) && (i == 0))
        str = str + onOffLabels[MainClass.instance.soundOn];

      menuText = menuText + str;
      // Each width is stored as a byte, so a label must measure under 128 pixels.
      menuTextWidths[i] = (byte)measureText(str, 0);
    }

    menuText = (menuText + menuText + menuText);
  }

  /**
   * The selection is reset to level 0 only when arriving from another screen, not when already on
   * level select.
   */
  private void enterLevelSelect()
  {
    if (screenMode != 5) {
      screenMode = 5;
      frameCounter = 0;
      levelIndex = 0;
    }
  }

  private void enterHelp() {
    screenMode = 2;
    frameCounter = 0;
    menuPage = 0;
  }

  private void enterHighScores() {
    screenMode = 0;
    frameCounter = 0;
  }

  public static Sprite ballSprite;
  public static Ball[] balls;
  public static byte enemyCount;

  /**
   * Loads one batch per call, counted down by loadStep: step 5 loads enemies, 3 balls, levels and
   * HUD, 2 tiles and icons, and 1 the player and hooks. Step 4 loads nothing but still takes a
   * tick. drawLoading fills its bar from the same counter.
   */
  private void loadSprites()
  {
    if (loadStep == 5) {
      enemySprite = new Sprite(null, "/pang/Resources/enemigos.png", 41, 0, GameData.enemySpriteInfo, GameData.spritePalettes, (byte)0, GameData.enemyFrameSizes);
    }
    else if (loadStep == 3) {
      ballSprite = new Sprite(null, "/pang/Resources/bolas.tpng", 802, 0, GameData.ballSpriteInfo, GameData.spritePalettes, (byte)0, GameData.ballFrameSize);

      DataInputStream levelStream = null;
      try
      {
        // fases.bin must hold at least 12760 bytes. A missing or short file leaves levelData
        // zeroed, wholly or in part, which means empty levels.
        (levelStream = new DataInputStream(getClass().getResourceAsStream("/pang/Resources/fases.bin"))).readFully(levelData);
      } catch (Exception e) {
      }
      closeStream(levelStream);
      digitSprite = new Sprite(null, "/pang/Resources/varios1.png", 22, 0, GameData.panelSpriteInfo, GameData.fixedPalettes, (byte)0, GameData.digitFrames);

      panelSprite = new Sprite(null, "/pang/Resources/varios2.png", 132, 0, GameData.panelSpriteInfo, GameData.fixedPalettes, (byte)0, GameData.panelFrames);
    }
    else if (loadStep == 2) {
      blockSprite = new Sprite(null, "/pang/Resources/bloques.tpng", 808, 0, GameData.blockSpriteInfo, GameData.fixedPalettes, (byte)0, GameData.blockFrameSize, true);

      borderSprite = new Sprite(null, "/pang/Resources/borde.tpng", 520, 0, GameData.blockSpriteInfo, GameData.fixedPalettes, (byte)0, GameData.blockFrameSize, true);

      iconSprite = new Sprite(null, "/pang/Resources/iconos.png", 29, 0, GameData.iconSpriteInfo, GameData.spritePalettes, (byte)0, GameData.iconFrameSize, true);
    }
    else if (loadStep == 1) {
      playerSprite = new Sprite(null, "/pang/Resources/prota_t.png", 13, 0, GameData.playerSpriteInfo, GameData.spritePalettes, (byte)0, GameData.playerFrameSize, true);

      shieldSprite = new Sprite(null, "/pang/Resources/escudo_t.png", 3, 0, GameData.playerSpriteInfo, GameData.spritePalettes, (byte)0, GameData.shieldFrameSize);

      shotSprite = new Sprite(null, "/pang/Resources/disparos.png", 12, 0, GameData.shotSpriteInfo, GameData.spritePalettes, (byte)0, GameData.shotFrameSize);
    }

    // Every call consumes a step, so after step 1 the value is 0 and tick moves on to the menu.
    loadStep -= 1;
  }

  // Frames come from a single PNG per frame, a palette-swapped .tpng file or a sprite sheet.
  private void drawSpriteFlip(Graphics g, Sprite sprite, int spriteIndex, int fileIndex, int x, int y, int anchor, int transform)
  {
    try
    {
      // Per-frame files are named baseName plus the frame index plus .png. They are decoded on
      // each draw and dropped afterwards, with garbage collection around the load.
      if (sprite.looping) {
        System.gc();
        Image image = null;
        try {
          image = Image.createImage(new StringBuffer().append(sprite.baseName).append(spriteIndex).append(".png").toString());
        }
        catch (Exception e) {
        }
        g.drawImage(image, x, y, anchor);
        System.gc();
      }
      else if (sprite.optional) {
        System.gc();
        Image image = null;
        try {
          InputStream stream = openResource(new StringBuffer().append(sprite.baseName).append(spriteIndex).append(".tpng").toString());
          readPngHeader(stream);
          readPngStream(stream);
          image = createPngImage(headerChunk, dataChunk, fileIndex);
          closeStream(stream);

          // The chunk fields are cleared after each rebuild, so these large buffers do not outlive
          // the draw.
          clearPngBuffers();
        }
        catch (Exception e) {
        }
        g.drawImage(image, x, y, anchor);
        System.gc();
      }
      else
      {
        short w;
        short h;
        int sx;
        int sy;
        // A frame table of two entries gives a uniform cell size. Sheets are row-major, or
        // column-major when cached. Example: a 64-pixel-wide sheet with 16-pixel cells has 4
        // columns, so frame 5 is at (16, 16).
        if (sprite.frameRects.length <= 2) {
          w = sprite.frameRects[0];
          h = sprite.frameRects[1];
          if (!sprite.cached) {
            int cols = sprite.frames[fileIndex].getWidth() / w;
            sx = spriteIndex % cols * w;
            sy = spriteIndex / cols * h;
          }
          else {
            int rows = sprite.frames[fileIndex].getHeight() / h;
            sx = spriteIndex / rows * w;
            sy = spriteIndex % rows * h;
          }
        }
        else {
          // Otherwise every frame has its own w, h, x, y quadruple at index spriteIndex * 4.
          w = sprite.frameRects[(spriteIndex * 4 + 0)];
          h = sprite.frameRects[(spriteIndex * 4 + 1)];
          sx = sprite.frameRects[(spriteIndex * 4 + 2)];
          sy = sprite.frameRects[(spriteIndex * 4 + 3)];
        }

        // transform takes the MIDP sprite transform values, for example 2 for a mirror, and anchor
        // positions the region at (x, y).
        g.drawRegion(sprite.frames[fileIndex], sx, sy, w, h, transform, x, y, anchor);
      }
    } catch (Exception e) {
    }
  }

  public final void drawSprite(Graphics g, Sprite sprite, int spriteIndex, int x, int y, int anchor, int transform)
  {
    drawSpriteFlip(g, sprite, spriteIndex, 0, x, y, anchor, transform);
  }

  public final void drawSpriteFrame(Graphics g, Sprite sprite, int spriteIndex, int fileIndex, int x, int y, int anchor, int transform)
  {
    drawSpriteFlip(g, sprite, spriteIndex, fileIndex, x, y, anchor, transform);
  }

  /**
   * Reads a 2-byte little-endian prefix, which readPngHeader returns, then whole chunks until an
   * end chunk. It keeps up to five palette chunks in file order plus any tRNS and header chunk, so
   * buildPngImage can copy them straight into a PNG.
   */
  private short readPngChunks(InputStream in)
  {
    char[] type = new char[4];
    short prefix = 0;
    try
    {
      prefix = (short)((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
    }
    catch (Exception e) {
    }
    // All chunk fields are reset first, so a file without a tRNS chunk leaves transparentChunk
    // null and the rebuilt PNG omits it.
    paletteChunks = new byte[5][];
    for (int i = 0; i < 5; i++) {
      paletteChunks[i] = null;
    }
    transparentChunk = null;
    endChunk = null;
    headerChunk = null;
    dataChunk = null;

    int i = 0;
    int done = 0;

    while (done == 0) {
      currentChunk = readPngChunk(in, true);

      type[0] = (char)currentChunk[4];
      type[1] = (char)currentChunk[5];
      type[2] = (char)currentChunk[6];
      type[3] = (char)currentChunk[7];

      String str = new String(type);

      if (str.compareTo("PLTE") == 0) {
        paletteChunks[i] = currentChunk;
        i++;
      }
      if (str.compareTo("tRNS") == 0) {
        transparentChunk = currentChunk;
      }
      if ((str.compareTo("IHDR") == 0) || (str.compareTo("nhdr") == 0)) {
        headerChunk = currentChunk;
      }
      if ((str.compareTo("IEND") == 0) || (str.compareTo("nend") == 0)) {
        endChunk = currentChunk;
        done = 1;
      }
      currentChunk = null;
    }

    return prefix;
  }

  public final void clearPngBuffers() {
    paletteChunks = null;
    transparentChunk = null;
    endChunk = null;
    dataChunk = null;
    headerChunk = null;
  }

  // Chunk lengths are stored little-endian; chunks whose type starts with 'n' carry no CRC.
  private byte[] readPngChunk(InputStream in, boolean readBody) {
    byte[] chunk = null;
    try {
      in.read(chunkHeader);
      // The stored length is little-endian. Each copied chunk gets bytes 0 to 3 reversed into the
      // big-endian order a real PNG needs. Example: stored 0D 00 00 00 reads as 13 and is written
      // as 00 00 00 0D.
      int i = (chunkHeader[0] & 0xFF) + ((chunkHeader[1] & 0xFF) << 8) + ((chunkHeader[2] & 0xFF) << 16) + ((chunkHeader[3] & 0xFF) << 24);

      // 110 is the character 'n'. Such chunks get only length + 8 bytes, with no room for a CRC.
      if (chunkHeader[4] == 110)
      {
        // Without a body only the 8-byte length-and-type header is kept and the data is skipped.
        // readPngChunks and readPngData both ask for bodies.
        if (!readBody) {
          chunk = new byte[8];
          chunk[0] = chunkHeader[3];
          chunk[1] = chunkHeader[2];
          chunk[2] = chunkHeader[1];
          chunk[3] = chunkHeader[0];
          chunk[4] = chunkHeader[4];
          chunk[5] = chunkHeader[5];
          chunk[6] = chunkHeader[6];
          chunk[7] = chunkHeader[7];
          in.skip(i);
        } else {
          chunk = new byte[i + 8];
          chunk[0] = chunkHeader[3];
          chunk[1] = chunkHeader[2];
          chunk[2] = chunkHeader[1];
          chunk[3] = chunkHeader[0];
          chunk[4] = chunkHeader[4];
          chunk[5] = chunkHeader[5];
          chunk[6] = chunkHeader[6];
          chunk[7] = chunkHeader[7];
          if (i != 0) {
            in.read(chunk, 8, i);
          }
        }
      }
      else if (!readBody) {
        // Standard chunks skip their body plus the 4 CRC bytes when no body is wanted.
        chunk = new byte[8];
        chunk[0] = chunkHeader[3];
        chunk[1] = chunkHeader[2];
        chunk[2] = chunkHeader[1];
        chunk[3] = chunkHeader[0];
        chunk[4] = chunkHeader[4];
        chunk[5] = chunkHeader[5];
        chunk[6] = chunkHeader[6];
        chunk[7] = chunkHeader[7];
        in.skip(i + 4);
      } else {
        // With a body, a standard chunk is stored whole: 8 header bytes, i body bytes and a 4-byte
        // CRC, read together.
        chunk = new byte[i + 12];
        chunk[0] = chunkHeader[3];
        chunk[1] = chunkHeader[2];
        chunk[2] = chunkHeader[1];
        chunk[3] = chunkHeader[0];
        chunk[4] = chunkHeader[4];
        chunk[5] = chunkHeader[5];
        chunk[6] = chunkHeader[6];
        chunk[7] = chunkHeader[7];
        in.read(chunk, 8, i + 4);
      }

    }
    catch (Exception e)
    {
    }

    return chunk;
  }
  public final void readPngStream(InputStream in) {
    readPngData(in, true);
  }

  byte[] pngBuffer;

  /**
   * Both helpers return the next write offset, which lets buildPngImage chain the copies.
   */
  private int appendBytes(byte[] target, byte[] chunk, int offset) {
    return copyBytes(target, chunk, offset);
  }

  private static int copyBytes(byte[] target, byte[] source, int offset) {
    System.arraycopy(source, 0, target, offset, source.length);
    return offset + source.length;
  }

  byte[][] paletteChunks = null;
  byte[] endChunk = null;
  byte[] transparentChunk = null;

  /**
   * Assembles a real PNG in memory: signature, header, palette paletteIndex, optional tRNS, data,
   * end.
   * Changing the palette index recolours the same pixels. paletteChunks and endChunk must already
   * be filled by readPngHeader.
   */
  private Image buildPngImage(byte[] header, byte[] data, int paletteIndex)
  {
    Image image = null;

    int transparentLength = 0;
    if (transparentChunk != null) {
      transparentLength = transparentChunk.length;
    }
    // The buffer is sized to the exact sum of the parts, so the final offset equals its length.
    pngBuffer = new byte[pngSignature.length + header.length + paletteChunks[paletteIndex].length + transparentLength + data.length + endChunk.length];

    int length = 0;

    length = copyBytes(pngBuffer, pngSignature, length);
    length = appendBytes(pngBuffer, header, length);
    length = appendBytes(pngBuffer, paletteChunks[paletteIndex], length);
    if (transparentChunk != null) {
      length = appendBytes(pngBuffer, transparentChunk, length);
    }
    length = appendBytes(pngBuffer, data, length);
    length = appendBytes(pngBuffer, endChunk, length);

    try
    {
      image = Image.createImage(pngBuffer, 0, length);
    }
    catch (Exception e) {
    }
    // The assembled bytes are dropped once the Image is decoded.
    pngBuffer = null;

    return image;
  }
  public final Image createPngImage(byte[] header, byte[] data, int paletteIndex) {
    return buildPngImage(header, data, paletteIndex);
  }

  /**
   * Reads chunks until the first data chunk, either IDAT or the nda6, nda4 or nda3 types. It keeps
   * that chunk and any header it passes and discards the rest, so a frame's pixels must sit in a
   * single chunk.
   */
  private void readPngData(InputStream in, boolean readBody) {
    char[] type = new char[4];
    boolean found = false;

    while (!found) {
      currentChunk = readPngChunk(in, readBody);

      type[0] = (char)currentChunk[4];
      type[1] = (char)currentChunk[5];
      type[2] = (char)currentChunk[6];
      type[3] = (char)currentChunk[7];

      String str = new String(type);

      if ((str.compareTo("IHDR") == 0) || (str.compareTo("nhdr") == 0)) {
        headerChunk = currentChunk;
      }
      if ((str.compareTo("IDAT") == 0) || (str.compareTo("nda6") == 0) || (str.compareTo("nda4") == 0) || (str.compareTo("nda3") == 0))
      {
        dataChunk = currentChunk;
        found = true;
      }
    }
    currentChunk = null;
  }
  /**
   * Returns the file's 2-byte prefix; drawSpriteFlip ignores it.
   */
  public final short readPngHeader(InputStream in) {
    return readPngChunks(in);
  }

  /**
   * Working slot for the chunk being examined, cleared after each loop.
   */
  byte[] currentChunk = null;
  public byte[] headerChunk = null;

  public byte[] dataChunk = null;

  /**
   * Reused for each chunk's 4 length bytes and 4 type bytes.
   */
  byte[] chunkHeader = new byte[8];

  /**
   * One short per cell. Bits 0 to 4 hold the tile type, bits 5 to 7 flags that floodFillTile
   * collects, and bits 8 to 14 the saved-background cell. Bit 15 is set on cells within two of any
   * tile other than types 23 to 25.
   */
  public static short[] tileGrid;

  /**
   * checkTileCollision fills these with the low-five-bit types of the cells around the player.
   * handleStageKeys reads tileCenter and tileBelow to decide climbing.
   */
  public static short tileCenter;

  public static short tileBelow;

  public static short tileAbove;

  public static short tileLeft;

  public static short tileBelowLeft;

  public static short tileAboveLeft;

  public static short tileRight;

  public static short tileBelowRight;

  public static short tileAboveRight;

  /**
   * Raw tile bytes of the current level, copied from levelData by loadLevelTiles.
   */
  public static byte[] levelTiles;

  /**
   * Prepended to every image that buildPngImage assembles.
   */
  byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

  /**
   * Single saved cell used on level 6 for tiles in rows 0 to 10, instead of a numbered cell in
   * blockImages.
   */
  public static Image blankTile;

  public static Image[] blockImages;

  /**
   * Next free cell in blockImages while a level is built. Its value goes into bits 8 to 14 of the
   * tile's grid entry.
   */
  public static short blockCounter;

  public static short[] blockData;

  /**
   * Accumulates, by OR, the bit 5 to 7 flags of every cell floodFillTile visits.
   */
  public static byte revealedBits;

  /**
   * A null stream, as loadSprites can pass, throws inside the try and is ignored.
   */
  public static void closeStream(InputStream in) { try { in.close(); } catch (Exception e)
    {
    }
  }

  private void loadLevelTiles()
  {
    // Copies the 638-byte block for the current level.
    for (int i = 0; i < 638; i++) {
      levelTiles[i] = levelData[(levelIndex * 29 * 22 + i)];
    }

    for (int i = 0; i < 22; i++) {
      for (int k = 0; k < 29; k++) {
        tileGrid[(i * 29 + k)] = 0;
      }
    }
    // Tiles are placed row by row, left to right, which fixes the order in which breakable tiles
    // receive blockImages cells.
    for (int i = 0; i < 22; i++) {
      for (int k = 0; k < 29; k++) {
        byte b;
        if ((b = levelTiles[(i * 29 + k)]) != 0) {
          placeTile(k, i, b);
        }
      }
    }
  }

  /**
   * Draws one tile into the back buffer and records it in tileGrid.
   */
  private void placeTile(int x, int y, byte tile)
  {
    byte type = (byte)(tile & 0x1F);
    // The low byte of the tile value is kept as is, so the type and the bit 5 to 7 flags both
    // reach tileGrid.
    short cell = (short)(tile & 0xFF);

    int px = x * tileSize[0];
    int py = y * tileSize[1];

    // Types below 10 get the background under them saved, so drawBlocks can restore it after a
    // break.
    if ((tile & 0x1F) < 10) {
      if ((levelIndex == 6) && (y < 11)) {
        blankTile.getGraphics().drawRegion(backBuffer, px, py, blockFrameSize[0], blockFrameSize[1], 0, 0, 0, 20);
      }
      else
      {
        // Cell n sits in strip n / 11 at x offset (n % 11) times the tile width. Example: cell 13
        // is strip 1, third cell.
        blockImages[(blockCounter / blocksPerRow)].getGraphics().drawRegion(backBuffer, px, py, blockFrameSize[0], blockFrameSize[1], 0, blockCounter % blocksPerRow * blockFrameSize[0], 0, 20);

        // The cell number goes into bits 8 to 14 so floodFillTile can hand it to drawBlocks.
        cell = (short)(cell | blockCounter << 8);
        blockCounter = (short)(blockCounter + 1);
      }
    }

    // The tile is drawn after the background copy, so the saved cell holds the background without
    // the tile. Frame type - 1 is used, so type 1 is frame 0.
    drawSpriteFrame(backGraphics, blockSprite, type - 1, animOffsets[(levelIndex % 4)], px, py, 20, 0);

    tileGrid[(y * 29 + x)] = cell;

    // Types 23 to 25 do not mark their neighbourhood. Every other tile sets bit 15 on the 5x5
    // block around it, clipped to the grid.
    if ((tile != 23) && (tile != 24) && (tile != 25))
    {
      for (int i = y - 2; i <= y + 2; i++) {
        if ((i >= 0) && (i < 22))
        {
          for (int m = x - 2; m <= x + 2; m++) {
            if ((m >= 0) && (m < 29))
            {
              tileGrid[(i * 29 + m)] = (short)(tileGrid[(i * 29 + m)] | 0x8000);
            }
          }
        }
      }
    }
  }

  /**
   * Plays each active break slot. Each frame it restores the saved background over the tile. While
   * the countdown exceeds 1 it draws break frame 10 - (count - 2) and lowers the count on even
   * frames. At 1 the slot is freed. From floodFillTile's start of 3 that shows frame 9, then frame
   * 10, then the bare background.
   */
  private void drawBlocks()
  {
    for (int i = 0; i < blockCount; i++) {
      if (blockData[(i * 4)] != 0) {
        int px = blockData[(i * 4 + 2)] * tileSize[0];
        int py = blockData[(i * 4 + 3)] * tileSize[1];
        short slot = blockData[(i * 4 + 1)];
        // On level 6 the top 11 rows restore from blankTile, matching where placeTile saved them.
        if ((levelIndex == 6) && (blockData[(i * 4 + 3)] < 11))
          backGraphics.drawRegion(blankTile, 0, 0, tileSize[0], tileSize[1], 0, px, py, 20);
        else {
          backGraphics.drawRegion(blockImages[(slot / blocksPerRow)], slot % blocksPerRow * blockFrameSize[0], 0, tileSize[0], tileSize[1], 0, px, py, 20);
        }
        if (blockData[(i * 4)] != 1) {
          drawSpriteFrame(backGraphics, blockSprite, 10 - (blockData[(i * 4)] - 2), animOffsets[(levelIndex % 4)], px, py, 20, 0);
          if (frameCounter % 2 == 0)
            blockData[(i * 4)]--;
        }
        else {
          blockData[(i * 4)] = 0;
        }
      }
    }
  }

  /**
   * Breaks the tile at (x, y) and every tile chained to it. Types 1-4 chain
   * horizontally: 1 goes right, 4 goes left, 2 and 3 go both ways. Types 5-8 chain vertically in
   * the same pattern. The cell is zeroed before recursing, so the chain cannot loop. Flags in bits
   * 5-7 are ORed into revealedBits.
   */
  public final void floodFillTile(int x, int y)
  {
    short cell;
    // Flags are collected before the empty check, and an empty cell contributes nothing.
    revealedBits |= (byte)((cell = tileGrid[(y * 29 + x)]) >> 5 & 0x7);

    if (cell == 0) {
      return;
    }

    // The first slot with a zero countdown gets the break animation, starting at 3. If all 66
    // slots are busy, the tile still clears without an animation.
    int slot = 0;

    while (slot < blockCount) {
      if (blockData[(slot * 4 + 0)] != 0)
        slot++;
      else {
        blockData[(slot * 4 + 0)] = 3;
        blockData[(slot * 4 + 1)] = (short)(cell >> 8 & 0x7F);
        blockData[(slot * 4 + 2)] = (short)x;
        blockData[(slot * 4 + 3)] = (short)y;
        break;
      }

    }

    tileGrid[(y * 29 + x)] = 0;

    if ((cell & 0x1F) == 1) {
      floodFillTile(x + 1, y);
    } else if ((cell & 0x1F) == 4) {
      floodFillTile(x - 1, y);
    } else if (((cell & 0x1F) == 2) || ((cell & 0x1F) == 3)) {
      floodFillTile(x + 1, y);
      floodFillTile(x - 1, y);
    }

    if ((cell & 0x1F) == 5) {
      floodFillTile(x, y + 1);
    } else if ((cell & 0x1F) == 8) {
      floodFillTile(x, y - 1);
    } else if (((cell & 0x1F) == 6) || ((cell & 0x1F) == 7)) {
      floodFillTile(x, y + 1);
      floodFillTile(x, y - 1);
    }
  }

  /**
   * Player substate during play: 5 climbs up, 6 climbs down, 7 walks, 8 stands, 9 shoots, 10 is
   * hit, 11 has cleared the level and 12 ran out of time.
   */
  public static byte playState;

  /**
   * Written only by changeState.
   */
  public static byte gameState;

  /**
   * Screen shown inside menu state 1: 0 scores, 1 carousel, 2 help and 5 level select.
   */
  private byte screenMode;

  private byte menuPage;

  private byte menuIndex;

  private byte menuId;

  private String menuText;

  /**
   * Left x of the carousel text. drawMenu recomputes it from menuTextWidths on each frame without
   * a pending soft key.
   */
  private short menuTextX;

  private byte[] menuTextWidths;

  public static byte extraLifeAvailable;
  /**
   * Ticks since the last state change. Screens draw their static parts when it is 0 or 1 and their
   * moving parts after that.
   */
  public static int frameCounter;
  /**
   * 0 while running and 255 while the pause dialog is open.
   */
  public static int pauseState;
  /**
   * Selected dialog row, 0 or 1, which is also the highlight's offset in 18-pixel rows.
   */
  public static byte dialogOffset;
  /**
   * Remaining loadSprites batches, from 5 down to 0.
   */
  private byte loadStep;
  /**
   * When 1, drawGame repaints borders and the HUD panel and then clears it.
   */
  public static byte redrawFlag;
  public static byte ballCount;
  public static Graphics drawGraphics;
  private Graphics backGraphics;
  public static byte stunTimer;
  public static byte slowTimer;
  public static byte animIndex;
  public static byte bonusTimer;
  public static byte playerDazedTimer;
  /**
   * Set to 2 when the canvas is hidden. While nonzero, each screen redraws its static parts, and
   * paint counts it down.
   */
  private int hideFrames;
  public static byte fadeCounter;
  public static byte bonusAvailable;
  public static byte shieldFrame;
  public static byte bubbleWave;
  public static byte formationSize;
  public static byte lifeIconPhase;
  public static byte enemySpawnTimer;
  public static byte immunityTimer;
  /**
   * Last soft or select key, kept until a screen handler consumes it. drawMenu shows it as a
   * highlight and leaves the strip unredrawn while it is set.
   */
  private int lastKeyCode;
  public static byte cheatEnabled;
  /**
   * Play timer in ticks; displayed units are this value divided by 10.
   */
  public static int levelTimeLimit;
  private int scoreMultiplier;
  public static short blockCount;
  public static byte blocksPerRow;

  /**
   * Current command normalised to KEY_NUM2, 4, 5, 6 or 8. Directions stay set while held, until
   * keyReleased clears them, so walking continues each tick.
   */
  private int pendingKey;

  /**
   * Index into fadeColors for the time-out and cleared banners, counted down from the last entry.
   */
  public static byte fadeIndex;

  private Image backBuffer;

  public static Image markerImage;

  public static Bubble[] items;

  public static byte playerFacing;
  public static byte playerState;
  public static short playerFrame;
  /**
   * Player centre in 16.16 fixed point; every tile or pixel use shifts right by 16.
   */
  public static int playerX;
  public static int playerY;
  public static int pendingPlayerY;
  /**
   * Last drawn hundreds, tens and ones of the timer. 127 forces a redraw.
   */
  public static byte timerDigitA;
  public static byte timerDigitB;
  public static byte timerDigitC;

  public static byte livesCount;
  /**
   * Lives count last drawn; 127 forces a redraw.
   */
  public static byte lifeDrawn;

  /**
   * 127 means the shot-mode icon has been drawn. Any other value makes drawHudNumbers draw it.
   */
  public static byte lifeIconSet;

  public static int score;

  /**
   * Score last drawn; -1 forces a redraw.
   */
  public static int lastScoreDrawn;

  public static int levelIndex;

  public static byte shotMode;

  public static byte playerAnimStep;

  public static byte playerAnimLength;

  public static byte playerAnimId;

  public static byte playerAnimLoop;

  public static Sprite overlaySprite;

  public static Sprite backgroundSprite;

  public static Sprite blockSprite;
  public static Sprite borderSprite;
  public static Sprite iconSprite;
  public static Sprite titleTileSprite;
  public static Sprite playerSprite;
  public static Sprite digitSprite;
  public static Sprite transitionSprite;
  public static Sprite panelSprite;
  public static Sprite titleOverlaySprite;
  public static Sprite shieldSprite;
  public static Sprite shotSprite;
  public static Sprite enemySprite;
  public static Sprite fontSprite;
  public static Sprite cloudSprite;
  public static Sprite darkFontSprite;
  /**
   * Frames left for the floating bonus value at scoreX and scoreY. drawGame draws it at scoreY -
   * (8 - timer), so from 8 down to 1 it rises by 7 pixels.
   */
  public static short scoreFlashTimer;
  public static short scoreX;
  public static short scoreY;
  private Font smallFont;
  private Font boldFont;
  /**
   * Glyph set for drawText: 3 selects fontSprite, and any other value selects darkFontSprite.
   */
  private static int fontSet;
  public static Hook[] shots;
  public static byte shotCount;

  public static Monster[] enemies;

  public static Random random;

  public static byte[] levelData;

  public static int screenWidth;
  public static int screenHeight;

  public static GameCanvas instance;

  public static String levelStartMusic;
  public static String bonusMusic;
  public static String deathMusic;
  public static String gameOverMusic;
  public static String titleMusic;
  public static String menuMusic;

  private Thread thread;

  /**
   * Uses the first inactive bubble. When all six are active the item is not spawned.
   */
  public static void spawnItem(byte kind, int x, int y)
  {
    for (int i = 0; i < itemCount; i++)
      if (!items[i].active) {
        items[i].launch(x, y, kind);
        return;
      }
  }

  /**
   * Gates firing. The shot limit depends on shotMode: 2 has no limit, 0 and 3 allow one shot on
   * screen, 1 allows two. If a shot is allowed, a free hook slot is reset.
   */
  private static boolean insertNewShot()
  {
    // Hooks already on screen are counted first, since the limit depends on that count.
    short activeShots = 0;

    for (int j = 0; j < shotCount; j++) {
      if (shots[j].active)
        activeShots = (short)(activeShots + 1);
    }
    if ((shotMode == 2) || ((shotMode == 3) && (activeShots == 0)) || ((shotMode == 0) && (activeShots == 0)) || ((shotMode == 1) && (activeShots < 2))) {
      for (int i = 0; i < shotCount; i++) {
        if (!shots[i].active) {
          shots[i].reset();
          return true;
        }
      }
      // Even without a limit, a shot fails when all eight hooks are active.
      return false;
    }

    return false;
  }

  /**
   * The name is compared by reference with currentMusicName, so only the same String object counts
   * as the current track. A new name reloads and starts it. The same name restarts it unless it is
   * already playing.
   */
  private static void playMusic(String name) { try { if (currentMusicName != name) {
        loadMusic(name);
        music.start();
      } else {
        if (music.getState() == Player.STARTED) {
          return;
        }
        if (music.getState() == Player.STARTED) {
          music.stop();
        }

        music.start();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Plays nothing while sound is off or the game is paused.
   */
  public static void playMusicFor(String name) {
    if ((MainClass.instance.soundOn == 1) && (pauseState == 0)) {
      playMusic(name);
    }
  }

  /**
   * Replaces the player: the old one is stopped and closed, then the MIDI resource is realised and
   * prefetched so a later start begins quickly. It does not start playback.
   */
  private static void loadMusic(String name) {
    stopMusic();
    try {
      currentMusicName = name;
      music = Manager.createPlayer(new Object().getClass().getResourceAsStream(name), "audio/midi");
      music.realize();
      music.prefetch();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Walks the Player down its lifecycle. Each check re-reads the state, so a started player is
   * stopped, deallocated and closed in one call. Clearing currentMusicName makes the next
   * playMusic reload.
   */
  private static void stopMusic() {
    if (music != null)
      try {
        if (music.getState() == Player.STARTED) {
          music.stop();
        }
        if (music.getState() == Player.PREFETCHED) {
          music.deallocate();
        }
        if (music.getState() == Player.REALIZED) {
          music.close();
        }
        currentMusicName = null;
      }
      catch (Exception e)
      {
        currentMusicName = null;
      } 
  }

  /**
   * Called once. After the first frame, run reschedules itself with callSerially, so later frames
   * run on the display's event thread, not on this thread.
   */
  public final synchronized void startThread()
  {
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Hiding pauses every state except menu and loading. hideFrames 2 makes the next two paints
   * redraw full screens that the system may have overwritten.
   */
  protected final void hideNotify() {
    if ((gameState != 1) && (gameState != 2)) {
      pauseState = 255;
      dialogOffset = 0;
    }
    hideFrames = 2;
  }

  /**
   * Only the title clears the pause on return, so its timer keeps running.
   */
  protected final void showNotify() {
    if ((gameState == 7) && (pauseState != 0))
      pauseState = 0;
  }

  /**
   * Clamps the player inside the play area with a 14-pixel margin and returns true when it
   * clamped. 917504 is 14 << 16.
   */
  private static boolean clampPlayerX()
  {
    // Used both for normal movement and by the hit sequence, which treats a true result as hitting
    // the wall.
    boolean clamped = false;
    if ((playerX >> 16) - 14 < 0) {
      playerX = 917504;
      clamped = true;
    }
    else if ((playerX >> 16) + 14 > playArea[0]) {
      playerX = playArea[0] - 14 << 16;

      clamped = true;
    }

    return clamped;
  }

  /**
   * Snaps x to the centre of the player's current column. Tiles 23 and 26 then move one column
   * right and 25 and 28 one column left. With 8-pixel tiles, x 21 becomes 20, or 28 on tile 23.
   */
  private static void alignPlayerToTile(short tile)
  {
    playerX = ((playerX >> 16) / tileSize[0] * tileSize[0] + (tileSize[0] >> 1) << 16);
    if ((tile == 23) || (tile == 26)) {
      playerX += (tileSize[0] << 16);
    }
    else if ((tile == 25) || (tile == 28)) {
      playerX -= (tileSize[0] << 16);
    }
  }

  /**
   * Balls freeze while stunTimer runs or while the player is hit, cleared or timed out. They still
   * update coefficients and animate every tick.
   */
  private static void updateBalls()
  {
    for (int i = 0; i < ballCount; i++) {
      if ((stunTimer == 0) && (playState != 10) && (playState != 12) && (playState != 11))
      {
        // Two move-and-collide steps per tick normally and one while slowTimer runs, which halves
        // ball speed. Tiles are tested after each step.
        int j = 1;
        if (slowTimer == 0) {
          j++;
        }
        for (int k = 0; k < j; k++) {
          balls[i].move();
          balls[i].collideWithTiles();
        }

        // Walls are checked once per tick, after all steps.
        balls[i].bounceWalls();
      }

      balls[i].updateCoefficients();
      balls[i].animate();
    }
  }

  /**
   * Sets the player animation and restarts it at step 0.
   */
  private static void setAnimState(byte anim) {
    playerAnimId = anim;

    // 127 picks the animation for the current playState: 8 gives 0, 7 gives 1, 5 gives 2, 6 gives
    // 3, 9 gives 4, 10 gives 5 and 11 gives 6. Explicit ids 7 and 8 are one-shot moves.
    if (anim == 127) {
      if (playState == 8) {
        playerAnimId = 0;
      } else if (playState == 7) {
        playerAnimId = 1;
      } else if (playState == 5) {
        playerAnimId = 2;
      } else if (playState == 6) {
        playerAnimId = 3;
      } else if (playState == 9) {
        playerAnimId = 4;
      } else if (playState == 10) {
        playerAnimId = 5;
      } else if (playState == 11) {
        playerAnimId = 6;
      }
    }
    // animInfo holds two bytes per animation: frame count and end behaviour.
    playerAnimLength = animInfo[(playerAnimId * 2 + 0)];
    playerAnimLoop = animInfo[(playerAnimId * 2 + 1)];
    playerAnimStep = 0;

    playerFrame = (short)animFrames[playerAnimId][playerAnimStep];
  }

  /**
   * Most animations step every second tick, but climbing (2 and 3) steps every tick. On the last
   * frame, animations 7 and up (one-shots) apply any pendingPlayerY and then return to the
   * state's own animation.
   */
  private void advanceAnimation()
  {
    // Time-out freezes the player on its current frame.
    if (playState == 12) {
      return;
    }

    playerFrame = (short)animFrames[playerAnimId][playerAnimStep];

    if ((frameCounter % 2 != 0) && (playerAnimId != 2) && (playerAnimId != 3)) {
      return;
    }
    playerAnimStep = (byte)(playerAnimStep + 1);
    if (playerAnimStep != playerAnimLength) {
      return;
    }

    if (playerAnimId >= 7)
    {
      if (pendingPlayerY != 0) {
        playerY = pendingPlayerY;
        pendingPlayerY = 0;
        checkTileCollision();
      }
      setAnimState((byte)127);
    }
    else if (playerAnimLoop == 1) {
      // An end value of 1 holds the last frame; any other value restarts at step 0.
      playerAnimStep = (byte)(playerAnimLength - 1);

      // When the shot animation (4) ends, pendingKey is restored from the held-direction flags, so
      // the player resumes moving the way it was going.
      if (playerAnimId == 4) {
        pendingKey = 0;

        if (keyUp != 0) {
          pendingKey = KEY_NUM2;
          return;
        }

        if (keyDown != 0) {
          pendingKey = KEY_NUM8;
          return;
        }
        if (keyLeft != 0) {
          pendingKey = KEY_NUM4;
          return;
        }
        if (keyRight != 0)
          pendingKey = KEY_NUM6;
      }
    }
    else
    {
      playerAnimStep = 0;
    }
  }

  /**
   * Stops while the level is already ending. Reaching zero switches to time-out, starts the banner
   * fade from the last table entry and removes the hooks.
   */
  private void decrementTimer() {
    if ((playState == 10) || (playState == 12) || (playState == 11))
      return;
    levelTimeLimit -= 1;
    if (levelTimeLimit == 0)
    {
      playState = 12;
      fadeIndex = (byte)(fadeColors.length - 1);
      clearShots();
    }
  }

  /**
   * Tests the player's hitbox, centred on playerX and playerY, against a rectangle. Bit 0 is set
   * when the x ranges overlap and bit 1 when the y ranges overlap, so 3 means the two touch. The
   * result is 0 while the player is hit.
   */
  public static byte getOverlapFlags(int x, int y, int w, int h)
  {
    byte b = 0;

    if (playState != 10)
    {
      int i = (playerX >> 16) - (playerHitbox[0] >> 1);
      int j = (playerY >> 16) - (playerHitbox[1] >> 1);

      if (i > x) {
        if (i < x + w)
          b = 1;
      }
      else if (x < i + playerHitbox[0]) {
        b = 1;
      }

      if (j > y) {
        if (j < y + h)
          b = (byte)(b | 0x2);
      }
      else if (y < j + playerHitbox[1]) {
        b = (byte)(b | 0x2);
      }
    }
    return b;
  }

  /**
   * Advances the player for the current playState: the end-of-life and level-clear sequences, or
   * normal movement and collision.
   */
  private void updateGame() {
    // Time-out counts animIndex down every second tick, 16 to 0 in 32 ticks from a fresh start. It
    // then costs a life and restarts the level (state 4) or ends the game (state 6).
    if (playState == 12) {
      if (animIndex != 0) {
        if (frameCounter % 2 == 0) {
          animIndex = (byte)(animIndex - 1);
        }

      }
      else
      {
        livesCount = (byte)(livesCount - 1);

        if (livesCount != 0) {
          pendingState = 4;
          return;
        }
        pendingState = 6;
        return;
      }
    } else if (playState == 10) {
      // After the freeze the player is knocked away opposite its facing at about 10.7 pixels right
      // and 4.3 up per tick, until clampPlayerX reports a wall.
      if (animIndex == 0) {
        int dx = 700000;

        int dy = -280000;
        // After the wall, the bounce moves about 3.4 pixels per tick. Vertical speed starts at
        // -360000 and grows by 40000 per tick, so the player rises until the tenth tick and then
        // falls. After 40 ticks a life is lost.
        if (fadeCounter > 0) {
          dx = 220000;

          dy = -400000 + fadeCounter * 40000;

          fadeCounter = (byte)(fadeCounter + 1);
          if (fadeCounter > 40)
          {
            livesCount = (byte)(livesCount - 1);
            if (livesCount == 0)
              pendingState = 6;
            else {
              pendingState = 4;
            }
          }
        }

        if (playerFacing == 2) {
          dx = -dx;
        }

        playerX += dx;
        playerY += dy;

        // The first wall contact reverses facing and starts the bounce phase.
        if ((fadeCounter == 0) && (clampPlayerX())) {
          if (playerFacing == 2)
            playerFacing = 1;
          else {
            playerFacing = 2;
          }
          fadeCounter = 1;
        }
      } else {
        // The first part of a hit is a freeze counted down in animIndex. At 0 the hit animation
        // and death music start.
        animIndex = (byte)(animIndex - 1);

        if (animIndex == 0) {
          setAnimState((byte)127);

          playMusicFor(deathMusic);
        }
      }
    } else if (playState == 11)
    {
      if (bonusTimer != 0) {
        bonusTimer = (byte)(bonusTimer - 1);

        // bonusTimer starts at 30, so about 29 ticks after the clear the next level is chosen.
        // Leaving the last level opens the ending. Any other level goes to the map, which reuses
        // the unchanged timer and multiplier to show the same bonus.
        if (bonusTimer == 1) {
          levelIndex += 1;
          if (levelIndex == maxPhases)
          {
            pendingState = 8;
          } else {
            // Remaining displayed units times the multiplier. Example: 45 units at multiplier 110
            // adds 4950.
            score += levelTimeLimit / 10 * scoreMultiplier;

            pendingState = 3;

            // Reaching a new level raises maxLevel, unlocking it in level select.
            if (levelIndex > MainClass.instance.maxLevel) {
              MainClass.instance.maxLevel = levelIndex;
              MainClass.instance.saveScores((byte)0);
            }
          }
        }
      }
    }
    else {
      // playerState 2 means nothing underfoot, so a standing player falls 400000 per tick, about
      // 6.1 pixels.
      if ((playState == 8) && (playerState == 2))
        playerY += 400000;
      // Walking moves about 4.9 pixels per tick; in the air it moves half that and also falls.
      if (playState == 7) {
        int dx = 320000;
        if (playerState == 2) {
          dx >>= 1;
          playerY += 400000;
        }

        if (playerFacing == 2)
          playerX += dx;
        else if (playerFacing == 1)
          playerX -= dx;
      }
      else if (playState == 5) {
        // tileSize << 15 is half a tile in 16.16, so climbing covers a tile every two ticks.
        // Climbing down pauses during the one-shot step animations.
        playerY -= (tileSize[1] << 15);
      } else if ((playState == 6) && (playerAnimId < 7)) {
        playerY += (tileSize[1] << 15);
      }

      // Collision runs after every move and may snap, push or re-state the player. The clamp runs
      // last so walls always win.
      checkTileCollision();

      clampPlayerX();
    }
  }

  /**
   * One play tick. The level-clear check comes first, so a level can end on the same tick its last
   * ball pops. Ball contact is tested before updateBalls, against the positions drawn last frame.
   * Input is applied last and takes effect on the next tick.
   */
  private void updateGameplay() {
    if (gameState == 4) {
      checkLevelComplete();
      if (stunTimer != 0) {
        stunTimer -= 1;
      }
      if (slowTimer != 0) {
        slowTimer -= 1;
      }
      if (immunityTimer != 0) {
        immunityTimer -= 1;
      }
      if (enemySpawnTimer != 0) {
        enemySpawnTimer -= 1;
      }
      if (playerDazedTimer != 0) {
        playerDazedTimer -= 1;
      }
      if (scoreFlashTimer != 0) {
        scoreFlashTimer = (short)(scoreFlashTimer - 1);
      }
      decrementTimer();
      checkEnemyCollision();
      updateTimedEffects();
      updateBalls();
      updateShots();
      updateItems();
      updateEnemies();
      advanceAnimation();
      spawnEnemies();
      trySpawnBonus();
      updateGame();
      handleStageKeys();
    }
  }

  private static void updateShots() {
    for (int i = 0; i < shotCount; i++)
      shots[i].update();
  }

  private static void updateItems() {
    if ((playState == 10) || (playState == 12) || (playState == 11))
      return;
    for (int i = 0; i < itemCount; i++)
      items[i].update();
  }

  private static void updateEnemies()
  {
    if ((playState == 10) || (playState == 12) || (playState == 11))
      return;
    for (int i = 0; i < enemyCount; i++)
      enemies[i].update();
  }

  private static void spawnEnemies()
  {
    // With enemySpawnTimer at 0, a roll of 30 or less skips the tick. randomInt(100) gives 0 to
    // 99, so about 69 ticks in 100 pass.
    if ((enemySpawnTimer != 0) || (randomInt(100) <= 30))
      return;
    // No spawns while the level is ending, nor during the first 40 displayed time units.
    if ((playState == 10) || (playState == 12) || (playState == 11) || (levelTimes[levelIndex] - levelTimeLimit / 10 <= 40))
      return;

    byte kind = (byte)randomInt(100);
    int chance = 0;
    int chosen = 0;
    // enemyChances holds three percentages per level, summed cumulatively. Example: 20, 10 and 0
    // with a roll of 25 selects kind 1. A roll at or above the sum spawns nothing.
    for (int k = 0; k < 3; k++) {
      chance += enemyChances[(levelIndex * 3 + k)];
      if (kind < chance) {
        kind = (byte)k;
        chosen = 1;
        break;
      }
    }
    if (chosen == 0) {
      return;
    }

    byte aliveCount = 0;
    byte freeSlot = 127;
    for (int k = 0; k < enemyCount; k++) {
      if (enemies[k].alive)
        aliveCount = (byte)(aliveCount + 1);
      else if (freeSlot == 127) {
        freeSlot = (byte)k;
      }
    }
    if (freeSlot == 127) {
      return;
    }

    // The 100-tick cooldown starts once a free slot exists, even if the kind's cap then prevents
    // the spawn.
    enemySpawnTimer = 100;
    // Kind 0 is capped at three alive. It starts at the level's x on the floor, or at y 16 when
    // the level's second value is 0, and half the time is mirrored to the other side facing
    // direction 1.
    if ((kind == 0) && (aliveCount < 3)) {
      int dir = 2;
      int x = enemySpawnInfo[(levelIndex << 1)];
      int y = playArea[1] - (enemyFrameSizes[1] >> 1);
      if (enemySpawnInfo[((levelIndex << 1) + 1)] == 0) {
        y = 16;
      }
      if (randomInt(100) < 50) {
        dir = 1;
        x = playArea[0] - x;
      }
      enemies[freeSlot].spawn(x, y, (byte)0, (byte)dir, (byte)0);
      return;
    }
    if ((kind == 1) && (aliveCount < 2)) {
      // randomInt(65) divides by 101 / 66 = 1, so raw values 0 to 99 clamp to 65. About a third of
      // spawns get the largest value: x 150, y 81.
      enemies[freeSlot].spawn(randomInt(65) * 2 + 20, randomInt(65) + 16, (byte)1, (byte)2, (byte)0);
      return;
    }
    // Kind 2 spawns only when no enemy is alive. It fills slots 0 to 3 as a formation staggered
    // off the left edge, each offset by four steps of its speed.
    if ((kind == 2) && (aliveCount == 0)) {
      int y = 80 + randomInt(40);
      formationSize = 4;
      for (int k = 0; k < formationSize; k++)
        enemies[k].spawn(0 - k * (enemySpeedX[2] * 4), y + k * (enemySpeedY[2] * 4), (byte)2, (byte)2, (byte)(17 + k * 4));
    }
  }

  private void trySpawnBonus()
  {
    // At most one bonus per level, only where levelBonus is 1, only after 10 displayed units have
    // passed, with a roll below 20 per tick.
    if ((randomInt(100) < 20) && (bonusAvailable != 0) && (levelBonus[levelIndex] == 1) && (levelTimes[levelIndex] - levelTimeLimit / 10 > 10))
    {
      // No new bonus while an item of kind above 7 is still active.
      for (int i = 0; i < itemCount; i++) {
        if ((items[i].kind > 7) && (items[i].active))
          return;
      }
      if (!items[(itemCount - 1)].active) {
        // randomInt(13) divides by 101 / 14 = 7, giving 0 to 14 clamped to 13, so the kind is 8 to
        // 21. It appears centred at the top of the play area.
        spawnItem((byte)(8 + randomInt(13)), playArea[0] >> 1, iconFrameSize[1] >> 1);

        bonusAvailable = 0;
      }
    }
  }

  /**
   * Drives a chain split. Wave n splits every alive ball at level n - 1, then moves to the next
   * level. The first wave acts at once and later waves on frames divisible by 6. The chain stops
   * when only level 3 balls remain.
   */
  private static void updateTimedEffects()
  {
    if ((bubbleWave == 0) || (playState == 10) || (playState == 12))
    {
      return;
    }
    if ((bubbleWave != 1) && (frameCounter % 6 != 0)) {
      return;
    }
    // Wave 1 splits level 0, wave 2 level 1, and so on.
    byte level = (byte)(bubbleWave - 1);

    byte remaining = 0;

    for (int j = 0; j < ballCount; j++) {
      if ((balls[j].alive) && (balls[j].level != 3)) {
        remaining = (byte)(remaining + 1);
      }
    }

    if (remaining == 0) {
      bubbleWave = 0;
    } else {
      for (int j = 0; j < ballCount; j++) {
        if ((balls[j].alive) && (balls[j].level == level)) {
          balls[j].split();
        }
      }

      bubbleWave = (byte)(bubbleWave + 1);
    }
  }

  /**
   * Reads the 3x3 tiles around the player's feet, then pushes the player out of walls and chooses
   * falling, on-ladder or standing. Rows row - 1 and row - 2 are read without bounds checks, so the
   * player must stay below row 1.
   */
  private void checkTileCollision()
  {
    // Prints the current playState to standard output on every call.
    System.out.println(playState);

    short tileHighLeft = 0; short tileHighRight = 0;
    short col = (short)((playerX >> 16) / tileSize[0]);
    // Rows come from playerY + 16 - tileHeight. With 8-pixel tiles, y 100 gives row (100 + 8) / 8
    // = 13.
    short row = (short)(((playerY >> 16) + 16 - tileSize[1]) / tileSize[1]);

    // -1 marks "no row below" on the bottom row. The falling test ORs these values, so -1 never
    // reads as empty.
    tileBelow = -1;
    tileBelowLeft = -1;
    tileBelowRight = -1;

    tileAboveLeft = 0;
    tileAboveRight = 0;
    tileLeft = 0;
    tileRight = 0;

    tileCenter = (short)(tileGrid[(row * 29 + col)] & 0x1F);
    tileAbove = (short)(tileGrid[((row - 1) * 29 + col)] & 0x1F);

    // col is never negative here, so at column 0 the left neighbour read falls into the previous
    // row's last cell.
    if (col >= 0) {
      tileLeft = (short)(tileGrid[(row * 29 + col - 1)] & 0x1F);
      tileAboveLeft = (short)(tileGrid[((row - 1) * 29 + col - 1)] & 0x1F);
      tileHighLeft = (short)(tileGrid[((row - 2) * 29 + col - 1)] & 0x1F);
    }

    if (col < 28) {
      tileRight = (short)(tileGrid[(row * 29 + col + 1)] & 0x1F);
      tileAboveRight = (short)(tileGrid[((row - 1) * 29 + col + 1)] & 0x1F);
      tileHighRight = (short)(tileGrid[((row - 2) * 29 + col + 1)] & 0x1F);
    }

    if (row < 21) {
      tileBelow = (short)(tileGrid[((row + 1) * 29 + col)] & 0x1F);
      if (col >= 0) {
        tileBelowLeft = (short)(tileGrid[((row + 1) * 29 + col - 1)] & 0x1F);
      }
      if (col < 28)
        tileBelowRight = (short)(tileGrid[((row + 1) * 29 + col + 1)] & 0x1F);
    }

    // A solid tile, meaning not empty and not types 23 to 25, at the upper left pushes the player
    // right to 16 pixels into column col - 1. The next check pushes left the same way. Neither
    // runs while climbing.
    if ((((tileHighLeft != 0) && (tileHighLeft != 23) && (tileHighLeft != 24) && (tileHighLeft != 25)) || ((tileAboveLeft != 0) && (tileAboveLeft != 23) && (tileAboveLeft != 24) && (tileAboveLeft != 25))) && (playState != 5) && (playState != 6))
    {
      playerX = (col - 1) * tileSize[0] + 16 << 16;
    }

    if ((((tileHighRight != 0) && (tileHighRight != 23) && (tileHighRight != 24) && (tileHighRight != 25)) || ((tileAboveRight != 0) && (tileAboveRight != 23) && (tileAboveRight != 24) && (tileAboveRight != 25))) && (playState != 5) && (playState != 6))
    {
      playerX = (col + 2) * tileSize[0] - 16 << 16;
    }

    // Nothing below means falling, which also ends a climb down.
    if ((tileBelow | tileBelowLeft | tileBelowRight) == 0)
    {
      playerState = 2;

      if (playState == 6) {
        playState = 8;
        setAnimState((byte)127);
      }
      return;
    }
    // Types above 22 can be climbed. A climb down ends when the tile below cannot be climbed. A
    // climb up ends at the top with one-shot animation 8, and the player is lifted a row when it
    // finishes.
    if (tileCenter > 22)
    {
      if ((tileBelow < 23) && (playState == 6)) {
        playState = 8;
        setAnimState((byte)127);
      }

      if ((tileAbove < 23) && (playState == 5) && (playerAnimId != 8))
      {
        pendingPlayerY = row * tileSize[1] - 16 << 16;

        playState = 8;
        setAnimState((byte)8);
      }

      playerState = 1;
    }
    else {
      // A solid tile beside the player with open space above it starts the step-up animation (7).
      // pendingPlayerY is then applied when the animation finishes.
      if (((tileLeft != 0) && (tileAboveLeft == 0) && (playerAnimId != 7)) || ((tileRight != 0) && (tileAboveRight == 0) && (playerAnimId != 7)))
      {
        pendingPlayerY = row * tileSize[1] - 16 << 16;

        setAnimState((byte)7);
        playerState = 0;
        return;
      }

      // Otherwise the player stands on the floor of the row below.
      playerY = ((row + 1) * tileSize[1] - 16 << 16);
      playerState = 0;
    }
  }

  private void checkEnemyCollision() {
    // Gives a 20-frame grace period at each level start.
    if (frameCounter < 20) return;
    if ((playState == 10) || (playState == 12) || (playState == 11)) {
      return;
    }
    // Stun, immunity after a shield hit, or the cheat flag make the player untouchable.
    if ((stunTimer != 0) || (immunityTimer != 0) || (cheatEnabled != 0))
      return;
    for (int i = 0; i < ballCount; i++) {
      if (balls[i].overlapsRect((playerX >> 16) - (playerHitbox[0] >> 1), (playerY >> 16) - (playerHitbox[1] >> 1), playerHitbox[0], playerHitbox[1]))
      {
        // A shield absorbs one hit. It splits the ball, disappears and grants 40 ticks of
        // immunity.
        if (shieldFrame != 0) {
          balls[i].split();
          shieldFrame = 0;
          immunityTimer = 40;
          return;
        }
        // Otherwise the player enters the hit sequence and all hooks are removed.
        playState = 10;

        lifeIconPhase = 0;
        setAnimState((byte)0);

        clearShots();
      }
    }
  }

  /**
   * Directions override each other. Fire (KEY_NUM5) may fall back to a still-held direction when
   * shooting is not allowed.
   */
  private void handleStageKeys()
  {
    // Ignored while the level ends and during the one-shot step animations 7 and 8.
    if ((playState == 10) || (playState == 12) || (playState == 11) || (playerAnimId >= 7))
    {
      return;
    }
    if (pendingKey == KEY_NUM4) {
      if ((playerFacing != 1) || (playState != 7)) {
        playerFacing = 1;
        playState = 7;
        setAnimState((byte)127);
      }
    }
    else if (pendingKey == KEY_NUM6) {
      if ((playerFacing != 2) || (playState != 7)) {
        playerFacing = 2;
        playState = 7;
        setAnimState((byte)127);
      }
    }
    else if ((pendingKey == KEY_NUM2) && (playState != 5) && (playerState == 1))
    {
      // Climbing up needs playerState 1, which means the player stands on a climbable tile. The
      // player is centred on it.
      playState = 5;
      setAnimState((byte)127);

      alignPlayerToTile(tileCenter);
    }
    else if ((pendingKey == KEY_NUM8) && (playState != 6) && (tileBelow >= 23))
    {
      // Standing above a climbable tile, the player steps down one tile now and one more when
      // animation 8 ends, through pendingPlayerY.
      if (playerState != 1)
      {
        playState = 6;
        playerY += (tileSize[1] << 16);

        pendingPlayerY = (playerY + (tileSize[1] << 16));
        setAnimState((byte)8);

        alignPlayerToTile(tileBelow);
      }
      else {
        playState = 6;
        setAnimState((byte)127);

        alignPlayerToTile(tileCenter);
      }
    }
    else
    {
      if (pendingKey == KEY_NUM5) {
        if (playState == 9) return;

        int i = 0;
        // Firing needs no daze and a hook slot, and insertNewShot enforces the shot-mode limit.
        if ((playerDazedTimer == 0) && (insertNewShot())) {
          playState = 9;
          setAnimState((byte)127);
          i = 1;
        }
        // A refused shot drops the fire command and falls back to the held direction, if any.
        if (i == 0) {
          pendingKey = 0;
          if (keyUp != 0) {
            pendingKey = KEY_NUM2;
          } else if (keyDown != 0) {
            pendingKey = KEY_NUM8;
          } else if (keyLeft != 0) {
            pendingKey = KEY_NUM4;
          } else if (keyRight != 0) {
            pendingKey = KEY_NUM6;
          }
        }
        return;
      }
      // No command returns the player to standing.
      if ((pendingKey == 0) && (playState != 8)) {
        playState = 8;
        setAnimState((byte)127);
      }
    }
  }

  /**
   * Draws the screen for gameState. It stores g in drawGraphics so helpers draw onto the same
   * target.
   */
  private synchronized void renderState(Graphics g)
  {
    drawGraphics = g;

    if (gameState == 7) {
      drawTitle(g);
    }
    else if (gameState == 2)
      drawLoading(g);
    else if (gameState == 1) {
      drawCurrentScreen(g);
    }
    else if (gameState == 8) {
      // With the cheat on, the ending and game over screens show a zero score.
      if (cheatEnabled != 0) {
        score = 0;
      }
      drawTransitionFrame((byte)6);
      drawFooter(g);

      if (pauseState != 0) {
        drawPauseMenu(g);
      }
    }
    else if (gameState == 6) {
      if (cheatEnabled != 0) {
        score = 0;
      }
      drawGameOver(g);
    }
    else if (gameState == 3)
    {
      // The map screen is built on frame 0 only. After that, the marker for the current stage
      // blinks using a saved copy in markerImage.
      if (frameCounter < 1) {
        // The screen is drawn into the back buffer shifted by the current group's marker position,
        // so the buffer's origin holds the area under that marker.
        drawScreenOffset(5, mapMarkers[(levelIndex / 4 * 2 + 0)] + 0, mapMarkers[(levelIndex / 4 * 2 + 1)] + 0);

        // That area is copied into markerImage so the blink can restore the background.
        markerImage.getGraphics().drawRegion(backBuffer, 0, 0, panelFrames[12], panelFrames[13], 0, 0, 0, 20);

        drawTransitionFrame((byte)5);

        // Five markers, one per group of four levels. Groups already finished get a second overlay
        // sprite.
        for (int i = 0; i < 5; i++) {
          drawSprite(drawGraphics, panelSprite, 2, mapMarkers[(i * 2 + 0)] + 0, mapMarkers[(i * 2 + 1)] + 0, 20, 0);

          if (i < levelIndex / 4)
            drawSprite(drawGraphics, panelSprite, 3, mapMarkers[(i * 2 + 0)] - 1 + 0, mapMarkers[(i * 2 + 1)] - 1 + 0, 20, 0);
        }
      }
      if (frameCounter < 1) {
        g.setColor(251701484);
        g.setFont(boldFont);

        if (cheatEnabled != 0) {
          score = 0;

          g.drawString(texts[48], screenWidth / 2, 230, 33);
        }
        else if (score != 0) {
          // Shows remaining units times multiplier and their product, then the total score. A
          // score of 0 shows texts[24] instead.
          g.drawString(new StringBuffer().append(texts[23]).append(Integer.toString(levelTimeLimit / 10)).append("x").append(Integer.toString(scoreMultiplier)).append(" : ").append(Integer.toString(levelTimeLimit / 10 * scoreMultiplier)).toString(), screenWidth / 2, 208, 33);

          g.drawString(new StringBuffer().append(texts[13]).append(Integer.toString(score)).toString(), screenWidth / 2, 255, 33);
        }
        else {
          g.drawString(texts[24], screenWidth / 2, 230, 33);
        }
      }

      if (frameCounter >= 2) {
        // The current marker blinks: frames with frameCounter % 8 from 4 to 7 show the saved
        // background, and others show the marker.
        if (frameCounter % 8 > 3) {
          drawGraphics.drawImage(markerImage, mapMarkers[(levelIndex / 4 * 2 + 0)] + 0, mapMarkers[(levelIndex / 4 * 2 + 1)] + 0, 20);
        }
        else
        {
          drawSprite(drawGraphics, panelSprite, 2, mapMarkers[(levelIndex / 4 * 2 + 0)] + 0, mapMarkers[(levelIndex / 4 * 2 + 1)] + 0, 20, 0);
        }

        drawFooter(g);
      }

      if (pauseState != 0)
        drawPauseMenu(g);
    }
    else if (gameState == 4) {
      drawGame(g);
    }
  }

  private void drawTitle(Graphics g)
  {
    // Both the tile pattern and the cloud jitter cycle with frameCounter.
    int phase = frameCounter % 4;

    // Jitter for the title clouds: 0 or 1, switching over a random period of 1-15 frames.
    int period = randomInt(15) + 1;
    // Example: period 5 at frame 7 gives 2 * 2 / 5 = 0, and at frame 9 gives 4 * 2 / 5 = 1.
    int jitter = frameCounter % period * 2 / period;

    int row = 0;

    for (int s = 0; s < 320; s += 32) {
      short tile;
      // A 32-pixel tile grid in four frames. Odd rows start two frames ahead, and all rows advance
      // one frame per tick.
      if ((tile = (short)(phase + row % 2 * 2)) >= 4) {
        tile = 0;
      }
      for (int x = 0; x < 240; x += 32) {
        drawSprite(drawGraphics, titleTileSprite, 0 + tile, x, s, 0, 0);

        tile = (short)(tile + 1);
        if (tile >= 4) {
          tile = 0;
        }
      }
      row++;
    }
    g.setColor(153, 170, 0);
    // A one-pixel line on every second row across the whole screen.
    for (int s = 0; s < screenHeight / 2; s++) {
      g.fillRect(0, s * 2, screenWidth, 1);
    }

    // Each cloud is skipped on frames divisible by a random period, which makes it flicker.
    if (frameCounter % (30 + randomInt(5)) != 0) {
      drawSprite(drawGraphics, cloudSprite, 0, 40 + randomInt(4) * jitter, 120 + randomInt(3) * jitter, 0, 0);
    }

    if (frameCounter % (20 + randomInt(6)) != 0) {
      drawSprite(drawGraphics, titleOverlaySprite, 0, 95 + randomInt(2) * jitter, 160 + randomInt(1) * jitter, 0, 0);
    }
  }

  private void drawLoading(Graphics g)
  {
    // The backdrop and label are drawn once; the bar is redrawn every frame.
    if (frameCounter == 0) {
      drawBackdrop((byte)0);

      g.setColor(-11184811);
      g.fillRect(0, 280, screenWidth, screenHeight - 280);

      g.setColor(0);
      g.fillRect(0, 280, screenWidth, 1);

      fontSet = 3;
      drawText(texts[2], 30, 292, 0, Graphics.LEFT);
    }

    int barX = measureText(texts[2], 0) + 30 + 2;
    int barWidth = 208 - barX;

    g.setColor(0);
    g.fillRect(barX, 290, barWidth + 2, 20);

    g.setColor(-65536);
    // The fill is barWidth / 5 per finished step, integer first. Example: barWidth 100 at loadStep
    // 3 fills 20 * 2 = 40 pixels.
    g.fillRect(barX + 1, 291, barWidth / 5 * (5 - loadStep), 18);
  }

  private void drawCurrentScreen(Graphics g)
  {
    if (screenMode == 1) {
      drawMenu(g);
    } else if (screenMode == 0)
      drawHighScores(g);
    else if (screenMode == 2)
      drawHelp(g);
    else if (screenMode == 5)
      drawLevelSelect(g);
  }

  private void drawFooter(Graphics g)
  {
    g.setColor(-11184811);
    g.fillRect(0, 280, screenWidth, screenHeight - 280);

    g.setColor(0);
    g.fillRect(0, 280, screenWidth, 1);

    drawText(texts[10], screenWidth / 2, 292, 0, Graphics.HCENTER);
  }

  /**
   * Pages 0 and 1 are text: entry 0 is a centred title and entries from 2 are body lines. Pages 2
   * to 9 show the icon helpIcons[page - 2] on a panel above the text. Arrows mark pages above and
   * below.
   */
  private void drawHelp(Graphics g)
  {
    // Static content is drawn on frame 1, or again after the canvas was hidden.
    if ((frameCounter == 1) || (hideFrames != 0)) {
      drawMenuFrame(g, (byte)7, (byte)8, (byte)4);

      if (menuPage < 2) {
        drawText(helpPages[menuPage][0], screenWidth / 2, 67, 0, Graphics.HCENTER);
        for (int i = 2; i < helpPages[menuPage].length; i++)
          drawText(helpPages[menuPage][i], 30, 67 + 18 * (i - 1) + 18, 0, Graphics.LEFT);
      }
      else if (menuPage < 10) {
        drawSprite(drawGraphics, panelSprite, 1, screenWidth / 2 - panelFrames[4] / 2, 67, 20, 0);

        drawSprite(drawGraphics, iconSprite, helpIcons[(menuPage - 2)], screenWidth / 2 - iconFrameSize[0] / 2, 67 + (panelFrames[5] - iconFrameSize[0]) / 2, 0, 0);

        for (int i = 0; i < helpPages[menuPage].length; i++)
          drawText(helpPages[menuPage][i], 30, 67 + (10 + (iconFrameSize[1] << 1)) + 18 * i + 0, 0, Graphics.LEFT);
      }
    }
    if (menuPage > 0)
      drawText("^", screenWidth / 2, 280, 0, Graphics.HCENTER);
    if (menuPage < helpPages.length - 1)
      drawText("_", screenWidth / 2, 285, 0, Graphics.HCENTER);
  }

  /**
   * Draws the carousel: a strip of all labels, a highlighted copy of the selected label with a "<"
   * prefix, and the two soft-key boxes.
   */
  private void drawMenu(Graphics g)
  {
    if ((frameCounter == 1) || (hideFrames != 0)) {
      drawBackdrop((byte)0);
    }
    if (frameCounter >= 1) {
      if (lastKeyCode == 0) {
        // Starting at screen centre, subtracting every width skips the first copy, and subtracting
        // the widths before the selection reaches its label in the middle copy. The last step
        // centres that label. Example: widths 40, 30, 50 with entry 1 selected give 120 - 120 - 40
        // - (15 - half the ">" width).
        menuTextX = (short)(screenWidth / 2);
        for (int i = 0; i < menu[menuId].length; i++) {
          menuTextX = (short)(menuTextX - menuTextWidths[i]);
        }
        for (int i = 0; i < menuIndex; i++)
        {
          menuTextX = (short)(menuTextX - menuTextWidths[i]);
        }

        menuTextX = (short)(menuTextX - (menuTextWidths[menuIndex] / 2 - measureText(">", 0) / 2));

        g.setColor(-11184811);
        g.fillRect(0, 280, screenWidth, screenHeight - 280);

        fontSet = 4;
        drawText(menuText, menuTextX, 292, 0, Graphics.LEFT);

        fontSet = 3;

        // The selected label is redrawn in the other glyph set over the strip, so it stands out.
        String str = new StringBuffer().append("<").append(menu[menuId][menuIndex]).toString();
        if ((menuId == 1) && (menuIndex == 0)) {
          str = new StringBuffer().append(str).append(onOffLabels[MainClass.instance.soundOn]).toString();
        }
        drawText(str, screenWidth / 2 - menuTextWidths[menuIndex] / 2 - measureText(">", 0) / 2 - 1, 292, 0, Graphics.LEFT);
      }

      g.setColor(0);
      g.fillRect(0, 280, screenWidth, 1);

      g.fillRect(0, 280, 20, screenHeight - 280);
      // A soft key held in lastKeyCode lights the matching side box; select lights both.
      if ((lastKeyCode == -6) || (lastKeyCode == -5)) {
        g.setColor(-33024);
        g.fillRect(1, 281, 18, screenHeight - 280 - 2);
      }

      g.setColor(0);
      g.fillRect(screenWidth - 20, 280, 20, screenHeight - 280);
      if ((lastKeyCode == -7) || (lastKeyCode == -5)) {
        g.setColor(-33024);
        g.fillRect(screenWidth - 19, 281, 18, screenHeight - 280 - 2);
      }

      drawText(texts[9], 3, 292, 0, Graphics.LEFT);
      drawText(texts[9], screenWidth - 17, 292, 0, Graphics.LEFT);
    }
  }

  private void drawHighScores(Graphics g)
  {
    if ((frameCounter == 1) || (hideFrames != 0)) {
      drawMenuFrame(g, (byte)6, (byte)5, (byte)4);

      // Five rows 24 pixels apart: rank at x 80 and score at x 120.
      for (int i = 0; i < 5; i++) {
        drawText(new StringBuffer().append(Integer.toString(i + 1)).append(".  ").toString(), 80, 77 + i * 24 + 0, 0, Graphics.LEFT);

        drawText(Integer.toString(MainClass.instance.highScores[i]), 120, 77 + i * 24 + 0, 0, Graphics.LEFT);
      }
    }
  }

  private void drawLevelSelect(Graphics g)
  {
    if ((frameCounter == 1) || (hideFrames != 0)) {
      drawMenuFrame(g, (byte)20, (byte)9, (byte)4);

      drawText(texts[19], screenWidth / 2, 110, 0, Graphics.HCENTER);
      drawText("<", 91, 191, 0, Graphics.HCENTER);
      drawText(">", 149, 191, 0, Graphics.HCENTER);
    }

    if (frameCounter >= 1) {
      g.setColor(-33024);
      g.fillRect(102, 189, 36, 18);

      g.setColor(-11184811);
      g.fillRect(103, 190, 34, 16);

      g.setColor(-11184811);
      g.fillRect(0, 280, screenWidth, screenHeight - 280);

      g.setColor(0);
      g.fillRect(0, 280, screenWidth, 1);

      fontSet = 3;

      // A locked level replaces the soft-key labels with texts[21] and switches the number to the
      // dark glyph set.
      if (levelIndex > MainClass.instance.maxLevel) {
        drawText(texts[21], screenWidth / 2, 292, 0, Graphics.HCENTER);
        fontSet = 4;
      }
      else {
        drawText(texts[9], 2, 292, 0, Graphics.LEFT);
        drawText(texts[4], screenWidth - 2, 292, 0, Graphics.RIGHT);
      }

      drawText(Integer.toString(levelIndex + 1), screenWidth / 2, 191, 0, Graphics.HCENTER);
    }
  }

  /**
   * Two 18-pixel rows centred on the play area, with the highlight on row dialogOffset.
   */
  private void drawPauseMenu(Graphics g)
  {
    if (pauseState != 0) {
      g.setColor(0);
      g.fillRect(27, (playArea[1] >> 1) - 18 - 1, 186, 38);

      g.setColor(-11184811);
      g.fillRect(28, (playArea[1] >> 1) - 18, 184, 36);

      g.setColor(-33024);
      g.fillRect(28, (playArea[1] >> 1) - 18 + dialogOffset * 18, 184, 18);

      g.setFont(boldFont);

      g.setColor(-1);
      g.drawString(texts[0], screenWidth / 2, (playArea[1] >> 1) - 18 + 3 + 12 + 8 - 6, 33);

      g.drawString(texts[1], screenWidth / 2, (playArea[1] >> 1) - 18 + 3 + 12 + 18 + 8 - 6, 33);
    }
  }

  private void drawBackdrop(byte frame) {
    drawSprite(drawGraphics, overlaySprite, frame, 0, 0, 20, 0);
  }

  private void drawGameOver(Graphics g)
  {
    // Game over music starts on frame 5.
    if (frameCounter == 5) {
      playMusicFor(gameOverMusic);
    }

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // Thirty balls are scattered on a 4-pixel grid each frame; they freeze while paused.
    if (pauseState == 0) {
      for (int i = 0; i < 30; i++) {
        int x = randomInt(screenWidth >> 2) << 2;
        int y = randomInt(screenHeight >> 2) << 2;
        instance.drawSprite(drawGraphics, ballSprite, 0, x - ballFrameSize[0] + 4, y - ballFrameSize[1] + 10, 0, 0);
      }
    }

    fontSet = 3;

    drawText(texts[17], screenWidth / 2, 40, 0, Graphics.HCENTER);

    drawText(texts[22], screenWidth / 2, 60, 0, Graphics.HCENTER);

    drawText(Integer.toString(score), screenWidth / 2, 80, 0, Graphics.HCENTER);

    drawText(new StringBuffer().append(texts[3]).append(Integer.toString(levelIndex + 1)).toString(), screenWidth / 2, 85, 0, Graphics.HCENTER);

    drawFooter(g);

    if (pauseState != 0)
      drawPauseMenu(g);
  }

  /**
   * Inserts score above the first lower entry, shifting the rest down and dropping the fifth. A
   * score equal to an entry does not pass it. Example: 500, 400, 300, 200, 100 with 350 becomes
   * 500, 400, 350, 300, 200. The table is saved when it changes.
   */
  private static boolean insertHighScore()
  {
    boolean qualifies = false;
    for (int i = 0; i < 5; i++) {
      if (MainClass.instance.highScores[i] < score) {
        qualifies = true;
        break;
      }
    }
    if (qualifies) {
      for (int i = 0; i < 5; i++) {
        if (MainClass.instance.highScores[i] < score) {
          for (int j = 0; j < 4 - i; j++) {
            MainClass.instance.highScores[(4 - j)] = MainClass.instance.highScores[(3 - j)];
          }
          MainClass.instance.highScores[i] = score;
          break;
        }

      }

      MainClass.instance.saveScores((byte)0);
    }

    return qualifies;
  }

  private void drawGame(Graphics g)
  {
    // Borders and the HUD panel are repainted on frame 1, on redrawFlag, or after the canvas was
    // hidden.
    if ((frameCounter == 1) || (redrawFlag == 1) || (hideFrames != 0)) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);

      drawBorders();
      drawHudPanel();

      redrawFlag = 0;
    }

    // During the hit and time-out freezes the borders are redrawn every frame so they can flash.
    if (((playState == 10) || (playState == 12)) && (animIndex != 0)) {
      drawBorders();
    }

    // Broken tiles are restored in the back buffer before it is shown, at (4, 10), the play area's
    // screen origin.
    drawBlocks();

    g.drawImage(backBuffer, 4, 10, 0);
    drawHudNumbers();

    // Hooks are drawn before the clip is set; everything after stays inside the play area.
    drawShots(g);

    g.setClip(4, 10, playArea[0], playArea[1]);

    drawItems();
    drawPlayer();
    drawBalls();
    drawBallPops();
    drawEnemies();

    // The floating value is 2000 + 2000 * levelIndex / 40, drawn with a one-pixel shadow.
    if (scoreFlashTimer != 0) {
      int i = scoreY - (8 - scoreFlashTimer);

      g.setFont(smallFont);
      g.setColor(0);
      g.drawString(Integer.toString(2000 + 2000 * levelIndex / 40), scoreX + 1, i + 1, 17);

      g.setColor(-1);
      g.drawString(Integer.toString(2000 + 2000 * levelIndex / 40), scoreX, i, 17);
    }

    g.setClip(4, 10, playArea[0] - 1, playArea[1]);

    if (pauseState != 0) {
      drawPauseMenu(g);
    } else if (frameCounter < 20) {
      // The first 20 frames show the level number, or texts[18] on the last level.
      if (levelIndex + 1 == maxPhases)
        drawMessageBox(texts[18], g, 263127034, (short)80, (short)((playArea[1] >> 1) - 18));
      else {
        drawMessageBox(new StringBuffer().append(texts[3]).append(Integer.toString(levelIndex + 1)).toString(), g, 263127034, (short)80, (short)((playArea[1] >> 1) - 18));
      }

    }
    else if (playState == 12) {
      // fadeColors[fadeIndex] goes to drawText as glyph spacing, and the index steps down once per
      // frame until it reaches 0.
      drawText(texts[15], screenWidth / 2, 80, fadeColors[fadeIndex], Graphics.HCENTER);

      if (fadeIndex != 0) {
        fadeIndex = (byte)(fadeIndex - 1);
      }

    }
    else if (playState == 11) {
      drawText(texts[16], screenWidth / 2, 80, fadeColors[fadeIndex], Graphics.HCENTER);

      if (fadeIndex != 0) {
        fadeIndex = (byte)(fadeIndex - 1);
      }

    }

    // The clip is reset so the next paint starts from the full screen.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawMessageBox(String text, Graphics g, int color, short width, short top)
  {
    // The box is width pixels wide and 20 high, centred horizontally, with its top at top.
    int[] xs = { screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2 };
    int[] ys = { top, top, top + 20, top + 20 };

    drawGraphics.setColor(-1269476011);
    drawGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);

    g.setColor(color);
    g.setFont(smallFont);
    g.drawString(text, screenWidth / 2, top + 4 + 12 + 2, 33);
  }

  /**
   * Each HUD number is redrawn only when it changes. The 127 and -1 values set in
   * drawHudPanel force a redraw.
   */
  private void drawHudNumbers()
  {
    int hudY = 230 + tileSize[1] + 2 + 4 + 8 + 1;

    // Example: 147 units give hundreds 1, tens 4 and ones 7.
    int time = levelTimeLimit / 10;
    byte ones = (byte)(time % 10);
    byte tens = (byte)(time % 100 / 10);
    byte hundreds = (byte)(time / 100);

    if (hundreds != timerDigitA) {
      timerDigitA = hundreds;
      drawSprite(drawGraphics, digitSprite, timerDigitA, 118, hudY, 20, 0);
    }

    int digitX = 118 + digitFrames[0];

    if (tens != timerDigitB) {
      timerDigitB = tens;
      drawSprite(drawGraphics, digitSprite, timerDigitB, digitX, hudY, 20, 0);
    }

    digitX += digitFrames[0];

    if (ones != timerDigitC) {
      timerDigitC = ones;
      drawSprite(drawGraphics, digitSprite, timerDigitC, digitX, hudY, 20, 0);
    }

    if (score != lastScoreDrawn) {
      int scoreDigitX = 182;
      // Seven score digits are drawn right to left from x 182, using frames 10 to 19. Each step
      // left is the width of the digit just drawn. Example: 305 draws 5, 0, 3 and then four zeros.
      int scoreDigitY = 320 - digitFrames[21] - 4 - 10;

      int divisor = 1;
      for (int i1 = 0; i1 < 7; i1++) {
        int digit = score / divisor % 10;

        drawSprite(drawGraphics, digitSprite, digit + 10, scoreDigitX, scoreDigitY, 20, 0);

        scoreDigitX -= digitFrames[(digit << 1)];

        divisor *= 10;
      }

      lastScoreDrawn = score;
    }

    // The shot-mode icon uses frame shotMode - 1.
    if (lifeIconSet != 127) {
      drawSprite(drawGraphics, iconSprite, shotMode - 1, 24, 230 + tileSize[1] + 2 + 4 + 4, 0, 0);

      lifeIconSet = 127;
    }

    if ((livesCount != lifeDrawn) && (playState != 10) && (playState != 12))
    {
      drawGraphics.setColor(0);
      drawGraphics.fillRect(168, 230 + tileSize[1] + 2 + 4 + 4, iconFrameSize[0] * 3, iconFrameSize[1]);

      lifeDrawn = livesCount;

      // Only spare lives are shown: livesCount - 1 icons.
      for (int n = 0; n < livesCount - 1; n++) {
        drawSprite(drawGraphics, iconSprite, 10, 168 + iconFrameSize[0] * n, 230 + tileSize[1] + 2 + 4 + 4, 0, 0);
      }
    }

    // After the hit freeze the life icons animate through phases 0 to 3, one every four frames,
    // with vertical offsets from lifeIconOffsets.
    if ((playState == 10) && (animIndex == 0)) {
      if (lifeIconPhase <= 3)
      {
        drawGraphics.setColor(0);
        drawGraphics.fillRect(168, 230 + tileSize[1] + 2 + 4 + 4, iconFrameSize[0] * 3, iconFrameSize[1]);

        for (int n = 0; n < livesCount - 1; n++) {
          drawSprite(drawGraphics, iconSprite, 10 + lifeIconPhase, 168 + iconFrameSize[0] * n, 230 + tileSize[1] + 2 + 4 + 4 + lifeIconOffsets[lifeIconPhase], 0, 0);
        }

        if (frameCounter % 4 == 0)
          lifeIconPhase += 1;
      }
    }
    else if (playState == 11)
    {
      drawGraphics.setColor(0);
      drawGraphics.fillRect(168, 230 + tileSize[1] + 2 + 4 + 4, iconFrameSize[0] * 3, iconFrameSize[1]);

      // On a level clear the icons cycle through phases 0 to 4 every three frames. Phases 1 and 3
      // use frame 14, and phase 3 is mirrored.
      int frameOffset = 0;
      int transform = 0;
      if (lifeIconPhase == 1)
        frameOffset = 4;
      if (lifeIconPhase == 3) {
        frameOffset = 4;
        transform = 2;
      }

      for (int n = 0; n < livesCount - 1; n++) {
        drawSprite(drawGraphics, iconSprite, 10 + frameOffset, 168 + iconFrameSize[0] * n, 230 + tileSize[1] + 2 + 4 + 4, 0, transform);
      }

      if ((frameCounter % 3 == 0) && (lifeIconPhase++ == 4))
        lifeIconPhase = 0;
    }
  }

  private static void drawItems()
  {
    for (int i = 0; i < itemCount; i++)
      items[i].render();
  }

  private static void drawBalls()
  {
    // During the last 20 ticks of a stun, balls blink: they are hidden when frameCounter % 4 is 2
    // or 3.
    if ((stunTimer == 0) || (stunTimer > 20) || (frameCounter % 4 < 2))
    {
      for (int i = 0; i < ballCount; i++)
        balls[i].draw();
    }
  }

  private static void drawEnemies()
  {
    for (int i = 0; i < enemyCount; i++)
      enemies[i].render();
  }

  private static void drawBallPops()
  {
    for (int i = 0; i < ballCount; i++)
      balls[i].drawPopEffect();
  }

  private static void drawShots(Graphics g)
  {
    for (int i = 0; i < shotCount; i++)
      shots[i].paint(g);
  }

  private void drawBorders()
  {
    int fileIndex = 0;

    // During the freezes, file 1 is used when animIndex is a multiple of 4, which makes the
    // borders flash.
    if (((playState == 10) || (playState == 12)) && (animIndex != 0) && (animIndex % 4 == 0)) {
      fileIndex = 1;
    }
    int x = -2;
    int topY = 10 - blockFrameSize[1];
    int bottomY = playArea[1] + 10;
    // Thirty cells alternate frames 3 and 2 along the top and bottom edges, starting 2 pixels left
    // of the screen.
    for (int s = 0; s < 30; s++) {
      drawSpriteFrame(drawGraphics, borderSprite, 3 - s % 2, fileIndex, x, topY, 20, 0);

      drawSpriteFrame(drawGraphics, borderSprite, 3 - s % 2, fileIndex, x, bottomY, 20, 0);

      x += blockFrameSize[0];
    }
  }

  private void drawHudPanel()
  {
    drawSprite(drawGraphics, panelSprite, 1, 20, 230 + tileSize[1] + 2 + 4, 20, 0);

    drawSprite(drawGraphics, panelSprite, 0, 70, 230 + tileSize[1] + 2 + 4 + 8, 20, 0);

    drawGraphics.setColor(251701484);
    drawGraphics.setFont(boldFont);
    drawGraphics.drawString(new StringBuffer().append(texts[3]).append(Integer.toString(levelIndex + 1)).toString(), 31, 309, 36);

    // Setting the cached HUD values to impossible values makes drawHudNumbers draw every part on
    // the next call.
    lifeIconSet = 127;
    timerDigitA = 127;
    timerDigitB = 127;
    timerDigitC = 127;
    lifeDrawn = 127;
    lastScoreDrawn = -1;
  }

  private void drawPlayer()
  {
    // The shield cycles frames 1 to 3, one step every second frame.
    if (shieldFrame > 0) {
      int x = (playerX >> 16) - shieldAnchor[0] + 4;
      int y = (playerY >> 16) - shieldAnchor[1] + 10;

      drawSprite(drawGraphics, shieldSprite, shieldFrame - 1, x, y, 0, 0);

      if (frameCounter % 2 == 0) {
        shieldFrame = (byte)(shieldFrame + 1);
      }

      if (shieldFrame == 4) {
        shieldFrame = 1;
      }

    }

    // While dazed, the player is hidden when frameCounter % 4 is 0 or 1.
    if ((playerDazedTimer == 0) || (frameCounter % 4 > 1))
    {
      int x = (playerX >> 16) - playerAnchors[(playerFrame * 2 + 0)] + 4;
      int y = (playerY >> 16) - playerAnchors[(playerFrame * 2 + 1)] + 10;

      int transform = 0;
      // Facing 1 draws the sprite mirrored. The +4 and +10 in x and y match the play area's screen
      // origin.
      if (playerFacing == 1) {
        transform = 2;
      }

      drawSprite(drawGraphics, playerSprite, playerFrame, x, y, 0, transform);
    }
  }

  private void drawTransitionFrame(byte screen) {
    drawSprite(drawGraphics, transitionSprite, screen - 5, 0, 0, 20, 0);
  }

  /**
   * One frame per call: sleep until 63 ms after the previous frame, tick, then repaint and
   * serviceRepaints so drawing finishes before the next frame. The frame chain stops if
   * MainClass.instance is null.
   */
  public final void run()
  {
    try {
      Thread.yield();
      Thread.sleep(1L);
    } catch (Exception e) {
    }
    try {
      Thread.yield();
      Thread.sleep(1L);
    }
    catch (InterruptedException e) {
    }
    lastUpdateTime = System.currentTimeMillis();
    if (lastUpdateTime < lastFrameTime + 63L)
      try {
        Thread.sleep(lastFrameTime + 63L - lastUpdateTime);
      }
      catch (InterruptedException e)
      {
      }
    lastFrameTime = System.currentTimeMillis();

    tick();

    System.gc();

    repaint();
    serviceRepaints();

    if (MainClass.instance != null)
      Display.getDisplay(MainClass.instance).callSerially(this);
  }

  protected final void paint(Graphics g)
  {
    renderState(g);
    // hideFrames is lowered after the paint, so the value 2 from hideNotify yields two full
    // redraws.
    if (hideFrames != 0) hideFrames -= 1;
  }

  /**
   * Draws the common frame for menu sub-screens: backdrop, panel, title bar with texts[titleText]
   * and footer with the two soft-key labels.
   */
  private void drawMenuFrame(Graphics g, byte titleText, byte leftLabel, byte rightLabel)
  {
    drawBackdrop((byte)0);

    int[] ys = { 20, 20, screenHeight - 20, screenHeight - 20 };
    int[] xs = { 20, screenWidth - 20 + 1, screenWidth - 20 + 1, 20 };

    drawGraphics.setColor(-816491179);
    drawGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);

    fontSet = 3;
    g.setColor(-33024);
    g.fillRect(xs[0], xs[0], screenWidth - xs[0] * 2, 17);

    drawText(texts[titleText], screenWidth / 2, xs[0] + 2 + 0, 0, Graphics.HCENTER);

    g.setColor(-11184811);
    g.fillRect(0, 280, screenWidth, screenHeight - 280);

    g.setColor(0);
    g.fillRect(0, 280, screenWidth, 1);

    drawText(texts[leftLabel], 2, 292, 0, Graphics.LEFT);
    drawText(texts[rightLabel], screenWidth - 2, 292, 0, Graphics.RIGHT);
  }

  /**
   * Draws a transition screen into the back buffer shifted so that screen point (x, y) lands at
   * the buffer origin.
   */
  private void drawScreenOffset(int screen, int x, int y) {
    drawSprite(backGraphics, transitionSprite, screen - 5, -x, -y, 20, 0);
  }

  private void updateHighScoreMenu()
  {
    // Soft key -7 or select returns to the main menu. Soft key -6 restores the default scores and
    // saves them.
    if ((lastKeyCode == -7) || (lastKeyCode == -5)) {
      setMenu((byte)0, menuDefaults[0]);
    }
    else if (lastKeyCode == -6) {
      for (int i = 0; i < 5; i++)
        MainClass.instance.highScores[i] = defaultScores[i];
      MainClass.instance.saveScores((byte)0);
    }

    // Zeroing frameCounter makes drawHighScores redraw the table on the next frame.
    frameCounter = 0;
  }

  /**
   * Returns a value in 0..max, but in coarse steps. Example: max 15 gives step 101 / 16
   * = 6, so values 0..99 become 0..16, clamped to 15. Inputs above 100 divide by zero.
   */
  public static int randomInt(int max)
  {
    int r = random.nextInt();
    if (r < 0) r = -r;
    int value;
    if ((value = r % 100 / (101 / (max + 1))) > max)
      value = max;
    return value;
  }

  private void checkLevelComplete()
  {
    boolean cleared = true;

    // The level is cleared when no ball is alive in state 0; balls in other states do not hold it
    // open.
    for (int i = 0; i < ballCount; i++) {
      if ((balls[i].alive) && (balls[i].state == 0)) {
        cleared = false;
        break;
      }
    }

    // bonusTimer stays nonzero from here until resetPlayerPosition runs at the next level, so the
    // clear fires once.
    if ((cleared) && (bonusTimer == 0)) {
      playState = 11;

      setAnimState((byte)127);
      lifeIconPhase = 0;

      bonusTimer = 30;

      clearShots();

      shieldFrame = 0;

      playMusicFor(bonusMusic);
      fadeIndex = (byte)(fadeColors.length - 1);
    }
  }

  /**
   * Key codes: -1..-4 are the direction keys, as are KEY_NUM2/8/4/6. -5 is select. -6/-7 are the
   * soft keys. KEY_NUM5 is fire, and KEY_NUM1/KEY_NUM3 also fire during play.
   */
  protected final synchronized void keyPressed(int keyCode)
  {
    checkCheatCode(keyCode);

    // && binds tighter than ||, so -6 and -7 always take this branch. -5 takes it only outside
    // play or while paused; in play it falls through to fire.
    if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5) && ((gameState != 4) || (pauseState != 0)))
    {
      if (gameState != 2) {
        // On the map, ending, game over and title screens a soft key advances the flow unless
        // paused.
        if (((gameState == 3) || (gameState == 8) || (gameState == 6) || (gameState == 7)) && (pauseState == 0))
        {
          pendingState = 127;
        } else {
          // Other screens get the key in lastKeyCode. The immediate repaint shows the soft-key
          // highlight before the next tick.
          lastKeyCode = (byte)keyCode;

          repaint();

          serviceRepaints();
        }
      }

      return;
    }

    if ((keyCode == -1) || (keyCode == KEY_NUM2))
    {
      // Each direction sets its own flag and clears the other three.
      pendingKey = KEY_NUM2; keyUp = 1; keyDown = (keyLeft = keyRight = 0);
    }
    else if ((keyCode == -2) || (keyCode == KEY_NUM8))
    {
      pendingKey = KEY_NUM8; keyDown = 1; keyUp = (keyLeft = keyRight = 0);
    }
    else if ((keyCode == -3) || (keyCode == KEY_NUM4))
    {
      pendingKey = KEY_NUM4; keyLeft = 1; keyUp = (keyDown = keyRight = 0);
    }
    else if ((keyCode == -4) || (keyCode == KEY_NUM6))
    {
      pendingKey = KEY_NUM6; keyRight = 1; keyUp = (keyDown = keyLeft = 0);
    }
    else if (((gameState == 4) && (keyCode == KEY_NUM1)) || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM5) || (keyCode == -5))
    {
      pendingKey = KEY_NUM5;
    }

    // On the title, ending, game over and map screens any other key also advances, except during
    // the map's first two frames, while it is being drawn.
    if ((pauseState != 0) || (gameState == 4) || (gameState == 1) || (gameState == 2) || ((gameState == 3) && (frameCounter < 2)))
      return;
    pendingKey = 0;
    pendingState = 127;
  }

  protected final synchronized void keyReleased(int keyCode) {
    // Releases count only in play and not during the hit sequence.
    if ((gameState != 4) || (playState == 10))
      return;
    // Releasing a direction clears pendingKey whichever command it holds.
    if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
      keyUp = 0; pendingKey = 0;
    } else if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
      keyDown = 0; pendingKey = 0;
    } else if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
      keyLeft = 0; pendingKey = 0;
    } else if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
      keyRight = 0; pendingKey = 0;
    }
  }

  /**
   * Name of the loaded track. playMusic compares it by reference.
   */
  static String currentMusicName = null;
  static Player music = null;

  /**
   * Size of the items pool, set to 6 in initGame.
   */
  public static byte itemCount;
}
