/*
 * A fun interface whose only argument is the error; success carries no value.
 */
package com.obsalio.callbacks

import com.obsalio.ObsalioError

/**
 * Told the result of a user profile update: a null error means success.
 */
fun interface NMUpdateUserProfileListener {
    fun onUpdateUserProfile(error: ObsalioError?)
}
