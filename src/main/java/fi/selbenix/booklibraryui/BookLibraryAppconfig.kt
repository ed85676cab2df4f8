/*
 * Maps the appconfig's snake_case JSON keys onto typed fields through Gson's SerializedName; each
 * top-level part may be absent, so all three are nullable.
 */
package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * The library's own settings, read from the appconfig.
 */
data class BookLibraryAppconfig(
    @SerializedName("license_url")
    val licenseUrl: URL?,
    @SerializedName("review_prompt")
    val reviewPrompt: ReviewPrompt?,
    @SerializedName("extra_categories")
    val extraCategories: List<ExtraCategory>?,
) {
    /**
     * All three limits are plain Ints with no defaults, counted in days or books.
     */
    data class ReviewPrompt(
        @SerializedName("minimum_days_between_prompts")
        val minimumDaysBetweenPrompts: Int,
        @SerializedName("minimum_books_read")
        val minimumBooksRead: Int,
        @SerializedName("minimum_days_as_user")
        val minimumDaysAsUser: Int,
    )

    /**
     * name is the key of the category, displayName the text shown for it.
     */
    data class ExtraCategory(
        @SerializedName("name")
        val name: String,
        @SerializedName("display_name")
        val displayName: String,
    )
}
