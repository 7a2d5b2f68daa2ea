/*
 * Hosts a single banner ad in a ViewGroup that places its first child according to gravity and
 * loads ads in step with its own visibility. requestLoad and requestNextAd set loading and post a
 * ManagerTask to the manager. loadFromAgent wraps a delivered agent in BannerAdContent and posts a
 * BannerViewTask. showContent and onAdReady then make that content current, clear the loading
 * flags, notify adListener and call updateLoadState. Visibility changes run updateLoadState, which
 * resumes refresh, asks for an ad, or detaches the container while hidden. Size, manager and
 * autoload settings decide when the current ad is dropped and the next one requested.
 */
package com.velvovik.internal.impl

import ads.AdError
import ads.AdSize
import ads.AdType
import ads.AdViewListener
import ads.MediationManager
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cas.CASBannerView
import cas.DebugSettings
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.content.BannerAdContent
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.MainThreadExecutor
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

abstract class BannerView : ViewGroup {
    constructor(
        context: Context,
        manager: MediationManager?
    ) : this(context, null, 0) {
        // Only an AdsManagerImpl is kept. Any other MediationManager, or null, leaves manager
        // null, so getManager later falls back to the default manager.
        this.manager = manager as? AdsManagerImpl
    }

    constructor(
        context: Context,
        set: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, set, defStyleAttr) {
        if (set != null) {
            val a = context.obtainStyledAttributes(
                set, R.styleable.CASBannerView, defStyleAttr, 0
            )
            val sizeIndex = a.getInt(R.styleable.CASBannerView_bannerSize, 0)
            a.recycle()
            // Index 0 leaves size null, so getSize reports BANNER. Indexes 1 to 5 pick a size,
            // with 3 giving BANNER in edit mode. Any other index sets null.
            if (sizeIndex != 0) size = when (sizeIndex) {
                1 -> AdSize.getAdaptiveBannerInScreen(context)
                2 -> AdSize.BANNER
                3 -> if (isInEditMode) AdSize.BANNER else AdSize.getSmartBanner(context)
                4 -> AdSize.BOOKEND
                5 -> AdSize.SMART
                else -> null
            }
        }

        if (isInEditMode) {
            // For editor preview
            val textView = TextView(context)
            textView.setBackgroundColor(Color.rgb(0, 196, 147))
            textView.setTextColor(Color.BLACK)
            textView.text = "CAS Banner View"
            textView.gravity = Gravity.CENTER
            val previewSize = size ?: AdSize.BANNER
            // Adaptive sizes are previewed across the full screen width, and fixed sizes use their
            // own pixel width.
            val width = if (previewSize.isAdaptive()) {
                context.resources.displayMetrics.widthPixels
            } else {
                previewSize.widthPixels(context)
            }
            addView(textView, width, previewSize.heightPixels(context))
        }
    }

    @Volatile
    private var refreshInterval: Int = -1
    private var size: AdSize? = null
    private var loading = false
    /**
     * Set when an agent is handed over in loadFromAgent and cleared in onAdReady. Between those
     * two points the view counts as loaded or loading.
     */
    private val loadPending = AtomicBoolean()
    private var currentAd: BannerAdContent? = null
    private var windowVisible = true
    private var autoloadEnabled = DebugSettings.settings.getLoadMode() != 5
    private var gravity = Gravity.CENTER

    internal var manager: AdsManagerImpl? = null

    open var adListener: AdViewListener? = null

    open fun getRefreshInterval(): Int {
        return if (refreshInterval < 0) DebugSettings.settings.getBannerRefreshInterval() else refreshInterval
    }

    open fun setRefreshInterval(seconds: Int) {
        // Values below 5 become 0 and larger ones are kept, so 3 gives 0 and 30 gives 30. Because
        // the result is never negative, the global default stops applying after any call.
        refreshInterval = if (seconds < 5) 0 else seconds
    }

    fun getGravity(): Int {
        return gravity
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
        // Layout is redone because onLayout reads gravity.
        requestLayout()
    }

    open fun getSize(): AdSize {
        return size ?: AdSize.BANNER
    }

    open fun destroy() {
        if (Services.debugMode) {
            BiddingLog.log("BannerView${getSize()}", ": Destroy View", Log.VERBOSE, "CAS.AI")
        }
        // Hides the view, clears loading, passes this view to the current ad's attachContainer and
        // then forgets the ad.
        visibility = GONE
        loading = false
        currentAd?.attachContainer(this)
        currentAd = null
    }

    fun destroyCurrentAd(reason: Int, loadNext: Boolean) {
        val ad = currentAd
        if (ad != null) {
            // currentAd is cleared before the task is posted, so isAdLoadedOrLoading and
            // nextContent already see no ad. The task gets the old ad, an AdError built from
            // reason, and loadNext.
            currentAd = null
            MainThreadExecutor.execute(BannerViewTask(this, ad, AdError(reason), loadNext, null))
        } else if (loadNext) {
            if (Services.debugMode) {
                BiddingLog.log(
                    "BannerView${getSize()}",
                    ": Try load ad after current ad destroyed", Log.VERBOSE, "CAS.AI"
                )
            }
            // There is no ad to destroy, so the next one is requested directly when asked for.
            requestLoad()
        }
    }

