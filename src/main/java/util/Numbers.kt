/*
 * Rounds a Double to the nearest Long, ties upward; NaN throws.
 */
package util

import kotlin.math.roundToLong

object Numbers {
    @JvmStatic
    fun roundToLong(value: Double): Long = value.roundToLong()
}
