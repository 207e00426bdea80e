/*
 * Lets a web view loader drive its host's spinner, its failsafe close button and its exit after a
 * load failure.
 */
package com.obsalio

internal interface WebViewLoadingHost {

    fun showLoadingIndicator()

    fun hideLoadingIndicator()

    fun scheduleCloseButtonFailsafe()

    fun cancelCloseButtonFailsafe()

    fun dismissFailsafeCloseButton()

    fun finishDueToLoadFailure()
}
