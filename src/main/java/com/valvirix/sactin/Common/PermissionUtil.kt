package com.valvirix.sactin.Common

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * Checks run-time permissions; it does not ask for them.
 */
object PermissionUtil {

    fun hasPermission(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
