package fi.selbenix.common.extensions

/** One key=value pair of a URL query; the value is null for a key without '='. */
data class QueryKeyValuePair(val key: String, val value: String?)
