package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void splashScreensLeadToTheTitle() {
        Game.start();
        assertEquals(1, GameCanvas.mode);
        assertEquals(128, GameCanvas.renderer.uiImages[0].getWidth());
        Game.waitFor("splash 2", () -> GameCanvas.mode == 2);
        Game.waitFor("the title", () -> GameCanvas.mode == 3);
        assertEquals(0, GameCanvas.subMode);
        assertTrue(GameCanvas.renderer.uiImages[0].getHeight() < 128);
        Game.press(Game.DOWN);
        assertEquals("any key opens the menu", 1, GameCanvas.subMode);
    }

    @Test
    public void titleMenuCyclesItsFiveEntries() {
        Game.toTitleMenu();
        GameScreen screen = GameCanvas.renderer;
        String[] seen = new String[6];
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                Game.press(Game.DOWN);
            }
            seen[i] = GameScreen.mainMenu[screen.menuIndex];
            assertEquals((screen.menuIndex + 4) % 5, screen.firstMenu);
            assertEquals((screen.menuIndex + 1) % 5, screen.lastMenu);
        }
        assertEquals("新的游戏", seen[0]);
        assertEquals("游戏退出", seen[4]);
        assertEquals("down wraps to the first entry", seen[0], seen[5]);
        Game.press(Game.UP);
        assertEquals(4, screen.menuIndex);
    }
}
