/*
 * A fun interface, so a lambda serves; the config argument is never null.
 */
package com.obsalio.callbacks

import com.obsalio.InternalAppConfig

/**
 * Told the app config's values each time the SDK receives a new app config.
 */
fun interface NMInternalAppConfigListener {
    fun onAppConfigChanged(config: InternalAppConfig)
}
