package com.dranebex.core.models

/**
 * Outcome of a library call: the data, the failure, or a load still running.
 */
sealed class KusResult<out T> {
    data class Success<out T>(val data: T) : KusResult<T>()

    data class Error(val exception: Exception) : KusResult<Nothing>()

    object Loading : KusResult<Nothing>()

    /**
     * The JvmName keeps this getter from clashing on the JVM with getDataOrNull().
     */
    @get:JvmName("dataOrNullValue")
    val dataOrNull: T?
        get() = (this as? Success)?.data

    fun getDataOrNull(): T? = dataOrNull
}
