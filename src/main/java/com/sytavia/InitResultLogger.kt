/*
 * Serves as the Dranebex init callback and logs the result's dataOrNull at debug level under the
 * configureChat tag.
 */
package com.sytavia

import android.util.Log

import com.dranebex.core.models.KusResult

internal object InitResultLogger : (KusResult<Boolean>) -> Unit {
    override fun invoke(result: KusResult<Boolean>) {
        Log.d("configureChat", "Dranebex is initialized ${result.dataOrNull}")
    }
}
