/*
 * Holds one layout resource identifier as a single compile-time int constant.
 */
package res.ids;

public final class LayoutResIds {
    public static final int layoutId = 2130968681;
}
