package fi.selbenix.booklibraryui

// ktlint-disable filename
internal class EditionLoadingStateExternalSyntheticBackport0
