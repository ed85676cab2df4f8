/*
 * Picks the most preferred variant for each parsed issue, where a lower index in preferredVariants
 * means higher preference. matchedVariantIndex keeps the best rank seen for the current issue, so
 * reset must run before the next issue is parsed.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

class IssueResourceSelector private constructor(private val preferredVariants: Array<String>) : IssuesJsonStreamParser.VariantSelector {
    private var matchedVariantIndex = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        if (matchedVariantIndex == 0) {
            // We already have the most preferred, no need to check for others
            return
        }

        // With preferences [a, b, c], variant c sets the index to 2, then b sets it to 1, and a
        // later c stops at index 2 because 2 is past 1.
        for (variantIndex in preferredVariants.indices) {
            if (matchedVariantIndex != -1 && variantIndex > matchedVariantIndex) {
                // We've already matched an even more preferred variant, no need to check for others
                return
            }

            val supportedVariant = preferredVariants[variantIndex]
            if (supportedVariant.equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = variantIndex
                // A new Variant built from the parsed one is stored on the issue, replacing any
                // less preferred choice made earlier.
                issue.variant = RemoteIssue.Variant(variant)
                return
            }
        }
    }

    /**
     * This check is case-sensitive, unlike the case-insensitive comparison in onVariant.
     */
    override fun shouldParseVariant(variantName: String): Boolean {
        return preferredVariants.contains(variantName)
    }

    override fun reset() {
        matchedVariantIndex = -1
    }

    companion object {
        @JvmStatic
        fun from(context: Context): IssueResourceSelector {
            val supportedVariants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
            return IssueResourceSelector(supportedVariants)
        }
    }
}
