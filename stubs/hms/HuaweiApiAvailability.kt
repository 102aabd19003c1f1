// Stand-in for Huawei Mobile Services' availability check (com.huawei.hms.api): services are available
// when the HMS Core package is installed, as the PackageManager tells.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}

class HuaweiApiAvailability private constructor() {

    /**
     * Gives only SUCCESS or SERVICE_MISSING; HMS also checks the version.
     */
    fun isHuaweiMobileServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo(SERVICES_PACKAGE, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        const val SERVICES_PACKAGE = "com.huawei.hwid"

        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
