package rpg;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs rpg.Main in MicroEmulator's headless mode, in this JVM, and presses keys as the device
 * sends them.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    /** Ends a running game, then starts the MIDlet anew on its first splash screen. */
    static void start() {
        if (Main.instance != null) {
            GameCanvas.mode = 0;
            waitFor("the MIDlet to end", () -> Main.instance == null);
        }
        Headless.main(new String[] {"--appclassloader", "system", "rpg.Main"});
        waitFor("the MIDlet to start", () -> Main.instance != null && Main.instance.game != null);
    }

    /** Starts the MIDlet and passes the splash screens and "press any key" to the title menu. */
    static void toTitleMenu() {
        start();
        waitFor("the title", () -> GameCanvas.mode == 3);
        press(FIRE);
        waitFor("the title menu", () -> GameCanvas.subMode == 1);
    }

    /** Chooses title entry 0 and waits until map 1 is shown with its title box. */
    static void newGame() {
        toTitleMenu();
        press(FIRE);
        waitFor("map 1's title box", () -> GameCanvas.mode == 13);
    }

    /** Closes the title box and the stage hint that a new game opens on map 1. */
    static void newGameOnMap() {
        newGame();
        press(FIRE);
        waitFor("the stage hint", () -> GameCanvas.mode == 12);
        press(FIRE);
        waitFor("the map", () -> GameCanvas.mode == 5);
    }

    static Mover hero() {
        return GameCanvas.renderer.actors[0];
    }

    /** Test setup: puts the hero at (x, y), takes the enemies off the map and stops the npcs. */
    static void placeHero(int x, int y) {
        hero().tileX = x;
        hero().tileY = y;
        for (int i = 1; i < GameCanvas.renderer.actors.length; i++) {
            Mover actor = GameCanvas.renderer.actors[i];
            if (actor.subjectType == -1) {
                actor.layer = -1;
            }
            actor.isDefault = false;
        }
    }

    /** Holds the key while the hero walks, until a step is refused; returns the hero's place. */
    static int[] walkUntilStopped(int key) {
        canvas().keyPressed(key);
        try {
            int[] last = {-100, -100};
            while (last[0] != hero().tileX || last[1] != hero().tileY) {
                last = new int[] {hero().tileX, hero().tileY};
                sleep(300);
            }
            return last;
        } finally {
            canvas().keyReleased(key);
            sleep(110);
        }
    }

    static GameCanvas canvas() {
        return Main.instance.game;
    }

    /** A short tap: down for about two frames, then up. */
    static void press(int key) {
        hold(key, 110);
    }

    static void hold(int key, long millis) {
        canvas().keyPressed(key);
        sleep(millis);
        canvas().keyReleased(key);
        sleep(110);
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        canvas().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            canvas().keyReleased(key);
        }
        sleep(110);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
