package fi.selbenix.common

/** A width and height in whole pixels. Also built from native code through its (int, int) constructor. */
data class IntSize(val width: Int, val height: Int)
