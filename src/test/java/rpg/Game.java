package rpg;

import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
        // mode 0 ends the game loop; it is set again until then, since a frame may overwrite it
        waitFor("the MIDlet to end", () -> {
            GameCanvas.mode = 0;
            return Main.instance == null;
        });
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

    /** Test setup: a new game at the stage, then map n with the hero at (x, y). */
    static void toMap(int map, int stage, int x, int y) {
        newGame();
        GameCanvas.stageIndex = stage;
        enterMap(map, x, y);
    }

    /** Test setup: map n with the hero at (x, y), entered as a way onto it enters it. */
    static void enterMap(int map, int x, int y) {
        hero().tileX = x;
        hero().tileY = y;
        GameCanvas.currentMap = map;
        GameCanvas.mode = 8;
        waitFor("map " + map, () -> GameCanvas.mode == 13 && GameCanvas.currentMap == map);
        press(FIRE);
        waitFor("map " + map, () -> GameCanvas.mode == 5);
    }

    /** Clears the enemies away, turns the hero to the one beside it and talks until the talk ends. */
    static void talk(int key) {
        placeHero(hero().tileX, hero().tileY);
        press(key);
        press(FIRE);
        waitFor("the talk", () -> GameCanvas.renderer.targetId != -1);
        while (GameCanvas.mode == 5 && GameCanvas.renderer.targetId != -1) {
            press(FIRE);
        }
    }

    /** Brings the enemy in the slot beside the hero, walks into it and waits for the fight menu. */
    static void fight(int slot) {
        Mover enemy = GameCanvas.renderer.actors[slot];
        assertTrue("an enemy stands in slot " + slot, enemy.slot == slot && enemy.dialogLine == -1);
        for (Mover actor : GameCanvas.renderer.actors) {
            actor.wanders = false;
        }
        enemy.tileX = hero().tileX + 2;
        enemy.tileY = hero().tileY;
        holdUntil(RIGHT, "the fight", () -> GameCanvas.mode == 6);
        waitFor("the fight menu", () -> GameCanvas.battleState == 0);
    }

    /** Picks fight menu entry 0 attack, 1 magic, 2 items or 3 escape. */
    static void fightMenu(int entry) {
        while (GameCanvas.renderer.menuIndex != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Seeds GameCanvas.rng so that its next draws satisfy the test. */
    static void seed(Predicate<Random> draws) {
        for (long s = 0;; s++) {
            if (draws.test(new Random(s))) {
                GameCanvas.rng = new Random(s);
                return;
            }
        }
    }

    /** The game's draw from 0 to n - 1. */
    static int draw(Random random, int n) {
        return (random.nextInt() >>> 1) % n;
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
            if (actor.dialogLine == -1 && actor.kind < 100) {
                actor.slot = -1;
            }
            actor.wanders = false;
        }
    }

    /** Holds the key while the hero walks, until a step is refused; returns the hero's place. */
    static int[] walkUntilStopped(int key) {
        canvas().keyPressed(key);
        try {
            int[] last = {-100, -100};
            while (last[0] != hero().tileX || last[1] != hero().tileY) {
                last = new int[] {hero().tileX, hero().tileY};
                sleep(500);
            }
            return last;
        } finally {
            release(key);
        }
    }

    static GameCanvas canvas() {
        return Main.instance.game;
    }

    /** A tap that one frame reads. */
    static void press(int key) {
        hold(key, 0);
    }

    /** Holds the key until a frame has read it and the time is up, then lets it go. */
    static void hold(int key, long millis) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(key);
        waitFor("a frame to read the key", () -> canvas.heldKeys != 0);
        sleep(millis);
        release(key);
    }

    /** Lets the key go and waits for a frame to read that, unless the game has ended. */
    static void release(int key) {
        GameCanvas canvas = canvas();
        canvas.keyReleased(key);
        waitFor("a frame to read the release", () -> canvas.heldKeys == 0 || Main.instance == null);
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        canvas().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            release(key);
        }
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
