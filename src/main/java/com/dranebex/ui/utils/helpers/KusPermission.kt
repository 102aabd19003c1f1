package com.dranebex.ui.utils.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal object KusPermission {

    /**
     * The runtime check for whether the camera permission is granted now.
     */
    fun isCameraPermissionAvailable(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * The camera is offered only when the app lists the camera permission in its manifest.
     */
    fun isCameraPermissionDeclared(context: Context): Boolean =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.CAMERA) == true
}
