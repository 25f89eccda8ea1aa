package unnamed;

import java.util.Vector;

/** Stats of one party role. */
public class CharacterStats
{
    int roleId;
    String name;
    int growthId;
    int level;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    int hit;
    int dodge;
    int speed;
    int crit;
    int exp;
    int nextLevelExp;
    int skillPoints;
    int unspent;
    /** Battle sprite names and optional effect sprite. */
    String spriteA;
    String spriteB;
    String spriteC;
    String effectSprite;
    /** 1 keeps the role's own battle sprite. */
    int spriteOverride;
    /** Equipment types the role may wear. */
    int[] equipTypes;
    /** Equipment id per slot, -1 empty; slot 4 holds the completed suit. */
    int[] equipped = new int[5];
    /** Learned skill ids in ascending order, -1 free. */
    int[] learnedSkills = new int[12];
    int learnedCount;
    /** Equipped martial-art id per type (内功/轻功/外功), -1 empty. */
    int[] equippedArts = new int[3];
    /** Weapon kind of the current weapon, 1 bare hands. */
    int martialType = 1;
    /** MartialArt copies the role has learned. */
    Vector martialArts = new Vector();
    Vector buffs = new Vector();
}
