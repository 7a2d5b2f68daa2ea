// Stand-in for the Google User Messaging Platform SDK, which is not served here: an error
// reported by the consent info update, the form load or the form display.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String) {

    object ErrorCode {
        const val INTERNAL_ERROR = 1
        const val INTERNET_ERROR = 2
        const val INVALID_OPERATION = 3
        const val TIME_OUT = 4
    }

    override fun toString(): String = "FormError(errorCode=$errorCode, message=$message)"
}
