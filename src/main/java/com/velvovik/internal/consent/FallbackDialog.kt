package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

/**
 * The consent dialog, laid out as a sheet at the bottom of the screen, without a title.
 */
internal class FallbackDialog(context: Context) : Dialog(context) {

    var dismissWithAnimation = false
    var behavior: Behavior? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun ensureBehavior() {
        behavior = Behavior()
    }

    inner class Behavior {
        var hideable = true
            set(value) {
                field = value
                setCanceledOnTouchOutside(value)
            }

        /** 3 expands the sheet across the bottom of the screen. */
        fun setState(state: Int) {
            if (state == 3) {
                window?.setGravity(Gravity.BOTTOM)
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
