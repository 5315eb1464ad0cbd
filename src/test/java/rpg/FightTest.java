/*
 * Drives fights in the running game and checks the hero, the enemy and the rewards as each turn
 * ends. Each test begins with Game.toMap, which starts the MIDlet anew on a chosen map and stage.
 * It then either walks into a map enemy through Game.fight or talks to a boss, and picks fight
 * menu entries with Game.fightMenu. It follows the turn cycle by waiting on
 * GameCanvas.battleState: 0 is the menu, 4 the enemy's turn, 8 the rewards and 9 the defeat.
 * Random outcomes are fixed with Game.seed just before the action that draws them.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FightTest {
    /**
     * Both fighters are read once, when the class loads, so every test assumes GameCanvas keeps
     * the same Player objects across the restarts that Game.toMap performs.
     */
    private static final Player player = GameCanvas.player;
    private static final Player enemy = GameCanvas.leftFighter;

    @Test
    public void touchingAnEnemyStartsAFightThatEndsInRewards() {
        Game.toMap(6, 1, 25, 10);
        // Game.fight stops every actor wandering, sets the enemy in actor slot 3 two tiles right
        // of the hero, and holds RIGHT until the fight begins.
        Game.fight(3);
        assertEquals("enemy 3 of map 6", 3, enemy.id);
        assertEquals("the fight draws the enemy", 10, GameCanvas.renderer.enemyType);
        Game.fightMenu(0);
        Game.waitFor("the enemy's turn", () -> GameCanvas.battleState == 4);
        // The attack does 40 - 15 = 25 damage, so the enemy's 34 hp drop to 9 and it survives to
        // take its turn.
        assertEquals("attack 40 against defence 15", 34 - 25, enemy.hp);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        // The hero starts on 20 hp, the max that the heals in the other tests restore, and the
        // enemy's hit of 2 leaves 18.
        assertEquals("rank 20 against defence 22 deals 2", 18, player.hp);
        // The predicate draws in the same order as the game, so this must run just before the
        // attack; any earlier draw from GameCanvas.rng would shift the rolls.
        Game.seed(r -> Game.draw(r, 40) < player.luck);
        Game.fightMenu(0);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        assertEquals("no enemy once it has fallen", -1, GameCanvas.renderer.enemyType);
        // The new game's 100 gold plus this enemy's 18.
        assertEquals(100 + 18, player.gold);
        assertEquals(2, player.level);
        assertEquals("level 2 learns spell 3", 3, player.magic[0]);
        assertEquals("the drop, entry 0 of enemy 3", 1, GameCanvas.rewards[2]);
        // The drop goes into bag slot 1, because slot 0 still holds the starting potion.
        assertEquals(1, player.items[1]);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        // A slot of -1 marks an actor that has left the map.
        assertEquals("the enemy has left the map", -1, GameCanvas.renderer.actors[3].slot);
        int x = Game.hero().tileX;
        // Holding LEFT for 160 ms shows that leaving the fight does not leave the hero stuck.
        Game.hold(Game.LEFT, 160);
        assertNotEquals("the hero walks on", x, Game.hero().tileX);
    }

    @Test
    public void escapeSucceedsOneTimeInFourElseTheEnemyActs() {
        Game.toMap(2, 1, 25, 10);
        Game.fight(1);
        // Game.draw(r, 4) takes values 0 to 3, so this picks a seed whose first roll is one of the
        // three that fail.
        Game.seed(r -> Game.draw(r, 4) != 0);
        Game.fightMenu(3);
        Game.waitFor("the failed escape", () -> GameCanvas.mode == 15);
        // LEFT_SOFT closes the failed-escape message, and the enemy then gets its turn.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the enemy's turn", () -> GameCanvas.mode == 6 && GameCanvas.battleState == 4);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        // A failed escape costs the turn: the enemy hits for 2, as in the attack test.
        assertEquals(18, player.hp);
        // A roll of 0 lets the hero escape, and the fight ends without rewards.
        Game.seed(r -> Game.draw(r, 4) == 0);
        Game.fightMenu(3);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        int x = Game.hero().tileX;
        Game.hold(Game.LEFT, 160);
        assertNotEquals("the hero walks on", x, Game.hero().tileX);
    }

    @Test
    public void rewardsGrantOnlyTheDropRolledInThatFight() {
        Game.toMap(2, 1, 25, 10);
        Game.fight(1);
        Game.seed(r -> Game.draw(r, 40) < player.luck);
        Game.fightMenu(0);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        // The first fight is seeded to roll the drop, which fills bag slot 1.
        assertEquals(1, player.items[1]);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        Game.fight(2);
        // The three draws are the luck roll, failed here, and then two more rolls that the seed
        // also fixes.
        Game.seed(r -> Game.draw(r, 40) >= player.luck && Game.draw(r, 20) <= 16 && Game.draw(r, 10) <= 4);
        Game.fightMenu(0);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        // rewards[2] of -1 means no drop was rolled. items[2] staying 0 shows that the first
        // fight's drop is not granted a second time.
        assertEquals("no drop this time", -1, GameCanvas.rewards[2]);
        assertEquals(0, player.items[2]);
    }

    @Test
    public void spellsSpendMpToHealOrHitOneOrAllEnemies() {
        Game.toMap(2, 1, 25, 10);
        Game.fight(1);
        // Spells 1, 3, 7 and 4 fill the list in this order, so each DOWN moves to the next of
        // them.
        player.magic[0] = 1;
        player.magic[1] = 3;
        player.magic[2] = 7;
        player.magic[3] = 4;
        player.mp = 30;
        player.maxMp = 30;
        player.hp = 5;
        Game.fightMenu(1);
        Game.press(Game.FIRE);
        Game.waitFor("the heal", () -> GameCanvas.battleState == 7);
        Game.waitFor("the enemy's turn", () -> GameCanvas.battleState == 4);
        // The heal lifts 5 hp to the max of 20. Spell 1 costs 30 - 26 = 4 mp.
        assertEquals("heal 20 up to max hp", 20, player.hp);
        assertEquals(26, player.mp);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        Game.fightMenu(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the enemy's turn", () -> GameCanvas.battleState == 4);
        // 20 - 9 = 11 damage leaves the enemy on 9 hp. Spell 3 costs 26 - 19 = 7 mp.
        assertEquals("spell 3: power 20 against defence 9", 20 - 11, enemy.hp);
        assertEquals(19, player.mp);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        Game.fightMenu(1);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Spell 7 costs more than the 19 mp left. battleState stays 3, the spell list, and no mp
        // is spent.
        assertEquals("too little mp for spell 7 keeps the list open", 3, GameCanvas.battleState);
        assertEquals(19, player.mp);
        // This is the fourth slot, spell 4, which costs 19 - 11 = 8 mp.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        // enemy.id of -1 means no enemy is left to fight.
        assertEquals("spell 4 hits all for 40", -1, enemy.id);
        assertEquals(11, player.mp);
    }

    @Test
    public void theAttackAfterAHealOrAWinningSpellIsAPlainOne() {
        Game.toMap(2, 1, 25, 10);
        Game.fight(1);
        player.magic[0] = 1;
        player.magic[1] = 4;
        player.mp = 30;
        // Template 0 is loaded into the right fighter here and again after the second fight
        // starts, so both fights begin with it in the same state.
        GameCanvas.rightFighter.loadFromTemplate(0);
        Game.fightMenu(1);
        Game.press(Game.FIRE);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        Game.fightMenu(0);
        // fightMenu(0) has already pressed FIRE. The test expects this extra FIRE to leave
        // battleState at 1, a plain attack, rather than repeat the last spell.
        Game.press(Game.FIRE);
        assertEquals("after the heal", 1, GameCanvas.battleState);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        Game.fightMenu(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        Game.fight(2);
        GameCanvas.rightFighter.loadFromTemplate(0);
        Game.fightMenu(0);
        Game.press(Game.FIRE);
        assertEquals("after spell 4 won the last fight", 1, GameCanvas.battleState);
    }

    @Test
    public void aPotionUsedInTheFightCostsTheTurn() {
        Game.toMap(2, 1, 25, 10);
        Game.fight(1);
        player.hp = 5;
        // Slot 1 holds quest item 31, the one the key quest uses; slot 0 keeps the starting
        // potion.
        player.items[1] = 31;
        Game.fightMenu(2);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // FIRE on the quest item leaves battleState at 2, the item list, so the turn is not spent.
        assertEquals("a quest item is not used", 2, GameCanvas.battleState);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the enemy's turn", () -> GameCanvas.battleState == 4);
        assertEquals("potion 1 heals up to max hp", 20, player.hp);
        assertEquals("the potion is used up", 0, player.items[0]);
        Game.waitFor("the menu again", () -> GameCanvas.battleState == 0);
        // Using the potion cost the turn: the enemy hits for 2 after the heal to 20.
        assertEquals(18, player.hp);
    }

    @Test
    public void defeatLeadsBackToTheTitle() {
        Game.toMap(6, 1, 25, 10);
        Game.fight(3);
        // At 2 hp, the hit of 2 that this enemy deals brings the hero to exactly 0.
        player.hp = 2;
        Game.fightMenu(0);
        Game.waitFor("the defeat", () -> GameCanvas.battleState == 9);
        assertEquals(0, player.hp);
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> GameCanvas.mode == 3 && GameCanvas.subMode == 1);
    }

    @Test
    public void slimeBossTalkedToFightsWithoutEscapeAndDropsItem12() {
        // Stage 2 with the hero at (25, 8) on map 3 puts the slime to the hero's right.
        Game.toMap(3, 2, 25, 8);
        Game.talk(Game.RIGHT);
        Game.waitFor("the fight menu", () -> GameCanvas.mode == 6 && GameCanvas.battleState == 0);
        assertEquals("the slime's talk sets stage 4", 4, GameCanvas.stageIndex);
        assertEquals("the fight draws boss 101", 101, GameCanvas.renderer.enemyType);
        // A roll of 0 escapes from a normal fight, so the failed escape shows that the boss fight
        // refuses to let the hero escape.
        Game.seed(r -> Game.draw(r, 4) == 0);
        Game.fightMenu(3);
        Game.waitFor("the failed escape", () -> GameCanvas.mode == 15);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the menu again", () -> GameCanvas.mode == 6 && GameCanvas.battleState == 0);
        // The boss's hp is cut to 10 so that the test's single attack ends the fight.
        enemy.hp = 10;
        Game.fightMenu(0);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        assertEquals(-1, GameCanvas.renderer.enemyType);
        assertEquals("the slime's fixed drop", 12, player.items[1]);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        // placeHero removes the map enemies and stops the npcs, so nothing blocks the walk right
        // onto map 4.
        Game.placeHero(25, 8);
        Game.holdUntil(Game.RIGHT, "the way on to the town", () -> GameCanvas.currentMap == 4);
    }

    @Test
    public void keyQuestThroughTheFireBirdsDropOpensTheTomb() {
        Game.toMap(4, 4, 12, 22);
        Game.talk(Game.LEFT);
        assertEquals("the blacksmith sends the hero to the fire pool", 5, GameCanvas.stageIndex);
        // From (26, 22) the hero walks right onto map 8. The wait needs mode 13, the title box on
        // arrival.
        Game.placeHero(26, 22);
        Game.holdUntil(Game.RIGHT, "the way to the fire pool, its guard gone",
            () -> GameCanvas.currentMap == 8 && GameCanvas.mode == 13);
        Game.enterMap(10, 4, 16);
        Game.placeHero(2, 2);
        Game.talk(Game.UP);
        Game.waitFor("the fight menu", () -> GameCanvas.mode == 6 && GameCanvas.battleState == 0);
        assertEquals(102, GameCanvas.renderer.enemyType);
        enemy.hp = 10;
        Game.fightMenu(0);
        Game.waitFor("the rewards", () -> GameCanvas.battleState == 8);
        // The fire bird's drop goes into bag slot 1, and the fight moves the stage from 5 to 6.
        assertEquals("the fire bird's fixed drop", 31, player.items[1]);
        assertEquals(6, GameCanvas.stageIndex);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameCanvas.mode == 5);
        Game.enterMap(4, 12, 22);
        Game.talk(Game.LEFT);
        assertEquals(7, GameCanvas.stageIndex);
        // Talking again turns the quest item into item 32 in the same slot, and the stage moves to
        // 7.
        assertEquals("item 31 is taken for the key", 32, player.items[1]);
        Game.placeHero(16, 6);
        Game.holdUntil(Game.UP, "the tomb door, its guard gone", () -> GameCanvas.currentMap == 5);
    }

    @Test
    public void lastBossEndsTheGameWithTheVictoryScreen() {
        Game.toMap(7, 7, 2, 9);
        Game.talk(Game.LEFT);
        Game.waitFor("the fight menu", () -> GameCanvas.mode == 6 && GameCanvas.battleState == 0);
        assertEquals(103, GameCanvas.renderer.enemyType);
        enemy.hp = 10;
        Game.fightMenu(0);
        // On beating the last boss, battleState 8 shows the victory screen, not the rewards.
        Game.waitFor("the victory screen", () -> GameCanvas.battleState == 8);
        // targetId 103 tells the victory screen apart from ordinary rewards.
        assertEquals(103, GameCanvas.renderer.targetId);
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> GameCanvas.mode == 3 && GameCanvas.subMode == 1);
    }
}
