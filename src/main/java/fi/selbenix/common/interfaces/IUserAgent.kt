package fi.selbenix.common.interfaces

/**
 * The app's user agent singleton, as the ads side reaches it by reflection. Its callers only cast
 * to it.
 */
interface IUserAgent
