package unnamed;

/** A generic {id, count} record: party member, bag stack, quest or kill progress. */
public class PartyMember
{
    int id;
    /** Stack size; for quests 1 means a main quest. */
    int count;
    /** Kill counters of a kill quest, one per requirement pair. */
    int[] progress;
}
