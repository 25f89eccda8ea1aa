package unnamed;

/** One row of /fightnpc.tbd: a battle template for a party member or an enemy. */
public class ActionButton
{
    int id;
    String name;
    /** Row in the growth table, -1 means row 0. */
    short growthId;
    /** Optional effect sprite, null if none. */
    String effectSprite;
    int hp;
    int mp;
    int attack;
    int defense;
    int hit;
    int dodge;
    int speed;
    /** Crit chance in percent. */
    int crit;
    /** The three names passed to Sprite.load for the battle sprite. */
    String spriteA;
    String spriteB;
    String spriteC;
    /** Percent chance that an enemy uses skillId instead of a plain attack. */
    short skillChance;
    short skillId;
}
