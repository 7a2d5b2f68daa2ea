package flow

import android.app.Activity
import com.velvovik.internal.services.Services

/**
 * The consent flow an app starts, or that runs automatically after the configuration when
 * [autoPresent] is set. [tag] is the privacy policy URL, [maxRetries] the debug geography (0
 * disabled, 1 EEA, 2 not EEA) and [visible] forces the form for testing.
 */
class ConsentFlow @JvmOverloads constructor(var autoPresent: Boolean = true) {

    var activity: Activity? = null
    var dismissListener: DismissListener? = null
    var tag: String? = null
    var maxRetries = 0
    var visible = false

    /** Shows the form, even when consent was obtained before. */
    fun show() = Services.consentManager.startFlow(this, requested = true, isAutomaticPresent = false)

    fun interface DismissListener {
        fun onDismissed(status: Int)
    }

    companion object {
        const val OBTAINED = 3
        const val NOT_REQUIRED = 4
        const val UNAVAILABLE = 5
        const val INTERNAL_ERROR = 10
        const val NO_INTERNET = 11
        const val CONTEXT_INVALID = 12
        const val FLOW_STILL_SHOWING = 13
    }
}
