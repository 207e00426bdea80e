package com.obsalio

import com.obsalio.callbacks.NMInternalAppConfigListener
import com.obsalio.callbacks.NMUpdateUserProfileListener
import com.obsalio.core.NMSDKModule

/**
 * This is an internal class. Do not use!
 */
object InternalObsalio {

    /**
     * Updates user's profile with the given values.
     */
    fun updateUserProfile(userProfileMap: Map<String, Any?>, listener: NMUpdateUserProfileListener? = null) {

        // Fail immediately if the initialization is needed.
        if (Obsalio.shouldInitialize()) {
            // Returns silently while initialization is pending, so the listener is never called in
            // that case.
            return
        }

        NMSDKModule.obsalioExecutor.updateUserProfileInternal(userProfileMap, listener)
    }

    /**
     * Unlike the tracking calls, this runs without checking whether initialization is needed.
     */
    fun setPlatform(platform: Platform) {
        NMSDKModule.stateManager.setPlatform(platform)
    }

    /**
     * Use to get notified when app config is fetched.
     */
    fun setAppConfigCallback(listener: NMInternalAppConfigListener?) {
        NMSDKModule.stateManager.setAppConfigListener(listener)
    }

    /**
     * Use to get app config instantly.
     *
     * Use [InternalAppConfig] to get app config info.
     */
    fun getAppConfig(): InternalAppConfig {
        // Reads the state manager's config at call time and returns only three of its fields.
        val appConfig = NMSDKModule.stateManager.appConfig
        return InternalAppConfig(
            appConfig.isScreenFlowEnabled,
            appConfig.isInputFlowEnabled,
            appConfig.shouldCollectValues
        )
    }

    fun trackView(viewIdentifier: String) {

        // Fail immediately if the initialization is needed.
        if (Obsalio.shouldInitialize()) {
            return
        }

        NMSDKModule.obsalioExecutor.trackInternalView(viewIdentifier)
    }

    /**
     * A null actionType is passed through unchanged.
     */
    fun trackAction(viewIdentifier: String, actionType: Int?) {

        // Fail immediately if the initialization is needed.
        if (Obsalio.shouldInitialize()) {
            return
        }

        NMSDKModule.obsalioExecutor.trackInternalAction(viewIdentifier, actionType)
    }
}
