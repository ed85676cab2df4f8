package fi.selbenix.booksappui;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.List;

import fi.selbenix.common.ui.tabbar.ITab;

/**
 * Supplied by the app: the tabs of the main screen, and the header updater and filters for each
 * BooksAppActivity created. A Java interface, so Kotlin reads getTabs() as the property tabs.
 */
public interface BooksAppActivityCallbacks {
    List<ITab> getTabs();

    @Nullable
    AppViewStateProviders onCreate(Activity activity);
}
