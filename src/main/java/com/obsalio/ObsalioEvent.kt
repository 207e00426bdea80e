/*
 * Each subclass only names its code. The two before-write hooks receive the already built JSON
 * tree and edit it in place, one for the network and one for storage. The storage tag and the
 * adapter factory work as a pair: the write side adds "_cls", and the read side needs it to find
 * the concrete class to read the tree into.
 */
package com.obsalio

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Base of every event the SDK sends to /event/fire. The event goes out with its code under
 * "code"; attributes that the app config lists as private for this code (ObsalioPrivateEvent
 * ec/ac pairs) are left out. In storage the event also keeps its class name, so that a stored
 * request can rebuild it.
 */
@JsonAdapter(ObsalioEvent.StoredEventAdapterFactory::class)
abstract class ObsalioEvent : BaseModel() {

    protected abstract fun eventCode(): String

    /**
     * Lets SDK code outside the subclasses read the protected code.
     */
    internal fun code(): String = eventCode()

    override fun beforeWriteToNetwork(gson: Gson, serialize: JsonElement,
                                      privateEventInfoList: List<ObsalioPrivateEvent>?) {
        val json = serialize.asJsonObject
        val code = eventCode()
        json.addProperty(KEY_CODE, code)
        // Only pairs whose event code equals this event's code apply. For example, the pair ("e1",
        // "email") removes the "email" key from an event with code "e1" and leaves other events
        // untouched; a null list removes nothing.
        privateEventInfoList?.filter { it.eventCode == code }?.forEach { json.remove(it.attributeCode) }
    }

    override fun beforeWriteToStorage(gson: Gson, serialize: JsonElement) {
        serialize.asJsonObject.addProperty(KEY_CLASS, javaClass.name)
    }

    /**
     * Reads an event declared as ObsalioEvent through the class it was stored with.
     */
    internal class StoredEventAdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            val elementAdapter = gson.getAdapter(JsonElement::class.java)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    // Writes through the value's runtime class, so the subclass's own fields are
                    // written.
                    if (value == null) out.nullValue() else gson.toJson(value, value.javaClass, out)
                }

                @Suppress("UNCHECKED_CAST")
                override fun read(reader: JsonReader): T? {
                    val json = elementAdapter.read(reader)
                    // A JSON null, a non-object or a tree without "_cls" reads as null instead of
                    // failing.
                    if (json == null || !json.isJsonObject) return null
                    val name = json.asJsonObject.get(KEY_CLASS)?.asString ?: return null
                    // Class.forName throws when the stored name resolves to no class, so such a
                    // record makes read throw.
                    return gson.fromJson(json, Class.forName(name)) as T
                }
            }
        }
    }

    companion object {
        const val KEY_CODE = "code"
        private const val KEY_CLASS = "_cls"
    }
}
