package unnamed;

/**
 * A map character built from an npc.tbd row. x/y is the top-left of its box (the current frame);
 * posX/posY, the draw anchor, follows from it in updateBounds().
 * Animations: d = idle facing d, d + 4 = walking facing d (0 up, 1 down, 2 left, 3 right).
 */
public class Actor extends Sprite {
    String script;
    byte direction;
    int width, height;
    /** Pixels per step. */
    int speed = 4;
    /** Stepped this frame. */
    boolean moving;
    boolean blocked;
    /** Animation frames run backwards. */
    boolean reversed;
    /** Scripted walk: pathLength steps towards pathDirection; a patrol walks back and forth. */
    boolean pathActive, patrol;
    int pathDirection, pathStep, pathLength;
    /** playAnimation: actionTimer loops of the animation, then face actionResult (-1 removes). */
    boolean timedAction;
    int actionTimer, actionResult;
    /** Monster AI: 0 idle, 1 wander, 2 alerted, 3 chase, 4 spawning. */
    int aiState, aiTimer, wanderDirection;
    int spawnCounter, spawnDelay = 200;
    /** Emote over the head (npc_bq) and the spawn effect. */
    Sprite emote, spawnEffect;
    /** Where the feet stand, from the sprite's data: depthOffset is added to posY to sort actors. */
    Footprint footprint;

    public Actor(HeroTemplate t) {
        load(t.imageName, t.imageName, null);
        footprint = data.footprint;
        name = t.name;
        kind = t.kind;
        script = t.scriptText;
        direction = t.facing;
        if (kind == 2) {
            speed = 2;
        }
        emote = new Sprite();
        emote.load("npc_bq", "npc_bq", null);
        spawnEffect = new Sprite();
        spawnEffect.load("npc_bq", "npc_bq", null);
        spawnEffect.setAction(4);
        animateIdle(direction);
    }

    public void setDirection(int d) {
        direction = (byte) d;
    }

    /** Direction from this actor towards the point (x, y). */
    public int directionTo(int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    public static int oppositeDirection(int d) {
        return d ^ 1;
    }

    public void step(int d) {
        if (d == 0) {
            y -= speed;
        } else if (d == 1) {
            y += speed;
        } else if (d == 2) {
            x -= speed;
        } else if (d == 3) {
            x += speed;
        }
        moving = true;
    }

    public boolean intersects(int ox, int oy, int w, int h) {
        return Gfx.intersects(x, y, width, height, ox, oy, w, h);
    }

    /** The other actor is in the direction this one faces. */
    public boolean canSee(Actor a) {
        return directionTo(a.x, a.y) == direction;
    }

    public boolean isNear(Actor a) {
        return Math.abs(a.x - x) < 64 && Math.abs(a.y - y) < 64;
    }

    public boolean isFarFromHome() {
        return Math.abs(x - homeX) > 80 || Math.abs(y - homeY) > 80;
    }

    /** Plays animation a loops times, then faces endDir (-1: the actor is removed). */
    public void playAnimation(int a, int loops, int endDir) {
        timedAction = true;
        actionTimer = loops;
        actionResult = endDir;
        setAction(a);
    }

    /** True once each time the animation has played through; it then starts again. */
    public boolean isActionDone() {
        if (finished) {
            finished = false;
            frame = 0;
            return true;
        }
        return false;
    }

    public void updateBounds() {
        Frame f = getSize();
        width = f.width;
        height = f.height;
        posX = x - f.ox;
        posY = y - f.oy;
    }

    public void animateWalk(int d) {
        animate(d + 4);
    }

    public void animateIdle(int d) {
        animate(d);
    }

    public void animate(int a) {
        animate(a, reversed);
    }

    /** animate(a) with the frames stepped backwards. */
    public void animateReversed(int a) {
        animate(a, true);
    }

    /**
     * Switches to animation a unless a played or a fixed pose (direction < 0) is showing, then
     * advances it one tick, backwards if back.
     */
    private void animate(int a, boolean back) {
        if (!timedAction && direction >= 0 && a != action) {
            setAction(a);
        }
        if (!back) {
            update();
        } else if (++time > frameStride) {
            time = 0;
            if (--frame < 0) {
                frame = data.anims[action].frameCount - 1;
            }
        }
        updateBounds();
    }

    /** 0 normal, otherwise the animations run backwards. */
    public void setReversed(int n) {
        reversed = n != 0;
    }

    public void resetState() {
        pathActive = timedAction = moving = reversed = false;
        aiState = 0;
        setAction(direction < 0 ? 0 : direction);
    }
}
