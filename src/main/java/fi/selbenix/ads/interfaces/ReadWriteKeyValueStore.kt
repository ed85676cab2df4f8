package fi.selbenix.ads.interfaces

/**
 * String values by key; a value set with a max age (seconds) is gone once that has passed.
 */
interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String?, maxAge: Int)

    fun set(key: String, value: String?)
}
