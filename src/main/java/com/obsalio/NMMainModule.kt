/*
 * Holds the application Context in a process-wide singleton; initializeDI sets it once and ignores
 * later calls, and hasContext lets callers check first, since reading it unset throws.
 */
package com.obsalio

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object NMMainModule {

    @JvmStatic
    @Volatile
    lateinit var context : Context

    fun initializeDI(appContext : Context){
        if(this::context.isInitialized) return
        synchronized(this) {
            context = appContext
        }
    }

    fun hasContext() : Boolean {
        return this::context.isInitialized
    }

}
