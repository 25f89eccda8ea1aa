package unnamed;

/** One row of /getchance.tbd: the loot of one enemy in one level block. */
public class Skill
{
    int enemyId;
    /** (level - 1) / 5 */
    int levelBlock;
    /** Pairs of item id, percent. */
    int[] dropItems;
    /** Pairs of equipment id, percent (or weight for the map boss). */
    int[] equipDrops;
    int gold;
}
