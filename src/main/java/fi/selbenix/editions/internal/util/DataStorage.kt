/*
 * Builds file and directory paths for downloaded issue data under either the app's internal files
 * directory or a package-named folder on the SD card, chosen by a StorageOption. Every public
 * helper resolves its root through storageDir, so each returns null when that root cannot be
 * resolved. The methods only build File objects and create nothing on disk.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Defines how downloaded data will be stored.
 *
 * @hide
 */

object DataStorage {

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? =
        storageDir(context, storageLocation)?.let { File(it, "issues.json") }

    /**
     * For id "abc" the file is abc_issues.json in the same storage root as issues.json.
     */
    @JvmStatic
    fun issuesJsonFile(context: Context, id: String, storageLocation: StorageOption): File? =
        storageDir(context, storageLocation)?.let { File(it, "${id}_issues.json") }


    /**
     * Options are compared by identity; any option other than INTERNAL or EXTERNAL, or EXTERNAL
     * with no SD card directory, yields null.
     */
    private fun storageDir(context: Context, storageLocation: StorageOption): File? {
        return when {
            storageLocation === StorageOption.INTERNAL -> {
                context.filesDir
            }
            storageLocation === StorageOption.EXTERNAL -> {
                StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
            }
            else -> null
        }
    }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "issues") }

    @JvmStatic
    fun issueDownloadDir(context: Context, storageOption: StorageOption, issueId: String): File? =
        issuesCacheDir(context, storageOption)?.let { File(it, issueId) }

    /**
     * True only for EXTERNAL when no SD card files directory exists; INTERNAL never counts as
     * unavailable.
     */
    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean =
        storageLocation === StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null

    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "maggionews2") }

    @JvmStatic
    fun maggioRemoteArticlesDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "maggionewsremotearticles") }
}
