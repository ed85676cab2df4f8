package fi.selbenix.common.appconfig.n3k

/**
 * Represents padding specified either as a value with a unit, or as an expression.
 */
sealed class ParsedPadding {
    data class Value(val amount: Double, val unit: SizeUnit): ParsedPadding()
    data class Expression(val expr: ExpressionTreeNode): ParsedPadding()

    /**
     * Null when this padding is the other variant.
     */
    val asValue: Value?
        get() = this as? Value

    val asExpression: Expression?
        get() = this as? Expression
}
