/*
 * Runs a small role-playing game on a full-screen canvas. run loops about every 50 ms, calling
 * readKeys, then updateState, then repaint with serviceRepaints, so each frame's state is settled
 * before paint draws it. Both updateState and paint branch on the static mode and then on that
 * screen's sub-state (subMode, menuPage, battleState, shopState). Input goes to updateScreen,
 * updateMenu, updateMap, updateBattle or updateShop, and drawing goes through the shared
 * GameScreen renderer. Key events only set or clear bits in pendingKeys, which readKeys turns into
 * this frame's pressedKeys and heldKeys. The static tick counter times the splash screens, map
 * entry and each battle animation, and progress lives in the shared player and two enemy Player
 * objects, saved to and loaded from one record-store record.
 */
package rpg;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    long lastTick;
    private int pendingKeys; // Keys currently held down, updated by key events
    /* Keys of a tap released before a frame could read them */
    private int savedKeys;
    /* Keys newly pressed this frame */
    public int pressedKeys;
    /**
     * Keys that were down at the previous readKeys. Comparing it with pendingKeys gives the newly
     * pressed bits in pressedKeys, and updateMap reads it directly so that holding a direction
     * keeps the hero walking.
     */
    public int heldKeys;
    /* Enemy that attacks or is attacked: 1 left, 2 right */
    public int side;
    /**
     * Mode to go back to from the pause screen (mode 7, set by hideNotify) or from the
     * failed-escape notice (mode 15). Both handlers restore it and then reset it to 0.
     */
    public int savedMode;
    /**
     * Single GameScreen shared by every method here. It owns the data tables, the menu cursor
     * menuIndex, the images and the animation offsets that the update methods change and paint
     * draws. The constructor creates it with a 128 by 128 size.
     */
    public static GameScreen renderer;
    /**
     * Row of renderer.shopStock shown by the buy list; updateShop reads item ids from that row
     * starting at column 3.
     */
    public static int shopIndex;
    /**
     * Top-level screen chosen by updateState and paint. 0 stops run, 1 and 2 are timed splash
     * screens, 3 is the title flow, 4 the menu, 5 the map and 6 battle. 7 is pause, 8 and 9 load
     * the map or a battle in one frame, 11 is the shop, 12 the stage dialog, 13 the region title
     * and 15 the failed-escape notice. Values 10 and 14 have no update and no drawing.
     */
    public static int mode;
    /**
     * Title-flow screen inside mode 3: 0 waits for any key, 1 is the five-entry main menu, 2 the
     * about pages, 3 the help pages and 4 the notice shown when no saved game loads.
     */
    public static int subMode;
    /**
     * Page inside mode 4. Page 5 is the root list whose entries 0 to 4 open pages 3, 1, 4, 0 and
     * 2. Pages 6, 7 and 8 are the item actions, the spell detail and the save-done screens.
     */
    public static int menuPage;
    public static int shopState;
    /**
     * Battle step inside mode 6: 0 command menu, 1 hero attack, 2 item bag, 3 spell list, 4 enemy
     * turn, 5 target choice, 6 attack spell, 7 healing spell, 8 victory, 9 defeat and 10 opening
     * flash. Steps 1, 4, 6, 7 and 10 are timed by tick.
     */
    public static int battleState;
    /**
     * Map id looked up in mapEnemies, regionMaps and dialogIndex and passed to enterMap. It is
     * written to and read from the save record.
     */
    public static int currentMap;
    /**
     * Story progress. It selects the dialogIndex row used for stage dialogs and quest drops, and
     * it rises by one when a quest item drops. Leaving the shop may set it to 14 or 15, and a new
     * game starts it at 1.
     */
    public static int stageIndex;
    /**
     * Frame counter shared by all modes. Its meaning depends on the current mode and battleState,
     * so each hand-over sets it to the value the next state expects: 0 for animations, and 5 or 1
     * for the map countdown.
     */
    public static int tick;
    public static int focusIndex;
    /**
     * Inventory or spell slot remembered while its detail page (6 or 7) is open. On return, page 6
     * copies it back into menuIndex so the cursor stays on that slot.
     */
    public static int lastIndex;
    /**
     * Index into renderer.actors of the map actor behind the current fight; after a victory that
     * actor's slot is set to -1.
     */
    public static int foeSlot;
    /* Battle rewards: gold, experience and one item drop per enemy */
    public static int[] rewards = {-1, -1, -1, -1};
    /**
     * The spell chosen in battle, as returned by castSpell. [0] is -1 when the next attack is a
     * plain one.
     */
    public static int[] chosenSpell = {-1, -1, -1};
    /**
     * Enemy id for the next battle. Mode 9 uses it once and resets it to -1, and while it is -1,
     * startEncounterId is used instead.
     */
    public static int nextEncounterId;
    public static int startEncounterId;
    /**
     * When true, the next updateMap call starts battle loading (mode 9). Leaving battle by victory
     * or escape sets it back to false, or the map would start the fight again at once.
     */
    public static boolean fightQueued;
    /**
     * Rolls use nextInt() >>> 1, which drops the sign bit so the % result is never negative; a raw
     * -7 % 4 would be -3.
     */
    public static Random rng = new Random();
    public static Player player = new Player();
    /**
     * Left and right enemy slots of a battle. An id of -1 marks a slot as empty or defeated, and
     * the turn order and victory checks in updateBattle test these ids.
     */
    public static Player leftFighter = new Player();
    public static Player rightFighter = new Player();
    /**
     * Record store opened by loadGame; saveGame uses its own local variable of the same name
     * instead.
     */
    RecordStore store;

    /**
     * Starts on the first splash screen (mode 1) with tick 0, so updateState moves to the second
     * splash after 40 frames. nextEncounterId starts empty, so the first battle uses
     * startEncounterId.
     */
    public GameCanvas() {
        renderer = new GameScreen(128, 128);
        renderer.loadFirstScreen();
        mode = 1;
        nextEncounterId = -1;
        tick = 0;
    }

    /**
     * Called for the repaint requested in run. It is synchronized like updateState, so it never
     * draws while an update is half done. Drawing is chosen by mode and then by that mode's
     * sub-state, and modes 0, 10 and 14 draw nothing.
     */
    public synchronized void paint(Graphics g) {
        switch (mode) {
            case 1:
            case 2:
                renderer.paintBackdrop(g);
                break;
            case 3:
                switch (subMode) {
                    case 0: {
                        int col = 0xAD964A;
                        // The prompt flashes white on frames where tick is a multiple of 15.
                        // updateScreen keeps tick between 0 and 99, so that is 7 frames in every
                        // 100 (0, 15, ... 90).
                        if (tick % 15 == 0) {
                            col = 0xFFFFFF;
                        }
                        renderer.paintPressAnyKey(g, col);
                        break;
                    }
                    case 1:
                        renderer.paintMainMenu(g);
                        break;
                    case 2:
                        renderer.paintAbout(g);
                        break;
                    case 3:
                        renderer.paintHelp(g);
                        break;
                    case 4:
                        renderer.paintNoRecord(g);
                        break;
                }
                break;
            case 4:
                switch (menuPage) {
                    case 0:
                        renderer.paintStats(g);
                        break;
                    case 1:
                        renderer.paintItemsEquip(g);
                        break;
                    case 2:
                        renderer.paintSaveMenu(g);
                        break;
                    case 3:
                        renderer.paintInventory(g);
                        break;
                    case 4:
                        renderer.paintMagicList(g);
                        break;
                    case 5:
                        renderer.paintStatus(g);
                        break;
                    case 6:
                        renderer.paintItemInfo(g);
                        break;
                    case 7:
                        renderer.paintMagicInfo(g);
                        break;
                    case 8:
                        renderer.paintSaveDone(g);
                        break;
                }
                break;
            case 5:
                // The clip is reset to the whole screen before the fill and the map, so a clip set
                // by an earlier draw call cannot cut them off.
                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.clipRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                renderer.paintFill(g, 0x573C1);
                renderer.paintMap(g);
                break;
            case 6:
                switch (battleState) {
                    case 0:
                        renderer.paintFightMenu(g);
                        break;
                    case 1:
                        renderer.paintHeroDamage(g);
                        break;
                    case 2:
                        renderer.paintItemBag(g);
                        break;
                    case 3:
                        renderer.paintSpellList(g);
                        break;
                    case 4:
                        renderer.paintEnemyDamage(g);
                        break;
                    case 5:
                        renderer.paintFightBase(g);
                        break;
                    case 6:
                        renderer.paintEnemyMagic(g);
                        break;
                    case 7:
                        renderer.paintHeroMagic(g);
                        break;
                    case 8:
                        // targetId 103 shows the final victory screen and any other value shows
                        // the reward screen. updateBattle step 8 checks the same id to choose
                        // between the title and the map.
                        if (renderer.targetId == 103) {
                            renderer.paintVictory(g);
                        } else {
                            renderer.paintReward(g);
                        }
                        break;
                    case 9:
                        renderer.paintDefeat(g);
                        break;
                    case 10:
                        // Opening flash: red on even ticks and white on odd ones, so the colour
                        // changes every frame for the 10 frames of step 10. The offsets are zeroed
                        // so the fight starts with all sprites in their home places.
                        int c = 0xFFFFFF;
                        if (tick % 2 == 0) {
                            c = 0xFF0000;
                        }
                        renderer.enemyOffsetX = 0;
                        renderer.heroOffsetX = 0;
                        renderer.rightEnemyOffsetX = 0;
                        renderer.paintFightStart(g, c);
                        break;
                }
                break;
            case 7:
                renderer.paintPause(g);
                break;
            case 8:
            case 9:
                renderer.paintLoading(g);
                break;
            case 11:
                // The shop is drawn over the map, which is filled and painted first.
                renderer.paintFill(g, 0x573C1);
                renderer.paintMap(g);
                renderer.paintBuyMenu(g);
                break;
            case 12:
                renderer.paintTaskDialog(g);
                break;
            case 13:
                renderer.paintTitleBox(g);
                break;
            case 15:
                renderer.paintEscapeFail(g);
                break;
        }
    }

    /**
     * Computes and grants the rewards once every enemy is down. [0] and [1] are the sums of both
     * fighters' gold and experience. For each enemy a drop is rolled from its three items
     * entries: entry 0 when a roll below 40 is under player.luck (luck 10 gives 10 in 40,
     * which is 25%), else entry 1 with 3 in 20, else entry 2 with 1 in 2.
     */
    public void grantRewards() {
        rewards[0] = leftFighter.gold + rightFighter.gold;
        rewards[1] = leftFighter.exp + rightFighter.exp;
        rewards[2] = -1;
        rewards[3] = -1;
        // Each else-branch draws a new number, so the chances multiply. With luck 10, entry 0
        // comes 10 in 40 (25%), entry 1 comes 3/4 x 3/20 = 9/80 and entry 2 comes 3/4 x 17/20 x
        // 1/2 = 51/160; the rest of the time nothing drops. A luck of 40 or more makes entry 0
        // certain.
        if ((rng.nextInt() >>> 1) % 40 < player.luck) {
            rewards[2] = leftFighter.items[0];
        } else if ((rng.nextInt() >>> 1) % 20 > 16) {
            rewards[2] = leftFighter.items[1];
        } else if ((rng.nextInt() >>> 1) % 10 > 4) {
            rewards[2] = leftFighter.items[2];
        }
        if ((rng.nextInt() >>> 1) % 40 < player.luck) {
            rewards[3] = rightFighter.items[0];
        } else if ((rng.nextInt() >>> 1) % 20 > 16) {
            rewards[3] = rightFighter.items[1];
        } else if ((rng.nextInt() >>> 1) % 10 > 4) {
            rewards[3] = rightFighter.items[2];
        }
        // Gold and experience are granted before the item step, so a failure inside the try below
        // still leaves them granted.
        player.gold += rewards[0];
        player.gainExp(rewards[1]);
        // Only rewards[2] is granted as an item. targetId 101 and 102 replace it with a fixed
        // item.
        try {
            if (renderer.targetId == 101) {
                rewards[2] = 12;
                player.addItem(rewards[2]);
            } else if (renderer.targetId == 102) {
                rewards[2] = 31;
                player.addItem(rewards[2]);
            } else if ((rewards[2] != -1) && (rewards[2] != 0)) {
                // i is the dropped item's itemTable row and j is the current stage's row in
                // dialogIndex. An id with no itemTable row gives i = -1, and reading itemTable[-1]
                // throws, which the catch turns into no item added.
                int i = renderer.findRowIndex(renderer.itemTable, rewards[2]);
                int j = renderer.findRowIndex(renderer.dialogIndex, stageIndex);
                if (renderer.itemTable[i][1] != 7) {
                    player.addItem(rewards[2]);
                } else if ((j != -1) && (i != -1) && (renderer.itemTable[i][0] == renderer.dialogIndex[j][3])) {
                    // Quest items only drop when they belong to the current stage
                    stageIndex = stageIndex + 1;
                    player.addItem(rewards[2]);
                } else {
                    rewards[2] = -1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Advances the battle by one frame. Menu steps (0, 2, 3, 5) act on pressedKeys. Timed steps
     * (1, 4, 6, 7, 10) count tick, apply damage or healing on fixed frames and then pass to the
     * enemy turn (4), which returns to the command menu or ends in defeat (9). Victory (8) is
     * reached from steps 1 and 6 once both enemy ids are -1, and grantRewards runs once, on that
     * switch.
     */
    public void updateBattle() {
        switch (battleState) {
            case 0:
                // 0x10 and 0x1000 move the cursor over the four commands (attack, spell, item,
                // escape), and either 0x2000 or 0x20 confirms. keyPressed sets 0x10 for KEY_NUM1
                // or code -3, and 0x1000 for KEY_NUM9 or -4.
                if ((pressedKeys & 0x10) != 0) {
                    renderer.scrollMenuUp(0, 3);
                } else if ((pressedKeys & 0x1000) != 0) {
                    renderer.scrollMenuDown(3, 0);
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    switch (renderer.menuIndex) {
                        case 0:
                            // Attack: with two living enemies the player picks a target first
                            // (state 5). With one, that enemy is attacked at once. With none,
                            // nothing happens. chosenSpell[0] of -1 tells state 5 that no spell
                            // left from an earlier turn is cast.
                            if ((leftFighter.id != -1) && (rightFighter.id != -1)) {
                                chosenSpell[0] = -1;
                                renderer.menuIndex = 0;
                                battleState = 5;
                                return;
                            }
                            if (leftFighter.id != -1) {
                                side = 1;
                                battleState = 1;
                                tick = 0;
                                renderer.menuIndex = 0;
                                return;
                            }
                            if (rightFighter.id != -1) {
                                side = 2;
                                battleState = 1;
                                tick = 0;
                                renderer.menuIndex = 0;
                                return;
                            }
                            break;
                        case 1:
                            battleState = 3;
                            renderer.menuIndex = 0;
                            return;
                        case 2:
                            battleState = 2;
                            renderer.menuIndex = 0;
                            return;
                        case 3:
                            // Escape succeeds one time in four, never against special enemies
                            if (((rng.nextInt() >>> 1) % 4 != 0) || ((leftFighter.id == 101) || (leftFighter.id == 102) || (leftFighter.id == 103) || (rightFighter.id == 101) || (rightFighter.id == 102) || (rightFighter.id == 103))) {
                                if (leftFighter.id != -1) {
                                    side = 1;
                                } else if (rightFighter.id != -1) {
                                    side = 2;
                                }
                                // A failed escape shows notice mode 15 and keeps mode 6 in
                                // savedMode. Dismissing the notice in updateState sets battleState
                                // 4, so the enemy chosen in side attacks next with tick already at
                                // 0.
                                savedMode = mode;
                                mode = 15;
                                tick = 0;
                                return;
                            }
                            // Escaping returns to the map and rewards nothing. The fight images
                            // are swapped for the menu images, fightQueued is cleared so updateMap
                            // does not restart the battle, and targetId is dropped.
                            mode = 5;
                            renderer.releaseImages();
                            renderer.loadMenuImages();
                            fightQueued = false;
                            renderer.targetId = -1;
                            break;
                    }
                }
                break;
            case 1:
                // Frame 28 ends the hero's attack. Both ids at -1 means victory. Otherwise the
                // first living enemy, left before right, takes the enemy turn from tick 0.
                if (tick == 28) {
                    if ((leftFighter.id == -1) && (rightFighter.id == -1)) {
                        battleState = 8;
                        grantRewards();
                        return;
                    }
                    if (leftFighter.id != -1) {
                        side = 1;
                    } else if (rightFighter.id != -1) {
                        side = 2;
                    }
                    battleState = 4;
                    tick = 0;
                }
                switch (tick) {
                    case 3:
                        renderer.heroFrame = 1;
                        break;
                    // Damage is attack minus the target's defense, at least 2: attack 15 against
                    // defense 9 deals 6, and attack 8 deals 2. It is subtracted at frame 6, before
                    // the shake ends. enemyOffsetX moves the left enemy and rightEnemyOffsetX the
                    // right one, and the -3, +3, +3, -3 steps add up to 0.
                    case 6:
                        renderer.heroFrame = 2;
                        if (side == 1) {
                            renderer.enemyOffsetX -= 3;
                            if (player.getAttack() > leftFighter.baseDefense) {
                                renderer.damageValue = player.getAttack() - leftFighter.baseDefense;
                            } else {
                                renderer.damageValue = 2;
                            }
                            leftFighter.hp -= renderer.damageValue;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX -= 3;
                            if (player.getAttack() > rightFighter.baseDefense) {
                                renderer.damageValue = player.getAttack() - rightFighter.baseDefense;
                            } else {
                                renderer.damageValue = 2;
                            }
                            rightFighter.hp -= renderer.damageValue;
                        }
                        break;
                    case 9:
                        renderer.damageOffsetY -= 2;
                        break;
                    case 12:
                        renderer.heroFrame = 1;
                        if (side == 1) {
                            renderer.enemyOffsetX += 3;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX += 3;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 15:
                        if (side == 1) {
                            renderer.enemyOffsetX += 3;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX += 3;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 18:
                        if (side == 1) {
                            renderer.enemyOffsetX -= 3;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX -= 3;
                        }
                        // Frame 18 retires any enemy whose hp fell to 0 or below by setting its id
                        // and sprite type to -1. Both sides are checked, whichever side was hit.
                        // targetId is cleared only for ordinary ids below 100, so ids 101 to 103
                        // remain for grantRewards and the victory screen.
                        if (leftFighter.hp <= 0) {
                            if (renderer.targetId < 100) {
                                renderer.targetId = -1;
                            }
                            renderer.enemyType = -1;
                            leftFighter.id = -1;
                        }
                        if (rightFighter.hp <= 0) {
                            renderer.rightEnemyType = -1;
                            rightFighter.id = -1;
                        }
                        renderer.heroFrame = 0;
                        renderer.damageOffsetY -= 2;
                        break;
                    case 21:
                        renderer.heroFrame = 0;
                        renderer.damageOffsetY = 0;
                        renderer.damageValue = -1;
                        break;
                    case 24:
                        renderer.heroFrame = 0;
                        break;
                }
                tick++;
                break;
            case 2:
                // The bag lists ten slots (0 to 9). 0x200 and 0x40 move, and 0x800 goes back to
                // the command menu with the cursor on the item entry.
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 9);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(9, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    battleState = 0;
                    renderer.menuIndex = 2;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    // Empty slots and quest items (type 7 in itemTable column 1) do nothing. Using
                    // anything else costs the turn: the enemy turn starts at once, with no hero
                    // animation.
                    int k = renderer.findRowIndex(renderer.itemTable, player.items[renderer.menuIndex]);
                    if ((player.items[renderer.menuIndex] != 0) && (renderer.itemTable[k][1] != 7)) {
                        useItem(renderer.menuIndex);
                        if (leftFighter.id != -1) {
                            side = 1;
                        } else if (rightFighter.id != -1) {
                            side = 2;
                        }
                        battleState = 4;
                        tick = 0;
                        renderer.menuIndex = 0;
                        return;
                    }
                }
                break;
            case 3:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 9);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(9, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    battleState = 0;
                    renderer.menuIndex = 1;
                } else if ((((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) && (player.magic[renderer.menuIndex] != 0)) {
                    for (int l = 0; l < chosenSpell.length; l++) {
                        chosenSpell[l] = -1;
                    }
                    // Too little mp leaves chosenSpell[0] at -1 and keeps the list open.
                    chosenSpell = castSpell(renderer.menuIndex);
                    if (chosenSpell[0] != -1) {
                        if (chosenSpell[0] == 1) {
                            battleState = 7;
                            renderer.healValue = -1;
                            renderer.magicOffsetY = 0;
                            tick = 0;
                            return;
                        }
                        if (chosenSpell[0] == 2) {
                            // A single-target spell needs a target only when both enemies live.
                            // chosenSpell keeps the spell for step 5, which then goes to step 6
                            // instead of a plain attack.
                            if ((leftFighter.id != -1) && (rightFighter.id != -1)) {
                                renderer.menuIndex = 0;
                                battleState = 5;
                            } else if (leftFighter.id != -1) {
                                side = 1;
                                battleState = 6;
                                tick = 0;
                            } else if (rightFighter.id != -1) {
                                side = 2;
                                battleState = 6;
                                tick = 0;
                            }
                            renderer.menuIndex = 0;
                            return;
                        }
                        if (chosenSpell[0] == 3) {
                            battleState = 6;
                            tick = 0;
                            renderer.menuIndex = 0;
                            return;
                        }
                    }
                }
                break;
            case 4:
                // Frame 25 ends one enemy attack. With both enemies alive, the left attacks first
                // (frames 0 to 24), then side becomes 2 and the right attacks, and then the
                // command menu returns. With only one alive there is a single attack. Damage was
                // applied at frame 21, so a knockout is seen here.
                if (tick == 25) {
                    if (player.hp == 0) {
                        battleState = 9;
                        return;
                    }
                    tick = 0;
                    if ((side == 1) && (rightFighter.id != -1)) {
                        side = 2;
                    } else {
                        battleState = 0;
                        side = 0;
                    }
                }
                switch (tick) {
                    case 3:
                        if (side == 1) {
                            renderer.enemyOffsetX += 5;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX += 5;
                        }
                        break;
                    // Enemy damage is attack minus player defense, at least 2: attack 12 against
                    // defense 7 deals 5. Unlike the hero's attack, it is only applied at frame 21.
                    // The enemy offsets +5, +5, -10 and the hero offsets -3, +3, +3, -3 each
                    // return to 0.
                    case 6:
                        if (side == 1) {
                            renderer.enemyOffsetX += 5;
                            if (leftFighter.baseAttack > player.getDefense()) {
                                renderer.damageValue = leftFighter.baseAttack - player.getDefense();
                            } else {
                                renderer.damageValue = 2;
                            }
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX += 5;
                            if (rightFighter.baseAttack > player.getDefense()) {
                                renderer.damageValue = rightFighter.baseAttack - player.getDefense();
                            } else {
                                renderer.damageValue = 2;
                            }
                        }
                        renderer.heroOffsetX -= 3;
                        break;
                    case 9:
                        renderer.heroOffsetX += 3;
                        renderer.damageOffsetY -= 2;
                        break;
                    case 12:
                        if (side == 1) {
                            renderer.enemyOffsetX -= 10;
                        } else if (side == 2) {
                            renderer.rightEnemyOffsetX -= 10;
                        }
                        renderer.heroOffsetX += 3;
                        renderer.damageOffsetY -= 2;
                        break;
                    case 15:
                        renderer.heroOffsetX -= 3;
                        renderer.damageOffsetY -= 2;
                        break;
                    case 18:
                        renderer.damageOffsetY -= 2;
                        break;
                    case 21:
                        player.hp -= renderer.damageValue;
                        // hp is clamped at 0 because the frame-25 check tests for exactly 0, not
                        // for 0 or less.
                        if (player.hp <= 0) {
                            player.hp = 0;
                        }
                        renderer.damageValue = -1;
                        renderer.damageOffsetY = 0;
                        break;
                }
                tick++;
                break;
            case 5:
                // Target choice uses keys 4 and 8, set by KEY_NUM2 and KEY_NUM8, rather than the
                // 0x10 and 0x1000 of the command menu.
                if ((pressedKeys & 4) != 0) {
                    renderer.scrollMenuUp(0, 1);
                } else if ((pressedKeys & 8) != 0) {
                    renderer.scrollMenuDown(1, 0);
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    // chosenSpell[0] of -1 means a plain attack; a spell chosen in state 3 is
                    // still held in chosenSpell. Menu entry 0 picks the left enemy (side 1) and
                    // entry 1 the right (side 2).
                    if (chosenSpell[0] == -1) {
                        battleState = 1;
                    } else {
                        battleState = 6;
                    }
                    side = renderer.menuIndex + 1;
                    tick = 0;
                    return;
                }
                break;
            case 6:
                // The magic attack lasts 25 frames. chosenSpell is cleared only on the path to
                // the enemy turn.
                if (tick == 25) {
                    if ((leftFighter.id == -1) && (rightFighter.id == -1)) {
                        battleState = 8;
                        grantRewards();
                        return;
                    }
                    if (leftFighter.id != -1) {
                        side = 1;
                    } else if (rightFighter.id != -1) {
                        side = 2;
                    }
                    battleState = 4;
                    tick = 0;
                    for (int i1 = 0; i1 < chosenSpell.length; i1++) {
                        chosenSpell[i1] = -1;
                    }
                }
                switch (tick) {
                    case 10:
                        renderer.heroFrame = 3;
                        break;
                    case 12:
                        // Spell damage uses the spell's power in chosenSpell[1] in place of the
                        // hero's attack, with the same minimum of 2. Type 2 hits only the chosen
                        // side.
                        if (chosenSpell[0] == 2) {
                            if (side == 1) {
                                renderer.enemyOffsetX -= 3;
                                if (chosenSpell[1] > leftFighter.baseDefense) {
                                    renderer.damageValue = chosenSpell[1] - leftFighter.baseDefense;
                                } else {
                                    renderer.damageValue = 2;
                                }
                                leftFighter.hp -= renderer.damageValue;
                            } else if (side == 2) {
                                renderer.rightEnemyOffsetX -= 3;
                                if (chosenSpell[1] > rightFighter.baseDefense) {
                                    renderer.damageValue = chosenSpell[1] - rightFighter.baseDefense;
                                } else {
                                    renderer.damageValue = 2;
                                }
                                rightFighter.hp -= renderer.damageValue;
                            }
                        } else {
                            // Type 3 hits both enemy slots with the same power, whether or not
                            // their ids are -1. damageValue ends holding the right enemy's figure:
                            // power 20 against defenses 5 and 12 takes 15 and 8 hp and shows 8.
                            renderer.enemyOffsetX -= 3;
                            if (chosenSpell[1] > leftFighter.baseDefense) {
                                renderer.damageValue = chosenSpell[1] - leftFighter.baseDefense;
                            } else {
                                renderer.damageValue = 2;
                            }
                            leftFighter.hp -= renderer.damageValue;
                            renderer.rightEnemyOffsetX -= 3;
                            if (chosenSpell[1] > rightFighter.baseDefense) {
                                renderer.damageValue = chosenSpell[1] - rightFighter.baseDefense;
                            } else {
                                renderer.damageValue = 2;
                            }
                            rightFighter.hp -= renderer.damageValue;
                        }
                        break;
                    case 14:
                        renderer.heroFrame = 4;
                        if (chosenSpell[0] == 2) {
                            if (side == 1) {
                                renderer.enemyOffsetX += 3;
                            } else if (side == 2) {
                                renderer.rightEnemyOffsetX += 3;
                            }
                        } else {
                            renderer.enemyOffsetX += 3;
                            renderer.rightEnemyOffsetX += 3;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 16:
                        if (chosenSpell[0] == 2) {
                            if (side == 1) {
                                renderer.enemyOffsetX += 3;
                            } else if (side == 2) {
                                renderer.rightEnemyOffsetX += 3;
                            }
                        } else {
                            renderer.enemyOffsetX += 3;
                            renderer.rightEnemyOffsetX += 3;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 18:
                        if (chosenSpell[0] == 2) {
                            if (side == 1) {
                                renderer.enemyOffsetX -= 3;
                            } else if (side == 2) {
                                renderer.rightEnemyOffsetX -= 3;
                            }
                        } else {
                            renderer.enemyOffsetX -= 3;
                            renderer.rightEnemyOffsetX -= 3;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 20:
                        // Frame 20 retires defeated enemies as step 1 does at frame 18, keeping
                        // targetId for ids of 100 and above.
                        if (leftFighter.hp <= 0) {
                            leftFighter.id = -1;
                            renderer.enemyType = -1;
                            if (renderer.targetId < 100) {
                                renderer.targetId = -1;
                            }
                        }
                        if (rightFighter.hp <= 0) {
                            rightFighter.id = -1;
                            renderer.rightEnemyType = -1;
                        }
                        renderer.damageOffsetY -= 2;
                        break;
                    case 22:
                        renderer.damageValue = -1;
                        renderer.heroFrame = 0;
                        break;
                }
                tick++;
                break;
            case 7:
                // Healing lasts 30 frames and then passes to the enemy turn, even though no enemy
                // was hit. The amount is chosenSpell[1], put in healValue at frame 14, and
                // magicOffsetY rises 8 pixels over frames 16 to 22.
                if (tick == 30) {
                    if (leftFighter.id != -1) {
                        side = 1;
                    } else if (rightFighter.id != -1) {
                        side = 2;
                    }
                    battleState = 4;
                    tick = 0;
                }
                switch (tick) {
                    case 12:
                        renderer.heroFrame = 3;
                        break;
                    case 14:
                        renderer.healValue = chosenSpell[1];
                        player.heal(chosenSpell[1]);
                        break;
                    case 16:
                        renderer.heroFrame = 4;
                        renderer.magicOffsetY -= 2;
                        break;
                    case 18:
                        renderer.magicOffsetY -= 2;
                        break;
                    case 20:
                        renderer.magicOffsetY -= 2;
                        break;
                    case 22:
                        renderer.magicOffsetY -= 2;
                        break;
                    case 25:
                        renderer.healValue = -1;
                        renderer.heroFrame = 0;
                        break;
                }
                tick++;
                break;
            case 8:
                // Any key dismisses the result, except when the only bit down is 0x200 or 0x40. A
                // press of just one of those keys does not skip it, but combined with another key
                // it does.
                if ((pressedKeys != 0) && (pressedKeys != 0x200) && (pressedKeys != 0x40)) {
                    if (renderer.targetId == 103) {
                        renderer.resetGameState();
                        mode = 3;
                        subMode = 1;
                        renderer.releaseImages();
                        renderer.loadThirdScreen();
                        renderer.firstMenu = 4;
                        renderer.lastMenu = 1;
                        renderer.menuIndex = 0;
                        return;
                    }
                    mode = 5;
                    renderer.releaseImages();
                    // The magic and fight sprite images are dropped and the collector is run
                    // before the menu images load. tick 1 makes the next updateMap call run
                    // checkStageHint, so a stage dialog can start straight after the fight.
                    renderer.magicImage = null;
                    renderer.fightSprites = null;
                    System.gc();
                    // Marks the map actor behind this fight with slot -1, the same value the
                    // new-game path gives actor 0.
                    renderer.actors[foeSlot].slot = -1;
                    renderer.loadMenuImages();
                    fightQueued = false;
                    renderer.targetId = -1;
                    tick = 1;
                }
                break;
            case 9:
                // Defeat: any key resets the game state and returns to the title's main menu;
                // nothing is saved.
                if (pressedKeys != 0) {
                    renderer.resetGameState();
                    renderer.firstMenu = 4;
                    renderer.lastMenu = 1;
                    mode = 3;
                    subMode = 1;
                    renderer.releaseImages();
                    renderer.loadThirdScreen();
                    renderer.menuIndex = 0;
                }
                break;
            case 10:
                // The opening flash runs for 10 frames after mode 9 sets tick to 0, then the
                // command menu shows.
                if (tick == 10) {
                    battleState = 0;
                    tick = 0;
                    renderer.damageValue = -1;
                }
                tick++;
                break;
        }
    }

    /**
     * Handles the field menu, one page per menuPage value. Display pages go back to root page 5 on
     * 0x800, with the cursor put on their own root entry. Confirm keys on page 5 open the other
     * pages with the cursor at 0.
     */
    public void updateMenu() {
        switch (menuPage) {
            case 0:
                // Stats (page 0) and equipment (page 1) only scroll over three rows (0 to 2) and
                // leave with 0x800.
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 2);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(2, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    menuPage = 5;
                    renderer.menuIndex = 3;
                }
                break;
            case 1:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 2);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(2, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    menuPage = 5;
                    renderer.menuIndex = 1;
                }
                break;
            case 2:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 2);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(2, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    renderer.menuIndex = 4;
                    menuPage = 5;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    // Entry 0 saves and shows the done screen when saveGame succeeds. Entry 1
                    // returns to the map, and entry 2 quits to the title.
                    if (renderer.menuIndex == 0) {
                        if (saveGame()) {
                            menuPage = 8;
                        }
                        return;
                    }
                    if (renderer.menuIndex == 1) {
                        mode = 5;
                        return;
                    }
                    if (renderer.menuIndex == 2) {
                        renderer.firstMenu = 4;
                        renderer.lastMenu = 1;
                        mode = 3;
                        subMode = 1;
                        renderer.releaseImages();
                        renderer.loadThirdScreen();
                        renderer.menuIndex = 0;
                        renderer.resetGameState();
                        return;
                    }
                }
                break;
            case 3:
                // The inventory scrolls over every slot of player.items. Confirm opens action page
                // 6 for a non-empty, non-quest item and remembers the slot in lastIndex.
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, player.items.length - 1);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(player.items.length - 1, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    menuPage = 5;
                    renderer.menuIndex = 0;
                    renderer.statPage = 0;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    int j = renderer.findRowIndex(renderer.itemTable, player.items[renderer.menuIndex]);
                    if ((player.items[renderer.menuIndex] != 0) && (renderer.itemTable[j][1] != 7)) {
                        lastIndex = renderer.menuIndex;
                        renderer.menuIndex = 0;
                        menuPage = 6;
                        return;
                    }
                }
                break;
            case 4:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 9);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(9, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    renderer.menuIndex = 2;
                    menuPage = 5;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    // lastIndex is stored even for an empty slot, where the detail page is not
                    // opened.
                    if (player.magic[renderer.menuIndex] != 0) {
                        menuPage = 7;
                    }
                    lastIndex = renderer.menuIndex;
                }
                break;
            case 5:
                // On the root page, 0x10 and 0x1000 move through five entries, 0x200 and 0x40
                // switch statPage between 0 and 1, and 0x800 returns to the map.
                if ((pressedKeys & 0x10) != 0) {
                    renderer.scrollMenuUp(0, 4);
                } else if ((pressedKeys & 0x1000) != 0) {
                    renderer.scrollMenuDown(4, 0);
                } else if ((pressedKeys & 0x200) != 0) {
                    renderer.statPage = 0;
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.statPage = 1;
                } else if ((pressedKeys & 0x800) != 0) {
                    mode = 5;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    // Entries 0 to 4 open the inventory (3), equipment (1), spells (4), stats (0)
                    // and save (2).
                    if (renderer.menuIndex == 0) {
                        menuPage = 3;
                        renderer.menuIndex = 0;
                        renderer.statPage = 0;
                    } else if (renderer.menuIndex == 1) {
                        menuPage = 1;
                    } else if (renderer.menuIndex == 2) {
                        menuPage = 4;
                    } else if (renderer.menuIndex == 3) {
                        menuPage = 0;
                    } else if (renderer.menuIndex == 4) {
                        menuPage = 2;
                    }
                    renderer.menuIndex = 0;
                }
                break;
            case 6:
                // Action page: entry 0 uses or equips the item and entry 1 empties the slot.
                // Confirm and 0x800 both return to the inventory with the cursor back on the slot.
                if ((pressedKeys & 0x10) != 0) {
                    renderer.scrollMenuUp(0, 1);
                } else if ((pressedKeys & 0x1000) != 0) {
                    renderer.scrollMenuDown(1, 0);
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    if (renderer.menuIndex == 0) {
                        useItem(lastIndex);
                    } else if (renderer.menuIndex == 1) {
                        clearSlot(lastIndex);
                    }
                    menuPage = 3;
                    renderer.menuIndex = lastIndex;
                    lastIndex = 0;
                } else if ((pressedKeys & 0x800) != 0) {
                    menuPage = 3;
                    renderer.menuIndex = lastIndex;
                    lastIndex = 0;
                }
                break;
            case 7:
                if ((pressedKeys & 0x800) != 0) {
                    menuPage = 4;
                } else if ((((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) && (renderer.spells[renderer.findRowIndex(renderer.spells, player.magic[lastIndex])][2] == 1)) {
                    // Outside battle, only healing spells (type 1) take effect and spend mp.
                    int[] k = castSpell(lastIndex);
                    // castSpell leaves k[0] at -1 when mp is too low, so nothing heals and the
                    // page stays open.
                    if (k[0] == 1) {
                        player.heal(k[1]);
                        menuPage = 4;
                    }
                }
                break;
            case 8:
                if ((pressedKeys & 0x800) != 0) {
                    menuPage = 5;
                    renderer.menuIndex = 4;
                }
                break;
        }
    }

    /**
     * Looks up the spell in magic[slot] in spells and spends its mp cost. Returns columns 2, 3
     * and 1 of the matching row: type, power and that row's column 1. Type 1 heals, type 2 hits
     * one enemy, and type 3 hits both. An empty slot or too little mp returns {-1, -1, -1} and
     * spends nothing.
     */
    public int[] castSpell(int slot) {
        int[] arr = {-1, -1, -1};
        if (player.magic[slot] != 0) {
            for (int j = 0; j < renderer.spells.length; j++) {
                // A match needs the spell id in column 0 and enough mp for the cost in column 4.
                // With mp 10 and cost 4, mp drops to 6 and the row's values are returned; with mp
                // 3, arr stays {-1, -1, -1}.
                if ((player.magic[slot] == renderer.spells[j][0]) && (player.mp >= renderer.spells[j][4])) {
                    player.mp -= renderer.spells[j][4];
                    arr[0] = renderer.spells[j][2];
                    arr[1] = renderer.spells[j][3];
                    arr[2] = renderer.spells[j][1];
                }
            }
            return arr;
        }
        return arr;
    }

    /**
     * Uses or equips the item in inventory slot j, matched on itemTable column 0. Columns 8 to 11
     * (strength, luck, maxHp, maxMp) are added for every type, consumables included, so those
     * gains stay. Type 1 restores hp from column 4 and mp from column 5, then empties the slot.
     */
    public void useItem(int j) {
        for (int k = 0; k < renderer.itemTable.length; k++) {
            if (renderer.itemTable[k][0] == player.items[j]) {
                player.strength += renderer.itemTable[k][8];
                player.luck += renderer.itemTable[k][9];
                player.maxHp += renderer.itemTable[k][10];
                player.maxMp += renderer.itemTable[k][11];
                // Consumables are used up; equipment swaps with what is worn in its slot
                if (renderer.itemTable[k][1] == 1) {
                    player.heal(renderer.itemTable[k][4]);
                    player.restoreMp(renderer.itemTable[k][5]);
                    clearSlot(j);
                    return;
                }
                // Types other than 1 reach here. Their weapon and armor bonuses (columns 6 and 7)
                // are added before the old item's bonuses are taken off below.
                player.weaponAttack += renderer.itemTable[k][6];
                player.armorDefense += renderer.itemTable[k][7];
                // Equipment of type t goes into equipment[t - 2], so type 2 uses equipment[0].
                // Whatever was worn there moves back into slot j and its bonuses are taken off.
                // When the worn id has no row in itemTable, nothing is subtracted.
                int previous = player.equipment[renderer.itemTable[k][1] - 2];
                player.equipment[renderer.itemTable[k][1] - 2] = (short) renderer.itemTable[k][0];
                player.items[j] = (short) previous;
                // Example: a sword giving 5 attack that replaces one giving 3 leaves weaponAttack
                // 2 higher, and the old sword now sits in slot j, so equipping never needs a free
                // slot.
                int previousRow = renderer.findRowIndex(renderer.itemTable, previous);
                if (previousRow != -1) {
                    player.strength -= renderer.itemTable[previousRow][8];
                    player.luck -= renderer.itemTable[previousRow][9];
                    player.maxHp -= renderer.itemTable[previousRow][10];
                    player.maxMp -= renderer.itemTable[previousRow][11];
                    player.weaponAttack -= renderer.itemTable[previousRow][6];
                    player.armorDefense -= renderer.itemTable[previousRow][7];
                }
                return;
            }
        }
    }

    /**
     * Empties inventory slot k. 0 is the empty marker that the inventory, shop and item checks
     * test for.
     */
    public void clearSlot(int k) {
        if (player.items[k] != 0) {
            player.items[k] = 0;
        }
    }

    public void updateScreen() {
        switch (subMode) {
            case 0:
                // tick wraps at 100 so the flash test in paint keeps working while the title
                // waits.
                tick++;
                tick %= 100;
                // Any newly pressed key opens the main menu.
                if (pressedKeys != 0) {
                    subMode = 1;
                    renderer.firstMenu = 4;
                    renderer.lastMenu = 1;
                    tick = 0;
                }
                break;
            case 1:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 4);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(4, 0);
                } else if (((pressedKeys & 0x20) != 0) || ((pressedKeys & 0x2000) != 0)) {
                    switch (renderer.menuIndex) {
                        case 0:
                            // New game: stage 1 on map 1, actor 0 given slot -1 and fresh stats.
                            // Mode 8 then loads the map on the next frame and starts the map
                            // countdown.
                            stageIndex = 1;
                            currentMap = 1;
                            renderer.actors[0].slot = -1;
                            mode = 8;
                            renderer.releaseImages();
                            player.initStats();
                            return;
                        case 1:
                            // A failed load shows the no-record notice (subMode 4), whose 0x800
                            // returns to the menu on the load entry. A good load keeps the saved
                            // stage, map and hero position for mode 8.
                            if (!loadGame()) {
                                subMode = 4;
                                return;
                            }
                            renderer.releaseImages();
                            mode = 8;
                            return;
                        case 2:
                            subMode = 2;
                            renderer.pageNumber = 1;
                            return;
                        case 3:
                            subMode = 3;
                            renderer.pageNumber = 1;
                            return;
                        case 4:
                            // Mode 0 ends the loop in run, which then calls
                            // Main.instance.destroyApp(true).
                            mode = 0;
                            return;
                    }
                }
                break;
            case 2:
                if ((pressedKeys & 0x200) != 0) {
                    if (renderer.pageNumber > 1) {
                        renderer.pageNumber--;
                    }
                } else if ((pressedKeys & 0x40) != 0) {
                    // The last page is lines / linesPerPage rounded up: 25 lines at 6 per page
                    // gives 4 + 1 = 5 pages, and 24 lines gives 4.
                    if (renderer.pageNumber < ((renderer.aboutLines.length % renderer.linesPerPage != 0) ? renderer.aboutLines.length / renderer.linesPerPage + 1 : renderer.aboutLines.length / renderer.linesPerPage)) {
                        renderer.pageNumber++;
                    }
                } else if ((pressedKeys & 0x800) != 0) {
                    // Leaving the about pages puts the cursor back on entry 2; leaving help does
                    // the same with entry 3.
                    renderer.firstMenu = 1;
                    renderer.lastMenu = 3;
                    renderer.menuIndex = 2;
                    subMode = 1;
                }
                break;
            case 3:
                if ((pressedKeys & 0x200) != 0) {
                    if (renderer.pageNumber > 1) {
                        renderer.pageNumber--;
                    }
                } else if ((pressedKeys & 0x40) != 0) {
                    if (renderer.pageNumber < ((renderer.helpLines.length % renderer.linesPerPage != 0) ? renderer.helpLines.length / renderer.linesPerPage + 1 : renderer.helpLines.length / renderer.linesPerPage)) {
                        renderer.pageNumber++;
                    }
                } else if ((pressedKeys & 0x800) != 0) {
                    renderer.firstMenu = 2;
                    renderer.lastMenu = 4;
                    renderer.menuIndex = 3;
                    subMode = 1;
                }
                break;
            case 4:
                if ((pressedKeys & 0x800) != 0) {
                    renderer.menuIndex = 1;
                    subMode = 1;
                }
                break;
        }
    }

    /**
     * Writes the whole game state as one record. The layout must match loadGame field for field:
     * 15 ints, magic as bytes, equipment and items as shorts, then stage, hero x, hero y,
     * direction and map as ints. Array lengths are not stored, so changing any of them makes
     * existing records unreadable. Any failure returns false.
     */
    public boolean saveGame() {
        // This local shadows the field store, which only loadGame sets.
        RecordStore store = null;
        ByteArrayOutputStream bais = null;
        byte[] data = null;
        try {
            bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.writeInt(player.id);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mp);
            dos.writeInt(player.maxMp);
            dos.writeInt(player.strength);
            dos.writeInt(player.baseAttack);
            dos.writeInt(player.baseDefense);
            dos.writeInt(player.gold);
            dos.writeInt(player.luck);
            dos.writeInt(player.exp);
            dos.writeInt(player.nextExp);
            dos.writeInt(player.level);
            dos.writeInt(player.weaponAttack);
            dos.writeInt(player.armorDefense);
            for (int i = 0; i < player.magic.length; i++) {
                // writeByte keeps only the low 8 bits, so spell ids outside -128 to 127 do not
                // survive a load.
                dos.writeByte(player.magic[i]);
            }
            for (int i = 0; i < player.equipment.length; i++) {
                dos.writeShort(player.equipment[i]);
            }
            for (int i = 0; i < player.items.length; i++) {
                dos.writeShort(player.items[i]);
            }
            dos.writeInt(stageIndex);
            dos.writeInt(renderer.actors[0].tileX);
            dos.writeInt(renderer.actors[0].tileY);
            dos.writeInt(renderer.actors[0].direction);
            dos.writeInt(currentMap);
            // The bytes are copied out before the streams are closed. The record holds exactly
            // what was written, with no header or version.
            data = bais.toByteArray();
            bais.close();
            dos.close();
            store = RecordStore.openRecordStore("data", true);
            // The store keeps a single record. In a new store the first record added gets id 1,
            // which is the id that later saves overwrite and loadGame reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // store is still null when openRecordStore itself failed. The inner catch absorbs that
            // and any close error, so false is returned either way.
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Reloads the menu images and the map for currentMap.
     */
    public void loadCurrentMap() {
        renderer.releaseImages();
        renderer.loadMenuImages();
        renderer.enterMap(currentMap);
        System.gc();
    }

    /**
     * Reads record 1 back in saveGame's order, field for field. A missing store, a missing record
     * or a short record ends in the catch with false. Fields read before the failure keep their
     * new values.
     */
    public boolean loadGame() {
        System.gc();
        try {
            // Passing false means a missing store is not created, so openRecordStore throws and
            // the load fails instead of reading an empty store.
            store = RecordStore.openRecordStore("data", false);
            if (store == null) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            player.id = dis.readInt();
            player.hp = dis.readInt();
            player.maxHp = dis.readInt();
            player.mp = dis.readInt();
            player.maxMp = dis.readInt();
            player.strength = dis.readInt();
            player.baseAttack = dis.readInt();
            player.baseDefense = dis.readInt();
            player.gold = dis.readInt();
            player.luck = dis.readInt();
            player.exp = dis.readInt();
            player.nextExp = dis.readInt();
            player.level = dis.readInt();
            player.weaponAttack = dis.readInt();
            player.armorDefense = dis.readInt();
            // The name is not part of the record, so each load sets it to a fixed string.
            player.name = "\u8D5B\u7279";
            for (int i = 0; i < player.magic.length; i++) {
                // readByte sign-extends, so a saved byte comes back as a value from -128 to 127.
                player.magic[i] = dis.readByte();
            }
            for (int i = 0; i < player.equipment.length; i++) {
                player.equipment[i] = dis.readShort();
            }
            for (int i = 0; i < player.items.length; i++) {
                player.items[i] = dis.readShort();
            }
            stageIndex = dis.readInt();
            renderer.actors[0].tileX = dis.readInt();
            renderer.actors[0].tileY = dis.readInt();
            renderer.actors[0].direction = dis.readInt();
            currentMap = dis.readInt();
            bais.close();
            dis.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Advances one frame for the current mode, mostly by handing off to the per-screen update
     * methods. Modes 8 and 9 load their resources and switch mode within a single frame.
     */
    public synchronized void updateState() {
        switch (mode) {
            case 1:
                // Each splash lasts 40 frames, about 2 s at run's 50 ms frame.
                if (tick == 40) {
                    renderer.loadSecondScreen();
                    mode = 2;
                    tick = 0;
                }
                tick++;
                break;
            case 2:
                if (tick == 40) {
                    renderer.resetGameState();
                    renderer.loadThirdScreen();
                    renderer.menuIndex = 0;
                    mode = 3;
                    subMode = 0;
                    tick = 0;
                }
                tick++;
                break;
            case 3:
                // The hero's tile position is zeroed on every title frame.
                renderer.actors[0].tileX = 0;
                renderer.actors[0].tileY = 0;
                updateScreen();
                break;
            case 4:
                updateMenu();
                break;
            case 5:
                updateMap();
                break;
            case 6:
                updateBattle();
                break;
            case 7:
                // Pause ends only on 0x2000, which returns to the mode saved by hideNotify.
                if ((pressedKeys & 0x2000) != 0) {
                    mode = savedMode;
                    savedMode = 0;
                }
                break;
            case 8:
                // Loads the map, then enters mode 5 with a 5-frame countdown (see
                // updateMap).
                loadCurrentMap();
                mode = 5;
                tick = 5;
                break;
            case 9:
                // Battle setup: both enemy slots are cleared and the left one is filled from
                // enemyTable. battleState 10 then plays the opening flash.
                renderer.loadFightImages();
                leftFighter.clearStats();
                rightFighter.clearStats();
                mode = 6;
                battleState = 10;
                renderer.heroFrame = 0;
                renderer.targetId = -1;
                renderer.rightEnemyType = -1;
                // nextEncounterId, when set, wins over startEncounterId and is used only once.
                // Column 9 of the enemy row becomes targetId, which grantRewards and the victory
                // screen compare with 101, 102 and 103.
                if (nextEncounterId == -1) {
                    int k = renderer.findRowIndex(renderer.enemyTable, startEncounterId);
                    leftFighter.loadFromTemplate(k);
                    renderer.targetId = renderer.enemyTable[k][9];
                } else {
                    int j = renderer.findRowIndex(renderer.enemyTable, nextEncounterId);
                    leftFighter.loadFromTemplate(j);
                    renderer.targetId = renderer.enemyTable[j][9];
                    nextEncounterId = -1;
                }
                // enemyType takes the low 8 bits of targetId.
                renderer.enemyType = (byte) renderer.targetId;
                renderer.menuIndex = 0;
                tick = 0;
                break;
            case 10:
            default:
                break;
            case 11:
                updateShop();
                break;
            case 12:
                // The dialog advances on key 0x20 while targetId is set. Once targetId is -1, the
                // next frame returns to the map.
                if (renderer.targetId != -1) {
                    if ((pressedKeys & 0x20) != 0) {
                        renderer.advanceTaskDialog();
                    }
                } else {
                    mode = 5;
                }
                break;
            case 13:
                if (pressedKeys != 0) {
                    mode = 5;
                }
                break;
            case 15:
                // Dismissing the failed-escape notice resumes battle at the enemy turn (step 4),
                // with side and tick as they were set when the escape failed.
                if ((pressedKeys & 0x2000) != 0) {
                    battleState = 4;
                    mode = savedMode;
                    savedMode = 0;
                }
                break;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. All key masks are cleared so no
     * key reads as held on return, and the map or a battle switches to pause (mode 7).
     */
    public void hideNotify() {
        pressedKeys = 0;
        heldKeys = pressedKeys;
        pendingKeys = pressedKeys;
        if ((mode == 5) || (mode == 6)) {
            savedMode = mode;
            mode = 7;
        }
    }

    /**
     * Shop (mode 11). shopState 0 chooses buy or sell, 1 is the buy list, 2 the sell list, and 3
     * the notice after a refused purchase.
     */
    public void updateShop() {
        switch (shopState) {
            case 0:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 1);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(1, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    // Leaving the shop at stage 14 or 15 sets stage 15 when any slot holds a type
                    // 6 item, and 14 otherwise. Each slot without one sets 14, and the first one
                    // found sets 15 and stops the loop.
                    if ((stageIndex == 14) || (stageIndex == 15)) {
                        for (int k = 0; k < player.items.length; k++) {
                            if ((player.items[k] > 0) && (renderer.itemTable[renderer.findRowIndex(renderer.itemTable, player.items[k])][1] == 6)) {
                                stageIndex = 15;
                                break;
                            }
                            stageIndex = 14;
                        }
                    }
                    mode = 5;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    if (renderer.menuIndex == 0) {
                        shopState = 1;
                    } else if (renderer.menuIndex == 1) {
                        shopState = 2;
                    }
                    renderer.menuIndex = 0;
                }
                break;
            case 1:
                if ((pressedKeys & 0x200) != 0) {
                    // Buy entries are the columns from 3 to the end of the shop row. A row of
                    // length 7 gives cursor 0 to 3, reading columns 3 to 6.
                    renderer.scrollMenuUp(0, renderer.shopStock[shopIndex].length - 4);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(renderer.shopStock[shopIndex].length - 4, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    shopState = 0;
                    renderer.menuIndex = 0;
                } else if (((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) {
                    for (int j = 0; j < renderer.itemTable.length; j++) {
                        // Gold is spent only after addItem accepts the item. When it refuses,
                        // state 3 shows a notice and no gold is taken.
                        if ((renderer.shopStock[shopIndex][renderer.menuIndex + 3] == renderer.itemTable[j][0]) && (player.gold >= renderer.itemTable[j][3])) {
                            if (player.addItem(renderer.itemTable[j][0])) {
                                player.spendGold(renderer.itemTable[j][3]);
                            } else {
                                shopState = 3;
                            }
                        }
                    }
                }
                break;
            case 2:
                if ((pressedKeys & 0x200) != 0) {
                    renderer.scrollMenuUp(0, 9);
                } else if ((pressedKeys & 0x40) != 0) {
                    renderer.scrollMenuDown(9, 0);
                } else if ((pressedKeys & 0x800) != 0) {
                    shopState = 0;
                    renderer.menuIndex = 0;
                } else if ((((pressedKeys & 0x2000) != 0) || ((pressedKeys & 0x20) != 0)) && (player.items[renderer.menuIndex] != 0)) {
                    for (int l = 0; l < renderer.itemTable.length; l++) {
                        // Items sell for half their price; quest items cannot be sold
                        if ((player.items[renderer.menuIndex] == renderer.itemTable[l][0]) && (renderer.itemTable[l][1] != 7)) {
                            // Selling pays half the price rounded down (price 25 gives 12), and
                            // removeItem takes the item out of the selected slot.
                            player.addGold(renderer.itemTable[l][3] >> 1);
                            player.removeItem(renderer.menuIndex);
                        }
                    }
                }
                break;
            case 3:
                // Any key leaves the refused-purchase notice and returns to the buy list.
                if (pressedKeys != 0) {
                    shopState = 1;
                }
                break;
        }
    }

    /**
     * Returns one of columns 1 to 3 of the current map's mapEnemies row, each with a 1
     * in 3 chance.
     */
    public int pickRoll() {
        // j is 1, 2 or 3, and k is the mapEnemies row found for currentMap.
        int j = (rng.nextInt() >>> 1) % 3 + 1;
        int k = renderer.findRowIndex(renderer.mapEnemies, currentMap);
        return renderer.mapEnemies[k][j];
    }

    /**
     * Opens the title box when currentMap appears in a regionMaps row. The break leaves
     * only the inner loop, so if several rows hold the map, the last one sets focusIndex.
     */
    public void showRegionTitle() {
        for (int i = 0; i < renderer.regionMaps.length; i++) {
            for (int j = 0; j < renderer.regionMaps[i].length; j++) {
                if (renderer.regionMaps[i][j] == currentMap) {
                    focusIndex = i;
                    mode = 13;
                    break;
                }
            }
        }
    }

    /**
     * Starts the stage dialog when the current stage's dialogIndex row names this map in
     * column 1 and column 2 is not -1. Mode 12 then advances it on key 0x20 until targetId
     * becomes -1.
     */
    public void checkStageHint() {
        focusIndex = renderer.findRowIndex(renderer.dialogIndex, stageIndex);
        if (focusIndex != -1) {
            if ((renderer.dialogIndex[focusIndex][1] == currentMap) && (renderer.dialogIndex[focusIndex][2] != -1)) {
                renderer.targetId = 1;
                renderer.advanceTaskDialog();
                mode = 12;
                return;
            }
            // This stage has no dialog on this map, so mode 5 resumes with tick 0 and normal map
            // control.
            tick = 0;
            mode = 5;
            return;
        }
        mode = 5;
    }

    /**
     * Runs one map frame. While tick is above 0 the hero cannot act: mode 8 sets tick to 5, so
     * frames at 5, 4 and 3 wait, 2 may open the region title and 1 may start the stage dialog. A
     * victory sets tick to 1 and skips the title. When tick is 0, the frame checks for a queued
     * fight, then reads input, then moves the actors.
     */
    public void updateMap() {
        if (tick > 0) {
            if (tick == 2) {
                showRegionTitle();
            } else if (tick == 1) {
                checkStageHint();
            }
            tick--;
            return;
        }
        // A queued fight starts loading (mode 9) before any input is read. Both enemy ids are
        // cleared and the map images released.
        if (fightQueued) {
            mode = 9;
            renderer.releaseImages();
            leftFighter.id = -1;
            rightFighter.id = -1;
            return;
        }
        // Movement reads heldKeys, so a held key keeps the hero walking. Directions 0 to 3 come
        // from 0x200, 0x40, 0x10 and 0x1000, in that order of priority, and -1 stops.
        if ((heldKeys & 0x200) != 0) {
            renderer.setHeroAction(0);
        } else if ((heldKeys & 0x40) != 0) {
            renderer.setHeroAction(1);
        } else if ((heldKeys & 0x10) != 0) {
            renderer.setHeroAction(2);
        } else if ((heldKeys & 0x1000) != 0) {
            renderer.setHeroAction(3);
        } else {
            renderer.setHeroAction(-1);
        }
        // Talk and menu read pressedKeys, so each fires once per press. The menu opens on root
        // page 5 with the cursor at 0.
        if ((pressedKeys & 0x20) != 0) {
            renderer.updateTalk();
        } else if ((pressedKeys & 0x2000) != 0) {
            renderer.menuIndex = 0;
            renderer.lastMenu = 0;
            mode = 4;
            menuPage = 5;
        }
        renderer.updateActors();
    }

    /**
     * Runs once per frame, before updateState. pressedKeys is the bits down now that were not down
     * last frame: held 0x200 with pending 0x220 gives pressed 0x20 and held 0x220.
     */
    public void readKeys() {
        pressedKeys = ~heldKeys & pendingKeys;
        heldKeys = pendingKeys;
        // A tap that keyReleased saved while no keys were tracked is reported here as both pressed
        // and held for one frame. The next frame compares it with pendingKeys and reports nothing
        // new.
        if (savedKeys != 0) {
            pressedKeys = savedKeys;
            heldKeys = savedKeys;
            savedKeys = 0;
        }
    }

    /**
     * Runs on the platform's event thread and only sets bits in pendingKeys, which the game loop
     * sees at its next readKeys. Several codes share a bit, such as KEY_NUM5 and -5 for 0x20.
     */
    public void keyPressed(int key) {
        // Map key codes onto the internal key bitmask
        switch (key) {
            case KEY_STAR:
                pendingKeys |= 0x400;
                return;
            case KEY_POUND:
                pendingKeys |= 0x80;
                return;
            case KEY_NUM5:
                pendingKeys |= 0x20;
                return;
            case KEY_NUM2:
                pendingKeys |= 4;
                return;
            case KEY_NUM4:
                pendingKeys |= 1;
                return;
            case KEY_NUM6:
                pendingKeys |= 2;
                return;
            case KEY_NUM8:
                pendingKeys |= 8;
                return;
            case KEY_NUM0:
                pendingKeys |= 0x100;
                return;
            // Negative codes share bits with number keys: -1 with KEY_NUM3, -2 with KEY_NUM7, -3
            // with KEY_NUM1 and -4 with KEY_NUM9.
            case -1:
            case KEY_NUM3:
                pendingKeys |= 0x200;
                return;
            case -2:
            case KEY_NUM7:
                pendingKeys |= 0x40;
                return;
            case -3:
            case KEY_NUM1:
                pendingKeys |= 0x10;
                return;
            case -4:
            case KEY_NUM9:
                pendingKeys |= 0x1000;
                return;
            case -5:
                pendingKeys |= 0x20;
                return;
            case -6:
                pendingKeys |= 0x2000;
                return;
            case -7:
                pendingKeys |= 0x800;
                return;
        }
    }

    /**
     * Clears the bit that the matching keyPressed case set, after first saving a tap if the loop
     * has not yet seen any key.
     */
    public void keyReleased(int key) {
        // When the last readKeys saw no keys, pendingKeys is copied before this key's bit is
        // cleared. A press and release within one 50 ms frame therefore still reaches readKeys
        // through savedKeys.
        if ((pressedKeys == 0) && (heldKeys == 0)) {
            savedKeys = pendingKeys;
        }
        switch (key) {
            case KEY_STAR:
                pendingKeys &= ~0x400;
                break;
            case KEY_POUND:
                pendingKeys &= ~0x80;
                break;
            case KEY_NUM5:
                pendingKeys &= ~0x20;
                break;
            case KEY_NUM2:
                pendingKeys &= ~4;
                break;
            case KEY_NUM4:
                pendingKeys &= ~1;
                break;
            case KEY_NUM6:
                pendingKeys &= ~2;
                break;
            case KEY_NUM8:
                pendingKeys &= ~8;
                break;
            case KEY_NUM0:
                pendingKeys &= ~0x100;
                break;
            case -1:
            case KEY_NUM3:
                pendingKeys &= ~0x200;
                break;
            case -2:
            case KEY_NUM7:
                pendingKeys &= ~0x40;
                break;
            case -3:
            case KEY_NUM1:
                pendingKeys &= ~0x10;
                break;
            case -4:
            case KEY_NUM9:
                pendingKeys &= ~0x1000;
                break;
            case -5:
                pendingKeys &= ~0x20;
                break;
            case -6:
                pendingKeys &= ~0x2000;
                break;
            case -7:
                pendingKeys &= ~0x800;
                break;
        }
    }

    /**
     * Game loop. Each frame reads keys and updates, then repaint with serviceRepaints waits for
     * paint to finish, so drawing shows the state just computed.
     */
    public void run() {
        while (mode != 0) {
            long now = System.currentTimeMillis();
            readKeys();
            updateState();
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - now;
            // Frames are padded to 50 ms, about 20 per second. A frame that took longer gets no
            // sleep, and the next one starts at once.
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception e) {
                    System.out.println("run err: " + e);
                }
            }
        }
        // Reached once mode is 0, which in this class only the quit entry of the main menu sets.
        Main.instance.destroyApp(true);
    }
}
