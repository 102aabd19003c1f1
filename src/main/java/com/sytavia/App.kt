/*
 * Prepares the application process: attachBaseContext installs MultiDex first, then onCreate
 * initializes Dranebex on Lollipop or newer, logging any thrown exception so startup does not
 * fail.
 */
package com.sytavia

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.multidex.MultiDex

import com.dranebex.ui.Dranebex
import com.dranebex.ui.DranebexOptions

import io.flutter.app.FlutterApplication

class App : FlutterApplication() {

    private fun configureChat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val builder = DranebexOptions.Builder()
                        .setLogLevel(Log.WARN)

                // Uses the dranebex.apiKey system property when it is set, otherwise the literal
                // fallback string.
                val key = System.getProperty("dranebex.apiKey") ?: "YOUR_DRANEBEX_API_KEY"
                Dranebex.init(this, key, builder.build(), InitResultLogger)
            } catch (e: Exception) {
                Log.e("configureChat", "Dranebex init failed", e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        configureChat()
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs right after the base context is attached, so secondary dex files load before
        // onCreate.
        MultiDex.install(this)
    }
}
