package ads

import com.velvovik.internal.AdErrors

/**
 * An error code with the message the callbacks get for it.
 */
class AdError(val code: Int) {

    val message: String
        get() = AdErrors.errorMessage(code)

    override fun toString(): String = message
}
