/*
 * Each hook has an empty body, so an implementation overrides only what it needs; the shown URL
 * may be null.
 */
package com.obsalio.callbacks

/**
 * The app's hooks for actions that a web widget's page triggers.
 */
interface NMWebWidgetCallbacks {
    fun onDeeplinkTriggered(deeplink: String) {}
    fun onOpenUrlTriggered(url: String) {}
    fun onWebWidgetShown(url: String?) {}
}