    open fun isAdLoadedOrLoading(): Boolean {
        return currentAd != null || loadPending.get()
    }

    open fun isAutoloadEnabled(): Boolean {
        return autoloadEnabled
    }

    open fun setAutoloadEnabled(value: Boolean) {
        autoloadEnabled = value
    }

    fun onAdLoadFailed(error: AdError) {
        loading = false
        // A failure is reported only when no ad is being shown, so a shown ad stays in place.
        if (currentAd == null) {
            MainThreadExecutor.execute(BannerViewTask(this, null, error, false, null))
        }
    }

    open fun getManager(): MediationManager? {
        if (manager == null) {
            // The default manager is cached here, so later changes to the default do not reach
            // this view.
            manager = DebugSettings.defaultManager as? AdsManagerImpl
        }
        return manager
    }

    open fun setManager(manager: MediationManager?) {
        if (this.manager == manager) return
        // Once a manager is set and an ad is loaded or loading, the change is refused: an Error is
        // logged, not thrown, and the old manager stays.
        if (this.manager != null && isAdLoadedOrLoading()) {
            val error = Error("Changing the Mediation Manager after the ad has been loaded is not allowed")
            Log.e("CAS.AI", "BannerView: ${error::class.java.name}", error)
            return // Ad already loaded or loading.
        }

        this.manager = manager as? AdsManagerImpl
        // A new manager starts a load right away when nothing is loaded and autoload is on.
        if (this.manager != null && !isAdLoadedOrLoading() && isAutoloadEnabled()) {
            if (Services.debugMode) {
                BiddingLog.log(
                    "BannerView${getSize()}",
                    ": Try load ad after Mediation manager changed", Log.VERBOSE, "CAS.AI"
                )
            }
            requestLoad()
        }
    }

    open fun setSize(value: AdSize) {
        // getSize falls back to BANNER, so setting BANNER on a view with no size counts as
        // unchanged and takes the second branch.
        val oldSize = getSize()
        size = value
        when {
            oldSize != value -> {
                val willAutoload = isAutoloadEnabled()
                // The old ad is destroyed with reason 1001, and the next ad loads only if autoload
                // is on.
                destroyCurrentAd(1001, willAutoload)
            }

            !isAdLoadedOrLoading() && isAutoloadEnabled() -> {
                if (Services.debugMode) {
                    BiddingLog.log(
                        "BannerView${getSize()}",
                        ": Try load ad after Size changed", Log.VERBOSE, "CAS.AI"
                    )
                }
                requestLoad()
            }
        }
    }

    /**
     * True while a request is in flight, from requestNextAd until onAdReady or onAdLoadFailed.
     */
    internal val inLoadedState: Boolean get() = loading

    private fun requestLoad() {
        // This guard stops a second ManagerTask from being posted while one is pending.
        if (loading) {
            if (Services.debugMode) {
                BiddingLog.log("BannerView${getSize()}", ": Already loading", Log.VERBOSE, "CAS.AI")
            }
        } else {
            requestNextAd()
        }
    }

    @Throws(Exception::class)
    internal fun loadFromAgent(agent: InterstitialAd, controller: AdController) {
        val bannerAgent = agent as? BannerAd ?: throw Exception("Loaded Agent is not Banner")
        if (bannerAgent.view == null) throw Exception("Ad View is Null")
        // getAndSet always marks a load as pending. Content is built when nothing was pending
        // before, or when the agent is not a LastPageAd, so a LastPageAd that arrives while
        // another load is pending is dropped.
        if (!loadPending.getAndSet(true) || agent !is LastPageAd) {
            BannerAdContent(bannerAgent, controller).let {
                // The content keeps a weak link back to this view, so it does not keep the view
                // alive.
                it.containerRef.ref = WeakReference(this)
                MainThreadExecutor.execute(BannerViewTask(this, null, null, false, it))
            }
        }
    }

    fun requestNextAd(): Int {
        // Returns 1002 without touching loading when there is no AdsManagerImpl. Otherwise it
        // returns -1 once the request has been posted, and the request carries the current ad.
        val manager = getManager() as? AdsManagerImpl ?: return 1002
        loading = true
        if (Services.debugMode) {
            BiddingLog.log("BannerView${getSize()}", ": Load next ad", Log.VERBOSE, "CAS.AI")
        }
        MainThreadExecutor.post(
            ManagerTask(manager, 11.toByte(), this, currentAd)
        )
        return -1
    }

    internal fun nextContent(): BaseAdContent? = currentAd

