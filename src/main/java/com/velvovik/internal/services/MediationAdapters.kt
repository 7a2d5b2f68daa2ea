package com.velvovik.internal.services

import com.velvovik.internal.ServerConfig
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter
import java.util.ServiceLoader

/**
 * The network adapters in the app, found through [ServiceLoader] and kept by network name.
 */
internal object MediationAdapters {

    var lockedNetworks: MutableList<String>? = null

    val adapterMap: Map<String, NetworkAdapter?> by lazy {
        ServiceLoader.load(NetworkAdapter::class.java, NetworkAdapter::class.java.classLoader)
            .associateBy { it.net }
    }

    fun findAdapter(network: String): NetworkAdapter? = adapterMap[network]

    fun setMuted(value: Boolean) {
        for (adapter in adapterMap.values) adapter?.onMuteAdSoundsChanged(value)
    }

    fun prepareUnit(info: MediationInfo) {
        findAdapter(info.networkName())?.prepareSettings(info)
    }

    /**
     * Gives the adapter its app id from the unit's initialization data and its unit settings.
     */
    fun setupAdapter(info: MediationInfo, config: ServerConfig, adapter: NetworkAdapter) {
        if (adapter.appID.isEmpty()) {
            adapter.appID = info.pendingData?.optString("appId").orEmpty()
        }
        adapter.prepareSettings(info)
    }
}
