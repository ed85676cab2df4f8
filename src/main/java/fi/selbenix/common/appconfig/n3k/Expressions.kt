/*
 * Reads layout expressions from JSON into a tree. ExpressionTreeNodeDeserializer chooses between
 * an operation and an atom and passes the parts on through the Gson context: the operator symbol,
 * each operand back through node parsing, and atoms to the atom parser. An object atom becomes a
 * reference, and its specifier is parsed by whatever adapter the context holds for
 * ExpressionTreeReferenceSpecifier. The deserializers reach one another only through the context,
 * so they work together only when registered on the same Gson instance.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * A node of a layout expression: a single value, or an operator applied to operands. In JSON an
 * operation is {"op": "<symbol>", "args": [nodes]}; anything else is an atom.
 */
sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()
    data class Operation(val operator: ExpressionOperator, val operands: List<ExpressionTreeNode>) : ExpressionTreeNode()
}

/** A literal, or a reference into the data the layout is bound to ({"name"|"index"|"call": [...]}). */
sealed class ExpressionTreeAtom {
    data class StringValue(val value: String) : ExpressionTreeAtom()
    data class NumberValue(val value: Double) : ExpressionTreeAtom()
    data class BooleanValue(val value: Boolean) : ExpressionTreeAtom()
    object Null : ExpressionTreeAtom()
    data class Reference(val reference: ExpressionTreeReferenceSpecifier) : ExpressionTreeAtom()
}

/** A step of a reference: a named member, an index, or a call; each may go on to a further step. */
sealed class ExpressionTreeReferenceSpecifier {
    abstract val specifier: ExpressionTreeReferenceSpecifier?
    abstract val optional: Boolean

    data class Name(val reference: String, override val specifier: ExpressionTreeReferenceSpecifier?, override val optional: Boolean) :
        ExpressionTreeReferenceSpecifier()

    data class Index(val index: ExpressionTreeNode, override val specifier: ExpressionTreeReferenceSpecifier?, override val optional: Boolean) :
        ExpressionTreeReferenceSpecifier()

    data class Call(val arguments: ArrayList<ExpressionTreeNode>, override val specifier: ExpressionTreeReferenceSpecifier?, override val optional: Boolean) :
        ExpressionTreeReferenceSpecifier()
}

enum class ExpressionOperator(val symbol: String) {
    EQUAL("=="), NOT_EQUAL("!="), LESS("<"), LESS_OR_EQUAL("<="), GREATER(">"), GREATER_OR_EQUAL(">="),
    AND("&&"), OR("||"), NOT("!"), PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%"),
    COALESCE("??"), CONDITIONAL("?:");

    companion object {
        /**
         * A linear search over the 16 operators; unknown text gives null, which
         * ExpressionOperatorDeserializer turns into an exception.
         */
        fun fromSymbol(symbol: String): ExpressionOperator? = values().firstOrNull { it.symbol == symbol }
    }
}

class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode {
        if (json == null) throw JsonParseException("Can't parse null")
        if (context == null) throw JsonParseException("Context required")
        // Only an object with an "op" key is an operation; an object without one, e.g. {"name":
        // "title"}, falls through to the atom path and becomes a reference.
        if (json is JsonObject && json.has("op")) {
            val operator: ExpressionOperator = context.deserialize(json.get("op"), ExpressionOperator::class.java)
            // A missing "args" gives an empty operand list, so {"op": "!"} parses as NOT with no
            // operands. The operand count is not checked against the operator here.
            val operands = json.getAsJsonArray("args")?.map { context.deserialize<ExpressionTreeNode>(it, ExpressionTreeNode::class.java) }
                ?: emptyList()
            return ExpressionTreeNode.Operation(operator, operands)
        }
        // Primitives and objects without "op" are handed on whole.
        return ExpressionTreeNode.Atom(context.deserialize(json, ExpressionTreeAtom::class.java))
    }
}

class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        // A missing element and a JSON null both become the Null singleton.
        if (json == null || json.isJsonNull) return ExpressionTreeAtom.Null
        if (context == null) throw JsonParseException("Context required")
        if (json.isJsonObject) {
            return ExpressionTreeAtom.Reference(context.deserialize(json, ExpressionTreeReferenceSpecifier::class.java))
        }
        // After objects and nulls, arrays are the only kind left, and they are rejected.
        val primitive = if (json.isJsonPrimitive) json.asJsonPrimitive else throw JsonParseException("Unrecognized ExpressionTreeAtom $json")
        return when {
            // A quoted "true" is a string primitive, so isBoolean is false and it stays a
            // StringValue.
            primitive.isBoolean -> ExpressionTreeAtom.BooleanValue(primitive.asBoolean)
            // Every number becomes a Double, so 3 reads as 3.0, and integers above 2^53 can lose
            // precision.
            primitive.isNumber -> ExpressionTreeAtom.NumberValue(primitive.asDouble)
            else -> ExpressionTreeAtom.StringValue(primitive.asString)
        }
    }
}

class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionOperator {
        // A number primitive is read as its text, so 5 is looked up as "5" and rejected as
        // unknown.
        val symbol = if (json != null && json.isJsonPrimitive) json.asString else throw JsonParseException("Expected an operator, got $json")
        return ExpressionOperator.fromSymbol(symbol) ?: throw JsonParseException("Unknown operator $symbol")
    }
}
