/*
 * Carries three lines of text for a settings item, the last one optional, with a type that
 * defaults to subscription.
 */
package fi.selbenix.booksappui.settings

internal data class SubscriptionItem(
    val topText: String,
    val middleText: String,
    val bottomText: String?,
    override val type: Type = Type.SUBSCRIPTION,
) : SettingsViewModelItem()
