/*
 * Checks the in-game menu: the bar that LEFT_SOFT opens from the map, and its five pages. The
 * pages covered are the bag's use, equip and drop actions, the heal spell outside a fight, saving
 * and loading, and returning to the title. The last test hides the canvas to check the pause. Each
 * test begins on a map, set up through Game, and then drives the menu with key presses.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest {
    private static final Player player = GameCanvas.player;

    /** Opens the game menu's entry: 0 bag, 1 equipment, 2 magic, 3 stats, 4 save. */
    private static void openPage(int entry) {
        // Works only from the map, where LEFT_SOFT opens the bar, menuPage 5. RIGHT then steps to
        // the entry.
        Game.press(Game.LEFT_SOFT);
        assertEquals("the game menu's bar", 5, GameCanvas.menuPage);
        while (GameCanvas.renderer.menuIndex != entry) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void gameMenuBarOpensItsFivePages() {
        Game.newGameOnMap();
        Game.press(Game.LEFT_SOFT);
        assertEquals(4, GameCanvas.mode);
        Game.press(Game.DOWN);
        assertEquals("status page 2", 1, GameCanvas.renderer.statPage);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.renderer.statPage);
        // menuPage for bar entries 0 to 4. For example, the bag, entry 0, opens page 3.
        int[] pages = {3, 1, 4, 0, 2};
        for (int entry = 0; entry < 5; entry++) {
            Game.press(Game.FIRE);
            assertEquals("page of entry " + entry, pages[entry], GameCanvas.menuPage);
            // The equipment and stats entries have three sub-pages, so three DOWNs wrap back to
            // index 0.
            if (entry == 1 || entry == 3) {
                Game.press(Game.DOWN);
                Game.press(Game.DOWN);
                Game.press(Game.DOWN);
                assertEquals("three pages, then the first again", 0, GameCanvas.renderer.menuIndex);
            }
            // RIGHT_SOFT returns to the bar on the same entry. The RIGHT that follows then moves
            // to the next entry for the next turn of the loop.
            Game.press(Game.RIGHT_SOFT);
            assertEquals(5, GameCanvas.menuPage);
            assertEquals("back on entry " + entry, entry, GameCanvas.renderer.menuIndex);
            Game.press(Game.RIGHT);
        }
        Game.press(Game.RIGHT_SOFT);
        assertEquals("back on the map", 5, GameCanvas.mode);
    }

    @Test
    public void bagUsesDropsAndEquipsWithTheWornItemSwappedBack() {
        Game.newGameOnMap();
        player.hp = 5;
        player.items[1] = 10;
        player.items[2] = 11;
        player.items[3] = 31;
        openPage(0);
        // The first FIRE opens the item's action menu and the second picks its first action. For
        // the potion that is use, which heals 5 up to 20 and empties slot 0.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("potion 1 used", 20, player.hp);
        assertEquals(0, player.items[0]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("sword 10 worn", 10, player.equipment[0]);
        // The base attack of 27 plus sword 10's bonus of 5.
        assertEquals(27 + 5, player.weaponAttack);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("sword 11 worn", 11, player.equipment[0]);
        assertEquals("sword 10's bonus taken off", 27 + 8, player.weaponAttack);
        // Equipping sword 11 takes off sword 10's bonus, giving 27 + 8, and puts sword 10 in the
        // slot that sword 11 left.
        assertEquals("sword 10 back in the bag", 10, player.items[2]);
        Game.press(Game.FIRE);
        // RIGHT moves the action menu to its second action, drop.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("dropped", 0, player.items[2]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Quest item 31 opens no action menu, so menuPage stays 3, the bag.
        assertEquals("a quest item has no action menu", 3, GameCanvas.menuPage);
    }

    @Test
    public void healSpellWorksOutsideAFightOnlyWithEnoughMp() {
        Game.newGameOnMap();
        player.magic[0] = 1;
        player.hp = 5;
        openPage(2);
        Game.press(Game.FIRE);
        assertEquals("the spell's page", 7, GameCanvas.menuPage);
        // Casting heal lifts hp from 5 to 20, takes its 4 mp from the starting 10, and returns to
        // the magic page 4.
        Game.press(Game.FIRE);
        assertEquals(20, player.hp);
        assertEquals(10 - 4, player.mp);
        assertEquals(4, GameCanvas.menuPage);
        player.hp = 5;
        player.mp = 3;
        // The first FIRE reopens the spell page. The second tries to cast, but 3 mp is below the
        // cost of 4.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("魔法不够: nothing happens", 5, player.hp);
        assertEquals(3, player.mp);
        assertEquals(7, GameCanvas.menuPage);
        player.magic[0] = 3;
        player.mp = 10;
        Game.press(Game.FIRE);
        // Spell 3 cannot be cast outside a fight, so mp stays at 10.
        assertEquals("不能在这里使用: spell 3 costs nothing here", 10, player.mp);
    }

    @Test
    public void saveLoadsBackTheSameHeroItemsStageMapAndPlace() {
        Game.toMap(2, 4, 30, 14);
        Game.placeHero(28, 16);
        player.gold = 345;
        player.items[1] = 12;
        player.equipment[0] = 11;
        player.magic[0] = 3;
        openPage(4);
        Game.press(Game.FIRE);
        assertEquals("存档成功！", 8, GameCanvas.menuPage);
        // From the saved message, these presses lead back to the title, as in
        // savePageReturnsToTheTitle.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> GameCanvas.mode == 3 && GameCanvas.subMode == 1);
        // The game state is cleared after saving, so the later asserts can pass only if loading
        // restores it.
        player.gold = 0;
        GameCanvas.stageIndex = 1;
        GameCanvas.currentMap = 1;
        // Title entry 1 loads the saved game.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("map 2", () -> GameCanvas.mode == 13);
        assertEquals(2, GameCanvas.currentMap);
        assertEquals(4, GameCanvas.stageIndex);
        assertArrayEquals(new int[] {28, 16}, new int[] {Game.hero().tileX, Game.hero().tileY});
        assertEquals(345, player.gold);
        // Slot 0 keeps the potion 1 that the new game gave before the save.
        assertArrayEquals(new int[] {1, 12, 11, 3}, new int[] {player.items[0], player.items[1], player.equipment[0], player.magic[0]});
    }

    @Test
    public void savePageReturnsToTheTitle() {
        Game.newGameOnMap();
        openPage(4);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> GameCanvas.mode == 3 && GameCanvas.subMode == 1);
        assertEquals("the game is reset", 0, player.items[0]);
    }

    @Test
    public void hiddenScreenPausesTheMapAndTheFight() {
        Game.toMap(2, 1, 25, 10);
        Display display = Display.getDisplay(Main.instance);
        // The same pause check runs first on the map, mode 5, and then in a fight, mode 6.
        for (int playing : new int[] {5, 6}) {
            if (playing == 6) {
                Game.fight(1);
            }
            display.setCurrent(new Form("call"));
            Game.waitFor("the pause", () -> GameCanvas.mode == 7);
            display.setCurrent(Game.canvas());
            // Showing the canvas again does not resume the game. After 300 ms the game is still
            // paused, and only LEFT_SOFT returns to the mode it left.
            Game.sleep(300);
            assertEquals("游戏暂停中 stays up", 7, GameCanvas.mode);
            Game.press(Game.LEFT_SOFT);
            assertEquals("resumed", playing, GameCanvas.mode);
        }
    }
}
