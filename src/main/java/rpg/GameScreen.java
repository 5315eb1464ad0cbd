/*
 * Holds the game's fixed tables (enemies, spells, items, shops, npcs and dialog text), the current
 * map and the eight actor slots, and draws the game's screens from the menus to the map and the
 * fight. enterMap rebuilds a map in a fixed order: loadMap reads the .map resource and cuts tile
 * images from the mep.bin blob, then the hero, the enemies and the npcs are placed, with slot 0 as
 * the hero. isBlocked, updateTalk and setHeroAction turn movement and talk into game events by
 * writing static GameCanvas fields such as mode, currentMap, fightQueued and stageIndex. The paint
 * methods share menuIndex, targetId, the dialog page counters and animTick with the update
 * methods, so one field can drive several screens in turn. Map and fight drawing use one isometric
 * projection, in which the cell at column j and row i lands at x (j-i)*16 and y (j+i)*8.
 */
package rpg;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera position is static and so shared across instances, while the actor slots, map arrays
 * and menu cursors belong to the instance built with the screen size.
 */
public class GameScreen
{
    /**
     * Set once by the constructor; full-screen fills, outlines and clip resets use these, while
     * most offsets inside panels stay fixed pixel values.
     */
    public int     screenWidth;
    public int     screenHeight;
    /**
     * Camera position in actor units, the same half-cell units as the actors' tileX and tileY.
     * updateCamera sets it to the hero's position minus 12 and 6, so a hero at 25,10 gives 13,4;
     * paintGround and paintMapObjects turn it into pixels with the scroll steps.
     */
    public static int     cameraX;
    public static int     cameraY;
    /**
     * Index into actors of the current talk partner, or -1 when no dialog is open. updateActors
     * skips this slot so the listener stays still, setHeroAction ignores input while it is set,
     * and advanceTaskDialog reuses it as a small state value (1 starts the hint, 2 shows it).
     */
    public int     targetId;
    /**
     * Direction the listener faced before updateTalk turned it toward the hero; it is put back
     * when the talk ends and then set to -1.
     */
    public int     savedDirection;
    /**
     * Cursor shared by all menus. firstMenu and lastMenu are the main-menu entries shown above and
     * below it, and scrollMenuUp and scrollMenuDown move all three together.
     */
    public int     menuIndex;
    public int     firstMenu;
    public int     lastMenu;
    /**
     * Page shown by paintStatus, 0 or 1.
     */
    public int     statPage;
    /**
     * Blink and bounce counter shared by several paint methods; each one wraps it at its own limit
     * (4 or 5), so moving between screens can start an arrow mid-cycle.
     */
    private int    animTick;
    /**
     * Index of the first 8-character chunk in the open text box. It advances by 2 because each box
     * shows two lines.
     */
    private int    dialogPage;
    /**
     * Index of the last 8-character chunk of the open text: length/8, less one when the length is
     * an exact multiple of 8. A 20-character text gives 2 (chunks 0..7, 8..15 and 16..19); a
     * 16-character text gives 1.
     */
    private int    dialogPageCount;
    /**
     * Tile codes by row, then column. Codes 1..60 are ground images drawn by paintGround, 61..120
     * are objects drawn by paintMapObjects, the same ranges negated are drawn mirrored, and other
     * values draw no image. The image used is mapImages[code - 1], and one cell spans two actor
     * units on each axis.
     */
    private byte[][] mapTiles;
    public short[][] eventTable;
    public static final Font    gameFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Slot 0 holds the current full-screen or title image loaded by loadImage; slot 1 holds the
     * cursor icon that paintStatus draws.
     */
    public        Image[] uiImages;
    /**
     * Map and fight images indexed by image id, which is a tile code minus one. loadMap fills only
     * entries that are null, and enterMap clears them all first.
     */
    public        Image[] mapImages;
    /**
     * Eight actor slots. Slot 0 is the hero; slots 1..7 take enemies first and then npcs. A slot
     * value of -1 marks a free slot, which the collision test, the updates and the map drawing
     * skip.
     */
    public        Mover[] actors;
    /**
     * Index 0 is the hero's sheet; index 1 is the single sheet used for every non-boss enemy and
     * npc on the map.
     */
    public        Image[] actorImages;

    /**
     * x,y pairs for the hero in the fight scene, selected by heroFrame: frames 0 and 2 sit at
     * 76,46, frame 1 at 20,20, and frames 3 and 4 at 70,40.
     */
    private static final int fightPositions[] =
    {
        76, 46, 20, 20, 76, 46, 70, 40, 70, 40
    };
    /**
     * The first two values are the x,y where paintFight draws a normal enemy, mirrored and shifted
     * right by enemyOffsetX.
     */
    private static final int fightIconPositions[] =
    {
        10, 5, 75, 50
    };
    /**
     * Draw positions for magicImage. The row is the spell kind minus one, and each row holds x,y
     * pairs that paintHeroMagic and paintEnemyMagic pick by GameCanvas.tick.
     */
    private static final int magicDrawPositions[][] =
    {
        {
            87, 50, 87, 40
        }, {
            20, 20, 23, 20, 25, 25
        }, {
            14, 10, 14, 10, 14, 10
        }, {
            15, 23
        }
    };
    /**
     * Size of one ground tile image in pixels, used for culling and for anchoring tall object
     * images at a tile's bottom edge.
     */
    private static final int TILE_WIDTH = 32;
    private static final int TILE_HEIGHT = 15;
    /**
     * Isometric steps: the cell at column j, row i is drawn at x (j-i)*16, y (j+i)*8 before the
     * camera shift. Column 3, row 1 lands at 32,32.
     */
    private static final int TILE_STEP_X = 16;
    private static final int TILE_STEP_Y = 8;
    /**
     * Offset that updateCamera subtracts from the hero's position, in actor units, so the hero
     * sits away from the top-left corner.
     */
    private static final int CAMERA_OFFSET_X = 12;
    private static final int CAMERA_OFFSET_Y = 6;
    /**
     * Pixels per actor unit when scrolling, half the tile steps because one cell is two actor
     * units. Camera 13,4 moves the map (13-4)*8 = 72 pixels left and (13+4)*4 = 68 pixels up.
     */
    private static final int SCROLL_STEP_X = 8;
    private static final int SCROLL_STEP_Y = 4;
    /**
     * Collision box in actor units: findHitActor uses 2 wide and 4 high for every actor.
     */
    private static final int ACTOR_SIZE = 2;
    /**
     * Frame size of the hero and enemy sprite sheets.
     */
    private static final byte SPRITE_WIDTH = 22;
    private static final byte SPRITE_HEIGHT = 32;
    /**
     * Pixels per screen unit when paintActor places a sprite.
     */
    private static final int ACTOR_STEP_X = 8;
    private static final int ACTOR_STEP_Y = 4;

    /**
     * Hero frame in the fight scene; -1 hides the hero, and other values must be 0..4 as
     * fightPositions allows.
     */
    public byte heroFrame;
    /**
     * Kind of the enemy drawn in the fight: -1 draws none, values below 100 draw the enemy sheet
     * for matching slots, and larger values draw boss frame enemyType-101.
     */
    public byte enemyType;
    public byte rightEnemyType;
    /**
     * Horizontal shifts added to the x of the hero and enemy fight sprites.
     */
    public byte heroOffsetX;
    public byte enemyOffsetX;
    public byte rightEnemyOffsetX;
    /**
     * Number shown in a damage popup; -1 hides it. healValue does the same for heal popups.
     */
    public int damageValue;
    public int healValue;
    /**
     * Vertical offsets added to the magic and damage popups.
     */
    public int magicOffsetY;
    public byte damageOffsetY;

