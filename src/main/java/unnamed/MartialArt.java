package unnamed;

/** One row of /kungfu.tbd, also copied per hero into CharacterStats.martialArts. */
public class MartialArt
{
    static final String[] typeNames = {"内功", "轻功", "外功"};

    short id;
    String name;
    /** Slot: 0 内功, 1 轻功, 2 外功. */
    int type;
    /** Weapon kind needed (Equip.martialType), 0 for any. */
    int requiredWeapon;
    /** Per level gains (template) or totals (hero copy). */
    int lifeBonus;
    int manaBonus;
    int attackBonus;
    int defenseBonus;
    int hitBonus;
    int dodgeBonus;
    int speedBonus;
    int critBonus;
    /** Rows of {level, skill id}. */
    int[][] skillUnlocks;
    /** Unlocked skill ids, -1 while locked. */
    int[] learnedSkills;
    String description;
    int level;
    int currentExp;
    int expCap;
}
