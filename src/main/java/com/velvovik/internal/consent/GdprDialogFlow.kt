/*
 * Runs the consent step by choosing a numeric status and passing it to super.finish, showing a
 * dialog only when that status is 0. start marks the flow loaded and calls present. present works
 * the status out from the consent settings, the forceShow flag, stored preferences and
 * debugGeography, and finishes at once for any nonzero value. Otherwise it builds the dialog,
 * fills it through setupDialog and keeps it in the dialog field. A click on accept or decline, a
 * failure while building, or an outside finish call dismisses the dialog through dismissDialog and
 * then reports a status.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import java.lang.ref.WeakReference

internal class GdprDialogFlow : ConsentPlatform(), View.OnClickListener {

    /**
     * Set only after show() returns without error. dismissDialog resets it to null, so a later
     * dismiss never touches an old dialog.
     */
    private var dialog: Dialog? = null

    // Any outside finish request dismisses the dialog and reports status 12
    override fun finish(status: Int) {
        // The dialog is dismissed before finishing so it never stays on screen after the flow has
        // reported.
        dismissDialog()
        super.finish(12)
    }

    override fun start() {
        // loaded is set before present runs because present may finish the flow at once without
        // ever showing anything.
        loaded = true
        present()
    }

    override fun present() {
        // Dismissing any earlier dialog first means repeated present calls never stack two
        // dialogs.
        dismissDialog()

        val settings = Services.consent
        // Status 0 means show the dialog, and any other value ends the flow below. 5 is kept when
        // flowMode is 1, and forceShow forces 0.
        var statusInSettings = 5
        if (settings.flowMode != 1) {
            if (forceShow) {
                statusInSettings = 0
            } else {
                // A weakly cached SharedPreferences is reused while it is still reachable.
                // Otherwise the defaults are loaded from the application context and cached again.
                val preferences = ConsentUtils.cachedPreferences?.get()
                    ?: PreferenceManager.getDefaultSharedPreferences(
                        Services.contextService.getContext().applicationContext
                    ).also { ConsentUtils.cachedPreferences = WeakReference(it) }
                if (preferences.contains("IABTCF_PurposeConsents")) {
                    // A TCF consent string is already stored
                    statusInSettings = 3
                } else if (debugGeography == 0 && settings.regulation != null) {
                    // Status 4, which skips the dialog, applies only when consent is not required
                    // and the regulation is not ccpa. In every other case the stored settings
                    // status decides, so the dialog appears only if that value is 0.
                    statusInSettings = if (!settings.isConsentRequired() && settings.regulation != "ccpa") {
                        4
                    } else {
                        settings.status
                    }
                } else {
                    Services.consentManager.warning("Debugging geography $debugGeography")
                    // This branch runs for any nonzero debugGeography, or for a null regulation
                    // when debugGeography is 0. Value 1 defers to settings.status, and any other
                    // value gives 4. For example, debugGeography 2 yields 4 and no dialog.
                    statusInSettings = if (debugGeography != 1) 4 else settings.status
                }
            }
        }
        // Any nonzero status finishes here with that value.
        if (statusInSettings != 0) {
            dismissDialog()
            super.finish(statusInSettings)
            return
        }

        try {
            // With no activity available, present returns without a dialog and without calling
            // finish.
            val context = getActivity() ?: return
            val dialog = run {
                val fallback = FallbackDialog(context)
                // The dialog cannot be cancelled, so the accept and decline buttons, handled in
                // onClick, are the only user paths that close it.
                fallback.setCancelable(false)
                fallback.dismissWithAnimation = true
                fallback.setContentView(R.layout.consent_dialog)
                // The behavior may still be null after setContentView. The !! on the next line
                // relies on ensureBehavior having created it.
                if (fallback.behavior == null) {
                    fallback.ensureBehavior()
                }
                val behavior = fallback.behavior!!
                behavior.hideable = false
                behavior.setState(3)
                fallback
            }
            // Content and click listeners are installed before show, so the dialog is complete
            // when it first appears.
            setupDialog(dialog, context)
            dialog.show()
            this.dialog = dialog
        } catch (e: Throwable) {
            // A failure anywhere in building or showing dismisses what exists and finishes with
            // status 10.
            Log.e("", "Create GDPR dialog failed: ${e.javaClass.name}", e)
            dismissDialog()
            super.finish(10)
        }
    }

    fun setupDialog(dialog: Dialog, context: Activity) {
        // Each view is looked up optionally, so a layout without one of these ids just skips that
        // part.
        dialog.findViewById<TextView>(R.id.consent_message)?.let { titleView ->
            val message = StringBuilder()
            // The message is HTML whose link target is the privacy policy URL. A null or empty
            // privacyPolicyUrl falls back to a built-in address.
            message.append(context.packageManager.getApplicationLabel(context.applicationInfo))
            message.append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. Refer to our <a href=\"")
            privacyPolicyUrl.takeIf { !it.isNullOrEmpty() }?.let { message.append(it) }
                ?: message.append("https://adkit.example/privacy-policy-3/")
            message.append("\">Privacy Policy</a> for details.")
            // Android N and later take the flags overload. Older versions only have the deprecated
            // single-argument form.
            titleView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(message.toString(), 32)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(message.toString())
            }
            // Without LinkMovementMethod the policy link would render but not respond to taps.
            titleView.movementMethod = LinkMovementMethod.getInstance()
        }

        dialog.findViewById<Button>(R.id.consent_accept)?.let { button ->
            button.setOnClickListener(this)
            // Clearing the tint list lets the button's own background show without a theme tint.
            button.backgroundTintList = null
        }

        dialog.findViewById<TextView>(R.id.consent_decline)?.let { view ->
            view.setOnClickListener(this)
            // Only under ccpa does the decline label switch to its ccpa text.
            if (Services.consent.regulation == "ccpa") {
                view.text = view.resources.getText(R.string.consent_decline_ccpa)
            }
        }

        dialog.findViewById<LinearLayout>(R.id.consent_list)?.let { listView ->
            listView.addView(
                createItemView(context, "You would like a personalized ad experience",
                    R.drawable.consent_ic_personal)
            )
            listView.addView(
                createItemView(context, "You help to keep our content free for everyone",
                    R.drawable.consent_ic_free)
            )
            // The third item's wording depends on whether the regulation is ccpa.
            if (Services.consent.regulation == "ccpa") {
                listView.addView(
                    createItemView(context, "You authorize the sale or sharing of device information",
                        R.drawable.consent_ic_device)
                )
            } else {
                listView.addView(
                    createItemView(context, "You authorize the store or access to device information",
                        R.drawable.consent_ic_device)
                )
            }
        }
    }

    /**
     * IllegalArgumentException from dismiss is swallowed silently, and other errors are only
     * logged. The field is cleared either way, so calling this twice is harmless.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (ignored: IllegalArgumentException) {
        } catch (e: Throwable) {
            Services.consentManager.warning("Dismiss dialog failed: $e")
        }
        dialog = null
    }

    override fun onClick(view: View?) {
        if (view == null) return
        // Clicks from any other view are ignored and leave the dialog open.
        val result = when (view.id) {
            R.id.consent_accept -> 1
            R.id.consent_decline -> 2
            else -> return
        }

        // Disabling the tapped view stops a second tap from finishing the flow twice before the
        // dialog closes.
        view.isEnabled = false

        dismissDialog()
        super.finish(result)
    }

    companion object {

        @JvmStatic
        fun createItemView(context: Activity, message: String, icon: Int): TextView {
            val view = TextView(context)
            view.text = message
            view.setTextColor(-16777216)
            // Converts 5 dp to whole pixels, rounding to nearest. At density 2.0 this is 5*2+0.5 =
            // 10.5, which gives 10, and at density 1.5 it gives 8.
            view.compoundDrawablePadding = (5f * context.resources.displayMetrics.density + 0.5f).toInt()
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            return view
        }
    }
}
