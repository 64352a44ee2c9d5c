/*
 * Maps a numeric style choice to its resources: stylesheet file, bottom border drawable,
 * background color, font asset path, and title and body text colors. Each lookup is an independent
 * switch on the same number; 1 to 8 name themes and every other value takes the default branch. A
 * caller reads the style once and asks each method for its part.
 */
package com.bridafen.notesmd;

public class NMDPreferences {
    public static String NAME = "notesmd-prefs";
    public static String STYLE = "style";
    public static String PURCHASE_UNLOCK = "purchase-unlock";

    /**
     * Each of styles 1 to 8 has its own CSS file; 0, negatives and 9 or more give style.css.
     * Example: 4 gives darkly.css.
     */
    public static String getStylesheet(int style) {
        String stylesheet;
        switch (style) {
            case 1:
                stylesheet = "mono.css";
                break;
            case 2:
                stylesheet = "mono-dark.css";
                break;
            case 3:
                stylesheet = "cerulean.css";
                break;
            case 4:
                stylesheet = "darkly.css";
                break;
            case 5:
                stylesheet = "journal.css";
                break;
            case 6:
                stylesheet = "slate.css";
                break;
            case 7:
                stylesheet = "superhero.css";
                break;
            case 8:
                stylesheet = "ubuntu.css";
                break;
            default:
                stylesheet = "style.css";
                break;
        }
        return stylesheet;
    }

    /**
     * Only styles 2, 4, 5, 6 and 7 have their own border; 1, 3, 8 and all others share
     * bottom_border.
     */
    public static int getStylesheetBackground(int style) {
        int res;
        switch (style) {
            case 2:
                res = R.drawable.bottom_border_monodark;
                break;
            case 4:
                res = R.drawable.bottom_border_darkly;
                break;
            case 5:
                res = R.drawable.bottom_border_journal;
                break;
            case 6:
                res = R.drawable.bottom_border_slate;
                break;
            case 7:
                res = R.drawable.bottom_border_superhero;
                break;
            default:
                res = R.drawable.bottom_border;
                break;
        }
        return res;
    }

    /**
     * Uses the same five styles as getStylesheetBackground, so border and background always come
     * from the same group; all other styles get white.
     */
    public static int getStylesheetBackgroundColor(int style) {
        int res;
        switch (style) {
            case 2:
                res = R.color.style_monodark_bg;
                break;
            case 4:
                res = R.color.style_darkly_bg;
                break;
            case 5:
                res = R.color.style_journal_bg;
                break;
            case 6:
                res = R.color.style_slate_bg;
                break;
            case 7:
                res = R.color.style_superhero_bg;
                break;
            default:
                res = R.color.white;
                break;
        }
        return res;
    }

    /**
     * Styles 3 and 6 return null, so a caller that loads a typeface from this path has to check
     * for null first. Pairs 1 and 2, and 4 and 7, share a font, and the default is the Arvo font
     * used by the drawer rows.
     */
    public static String getStylesheetFontPath(int style) {
        String res;
        switch (style) {
            case 1:
            case 2:
                res = "fonts/DroidSansMono.ttf";
                break;
            case 3:
            case 6:
                res = null;
                break;
            case 4:
            case 7:
                res = "fonts/Lato-Regular.ttf";
                break;
            case 5:
                res = "fonts/NewsCycle-Regular.ttf";
                break;
            case 8:
                res = "fonts/Ubuntu-R.ttf";
                break;
            default:
                res = "fonts/Arvo-Regular.ttf";
                break;
        }
        return res;
    }

    /**
     * Styles 2 and 4 share the monodark title color, while 1, 8 and unknown styles use the
     * default.
     */
    public static int getStylesheetTitleTextColor(int style) {
        int res;
        switch (style) {
            case 2:
            case 4:
                res = R.color.style_monodark_title_text;
                break;
            case 3:
                res = R.color.style_cerulean_title_text;
                break;
            case 5:
                res = R.color.style_journal_title_text;
                break;
            case 6:
                res = R.color.style_slate_title_text;
                break;
            case 7:
                res = R.color.style_superhero_title_text;
                break;
            default:
                res = R.color.style_default_title_text;
                break;
        }
        return res;
    }

    /**
     * Styles 2, 4 and 7 get white text, and 6 reuses its title color. All other styles use the
     * default title color, so their body and title text match.
     */
    public static int getStylesheetTextColor(int style) {
        int res;
        switch (style) {
            case 2:
            case 4:
            case 7:
                res = R.color.white;
                break;
            case 6:
                res = R.color.style_slate_title_text;
                break;
            default:
                res = R.color.style_default_title_text;
                break;
        }
        return res;
    }
}
