package fi.selbenix.common

import java.io.File

object IOUtils {
    fun interface DeleteCompletion {
        fun onDeletionCompleted()
    }

    /** Deletes [dir] on the file executor; [listener] is called there when done, whatever the outcome. */
    @JvmStatic
    fun deleteDirQuietlyInBackground(dir: File, listener: DeleteCompletion?) {
        ExecutorPool.fsExecutor.execute {
            tryCatch { Helpers.deleteDirectory(dir) }
            listener?.onDeletionCompleted()
        }
    }
}
