/*
 * Builds the Gson instances used to turn the SDK's models into JSON and back: one cached general
 * instance, plus fresh instances for outgoing network payloads, for storage and for bundles. All
 * four start from one common builder that adds custom adapters for Optional, Gender,
 * MaritalStatus, NMCategoryChannel, Date, Popup and profile attributes. Each then adds a factory
 * that sends every BaseModel subtype through BaseModelTypeAdapter, which turns the model into a
 * JSON tree, lets the model edit that tree through its storage or network hook, and only then
 * writes it. Profile attributes travel as arrays of {"value", "opr"} objects.
 */
package com.obsalio.core.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.obsalio.BaseModel
import com.obsalio.BundleTypeAdapterFactory
import com.obsalio.Gender
import com.obsalio.MaritalStatus
import com.obsalio.NMProfileAttribute
import com.obsalio.NMProfileAttributeChangeRequest
import com.obsalio.NMProfileAttributeCollection
import com.obsalio.NMProfileOperation
import com.obsalio.ObsalioPrivateEvent
import com.obsalio.RequestSendAdId
import com.obsalio.RequestUserIdentify
import com.obsalio.core.StateManager
import com.obsalio.data.NMCategoryChannel
import com.obsalio.inapp.models.Popup
import com.obsalio.inapp.models.PopupTypeAdapter
import com.obsalio.internal.Optional

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Date

object GsonUtil {
    /**
     * Read only when a Gson is built and handed to NoMemberExclusionStrategy. gson() caches its
     * first instance, so changing this later has no effect on it, while gsonForOutGoing and
     * gsonForStorage read it again on every call.
     */
    @JvmStatic
    var isSerializeRuleDisabled = false

