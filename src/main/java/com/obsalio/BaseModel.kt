/*
 * Base for models, with no-op hooks to adjust serialized JSON before storage or network writes and
 * after reading.
 */
package com.obsalio

import com.google.gson.Gson
import com.google.gson.JsonElement

abstract class BaseModel {

    open fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {}

    open fun beforeWriteToNetwork(gson: Gson, serialize: JsonElement,
                                  privateEventInfoList: List<ObsalioPrivateEvent>?) {}

    open fun afterRead(gson: Gson, deserialize: JsonElement) {}
}
