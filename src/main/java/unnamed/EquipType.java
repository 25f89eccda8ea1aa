package unnamed;

/** One row of /item.tbd: a consumable or quest item. */
public class EquipType
{
    String name;
    /** 0 restore, 1 revive (battle only), 2 quest item. */
    int kind;
    /** 0 single, 1 whole party. */
    int target;
    int hpPoints;
    int hpPercent;
    int mpPoints;
    int mpPercent;
    int price;
    String description;
}
