package cas

import ads.AdType
import ads.InitListener
import ads.MediationManager
import ads.Settings
import android.content.Context
import com.velvovik.internal.impl.AdManagerBuilder
import com.velvovik.internal.impl.SettingsImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import flow.ConsentFlow

/**
 * The library's entry: its settings, the default manager and the builder of managers.
 */
object DebugSettings {

    @JvmStatic
    val settings: Settings = SettingsImpl()

    /**
     * The first manager built in this process, used by banner views that are given none.
     */
    @JvmStatic
    var defaultManager: MediationManager? = null

    @JvmStatic
    fun getVersion(): String = "1.0.0"

    @JvmStatic
    fun buildManager(): Builder = AdManagerBuilder()

    interface Builder {
        fun withCasId(casId: String): Builder
        fun withAdTypes(vararg types: AdType): Builder
        fun withDemoMode(enable: Boolean): Builder
        fun withInitTimeout(seconds: Int): Builder
        fun withListener(listener: InitListener): Builder
        fun withCustomSetting(key: String, value: String): Builder
        fun withUserId(userID: String): Builder
        fun withAppInfo(name: String, version: String): Builder
        fun withFlow(flow: ConsentFlow): Builder
        fun build(contextService: ContextService): MediationManager

        fun build(context: Context): MediationManager = build(Services.createContextService(context))
    }
}