    /**
     * Parallel to imageOffsets: imageIds[k] is an image id and imageOffsets[k] is where its 4-byte
     * length prefix starts in spriteData. Both arrays have 41 entries and must stay aligned; an id
     * not listed here is never loaded.
     */
    public static final byte[] imageIds =
    {
        0, 1, 2, 3, 4, 5, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 
        22, 23, 25, 26, 33, 34, 36, 38, 68, 69, 70, 71, 72, 73, 74, 80, 
        81, 85, 88, 89, 90, 92, 95, 96, 106, 
    };
    /**
     * Byte offsets into the mep.bin blob, one per imageIds entry. Id 25 sits at index 18, so it is
     * read from offset 9585.
     */
    public static final short[] imageOffsets =
    {
        13087, 12829, 10620, 9127, 7915, 7750, 12606, 12348, 12086, 11832, 11584, 11324, 11073, 10812, 10362, 10164,
        9975, 9828, 9585, 9337, 8881, 8637, 8393, 8147, 7345, 6921, 6510, 5941, 5290, 4837, 4304, 3668,
        3325, 2951, 2591, 2227, 1821, 1152, 776, 398, 0,
    };
    /**
     * Rows start with a map id; each later column is an enemyTable id, which loadEnemies places
     * into the next free slot. The map 2 row puts enemies 1,2,1,2,1,2,1 into slots 1..7. Maps
     * without a row get no enemies from this table.
     */
    public static final int[][] mapEnemies =
    {
        {
            2, 1, 2, 1, 2, 1, 2, 1
        }, {
            3, 1, 2, 1, 1, 2, 2
        }, {
            5, 2, 3, 3, 3, 2, 1, 2
        }, {
            6, 2, 2, 3, 3, 3, 3, 3
        }, {
            7, 3, 3, 1, 2, 3, 3
        }, {
            8, 2, 2, 3, 2, 1, 2, 1, 2
        }, {
            9, 2, 3, 2, 2, 2, 2, 1, 3
        }, {
            10, 3, 2, 2, 3, 2, 2
        }
    };
    /**
     * Column 0 is the id used by mapEnemies. Column 9 is passed to init, and columns 10..12
     * are a fixed spawn, with -1 for random.
     */
    public static final int[][] enemyTable =
    {
        {
            1, 20, 12, 9, 10, 10, 1, 1, 2, 10, 
            -1, -1, -1
        }, {
            2, 20, 12, 9, 10, 12, 1, 2, 3, 10, 
            -1, -1, -1
        }, {
            3, 34, 20, 15, 15, 18, 1, 2, 3, 10, 
            -1, -1, -1
        }, {
            101, 150, 20, 20, 20, 20, 0, 0, 0, 101, 
            -1, -1, -1
        }, {
            102, 200, 20, 20, 20, 50, 0, 0, 0, 102, 
            -1, -1, -1
        }, {
            103, 250, 20, 20, 20, 100, 0, 0, 0, 103, 
            -1, -1, -1
        }
    };
    public static final String spellNames[] =
    {
        "命疗", "回天", "冰剑", "狂风", "冰霜术", "寒风冰霜", "冰封剑气", "冰封神剑"
    };
    public static final int levelSpells[] =
    {
        2, 3, 3, 5, 4, 6, 5, 7, 6, 8
    };
    /**
     * Columns: id, spellNames index, kind (1 heal, 2 single, 3 group), amount, mp cost.
     */
    public static final int spells[][] =
    {
        {
            1, 0, 1, 20, 4
        }, {
            2, 1, 1, 30, 20
        }, {
            3, 2, 2, 20, 7
        }, {
            4, 3, 3, 40, 8
        }, {
            5, 4, 2, 30, 10
        }, {
            6, 5, 3, 40, 15
        }, {
            7, 6, 2, 50, 20
        }, {
            8, 7, 3, 70, 25
        }
    };
    private static final int imageSlots[] =
    {
        26, 3, 4, 6
    };
    private static final int fightGrid[][] =
    {
        {
            1, 1, 1, 1, 1, 1, -2
        }, {
            1, 1, 1, 1, 1, 1, -3
        }, {
            1, 1, 1, 1, 1, 1, -3
        }, {
            1, 1, 1, 1, 1, 1, -3
        }, {
            1, 1, 1, 1, 1, 1, -3
        }, {
            2, 3, 3, 3, 3, 3, 4
        }
    };
    /**
     * Labels for itemTable columns 4..11 in order; paintItemInfo pairs statNames[i] with column
     * i+4.
     */
    public static final String statNames[] =
    {
        "生命", "魔法", "攻击力", "防御力", "力量", "运气", "最大生命", "最大魔法"
    };
    /**
     * Item names, indexed by itemTable column 2.
     */
    public static final String itemNames[] =
    {
        "皮甲", "钢甲", "红龙铠", "萨肯王之凯", "皮帽", "钢盔", "红龙盔", "萨肯王之盔", "亮银剑", "瑟银剑", "红龙剑",
        "萨肯王之剑", "金戒指", "卡鲁之戒", "红龙戒", "萨肯王指环", "初级恢复剂", "中级恢复剂", "超级恢复剂", "小魔法复原剂",
        "中魔法复原剂", "大魔法复原剂", "微体力全恢复", "次体力全恢复", "中体力全恢复", "皮靴", "骑士靴", "红龙之靴",
        "萨肯王之靴", "草药", "火岩石", "钥匙", "魔戒"
    };
    /**
     * Each row is a shop. Column 1 is the map id that updateTalk matches to open it, and the
     * columns from 3 on are itemTable ids offered for sale, so row 0 lists 13 items.
     */
    public static final int shopStock[][] =
    {
        {
            1, 1, 1, 1, 2, 4, 5, 7, 10, 11, 14, 15, 18, 19, 26, 27
        }, {
            2, 4, 1, 3, 6, 8, 9, 17, 20, 22, 23, 24, 25, 28, 29
        }
    };
    /**
     * Columns: id, group, itemNames index, price, then eight stat bonuses labelled by statNames.
     * Lists draw group 7 in grey, and the sell list shows half the price (price >> 1), so item 18
     * at 180 sells for 90.
     */
    public static final int itemTable[][] =
    {
        {1, 1, 16, 50, 30, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 17, 80, 70, 0, 0, 0, 0, 0, 0, 0},
        {3, 1, 18, 100, 100, 0, 0, 0, 0, 0, 0, 0}, {4, 1, 19, 80, 20, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 20, 150, 50, 0, 0, 0, 0, 0, 0, 0}, {6, 1, 21, 280, 100, 0, 0, 0, 0, 0, 0, 0},
        {7, 1, 22, 100, 40, 40, 0, 0, 0, 0, 0, 0}, {8, 1, 23, 200, 80, 80, 0, 0, 0, 0, 0, 0},
        {9, 1, 24, 300, 100, 100, 0, 0, 0, 0, 0, 0}, {10, 2, 8, 200, 0, 0, 5, 0, 0, 0, 0, 0},
        {11, 2, 9, 350, 0, 0, 8, 0, 0, 0, 0, 0}, {12, 2, 10, 500, 0, 0, 13, 0, 0, 0, 0, 0},
        {13, 2, 11, 800, 0, 0, 15, 0, 0, 0, 0, 0}, {14, 3, 4, 150, 0, 0, 0, 5, 0, 0, 0, 0},
        {15, 3, 5, 300, 0, 0, 0, 10, 0, 0, 0, 0}, {16, 3, 6, 500, 0, 0, 0, 15, 0, 0, 0, 0},
        {17, 3, 7, 1000, 0, 0, 10, 20, 0, 0, 0, 0}, {18, 4, 0, 180, 0, 0, 0, 5, 0, 1, 0, 0},
        {19, 4, 1, 350, 0, 0, 0, 8, 0, 0, 0, 0}, {20, 4, 2, 540, 0, 0, 0, 15, 0, 0, 0, 0},
        {21, 4, 3, 860, 0, 0, 0, 20, 0, 0, 0, 0}, {22, 5, 25, 600, 0, 0, 0, 10, 0, 0, 0, 0},
        {23, 5, 26, 980, 0, 0, 0, 8, 0, 1, 0, 5}, {24, 5, 27, 1300, 0, 0, 0, 17, 2, 0, 0, 0},
        {25, 5, 28, 1600, 0, 0, 0, 20, 0, 0, 8, 0}, {26, 6, 12, 1000, 0, 0, 0, 0, 5, 0, 20, 15},
        {27, 6, 13, 1200, 0, 0, 0, 0, 10, 0, 20, 20}, {28, 6, 14, 2000, 0, 0, 0, 0, 15, 0, 30, 20},
        {29, 6, 15, 3000, 0, 0, 0, 0, 20, 0, 50, 60}, {30, 7, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {31, 7, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {32, 7, 31, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {33, 7, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    public static final int regionMaps[][] =
    {
        {1}, {2, 3}, {4}, {5, 6, 7}, {8, 9, 10}
    };
    /**
     * Indexed by GameCanvas.focusIndex in paintTitleBox.
     */
    private static final String placeNames[] =
    {
        "卡尼尔村", "卡尼尔森林", "萨尔镇", "魔王墓", "火池"
    };
    /**
     * Row picked by GameCanvas.focusIndex; column 2 is the hintLines index that the task dialog
     * shows.
     */
    public static final int dialogIndex[][] =
    {
        {1, 1, 0}
    };
    private static final String hintLines[] =
    {
        "找哈赛尔对话！"
    };
    /**
     * Rows start with a map id; the rest are npcTable ids that loadNpcs places into free slots
     * after the enemies.
     */
    private static final int mapNpcs[][] =
    {
        {1, 2, 3, 4, 7, 1}, {3, 101}, {4, 5, 6, 8, 9, 13, 14}, {10, 102}, {7, 103}
    };
    /**
     * A row's length must be 2 plus 8 times its block count: npc 1 has one block and 10 columns,
     * npc 6 has four and 34. Npc 5's second block starts at stage 7 with type -1, so from stage 7
     * on that npc is removed from the map.
     */
    public static final int npcTable[][] =
    {
        {1, 1, 1, 1, 18, 12, 3, 1, 6, -1},
        {2, 2, 1, 2, 37, 40, 1, 1, 0, 1, 2, 2, 37, 40, 1, 0, 1, 0},
        {3, 1, 1, 1, 31, 22, 1, 0, 2, 0},
        {4, 1, 1, 1, 60, 17, 1, 0, 3, 0},
        {5, 2, 4, 1, 33, 4, 1, 1, 10, 0, 7, -1, 0, 0, 0, 0, 0, 0},
        {6, 4, 4, 2, 20, 44, 3, 1, 11, 1, 5, 2, 20, 44, 3, 0, 12, 0, 6, 2, 20, 44, 3, 1, 13, 1, 7, 2, 20, 44, 3, 0, 12, 0},
        {7, 2, 1, 1, 3, 28, 3, 1, 7, 0, 2, -1, 0, 0, 0, 0, 0, 0},
        {8, 1, 4, 3, 28, 49, 1, 0, 9, 0},
        {9, 1, 4, 1, 13, 38, 1, 0, 4, 0},
        {13, 2, 4, 1, 64, 44, 2, 1, 14, 0, 5, -1, 0, 0, 0, 0, 0, 0},
        {14, 1, 4, 1, 59, 13, 3, 1, 6, -1},
        {101, 2, 2, 101, 55, 16, 0, 1, 8, 2, 4, -1, 0, 0, 0, 0, 0, 0},
        {102, 2, 5, 102, 3, 1, 0, 1, 15, 1, 6, -1, 0, 0, 0, 0, 0, 0},
        {103, 2, 7, 103, 0, 18, 0, 1, 16, 0, 8, -1, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Talk texts indexed by an actor's dialogLine; the message box shows them 8 characters per
     * line, two lines at a time.
     */
    private static final String dialogLines[] =
    {
        "哈赛尔：你听说过那个关于魔戒的古老传说吗？赛特：没有啊！说来听听！哈赛尔：传说那是魔王的宝物，带上它可以拥有不死之身。现在很多人都在寻找那只奇妙的魔戒呢！赛特：如此神齐的宝物怎么能落入别人手里，我要出发了。哈赛尔：盗墓者的秉性，哎！",
        "哈赛尔：你还在磨蹭什么，快去吧！",
        "卡拉：看到卡尔了吗？他很能干。",
        "卡尔：哥哥从来都不干活。",
        "埃尔逊：听说萨尔镇有美女噢!",
        "妈妈：草药带回来了没有啊？赛特：嗯，带回来了，给。",
        "商店老板：有什么需要可以为你效劳!",
        "守卫：哈赛尔说外面很危险，你要是想出去，你先问问他吧！",
        "烂泥怪：这是寻找魔戒的必经之路。接受考验吧！看剑，盗墓者！",
        "卡布斯托：你看什么？小心我揍你",
        "守卫：你有打开魔王墓大门的钥匙吗？没有的话去问铁匠要吧！",
        "铁匠：你也是来找魔王墓大门钥匙的吧！你得去火池找材料我才能为你打造，但听说哪里很危险，很少有人能从那里活着出来！你还要去试试吗？赛特：是的！等我的好消息吧！",
        "铁匠：我的手艺是很好的。",
        "铁匠：小伙子你真棒！你是唯一把材料带出来的人。我这就为你打造钥匙！",
        "守卫：铁匠说了不让人到外面乱走，不信你问铁匠去。",
        "火灵鸟：哎！都怪那个魔戒，你也是来找材料的吗？赛特：当然。火灵鸟：可是我不会情愿交给你的！赛特：那只好我自己去抢了！",
        "僵尸女：你真的那么想得到魔戒吗？赛特：我是个职业盗墓者，我要得到魔戒并不是要无限的生命，而是荣誉。僵尸女：好吧！决战吧！"
    };
    /**
     * Makes all eight Mover objects up front, so later code can index any slot directly.
     * linesPerPage fits 18-pixel rows below an 18-pixel margin: a 128-pixel-high screen gives
     * (128-18)/18 = 6.
     */
    public GameScreen (int w, int h)
    {
        uiImages = new Image[2];
        mapImages = new Image[108];
        actors = new Mover[8];
        actorImages = new Image[2];
        screenWidth = w;
        screenHeight = h;
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = new Mover ();
        }
        pageNumber = 1;
        linesPerPage = (byte) ((screenHeight - 18) / 18);
    }
    /**
     * Moves the cursor and both neighbours back one entry; any of the three already at limit jumps
     * to wrapTo instead. For the five main entries with limit 0 and wrapTo 4, cursor, first and
     * last of 0,4,1 become 4,3,0, so the three keep their circular order.
     */
    public void scrollMenuUp (int limit, int wrapTo)
    {
        menuIndex = menuIndex != limit ? menuIndex - 1 : wrapTo;
        firstMenu = firstMenu != limit ? firstMenu - 1 : wrapTo;
        lastMenu = lastMenu != limit ? lastMenu - 1 : wrapTo;
    }
    /**
     * Each index steps forward, and one at limit wraps to wrapTo. With limit 4 and wrapTo 0,
     * cursor, first and last of 4,3,0 become 0,4,1.
     */
    public void scrollMenuDown (int limit, int wrapTo)
    {
        menuIndex = menuIndex != limit ? menuIndex + 1 : wrapTo;
        firstMenu = firstMenu != limit ? firstMenu + 1 : wrapTo;
        lastMenu = lastMenu != limit ? lastMenu + 1 : wrapTo;
    }
    /**
     * These three loaders each replace uiImages[0] with a different resource.
     */
    public void loadThirdScreen ()
    {
        loadImage (0, "o3");
    }
    public void loadFirstScreen ()
    {
        loadImage (0, "o1");
    }
    public void loadSecondScreen ()
    {
        loadImage (0, "o2");
    }
    // Returns true when the position is blocked; touching an actor may start a fight, stepping on a trigger changes the map.
    public boolean isBlocked (int id, int x, int y)
    {
        // cells holds the columns and rows that the 2-unit footprint touches: left and right
        // column, then top and bottom row. x 5 gives columns 2 and 3, while x 6 gives 3 and 3, so
        // an even coordinate sits inside one column.
        int cells[] = new int[4];
        byte cellTiles[] = new byte[4];
        cells[0] = x / 2;
        cells[1] = (x + 1) / 2;
        cells[2] = y / 2;
        cells[3] = (y + 1) / 2;
        // Checked first so that neither the actor test nor the tile reads below can index past the
        // map.
        if (x < 0 || y < 0 || cells[1] >= mapTiles[0].length || cells[3] >= mapTiles.length)
        {
            return true;
        }
        // Another actor's box blocks the move whatever the actor is; the branches below only
        // decide whether the bump also queues a fight.
        int ind = findHitActor (id, x, y);
        if (ind != -1)
        {
            // currentMap must have a row in mapEnemies. A -1 row index would throw
            // when the column is read below.
            int rowId = findRowIndex (mapEnemies, GameCanvas.currentMap);
            if (id == 0)
            {
                // Only an actor whose dialogLine is -1 starts a fight. fightQueued keeps a second
                // encounter from being queued until enterMap clears the flag.
                if (actors[ind].dialogLine == -1 && !GameCanvas.fightQueued)
                {
                    GameCanvas.foeSlot = ind;
                    // The hit actor's slot number is used as the column into the map's
                    // mapEnemies row. This works because resetEnemies frees every slot and
                    // loadEnemies runs before loadNpcs, so the enemy from column i lands in slot
                    // i.
                    GameCanvas.startEncounterId = mapEnemies[rowId][ind];
                    GameCanvas.fightQueued = true;
                }
            }
            else if (id > 0)
            {
                // An enemy moving into the hero (index 0) queues the same fight from its side,
                // using its own slot as foeSlot.
                if (actors[id].dialogLine == -1 && ind == 0 && !GameCanvas.fightQueued)
                {
                    GameCanvas.foeSlot = id;
                    GameCanvas.startEncounterId = mapEnemies[rowId][id];
                    GameCanvas.fightQueued = true;
                }
            }
            return true;
        }
        // For the hero, the edge it moves toward is found: a range of cells along that edge
        // (rangeFrom..rangeTo) and the row or column the edge lies on (lineAt).
        int rangeFrom = 0, rangeTo = 0;
        int lineAt = 0;
        if (id == 0)
        {
            // Direction 0 tests the top row, 1 the bottom row, 2 the left column and 3 the right
            // column.
            switch (actors[0].direction)
            {
                case 0:
                    rangeFrom = cells[0];
                    rangeTo = cells[1];
                    lineAt = cells[2];
                    break;
                case 1:
                    rangeFrom = cells[0];
                    rangeTo = cells[1];
                    lineAt = cells[3];
                    break;
                case 2:
                    rangeFrom = cells[2];
                    rangeTo = cells[3];
                    lineAt = cells[0];
                    break;
                case 3:
                    rangeFrom = cells[2];
                    rangeTo = cells[3];
                    lineAt = cells[1];
                    break;
            }
            // A trigger row holds target map, hero x and y (halved before use), direction, first
            // and last cell of its edge range, and the line. It fires only when the hero faces its
            // direction and the covered range lies inside its range on that line.
            for (ind = 0; ind < triggers.length; ind++)
            {
                if (actors[0].direction == triggers[ind][3] && rangeFrom >= triggers[ind][4] && rangeTo <= triggers[ind][5] && lineAt == triggers[ind][6])
                {
                    // Mode 8 and the new currentMap hand the map change to the caller.
                    // Returning true keeps the hero from also taking the step.
                    GameCanvas.mode = 8;
                    GameCanvas.currentMap = triggers[ind][0];
                    actors[0].tileX = triggers[ind][1] >> 1;
                    actors[0].tileY = triggers[ind][2] >> 1;
                    return true;
                }
            }
        }
        if (cells[0] < 0 || cells[1] >= mapTiles[0].length || cells[2] < 0 || cells[3] >= mapTiles.length)
        {
            return true;
        }
        // The four corner tiles of the footprint; when the footprint sits in one column or row,
        // the same tile is read twice.
        cellTiles[0] = mapTiles[cells[2]][cells[0]];
        cellTiles[1] = mapTiles[cells[2]][cells[1]];
        cellTiles[2] = mapTiles[cells[3]][cells[0]];
        cellTiles[3] = mapTiles[cells[3]][cells[1]];
        for (int i = 0; i < cellTiles.length; i++)
        {
            // A tile blocks when it is missing from walkableTiles. All four covered tiles must
            // appear in that list for the move to be free. Math.abs makes a mirrored (negative)
            // tile test the same as its plain value.
            if (!isWalkableTile (Math.abs (cellTiles[i])))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Linear search over the walkable list loaded for the current map.
     */
    private boolean isWalkableTile (int val)
    {
        for (int i = 0; i < walkableTiles.length; i++)
        {
            if (val == walkableTiles[i])
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the index of the first row whose column 0 equals val, or -1 when none matches or the
     * table is empty. Map, enemy, npc and item rows are found by id through it.
     */
    public int findRowIndex (int t[][], int val)
    {
        if (t.length <= 0)
        {
            return -1;
        }
        for (int i = 0; i < t.length; i++)
        {
            if (t[i][0] == val)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Boxes are {x, y, width, height}. w and h are spans from the lower start to the far edge of
     * the other box, and a hit needs both below 4 (rect1's and rect2's height). With the 2-by-4
     * boxes of findHitActor this holds when the positions differ by less than 2 on both axes: 5,5
     * against 6,4 hits, 5,5 against 7,5 does not.
     */
    public boolean rectsOverlap (int rect1[], int rect2[])
    {
        int w;
        int h;
        if (rect1[0] < rect2[0])
        {
            w = rect2[0] + rect2[2] - rect1[0];
        }
        else
        {
            w = rect1[0] + rect1[2] - rect2[0];
        }
        if (rect1[1] < rect2[1])
        {
            h = rect2[1] + rect2[2] - rect1[1];
        }
        else
        {
            h = rect1[1] + rect1[2] - rect2[1];
        }
        return w - rect1[3] < 0 && h - rect2[3] < 0;
    }
    /**
     * Returns the index of the first occupied actor whose box overlaps a 2-by-4 box at x,y, or -1.
     * The id is compared with each actor's slot, so the mover does not hit itself.
     */
    public int findHitActor (int id, int x, int y)
    {
        int firstBox[] =
        {
            x, y, ACTOR_SIZE, ACTOR_SIZE << 1
        };
        int secondBox[] =
        {
            0, 0, ACTOR_SIZE, ACTOR_SIZE << 1
        };
        for (int i = 0; i < actors.length; i++)
        {
            // Free slots (-1) are skipped. Actors whose slot equals id are also skipped;
            // the loaders pass the slot number as the first init argument.
            if (actors[i].slot == id || actors[i].slot == -1)
            {
                continue;
            }
            secondBox[0] = actors[i].tileX;
            secondBox[1] = actors[i].tileY;
            if (rectsOverlap (firstBox, secondBox))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks one actor unit ahead of the hero and returns {actor index, direction that actor should
     * turn to}, or {-1,-1}. The second entry is the reverse of the hero's facing: a hero facing 2
     * gets 3.
     */
    public int[] findListener ()
    {
        int info[] =
        {
            -1, -1
        };
        int offX, offY;
        offX = offY = 0;
        switch (actors[0].direction)
        {
            case 0:
                offY = -1;
                info[1] = 1;
                break;
            case 1:
                offY = 1;
                info[1] = 0;
                break;
            case 2:
                offX = -1;
                info[1] = 3;
                break;
            case 3:
                offX = 1;
                info[1] = 2;
                break;
        }
        info[0] = findHitActor (0, actors[0].tileX + offX, actors[0].tileY + offY);
        // Actors with dialogLine -1 are fighters and cannot be talked to, so they return -1 in both
        // entries.
        if (info[0] != -1 && actors[info[0]].dialogLine == -1)
        {
            info[0] = -1;
        }
        if (info[0] == -1)
        {
            info[1] = -1;
        }
        return info;
    }
    /**
     * Loading screen: dark fill, a label near the centre and a white frame.
     */
    public void paintLoading (Graphics g)
    {
        g.setColor (0X717B);
        g.fillRect (0, 0, screenWidth, screenHeight);
        paintOutlinedText (g, "加载中...", 0XFFFFFF, 0XAD964A, (screenWidth >> 1) - 30, (screenHeight >> 1) - 20, Graphics.LEFT | Graphics.TOP, gameFont);
        g.setColor (0XFFFFFF);
        g.drawRect (0, 0, screenWidth - 2, screenHeight - 2);
        g.setColor (0XF00000);
    }
    /**
     * The hero steps on every call; other actors update only when their slot is occupied, they are
     * set to wander and they are not the current talk partner. The camera then follows the hero.
     */
    public void updateActors ()
    {
        actors[0].step ();
        for (int i = 1; i < actors.length; i++)
        {
            if (i == targetId || actors[i].slot == -1 || !actors[i].wanders)
            {
                continue;
            }
            actors[i].update ();
        }
        updateCamera ();
    }
    /**
     * Keeps the hero at a fixed offset on screen; a hero at 25,10 gives camera 13,4.
     */
    public void updateCamera ()
    {
        cameraX = actors[0].tileX - CAMERA_OFFSET_X;
        cameraY = actors[0].tileY - CAMERA_OFFSET_Y;
    }
    /**
     * Steps the hint box drawn by paintTaskDialog. Each call starts it, shows the next two lines,
     * or closes it by resetting targetId and the page counters.
     */
    public void advanceTaskDialog ()
    {
        if (targetId == 1)
        {
            dialogPage = 0;
            // This hint uses the same page counting as updateTalk. The only hintLines text
            // has 7 characters: count 0, remainder 7, so targetId becomes 2. paintTaskDialog shows
            // the whole text, and the next call closes it.
            dialogPageCount = hintLines[dialogIndex[GameCanvas.focusIndex][2]].length () / 8;
            if (hintLines[dialogIndex[GameCanvas.focusIndex][2]].length () % 8 == 0)
            {
                dialogPageCount--;
                targetId = -1;
            }
            else
            {
                targetId++;
            }
        }
        else if (dialogPage + 1 < dialogPageCount)
        {
            // More chunks remain, so the box moves on by two lines.
            dialogPage += 2;
        }
        else
        {
            targetId = -1;
            dialogPage = 0;
            dialogPageCount = 0;
        }
    }
    /**
     * Called on each talk key. With no dialog open it looks for someone to talk to; while one is
     * open it pages through the text; after the last page it applies the listener's effects: shop,
     * stage change, boss fight and item changes.
     */
    public void updateTalk ()
    {
        if (targetId == -1)
        {
            int info[] = findListener ();
            actors[0].moving = false;
            targetId = info[0];
            if (targetId == -1 || actors[targetId].dialogLine == -1)
            {
                return;
            }
            // The listener is turned to face the hero, and its old direction is kept in
            // savedDirection. The end branch restores it before targetId is cleared.
            savedDirection = actors[targetId].direction;
            actors[targetId].direction = info[1];
            actors[targetId].moving = false;
            dialogPage = 0;
            // dialogLines[1] has 16 characters, giving 2 and then 1 after the exact-multiple step,
            // so one box shows both lines and the next call ends the talk.
            dialogPageCount = dialogLines[actors[targetId].dialogLine].length () / 8;
            if (dialogLines[actors[targetId].dialogLine].length () % 8 == 0)
            {
                dialogPageCount--;
            }
        }
        else if (dialogPage + 1 < dialogPageCount)
        {
            dialogPage += 2;
        }
        else
        {
            actors[targetId].direction = savedDirection;
            savedDirection = -1;
            dialogPage = 0;
            dialogPageCount = 0;
            // A stageStep of -1 opens the shop whose shopStock column 1 matches the current map.
            // Any other value is added to stageIndex.
            if (actors[targetId].stageStep == -1)
            {
                for (int i = 0; i < shopStock.length; i++)
                {
                    if (GameCanvas.currentMap == shopStock[i][1])
                    {
                        GameCanvas.shopIndex = i;
                        GameCanvas.mode = 11;
                        GameCanvas.shopState = 0;
                        menuIndex = 0;
                        break;
                    }
                }
            }
            else
            {
                GameCanvas.stageIndex += actors[targetId].stageStep;
            }
            // A kind above 100 marks a boss. Its id becomes the next encounter, and the actor is
            // removed from the map before the fight.
            if (actors[targetId].kind > 100)
            {
                GameCanvas.nextEncounterId = actors[targetId].kind;
                GameCanvas.foeSlot = targetId;
                actors[targetId].slot = -1;
                GameCanvas.fightQueued = true;
            }
            // A stage change can alter which npc block applies. Slots are freed first because both
            // loaders fill only slots marked -1.
            if (actors[targetId].stageStep != 0)
            {
                // The boss check has to stay before this reload: loadNpcs can put a different npc
                // into slot targetId, and its kind would then be read instead.
                resetEnemies ();
                loadEnemies (GameCanvas.currentMap);
                loadNpcs (GameCanvas.currentMap);
                // stageIndex was already advanced above, so these checks see the new stage.
                // Reaching 2 gives item 10; reaching 7 removes every item 31 from the bag and
                // gives item 32.
                if (GameCanvas.stageIndex == 2)
                {
                    GameCanvas.player.addItem (10);
                }
                else if (GameCanvas.stageIndex == 7)
                {
                    for (int i = 0; i < GameCanvas.player.items.length; i++)
                    {
                        if (GameCanvas.player.items[i] == 31)
                        {
                            GameCanvas.player.items[i] = 0;
                        }
                    }
                    GameCanvas.player.addItem (32);
                }
            }
            // Cleared last, since every step above reads actors[targetId].
            targetId = -1;
        }
    }

    /**
     * Ignored while a dialog is open. Actions 0..3 set the hero's direction and start it walking
     * from frame 1; any other value stops it in place.
     */
    public void setHeroAction (int act)
    {
        if (targetId != -1)
        {
            return;
        }
        if (act >= 0 && act < 4)
        {
            actors[0].direction = act;
            actors[0].moving = true;
            actors[0].frame = 1;
        }
        else
        {
            actors[0].moving = false;
        }
    }
    /**
     * Outline one pixel outside the given area, so a bar drawn with the same x, y, width and
     * height sits just inside it.
     */
    public void paintRect (Graphics g, int x, int y, int width, int height, int clr)
    {
        g.setColor (clr);
        g.drawRect (x - 1, y - 1, width + 1, height + 1);
    }
    /**
     * Two blue panels with white frames, a header from y 0 to 35 and a body from 35 down to 127,
     * used behind the menu screens.
     */
    public void paintTopPanel (Graphics g)
    {
        g.setColor (0X0B7CA7);
        g.fillRect (1, 1, screenWidth - 1, 34);
        g.setColor (255, 255, 255);
        g.drawRect (0, 0, screenWidth - 1, 35);
        g.setColor (0X0B7CA7);
        g.fillRect (1, 35, screenWidth - 1, 92);
        g.setColor (255, 255, 255);
        g.drawRect (0, 35, screenWidth - 1, 92);
    }
    /**
     * Four copies in edgeColor, offset one pixel left, right, up and down, then the text itself on
     * top, giving a one-pixel outline. It sets the font and leaves the colour at color.
     */
    public void paintOutlinedText (Graphics g, String str, int color, int edgeColor, int x, int y, int style, Font f)
    {
        g.setFont (f);
        g.setColor (edgeColor);
        g.drawString (str, x - 1, y, style);
        g.drawString (str, x + 1, y, style);
        g.drawString (str, x, y - 1, style);
        g.drawString (str, x, y + 1, style);
        g.setColor (color);
        g.drawString (str, x, y, style);
    }
    /**
     * Eight 16-pixel bands from dark to light green, covering the top 128 pixels.
     */
    public void paintGradientBands (Graphics g)
    {
        int bandColors[] =
        {
            0X357832, 0X3F823C, 0X498C46, 0X539650, 0X5DA05A, 0X67AA64, 0X71B46E, 0X7BBE78
        };
        int startY = 0;
        for (int i = 0; i < bandColors.length; i++)
        {
            g.setColor (bandColors[i]);
            g.fillRect (0, startY, screenWidth, 16);
            startY += 16;
        }
    }
    /**
     * Title screen: bands, the title image centred at the top, and the prompt near the bottom in
     * the given outline colour.
     */
    public void paintPressAnyKey (Graphics g, int edgeColor)
    {
        paintGradientBands (g);
        g.drawImage (uiImages[0], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        paintOutlinedText (g, "按任意键进入", 0XFFFFFF, edgeColor, screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.TOP, gameFont);
    }
    /**
     * Main menu as a three-entry carousel: firstMenu above, the highlighted menuIndex in the
     * middle, lastMenu below. animTick counts 1..5 while the arrows move outward one pixel per
     * frame, then 0 for one frame with no arrows.
     */
    public void paintMainMenu (Graphics g)
    {
        paintGradientBands (g);
        g.drawImage (uiImages[0], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor (0XF06EAA);
        g.fillRoundRect (23, screenHeight - 45, 80, 13, 12, 12);
        paintOutlinedText (g, mainMenu[firstMenu], 0XFFFFFF, 0XAD964A, screenWidth >> 1, screenHeight - 61, Graphics.HCENTER | Graphics.TOP, gameFont);
        paintOutlinedText (g, mainMenu[menuIndex], 0XFFFFFF, 0XAD964A, screenWidth >> 1, screenHeight - 45, Graphics.HCENTER | Graphics.TOP, gameFont);
        paintOutlinedText (g, mainMenu[lastMenu], 0XFFFFFF, 0XAD964A, screenWidth >> 1, screenHeight - 28, Graphics.HCENTER | Graphics.TOP, gameFont);
        if (animTick > 5)
        {
            animTick = 0;
        }
        if (animTick != 0)
        {
            paintArrowUp (g, (screenWidth >> 1) - 5, screenHeight - 62 - animTick);
            paintArrowDown (g, (screenWidth >> 1) - 5, screenHeight - 15 + animTick);
        }
        animTick = animTick != 5 ? ++animTick : 0;
    }
    /**
     * The old image is dropped and gc run before creating the new one, so the old one can be
     * reclaimed before the new one is decoded; on IOException the slot stays null and the error is
     * printed.
     */
    public void loadImage (int index, String fileName)
    {
        uiImages[index] = null;
        System.gc ();
        try
        {
            uiImages[index] = Image.createImage ("/res/" + fileName + ".png");
        }
        catch (IOException e)
        {
            System.out.println ("err" + e);
        }
    }
    /**
     * Loads the menu backdrop and cursor only into empty slots, so repeated calls do no work once
     * both are present.
     */
    public void loadMenuImages ()
    {
        if (uiImages[0] == null)
        {
            loadImage (0, "o6");
        }
        if (uiImages[1] == null)
        {
            loadImage (1, "o9");
        }
    }
    /**
     * Rebuilds the world for mapId. Every map image is dropped because loadMap only fills null
     * entries and rebuilds tileXOffsets from scratch; an image kept from the last map would keep
     * its place but get no x offset.
     */
    public void enterMap (int mapId)
    {
        for (int i = 0; i < mapImages.length; i++)
        {
            if (mapImages[i] == null)
            {
                continue;
            }
            mapImages[i] = null;
        }
        System.gc ();
        targetId = -1;
        // loadMap must come first, because spawning reads mapTiles and walkableTiles. The hero is
        // placed before the enemies, so the spawn distance check uses the hero's position.
        loadMap (mapId);
        resetEnemies ();
        loadHeroImages (mapId);
        loadEnemies (mapId);
        loadNpcs (mapId);
        // Zeroed, then overwritten by updateCamera from the hero position.
        cameraX = 0;
        cameraY = 0;
        updateCamera ();
        // Clearing fightQueued lets the next collision start an encounter.
        GameCanvas.fightQueued = false;
    }
    /**
     * Fills the whole screen with one colour.
     */
    public void paintFill (Graphics g, int color)
    {
        g.setColor (color);
        g.fillRect (0, 0, screenWidth, screenHeight);
    }

    public void resetEnemies ()
    {
        // Slot 0, the hero, and actorImages[0] are kept. Only the enemy and npc slots and their
        // sheet are released.
        for (int i = 1; i < actors.length; i++)
        {
            actors[i].slot = -1;
        }
        for (int i = 1; i < actorImages.length; i++)
        {
            actorImages[i] = null;
        }
        System.gc ();
    }
    /**
     * Starts a new game: empties items, equipment and magic, and moves the hero to 0,0, which
     * loadHeroImages reads as the signal to use the default start. firstMenu 4 and lastMenu 1 are
     * the neighbours of entry 0 in the five-entry main menu.
     */
    public void resetGameState ()
    {
        for (int i = 0; i < GameCanvas.player.items.length; i++)
        {
            if (GameCanvas.player.items[i] != 0)
            {
                GameCanvas.player.items[i] = 0;
            }
        }
        for (int i = 0; i < GameCanvas.player.equipment.length; i++)
        {
            if (GameCanvas.player.equipment[i] != 0)
            {
                GameCanvas.player.equipment[i] = 0;
            }
        }
        for (int i = 0; i < GameCanvas.player.magic.length; i++)
        {
            if (GameCanvas.player.magic[i] != 0)
            {
                GameCanvas.player.magic[i] = 0;
            }
        }
        actors[0].tileX = 0;
        actors[0].tileY = 0;
        firstMenu = 4;
        lastMenu = 1;
        for (int i = 0; i < mapImages.length; i++)
        {
            if (mapImages[i] != null)
            {
                mapImages[i] = null;
            }
            System.gc ();
        }
    }
    /**
     * Drops both ui images; paint methods that draw uiImages need them loaded again first.
     */
    public void releaseImages ()
    {
        for (int i = 0; i < uiImages.length; i++)
        {
            if (uiImages[i] != null)
            {
                uiImages[i] = null;
                System.gc ();
            }
        }
    }
    /**
     * Five main-menu labels; scrollMenuUp and scrollMenuDown keep menuIndex, firstMenu and
     * lastMenu in 0..4 when called with those limits.
     */
    public static final String mainMenu[] =
    {
        "新的游戏", "历史进度", "游戏关于", "游戏帮助", "游戏退出"
    };
    /**
     * Shop screen in four states chosen by GameCanvas.shopState: 0 is the buy or sell choice, 1
     * the shop list, 2 the bag for selling, 3 the full-bag message. Texts are drawn twice, black
     * and then white one pixel lower, to give a shadow.
     */
    public void paintBuyMenu (Graphics g)
    {
        int col, from;
        col = from = 0;
        byte startIndex = 0;
        byte line = 0;
        // Lists show five rows per page.
        byte itemShowCount = 5;
        g.setColor (0X7B5D31);
        g.fillRoundRect (12, 1, screenWidth - 20, 85, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (14, 3, screenWidth - 24, 81, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (13, 2, screenWidth - 22, 83, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (12, 1, screenWidth - 20, 85, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (11, 0, screenWidth - 18, 87, 8, 8);
        g.setColor (0X7B5D31);
        g.fillRoundRect (31, 93, screenWidth - 60, 20, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (33, 95, screenWidth - 64, 16, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (32, 94, screenWidth - 62, 18, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (31, 93, screenWidth - 60, 20, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (30, 91, screenWidth - 58, 22, 8, 8);
        g.setColor (0X000000);
        g.setFont (GameScreen.gameFont);
        g.drawString ("钱：".concat (String.valueOf (GameCanvas.player.gold)), 35, 96, Graphics.LEFT | Graphics.TOP);
        g.setColor (0XFFFFFF);
        g.drawString ("钱：".concat (String.valueOf (GameCanvas.player.gold)), 35, 96, Graphics.LEFT | Graphics.TOP);
        switch (GameCanvas.shopState)
        {
            case 0:
                g.setColor (0XBD9A31);
                g.fillRoundRect (22, 44 + menuIndex * 21, 90, 18, 8, 8);
                g.setColor (0X000000);
                g.drawString ("需要帮助吗？", 28, 28, Graphics.LEFT | Graphics.TOP);
                g.drawString ("买", 50, 45, Graphics.LEFT | Graphics.TOP);
                g.drawString ("卖", 50, 65, Graphics.LEFT | Graphics.TOP);
                g.setColor (0XFFFFFF);
                g.drawString ("需要帮助吗？", 28, 29, Graphics.LEFT | Graphics.TOP);
                g.drawString ("买", 50, 46, Graphics.LEFT | Graphics.TOP);
                g.drawString ("卖", 50, 66, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                // The page starts at menuIndex rounded down to a multiple of 5: menuIndex 7 gives
                // page start 5, highlight row 2 and entries 5..9, capped at the number of goods
                // (row length minus 3). Entry i is read from column i+3.
                col = menuIndex;
                from = menuIndex / itemShowCount * itemShowCount;
                if (col >= from)
                {
                    col -= from;
                    startIndex = (byte) from;
                    itemShowCount += from;
                    if (itemShowCount > shopStock[GameCanvas.shopIndex].length - 3)
                    {
                        itemShowCount = (byte) (shopStock[GameCanvas.shopIndex].length - 3);
                    }
                }
                g.setColor (0XBD9A31);
                g.fillRoundRect (15, 5 + col * 16, 100, 16, 8, 8);
                for (int i = startIndex; i < itemShowCount; i++)
                {
                    for (int j = 0; j < itemTable.length; j++)
                    {
                        if (shopStock[GameCanvas.shopIndex][i + 3] == itemTable[j][0])
                        {
                            g.setColor (0X000000);
                            g.drawString (itemNames[itemTable[j][2]].concat (" ".concat (String.valueOf (itemTable[j][3]))), 20, 5 + line * 16, Graphics.LEFT | Graphics.TOP);
                            // White when the player can pay the price, grey otherwise.
                            if (GameCanvas.player.gold >= itemTable[j][3])
                            {
                                g.setColor (0XFFFFFF);
                            }
                            else
                            {
                                g.setColor (0XBDBDBD);
                            }
                            g.drawString (itemNames[itemTable[j][2]].concat (" ".concat (String.valueOf (itemTable[j][3]))), 20, 6 + line * 16, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    line++;
                }
                break;
            case 2:
                // Same paging over the bag, capped at its length; empty bag cells show a dash line
                // and filled ones show half the price.
                col = menuIndex;
                from = menuIndex / itemShowCount * itemShowCount;
                if (col >= from)
                {
                    col -= from;
                    startIndex = (byte) from;
                    itemShowCount += from;
                    if (itemShowCount > GameCanvas.player.items.length)
                    {
                        itemShowCount = (byte) GameCanvas.player.items.length;
                    }
                }
                g.setColor (0XBD9A31);
                g.fillRoundRect (15, 5 + col * 16, 100, 16, 8, 8);
                for (int i = startIndex; i < itemShowCount; i++)
                {
                    if (GameCanvas.player.items[i] != 0)
                    {
                        for (int j = 0; j < itemTable.length; j++)
                        {
                            if (GameCanvas.player.items[i] == itemTable[j][0])
                            {
                                g.setColor (0X000000);
                                g.drawString (itemNames[itemTable[j][2]].concat (" ".concat (String.valueOf (itemTable[j][3] >> 1))), 20, 5 + line * 16, Graphics.LEFT | Graphics.TOP);
                                g.setColor (0XFFFFFF);
                                g.drawString (itemNames[itemTable[j][2]].concat (" ".concat (String.valueOf (itemTable[j][3] >> 1))), 20, 6 + line * 16, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    else
                    {
                        g.setColor (0XFFFFFF);
                        g.drawString ("-----", 27, 5 + line * 16, Graphics.LEFT | Graphics.TOP);
                    }
                    line++;
                }
                break;
            case 3:
                g.setColor (0X000000);
                g.drawString ("包满了", 45, 55, Graphics.LEFT | Graphics.TOP);
                g.setColor (0XFFFFFF);
                g.drawString ("包满了", 45, 56, Graphics.LEFT | Graphics.TOP);
                break;
        }
    }
    static final String[] helpLines =
    {
        "帮  助", "游戏描述: ", "祖上三代都是盗墓", "者的塞特，依靠着", "顽强的意志和探险", "家冒险精神，从卡", "尼尔村一直到魔王", "墓，终于找到了传", "说中的宝物：魔戒", "，勇敢的赛特获得", "作为盗墓者最高的", "荣誉。", "游戏规则:", "游戏开始后玩家在", "村中收集线索，然", "后玩家展开一系列", "调查，最后抵达目", "的地。游戏操作方", " 法:游戏过程中方", "向键和1,3,7,9键", "控制人物移动，5", "键为确定，左软键", "为确定键和弹出菜", "单，右软键为返回", "键。", "客服电话：", "0000-00000000", "客服Email：", "help@support.example"
    };
    static final String[] aboutLines =
    {
        "关  于", "发  行：", "示例发行商", "示例发行部", "www.publisher.example", "制  作：示例工作室",
        "www.studio.example", "监制：张  三", "策划：李四 周八", "程序：吴九 郑十", "美工：周八 钱二", "移植：孙七", "检测：冯六"
    };
    /**
     * Page state shared by paintHelp and paintAbout; pageNumber starts at 1, and linesPerPage
     * comes from the screen height in the constructor.
     */
    static byte pageNumber;
    static byte linesPerPage;
    /**
     * Pause screen with a resume label at the bottom left.
     */
    public void paintPause (Graphics g)
    {
        g.setColor (0X717B);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XFFFFFF);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        paintOutlinedText (g, "游戏暂停中", 0XFFFFFF, 0XAD964A, 30, 40, Graphics.LEFT | Graphics.TOP, gameFont);
        paintOutlinedText (g, "继续", 0XFFFFFF, 0XAD964A, 10, screenHeight - 20, Graphics.LEFT | Graphics.TOP, gameFont);
        g.setColor (0XFFFFFF);
    }
    /**
     * Shows page pageNumber of helpLines: entries (pageNumber-1)*linesPerPage up to
     * pageNumber*linesPerPage or the end, each at y (i % linesPerPage)*17+3. With 6 lines per page
     * the 29 entries make 5 pages, the last holding 24..28, and the down arrow blinks on pages
     * 1..4 only.
     */
    public void paintHelp (Graphics g)
    {
        g.setColor (0X7BBE78);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XFFFFFF);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        g.setColor (255, 255, 255);
        for (int i = pageNumber * linesPerPage - linesPerPage; i < (pageNumber * linesPerPage > helpLines.length ? helpLines.length : pageNumber * linesPerPage); i++)
        {
            paintOutlinedText (g, helpLines[i], 0XFFFFFF, 0XAD964A, 10, (i >= linesPerPage ? i - linesPerPage * (i / linesPerPage) : i) * 17 + 3, Graphics.LEFT | Graphics.TOP, gameFont);
        }
        if (pageNumber < (helpLines.length % linesPerPage != 0 ? helpLines.length / linesPerPage + 1 : helpLines.length / linesPerPage))
        {
            if (animTick > 4)
            {
                animTick = 0;
            }
            if (animTick == 0)
            {
                paintArrowDown (g, screenWidth / 2 - 5, screenHeight - 10);
            }
            animTick = animTick != 4 ? ++animTick : 0;
        }
    }
    /**
     * Same paging and arrow as paintHelp, over aboutLines.
     */
    public void paintAbout (Graphics g)
    {
        g.setColor (0X7BBE78);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XFFFFFF);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        g.setColor (255, 255, 255);
        for (int i = pageNumber * linesPerPage - linesPerPage; i < (pageNumber * linesPerPage > aboutLines.length ? aboutLines.length : pageNumber * linesPerPage); i++)
        {
            paintOutlinedText (g, aboutLines[i], 0XFFFFFF, 0XAD964A, 10, (i >= linesPerPage ? i - linesPerPage * (i / linesPerPage) : i) * 17 + 3, Graphics.LEFT | Graphics.TOP, gameFont);
        }
        if (pageNumber < (aboutLines.length % linesPerPage != 0 ? aboutLines.length / linesPerPage + 1 : aboutLines.length / linesPerPage))
        {
            if (animTick > 4)
            {
                animTick = 0;
            }
            if (animTick == 0)
            {
                paintArrowDown (g, screenWidth / 2 - 5, screenHeight - 10);
            }
            animTick = animTick != 4 ? ++animTick : 0;
        }
    }
    /**
     * Message screen with a single notice near the centre.
     */
    public void paintNoRecord (Graphics g)
    {
        g.setColor (0X7BBE78);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XFFFFFF);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        paintOutlinedText (g, "没有记录！", 0XFFFFFF, 0XAD964A, (screenWidth >> 1) - 30, screenHeight >> 1, Graphics.LEFT | Graphics.TOP, gameFont);
    }
    /**
     * Draws uiImages[0] at the top-left corner.
     */
    public void paintBackdrop (Graphics g)
    {
        g.drawImage (uiImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Draws the battle floor with the map's isometric steps and origin 45,5. Values 1..60 index
     * fightSprites[value-1], and negatives draw the same image mirrored. Row 5, column 6 holds 4,
     * drawn from fightSprites[3] at x (6-5)*16+45 = 61, y (6+5)*8+5 = 93. type records how far
     * drawing got for the error print.
     */
    public void paintFightGrid (Graphics g)
    {
        int type = 0;
        try
        {
            for (int i = 0; i < fightGrid.length; i++)
            {
                for (int j = 0; j < fightGrid[i].length; j++)
                {
                    type = 1;
                    int relCol = (j - i) * TILE_STEP_X + 45;
                    int relRow = (j + i) * TILE_STEP_Y + 5;
                    if (fightGrid[i][j] > 0 && fightGrid[i][j] <= 60)
                    {
                        type = 2;
                        g.drawImage (fightSprites[fightGrid[i][j] - 1], relCol, relRow, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (fightGrid[i][j] < 0 && fightGrid[i][j] >= -60)
                    {
                        type = 3;
                        paintSpriteMirrored (g, relCol, relRow, TILE_WIDTH, TILE_HEIGHT, 0, fightSprites[Math.abs (fightGrid[i][j]) - 1]);
                    }
                }
            }
        }
        catch (Exception e1)
        {
            System.out.println ("draw fight:" + e1 + type);
        }
    }
    /**
     * Fills the base, then a value part Value*bar_width/MaxValue wide from the left: hp 30 of 120
     * on a 27-pixel bar gives 6 pixels. A MaxValue of 0 throws ArithmeticException.
     */
    public void paintBar (Graphics g, int bar_x, int bar_y, int bar_width, int bar_height, int BaseRGBColor, int ValueRGBColor, int Value, int MaxValue)
    {
        g.setColor (BaseRGBColor);
        g.fillRect (bar_x, bar_y, bar_width, bar_height);
        g.setColor (ValueRGBColor);
        g.fillRect (bar_x, bar_y, Value * bar_width / MaxValue, bar_height);
    }
    /**
     * Base of the fight screens: black fill, floor, hero hp and mp bars, the enemy or boss, then
     * the hero on top. An exception is printed and the rest of the frame is skipped.
     */
    public void paintFight (Graphics g)
    {
        try
        {
            g.setColor (0);
            g.fillRect (0, 0, screenWidth, screenHeight);
            paintFightGrid (g);
            paintBar (g, 5, 88, 27, 3, 0, 0XFF0000, GameCanvas.player.hp, GameCanvas.player.maxHp);
            paintBar (g, 5, 93, 27, 3, 0, 0X6290EC, GameCanvas.player.mp, GameCanvas.player.maxMp);
            if (enemyType < 100)
            {
                if (enemyType != -1)
                {
                    // Draws the enemy sheet once for each slot 1..7 whose kind equals enemyType,
                    // each time at the same spot.
                    for (int i = 1; i < actors.length; i++)
                    {
                        if (actors[i].kind == enemyType)
                        {
                            paintSpriteMirrored (g, fightIconPositions[0] + enemyOffsetX, fightIconPositions[1], SPRITE_WIDTH, SPRITE_HEIGHT, 0, actorImages[1]);
                        }
                    }
                }
            }
            else
            {
                // Boss frames are 30 by 40 in bossImage; enemyType 101 uses frame 0.
                paintSprite (g, 16 + enemyOffsetX, 0, 30, 40, enemyType - 101, bossImage);
            }
            // heroFrame indexes pairs in fightPositions (x at 2s, y at 2s+1), so it must be
            // 0..4. It also selects the frame of attackImage.
            if (heroFrame != -1)
            {
                paintSprite (g, fightPositions[heroFrame <<  1] + heroOffsetX, fightPositions[(heroFrame <<  1) + 1], 22, 35, heroFrame, attackImage);
            }
        }
        catch (Exception e1)
        {
            System.out.println ("draw fight:" + e1);
        }
    }

    /**
     * Fight scene with the start banner over it.
     */
    public void paintFightStart (Graphics g, int edgeColor)
    {
        paintFight (g);
        paintOutlinedText (g, "战斗开始...", 0XFFFFFF, edgeColor, (screenWidth >> 1) - 35, (screenHeight >> 1) - 20, Graphics.LEFT | Graphics.TOP, gameFont);
    }

    /**
     * Defeat panel: a brown fill and four nested outlines in black, grey, white and dark grey give
     * the bevel the other panels use too.
     */
    public void paintDefeat (Graphics g)
    {
        g.setFont (GameScreen.gameFont);
        g.setColor (0X7B5D31);
        g.fillRoundRect (22, 21, screenWidth - 43, 80, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (24, 23, screenWidth - 47, 76, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (23, 22, screenWidth - 45, 78, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (22, 21, screenWidth - 43, 80, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (21, 20, screenWidth - 41, 82, 8, 8);
        g.setColor (0x000000);
        g.drawString ("游戏失败", 35, 45, Graphics.LEFT | Graphics.TOP);
        g.setColor (0XFFFFFF);
        g.drawString ("游戏失败", 35, 46, Graphics.LEFT | Graphics.TOP);
    }

    public void paintEscapeFail (Graphics g)
    {
        g.setColor (0X7B5D31);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XA0A0A0);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        paintOutlinedText (g, "逃跑不成功!", 0XFFFFFF, 0XAD964A, 30, 40, Graphics.LEFT | Graphics.TOP, gameFont);
        paintOutlinedText (g, "确定", 0XFFFFFF, 0XAD964A, 10, screenHeight - 20, Graphics.LEFT | Graphics.TOP, gameFont);
        g.setColor (0XFFFFFF);
    }
    /**
     * Only menuIndex 0 shows the ending text, centred line by line.
     */
    public void paintVictory (Graphics g)
    {
        g.setColor (0X717B);
        g.fillRect (0, 0, screenWidth, screenHeight);
        g.setColor (0XFFFFFF);
        g.drawRect (1, 1, screenWidth - 3, screenHeight - 3);
        switch (menuIndex)
        {
            case 0:
                paintOutlinedText (g, "游戏胜利", 0XFFFFFF, 0XAD964A, (screenWidth >> 1), 5, Graphics.HCENTER | Graphics.TOP, gameFont);
                paintOutlinedText (g, "赛特找到了魔王的", 0XFFFFFF, 0XAD964A, (screenWidth >> 1), 22, Graphics.HCENTER | Graphics.TOP, gameFont);
                paintOutlinedText (g, "戒指。这个戒指可", 0XFFFFFF, 0XAD964A, (screenWidth >> 1), 38, Graphics.HCENTER | Graphics.TOP, gameFont);
                paintOutlinedText (g, "以给人类带来幸福", 0XFFFFFF, 0XAD964A, (screenWidth >> 1), 54, Graphics.HCENTER | Graphics.TOP, gameFont);
                paintOutlinedText (g, "的生活。", 0XFFFFFF, 0XAD964A, (screenWidth >> 1), 70, Graphics.HCENTER | Graphics.TOP, gameFont);
                break;
        }
    }
    /**
     * Reward panel: level, gold (rewards[0]) and experience (rewards[1]), then up to two item
     * lines for rewards[2] and rewards[3], where 0 or -1 means none.
     */
    public void paintReward (Graphics g)
    {
        g.setColor (0X7B5D31);
        g.fillRoundRect (4, 21, screenWidth - 13, 85, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (5, 23, screenWidth - 14, 81, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (5, 22, screenWidth - 14, 83, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (4, 21, screenWidth - 13, 85, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (5, 20, screenWidth - 12, 87, 8, 8);
        g.setFont (GameScreen.gameFont);
        g.setColor (0x000000);
        g.drawString ("级别:".concat (String.valueOf (GameCanvas.player.level)), 10, 25, Graphics.LEFT | Graphics.TOP);
        g.drawString ("获得金钱:".concat (String.valueOf (GameCanvas.rewards[0])), 10, 45, Graphics.LEFT | Graphics.TOP);
        g.drawString ("获得经验:".concat (String.valueOf (GameCanvas.rewards[1])), 10, 65, Graphics.LEFT | Graphics.TOP);
        g.setColor (0XFFFFFF);
        g.drawString ("级别:".concat (String.valueOf (GameCanvas.player.level)), 10, 26, Graphics.LEFT | Graphics.TOP);
        g.drawString ("获得金钱:".concat (String.valueOf (GameCanvas.rewards[0])), 10, 46, Graphics.LEFT | Graphics.TOP);
        g.drawString ("获得经验:".concat (String.valueOf (GameCanvas.rewards[1])), 10, 66, Graphics.LEFT | Graphics.TOP);
        int row = 0;
        if (GameCanvas.rewards[2] != -1 && GameCanvas.rewards[2] != 0)
        {
            // The reward id must exist in itemTable, since the row found is used as an index
            // below.
            row = findRowIndex (itemTable, GameCanvas.rewards[2]);
            g.setColor (0x000000);
            g.drawString ("获得:".concat (String.valueOf (itemNames[itemTable[row][2]])), 8, 85, Graphics.LEFT | Graphics.TOP);
            g.setColor (0XFFFFFF);
            g.drawString ("获得:".concat (String.valueOf (itemNames[itemTable[row][2]])), 8, 86, Graphics.LEFT | Graphics.TOP);
        }
        if (GameCanvas.rewards[3] != -1 && GameCanvas.rewards[3] != 0)
        {
            row = findRowIndex (itemTable, GameCanvas.rewards[3]);
            g.setColor (0x000000);
            g.drawString ("获得:".concat (String.valueOf (itemNames[itemTable[row][2]])), 8, 100, Graphics.LEFT | Graphics.TOP);
            g.setColor (0XFFFFFF);
            g.drawString ("获得:".concat (String.valueOf (itemNames[itemTable[row][2]])), 8, 101, Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * Four fight commands 30 pixels apart; the highlight sits at x 4 + menuIndex*30, so menuIndex
     * 0..3 selects them.
     */
    public void paintFightMenu (Graphics g)
    {
        paintFight (g);
        g.setFont (GameScreen.gameFont);
        g.setColor (0X7B5D31);
        g.fillRoundRect (0, 100, screenWidth, 28, 10, 10);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (1, 100, screenWidth - 2, 27, 10, 10);
        g.setColor (0XBD9A31);
        g.fillRoundRect (4 + menuIndex * 30, 103, 28, 19, 10, 10);
        g.setColor (0XFFFFFF);
        g.drawString ("攻击", 7, 105, Graphics.LEFT | Graphics.TOP);
        g.drawString ("魔法", 37, 105, Graphics.LEFT | Graphics.TOP);
        g.drawString ("药品", 67, 105, Graphics.LEFT | Graphics.TOP);
        g.drawString ("逃跑", 97, 105, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Fight scene plus a red-outlined damage number at 25,10 shifted by damageOffsetY, hidden when
     * damageValue is -1.
     */
    public void paintHeroDamage (Graphics g)
    {
        paintFight (g);
        if (damageValue != -1)
        {
            paintOutlinedText (g, "-".concat (String.valueOf (damageValue)), 0XFFFFFF, 0Xff0000, 25, 10 + damageOffsetY, Graphics.TOP | Graphics.LEFT, gameFont);
        }
    }
    /**
     * Same popup at 76,50, next to the hero's fight position.
     */
    public void paintEnemyDamage (Graphics g)
    {
        paintFight (g);
        if (damageValue != -1)
        {
            paintOutlinedText (g, "-".concat (String.valueOf (damageValue)), 0XFFFFFF, 0Xff0000, 76, 50 + damageOffsetY, Graphics.TOP | Graphics.LEFT, gameFont);
        }
    }
    public void paintFightBase (Graphics g)
    {
        paintFight (g);
    }
    /**
     * Heal animation: for kind-1 spells magicImage is drawn on ticks 14, 20, 25 and 30,
     * alternating the two positions of row 0 and lifting the later two by 5 pixels. After tick 20
     * the spell name and +healValue float at 80, 60+magicOffsetY.
     */
    public void paintHeroMagic (Graphics g)
    {
        paintFight (g);
        // chosenSpell[2] is a row of spells, and spellNames uses the same index. Column 2 is the
        // kind: 1 heal, 2 single target, 3 group. The kind minus one selects the
        // magicDrawPositions row.
        if (spells[GameCanvas.chosenSpell[2]][2] == 1)
        {
            switch (GameCanvas.tick)
            {
                case 14:
                    g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 20:
                    g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3], Graphics.TOP | Graphics.LEFT);
                    break;
                case 25:
                    g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1] - 5, Graphics.LEFT | Graphics.TOP);
                    break;
                case 30:
                    g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3] - 5, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (healValue != -1 && GameCanvas.tick > 20)
        {
            paintOutlinedText (g, spellNames[GameCanvas.chosenSpell[2]].concat (" +").concat (String.valueOf (healValue)), 0XFFFFFF, 0Xff0000, 80, 60 + magicOffsetY, Graphics.TOP | Graphics.LEFT, gameFont);
        }
    }
    /**
     * Attack magic: images are drawn only on ticks 26, 29, 32 and 35, with positions from the
     * kind's row; after tick 30 the spell name and -damageValue show at 50, 60+damageOffsetY.
     * Exceptions are caught and printed.
     */
    public void paintEnemyMagic (Graphics g)
    {
        paintFight (g);
        try
        {
            if (spells[GameCanvas.chosenSpell[2]][2] == 2)
            {
                // Only spells rows above index 3 get this sequence, so of the single-target rows,
                // 4 and 6 animate and row 2 shows only the number.
                if (GameCanvas.chosenSpell[2] > 3)
                {
                    switch (GameCanvas.tick)
                    {
                        case 26:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 29:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 32:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 35:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][4], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][5], Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
            // Group spells use row 2 of magicDrawPositions and step through its pairs: first,
            // second, third, then second again.
            if (spells[GameCanvas.chosenSpell[2]][2] == 3)
            {
                switch (GameCanvas.tick)
                {
                    case 26:
                        g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                        break;
                    case 29:
                        g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    case 32:
                        g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][4], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][5], Graphics.TOP | Graphics.LEFT);
                        break;
                    case 35:
                        g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][2], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][3], Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            if (spells[GameCanvas.chosenSpell[2]][2] == 2)
            {
                if (GameCanvas.chosenSpell[2] > 6)
                {
                    switch (GameCanvas.tick)
                    {
                        case 26:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 29:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 32:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 35:
                            g.drawImage (magicImage, magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][0], magicDrawPositions[spells[GameCanvas.chosenSpell[2]][2] - 1][1], Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
            if (damageValue != -1 && GameCanvas.tick > 30)
            {
                paintOutlinedText (g, spellNames[GameCanvas.chosenSpell[2]].concat (" -").concat (String.valueOf (damageValue)), 0XFFFFFF, 0Xff0000, 50, 60 + damageOffsetY, Graphics.TOP | Graphics.LEFT, gameFont);
            }
        }
        catch (Exception e)
        {
            System.out.println ("fight magic error: ".concat (String.valueOf (e)));
        }
    }
    /**
     * Fight spell list in a bevelled panel; names of spells whose mp cost (column 4) is above the
     * player's mp are drawn grey.
     */
    public void paintSpellList (Graphics g)
    {
        paintFight (g);
        g.setColor (0X7B5D31);
        g.fillRoundRect (22, 12, screenWidth - 43, 96, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (24, 14, screenWidth - 47, 92, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (23, 13, screenWidth - 45, 94, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (22, 12, screenWidth - 43, 96, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (21, 11, screenWidth - 41, 98, 8, 8);
        byte menu, startIndex;
        menu = startIndex = 0;
        byte endIndex = 5;
        byte pageIndex = 0;
        byte line = 0;
        menu = (byte) menuIndex;
        // Five entries per page. menuIndex 7 gives page start 5, highlight row 2, and entries
        // 5..9. player.magic entries are matched against spells ids.
        startIndex = (byte) (menuIndex / endIndex * endIndex);
        if (menu >= startIndex)
        {
            menu -= startIndex;
            pageIndex = startIndex;
            endIndex += startIndex;
        }
        g.setColor (0XBD9A31);
        g.fillRoundRect (27, 15 + menu * 16, 75, 16, 8, 8);
        g.setFont (GameScreen.gameFont);
        for (int i = pageIndex; i < endIndex; i++)
        {
            if (GameCanvas.player.magic[i] != 0)
            {
                for (int j = 0; j < spells.length; j++)
                {
                    if (GameCanvas.player.magic[i] == spells[j][0])
                    {
                        g.setColor (0X000000);
                        g.drawString (spellNames[spells[j][1]], 30, 16 + line * 16, Graphics.LEFT | Graphics.TOP);
                        if (GameCanvas.player.mp >= spells[j][4])
                        {
                            g.setColor (0XFFFFFF);
                        }
                        else
                        {
                            g.setColor (0XBDBDBD);
                        }
                        g.drawString (spellNames[spells[j][1]], 30, 17 + line * 16, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            else
            {
                g.setColor (0XFFFFFF);
                g.drawString ("-----", 30, 16 + line * 16, Graphics.LEFT | Graphics.TOP);
            }
            line++;
        }
    }
    /**
     * Fight item list, five per page like the spell list; group-7 items are drawn in grey.
     */
    public void paintItemBag (Graphics g)
    {
        paintFight (g);
        g.setColor (0X7B5D31);
        g.fillRoundRect (22, 21, screenWidth - 43, 85, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (24, 23, screenWidth - 47, 81, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (23, 22, screenWidth - 45, 83, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (22, 21, screenWidth - 43, 85, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (21, 20, screenWidth - 41, 87, 8, 8);
        byte menu, startIndex;
        menu = startIndex = 0;
        byte endIndex = 5;
        byte pageIndex = 0;
        byte line = 0;
        menu = (byte) menuIndex;
        startIndex = (byte) (menuIndex / endIndex * endIndex);
        if (menu >= startIndex)
        {
            menu -= startIndex;
            pageIndex = startIndex;
            endIndex += startIndex;
        }
        g.setFont (GameScreen.gameFont);
        g.setColor (0XBD9A31);
        g.fillRoundRect (27, 23 + menu * 16, 80, 16, 8, 8);
        for (int i = pageIndex; i < endIndex; i++)
        {
            if (GameCanvas.player.items[i] != 0)
            {
                for (int j = 0; j < itemTable.length; j++)
                {
                    if (GameCanvas.player.items[i] == itemTable[j][0])
                    {
                        if (itemTable[j][1] != 7)
                        {
                            paintOutlinedText (g, itemNames[itemTable[j][2]], 0XFFFFFF, 0X000000, 30, 25 + line * 16, Graphics.LEFT | Graphics.TOP, gameFont);
                        }
                        else
                        {
                            paintOutlinedText (g, itemNames[itemTable[j][2]], 0X4A4B4B, 0XAFAFB0, 30, 25 + line * 16, Graphics.LEFT | Graphics.TOP, gameFont);
                        }
                    }
                }
            }
            else
            {
                g.setColor (0XFFFFFF);
                g.drawString ("-----", 30, 25 + line * 16, Graphics.LEFT | Graphics.TOP);
            }
            line++;
        }
    }
    /**
     * Shows the spell at GameCanvas.lastIndex. type ends as the last spells row whose id matches,
     * or 0 when none does. Heal spells show amount and cost with a use or not-enough-mp label;
     * attack kinds say they cannot be used here.
     */
    public void paintMagicInfo (Graphics g)
    {
        int type = 0;
        for (int i = 0; i < spells.length; i++)
        {
            if (GameCanvas.player.magic[GameCanvas.lastIndex] == spells[i][0])
            {
                type = i;
            }
        }
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        paintOutlinedText (g, spellNames[spells[type][1]], 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 41, Graphics.LEFT | Graphics.TOP, gameFont);
        if (spells[type][2] == 1)
        {
            paintOutlinedText (g, "生命+ ".concat (String.valueOf (spells[type][3])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 58, Graphics.LEFT | Graphics.TOP, gameFont);
            paintOutlinedText (g, "魔法- ".concat (String.valueOf (spells[type][4])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 75, Graphics.LEFT | Graphics.TOP, gameFont);
            if (GameCanvas.player.mp >= spells[type][4])
            {
                paintOutlinedText (g, "使用", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, (screenHeight - 30) - 3, Graphics.LEFT | Graphics.TOP, gameFont);
            }
            else
            {
                paintOutlinedText (g, "魔法不够", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 35, (screenHeight - 30) - 3, Graphics.LEFT | Graphics.TOP, gameFont);
            }
        }
        else if (spells[type][2] == 2)
        {
            paintOutlinedText (g, "单体攻击+ ".concat (String.valueOf (spells[type][3])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 58, Graphics.LEFT | Graphics.TOP, gameFont);
            paintOutlinedText (g, "魔法- ".concat (String.valueOf (spells[type][4])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 75, Graphics.LEFT | Graphics.TOP, gameFont);
            paintOutlinedText (g, "不能在这里使用", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 45, (screenHeight - 30) - 3, Graphics.LEFT | Graphics.TOP, gameFont);
        }
        else if (spells[type][2] == 3)
        {
            paintOutlinedText (g, "群体攻击+ ".concat (String.valueOf (spells[type][3])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 58, Graphics.LEFT | Graphics.TOP, gameFont);
            paintOutlinedText (g, "魔法- ".concat (String.valueOf (spells[type][4])), 0XFFFFFF, 0X000000, (screenWidth >> 1) - 25, 75, Graphics.LEFT | Graphics.TOP, gameFont);
            paintOutlinedText (g, "不能在这里使用", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 45, (screenHeight - 30) - 3, Graphics.LEFT | Graphics.TOP, gameFont);
        }
    }
    /**
     * Out-of-fight spell list, three per page. The page that starts at 9 holds one entry, so
     * entries 0..9 are reachable. menuIndex 7 gives page start 6, highlight row 1 and entries
     * 6..8; menuIndex 9 gives entry 9 alone.
     */
    public void paintMagicList (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        g.setColor (0X1A7FD4);
        byte menu, startIndex;
        menu = startIndex = 0;
        byte endIndex = 3;
        byte pageIndex = 0;
        byte line = 0;
        menu = (byte) menuIndex;
        startIndex = (byte) (menuIndex / endIndex * endIndex);
        if (startIndex == 9)
        {
            endIndex = 1;
        }
        if (menu >= startIndex)
        {
            menu -= startIndex;
            pageIndex = startIndex;
            endIndex += startIndex;
        }
        g.setColor (0XF06EAA);
        g.fillRoundRect (16, 50 + menu * 20, 90, 13, 12, 12);
        for (int i = pageIndex; i < endIndex; i++)
        {
            if (GameCanvas.player.magic[i] != 0)
            {
                for (int j = 0; j < spells.length; j++)
                {
                    if (GameCanvas.player.magic[i] == spells[j][0])
                    {
                        paintOutlinedText (g, spellNames[spells[j][1]], 0XFFFFFF, 0X000000, 40, line * 20 + 50, Graphics.LEFT | Graphics.TOP, gameFont);
                    }
                }
            }
            else
            {
                g.setColor (0XBDBDBD);
                paintOutlinedText (g, "-----", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 20, line * 20 + 50, Graphics.LEFT | Graphics.TOP, gameFont);
            }
            line++;
        }
    }
    /**
     * Three options 20 pixels apart; the highlight follows menuIndex 0..2.
     */
    public void paintSaveMenu (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        g.setColor (0XF06EAA);
        g.fillRoundRect (24, 50 + menuIndex * 20, 80, 13, 12, 12);
        paintOutlinedText (g, "存      档", 0XFFFFFF, 0X000000, (screenWidth >> 1), 50, Graphics.HCENTER | Graphics.TOP, gameFont);
        paintOutlinedText (g, "继续游戏", 0XFFFFFF, 0X000000, (screenWidth >> 1), 70, Graphics.HCENTER | Graphics.TOP, gameFont);
        paintOutlinedText (g, "返回主菜单", 0XFFFFFF, 0X000000, (screenWidth >> 1), 90, Graphics.HCENTER | Graphics.TOP, gameFont);
    }
    public void paintSaveDone (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        paintOutlinedText (g, "存档成功！", 0XFFFFFF, 0X000000, (screenWidth >> 1), 76, Graphics.HCENTER | Graphics.TOP, gameFont);
    }
    public void paintInventory (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        byte menu, startIndex;
        menu = startIndex = 0;
        byte endIndex = 3;
        byte pageIndex = 0;
        byte line = 0;
        menu = (byte) menuIndex;
        // Same 3-per-page layout as paintMagicList, ending at index 9, over player.items matched
        // against itemTable ids.
        startIndex = (byte) (menuIndex / endIndex * endIndex);
        if (startIndex == 9)
        {
            endIndex = 1;
        }
        if (menu >= startIndex)
        {
            menu -= startIndex;
            pageIndex = startIndex;
            endIndex += startIndex;
        }
        g.setColor (0XF06EAA);
        g.fillRoundRect (20, menu * 20 + 50, 90, 13, 12, 12);
        for (int i = pageIndex; i < endIndex; i++)
        {
            if (GameCanvas.player.items[i] != 0)
            {
                for (int j = 0; j < itemTable.length; j++)
                {
                    if (GameCanvas.player.items[i] == itemTable[j][0])
                    {
                        if (itemTable[j][1] != 7)
                        {
                            paintOutlinedText (g, itemNames[itemTable[j][2]], 0XFFFFFF, 0X000000, screenWidth >> 1, line * 20 + 50, Graphics.HCENTER | Graphics.TOP, gameFont);
                        }
                        else
                        {
                            paintOutlinedText (g, itemNames[itemTable[j][2]], 0X4A4B4B, 0XAFAFB0, screenWidth >> 1, line * 20 + 50, Graphics.HCENTER | Graphics.TOP, gameFont);
                        }
                    }
                }
            }
            else
            {
                paintOutlinedText (g, "-----", 0XFFFFFF, 0X000000, screenWidth >> 1, line * 20 + 50, Graphics.HCENTER | Graphics.TOP, gameFont);
            }
            line++;
        }
    }
    /**
     * Item detail for player.items[lastIndex]: name, one line per nonzero stat, and use or drop
     * options. Item 23 has bonuses in columns 7, 9 and 11, so lines for statNames 3, 5 and 7
     * appear at y 60, 78 and 96. The highlight moves 52 pixels between the two options.
     */
    public void paintItemInfo (Graphics g)
    {
        int type = 0;
        for (int i = 0; i < itemTable.length; i++)
        {
            if (GameCanvas.player.items[GameCanvas.lastIndex] == itemTable[i][0])
            {
                type = i;
            }
        }
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        paintOutlinedText (g, itemNames[itemTable[type][2]], 0XFFFFFF, 0X000000, (screenWidth >> 1) - 30, 42, Graphics.LEFT | Graphics.TOP, gameFont);
        int lineY = 18;
        // only the stats this item changes are listed
        for (int i = 0; i < statNames.length; i++)
        {
            if (itemTable[type][i + 4] != 0)
            {
                paintOutlinedText (g, statNames[i].concat (" +").concat (String.valueOf (itemTable[type][i + 4])), 0XFFFFFF, 0X000000, screenWidth >> 1, lineY + 42, Graphics.HCENTER | Graphics.TOP, gameFont);
                lineY += 18;
            }
        }
        g.setColor (0XF06EAA);
        g.fillRoundRect (menuIndex * 52 + (screenWidth >> 1) - 32, screenHeight - 30, 30, 13, 12, 12);
        paintOutlinedText (g, "使用         丢弃", 0XFFFFFF, 0X000000, (screenWidth >> 1) + 8, screenHeight - 30, Graphics.HCENTER | Graphics.TOP, gameFont);
    }
    /**
     * Equipment in pages chosen by menuIndex: slots 0..1, 2..3, then 4 to the end, in rows 25
     * pixels apart from y 66.
     */
    public void paintItemsEquip (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        switch (menuIndex)
        {
            case 0:
                for (int i = 0; i <  2; i++)
                {
                    if (GameCanvas.player.equipment[i] != 0)
                    {
                        for (int j = 0; j < itemTable.length; j++)
                        {
                            if (GameCanvas.player.equipment[i] == itemTable[j][0])
                            {
                                paintOutlinedText (g, itemNames[itemTable[j][2]], 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, i * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                            }
                        }
                    }
                    else
                    {
                        paintOutlinedText (g, "-----", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, i * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                    }
                }
                break;
            case 1:
                for (int i = 2; i <  4; i++)
                {
                    if (GameCanvas.player.equipment[i] != 0)
                    {
                        for (int j = 0; j < itemTable.length; j++)
                        {
                            if (GameCanvas.player.equipment[i] == itemTable[j][0])
                            {
                                paintOutlinedText (g, itemNames[itemTable[j][2]], 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, (i - 2) * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                            }
                        }
                    }
                    else
                    {
                        paintOutlinedText (g, "-----", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, (i - 2) * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                    }
                }
                break;
            case 2:
                for (int i = 4; i <  GameCanvas.player.equipment.length; i++)
                {
                    if (GameCanvas.player.equipment[i] != 0)
                    {
                        for (int j = 0; j < itemTable.length; j++)
                        {
                            if (GameCanvas.player.equipment[i] == itemTable[j][0])
                            {
                                paintOutlinedText (g, itemNames[itemTable[j][2]], 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, (i - 4) * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                            }
                        }
                    }
                    else
                    {
                        paintOutlinedText (g, "-----", 0XFFFFFF, 0X000000, (screenWidth >> 1) - 15, (i - 4) * 25 + 75 - 9, Graphics.LEFT | Graphics.TOP, gameFont);
                    }
                }
                break;
        }
    }
    /**
     * Three stat pages chosen by menuIndex: level, hp and mp; experience, strength and luck;
     * attack and defence.
     */
    public void paintStats (Graphics g)
    {
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        switch (menuIndex)
        {
            case 0:
                paintOutlinedText (g, "等级 : ".concat (String.valueOf (GameCanvas.player.level)), 0XFFFFFF, 0X000000, 20, 50, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "生命 : ".concat (GameCanvas.player.hp + " / " + GameCanvas.player.maxHp), 0XFFFFFF, 0X000000, 20, 70, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "魔法 : ".concat (GameCanvas.player.mp + " / " + GameCanvas.player.maxMp), 0XFFFFFF, 0X000000, 20, 90, Graphics.LEFT | Graphics.TOP, gameFont);
                break;
            case 1:
                paintOutlinedText (g, "经验 : ".concat (GameCanvas.player.exp + " / " + GameCanvas.player.nextExp), 0XFFFFFF, 0X000000, 20, 50, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "力量 : ".concat (String.valueOf (GameCanvas.player.strength)), 0XFFFFFF, 0X000000, 20, 70, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "运气 : ".concat (String.valueOf (GameCanvas.player.luck)), 0XFFFFFF, 0X000000, 20, 90, Graphics.LEFT | Graphics.TOP, gameFont);
                break;
            case 2:
                paintOutlinedText (g, "攻击 : ".concat (String.valueOf (GameCanvas.player.getAttack ())), 0XFFFFFF, 0X000000, 20, 50, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "防御 : ".concat (String.valueOf (GameCanvas.player.getDefense ())), 0XFFFFFF, 0X000000, 20, 70, Graphics.LEFT | Graphics.TOP, gameFont);
                break;
        }
    }
    /**
     * Status screen with two pages chosen by statPage; the cursor icon sits at x 6 + menuIndex*24.
     * The clip is first reset to the full screen so nothing drawn here is cut. On page 0 the down
     * arrow blinks with animTick.
     */
    public void paintStatus (Graphics g)
    {
        g.setClip (0, 0, screenWidth, screenHeight);
        g.clipRect (0, 0, screenWidth, screenHeight);
        paintTopPanel (g);
        g.drawImage (uiImages[0], 0, 10, Graphics.LEFT | Graphics.TOP);
        g.drawImage (uiImages[1], 6 + menuIndex * 24, 8, Graphics.LEFT | Graphics.TOP);
        switch (statPage)
        {
            case 0:
                paintOutlinedText (g, "等级：".concat (String.valueOf (GameCanvas.player.level)), 0XFFFFFF, 0X000000, 20, 50, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "名字：".concat (String.valueOf (GameCanvas.player.name)), 0XFFFFFF, 0X000000, 20, 70, Graphics.LEFT | Graphics.TOP, gameFont);
                paintOutlinedText (g, "生命：", 0XFFFFFF, 0X000000, 20, 90, Graphics.LEFT | Graphics.TOP, gameFont);
                paintRect (g, 60, 95, 50, 4, 0X9C9221);
                paintBar (g, 60, 95, 50, 4, 0X961004, 0X55A421, GameCanvas.player.hp, GameCanvas.player.maxHp);
                g.setColor (0XFFFFFF);
                if (animTick == 0)
                {
                    paintArrowDown (g, screenWidth / 2 - 5, screenHeight - 10);
                }
                animTick = animTick != 4 ? ++animTick : 0;
                break;
            case 1:
                paintOutlinedText (g, "魔法：", 0XFFFFFF, 0X000000, 20, 50, Graphics.LEFT | Graphics.TOP, gameFont);
                paintRect (g, 60, 55, 50, 4, 0X9C9221);
                paintBar (g, 60, 55, 50, 4, 0X2121FF, 0XCDC821, GameCanvas.player.mp, GameCanvas.player.maxMp);
                paintOutlinedText (g, "经验：", 0XFFFFFF, 0X000000, 20, 70, Graphics.LEFT | Graphics.TOP, gameFont);
                paintRect (g, 60, 75, 50, 4, 0X9C9221);
                paintBar (g, 60, 75, 50, 4, 0XEF4900, 0X00EF42, GameCanvas.player.exp, GameCanvas.player.nextExp);
                paintOutlinedText (g, "金钱：".concat (String.valueOf (GameCanvas.player.gold)), 0XFFFFFF, 0X000000, 20, 90, Graphics.LEFT | Graphics.TOP, gameFont);
                break;
        }
    }
    // Draws one frame of a sprite sheet mirrored horizontally.
    public void paintSpriteMirrored (Graphics g, int x, int y, int width, int height, int num, Image img)
    {
        try
        {
            int cols = img.getWidth () / width;
            int sheetX = x - (num % cols * width);
            int sheetY = y - (num / cols * height);
            g.setClip (x, y, width, height);
            g.clipRect (x, y, width, height);
            // 0x2000 is the Nokia DirectGraphics horizontal flip. The flipped sheet is anchored by
            // its right edge so that the wanted frame lands inside the clip. Example: a 66-wide
            // sheet with 22-wide frames and num 1 gives x - sheetX = 22; the right edge sits at
            // x + 44, and the frame fills x to x + 22.
            DirectUtils.getDirectGraphics (g).drawImage (img, x + width + (x - sheetX), sheetY, Graphics.TOP | Graphics.RIGHT, 0x2000);
            g.setClip (0, 0, screenWidth, screenHeight);
            g.clipRect (0, 0, screenWidth, screenHeight);
        }
        catch (Exception e)
        {
            System.out.println ("Error_SpriteR:  " + e);
        }
    }
    /**
     * Draws frame n of a sheet of width-wide frames in rows. The clip is set to the target cell
     * and the sheet shifted so frame n falls inside it: with 22-pixel frames on a 66-wide sheet, n
     * 4 is column 1, row 1, so the sheet is drawn at x-22, y-height. The clip is then reset to the
     * full screen, dropping any clip the caller had.
     */
    public void paintSprite (Graphics g, int x, int y, int width, int height, int n, Image img)
    {
        int cols = img.getWidth () / width;
        g.setClip (x, y, width, height);
        g.drawImage (img, x - (n % cols * width), y - (n / cols * height), Graphics.LEFT | Graphics.TOP);
        g.setClip (0, 0, screenWidth, screenHeight);
    }
    /**
     * Ground pass: each cell with a code in ±1..60 is projected with the camera shift and drawn
     * only if its 32-by-15 box touches the screen. Each cell has its own try, so one bad tile is
     * logged and the rest still draw.
     */
    private void paintGround (Graphics g)
    {
        int tX, tY;
        for (int i = 0; i < mapTiles.length; i++)
        {
            for (int j = 0; j < mapTiles[i].length; j++)
            {
                try
                {
                    tX = (j - i) * TILE_STEP_X - (cameraX - cameraY) * SCROLL_STEP_X;
                    tY = (j + i) * TILE_STEP_Y - (cameraX + cameraY) * SCROLL_STEP_Y;
                    if (mapTiles[i][j] > 0 && mapTiles[i][j] <= 60)
                    {
                        if (isOnScreen (tX, tY, TILE_WIDTH, TILE_HEIGHT))
                        {
                            g.drawImage (mapImages[mapTiles[i][j] - 1], tX, tY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    else if (mapTiles[i][j] < 0 && mapTiles[i][j] >=  -60)
                    {
                        if (isOnScreen (tX, tY, TILE_WIDTH, TILE_HEIGHT))
                        {
                            paintSpriteMirrored (g, tX, tY, TILE_WIDTH, TILE_HEIGHT, 0, mapImages[Math.abs (mapTiles[i][j]) - 1]);
                        }
                    }
                }
                catch (Exception e)
                {
                    System.out.println ("MapLayerA: " + e + "  tile: " + mapTiles[i][j]);
                }
            }
        }
    }
    /**
     * Places an actor at x 5 + screenX*8, y screenY*4 - 20. Frames 0..5 are drawn as they are;
     * higher frames draw frame minus 6 mirrored, so one sheet covers both facings. Bosses (kind
     * above 100) use 30-by-40 frames of bossImage, frame kind-101.
     */
    public void paintActor (Graphics g, int n)
    {
        int x = 5 + actors[n].getScreenX () * ACTOR_STEP_X;
        int y = actors[n].getScreenY () * ACTOR_STEP_Y - 20;
        if (n == 0)
        {
            if (actors[0].getFrame () >= 0 && actors[0].getFrame () < 6)
            {
                if (isOnScreen (x, y, SPRITE_WIDTH, SPRITE_HEIGHT))
                {
                    paintSprite (g, x, y, SPRITE_WIDTH, SPRITE_HEIGHT, actors[0].getFrame (), actorImages[0]);
                }
            }
            else
            {
                if (isOnScreen (x, y, SPRITE_WIDTH, SPRITE_HEIGHT))
                {
                    paintSpriteMirrored (g, x, y, SPRITE_WIDTH, SPRITE_HEIGHT, actors[0].getFrame () - 6, actorImages[0]);
                }
            }
        }
        else
        {
            if (actors[n].kind < 100)
            {
                if (actors[n].getFrame () >= 0 && actors[n].getFrame () < 6)
                {
                    if (isOnScreen (x, y, SPRITE_WIDTH, SPRITE_HEIGHT))
                    {
                        paintSprite (g, x, y, SPRITE_WIDTH, SPRITE_HEIGHT, actors[n].getFrame (), actorImages[1]);
                    }
                }
                else
                {
                    if (isOnScreen (x, y, SPRITE_WIDTH, SPRITE_HEIGHT))
                    {
                        paintSpriteMirrored (g, x, y, SPRITE_WIDTH, SPRITE_HEIGHT, actors[n].getFrame () - 6, actorImages[1]);
                    }
                }
            }
            else if (actors[n].kind > 100)
            {
                paintSprite (g, x, y, 30, 40, actors[n].kind - 101, bossImage);
            }
        }
    }
    /**
     * Object pass, run after the ground. Cells are walked row by row, and each cell's object is
     * drawn before the actors standing on it, so later cells paint over earlier ones and give
     * depth. Object images are bottom-aligned to the tile: an image 40 high is raised by 40-15 =
     * 25 pixels and shifted by its tileXOffsets entry.
     */
    private void paintMapObjects (Graphics g)
    {
        int x = 0;
        int y = 0;
        for (int i = 0; i < mapTiles.length; i++)
        {
            for (int j = 0; j < mapTiles[i].length; j++)
            {
                try
                {
                    x = (j - i) * TILE_STEP_X - (cameraX - cameraY) * SCROLL_STEP_X;
                    y = (j + i) * TILE_STEP_Y - (cameraX + cameraY) * SCROLL_STEP_Y;
                    if (mapTiles[i][j] > 60 && mapTiles[i][j] <= 120)
                    {
                        g.drawImage (mapImages[mapTiles[i][j] - 1], x + tileXOffsets[mapTiles[i][j] - 1], y - (
                                                                      mapImages[mapTiles[i][j] - 1].getHeight () - TILE_HEIGHT)
                                     , Graphics.LEFT | Graphics.TOP);
                    }
                    else if (mapTiles[i][j] <  -60 && mapTiles[i][j] >=  -120)
                    {
                        // A mirrored object is placed by its right side: its left edge moves back
                        // by its width plus offset and forward by a tile width, so it stays over
                        // the same tile.
                        paintSpriteMirrored (g, x - (
                                                    mapImages[Math.abs (mapTiles[i][j]) - 1].getWidth () + tileXOffsets[Math.abs (mapTiles[i][j]) - 1]
                                                    ) + TILE_WIDTH, y - (
                                                mapImages[Math.abs (mapTiles[i][j]) - 1].getHeight () - TILE_HEIGHT),
                                            mapImages[Math.abs (mapTiles[i][j]) - 1].getWidth (),
                                            mapImages[Math.abs (mapTiles[i][j]) - 1].getHeight (),
                                            0,
                                            mapImages[Math.abs (mapTiles[i][j]) - 1]);
                    }
                    for (int k = 0; k < actors.length; k++)
                    {
                        if (actors[k].slot == -1)
                        {
                            continue;
                        }
                        // An actor belongs to cell column j when 2j-1 <= tileX < 2j+1, and likewise
                        // for rows. For example, tileX 5 and 6 fall in column 3.
                        if (actors[k].tileX >= j * 2 - 1 && actors[k].tileX < j * 2 + 1 && actors[k].tileY >= i * 2 - 1 && actors[k].tileY < i * 2 + 1)
                        {
                            paintActor (g, k);
                        }
                    }
                }
                catch (Exception e)
                {
                    System.out.println ("Map_b err: " + e + "  tile: " + mapTiles[i][j]);
                }
            }
        }
    }
    /**
     * True when the box overlaps the screen at all, so partly visible tiles and sprites are still
     * drawn.
     */
    public boolean isOnScreen (int destX, int destY, int width, int height)
    {
        return destX + width > 0 && destX < screenWidth && destY + height > 0 && destY < screenHeight;
    }
    /**
     * Shifts the camera directly; the next updateCamera replaces the value from the hero position.
     */
    public void moveCamera (int distX, int distY)
    {
        cameraX += distX;
        cameraY += distY;
    }
    /**
     * Ground first, then objects and actors over it, then the talk box.
     */
    public void paintMap (Graphics g)
    {
        paintGround (g);
        paintMapObjects (g);
        // Mode 11 is the shop set by updateTalk, where the message box is not drawn.
        if (GameCanvas.mode != 11)
        {
            paintMessage (g);
        }
    }

    /**
     * Place-name banner in a bevelled box at the screen centre.
     */
    public void paintTitleBox (Graphics g)
    {
        g.setColor (0X0E4A71);
        g.fillRoundRect ((screenWidth >> 1) - 50, (screenHeight >> 1) - 10, 100, 24, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect ((screenWidth >> 1) - 48, (screenHeight >> 1) - 8, 96, 20, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect ((screenWidth >> 1) - 49, (screenHeight >> 1) - 9, 98, 22, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect ((screenWidth >> 1) - 50, (screenHeight >> 1) - 10, 100, 24, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect ((screenWidth >> 1) - 51, (screenHeight >> 1) - 11, 102, 26, 8, 8);
        paintOutlinedText (g, placeNames[GameCanvas.focusIndex], 0XFFFFFF, 0X000000, (screenWidth >> 1), (screenHeight >> 1) - 4, Graphics.HCENTER | Graphics.TOP, gameFont);
    }
    /**
     * Draws the task hint box. With dialogPage+1 above dialogPageCount it shows the tail from
     * dialogPage*8; equal shows one full line and the tail; below shows two full lines and a
     * blinking arrow because more follows. The 7-character hint has count 0 at page 0, so the
     * first case prints characters 0..6.
     */
    public void paintTaskDialog (Graphics g)
    {
        if (targetId == -1)
        {
            return;
        }
        paintBox (g, 0, screenHeight - 64, 60, 20);
        paintOutlinedText (g, "任务提示", 0XFFFFFF, 0X000000, 4, screenHeight - 60, Graphics.LEFT | Graphics.TOP, gameFont);
        paintBox (g, 0, screenHeight - 42, screenWidth - 2, 40);
        g.setColor (0XFFFFFF);
        g.setFont (GameScreen.gameFont);
        byte tt = (byte) hintLines[dialogIndex[GameCanvas.focusIndex][2]].length();
        if (dialogPage + 1 > dialogPageCount)
        {
            g.drawString (hintLines[dialogIndex[GameCanvas.focusIndex][2]].substring (dialogPage * 8, tt), 10, 92, Graphics.LEFT | Graphics.TOP);
        }
        else if (dialogPage + 1 == dialogPageCount)
        {
            g.drawString (hintLines[dialogIndex[GameCanvas.focusIndex][2]].substring (dialogPage * 8, dialogPage * 8 + 8), 10, 92, Graphics.LEFT | Graphics.TOP);
            g.drawString (hintLines[dialogIndex[GameCanvas.focusIndex][2]].substring ((dialogPage + 1) * 8, tt), 10, 108, Graphics.LEFT | Graphics.TOP);
        }
        else if (dialogPage + 1 < dialogPageCount)
        {
            g.drawString (hintLines[dialogIndex[GameCanvas.focusIndex][2]].substring (dialogPage * 8, dialogPage * 8 + 8), 10, 92, Graphics.LEFT | Graphics.TOP);
            g.drawString (hintLines[dialogIndex[GameCanvas.focusIndex][2]].substring ((dialogPage + 1) * 8, (dialogPage + 1) * 8 + 8), 10, 108, Graphics.LEFT | Graphics.TOP);
            if (animTick == 0)
            {
                paintArrowDown (g, 80, 120);
            }
            animTick = animTick != 5 ? ++animTick : 0;
        }
    }
    /**
     * Bevelled dark-blue box: fill, then outlines one pixel apart from inside to outside in black,
     * grey, white and dark grey.
     */
    public void paintBox (Graphics g, int x, int y, int w, int h)
    {
        g.setColor (0X0E4A71);
        g.fillRoundRect (x, y, w, h, 8, 8);
        g.setColor (0X000000);
        g.drawRoundRect (x + 2, y + 2, w - 4, h - 4, 8, 8);
        g.setColor (0XA0A0A0);
        g.drawRoundRect (x + 1, y + 1, w - 2, h - 2, 8, 8);
        g.setColor (0XF8F8F8);
        g.drawRoundRect (x, y, w, h, 8, 8);
        g.setColor (0X505050);
        g.drawRoundRect (x - 1, y - 1, w + 2, h + 2, 8, 8);
    }
    public void paintMessage (Graphics g)
    {
        if (targetId == -1)
        {
            return;
        }
        paintBox (g, 0, screenHeight - 42, screenWidth - 2, 40);
        g.setColor (0XFFFFFF);
        g.setFont (GameScreen.gameFont);
        byte tt = (byte) dialogLines[actors[targetId].dialogLine].length ();
        // Same paging as paintTaskDialog, reading the text chosen by the listener's dialogLine.
        if (dialogPage + 1 > dialogPageCount)
        {
            g.drawString (dialogLines[actors[targetId].dialogLine].substring (dialogPage * 8, tt), 8, 92, Graphics.LEFT | Graphics.TOP);
        }
        else if (dialogPage + 1 == dialogPageCount)
        {
            g.drawString (dialogLines[actors[targetId].dialogLine].substring (dialogPage * 8, dialogPage * 8 + 8), 8, 90, Graphics.LEFT | Graphics.TOP);
            g.drawString (dialogLines[actors[targetId].dialogLine].substring ((dialogPage + 1) * 8, tt), 8, 106, Graphics.LEFT | Graphics.TOP);
        }
        else if (dialogPage + 1 < dialogPageCount)
        {
            g.drawString (dialogLines[actors[targetId].dialogLine].substring (dialogPage * 8, dialogPage * 8 + 8), 8, 90, Graphics.LEFT | Graphics.TOP);
            g.drawString (dialogLines[actors[targetId].dialogLine].substring ((dialogPage + 1) * 8, (dialogPage + 1) * 8 + 8), 8, 106, Graphics.LEFT | Graphics.TOP);
            if (animTick == 0)
            {
                paintArrowDown (g, 80, 120);
            }
            animTick = animTick != 5 ? ++animTick : 0;
        }
    }
    /**
     * Downward triangle 7 pixels wide and 4 high with its flat side at conY.
     */
    public void paintArrowDown (Graphics g, int conX, int conY)
    {
        g.drawLine (conX, conY, conX + 6, conY);
        g.drawLine (conX + 1, conY + 1, conX + 5, conY + 1);
        g.drawLine (conX + 2, conY + 2, conX + 4, conY + 2);
        g.drawLine (conX + 3, conY + 3, conX + 3, conY + 3);
    }
    /**
     * Upward triangle with its point 3 pixels above conY.
     */
    public void paintArrowUp (Graphics g, int conX, int conY)
    {
        g.drawLine (conX, conY, conX + 6, conY);
        g.drawLine (conX + 1, conY - 1, conX + 5, conY - 1);
        g.drawLine (conX + 2, conY - 2, conX + 4, conY - 2);
        g.drawLine (conX + 3, conY - 3, conX + 3, conY - 3);
    }
    /**
     * Returns {x, y, direction} with x in 0..2*width-1, y in 0..2*height-1 and direction 0..2. The
     * first test uses -1,-1, which isBlocked rejects as off-map, so at least one point is drawn. A
     * point is kept once it is free and its x+y differs from the hero's by 4 or more: with the
     * hero at 25,10, a point at 20,17 (sum 37, 2 away) is redrawn.
     */
    public int[] pickSpawnPoint (int slot)
    {
        int ret[] =
        {
            -1, -1, -1
        };
        // retry until the spot is free and not too close to the hero
        for (int dist = 0; isBlocked (slot, ret[0], ret[1]) || dist < 4; dist = Math.abs (ret[0] + ret[1] - (actors[0].tileX + actors[0].tileY)))
        {
            // The unsigned shift clears the sign bit, so the remainder is never negative.
            ret[0] = (GameCanvas.rng.nextInt () >>> 1) % (mapTiles[0].length * 2);
            ret[1] = (GameCanvas.rng.nextInt () >>> 1) % (mapTiles.length * 2);
            ret[2] = (GameCanvas.rng.nextInt () >>> 1) % 3;
        }
        return ret;
    }
    /**
     * Places the map's enemies: each enemy id in the mapEnemies row takes the first free slot from
     * 1, at the fixed position from enemyTable columns 10..12 or a random spawn point. relRow
     * tracks progress for the error print.
     */
    private void loadEnemies (int currentMap)
    {
        int srcRow, relRow, row;
        int loc[] =
        {
            -1, -1, -1
        };
        srcRow = relRow = row = 0;
        try
        {
            srcRow = findRowIndex (mapEnemies, currentMap);
            if (srcRow != -1)
            {
                for (int i = 1; i < mapEnemies[srcRow].length; i++)
                {
                    relRow = 0;
                    row = findRowIndex (enemyTable, mapEnemies[srcRow][i]);
                    if (mapEnemies[srcRow][i] == enemyTable[row][0])
                    {
                        for (int j = 1; j < actors.length; j++)
                        {
                            relRow = 1;
                            if (actors[j].slot == -1)
                            {
                                relRow = 2;
                                if (enemyTable[row][10] == -1)
                                {
                                    loc = pickSpawnPoint (j);
                                }
                                else
                                {
                                    relRow = 3;
                                    loc[0] = enemyTable[row][10];
                                    loc[1] = enemyTable[row][11];
                                    loc[2] = enemyTable[row][12];
                                }
                                // The slot number goes in as the first init argument, which
                                // findHitActor later compares with its id.
                                actors[j].init (j, loc[0], loc[1], loc[2], enemyTable[row][9]);
                                actors[j].setSubject (0, -1, 0);
                                // Ends the slot search once this enemy is placed.
                                j = actors.length;
                            }
                        }
                    }
                }
                // enemy.png is loaded into actorImages[1] even when no enemy was placed.
                actorImages[1] = Image.createImage ("/res/enemy.png");
            }
        }
        catch (Exception e)
        {
            System.out.println ("load enemy error:" + e + "debug: " + relRow);
        }
    }
    /**
     * Places the map's npcs after the enemies, each into the first free slot.
     */
    private void loadNpcs (int currentMap)
    {
        try
        {
            int loc[] =
            {
                -1, -1, -1
            };
            int srcRow = findRowIndex (mapNpcs, currentMap);
            if (srcRow != -1)
            {
                for (int i = 1; i < mapNpcs[srcRow].length; i++)
                {
                    int row = findRowIndex (npcTable, mapNpcs[srcRow][i]);
                    if (mapNpcs[srcRow][i] == npcTable[row][0])
                    {
                        for (int j = 1; j < actors.length; j++)
                        {
                            if (actors[j].slot == -1)
                            {
                                // each npc row holds one 8-value block per story stage
                                for (int k = 0; k < npcTable[row][1]; k++)
                                {
                                    // Each npcTable row is: id, block count, then one 8-value
                                    // block per stage. A block is min stage, type (-1 hides the
                                    // npc), x, y, direction, and three setSubject values. Every
                                    // block whose stage is reached is applied in turn, so the last
                                    // such block wins. For npc 6 at stageIndex 5, blocks 0 and 1
                                    // both apply and block 1 decides.
                                    if (GameCanvas.stageIndex >= npcTable[row][2 + k * 8])
                                    {
                                        if (npcTable[row][3 + k * 8] != -1)
                                        {
                                            // The distance test compares the table's x+y with the
                                            // hero's tileX+tileY; under 4, a random point replaces
                                            // the table point, except for npc 5. Only x and y come
                                            // from the random point; the direction stays the
                                            // table's.
                                            if (Math.abs (npcTable[row][4 + k * 8] + npcTable[row][5 + k * 8] - (actors[0].tileX + actors[0].tileY)) < 4 && npcTable[row][0] != 5)
                                            {
                                                loc = pickSpawnPoint (j);
                                            }
                                            else
                                            {
                                                loc[0] = npcTable[row][4 + k * 8] >> 1;
                                                loc[1] = npcTable[row][5 + k * 8] >> 1;
                                            }
                                            actors[j].init (
                                                j,
                                                loc[0],
                                                loc[1],
                                                npcTable[row][6 + k * 8],
                                                npcTable[row][3 + k * 8]
                                                );
                                            actors[j].setSubject (
                                                npcTable[row][7 + k * 8],
                                                npcTable[row][8 + k * 8],
                                                npcTable[row][9 + k * 8]
                                                );
                                        }
                                        else
                                        {
                                            actors[j].slot = -1;
                                        }
                                    }
                                }
                                // A slot is claimed even when no block applies yet; it stays free
                                // and the npc does not appear.
                                j = actors.length;
                            }
                        }
                    }
                }
                // actorImages[1] holds one sheet for all non-boss actors. When the check fires,
                // npc.png replaces the enemy sheet loaded just before.
                checkNpcImages ();
                if (npcImagesDirty)
                {
                    npcImagesDirty = false;
                    actorImages[1] = Image.createImage ("/res/npc.png");
                }
            }
        }
        catch (Exception e)
        {
            System.out.println ("load npc error:" + e);
        }
    }

    /**
     * Sets npcImagesDirty when any slot 1..7 holds an occupied actor whose kind is neither 10 nor
     * 100 or more.
     */
    public void checkNpcImages ()
    {
        for (int i = 1; i < actors.length; i++)
        {
            // Free slots, bosses (kind 100 and up) and actors of kind 10 do not count.
            // enemyTable rows pass 10 as the last init argument.
            if (actors[i].slot == -1 || actors[i].kind >= 100 || actors[i].kind == 10)
            {
                continue;
            }
            npcImagesDirty = true;
            break;
        }
    }
    /**
     * Set by checkNpcImages and cleared by loadNpcs when it swaps in npc.png.
     */
    boolean npcImagesDirty = false;
    /**
     * The mep.bin blob, 13354 bytes, read by loadMap; loadFightImages cuts its images from here
     * too, so a map must be loaded first.
     */
    public byte[] spriteData;
    public Image attackImage;
    /**
     * Loaded once by loadHeroImages and kept across maps.
     */
    private Image bossImage;
    /**
     * Fight floor images, one per imageSlots entry.
     */
    public Image[] fightSprites;
    public Image magicImage;
    // Images in the blob are stored as a 4-byte big-endian length followed by the PNG data.
    public Image readPngFromBytes (short offset, byte[] data)
    {
        // Bytes 00 00 01 02 at offset give a length of 258, and the PNG is read from offset+4. An
        // offset too close to the end returns null; a bad length is left to Image.createImage,
        // which throws.
        byte longArr[] = new byte[4];
        int len;

        try
        {
            longArr[0] = data[offset];
            longArr[1] = data[offset + 1];
            longArr[2] = data[offset + 2];
            longArr[3] = data[offset + 3];
            len = ((longArr[0] & 0xff) << 24 | (longArr[1] & 0xff) << 16 | (longArr[2] & 0xff) << 8 | (longArr[3] & 0xff));
        }
        catch (Exception ex)
        {
            return null;
        }
        return Image.createImage (data, offset + 4, len);
    }
    /**
     * Same reading as readPngFromBytes.
     */
    public Image readPngAt (short offset, byte[] data)
    {
        byte longArr[] = new byte[4];
        int len;

        try
        {
            longArr[0] = data[offset];
            longArr[1] = data[offset + 1];
            longArr[2] = data[offset + 2];
            longArr[3] = data[offset + 3];
            len = ((longArr[0] & 0xff) << 24 | (longArr[1] & 0xff) << 16 | (longArr[2] & 0xff) << 8 | (longArr[3] & 0xff));
        }
        catch (Exception ex)
        {
            return null;
        }
        return Image.createImage (data, offset + 4, len);
    }
    
    /**
     * Loads the attack and magic sheets, then fills fightSprites from spriteData by matching each
     * imageSlots value minus one to imageIds. Slot value 26 maps to id 25 at offset 9585. where
     * records the step reached for the error print.
     */
    public void loadFightImages()
    {
        int where=0;
        try
        {      
            attackImage = Image.createImage("/res/attack.png");
            magicImage = Image.createImage("/res/magic.png");
            where = 2;
            fightSprites = new Image[imageSlots.length];
           
            for (int j=0 ;j < imageSlots.length; j++) {
                for (int k=0; k < imageIds.length; k++) {
                     if (fightSprites[j]==null &&imageSlots[j]-1==imageIds[k]) {
                         fightSprites[j]=readMapImage(imageOffsets[k],spriteData);
                     }
                }
            }
            where = 3;
        }
        catch (Exception ex)
        {
            System.out.println("load fight error:"+ex+where);
        }
    }
    /**
     * Loads the hero sheet and the boss sheet only when they are missing.
     */
    private void loadHeroImages (int mapId)
    {
        try
        {
            // The hero is placed only while its slot is -1. Position 0,0, as set by
            // resetGameState, means a new game and uses the default start 25,10.
            if (actors[0].slot == -1)
            {
                if (actorImages[0] == null)
                {
                    actorImages[0] = Image.createImage ("/res/actor.png");
                }
                if (actors[0].tileX == 0 && actors[0].tileY == 0)
                {
                    // Default start point 25,10, facing direction 1.
                    actors[0].init (0, 25, 10, 1, 0);
                }
                else
                {
                    actors[0].init (0, actors[0].tileX, actors[0].tileY, actors[0].direction, 0);
                }
                actors[0].dialogLine = -1;
            }
            if (bossImage == null)
            {
                bossImage = Image.createImage ("/res/boss.png");
            }
        }
        catch (Exception ex2)
        {
            System.out.println ("ReadActorError: " + ex2);
        }
    }

    /**
     * Byte sizes of map files 1..10; loadMap sizes its read buffer as mapSizes[mapId-1], so a
     * changed map file needs its size changed here.
     */
    final int mapSizes[] = new int[]
    {
        358, 360, 377, 411, 368, 368 , 372, 371, 389, 357
    };
    /**
     * Tile codes that actors may stand on, read per map.
     */
    private byte[] walkableTiles;
    /**
     * Per image id x shift for object images, set from the map's image list.
     */
    private byte[] tileXOffsets;
    /**
     * Map exits, seven shorts each, as tested by isBlocked.
     */
    public short[][] triggers;

    /**
     * Reads /res/map/<mapId>.map: a byte count n, n pairs of image id and x offset, width and
     * height as shorts, width*height tile bytes by rows, a short count of walkable codes and those
     * bytes, then a byte trigger count and seven shorts per trigger. It then loads mep.bin and
     * decodes each listed image that imageIds knows. err holds the last step reached for the error
     * print.
     */
    private void loadMap (int mapId)
    {
        int count = 0;
        int i = 0;
        int j = 0;
        int err = 0;
        try
        {
            int MapWidth;
            int MapHeight;
            byte IDsList[];
            byte OffsetsList[];

            InputStream st = null;
            st = getClass ().getResourceAsStream ("/res/map/" + String.valueOf (mapId) + ".map");
            err = 101;
            byte bt[] = new byte[mapSizes[mapId - 1]];
            err = 10;
            st.read (bt);
            ByteArrayInputStream bais = new ByteArrayInputStream (bt);
            DataInputStream dis = new DataInputStream (bais);
            err = 11;
            i = dis.readByte ();
            err = 12;
            IDsList = new byte[i];
            err = 13;
            OffsetsList = new byte[i];
            err = 14;
            for (i = 0; i < IDsList.length; i++)
            {
                IDsList[i] = dis.readByte ();
                OffsetsList[i] = dis.readByte ();
            }
            err = 15;
            MapWidth = dis.readShort ();
            MapHeight = dis.readShort ();

            mapTiles = null;
            mapTiles = new byte[MapHeight][MapWidth];
            for (i = 0; i < MapHeight; i++)
            {
                for (j = 0; j < MapWidth; j++)
                {
                    mapTiles[i][j] = dis.readByte ();
                }
            }
            err = 16;
            count = dis.readShort ();
            walkableTiles = new byte[count];
            for (i = 0; i < walkableTiles.length; i++)
            {
                walkableTiles[i] = dis.readByte ();
            }
            err = 17;
            count = dis.readByte ();
            triggers = new short[count][7];
            for (i = 0; i < triggers.length; i++)
            {
                for (j = 0; j < triggers[i].length; j++)
                {
                    triggers[i][j] = dis.readShort ();
                }
            }
            err = 18;
            bais.close ();
            bais = null;
            dis.close ();
            dis = null;
            st.close ();
            st = null;
            err = 1;
            tileXOffsets = null;
            // Sized like mapImages so it can be indexed by image id.
            tileXOffsets = new byte[mapImages.length];
            System.gc ();
            st = getClass ().getResourceAsStream ("/res/mep.bin");
            spriteData = new byte[13354];

            st.read (spriteData, 0, spriteData.length);
            st.close ();

            st = null;
            System.gc ();
            try
            {
                for (i = 0; i < IDsList.length; i++)
                {
                    for (j = 0; j < imageIds.length; j++)
                    {
                        // The offset is stored only when the image is decoded, so each image id
                        // gets its offset from the map that loads it.
                        if (mapImages[IDsList[i]] == null && IDsList[i] == imageIds[j])
                        {
                            mapImages[IDsList[i]] = readMapImage (imageOffsets[j], spriteData);
                            tileXOffsets[IDsList[i]] = OffsetsList[i];
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                System.out.println ("read mep.bin error: " + ex + "  i: " + i + "  j: " + j);
            }
            err = 7;

        }
        catch (Exception ex)
        {
            System.out.println ("ReadMapError: " + ex + "  err: " + err);
        }
    }

    /**
     * Same length-prefixed read as readPngFromBytes, but a failing createImage is printed and
     * gives null, so a caller gets null for any image it cannot read.
     */
    public Image readMapImage (short offset, byte[] data)
    {
        byte longArr[] = new byte[4];
        int len;

        try
        {
            longArr[0] = data[offset];
            longArr[1] = data[offset + 1];
            longArr[2] = data[offset + 2];
            longArr[3] = data[offset + 3];
            len = ((longArr[0] & 0xff) << 24 | (longArr[1] & 0xff) << 16 | (longArr[2] & 0xff) << 8 | (longArr[3] & 0xff));
        }
        catch (Exception ex)
        {
            System.out.println ("readmapimage error: " + ex);
            return null;
        }
        try
        {
            return Image.createImage (data, offset + 4, len);
        }
        catch (Exception ex)
        {
            System.out.println ("error : " + ex);
        }
        return null;
    }
}
