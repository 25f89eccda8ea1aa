package unnamed;

/** One row of /lvup.tbd: stat gains per level. */
public class Effect
{
    int hpGrowth;
    int mpGrowth;
    int attackGrowth;
    int defenseGrowth;
    int hitGrowth;
    int dodgeGrowth;
    int speedGrowth;
    int critGrowth;
    /** Equipment types a hero of this row may wear. */
    int[] equipTypes;
}
