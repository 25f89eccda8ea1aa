package unnamed;

/** One row of /skill.tbd: a battle skill. */
public class Skill2
{
    String name;
    /** 0 physical, 1 magic, 2 heal, 3 buff, 4 revive. */
    int kind;
    /** 0 single, 1 all, 2 self. */
    int targetType;
    /** Flat part of the effect. */
    int basePower;
    int mpCost;
    /** Percent of the attack stat added to the effect. */
    int scalePercent;
    /** The three names passed to Sprite.load for the animation. */
    String spriteA;
    String spriteB;
    String spriteC;
}
