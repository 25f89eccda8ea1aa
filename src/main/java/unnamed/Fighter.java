package unnamed;

/**
 * A battle unit. Actions: 0 idle, 1 walk out, 2 walk back, 3 strike (one-shot, hit frames),
 * 4 cast, 5 hurt (one-shot, back to 0 by itself), 6 dying (one-shot, then isDead).
 * posX/posY is the bottom-centre anchor.
 */
public class Fighter extends Sprite {
    int hp, maxHp, mp, maxMp;
    int attack, defense, magicAttack, magicDefense, critChance, speed;
    int level, templateId, skillChance, skillId;
    /** Turn gauge. */
    int tick;
    boolean isDead;
    int defBuffTurns, defBuffAmount, mdefBuffTurns, mdefBuffAmount;
    int matkBuffTurns, matkBuffAmount, critBuffTurns, critBuffAmount;
    /** Target cursor bob, advanced every 4 updates. */
    int bobFrame;
    int bobTime;

    public void update() {
        super.update();
        if ((++bobTime & 3) == 0) {
            bobFrame++;
        }
        if (finished) {
            if (action == 5) {
                setAction(0);
            } else if (action == 6) {
                isDead = true;
            }
        }
    }
}
