/*
 * Keeps a list of pending reading-list edits in memory and mirrors it to a JSON file. The
 * constructor reads the file on the background executor and, on the main executor, stores the
 * result in events and sets cachedEventsLoaded to true. Every public method runs its body through
 * cachedEventsLoaded.get, which is only set after that read finishes. Each change replaces events
 * and rewrites the whole file in the background.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson

import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.util.Date
import java.util.concurrent.Executor

class ReadingListEventStore(private val eventsFile: File, gson: Gson, private val backgroundExecutor: Executor, private val mainExecutor: Executor) {
    private val cachedEventsLoaded: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
    private val gson: Gson
    private var events: List<IdentifiedReadingListEdit> = emptyList()

    init {
        this.gson = gson.newBuilder().apply {
            // Date fields in stored edits are written in the reading-list date format.
            registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        }.create()

        read().subscribe {
            events = it
            cachedEventsLoaded.set(true)
        }
    }

    /**
     * With a null argument the current list is emitted unchanged and nothing is saved. Otherwise
     * old and new edits are joined, reversed and deduplicated by content guid. For example,
     * [A1(guid x), B(guid y)] plus [A2(guid x)] reverses to [A2, B, A1] and becomes [A2, B], which
     * is saved and kept newest-first.
     */
    fun allEdits(edits: List<IdentifiedReadingListEdit>?): Single<List<IdentifiedReadingListEdit>> {
        val outputSubject = SingleSubject.create<List<IdentifiedReadingListEdit>>()
        cachedEventsLoaded.get {
            // Keep only one edit per content guid, preferring the most recently added one
            events = edits?.let { newEdits ->
                (events + newEdits).reversed().distinctBy { it.edit.contentGuid }.also {
                    save(it)
                }
            } ?: events

            outputSubject.onSuccess(events)
        }

        return outputSubject
    }

    fun removeEdits(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get {
            // Removes every element equal to one in edits. Edits not present are ignored.
            events = events - edits
            save(events)
        }
    }

    fun clear() {
        cachedEventsLoaded.get {
            events = emptyList()
            save(events)
        }
    }

    /**
     * A missing file, or content that fails to parse, gives an empty list, so a corrupt file is
     * treated as having no edits. The result is emitted on the main executor, so events is
     * assigned there.
     */
    private fun read(): Single<List<IdentifiedReadingListEdit>> {
        val outputSubject = SingleSubject.create<List<IdentifiedReadingListEdit>>()
        backgroundExecutor.execute {
            val ret = Helpers.loadStringFromDisk(eventsFile)?.let {
                try {
                    gson.fromJson(it, IdentifiedReadingListEdits::class.java)
                } catch (e: Exception) {
                    null
                }
            }

            mainExecutor.execute {
                outputSubject.onSuccess(ret?.edits ?: emptyList())
            }
        }

        return outputSubject
    }

    /**
     * Serializes the snapshot passed in, not the live field, on the background executor. Writes
     * therefore land in the order that executor runs them.
     */
    private fun save(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get {
            backgroundExecutor.execute {
                val data = gson.toJson(IdentifiedReadingListEdits(edits))
                Helpers.saveStringToDisk(eventsFile, data)
            }
        }
    }
}
