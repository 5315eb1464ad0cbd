/*
 * Checks talking to characters on map 1. It pages one character's text and checks the stage, item
 * and guard changes that talk brings. It also checks the shop, where buying and selling follow the
 * gold, bag space and quest items.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TalkTest {
    private static final Player player = GameCanvas.player;

    @Test
    public void talkingToHasselPagesHisTextAndSetsStage2() {
        Game.newGameOnMap();
        Game.placeHero(20, 20);
        // LEFT turns the hero toward the character, and FIRE starts the talk.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        GameScreen screen = GameCanvas.renderer;
        assertEquals("Hassel stands in slot 1", 1, screen.targetId);
        int presses = 0;
        while (screen.targetId != -1) {
            // every page of the 116 characters paints, the last with the 4 left over
            screen.paintMessage(Image.createImage(128, 128).getGraphics());
            Game.press(Game.FIRE);
            presses++;
        }
        // Pages 0, 2, and so on up to 14 make 8 presses before targetId returns to -1.
        assertEquals("pages 0, 2 .. 14 of 8 characters, then the end", 8, presses);
        assertEquals(2, GameCanvas.stageIndex);
        assertEquals("stage 2 gives item 10", 10, player.items[1]);
        for (Mover actor : screen.actors) {
            // The guard that stood at (1, 14) and blocked the way out in MapTest is no longer on
            // the map.
            boolean guard = actor.slot != -1 && actor.tileX == 1 && actor.tileY == 14;
            assertFalse("the guard has gone from the way out", guard);
        }
    }

    @Test
    public void shopBuysAndSellsAtHalfPrice() {
        Game.newGameOnMap();
        Game.placeHero(11, 6);
        Game.talk(Game.LEFT);
        assertEquals("the shop", 11, GameCanvas.mode);
        Game.press(Game.FIRE);
        assertEquals("the buy list", 1, GameCanvas.shopState);
        Game.press(Game.FIRE);
        // Buying item 1 for 50 takes the gold from 100 to 50, and the item lands in slot 1 beside
        // the starting potion.
        assertEquals("item 1 costs 50", 50, player.gold);
        assertEquals(1, player.items[1]);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("the sell list", 2, GameCanvas.shopState);
        // FIRE sells the potion in slot 0 for half of 50, taking the gold from 50 to 75.
        Game.press(Game.FIRE);
        assertEquals("sold for half", 75, player.gold);
        assertEquals(0, player.items[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("left the shop", 5, GameCanvas.mode);
    }

    @Test
    public void shopTakesGoldOnlyForWhatTheBagTakesAndSellsNoQuestItems() {
        Game.newGameOnMap();
        Game.placeHero(11, 6);
        Game.talk(Game.LEFT);
        for (int i = 0; i < player.items.length; i++) {
            // Every bag slot is filled, so the purchase below finds no room.
            player.items[i] = 2;
        }
        player.items[9] = 31;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // With the bag full, the shop shows shopState 3 and keeps the 100 gold.
        assertEquals("包满了", 3, GameCanvas.shopState);
        assertEquals("no gold taken", 100, player.gold);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.shopState);
        player.items[0] = 0;
        // 49 gold is one short of item 1's price, with slot 0 empty again.
        player.gold = 49;
        Game.press(Game.FIRE);
        assertEquals("too poor: nothing bought", 49, player.gold);
        assertEquals(0, player.items[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // UP moves to the quest item in slot 9.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("the quest item is not sold", 31, player.items[9]);
        assertEquals(49, player.gold);
    }
}
