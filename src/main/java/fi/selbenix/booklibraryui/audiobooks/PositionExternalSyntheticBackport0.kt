package fi.selbenix.booklibraryui.audiobooks

// Empty holder for desugared backport methods.
class `Position$$ExternalSyntheticBackport0`
