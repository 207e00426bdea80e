/*
 * Callback receiving a parsed remote message's sender id, Bundle and error, each nullable.
 */
package com.obsalio

import android.os.Bundle

interface RemoteMessageResult {
    fun onRemoteMessageParsed(senderId: String?, bundle: Bundle?, error: String?)
}
