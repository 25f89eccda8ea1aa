package unnamed;

/**
 * Static key state fed by GameCanvas.keyPressed/keyReleased. Each key maps to one bit. A press
 * is a one-shot event: the first is*Pressed() that sees it consumes it, and an unread press is
 * dropped by reset() when a key is released. Held bits last until the key is released.
 */
public final class Input {

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SOFT_L = 32, SOFT_R = 64, OTHER = 128;

    /** The "menu" soft label is drawn on the left, the "back" label on the right. */
    public static boolean menuOnLeft = true;
    public static boolean backOnLeft = false;

    static int held;
    static int pressed;
    static int last;

    /**
     * Arrows -1..-4 (up, down, left, right), fire -5, soft keys -6 left and -7 right; the digits
     * 2, 8, 4, 6 move and 5 acts like fire. Everything else is OTHER.
     */
    static int keyBit(int code) {
        switch (code) {
        case -1: case '2': return UP;
        case -2: case '8': return DOWN;
        case -3: case '4': return LEFT;
        case -4: case '6': return RIGHT;
        case -5: case '5': return FIRE;
        case -6: return SOFT_L;
        case -7: return SOFT_R;
        }
        return OTHER;
    }

    /** Records a key going down. */
    public static void press(int code) {
        last = keyBit(code);
        held |= last;
    }

    /** Turns the last key that went down into a pending press event. */
    public static void process() {
        pressed |= last;
    }

    public static void releaseKey(int code) {
        held &= ~keyBit(code);
    }

    /** Drops the press events nobody read. */
    public static void reset() {
        pressed = 0;
    }

    /** The walking direction of a key: 0 up, 1 down, 2 left, 3 right, -1 for other keys. */
    public static int keyDirection(int code) {
        int bit = keyBit(code);
        for (int i = 0; i < 4; i++) {
            if (bit == 1 << i) {
                return i;
            }
        }
        return -1;
    }

    /** True if any key in mask was pressed; consume clears those presses. */
    public static boolean isKeyPressed(int mask, boolean consume) {
        boolean hit = (pressed & mask) != 0;
        if (consume) {
            pressed &= ~mask;
        }
        return hit;
    }

    public static boolean isUpPressed() {
        return isKeyPressed(UP, true);
    }

    public static boolean isDownPressed() {
        return isKeyPressed(DOWN, true);
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(LEFT, true);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(RIGHT, true);
    }

    /** Fire or 5: talk, open. */
    public static boolean isActionPressed() {
        return isKeyPressed(FIRE, true);
    }

    /** Fire, 5 or the soft key opposite the back label. */
    public static boolean isConfirmPressed() {
        return isKeyPressed(FIRE | (backOnLeft ? SOFT_R : SOFT_L), true);
    }

    /** The soft key under the back label. */
    public static boolean isCancelPressed() {
        return isKeyPressed(backOnLeft ? SOFT_L : SOFT_R, true);
    }

    public static boolean isLeftSoftPressed() {
        return isKeyPressed(SOFT_L, true);
    }

    public static boolean isRightSoftPressed() {
        return isKeyPressed(SOFT_R, true);
    }

    public static boolean isAnyKeyPressed() {
        return isKeyPressed(-1, true);
    }

    public static boolean isUpHeld() {
        return (held & UP) != 0;
    }

    public static boolean isDownHeld() {
        return (held & DOWN) != 0;
    }
}
