/*
 * Notified with an action name; both web classes here send "close".
 */
package com.obsalio.inapp

interface WebActionListener {
    fun onActionTriggered(action: String?)
}
