package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Guid

/**
 * A registration for a book's positions. With continuousUpdates the callback also gets the
 * repeated updates sent while audio plays.
 */
class PositionUpdate(
    val continuousUpdates: Boolean,
    val callback: (Guid, PositionMarker?, Position?) -> Unit,
)
