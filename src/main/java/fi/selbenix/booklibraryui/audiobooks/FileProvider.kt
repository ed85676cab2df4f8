/*
 * Maps a base directory to the fixed paths used for audiobook storage. Most paths sit under the
 * versioned audiobooks directory, while the legacy directory and the playing-positions file sit
 * directly in the base directory. These methods only build File paths; they neither create nor
 * check anything.
 */
package fi.selbenix.booklibraryui.audiobooks

import java.io.File

object FileProvider {
    fun audiobooksDirectory(dir: File): File = File(dir, "richie-audiobooks-v2")
    fun legacyAudiobooksDirectory(dir: File): File = File(dir, "richie-audiobooks")

    fun trackContentsDirectory(dir: File): File = File(audiobooksDirectory(dir), "tracks")

    fun downloadTempDirectory(dir: File): File = File(audiobooksDirectory(dir), "downloads")

    fun trackMetadataContentsDirectory(dir: File): File = File(audiobooksDirectory(dir), "metadata-tracks")

    fun albumMetadataContentsDirectory(dir: File): File = File(audiobooksDirectory(dir), "metadata-albums")

    fun coverImageDirectory(dir: File): File = File(audiobooksDirectory(dir), "covers")

    fun licenseDirectory(dir: File): File = File(audiobooksDirectory(dir), "licenses")

    fun playingPositionsFile(dir: File): File = File(dir, "playing-positions.json")
}
