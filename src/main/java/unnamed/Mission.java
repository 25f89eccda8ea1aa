package unnamed;

/** One row of /mission.tbd: a quest. */
public class Mission
{
    String title;
    /** 1 collect items, 2 kill monsters. */
    int type;
    String description;
    /** Pairs of (item id or fightnpc id, count), or null. */
    int[] requirements;
    int rewardExp;
    int rewardGold;
    /** Pairs of item id, count, or null. */
    int[] rewardItems;
    /** Equipment ids, or null. */
    int[] rewardEquips;
}
