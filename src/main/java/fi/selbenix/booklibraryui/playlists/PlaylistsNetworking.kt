/*
 * Fetches, creates, edits and deletes playlists over HTTP with JSON bodies, building each request
 * inside a lambda handed to TokenProviderDownload.performToSingle together with the token request
 * trigger, and exposing the result as an RxJava Single. Fetching the playlist list is a
 * conditional GET: the ETag kept in SharedPreferences under "playlistsetag" is sent as
 * If-None-Match, a 304 gives an empty Optional, and a parsed body stores the new ETag. A forced
 * refresh or any error drops the stored ETag, so the next fetch downloads in full. Creation and
 * editing share one POST path that differs only by URL.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.accept
import fi.selbenix.common.urldownload.contentType
import fi.selbenix.common.urldownload.ifNoneMatch
import io.reactivex.Single
import java.net.URL

class PlaylistsNetworking(
    prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    downloadQueue: IUrlDownloadQueue,
    private val gson: Gson,
    private val preferences: SharedPreferences
) {
    private val urlFactory = UrlFactory(prefixUrl)
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun updatePrefixUrl(prefixUrl: URL) {
        urlFactory.updatePrefixUrl(prefixUrl)
    }

    /**
     * Removing the stored ETag makes the next allPlaylists call send no If-None-Match, so the
     * server returns a full body instead of 304.
     */
    fun clearEtag() = preferences.edit { remove("playlistsetag") }

    fun allPlaylists(forceFullRefresh: Boolean = false): Single<Optional<PlaylistsResponse>> {
        if (forceFullRefresh) {
            // Dropped before the request is built, so the lambda below finds no ETag and the fetch
            // is unconditional.
            preferences.edit { remove("playlistsetag") }
        }

        return tokenProviderDownload.performToSingle(
            {
                downloadFactory.downloadToMemory(urlFactory.allPlaylistsUrl).apply {
                    requestMethod = URLDownload.RequestMethod.GET
                    contentType = ContentType.JSON
                    accept = ContentType.JSON
                    // The header is added only when an ETag is stored. The preference is read
                    // inside the lambda, so it reflects the stored value at the moment the request
                    // is created.
                    preferences.getString("playlistsetag", null)?.let {
                        ifNoneMatch = it
                    }
                }
            },
            tokenProviderRequestTrigger
        ).map {
            // A 304 means the server's playlists have not changed since the sent ETag, so no body
            // is parsed and the caller receives an empty Optional.
            val value =  if (it.httpStatusCode == 304 /* Not Modified responses */) {
                null
            } else {
                gson.fromJson(it.responseAsUTF8String, PlaylistsResponse::class.java)
            }
            // A new ETag is saved only after a body was parsed. A 304 keeps the old ETag, and a
            // null parse result stores nothing.
            if (value != null) {
                it.etag?.let {
                    preferences.edit { putString("playlistsetag", it) }
                }
            }
            Optional(value)
        }.doOnError {
            // Any failure, including a parse error in map, clears the ETag so a later fetch does
            // not get a 304 for data the caller never received.
            preferences.edit { remove("playlistsetag") }
        }
    }

    fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> {
        return playlistEdit(edit)
    }

    /**
     * Edits require edit.revision. Without it, the call throws AssertionError at once when hard
     * assertions are on. Otherwise it logs and returns a failed Single without making any request.
     */
    fun editPlaylist(playlistId: Guid, edit: PlaylistEdit): Single<PlaylistResponse> {
        val previousRevision = edit.revision
        if (previousRevision == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Previous revision not set" }
            DebugUtils.printStackTrace(2)
            return Single.error(IllegalArgumentException("Previous revision not set"))
        }
        return playlistEdit(edit, playlistId)
    }

    fun deletePlaylist(playlistId: Guid): Single<Unit> {
        return tokenProviderDownload.performToSingle(
            {
                downloadFactory.downloadToMemory(urlFactory.playlistUrl(playlistId)).apply {
                    requestMethod = URLDownload.RequestMethod.DELETE
                    contentType = ContentType.JSON
                    accept = ContentType.JSON
                }
            },
            tokenProviderRequestTrigger
        ).map {}
    }

    private fun playlistEdit(edit: PlaylistEdit, playlistId: Guid? = null): Single<PlaylistResponse> {
        // Serialized once per call, outside the request lambda, so every request built from the
        // lambda uploads the same bytes.
        val body = gson.toJson(edit)
        // A null playlistId selects the create URL and a given id selects that playlist's URL.
        // Both use POST. The URL is fixed here, so a later updatePrefixUrl does not affect this
        // call.
        val url = playlistId?.let { urlFactory.playlistUrl(it) } ?: urlFactory.createPlaylistUrl

        return tokenProviderDownload.performToSingle(
            {
                downloadFactory.downloadToMemory(url).apply {
                    requestMethod = URLDownload.RequestMethod.POST
                    contentType = ContentType.JSON
                    accept = ContentType.JSON
                    bytesToUpload = body.toByteArray()
                }
            },
            tokenProviderRequestTrigger
        ).map {
            gson.fromJson(it.responseAsUTF8String, PlaylistResponse::class.java)
        }
    }
}
