/*
 * Keeps the last reading list in a JSON file. read loads and parses the file on the background
 * executor and emits on the main executor. A missing or unparsable file yields an empty Optional
 * rather than an error. save writes on the background executor and gives the caller no completion
 * signal.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.util.Date
import java.util.concurrent.Executor

class ReadingListSyncServerDiskStore(
        private val itemsFile: File,
        gson: Gson,
        private val backgroundExecutor: Executor,
        private val mainExecutor: Executor
) {
    private val gson: Gson

    init {
        this.gson = gson.newBuilder().apply {
            registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        }.create()
    }

    fun read(): Single<Optional<ReadingList>> {
        val outputSubject = SingleSubject.create<Optional<ReadingList>>()
        backgroundExecutor.execute {
            val ret = Helpers.loadStringFromDisk(itemsFile)?.let {
                try {
                    gson.fromJson(it, ReadingList::class.java)
                } catch (e: Exception) {
                    null
                }
            }

            mainExecutor.execute {
                // ret is null when the file is absent or invalid, so the Optional carries no value
                // in those cases.
                outputSubject.onSuccess(Optional(ret))
            }
        }
        return outputSubject
    }

    /**
     * Returns immediately. The file is written later, whenever the background executor runs the
     * task.
     */
    fun save(readingList: ReadingList) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(itemsFile, gson.toJson(readingList))
        }
    }
}
