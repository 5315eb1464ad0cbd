package rpg;

public class Player {
    public int id;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int strength;
    public int baseAttack;
    public int baseDefense;
    public int gold;
    public int luck;
    public int exp;
    public int nextExp;
    public int level;
    public int weaponAttack;
    public int armorDefense;
    public String name;
    public byte[] magic = new byte[10];
    public short[] equipment = new short[5];
    public short[] items = new short[10];

    /**
     * Returns true only when an empty slot (0) took the item; replacing or dropping it returns
     * false.
     */
    public boolean addItem(int item) {
        boolean untouched = true;
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == 0) {
                items[slot] = (short) item;
                return true;
            }
            untouched = false;
        }
        // when full, an id above 29 replaces the last slot holding an id of 29 or less
        if (!untouched && item > 29) {
            for (int slot = 9; slot >= 0; slot--) {
                if (items[slot] <= 29) {
                    items[slot] = (short) item;
                    return false;
                }
            }
            // If every slot holds an id above 29, the new item is dropped.
            return false;
        }
        return false;
    }

    public void addGold(int amount) {
        gold += amount;
    }

    /**
     * Callers must check the balance, since gold can go below zero here.
     */
    public void spendGold(int amount) {
        gold -= amount;
    }

    /**
     * Slot must be 0 to 9; an emptied slot can be refilled by addItem.
     */
    public void removeItem(int slot) {
        if (items[slot] != 0) {
            items[slot] = 0;
        }
    }

    public void heal(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * One call can gain several levels. With nextExp 14 at level 1, gaining 20 gives level 2, exp
     * 6, nextExp 30.
     */
    public void gainExp(int amount) {
        exp += amount;
        while (exp >= nextExp) {
            level++;
            // Luck rises by 1 or 2. Strength rises by 1 to 2 on even levels and by 1 to 3 on odd
            // levels.
            luck += (GameCanvas.rng.nextInt() >>> 1) % 2 + 1;
            if (level % 2 == 0) {
                maxHp += 6;
                strength += (GameCanvas.rng.nextInt() >>> 1) % 2 + 1;
            } else {
                maxHp += 4;
                strength += (GameCanvas.rng.nextInt() >>> 1) % 3 + 1;
            }
            hp = maxHp;
            maxMp += 5;
            mp = maxMp;
            exp -= nextExp;
            nextExp = (nextExp << 1) + level;
            // table holds pairs of (level, magic learned at that level)
            for (int entry = 0; entry < GameScreen.levelSpells.length; entry += 2) {
                if (level == GameScreen.levelSpells[entry]) {
                    for (int slot = 0; slot < magic.length; slot++) {
                        if (magic[slot] == 0) {
                            magic[slot] = (byte) GameScreen.levelSpells[entry + 1];
                            // This returns from the whole method, so further level-ups wait for
                            // the next call.
                            return;
                        }
                    }
                }
            }
        }
    }

    public void restoreMp(int amount) {
        mp += amount;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Only the first three item slots are cleared, the same three that loadFromTemplate writes.
     */
    public void clearStats() {
        id = -1;
        maxHp = 0;
        hp = 0;
        baseAttack = 0;
        baseDefense = 0;
        exp = 0;
        gold = 0;
        items[0] = 0;
        items[1] = 0;
        items[2] = 0;
    }

    public void initStats() {
        hp = 20;
        maxHp = 20;
        mp = 10;
        maxMp = 10;
        gold = 100;
        strength = 5;
        luck = 2;
        exp = 0;
        nextExp = 14;
        level = 1;
        weaponAttack = 27;
        armorDefense = 15;
        name = "赛特";
        items[0] = 1;
    }

    /**
     * Row columns: id, max HP, attack, defense, exp, gold, then three item ids.
     */
    public void loadFromTemplate(int index) {
        id = GameScreen.enemyTable[index][0];
        maxHp = GameScreen.enemyTable[index][1];
        hp = maxHp;
        baseAttack = GameScreen.enemyTable[index][2];
        baseDefense = GameScreen.enemyTable[index][3];
        exp = GameScreen.enemyTable[index][4];
        gold = GameScreen.enemyTable[index][5];
        items[0] = (short) GameScreen.enemyTable[index][6];
        items[1] = (short) GameScreen.enemyTable[index][7];
        items[2] = (short) GameScreen.enemyTable[index][8];
    }

    /**
     * Strength counts double: strength 5 with weapon 27 gives 40 attack, and with armor 15 gives
     * 22 defense.
     */
    public int getAttack() {
        return (strength << 1) + weaponAttack + 3;
    }

    public int getDefense() {
        return (strength << 1) + armorDefense - 3;
    }
}
