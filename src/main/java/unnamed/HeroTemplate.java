package unnamed;

/** One row of /npc.tbd: a map actor template (hero, NPC, chest, monster). */
public class HeroTemplate
{
    int id;
    String name;
    /** Sprite name, /action/<imageName>.p and .an. */
    String imageName;
    String talkText;
    /** 0 hero, 1 talkable NPC, 2 wandering monster, 3-6 scenery kinds. */
    byte kind;
    /** Script file started by this actor, e.g. "/npc01.s". */
    String scriptText;
    /** 0 up, 1 down, 2 left, 3 right. */
    byte facing;
}
