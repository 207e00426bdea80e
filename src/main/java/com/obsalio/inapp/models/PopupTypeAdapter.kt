/*
 * Gson adapter that reads Popup from two JSON shapes but always writes the nested one. If
 * push_payload is present, it is deserialized directly. Otherwise the flat keys id, iid, ets and
 * is are copied into a new object under the push field names and deserialized as ObsalioBasePush.
 * When none of those keys is present, the push is null.
 */
package com.obsalio.inapp.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.obsalio.ObsalioBasePush
import com.obsalio.ObsalioPushObject
import java.lang.reflect.Type

class PopupTypeAdapter : JsonDeserializer<Popup>, JsonSerializer<Popup> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Popup {
        val jsonObject = json.asJsonObject

        val push: ObsalioBasePush? = when {
            jsonObject.has(KEY_PUSH_PAYLOAD) -> {
                // The nested form deserializes as ObsalioPushObject; the flat form below only as
                // ObsalioBasePush.
                context.deserialize(jsonObject[KEY_PUSH_PAYLOAD], ObsalioPushObject::class.java)
            }

            else -> {
                val pushPayload = JsonObject()

                // id and iid are renamed to pid and piid for ObsalioBasePush. A JSON null is
                // skipped because asString would throw on it.
                if (jsonObject.has(KEY_ID) && !jsonObject[KEY_ID].isJsonNull) {
                    pushPayload.addProperty(KEY_PID, jsonObject[KEY_ID].asString)
                }

                if (jsonObject.has(KEY_IID) && !jsonObject[KEY_IID].isJsonNull) {
                    pushPayload.addProperty(KEY_PIID, jsonObject[KEY_IID].asString)
                }

                if (jsonObject.has(KEY_ETS) && !jsonObject[KEY_ETS].isJsonNull) {
                    pushPayload.add(KEY_ETS, jsonObject[KEY_ETS])
                }

                // A present is key counts toward the size check even when it is false, so {"is":
                // false} alone still produces a push.
                if (jsonObject.has(KEY_IS)) {
                    pushPayload.addProperty(KEY_IS, jsonObject[KEY_IS].asBoolean)
                }

                // Example: {"action":{}} leaves the payload empty, so push is null and the
                // two-argument Popup constructor is used.
                if (pushPayload.size() > 0) {
                    context.deserialize(pushPayload, ObsalioBasePush::class.java)
                } else {
                    null
                }
            }
        }

        val action = jsonObject.getAsJsonObject(KEY_ACTION)
        // A missing ww key means false.
        val isWebWidget = jsonObject.has(KEY_WW) && jsonObject[KEY_WW].asBoolean

        return when (push) {
            null -> Popup(action, isWebWidget)
            else -> Popup(push, action, isWebWidget)
        }
    }

    override fun serialize(src: Popup, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().apply {
            // A null push is written as JSON null, so on reading the nested branch is taken and
            // deserializing that null gives a null push again.
            add(KEY_PUSH_PAYLOAD, context.serialize(src.push))
            add(KEY_ACTION, src.action)
            addProperty(KEY_WW, src.isWebWidget)
        }
    }

    companion object {
        private const val KEY_PUSH_PAYLOAD = "push_payload"
        private const val KEY_ACTION = "action"
        private const val KEY_WW = "ww"
        private const val KEY_ID = "id"
        private const val KEY_IID = "iid"
        private const val KEY_ETS = "ets"
        private const val KEY_IS = "is"
        private const val KEY_PID = "pid"
        private const val KEY_PIID = "piid"
    }
}
