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

    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pang.MainClass"});
        waitFor("canvas", () -> GameCanvas.instance != null);
        game = GameCanvas.instance;
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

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

    static void press(int key) throws Exception {
        down(key);
        Thread.sleep(250);
        up(key);
        Thread.sleep(100);
    }

    static void select(int index) throws Exception {
        for (int i = 0; i < 6 && get("menuIndex") != index; i++) press(54);
        assertEquals(index, get("menuIndex"));
    }

    static int liveBalls() {
        int n = 0;
        for (int i = 0; i < GameCanvas.ballCount; i++) if (GameCanvas.balls[i].alive && GameCanvas.balls[i].state == 0) n++;
        return n;
    }

    static void toMenu() throws Exception {
        waitFor("main menu", () -> GameCanvas.gameState == 1 && get("screenMode") == 1 && get("menuId") == 0);
    }

    @Test
    public void t01_startReachesMainMenu() throws Exception {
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
        press(-7);
        toMenu();
    }

    @Test
    public void t03_controlesPagesStepForwardAndBack() throws Exception {
        select(1);
        press(-6);
        waitFor("help", () -> get("screenMode") == 2);
        assertEquals(0, get("menuPage"));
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
        int before = MainClass.instance.soundOn;
        press(-6);
        assertEquals(1 - before, MainClass.instance.soundOn);
        press(-6);
        assertEquals(before, MainClass.instance.soundOn);
        select(1);
        press(-6);
        toMenu();
    }

    @Test
    public void t05_cheatCodeSetsTrucoActivo() throws Exception {
        assertEquals(0, GameCanvas.cheatEnabled);
        for (int k : GameData.cheatCodes[0]) press(k);
        waitFor("cheat", () -> GameCanvas.cheatEnabled != 0);
        assertEquals("TRUCO ACTIVO", GameData.texts[48]);
    }

    @Test
    public void t06_jugarBlocksLockedLevelAndStartsUnlocked() throws Exception {
        MainClass.instance.maxLevel = 1;
        select(2);
        press(-6);
        waitFor("level select", () -> get("screenMode") == 5);
        press(54);
        press(54);
        assertEquals(2, GameCanvas.levelIndex);
        press(-6);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(5, get("screenMode"));
        // The select press stays pending while the level is locked and starts the first unlocked one.
        press(52);
        waitFor("map", () -> GameCanvas.gameState == 3);
        assertEquals(1, GameCanvas.levelIndex);
        press(-6);
        waitFor("play", () -> GameCanvas.gameState == 4);
    }

    @Test
    public void t07_playMovesFiresAndScores() throws Exception {
        Thread.sleep(2000);
        int x = GameCanvas.playerX;
        down(54);
        Thread.sleep(600);
        up(54);
        assertTrue(GameCanvas.playerX > x);
        // With the cheat on the player is not hurt: walk under the first ball and fire until it splits.
        int before = liveBalls();
        long end = System.currentTimeMillis() + 30000;
        boolean fired = false;
        while (GameCanvas.score == 0 && System.currentTimeMillis() < end) {
            int gap = (GameCanvas.balls[0].posX - GameCanvas.playerX) >> 16;
            int key = gap < -6 ? 52 : gap > 6 ? 54 : 53;
            down(key);
            Thread.sleep(80);
            up(key);
            fired |= GameCanvas.shots[0].active;
        }
        assertEquals(before + 1, liveBalls());
        assertTrue(fired);
        assertTrue(GameCanvas.score > 0);
    }

    @Test
    public void t08_pauseAndContinue() throws Exception {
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

    @Test
    public void t09_menuFromPauseThenSalirEndsMidlet() throws Exception {
        press(-6);
        press(56);
        press(-6);
        toMenu();
        select(4);
        down(-6);
        waitFor("quit", () -> MainClass.instance == null);
    }
}
