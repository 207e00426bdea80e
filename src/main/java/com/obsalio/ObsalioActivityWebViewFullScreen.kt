/*
 * Reuses the popup activity's page handling and changes only three things: the layout it inflates,
 * the close button flag and the window setup, which it leaves empty.
 */
package com.obsalio

/**
 * Shows a web view action whose "fsc" flag is set as a page that fills the screen: the popup's
 * page handling, on an opaque window that takes taps at once.
 */
class ObsalioActivityWebViewFullScreen : ObsalioWebViewPopupActivity() {

    override val closeButtonPersistsAfterLoad = false

    override fun getLayoutResId() = R.layout.obsalio_layout_activity_web_view_full_screen

    /**
     * Replaces the parent's setupWindow with an empty body, so none of the parent's window changes
     * are made here.
     */
    override fun setupWindow() {}
}
