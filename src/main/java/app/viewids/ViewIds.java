/*
 * Non-instantiable holder of int constants; the private constructor blocks instances.
 */
package app.viewids;

/**
 * Resource ids of layout constraint values.
 */

final public class ViewIds {

    private ViewIds() {
    }

    /**
     * These are compile-time constants that get inlined into the code that uses them, so changing
     * a value means recompiling every user.
     */
    public static final int bottom = 2131230768;
    public static final int end = 2131230826;
    public static final int gone = 2131230851;
    public static final int invisible = 2131230878;
    public static final int left = 2131230883;
    public static final int packed = 2131230947;
    public static final int parent = 2131230951;
    public static final int percent = 2131230958;
    public static final int right = 2131230980;
    public static final int spread = 2131231031;
    public static final int spread_inside = 2131231032;
    public static final int start = 2131231037;
    public static final int top = 2131231070;
    public static final int wrap = 2131231155;
}
