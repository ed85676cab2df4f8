package fi.selbenix.common.urldownload

object HeaderUtils {
    /**
     * Several values of one header are joined with ", ", as HTTP allows.
     */
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }

    /**
     * Header names and values must be ASCII: every other character becomes '?'.
     */
    fun lossyConvertToAscii(value: String): String =
        String(CharArray(value.length) { index -> value[index].takeIf { it.code < 128 } ?: '?' })
}
