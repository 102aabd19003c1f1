package com.dranebex.core

/**
 * The settings the core reads. The UI's options type implements it and is handed to DranebexCore.init.
 */
interface DranebexCoreOptions {
    /**
     * init keeps this object itself, not a copy of its values.
     */
    val knowledgeBaseId: String?
    val brandId: String?
    val businessScheduleId: String?

    /**
     * An android.util.Log priority.
     */
    val logLevel: Int
}
