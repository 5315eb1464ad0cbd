/*
 * Checks the title screens: the two splash screens, the title, and its five-entry menu. It also
 * covers the about and help pages, the load page with no save, and exit. Each test starts the
 * MIDlet through Game, drives the menu with key presses, and reads GameCanvas.subMode and the
 * renderer's menu fields.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void splashScreensLeadToTheTitle() {
        Game.start();
        assertEquals(1, GameCanvas.mode);
        // The first splash image is 128 pixels wide.
        assertEquals(128, GameCanvas.renderer.uiImages[0].getWidth());
        Game.waitFor("splash 2", () -> GameCanvas.mode == 2);
        Game.waitFor("the title", () -> GameCanvas.mode == 3);
        assertEquals(0, GameCanvas.subMode);
        assertTrue(GameCanvas.renderer.uiImages[0].getHeight() < 128);
        Game.press(Game.DOWN);
        // On the title, subMode 0, any key opens the menu, subMode 1.
        assertEquals("any key opens the menu", 1, GameCanvas.subMode);
    }

    @Test
    public void titleMenuCyclesItsFiveEntries() {
        Game.toTitleMenu();
        GameScreen screen = GameCanvas.renderer;
        // Six reads for five entries, so that the last read shows DOWN wrapping around.
        String[] seen = new String[6];
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                Game.press(Game.DOWN);
            }
            seen[i] = GameScreen.mainMenu[screen.menuIndex];
            // The neighbours wrap around the selected entry. At index 0, for example, firstMenu is
            // 4 and lastMenu is 1.
            assertEquals((screen.menuIndex + 4) % 5, screen.firstMenu);
            assertEquals((screen.menuIndex + 1) % 5, screen.lastMenu);
        }
        assertEquals("新的游戏", seen[0]);
        assertEquals("游戏退出", seen[4]);
        assertEquals("down wraps to the first entry", seen[0], seen[5]);
        Game.press(Game.UP);
        // UP from entry 0 wraps to entry 4, exit.
        assertEquals(4, screen.menuIndex);
    }

    @Test
    public void aboutPagesWithUpAndDownAndRightSoftGoesBack() {
        Game.toTitleMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.subMode);
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            pages[i] = GameScreen.pageNumber;
            Game.press(Game.DOWN);
        }
        // 13 lines at 6 a page make 3 pages. The fourth DOWN stays on page 3.
        assertArrayEquals("13 lines at 6 a page", new int[] {1, 2, 3, 3}, pages);
        Game.press(Game.UP);
        assertEquals(2, GameScreen.pageNumber);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.subMode);
        // RIGHT_SOFT returns to the menu on the entry that opened the page, here entry 2.
        assertEquals(2, GameCanvas.renderer.menuIndex);
    }

    @Test
    public void helpPagesWithUpAndDownAndRightSoftGoesBack() {
        Game.toTitleMenu();
        // Two UPs from entry 0 wrap to entry 3, help.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(3, GameCanvas.subMode);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        // 29 lines at 6 a page make 5 pages. Five DOWNs from page 1 stop at page 5.
        assertEquals("29 lines at 6 a page", 5, GameScreen.pageNumber);
        Game.press(Game.UP);
        assertEquals(4, GameScreen.pageNumber);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.subMode);
        assertEquals(3, GameCanvas.renderer.menuIndex);
    }

    @Test
    public void loadWithNoSavedGameShowsNoRecord() {
        Game.toTitleMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // subMode 4 is the page shown when no save record exists.
        assertEquals("the no-record page", 4, GameCanvas.subMode);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.subMode);
        assertEquals(1, GameCanvas.renderer.menuIndex);
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.toTitleMenu();
        // UP from entry 0 wraps to entry 4, exit.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", () -> Main.instance == null);
        // Once the MIDlet has ended, the mode is 0, the value that stops the game loop.
        assertEquals(0, GameCanvas.mode);
    }
}
