/*
 * Keeps the reader's chosen theme and font size in memory and mirrors each change into
 * SharedPreferences so they outlast the object. The constructor reads both stored values once. A
 * missing or unrecognised theme identifier resolves to the default theme, and the stored integer
 * goes through BookLayoutSpec.fontSizeFromInt. The setters write to preferences only when the
 * value actually changes.
 */
package fi.selbenix.booklibraryui.books;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

class StyleManager {

    interface Listener {
        void onStyleChanged();
    }

    private static final String THEME_IDENTIFIER_KEY = "RichieBooksThemeIdentifier";
    private static final String FONT_SIZE_KEY = "RichieBooksFontSize";

    Resources mResources;
    private Theme mTheme;
    private int mFontSize;

    SharedPreferences mSharedPreferences;

    StyleManager(SharedPreferences sharedPreferences, Context context) {
        mSharedPreferences = sharedPreferences;
        mResources = context.getResources();

        // When nothing is stored, the default theme's identifier is used, so the lookup below
        // finds that theme.
        final String themeIdentifier = mSharedPreferences.getString(THEME_IDENTIFIER_KEY, Theme.getDefaultTheme(mResources).getIdentifier());
        final int fontSize = mSharedPreferences.getInt(FONT_SIZE_KEY, 5);

        final Theme theme = Theme.getThemeWithIdentifier(themeIdentifier, mResources);
        // getThemeWithIdentifier returns null for an identifier no current theme has, so such a
        // stale value falls back to the default here.
        mTheme = theme != null ? theme : Theme.getDefaultTheme(mResources);

        mFontSize = BookLayoutSpec.fontSizeFromInt(fontSize);
    }

    public Theme getTheme() {
        return mTheme;
    }

    public void setTheme(Theme theme) {
        // Factory methods build a new Theme on each call, so sameness is judged by identifier
        // rather than by reference; theme must not be null.
        if (mTheme.getIdentifier().equals(theme.getIdentifier())) {
            return;
        }

        mTheme = theme;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferences.edit().putString(THEME_IDENTIFIER_KEY, mTheme.getIdentifier()).apply();
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        if (mFontSize == fontSize) return;

        mFontSize = fontSize;
        mSharedPreferences.edit().putInt(FONT_SIZE_KEY, mFontSize).apply();
    }
}
