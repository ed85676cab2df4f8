package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/**
 * Keeps one puzzle's filled-in characters in the file at [path], as a JSON object from box id to
 * character. File work runs on [fsExecutor]; callbacks come on [uiExecutor].
 */
class PuzzleStore(path: String, private val fsExecutor: Executor, private val uiExecutor: Executor) {
    private val file = File(path)

    /**
     * Calls [callback] with [viewModel] and the stored characters filled in; nothing is called
     * when no state is stored or it can't be read.
     */
    fun loadState(viewModel: PuzzleViewModel, callback: (PuzzleViewModel) -> Unit) {
        fsExecutor.execute {
            val json = Helpers.loadJsonObject(file) ?: return@execute
            var loaded = viewModel
            for (boxId in json.keys()) {
                loaded = loaded.modelWithCharChange(boxId, json.optString(boxId))
            }
            uiExecutor.execute { callback(loaded) }
        }
    }

    fun exists(callback: (Boolean) -> Unit) {
        fsExecutor.execute {
            val exists = file.exists()
            uiExecutor.execute { callback(exists) }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        val json = JSONObject()
        for (box in viewModel.boxViewModels.values) {
            if (box.char.isNotEmpty()) json.put(box.id, box.char)
        }
        fsExecutor.execute { Helpers.saveStringToDisk(file, json.toString()) }
    }
}
