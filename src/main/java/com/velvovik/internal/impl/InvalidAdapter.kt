/*
 * Represents a network adapter that cannot be used. It reports "Invalid" for its version and
 * verify results and an empty required version, ignores settings, and throws on initMain.
 */
package com.velvovik.internal.impl

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter
import errors.UnsupportedFormatException

class InvalidAdapter(net: String, errorMessage: String?) : NetworkAdapter(net) {

    override fun initMain() {
        throw UnsupportedFormatException("Invalid")
    }

    override fun prepareSettings(info: MediationInfo) {
    }

    override fun getAdapterVersion(): String {
        return "Invalid"
    }

    override fun getRequiredVersion(): String {
        return ""
    }

    override fun getVerifyError(): String {
        return "Invalid"
    }

    override fun getVersionAndVerify(): String {
        return "Invalid"
    }

    init {
        // Sets state 52 and the given message on the inherited fields when the adapter is
        // constructed.
        state = 52
        this.errorMessage = errorMessage
    }
}
