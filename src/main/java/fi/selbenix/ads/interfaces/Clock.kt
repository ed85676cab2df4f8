/*
 * Exposes the current date as a property; NormalClock computes it from the wall clock.
 */
package fi.selbenix.ads.interfaces

import java.util.Date

interface Clock {
    val currentDate: Date
}
