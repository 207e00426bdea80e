/*
 * A fun interface, so callers may pass a lambda that takes a token and an error.
 */
package com.obsalio

fun interface TokenResult {
	fun onTokenReceived(token: String?, error: String?)
}
