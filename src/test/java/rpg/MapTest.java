/*
 * Checks the map screen: the new game's start on map 1, walking that walls and actors stop, npcs
 * that wander, and every way between maps. The last test walks a fixed chain of ways, WAYS, from
 * map to map and back. After each step it checks the hero's arrival place and the title box that
 * REGION gives for the new map.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MapTest {
    @Test
    public void newGameShowsMapOneWithItsTitleBoxAndStageHint() {
        Game.newGame();
        assertEquals(1, GameCanvas.currentMap);
        assertEquals(1, GameCanvas.stageIndex);
        // Focus 0 is REGION[1], the title box of map 1's region.
        assertEquals("the village's title box", 0, GameCanvas.focusIndex);
        assertEquals(25, Game.hero().tileX);
        assertEquals(10, Game.hero().tileY);
        assertNotNull("map 1's ground image", GameCanvas.renderer.mapImages[0]);
        Game.press(Game.FIRE);
        Game.waitFor("the stage hint", () -> GameCanvas.mode == 12);
        // The stage hint has one page, which the renderer shows as targetId 2.
        assertEquals("the hint's only page is up", 2, GameCanvas.renderer.targetId);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
    }

    @Test
    public void heroWalksAndStopsAtWallsAndActorsWhileNpcsWander() {
        Game.newGameOnMap();
        Game.hold(Game.LEFT, 160);
        // The test expects direction 2 while the hero faces left.
        assertEquals(2, Game.hero().direction);
        assertNotEquals("walked left", 25, Game.hero().tileX);
        Game.placeHero(25, 10);
        // walkUntilStopped samples the hero's place every 500 ms and returns once two samples
        // agree, so (25, 8) is the last tile the hero reaches.
        assertArrayEquals("the house above stops the hero", new int[] {25, 8}, Game.walkUntilStopped(Game.UP));
        Game.placeHero(7, 14);
        // The guard stands at (1, 14), but the hero stops at x = 3, so the test pins the exact
        // tile where the guard blocks it.
        assertArrayEquals("the guard at (1,14) stops the hero", new int[] {3, 14}, Game.walkUntilStopped(Game.LEFT));
        assertEquals(1, GameCanvas.currentMap);
        Mover wanderer = GameCanvas.renderer.actors[2];
        assertEquals("npc 3 at its home", 15, wanderer.tileX);
        // placeHero stopped every npc, so wandering has to be switched on again for this npc.
        wanderer.wanders = true;
        Game.waitFor("npc 3 to wander", () -> wanderer.tileX != 15 || wanderer.tileY != 11);
    }

    /** Every way: the map it leads to, the hero's place before it, the key, the place on arrival. */
    private static final int[][] WAYS = {
        {2, 6, 14, Game.LEFT, 30, 14}, {3, 6, 24, Game.LEFT, 30, 24}, {4, 26, 8, Game.RIGHT, 4, 12},
        {8, 26, 22, Game.RIGHT, 4, 16}, {9, 26, 16, Game.RIGHT, 4, 16}, {10, 26, 16, Game.RIGHT, 4, 16},
        {9, 6, 16, Game.LEFT, 30, 16}, {8, 6, 16, Game.LEFT, 30, 16}, {4, 6, 16, Game.LEFT, 28, 22},
        {5, 16, 6, Game.UP, 16, 24}, {6, 16, 6, Game.UP, 16, 24}, {7, 16, 6, Game.UP, 16, 24},
        {6, 16, 24, Game.DOWN, 16, 6}, {5, 16, 24, Game.DOWN, 16, 6}, {4, 16, 24, Game.DOWN, 16, 6},
        {3, 6, 12, Game.LEFT, 30, 8}, {2, 26, 24, Game.RIGHT, 4, 24}, {1, 26, 14, Game.RIGHT, 4, 14},
    };
    /**
     * The title box focus for each map number, indexed by map. Maps 5, 6 and 7 share box 3, and
     * maps 8, 9 and 10 share box 4. No way leads to map 0, so its entry is unused.
     */
    private static final int[] REGION = {0, 0, 1, 1, 2, 3, 3, 3, 4, 4, 4};

    @Test
    public void everyExitLeadsToItsNeighbourAndBack() {
        Game.newGame();
        // the story's guards and bosses stand aside from stage 7 on (the slime, guards 5 and 13)
        GameCanvas.stageIndex = 7;
        // Mode 8 reloads the current map, as it does in Game.enterMap.
        GameCanvas.mode = 8;
        Game.waitFor("map 1 again", () -> GameCanvas.mode == 13);
        // Each row starts on the map the row before reached. The chain runs 1 to 2, 3, 4, 8, 9,
        // 10, back through 9, 8, 4, on to 5, 6, 7, then down again to 1, so the rows cannot be
        // reordered.
        for (int[] way : WAYS) {
            int from = GameCanvas.currentMap;
            Game.placeHero(way[1], way[2]);
            Game.holdUntil(way[3], from + " -> " + way[0], () -> GameCanvas.currentMap == way[0] && GameCanvas.mode == 13);
            assertEquals("arrival on " + way[0], way[4], Game.hero().tileX);
            assertEquals("arrival on " + way[0], way[5], Game.hero().tileY);
            assertEquals("title box of " + way[0], REGION[way[0]], GameCanvas.focusIndex);
            // On map 10 the test also walks up from (2, 4) to check that the top edge at row 0
            // stops the hero without changing the map.
            if (way[0] == 10) {
                Game.placeHero(2, 4);
                assertArrayEquals("the map's top edge stops the hero", new int[] {2, 0}, Game.walkUntilStopped(Game.UP));
                assertEquals(10, GameCanvas.currentMap);
            }
        }
    }
}
