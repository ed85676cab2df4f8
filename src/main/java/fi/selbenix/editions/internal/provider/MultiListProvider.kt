/*
 * Merges the issue lists of several feeds into one combined issues file. Each update builds a
 * fresh SingleListProvider per URL and waits for all of them to finish. It merges their per-feed
 * files on the background executor only when something changed. Results reach the caller through a
 * SingleSubject. The combined etag in issuesEtagStore is the per-feed etags joined with "_", and
 * it is cleared when a merge fails.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * An [EditionsProvider] that updates one [SingleListProvider] per URL and
 * combines their organization specific issue lists into a single issues file.
 *
 * @property urlList List of URLs
 * @property downloadQueue Download queue
 * @property issuesEtagStore Used for storing feed etags
 * @property issuesHashStore Hash store
 * @property backgroundExecutor Executor that does processing work in the background
 * @property issuesJsonFileFactory Returns current issues.json storage file
 * @property issuesOrgJsonFileFactory Returns org specific storage file
 */
internal class MultiListProvider(
        private val urlList: List<String>,
        private val downloadQueue: IUrlDownloadQueue,
        internal val issuesEtagStore: IssuesEtagStore,
        private val issuesHashStore: IssuesHashStore,
        private val backgroundExecutor: Executor,
        private val issuesJsonFileFactory: () -> File?,
        private val issuesOrgJsonFileFactory: (feedId: String) -> File?

) : EditionsProvider {

  override fun update(): Single<Boolean> {
    val singleSubject: SingleSubject<Boolean> = SingleSubject.create()
    val singleProviderList: List<SingleListProvider> = urlList.map {
      SingleListProvider(
              it,
              downloadQueue,
              issuesEtagStore,
              issuesHashStore,
              backgroundExecutor,
              issuesOrgJsonFileFactory
      )
    }

    // The combining function runs only after every per-feed update succeeds; a single failure goes
    // to the error handler and fails the returned Single.
    Single.zip(singleProviderList.map { it.update() }) {
      val contents: List<Boolean> = it.filterIsInstance<Boolean>()
      val feedIds: List<String> = urlList.map { urlToId(it) }
      var updateConsolidation = true
      // Feeds with no stored etag are left out, so stored etags "a" and "b" join to "a_b".
      val newEtag: String = feedIds.mapNotNull {
        issuesEtagStore.etagForFeedId(it)
      }.joinToString("_")
      // The merge is skipped only when no feed reported true, the joined etag equals the stored
      // one, and the stored one is not empty. For example, all false with stored "a_b" and new
      // "a_b" emits false. A null or empty stored etag always forces a merge.
      if ((!contents.contains(true) && issuesEtagStore.etag == newEtag) && !issuesEtagStore.etag.isNullOrEmpty()) {
        updateConsolidation = false
      }

      if (updateConsolidation) {
        consolidateEditionsFeed().success {
          issuesEtagStore.etag = newEtag
          singleSubject.onSuccess(true)
        }.error {
          // Clearing the etag makes the check above force a merge on the next update.
          issuesEtagStore.etag = null
          singleSubject.onError(it)
        }
      } else {
        singleSubject.onSuccess(false)
      }
    }.error {
      singleSubject.onError(it)
    }

    return singleSubject
  }

  private fun consolidateEditionsFeed(): Single<Unit> {
    val singleSubject = SingleSubject.create<Unit>()
    backgroundExecutor.execute {
      try {
        val consolidatedIssuesJsonArray = JSONArray()
        val feedIds: List<String> = urlList.map { urlToId(it) }
        // Issues are appended in urlList order. A feed is skipped silently when its file is null
        // or its JSON can't be loaded.
        feedIds.forEach { feedId: String ->
          val issuesOrgJsonFile: File = issuesOrgJsonFileFactory.invoke(feedId) ?: return@forEach
          val issuesJsonObject: JSONObject = Helpers.loadJsonObject(issuesOrgJsonFile) ?: return@forEach
          // getJSONArray throws when "issues" is missing, and the catch below turns that into an
          // error.
          val issuesJsonArray: JSONArray = issuesJsonObject.getJSONArray("issues")
          (0 until issuesJsonArray.length()).forEach { consolidatedIssuesJsonArray.put(issuesJsonArray.get(it)) }
        }

        val consolidatedFeedJson: JSONObject = JSONObject()
        consolidatedFeedJson.put("issues", consolidatedIssuesJsonArray)

        issuesJsonFileFactory.invoke()?.let { issuesJsonFile: File ->
          if (Helpers.saveStringToDisk(issuesJsonFile, consolidatedFeedJson.toString())) {
            singleSubject.onSuccess(Unit)
          } else {
            singleSubject.onError(Exception("Unable to save merged issues to json file"))
          }
        } ?: singleSubject.onError(Exception("Unable to access issues json file"))

      } catch (e: Exception) {
        // Any exception raised on the executor thread is passed to the subject, so it reaches the
        // caller.
        singleSubject.onError(e)
      }
    }
    return singleSubject
  }
}
