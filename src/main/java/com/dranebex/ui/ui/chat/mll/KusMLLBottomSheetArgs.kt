/*
 * Holds the single required navigation argument for the MLL bottom sheet, a KusMLLChild stored
 * under the key "mll_child". toBundle writes it, and fromBundle reads it back and checks it. Both
 * choose Parcelable or Serializable by testing the declared class KusMLLChild itself, not the
 * runtime instance.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.dranebex.core.models.chat.KusMLLChild
import java.io.Serializable

data class KusMLLBottomSheetArgs(
    val mllChild: KusMLLChild
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // If KusMLLChild is both Parcelable and Serializable, this branch wins and the value is
        // stored as Parcelable.
        if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
            result.putParcelable("mll_child", this.mllChild as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
            result.putSerializable("mll_child", this.mllChild as Serializable)
        } else {
            throw UnsupportedOperationException(KusMLLChild::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusMLLBottomSheetArgs {
            // Setting the class loader lets the Bundle unmarshal the app's own KusMLLChild class.
            bundle.classLoader = KusMLLBottomSheetArgs::class.java.classLoader
            val __mllChild : KusMLLChild?
            if (bundle.containsKey("mll_child")) {
                if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java) ||
                        Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
                    // Either stored form is read under the same key and cast straight to
                    // KusMLLChild.
                    __mllChild = bundle.get("mll_child") as KusMLLChild?
                } else {
                    throw UnsupportedOperationException(KusMLLChild::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A missing key and a null value both throw IllegalArgumentException, so a
                // constructed instance never holds null.
                if (__mllChild == null) {
                    throw IllegalArgumentException("Argument \"mll_child\" is marked as " +
                            "non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"mll_child\" is missing " +
                        "and does not have an android:defaultValue")
            }
            return KusMLLBottomSheetArgs(__mllChild)
        }
    }
}
