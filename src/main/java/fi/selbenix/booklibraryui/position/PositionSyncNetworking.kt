/*
 * Turns position-sync server calls into reducer effects: each public method returns an Effect that
 * runs an Rx request and posts PositionSyncCommand results, ReportError on failure and an update
 * command on success. Requests are built by NetworkingDownloadFactory against the base URL and run
 * through TokenProviderDownload with the token provider and download queue. Bodies are written and
 * parsed with a copy of the injected Gson that has Date and MediaType adapters added.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Completable
import io.reactivex.Single
import java.net.URL
import java.util.Date

class PositionSyncNetworking(baseURL : URL,
                             downloadFactory : UrlDownloadFactory,
                             downloadQueue : IUrlDownloadQueue,
                             gson : Gson,
                             tokenProvider : TokenProvider) {
  private val downloadFactory = NetworkingDownloadFactory(baseURL, downloadFactory)
  private val tokenProviderDownload : TokenProviderDownload
  private val gson : Gson

  init {
    // newBuilder starts from the injected Gson's settings, so these adapters go into a separate
    // instance rather than into the caller's.
    val gsonBuilder = gson.newBuilder().apply {
      registerTypeAdapter(Date::class.java, DateParser())
      registerTypeAdapter(MediaType::class.java, MediaTypeSerialization())
    }
    this.gson = gsonBuilder.create()

    tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
  }

  /**
   * Reads and writes go straight to the wrapped factory, so a new base URL affects downloads
   * created after the change.
   */
  var baseURL : URL
    get() = downloadFactory.baseURL
    set(value) { downloadFactory.baseURL = value }

  fun registerUser() : Effect<PositionSyncCommand> {
    return Effect { postEffectResult ->
      registerUserSingle().subscribeBy(
        onError = { error -> postEffectResult(ReportError(error)) },
        onSuccess = { response ->
          postEffectResult(UpdateUser(response.userKey))
        })
    }
  }

  fun registerDevice(userKey: String) : Effect<PositionSyncCommand> {
    return Effect { postEffectResult ->
      val deviceRegistrationRequest = DeviceRegistrationRequest(userKey = userKey)
      registerDeviceSingle(deviceRegistrationRequest).subscribeBy(
        onError = { error -> postEffectResult(ReportError(error)) },
        onSuccess = { response ->
          postEffectResult(UpdateDevice(response.deviceKey))
        })
    }
  }

  fun readFromServer(userKey: String, etag: String?) : Effect<PositionSyncCommand> {
    return Effect { postEffectResult ->
      readPositionsSingle(userKey, etag).subscribeBy(
        onError = { error -> postEffectResult(ReportError(error)) },
        onSuccess = { response ->
          val newServerState = ServerState(response.contentPositions, response.etag)
          postEffectResult(UpdateWithServerState(newServerState))
        })
    }
  }

  fun uploadPositions(positions: List<UploadablePosition>) : Effect<PositionSyncCommand> {
    return Effect { postEffectResult ->
      val uploadObservables = positions.map { position ->
        uploadPositionCompletable(position)
      }
      // merge runs all uploads together and completes only when each one completes, but fails on
      // the first error. An empty list completes at once, so ClearUploadList and ReadFromServer
      // are still posted.
      Completable.merge(uploadObservables).subscribeBy(
        onError = { error ->
          // Report the failure, then re-read the server state anyway.
          postEffectResult(ReportError(error))
          postEffectResult(ReadFromServer)
        },
        onComplete = {
          postEffectResult(ClearUploadList)
          postEffectResult(ReadFromServer)
        })
    }
  }

  private fun registerUserSingle() : Single<UserRegistrationResponse> {
    return download(downloadFactory::registerUser).map { response ->
      gson.fromJson(response.responseAsUTF8String, UserRegistrationResponse::class.java)
    }
  }

  private fun registerDeviceSingle(request: DeviceRegistrationRequest) : Single<DeviceRegistrationResponse> {
    // A serialization failure is logged and returned as an error Single, so registerDevice posts
    // ReportError instead of throwing inside the Effect.
    val requestBodyString = try {
      gson.toJson(request)
    } catch (e : Exception) {
      Log.warn(e)
      return Single.error(e)
    }

    // The request is passed as a closure rather than as an already created download, so download
    // and TokenProviderDownload decide when it is created.
    val callable = {
      downloadFactory.registerDevice(requestBodyString)
    }

    return download(callable).map { response ->
      gson.fromJson(response.responseAsUTF8String, DeviceRegistrationResponse::class.java)
    }
  }

  private fun readPositionsSingle(userKey: String, etag: String?) : Single<ContentPositionsResponse> {
    val callable = {
      downloadFactory.remotePositions(userKey, etag)
    }

    return download(callable).map { response ->
      val bodyString : String = response.responseAsUTF8String.orEmpty()
      if (bodyString.isEmpty()) {
        throw Exception("no content")
      }

      val contentPositions = gson.fromJson(bodyString, ContentPositions::class.java)
      // The etag comes from the response, not the body, and is kept with the positions in
      // ServerState.
      ContentPositionsResponse(contentPositions, response.etag)
    }
  }

  internal fun uploadPositionCompletable(position: UploadablePosition) : Completable {
    val requestBodyString = try {
      gson.toJson(position)
    } catch (e : Exception) {
      Log.warn(e)
      return Completable.error(e)
    }

    val callable = {
      downloadFactory.uploadPosition(requestBodyString)
    }

    // ignoreElement drops the response, so the result only signals whether the upload succeeded or
    // failed.
    return download(callable).ignoreElement()
  }

  private fun download(closure: () -> URLDownload) : Single<URLDownload> {
    // Every request uses the READING_POSITION_OPERATION trigger, including registration and
    // uploads.
    return tokenProviderDownload.performToSingle(closure, TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION)
  }
}