    /**
     * Returns null for any raw class other than Optional, so Gson moves on to its other factories.
     * For Optional<X> it takes X from the parameterized type and wraps X's adapter; the type must
     * carry a type argument, because the first one is read directly.
     */
    private val OPTIONAL_FACTORY: TypeAdapterFactory = object : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val rawType = type.rawType as Class<T>
            if (rawType != Optional::class.java) {
                return null
            }
            val tType = (type.type as ParameterizedType).actualTypeArguments[0]
            val tTypeAdapter = gson.getAdapter(TypeToken.get(tType)) as TypeAdapter<Any?>
            return OptionalTypeAdapter(tTypeAdapter) as TypeAdapter<T>
        }
    }

    /**
     * Instance cached by gson(); null until the first call.
     */
    private var GSON: Gson? = null

    /**
     * A new builder is returned on each call, so the factories the callers add never pile up
     * across instances. Each custom class gets a serializer and a deserializer registered
     * separately, and the pair together covers both directions.
     */
    private fun createCommonGsonBuilder(): GsonBuilder = GsonBuilder()
        .registerTypeAdapterFactory(OPTIONAL_FACTORY)
        .registerTypeAdapter(Gender::class.java, GenderTypeDeserializer())
        .registerTypeAdapter(Gender::class.java, GenderTypeSerializer())
        .registerTypeAdapter(NMProfileAttribute::class.java, NMProfileAttributeSerializer<Any>())
        .registerTypeAdapter(NMProfileAttribute::class.java, NMProfileAttributeDeserializer<Any>())
        .registerTypeAdapter(NMProfileAttributeCollection::class.java, NMProfileAttributeCollectionSerializer<Collection<Any>>())
        .registerTypeAdapter(NMProfileAttributeCollection::class.java, NMProfileAttributeCollectionDeserializer<Collection<Any>>())
        .registerTypeAdapter(MaritalStatus::class.java, MaritalStatusTypeDeserializer())
        .registerTypeAdapter(MaritalStatus::class.java, MaritalStatusTypeSerializer())
        .registerTypeAdapter(NMCategoryChannel::class.java, NMCategoryChannelTypeDeserializer())
        .registerTypeAdapter(NMCategoryChannel::class.java, NMCategoryChannelTypeSerializer())
        .registerTypeAdapter(Date::class.java, DateSerializer())
        .registerTypeAdapter(Date::class.java, DateDeserializer())
        .registerTypeAdapter(Popup::class.java, PopupTypeAdapter())

    @JvmStatic
    fun gson(): Gson {
        // Built once on first use with the network hook and no StateManager, so models get a null
        // private event list and no PrivateInfoExclusionStrategy applies.
        var gson = GSON
        if (gson == null) {
            gson = createCommonGsonBuilder()
                .registerTypeAdapterFactory(
                    getBaseModelFactory(
                        isForStorage = false,
                        stateManager = null
                    )
                )
                .setExclusionStrategies(NoMemberExclusionStrategy(isSerializeRuleDisabled))
                .create()

            GSON = gson
        }

        return gson
    }

    @JvmStatic
    fun gsonForOutGoing(stateManager: StateManager?): Gson {
        return createCommonGsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapterFactory(getBaseModelFactory(isForStorage = false, stateManager = stateManager))
            .setExclusionStrategies(
                PrivateInfoExclusionStrategy(stateManager),
                NoMemberExclusionStrategy(isSerializeRuleDisabled)
            )
            .create()
    }

    @JvmStatic
    fun gsonForStorage(): Gson {
        // Builds a new instance on each call; the same as gson() except that models run their
        // storage hook instead of the network hook.
        return createCommonGsonBuilder()
            .registerTypeAdapterFactory(
                getBaseModelFactory(
                    isForStorage = true,
                    stateManager = null
                )
            )
            .setExclusionStrategies(NoMemberExclusionStrategy(isSerializeRuleDisabled))
            .create()
    }

    @JvmStatic
    fun gsonForBundle(): Gson {
        // No exclusion strategy is set here, so isSerializeRuleDisabled has no effect on this
        // instance.
        return createCommonGsonBuilder()
            .registerTypeAdapterFactory(BundleTypeAdapterFactory())
            .registerTypeAdapterFactory(
                getBaseModelFactory(
                    isForStorage = false,
                    stateManager = null
                )
            ).create()  // disables rules for bundle
    }

    /**
     * Matches BaseModel and every subclass of it. getDelegateAdapter(this, type) skips this
     * factory to fetch the adapter Gson would otherwise use, which avoids endless recursion into
     * BaseModelTypeAdapter. The private event list is read from the StateManager's appConfig when
     * the adapter is created, not on each write.
     */
    private fun getBaseModelFactory(isForStorage: Boolean, stateManager: StateManager?): TypeAdapterFactory {
        return object : TypeAdapterFactory {
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
                val rawType = type.rawType
                if (BaseModel::class.java.isAssignableFrom(rawType)) {
                    val delegate = gson.getDelegateAdapter(
                        this, type
                    ) as TypeAdapter<BaseModel>
                    return BaseModelTypeAdapter(
                        gson,
                        delegate,
                        isForStorage,
                        stateManager?.appConfig?.privateEventInfoList
                    ) as TypeAdapter<T>
                }
                return null
            }
        }
    }

    /**
     * Returns the first type argument, for example String for NMProfileAttribute<String>; a raw,
     * unparameterized type raises JsonParseException.
     */
    private fun getTypeParameter(typeOfT: Type): Type {
        if (typeOfT is ParameterizedType) {
            return typeOfT.actualTypeArguments[0]
        } else {
            throw JsonParseException("Unable to extract type parameter from: $typeOfT")
        }
    }

    /**
     * Sends writes and reads through a JsonElement tree rather than streaming directly, so the
     * model's hooks can inspect and change the JSON.
     */
    class BaseModelTypeAdapter(
        private val gson: Gson,
        private val delegate: TypeAdapter<BaseModel>,
        private val isForStorage: Boolean,
        private val privateEventInfoList: List<ObsalioPrivateEvent>?
    ) : TypeAdapter<BaseModel>() {
        /**
         * Writes the tree while honouring the writer's settings, such as serializeNulls and pretty
         * printing.
         */
        private val elementAdapter: TypeAdapter<JsonElement> = gson.getAdapter(JsonElement::class.java)

        override fun write(out: JsonWriter, value: BaseModel?) {
            // toJsonTree keeps null members as JsonNull, so whether they show up in the output
            // depends on out.serializeNulls when the tree is written. A null model gives JsonNull
            // and is written without calling any hook.
            val tree = delegate.toJsonTree(value)
            if (value == null) {
                elementAdapter.write(out, tree)
                return
            }

            // The hooks receive the tree before it is written, so changes they make to it reach the
            // output.
            if (isForStorage) {
                value.beforeWriteToStorage(gson, tree)
            } else {
                value.beforeWriteToNetwork(gson, tree, privateEventInfoList)
            }

            // These requests must keep their null fields in the written JSON
            if (value is RequestUserIdentify || value is RequestSendAdId) {
                // The writer's flag is saved and restored. For example, with serializeNulls false
                // it is switched to true for this one tree and then back to false, so later
                // members of an enclosing object still drop their nulls.
                if (out.serializeNulls) {
                    elementAdapter.write(out, tree)
                } else {
                    out.serializeNulls = true
                    elementAdapter.write(out, tree)
                    out.serializeNulls = false
                }
            } else {
                elementAdapter.write(out, tree)
            }
        }

        override fun read(`in`: JsonReader): BaseModel? {
            // The whole tree is read first so that afterRead can see the raw JSON, including
            // fields the delegate ignores. If the delegate returns null, for JSON null, afterRead
            // is skipped.
            val tree = elementAdapter.read(`in`)
            val model = delegate.fromJsonTree(tree)
            model?.afterRead(gson, tree)
            return model
        }
    }

    /**
     * Each change request becomes {"value": ..., "opr": rawName}, so two requests produce an array
     * of two objects. An attribute with no requests yields null, which is written as JSON null and
     * dropped from the enclosing object unless nulls are serialized.
     */
    private class NMProfileAttributeSerializer<T> : JsonSerializer<NMProfileAttribute<T>> {
        override fun serialize(
            src: NMProfileAttribute<T>,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            if (src.nmProfileAttributeChangeRequests.isEmpty()) {
                return null
            }

            val requestsArray = JsonArray()
            for (req in src.nmProfileAttributeChangeRequests) {
                val reqObject = JsonObject().apply {
                    add("value", context.serialize(req.value))
                    add("opr", context.serialize(req.operation.rawName))
                }

                requestsArray.add(reqObject)
            }

            return requestsArray
        }
    }
    /**
     * Expects an array of objects that each have "value" and "opr". Each value is read as the
     * attribute's type argument, and an "opr" that NMProfileOperation does not know raises
     * JsonParseException. An empty array gives an attribute with no requests.
     */
    private class NMProfileAttributeDeserializer<T> : JsonDeserializer<NMProfileAttribute<T>> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): NMProfileAttribute<T> {

            if (json.isJsonArray) {
                val jsonReqArray = json.asJsonArray
                val requests = ArrayList<NMProfileAttributeChangeRequest<T>>()

                for (reqObject in jsonReqArray) {
                    val jsonReqObject = reqObject.asJsonObject

                    val value = context.deserialize<T>(jsonReqObject.get("value"), getTypeParameter(typeOfT))
                    val rawOprName = jsonReqObject.get("opr").asString
                    val operation = NMProfileOperation.fromRawName(rawOprName) ?: throw JsonParseException("Unknown operation: $rawOprName")

                    requests.add(NMProfileAttributeChangeRequest(value, operation))
                }

                return NMProfileAttribute(requests)

            } else{
                throw JsonParseException("Expected JSON array for NMProfileAttribute, got: $json")
            }
        }
    }

    /**
     * Same format as the single-value serializer, except that each value is a whole collection, so
     * a List<String> value is written as a nested JSON array.
     */
    private class NMProfileAttributeCollectionSerializer<T: Collection<Any?>> : JsonSerializer<NMProfileAttributeCollection<T>> {
        override fun serialize(
            src: NMProfileAttributeCollection<T>,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            if (src.nmProfileAttributeChangeRequests.isEmpty()) {
                return null
            }

            val requestsArray = JsonArray()
            for (req in src.nmProfileAttributeChangeRequests) {
                val reqObject = JsonObject().apply {
                    add("value", context.serialize(req.value))
                    add("opr", context.serialize(req.operation.rawName))
                }

                requestsArray.add(reqObject)
            }

            return requestsArray
        }
    }
    /**
     * Here the type argument is the collection type itself. For
     * NMProfileAttributeCollection<List<String>>, each "value" is read as a List<String>.
     */
    private class NMProfileAttributeCollectionDeserializer<T: Collection<Any?>> : JsonDeserializer<NMProfileAttributeCollection<T>> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): NMProfileAttributeCollection<T> {

            if (json.isJsonArray) {
                val jsonReqArray = json.asJsonArray
                val requests = ArrayList<NMProfileAttributeChangeRequest<T>>()

                for (reqObject in jsonReqArray) {
                    val jsonReqObject = reqObject.asJsonObject

                    val value: T = context.deserialize<T>(jsonReqObject.get("value"), getTypeParameter(typeOfT))
                    val rawOprName = jsonReqObject.get("opr").asString
                    val operation = NMProfileOperation.fromRawName(rawOprName) ?: throw JsonParseException("Unknown operation: $rawOprName")

                    requests.add(NMProfileAttributeChangeRequest(value, operation))
                }

                return NMProfileAttributeCollection(requests)

            } else{
                throw JsonParseException("Expected JSON array for NMProfileAttribute, got: $json")
            }
        }
    }

    /**
     * Written as its key and read back with asInt, so a round trip needs a numeric key.
     */
    private class GenderTypeSerializer : JsonSerializer<Gender> {
        override fun serialize(
            src: Gender,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement = JsonPrimitive(src.key)
    }
    private class GenderTypeDeserializer : JsonDeserializer<Gender> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Gender = Gender.fromKey(json.asInt)
    }

    /**
     * Uses the same numeric key scheme as Gender.
     */
    private class MaritalStatusTypeSerializer : JsonSerializer<MaritalStatus> {
        override fun serialize(
            src: MaritalStatus,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement = JsonPrimitive(src.key)
    }
    private class MaritalStatusTypeDeserializer : JsonDeserializer<MaritalStatus> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): MaritalStatus = MaritalStatus.fromKey(json.asInt)
    }

    /**
     * Written as its raw string value. On reading, the result of fromRawValue is returned as is
     * and may be null, so a channel string it does not match does not raise an error here.
     */
    private class NMCategoryChannelTypeSerializer : JsonSerializer<NMCategoryChannel> {
        override fun serialize(
            src: NMCategoryChannel,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement = JsonPrimitive(src.rawValue)
    }
    private class NMCategoryChannelTypeDeserializer : JsonDeserializer<NMCategoryChannel> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): NMCategoryChannel? = NMCategoryChannel.fromRawValue(json.asString)
    }

    /**
     * Keeps three states apart: a null Optional is left out of the output, an empty one is written
     * as an explicit null, and a present one is written by the inner adapter. For example, with
     * serializeNulls false, a = null is omitted, while a = empty gives "a":null. On reading, the
     * value is passed through Optional.fromNullable; a missing field never reaches read.
     */
    class OptionalTypeAdapter<E>(private val adapter: TypeAdapter<E?>) : TypeAdapter<Optional<E>?>() {

        override fun write(out: JsonWriter, opt: Optional<E>?) {
            when {
                opt == null -> {
                    // With serializeNulls turned off for this one call, JsonWriter drops the
                    // pending member name along with the null, and the flag is then restored.
                    if (out.serializeNulls) {
                        out.serializeNulls = false
                        out.nullValue()
                        out.serializeNulls = true
                    } else {
                        out.nullValue()
                    }
                }

                opt.isPresent -> adapter.write(out, opt.get())

                // An empty Optional is always written as an explicit null
                else -> {
                    if (out.serializeNulls) {
                        adapter.write(out, null)
                    } else {
                        out.serializeNulls = true
                        adapter.write(out, null)
                        out.serializeNulls = false
                    }
                }
            }
        }

        override fun read(`in`: JsonReader): Optional<E> =
            Optional.fromNullable(adapter.read(`in`))
    }

    /**
     * Written as epoch milliseconds, so new Date(0) becomes 0; a null Date yields null.
     */
    private class DateSerializer : JsonSerializer<Date> {
        override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            if (src == null) {
                return null
            }

            return JsonPrimitive(src.time)
        }
    }
    /**
     * Rebuilds the Date from a number of milliseconds read with asLong, so a value written by
     * DateSerializer reads back to the same instant.
     */
    private class DateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Date? {
            return if (json == null) {
                null
            } else {
                Date(json.asLong)
            }
        }
    }
}
