/*
 * Wraps a PageAd as an agent priced at 0.0 whose load succeeds at once. In a banner it builds a
 * text view of the headline and description; in fullscreen it shows an AlertDialog. A click in
 * either opens the destination URL, and shown, clicked and closed events go through the agent's
 * on* calls.
 */
package com.velvovik.internal.lastpagead

import ads.PageAd
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.velvovik.internal.mediation.WaterfallHost
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.MediationInfo

/**
 * Shows the manager's own [PageAd] when no network fills: a view in a banner, a dialog in
 * fullscreen. It is always ready.
 */
internal class LastPageAd(private val content: PageAd, host: WaterfallHost) : BannerAd() {

    init {
        initManager(host, 0.0, MediationInfo("LastPage", content.headline, 0))
    }

    /**
     * Lazy, so the view is built on first access; this needs an attached application context,
     * since getContext throws without one.
     */
    override val view: View by lazy {
        TextView(Services.contextService.getContext()).also {
            it.text = content.headline + "\n" + content.description
            it.setOnClickListener { v -> open(v.context) }
        }
    }

    override fun isAdCached() = true

    override fun requestAd() = onRequestSuccess()

    override fun showAd(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(content.headline)
            .setMessage(content.description)
            .setPositiveButton("Open") { _, _ -> open(activity) }
            .setOnDismissListener { onAdClosed() }
            .show()
        // Shown is reported as soon as the dialog opens; isAdCached stays true, so the ad can be
        // shown again.
        onAdShown()
    }

    private fun open(context: android.content.Context) {
        // The click is reported before the launch, so it counts even when the URL cannot be
        // opened.
        onAdClicked()
        try {
            // NEW_TASK is needed because the banner view's context is the application, not an
            // activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {
            // A missing handler or a bad URL is only logged as a warning.
            warning("Open destination: $e")
        }
    }
}
