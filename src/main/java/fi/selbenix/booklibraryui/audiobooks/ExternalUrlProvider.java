package fi.selbenix.booklibraryui.audiobooks;

import androidx.annotation.Nullable;

import java.net.URL;

/**
 * URLs the embedding app hands to the audiobook library.
 */
public interface ExternalUrlProvider {
    /**
     * The DRM licence server, or null while it is not known.
     */
    @Nullable
    URL getLicenseUrl();
}
