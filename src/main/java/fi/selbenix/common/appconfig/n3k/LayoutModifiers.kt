/*
 * Describes optional layout adjustments read from configuration: groups whose items share a
 * height, removal of placeholder images by id, and conditional reordering of small groups.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

public data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val reorderSmallGroupItems: SmallGroupItemReordering?,
) {
    public data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )

    public data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    public data class SmallGroupItemReordering(
        val rules: List<ConditionalRule>,
    ) {
        public enum class Rule {
            /**
             * Maps the JSON string flowTwoColumns to this constant.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }

        /**
         * The condition is an expression tree parsed by the ExpressionTreeNode adapter registered
         * in registerTypeAdapters.
         */
        public data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )
    }
}
