/*
 * Holds one theme resource identifier as a single compile-time int constant.
 */
package res.ids;

public final class ThemeResIds {
    public static final int themeId = 2131689636;
}
