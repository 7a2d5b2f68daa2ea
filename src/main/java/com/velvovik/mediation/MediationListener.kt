/*
 * A callback handed a NetworkAdapter through onMediationInitialized.
 */
package com.velvovik.mediation

interface MediationListener {
    fun onMediationInitialized(wrapper: NetworkAdapter)
}
