/*
 * Boots the game MIDlet once in a headless emulator with an in-memory record store, then walks one
 * shared session through menus, options, the cheat, level select, play, pause, level clear, death,
 * game over and quitting. Each test leaves the game where the next one expects it, so they only
 * pass together and in name order. Private canvas fields are read by reflection, waits poll a
 * condition every 50 ms for up to 30 s, and direct edits of game state are made while holding the
 * canvas lock.
 */
package pang;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives MainClass in MicroEmulator's headless device, one job per test, in menu order. The game
 * loop runs on its own thread; keys go through GameCanvas.keyPressed/keyReleased.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Captured once the MIDlet has built its canvas; it is the object for reflective reads and the
     * lock for state edits.
     */
    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The memory record store starts empty on every run, which t02 relies on to see the
        // default score table.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pang.MainClass"});
        // The tests touch the canvas only after its static instance has been set.
        waitFor("canvas", () -> GameCanvas.instance != null);
        game = GameCanvas.instance;
    }

    /**
     * Lets a condition throw, so lambdas can call get(), whose reflective calls throw checked
     * exceptions.
     */
    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check c) throws Exception {
        // fail throws, which ends the loop once 30 s have passed without the condition holding.
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * The Number cast covers byte, short and int fields alike; a wrong name throws
     * NoSuchFieldException.
     */
    static int get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(game)).intValue();
    }

    /** Keys go in as the host sends them, through the display's event thread. */
    static void down(int key) {
        MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyReleased(key);
    }

    /**
     * The hold and the pause after release give the game loop time to see the key down and then
     * up, so back-to-back presses count as separate presses.
     */
    static void press(int key) throws Exception {
        down(key);
        Thread.sleep(250);
        up(key);
        Thread.sleep(100);
    }

    static void select(int index) throws Exception {
        // At most six presses of key 54; if the index is never reached the assert fails rather
        // than looping forever.
        for (int i = 0; i < 6 && get("menuIndex") != index; i++) press(54);
        assertEquals(index, get("menuIndex"));
    }

    static int liveBalls() {
        int n = 0;
        // Balls in any state other than 0 are not counted; t14 shows a split at level 3 moving a
        // ball to state 1.
        for (int i = 0; i < GameCanvas.ballCount; i++) if (GameCanvas.balls[i].alive && GameCanvas.balls[i].state == 0) n++;
        return n;
    }

    static void toMenu() throws Exception {
        // Every test that leaves play or a submenu ends here, so the next one can pick an entry.
        waitFor("main menu", () -> GameCanvas.gameState == 1 && get("screenMode") == 1 && get("menuId") == 0);
    }

    @Test
    public void t01_startReachesMainMenu() throws Exception {
        // Any of these three states means startup has moved on; toMenu then waits for the menu
        // proper.
        waitFor("title", () -> GameCanvas.gameState == 7 || GameCanvas.gameState == 2 || GameCanvas.gameState == 1);
        toMenu();
        assertEquals("jugar>", GameData.menu[0][get("menuIndex")]);
    }

    @Test
    public void t02_recordsShowDefaultsFromEmptyStore() throws Exception {
        select(0);
        press(-6);
        waitFor("score table", () -> get("screenMode") == 0);
        assertArrayEquals(new int[] {300000, 250000, 200000, 100000, 100000}, MainClass.instance.highScores);
        // Key -7 leaves the score table.
        press(-7);
        toMenu();
    }

    @Test
    public void t03_controlesPagesStepForwardAndBack() throws Exception {
        select(1);
        press(-6);
        waitFor("help", () -> get("screenMode") == 2);
        assertEquals(0, get("menuPage"));
        // Key 56 steps a page forward and 50 a page back: 0 to 1 to 2, then back to 1.
        press(56);
        press(56);
        assertEquals(2, get("menuPage"));
        press(50);
        assertEquals(1, get("menuPage"));
        press(-7);
        toMenu();
    }

    @Test
    public void t04_opcionesTogglesSoundAndReturns() throws Exception {
        select(3);
        press(-6);
        waitFor("options", () -> get("menuId") == 1);
        // Sound is expected on by default, so before is 1.
        int before = MainClass.instance.soundOn;
        assertEquals(1, before);
        assertEquals(javax.microedition.media.Player.STARTED, GameCanvas.music.getState());
        press(-6);
        assertEquals(1 - before, MainClass.instance.soundOn);
        // Sound off also stops the menu music.
        assertNotEquals(javax.microedition.media.Player.STARTED, GameCanvas.music.getState());
        press(-6);
        assertEquals(before, MainClass.instance.soundOn);
        // A third toggle leaves sound off; options entry 1 then closes the menu, and the saved
        // record's byte shows the flag was written.
        press(-6);
        select(1);
        press(-6);
        toMenu();
        assertEquals(1 - before, savedRecord()[10]);
    }

    @Test
    public void t05_cheatCodeSetsTrucoActivo() throws Exception {
        assertEquals(0, GameCanvas.cheatEnabled);
        // The first cheat sequence is keyed in at the main menu.
        for (int k : GameData.cheatCodes[0]) press(k);
        waitFor("cheat", () -> GameCanvas.cheatEnabled != 0);
        assertEquals("TRUCO ACTIVO", GameData.texts[48]);
    }

    @Test
    public void t06_jugarBlocksLockedLevelAndStartsUnlocked() throws Exception {
        // Unlocks levels up to 3 by hand so level 4 is locked.
        MainClass.instance.maxLevel = 3;
        select(2);
        press(-6);
        waitFor("level select", () -> get("screenMode") == 5);
        // Four steps right from level 0 land on level 4, one past the unlocked range.
        for (int i = 0; i < 4; i++) press(54);
        assertEquals(4, GameCanvas.levelIndex);
        press(-6);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(5, get("screenMode"));
        // A press on a locked level is used up: scrolling to an unlocked one starts nothing.
        press(52);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.gameState);
        // One step left reaches level 3.
        assertEquals(3, GameCanvas.levelIndex);
        assertEquals(5, get("screenMode"));
        // Confirming an unlocked level goes to the map (state 3) and a second confirm starts play
        // (state 4).
        press(-6);
        waitFor("map", () -> GameCanvas.gameState == 3);
        press(-6);
        waitFor("play", () -> GameCanvas.gameState == 4);
    }

    static int column() {
        // playerX is 16.16 fixed point: with playerX = 100 << 16 and a tile width of 8 the column
        // is 100 / 8 = 12.
        return (GameCanvas.playerX >> 16) / GameConstants.tileSize[0];
    }

    /**
     * Holds a direction key until the player reaches the column. The release lands a tick or two
     * late, so a column either side counts: ladders and the block are three columns wide.
     */
    static void walkTo(int target) throws Exception {
        // Up to 20 rounds; it stops once within one column of the target.
        for (int tries = 0; tries < 20 && Math.abs(column() - target) > 1; tries++) {
            int key = column() > target ? 52 : 54;
            down(key);
            // Holds until the column is reached or passed; any overshoot is walked back in the
            // next round.
            waitFor("walk", () -> key == 52 ? column() <= target : column() >= target);
            up(key);
            Thread.sleep(200);
        }
        assertEquals(target, column(), 1);
    }

    /** Taps a key that takes the player towards the first ball, or fires once under it. */
    static void stepTowardFirstBall(boolean fire) throws Exception {
        // Gap in whole pixels; negative means the ball is to the left.
        int gap = (GameCanvas.balls[0].posX - GameCanvas.playerX) >> 16;
        // Fires with 53 only within 6 pixels, otherwise steps toward the ball: a gap of -20 gives
        // 52.
        int key = fire && Math.abs(gap) <= 6 ? 53 : gap < 0 ? 52 : 54;
        down(key);
        Thread.sleep(80);
        up(key);
    }

    @Test
    public void t07_playMovesClimbsFiresAndScores() throws Exception {
        Thread.sleep(2000);
        int x = GameCanvas.playerX;
        down(54);
        Thread.sleep(600);
        up(54);
        assertTrue(GameCanvas.playerX > x);
        // The ladder stands in columns 19 to 21 from the floor up to the platform in row 13.
        walkTo(20);
        // The floor height marks when the descent back down has finished.
        int floorY = GameCanvas.playerY;
        down(50);
        // Climbs until the player's pixel y is above the top of row 13.
        waitFor("platform", () -> (GameCanvas.playerY >> 16) < 13 * GameConstants.tileSize[1]);
        up(50);
        down(56);
        waitFor("floor", () -> GameCanvas.playerY == floorY && GameCanvas.playState == 8);
        up(56);
        // With the cheat on the player is not hurt: walk under the first ball and fire until it
        // splits. Falling items may add points too, so the score is read in the tick of the split.
        int before = liveBalls(), level = GameCanvas.balls[0].level, score = GameCanvas.score;
        boolean fired = false;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Score and ball count are read under the lock, so the score kept is the last one from
            // before the split.
            synchronized (game) {
                if (liveBalls() > before) break;
                score = GameCanvas.score;
            }
            stepTowardFirstBall(true);
            // Stays true once any pass has seen the first shot in flight.
            fired |= GameCanvas.shots[0].active;
        }
        assertTrue(fired);
        assertEquals(before + 1, liveBalls());
        int points = GameConstants.ballScores[level];
        // The bonus part uses integer division: for 100 points it is 100 * 3 / 40 = 7, so the
        // score must rise by 107.
        assertEquals(score + points + points * 3 / 40, GameCanvas.score);
    }

    @Test
    public void t08_blockBreaksWhenHit() throws Exception {
        // The grid has 29 columns per row, so 8 * 29 + 6 is row 8, column 6.
        walkTo(6);
        // The low five bits hold the tile type; up to 40 shots are fired until it reads 0.
        for (int i = 0; i < 40 && (GameCanvas.tileGrid[8 * 29 + 6] & 0x1F) != 0; i++) press(53);
        assertEquals(0, GameCanvas.tileGrid[8 * 29 + 6] & 0x1F);
    }

    @Test
    public void t09_freezeItemFallsTakesHoldAndTimesOut() throws Exception {
        synchronized (game) {
            // Drops item type 5 at the player's x from y 16 so it falls onto the player.
            GameCanvas.spawnItem((byte) 5, GameCanvas.playerX >> 16, 16);
        }
        waitFor("freeze", () -> GameCanvas.stunTimer > 20);
        int ballX = GameCanvas.balls[0].posX;
        Thread.sleep(300);
        // While frozen the first ball must not move over 300 ms.
        assertEquals(ballX, GameCanvas.balls[0].posX);
        waitFor("thaw", () -> GameCanvas.stunTimer == 0);
    }

    static Monster liveEnemy() {
        for (Monster m : GameCanvas.enemies) if (m.alive) return m;
        return null;
    }

    @Test
    public void t10_enemySpawnsAfterFortySecondsAndMoves() throws Exception {
        synchronized (game) {
            // Puts the remaining time 45 s under the level's full time (kept in tenths, hence the
            // times 10), past the 40 s the enemy needs.
            GameCanvas.levelTimeLimit = (GameData.levelTimes[GameCanvas.levelIndex] - 45) * 10;
        }
        waitFor("enemy", () -> liveEnemy() != null);
        Monster m = liveEnemy();
        int x = m.x;
        waitFor("enemy moves", () -> m.x != x);
    }

    @Test
    public void t11_pauseAndContinue() throws Exception {
        // Key -6 pauses play; the frame counter must stand still until a second -6 resumes it.
        press(-6);
        assertTrue(GameCanvas.pauseState != 0);
        int frame = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.frameCounter);
        press(-6);
        assertEquals(0, GameCanvas.pauseState);
        Thread.sleep(300);
        assertTrue(GameCanvas.frameCounter > frame);
    }

    static int[] savedRecord() throws Exception {
        // false means the store is not created; it must already exist from an earlier save.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("HiScore", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[11];
        // Ten ints then one byte: index 3 holds the fourth high score, index 9 the level reached
        // and the byte the sound flag, as the tests read them.
        for (int i = 0; i < 10; i++) values[i] = in.readInt();
        values[10] = in.readByte();
        store.closeRecordStore();
        return values;
    }

    @Test
    public void t12_levelCompleteAddsTimeBonusAndSavesProgress() throws Exception {
        // The cheat zeroes the score on the map screen, so it is off while the bonus is counted.
        synchronized (game) {
            GameCanvas.cheatEnabled = 0;
            // Killing every ball clears the level.
            for (Ball b : GameCanvas.balls) b.alive = false;
        }
        waitFor("level clear", () -> GameCanvas.playState == 11);
        // Read in the clear state before the bonus is added: a limit of 1234 and multiplier 5 give
        // 123 * 5 = 615.
        int bonus = GameCanvas.levelTimeLimit / 10 * get("scoreMultiplier");
        int score = GameCanvas.score;
        waitFor("map", () -> GameCanvas.gameState == 3);
        assertEquals(score + bonus, GameCanvas.score);
        // Clearing level 3 moves on to level 4, unlocks it and saves it.
        assertEquals(4, GameCanvas.levelIndex);
        assertEquals(4, MainClass.instance.maxLevel);
        assertEquals(4, savedRecord()[9]);
        // The cheat goes back on so later play tests are not hurt by balls.
        GameCanvas.cheatEnabled = 1;
        press(-6);
        waitFor("play", () -> GameCanvas.gameState == 4);
    }

    @Test
    public void t13_overlapNeedsBothAxesAndNoneWhileDying() throws Exception {
        synchronized (game) {
            int x = GameCanvas.playerX >> 16, y = GameCanvas.playerY >> 16, state = GameCanvas.playState;
            // Bit 1 is overlap on x and bit 2 on y: a 50 pixel offset on one axis leaves only the
            // other bit.
            assertEquals(3, GameCanvas.getOverlapFlags(x, y, 4, 4));
            assertEquals(2, GameCanvas.getOverlapFlags(x + 50, y, 4, 4));
            assertEquals(1, GameCanvas.getOverlapFlags(x, y + 50, 4, 4));
            // In the dying state 10 nothing overlaps; the state is then restored.
            GameCanvas.playState = 10;
            assertEquals(0, GameCanvas.getOverlapFlags(x, y, 4, 4));
            GameCanvas.playState = (byte) state;
        }
    }

    @Test
    public void t14_splitTileBounceAndSpreadBoltRules() throws Exception {
        synchronized (game) {
            Ball b = GameCanvas.balls[0];
            // A level 1 ball splits into two level 2 balls whose radius is half the sprite size at
            // index 4.
            b.level = 1;
            int before = liveBalls();
            b.split();
            assertEquals(2, b.level);
            assertEquals(GameConstants.spriteSizes[2 * 2] >> 1, b.radius);
            assertEquals(before + 1, liveBalls());
            int halves = 0;
            for (Ball c : GameCanvas.balls) if (c.alive && c.state == 0 && c.level == 2) halves++;
            assertEquals(2, halves);
            // A level 3 ball does not split into two; it goes to state 1 and leaves the count.
            b.level = 3;
            b.split();
            assertEquals(1, b.state);

            // A ball landing slowly on the top of a platform tile bounces up.
            int cell = 29 * 2;
            while (!solid(cell) || !solid(cell - 1) || !solid(cell + 1) || (GameCanvas.tileGrid[cell - 29] & 0x1F) != 0) cell++;
            // The cell search starts at row 2 and takes a solid tile with solid neighbours on both
            // sides and an empty tile above, a platform top; the ball is placed 4 pixels into that
            // column.
            b.activate((cell % 29 * GameConstants.tileSize[0] + 4) << 16, 0, (byte) 1, (byte) 0, (byte) 2);
            // The ball's bottom sits one pixel inside the tile top: tile top minus radius plus
            // one.
            b.posY = (cell / 29 * GameConstants.tileSize[1] - b.radius + 1) << 16;
            b.screenY = b.posY >> 16;
            b.velY = 100;
            b.collideWithTiles();
            assertTrue(b.velY < 0);

            // One spread bolt over two balls splits only one of them.
            for (Ball c : GameCanvas.balls) c.alive = false;
            // Both balls share one position, so a single bolt touches both.
            for (int i = 0; i < 2; i++) {
                GameCanvas.balls[i].activate(120 << 16, 40 << 16, (byte) 1, (byte) 0, (byte) 0);
                GameCanvas.balls[i].updateCoefficients();
            }
            Hook h = GameCanvas.shots[0];
            h.mode = 2;
            h.active = true;
            for (int i = 0; i < 4; i++) h.states[i] = h.timers[i] = 0;
            // Only bolt 1 is in flight, right at the balls' position.
            h.states[1] = 1;
            h.xs[1] = 120 << 16;
            h.ys[1] = 40;
            h.update();
            // One ball split into two and the other was left alone, giving three.
            assertEquals(3, liveBalls());
        }
    }

    static boolean solid(int cell) {
        int type = GameCanvas.tileGrid[cell] & 0x1F;
        // Types 1 to 22 are solid; 0 is empty and 23 and above are not.
        return type != 0 && type < 23;
    }

    @Test
    public void t15_deathAndTimeOutLoseLivesThenGameOverSavesHighScore() throws Exception {
        synchronized (game) {
            // With the cheat off a ball can kill the player; 150000 is high enough to enter the
            // score table.
            GameCanvas.cheatEnabled = 0;
            GameCanvas.livesCount = 2;
            GameCanvas.score = 150000;
        }
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.playState != 10 && System.currentTimeMillis() < end) {
            // Walks into the first ball without firing until the dying state 10.
            stepTowardFirstBall(false);
        }
        assertEquals(10, GameCanvas.playState);
        waitFor("restart", () -> GameCanvas.livesCount == 1 && GameCanvas.playState != 10);
        synchronized (game) {
            // Two tenths left, so the time runs out at once and the last life goes.
            GameCanvas.levelTimeLimit = 2;
        }
        waitFor("time out", () -> GameCanvas.playState == 12);
        waitFor("game over", () -> GameCanvas.gameState == 6);
        assertEquals(0, GameCanvas.livesCount);
        press(-6);
        waitFor("score table", () -> GameCanvas.gameState == 1 && get("screenMode") == 0);
        // 150000 enters in fourth place and pushes one 100000 off the table.
        assertArrayEquals(new int[] {300000, 250000, 200000, 150000, 100000}, MainClass.instance.highScores);
        assertEquals(150000, savedRecord()[3]);
        press(-7);
        toMenu();
    }

    @Test
    public void t20_salirEndsMidlet() throws Exception {
        select(4);
        // Only a press is sent: the MIDlet ends before any release matters.
        down(-6);
        waitFor("quit", () -> MainClass.instance == null);
    }
}
