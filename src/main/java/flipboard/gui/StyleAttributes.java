/*
 * Integer constants. The INDEX_ values 0 to 4 match the five entries of ATTRS_MAIN, and the
 * INDEX_ALT_ values 0 and 1 match the two entries of ATTRS_SECONDARY.
 */
package flipboard.gui;

public final class StyleAttributes {
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_THIRD = 2;
    public static final int INDEX_FOURTH = 3;
    public static final int INDEX_FIFTH = 4;

    public static final int INDEX_ALT_FIRST = 0;
    public static final int INDEX_ALT_SECOND = 1;

    public static final int[] ATTRS_MAIN = new int[] { 2130968772, 2130968780, 2130968964, 2130969609, 2130969732 };
    public static final int[] ATTRS_SECONDARY = new int[] { 2130968896, 2130969205 };
}
