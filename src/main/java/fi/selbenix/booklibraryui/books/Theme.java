/*
 * Describes a reader colour scheme as an identifier plus eight packed ARGB colours read from
 * colour resources, and provides the four built-in schemes. The named factories build each scheme
 * from its own resource set. getThemes gathers those schemes for iteration, and
 * getThemeWithIdentifier searches that list to turn a stored identifier back into a Theme. Every
 * factory call resolves its colours anew and returns a fresh instance, so callers compare themes
 * by identifier.
 */
package fi.selbenix.booklibraryui.books;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

import fi.selbenix.booklibraryui.R;

class Theme {
    /**
     * Used both as the fallback for unknown identifiers and as the initial theme before any is
     * chosen.
     */
    static Theme getDefaultTheme(Resources resources) {
        return Theme.white(resources);
    }

    /**
     * Builds all four themes and returns the first whose identifier equals the argument, or null
     * when none match, including a null identifier, since equals returns false for null.
     */
    static Theme getThemeWithIdentifier(String identifier, Resources resources) {
        for (Theme theme : Theme.getThemes(resources)) {
            if (theme.getIdentifier().equals(identifier)) {
                return theme;
            }
        }
        return null;
    }

    /**
     * The order here, white, sepia, dark, black, is the order callers iterating the list see.
     */
    static Theme[] getThemes(Resources resources) {
    return new Theme[] { white(resources), sepia(resources), dark(resources), black(resources) };
    }

    /**
     * Passing null as the theme to ResourcesCompat.getColor resolves each colour without any
     * Android theme attributes; page colour precedes inactive colour to match the constructor's
     * parameter order.
     */
    static Theme white(Resources resources) {
        return new Theme(
            "white",
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteText, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhitePage, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteInactive, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteAuxiliaryViewBackground, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteSelectedButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteControlTint, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeWhiteTocEntryTitle, null)
        );
    }

    /**
     * Same structure as white, reading the sepia colour resources.
     */
    static Theme sepia(Resources resources) {
        return new Theme(
            "sepia",
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaText, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaPage, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaInactive, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaAuxiliaryViewBackground, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaSelectedButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaControlTint, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeSepiaTocEntryTitle, null)
        );
    }

    /**
     * Same structure as white, reading the dark colour resources.
     */
    static Theme dark(Resources resources) {
        return new Theme(
            "dark",
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkText, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkPage, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkInactive, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkAuxiliaryViewBackground, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkSelectedButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkControlTint, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeDarkTocEntryTitle, null)
        );
    }

    /**
     * Same structure as white, reading the black colour resources.
     */
    static Theme black(Resources resources) {
        return new Theme(
            "black",
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackText, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackPage, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackInactive, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackAuxiliaryViewBackground, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackSelectedButtonBorder, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackControlTint, null),
            ResourcesCompat.getColor(resources, R.color.booksReaderThemeBlackTocEntryTitle, null)
        );
    }
    
    /**
     * Unique among the built-in themes; this is the value persisted in preferences and used for
     * equality checks.
     */
    private String mIdentifier;
    private int mTextColor;
    private int mInactiveColor;
    private int mPageColor;
    private int mAuxiliaryViewBackgroundColor;
    private int mButtonBorderColor;
    private int mSelectedButtonBorderColor;
    private int mControlTintColor;
    private int mTocEntryTitleColor;

    /**
     * Parameter order differs from field order (page before inactive), so callers must pass
     * arguments positionally as declared here, not as the fields are listed.
     */
    Theme(String identifier, int textColor, int pageColor, int inactiveColor, int auxiliaryViewBackgroundColor, int buttonBorderColor, int selectedButtonBorderColor, int controlTintColor, int tocEntryTitleColor) {
        mTextColor = textColor;
        mIdentifier = identifier;
        mPageColor = pageColor;
        mInactiveColor = inactiveColor;
        mAuxiliaryViewBackgroundColor = auxiliaryViewBackgroundColor;
        mButtonBorderColor = buttonBorderColor;
        mSelectedButtonBorderColor = selectedButtonBorderColor;
        mControlTintColor = controlTintColor;
        mTocEntryTitleColor = tocEntryTitleColor;
    }

    int getTextColor() { return mTextColor; }
    int getInactiveColor() { return mInactiveColor; }
    int getPageColor() { return mPageColor; }
    int getAuxiliaryViewBackgroundColor() { return mAuxiliaryViewBackgroundColor; }
    int getButtonBorderColor() { return mButtonBorderColor; }
    int getSelectedButtonBorderColor() { return mSelectedButtonBorderColor; }
    int getControlTintColor() { return mControlTintColor; }
    public int getTocEntryTitleColor() { return mTocEntryTitleColor; }
    String getIdentifier() { return mIdentifier; }
}
