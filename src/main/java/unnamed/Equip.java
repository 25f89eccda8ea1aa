package unnamed;

/** One row of /equip.tbd: a piece of equipment, or a suit record (category 4). */
public class Equip
{
    /** Colour of the name per category (detail box title). */
    static final int[] prefixColors = {0xffffff, 0x00ff00, 0x00aeff, 0xff66ff, 0xffff00};
    /** Name prefix per category, opening a colour that the caller closes with "^". */
    static final String[] prefixNames = {"", "<00ff00>精良", "<00aeff>稀有", "<ff66ff>极品", "<ffff00>套装"};
    static final String[] slotNames = {"武器", "衣服"};

    int id;
    String name;
    /** Index in CharacterStats.equipped: 0 weapon, 1 clothes. */
    int slot;
    /** Quality tier, index of prefixNames; 4 is a suit record. */
    int category;
    int requiredLevel;
    /** Must be in the hero's equipTypes. */
    int equipType;
    /** Index of the suit record this piece belongs to, 0 if none. */
    int suitId;
    /** Weapon kind the hero fights with (1 bare hands); picks the 外功 art. */
    int martialType;
    int hpBonus;
    int mpBonus;
    int attackBonus;
    int defenseBonus;
    int hitBonus;
    int dodgeBonus;
    int speedBonus;
    int critBonus;
    int price;
    /** Text shown under the stats; for a suit record the comma list of its parts. */
    String description;
    /** Suit records only: the part ids, their names and the bonus text. */
    int[] requiredParts;
    String[] partDescriptions;
    String setEffect;
}
