package com.velvovik.sdk

import android.app.Application
import android.os.Build

object ProcessUtils {

    /**
     * The main process is the one named like the package.
     */
    fun isMainProcess(application: Application): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        return Application.getProcessName() == application.packageName
    }
}
