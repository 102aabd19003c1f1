/*
 * Moves the one required categoryId argument into and out of a Bundle, with toBundle and
 * fromBundle sharing the "categoryId" key so a round trip returns an equal object.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.NavArgs

data class KusKbSubCategoryFragmentArgs(val categoryId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("categoryId", categoryId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusKbSubCategoryFragmentArgs {
            // Sets the class loader before any read.
            bundle.classLoader = KusKbSubCategoryFragmentArgs::class.java.classLoader
            // A missing key and a key stored with a null value are rejected separately, each with
            // IllegalArgumentException.
            if (!bundle.containsKey("categoryId")) {
                throw IllegalArgumentException("Required argument \"categoryId\" is missing and does not have an android:defaultValue")
            }
            return KusKbSubCategoryFragmentArgs(bundle.getString("categoryId") ?: throw IllegalArgumentException("Argument \"categoryId\" is marked as non-null but was passed a null value."))
        }
    }
}
