package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.loading.DataProcessor
import java.io.InputStream

/**
 * Passes issue data through unchanged, for data that is not encrypted.
 */
object NoOpDataProcessor : DataProcessor {
    override fun process(input: InputStream): InputStream = input
}
