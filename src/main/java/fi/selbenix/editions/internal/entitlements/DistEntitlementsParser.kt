/*
 * Turns an entitlements JSON object into an IssueAccessEntitlements value. A true "everything"
 * flag gives full access and ignores the other keys. Otherwise the "guids" and "products" arrays
 * are parsed separately and combined through IssueAccessEntitlements.access. Bad elements are
 * logged and skipped one by one. A product with a bad date range is dropped as a whole, so one bad
 * range removes all access that the product grants.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object DistEntitlementsParser {
    /**
     * Returns null only when the input object itself is null. Any non-null object yields
     * entitlements, even with no recognised keys, because missing arrays become null lists and are
     * still passed to access().
     */
    fun parseEntitlements(entitlementsJson: JSONObject?): IssueAccessEntitlements? {
        if (entitlementsJson == null) {
            Log.warn { "No entitlements" }
            return null
        }

        val entitlements: IssueAccessEntitlements
        if (entitlementsJson.optBoolean("everything")) {
            // With "everything" true, any further key is ignored after this warning. For example,
            // {"everything":true,"guids":[...]} has length 2, which logs a warning and still
            // grants full access.
            if (entitlementsJson.length() > 1) {
                Log.warn { "Unexpected amount of entitlements values when 'everything: true': $entitlementsJson" }
            }
            entitlements = IssueAccessEntitlements.accessToEverything()
        } else {
            // optJSONArray returns null for a missing key or a non-array value, so parseGuids and
            // parseProducts return null in that case but an empty list for an empty array.
            val guidsArray = entitlementsJson.optJSONArray("guids")
            val guids = parseGuids(guidsArray)

            val productsArray = entitlementsJson.optJSONArray("products")
            val productAccessEntitlements = parseProducts(productsArray)
            entitlements =
                IssueAccessEntitlements.access(guids, productAccessEntitlements)
        }
        return entitlements
    }

    /**
     * Returns null for a missing array and otherwise one string per index. The loop starts at
     * index 0 and stops after index length - 1, and an empty array returns an empty list.
     */
    private fun parseGuids(guidsJson: JSONArray?): List<String>? {
        if (guidsJson == null) {
            return null
        }

        val guids = mutableListOf<String>()
        val length = guidsJson.length()
        if (length > 0) {
            var i = 0
            run {
                while (true) {
                    val guid: String? = guidsJson.optString(i)
                    if (guid == null) {
                        Log.warn { "Invalid guid at index $i" }
                    } else {
                        guids.add(guid)
                    }
                    val next = i + 1
                    if (next >= length) break
                    i = next
                }
            }
        }
        return guids
    }

    /**
     * Builds one IssueProductAccessEntitlement per valid product object. Non-object elements are
     * skipped with a warning. A product is kept only if every one of its ranges parses; the first
     * bad range breaks out of the range loop and the whole product is dropped.
     */
    private fun parseProducts(productsJson: JSONArray?): List<IssueProductAccessEntitlement>? {
        if (productsJson == null) {
            return null
        }

        val productAccessEntitlements = mutableListOf<IssueProductAccessEntitlement>()
        val length = productsJson.length()
        if (length > 0) {
            var i = 0
            run {
                while (true) {
                    val productDict = productsJson.optJSONObject(i)
                    if (productDict == null) {
                        Log.warn { "Invalid product json at index $i" }
                    } else {
                        val productTag = productDict.optString("product_tag")
                        var validPeriods = true

                        val rangesArray = productDict.optJSONArray("ranges")
                        // Stays null when "ranges" is missing or empty, so such a product is
                        // stored with null date ranges rather than an empty list.
                        var dateRanges: MutableList<List<Date>>? = null
                        if (rangesArray != null && rangesArray.length() > 0) {
                            val rangeLength = rangesArray.length()
                            if (rangeLength > 0) {
                                var i2 = 0
                                run {
                                    while (true) {
                                        val rangeJson = rangesArray.optJSONObject(i2)
                                        if (rangeJson == null) {
                                            Log.warn { "Invalid range json at index $i2" }
                                            // The range loop stops at the first invalid range. For
                                            // ranges [{from,to}, null], the first range is
                                            // collected, the second sets validPeriods false, and
                                            // the product is dropped.
                                            validPeriods = false
                                            break
                                        }

                                        val fromString = rangeJson.optString("from")
                                        val toString = rangeJson.optString("to")
                                        if (fromString.isBlank() || toString.isBlank()) {
                                            Log.warn { "Missing from and/or to fields: $rangeJson" }
                                            validPeriods = false
                                            break
                                        }

                                        val fromDate = DateFormatProvider.parseWithoutTimeZone(fromString)
                                        val toDate = DateFormatProvider.parseWithoutTimeZone(toString)
                                        if (fromDate == null || toDate == null) {
                                            validPeriods = false
                                            Log.warn { "Could not parse dates: $rangeJson" }
                                            break
                                        }

                                        // Each range is stored as a two-element list in [from, to]
                                        // order.
                                        val range = listOf(fromDate, toDate)
                                        if (dateRanges == null) dateRanges = mutableListOf()
                                        dateRanges.add(range)

                                        val i2next = i2 + 1
                                        if (i2next >= rangeLength) break
                                        i2 = i2next
                                    }
                                }
                            }
                        }
                        // A product is added only when every range parsed, including the case
                        // where it had no ranges at all.
                        if (validPeriods) {
                            val entitlement = IssueProductAccessEntitlement(productTag, dateRanges)
                            productAccessEntitlements.add(entitlement)
                        } else {
                            Log.warn { "Invalid dict range: $productDict" }
                        }
                    }
                    val next = i + 1
                    if (next >= length) break
                    i = next
                }
            }
        }
        return productAccessEntitlements
    }
}
