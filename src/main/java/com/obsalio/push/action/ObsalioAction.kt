package com.obsalio.push.action

import com.google.gson.JsonObject

/**
 * Obsalio Action Data Class
 */
open class ObsalioAction (val data: JsonObject)
