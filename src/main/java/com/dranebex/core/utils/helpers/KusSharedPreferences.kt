package com.dranebex.core.utils.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * Renaming the file or any key leaves values stored under the old names unread.
 */
private const val PREFERENCES_NAME = "com.dranebex.core.preferences"
private const val KEY_TRACKING_TOKEN = "tracking_token"
private const val KEY_CURRENT_DEVICE_TOKEN = "current_device_token"
private const val KEY_NEW_DEVICE_TOKEN = "new_device_token"

/**
 * Every write uses apply(): later reads in this process see it at once, and it reaches disk
 * asynchronously.
 */
internal class KusSharedPreferences(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, as putString does with null; the getter then returns null.
     */
    var trackingToken: String?
        get() = preferences.getString(KEY_TRACKING_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_TRACKING_TOKEN, value).apply()

    /**
     * The device token registered for push on the current customer's channel.
     */
    var currentDeviceToken: String?
        get() = preferences.getString(KEY_CURRENT_DEVICE_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_CURRENT_DEVICE_TOKEN, value).apply()

    /**
     * The device token last handed over by the app, to be registered when realtime subscribes.
     */
    var newDeviceToken: String?
        get() = preferences.getString(KEY_NEW_DEVICE_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_NEW_DEVICE_TOKEN, value).apply()

    /**
     * Forgets the tracking token; the device tokens stay, as the device keeps them across customers.
     */
    fun reset() {
        preferences.edit().remove(KEY_TRACKING_TOKEN).apply()
    }
}
