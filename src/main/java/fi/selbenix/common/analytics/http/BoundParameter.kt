package fi.selbenix.common.analytics.http

/**
 * A value put into every event's template context under [name], worked out when the event is
 * sent. Parsed from analytics_config.bound_parameters by BoundParameterParser.
 */
abstract class BoundParameter(val name: String) {
    abstract fun value(consentedKeys: Set<String>): Any?
}
