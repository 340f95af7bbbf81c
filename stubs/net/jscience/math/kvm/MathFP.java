/*
 * Stand-in for the fixed-point helper that BoggleCanvas imports, which no package registry serves:
 * 16.16 integer fixed point with only the four members the game calls.
 */
package net.jscience.math.kvm;

public final class MathFP {

    private static final int ONE = 1 << 16;

    /** Turns an int into fixed point. */
    public static int toFP(int i) {
        return i * ONE;
    }

    /** Turns fixed point back into an int, truncating. */
    public static int toInt(int f) {
        return f / ONE;
    }

    /** Multiplies two fixed-point values. */
    public static int mul(int x, int y) {
        return (int) (((long) x * y) / ONE);
    }

    /** Divides fixed-point x by y. */
    public static int div(int x, int y) {
        return (int) (((long) x * ONE) / y);
    }
}
