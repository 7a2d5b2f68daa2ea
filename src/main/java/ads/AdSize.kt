package ads

import android.content.Context
import kotlin.math.min

/**
 * Banner size in dp. Mode 0 is a fixed size, 1 adaptive to a width, 2 smart (fits the screen).
 */
data class AdSize(val width: Int, val height: Int, val mode: Int = 0) {

    fun isAdaptive(): Boolean = mode == 1

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    override fun toString(): String = "(${width}x$height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val BOOKEND = AdSize(300, 250)

        @JvmField
        val SMART = AdSize(728, 90)

        /**
         * Full screen width; the height grows with the width between 50 and 90 dp.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            val width = (metrics.widthPixels / metrics.density).toInt()
            return AdSize(width, min(90, maxOf(50, width / 8)), 1)
        }

        /**
         * Leaderboard on screens of 728 dp and wider, banner otherwise.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            val base = if (metrics.widthPixels / metrics.density >= 728) SMART else BANNER
            return AdSize(base.width, base.height, 2)
        }

        private fun toPixels(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