    internal fun showContent(content: BaseAdContent) {
        // Content that is not BannerAdContent is ignored.
        if (content is BannerAdContent) onAdReady(this, content)
    }

    /**
     * The former ad is destroyed: the next one is loaded.
     */
    internal fun destroyAd() {
        requestLoad()
    }

    private fun updateLoadState() {
        val ad = currentAd
        // isShown needs this view and all of its ancestors to be VISIBLE. Together with
        // windowVisible, it decides between serving the ad and detaching it.
        if (windowVisible && isShown) {
            val manager = getManager()
            // When banners are disabled for the manager, the request skips the loading guard in
            // requestLoad, and no refresh or load follows.
            if (manager != null && !manager.isEnabled(AdType.Banner)) {
                if (isAutoloadEnabled()) {
                    // Banner ad type is disabled for the manager
                    requestNextAd()
                }
                return
            }
            if (ad != null) {
                ad.resumeRefresh(this)
            } else if (isAutoloadEnabled()) {
                if (Services.debugMode) {
                    BiddingLog.log(
                        "BannerView${getSize()}",
                        ": Try load ad after container view presented but Ad not ready", Log.VERBOSE, "CAS.AI"
                    )
                }
                requestLoad()
            }
        } else {
            // The Container is not visible to user
            ad?.detachContainer(this)
        }
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateLoadState()
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only VISIBLE counts as visible; INVISIBLE and GONE both mark the window as hidden.
        windowVisible = visibility == VISIBLE
        updateLoadState()
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the first child is measured. Any other children are neither measured nor laid out.
        val child = getChildAt(0)
        var childWidth = 0
        var childHeight = 0
        if (child != null && child.visibility != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            childWidth = child.measuredWidth
            childHeight = child.measuredHeight
        }
        // The result is at least the suggested minimum, then fitted to the parent's measure specs.
        childWidth = max(childWidth, getSuggestedMinimumWidth())
        childHeight = max(childHeight, getSuggestedMinimumHeight())
        setMeasuredDimension(
            resolveSize(childWidth, widthMeasureSpec),
            resolveSize(childHeight, heightMeasureSpec)
        )
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0)
        if (child == null || child.visibility == GONE) return

        // Get the width and height of the child
        val width = child.measuredWidth
        val height = child.measuredHeight

        // Calculate the left position based on gravity
        var left = getPaddingLeft()
        // Width 400, padding 10 on each side and a child 300 wide give left = 10 + (400 - 10 - 10
        // - 300) / 2 = 50. RIGHT places the child flush to the right padding.
        val hGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        when (hGravity) {
            Gravity.CENTER_HORIZONTAL -> {
                left += (max(0, r - l - left - getPaddingRight() - width)) / 2
            }

            Gravity.RIGHT -> {
                left = r - l - getPaddingRight() - width
            }
        }

        // Calculate the top position based on gravity
        var top = getPaddingTop()
        val vGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
        when (vGravity) {
            Gravity.CENTER_VERTICAL -> {
                // Adds half the free height to the top padding. For example, height 100 with a
                // child 50 high and no padding gives top = 25.
                top += (max(0, b - t - height)) / 2
            }

            Gravity.BOTTOM -> {
                top = b - t - getPaddingBottom() - height
            }
        }

        // Layout the child at the calculated position
        child.layout(left, top, left + width, top + height)
    }

    override fun setAlpha(value: Float) {
        // Alpha changes are ignored: super is not called, and only a warning is logged.
        Log.w("CAS.AI", "The Banner Ad View does not support changing alpha")
    }

    companion object {
        internal fun onAdReady(view: BannerView, ad: BannerAdContent) {
            // The pending handover from loadFromAgent has now arrived.
            view.loadPending.set(false)
            val current = view.currentAd
            if (current != null && current != ad) {
                // The same agent has produced a new ad object, so the old one is cancelled and its
                // link to this view is cleared.
                if (current.agent == ad.agent) {
                    // New Ad Object with same Network Agent.
                    // In this case, we have to cancel the previous ad object and clear its container link.
                    current.cancel()
                    current.containerRef.ref = null
                } else {
                    // A different agent's earlier ad gets this view passed to attachContainer
                    // before it is replaced.
                    current.attachContainer(view)
                }
            }
            view.currentAd = ad
            view.loading = false
            // Clears the bit with value 2 in flags and keeps the other bits.
            ad.flags = ad.flags and 2.inv()

            try {
                // Errors from the listener, including a failed cast to CASBannerView, are reported
                // and swallowed, so updateLoadState still runs.
                view.adListener?.onAdViewLoaded(view as CASBannerView)
            } catch (e: Throwable) {
                ErrorReporter.report(e, "BannerView On Banner ready: ", "CAS.AI", e)
            }

            view.updateLoadState()
        }

        internal fun getCurrentAd(view: BannerView) = view.currentAd
    }
}
