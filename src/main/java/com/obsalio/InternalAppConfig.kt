/*
 * Holds three immutable flags for screen flow, input actions and value collection.
 */
package com.obsalio

data class InternalAppConfig(

    val isScreenFlowEnabled: Boolean,

    val isInputActionEnabled: Boolean,

    val shouldCollectValues: Boolean
)
