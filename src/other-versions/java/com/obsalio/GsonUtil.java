/*
 * Builds the Gson instances the SDK uses: a shared, lazily built default, plus per-call variants
 * for outgoing requests, storage and bundles. All of them start from one common builder that adds
 * custom adapters for Gender, MaritalStatus, NMCategoryChannel, profile attributes, dates, Popup
 * and the internal Optional. Each variant also registers a factory that wraps every BaseModel type
 * in BaseModelTypeAdapter, which lets the model edit its JSON tree before writing and react to the
 * raw tree after reading; a flag chooses the storage or the network hook. Outgoing JSON
 * additionally gets a PrivateInfoExclusionStrategy built from the given StateManager.
 */
package com.obsalio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.obsalio.data.NMCategoryChannel;
import com.obsalio.internal.Optional;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

final class GsonUtil {

    /**
     * Supplies adapters only for the internal Optional type and returns null for everything else,
     * so Gson moves on to other factories. The adapter for Optional<X> wraps Gson's adapter for X,
     * which needs the declared type to carry its argument, because it is cast to
     * ParameterizedType.
     */
    private static final TypeAdapterFactory OPTIONAL_FACTORY = new TypeAdapterFactory() {

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            if (rawType != com.obsalio.internal.Optional.class) {
                return null;
            }

            // Example: a field declared Optional<Date> yields Date here, so the registered
            // DateSerializer and DateDeserializer handle the inner value.
            Type optionalType =
                    ((ParameterizedType) type.getType()).getActualTypeArguments()[0];
            TypeAdapter<?> valueAdapter = gson.getAdapter(TypeToken.get(optionalType));

            return (TypeAdapter<T>) new OptionalTypeAdapter(valueAdapter);
        }
    };
    /**
     * Passed into each NoMemberExclusionStrategy when one is built. The cached instance from
     * gson() keeps whatever value it saw at first creation, while the other builders read it on
     * every call.
     */
    static boolean isSerializeRuleDisabled = false;
    /**
     * Null until the first gson() call, which creates it; later calls reuse it.
     */
    private static Gson GSON = null;

    private GsonUtil() {
    }

    /**
     * Shared base for every variant. Gson consults later registrations first, and a
     * serializer-only or deserializer-only tree adapter hands the missing direction to the next
     * matching adapter. Registering a type's serializer and deserializer separately therefore
     * gives both directions.
     */
    private static GsonBuilder createCommonGsonBuilder() {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapterFactory(OPTIONAL_FACTORY);
        builder = builder.registerTypeAdapter(Gender.class, new GenderTypeDeserializer());
        builder = builder.registerTypeAdapter(Gender.class, new GenderTypeSerializer());
        builder = builder.registerTypeAdapter(NMProfileAttribute.class, new NMProfileAttributeSerializer<>());
        builder = builder.registerTypeAdapter(NMProfileAttribute.class, new NMProfileAttributeDeserializer<>());
        builder = builder.registerTypeAdapter(NMProfileAttributeCollection.class, new NMProfileAttributeCollectionSerializer<>());
        builder = builder.registerTypeAdapter(NMProfileAttributeCollection.class, new NMProfileAttributeCollectionDeserializer<>());

        builder = builder.registerTypeAdapter(MaritalStatus.class, new MaritalStatusTypeDeserializer());
        builder = builder.registerTypeAdapter(MaritalStatus.class, new MaritalStatusTypeSerializer());

        builder = builder.registerTypeAdapter(NMCategoryChannel.class, new NMCategoryChannelTypeDeserializer());
        builder = builder.registerTypeAdapter(NMCategoryChannel.class, new NMCategoryChannelTypeSerializer());
        // Dates travel as epoch milliseconds rather than Gson's default formatted text.
        builder = builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder = builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder = builder.registerTypeAdapter(Popup.class, new PopupTypeAdapter());
        return builder;
    }

    /**
     * Uses the network-side BaseModel hooks with no StateManager, so the hooks receive a null
     * private-event list.
     */
    static Gson gson() {
        if (GSON == null) {
            GsonBuilder builder = createCommonGsonBuilder()
                    .registerTypeAdapterFactory(getBaseModelFactory(false, null));
            NoMemberExclusionStrategy exclusion = new NoMemberExclusionStrategy(isSerializeRuleDisabled);
            GSON = builder.setExclusionStrategies(exclusion).create();
        }
        return GSON;
    }

    static Gson gsonForOutGoing(final StateManager stateManager) {
        GsonBuilder builder = createCommonGsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                .registerTypeAdapterFactory(getBaseModelFactory(false, stateManager));
        PrivateInfoExclusionStrategy privateInfoExclusion = new PrivateInfoExclusionStrategy(stateManager);
        NoMemberExclusionStrategy noMemberExclusion = new NoMemberExclusionStrategy(isSerializeRuleDisabled);

        // Gson skips a field or class if any registered strategy excludes it.
        return builder.setExclusionStrategies(privateInfoExclusion, noMemberExclusion).create();
    }

    /**
     * Same as gson() except that BaseModel adapters call beforeWriteToStorage instead of
     * beforeWriteToNetwork; it is built fresh on each call.
     */
    static Gson gsonForStorage() {
        GsonBuilder builder = createCommonGsonBuilder()
                .registerTypeAdapterFactory(getBaseModelFactory(true, null));
        NoMemberExclusionStrategy exclusion = new NoMemberExclusionStrategy(isSerializeRuleDisabled);
        return builder.setExclusionStrategies(exclusion).create();
    }

    /**
     * Neither NoMemberExclusionStrategy nor the private-info exclusion applies here. Factories
     * registered later are consulted first, so for a type both factories accept, the BaseModel
     * factory takes precedence over BundleTypeAdapterFactory.
     */
    static Gson gsonForBundle() {
        return createCommonGsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .registerTypeAdapterFactory(getBaseModelFactory(false, null))
                .create();
    }

    /**
     * isForStorage picks the storage or network hook; stateManager may be null, in which case no
     * private-event list is passed on.
     */
    private static TypeAdapterFactory getBaseModelFactory(final Boolean isForStorage, final StateManager stateManager) {
        return new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                Class<? super T> rawType = type.getRawType();
                if (!(BaseModel.class.isAssignableFrom(rawType))) {
                    return null;
                }
                // Asking for the delegate past this factory returns the next adapter in line for
                // the type, such as the reflective one, instead of recursing back into this
                // factory.
                TypeAdapter<BaseModel> delegateBaseModelAdapter = gson.getDelegateAdapter(this, (TypeToken<BaseModel>) type);
                List<ObsalioPrivateEvent> privateEventInfoList = null;
                if (stateManager != null) {
                    // The list is fetched each time this factory creates an adapter, which Gson
                    // does once per type per Gson instance before caching it.
                    privateEventInfoList = stateManager.getAppConfig().getPrivateEventInfoList();
                }
                return (TypeAdapter<T>) new BaseModelTypeAdapter(gson, delegateBaseModelAdapter, isForStorage, privateEventInfoList);
            }
        };
    }

    /**
     * Returns the first type argument, e.g. NMProfileAttribute<String> gives String; a type
     * without arguments throws JsonParseException.
     */
    private static Type getTypeParameter(Type type) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        throw new JsonParseException("Unable to extract type parameter from: " + type);
    }

    /**
     * Reads Gender from a JSON number (or numeric string) via Gender.fromKey; the inverse of
     * GenderTypeSerializer, which writes getKey() as a bare number.
     */
    private static class GenderTypeDeserializer implements JsonDeserializer<Gender> {
        @Override
        public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            int genderKey = json.getAsInt();
            return Gender.fromKey(genderKey);
        }
    }

    private static class GenderTypeSerializer implements JsonSerializer<Gender> {
        @Override
        public JsonElement serialize(Gender src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getKey());
        }
    }

    /**
     * Output shape is [{"value": v, "opr": rawName}, ...], with one object per change request in
     * list order. Each value is serialized through the context, so its own registered adapters
     * apply.
     */
    private static class NMProfileAttributeSerializer<T> implements JsonSerializer<NMProfileAttribute<T>> {
        @Override
        public JsonElement serialize(NMProfileAttribute<T> src, Type typeOfSrc, JsonSerializationContext context) {
            // An attribute without change requests becomes JSON null, which the writer drops from
            // an enclosing object unless null serialization is on.
            if (src.getNmProfileAttributeChangeRequests().isEmpty()) {
                return null;
            }

            JsonArray jsonArray = new JsonArray();
            for (int nmProfileAttributeChangeRequestIndex = 0; nmProfileAttributeChangeRequestIndex < src.getNmProfileAttributeChangeRequests().size(); nmProfileAttributeChangeRequestIndex++) {
                NMProfileAttributeChangeRequest nmProfileAttributeChangeRequest = src.getNmProfileAttributeChangeRequests().get(nmProfileAttributeChangeRequestIndex);
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("value", context.serialize(nmProfileAttributeChangeRequest.getValue()));
                jsonObject.add("opr", context.serialize(nmProfileAttributeChangeRequest.getOperation().getRawName()));
                jsonArray.add(jsonObject);
            }
            return jsonArray;
        }
    }

    /**
     * Expects the same array shape the serializer emits; anything else, including a lone object,
     * raises JsonParseException.
     */
    private static class NMProfileAttributeDeserializer<T> implements JsonDeserializer<NMProfileAttribute<T>> {
        @Override
        public NMProfileAttribute<T> deserialize(JsonElement json, final Type typeOfT,
                                                 JsonDeserializationContext context) {
            if (json.isJsonArray()) {
                return deArrayObject(json.getAsJsonArray(), typeOfT, context);
            } else {
                throw new JsonParseException("Expected JSON array for NMProfileAttribute, got: " + json);
            }
        }

        /**
         * Parses each element as a standalone one-request attribute and keeps its single request.
         * An array of n objects gives an attribute with n requests in array order, and an empty
         * array gives one with none. Each element must be an object, or getAsJsonObject throws.
         */
        private NMProfileAttribute<T> deArrayObject(final JsonArray jsonArray, final Type typeOfT, JsonDeserializationContext context) {
            List<NMProfileAttributeChangeRequest<T>> nmProfileAttributeChangeRequestList = new ArrayList<>();
            for (JsonElement item : jsonArray) {
                nmProfileAttributeChangeRequestList.add(deObject(item.getAsJsonObject(), typeOfT, context).getNmProfileAttributeChangeRequests().get(0));
            }
            return new NMProfileAttribute<>(nmProfileAttributeChangeRequestList);
        }

        /**
         * typeOfT is the attribute's own type, so its argument is the value type; e.g.
         * NMProfileAttribute<Integer> deserializes "value" as Integer.
         */
        private NMProfileAttribute<T> deObject(final JsonObject jsonObject, final Type typeOfT, JsonDeserializationContext context) {
            T value = context.deserialize(jsonObject.get("value"), getTypeParameter(typeOfT));
            String rawOperation = jsonObject.get("opr").getAsString();
            NMProfileOperation operation = NMProfileOperation.fromRawName(rawOperation);
            // An "opr" string that fromRawName does not recognise aborts the whole parse rather
            // than being skipped.
            if (operation == null) {
                throw new JsonParseException("Unknown operation: " + rawOperation);
            }
            List<NMProfileAttributeChangeRequest<T>> nmProfileAttributeChangeRequestList = new ArrayList<>();
            nmProfileAttributeChangeRequestList.add((new NMProfileAttributeChangeRequest<>(value, operation)));
            return new NMProfileAttribute<>(nmProfileAttributeChangeRequestList);
        }
    }

    /**
     * Same array shape and empty-to-null rule as NMProfileAttributeSerializer, for attributes
     * whose value is a collection.
     */
    private static class NMProfileAttributeCollectionSerializer<T extends Collection<?>> implements JsonSerializer<NMProfileAttributeCollection<T>> {
        @Override
        public JsonElement serialize(NMProfileAttributeCollection<T> src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.getNmProfileAttributeChangeRequests().isEmpty()) {
                return null;
            }

            JsonArray jsonArray = new JsonArray();
            for (int nmProfileAttributeChangeRequestIndex = 0; nmProfileAttributeChangeRequestIndex < src.getNmProfileAttributeChangeRequests().size(); nmProfileAttributeChangeRequestIndex++) {
                NMProfileAttributeChangeRequest nmProfileAttributeChangeRequest = src.getNmProfileAttributeChangeRequests().get(nmProfileAttributeChangeRequestIndex);
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("value", context.serialize(nmProfileAttributeChangeRequest.getValue()));
                jsonObject.add("opr", context.serialize(nmProfileAttributeChangeRequest.getOperation().getRawName()));
                jsonArray.add(jsonObject);
            }
            return jsonArray;
        }
    }

    /**
     * Same input shape and unknown-operation rule as NMProfileAttributeDeserializer, parsed
     * inline. The type argument is the collection type itself, e.g.
     * NMProfileAttributeCollection<List<String>> reads each "value" as List<String>.
     */
    private static class NMProfileAttributeCollectionDeserializer<T extends Collection<?>> implements JsonDeserializer<NMProfileAttributeCollection<T>> {
        @Override
        public NMProfileAttributeCollection<T> deserialize(JsonElement json, final Type typeOfT,
                                                           JsonDeserializationContext context) {
            if (json.isJsonArray()) {
                return parseArray(json.getAsJsonArray(), typeOfT, context);
            } else {
                throw new JsonParseException("Expected JSON array for NMProfileAttribute, got: " + json);
            }
        }

        private NMProfileAttributeCollection<T> parseArray(final JsonArray jsonArray, final Type referenceType,
                                                           JsonDeserializationContext context) {
            List<NMProfileAttributeChangeRequest<T>> requests = new ArrayList<>();
            for (JsonElement item : jsonArray) {
                JsonObject obj = item.getAsJsonObject();
                T value = context.deserialize(obj.get("value"), getTypeParameter(referenceType));
                String operationStr = obj.get("opr").getAsString();
                NMProfileOperation operation = NMProfileOperation.fromRawName(operationStr);
                if (operation == null) {
                    throw new JsonParseException("Unknown operation: " + operationStr);
                }
                requests.add(new NMProfileAttributeChangeRequest<>(value, operation));
            }
            return new NMProfileAttributeCollection<>(requests);
        }
    }

    /**
     * MaritalStatus uses the same integer-key encoding as Gender, via MaritalStatus.fromKey and
     * getKey.
     */
    private static class MaritalStatusTypeDeserializer implements JsonDeserializer<MaritalStatus> {
        @Override
        public MaritalStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            int genderKey = json.getAsInt();
            return MaritalStatus.fromKey(genderKey);
        }
    }

    private static class MaritalStatusTypeSerializer implements JsonSerializer<MaritalStatus> {
        @Override
        public JsonElement serialize(MaritalStatus src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getKey());
        }
    }

    /**
     * NMCategoryChannel travels as its raw string value, read with fromRawValue and written with
     * getRawValue.
     */
    private static class NMCategoryChannelTypeDeserializer implements JsonDeserializer<NMCategoryChannel> {
        @Override
        public NMCategoryChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String imagePrameters = json.getAsString();
            return NMCategoryChannel.fromRawValue(imagePrameters);
        }
    }

    private static class NMCategoryChannelTypeSerializer implements JsonSerializer<NMCategoryChannel> {
        @Override
        public JsonElement serialize(NMCategoryChannel src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getRawValue());
        }
    }

    /**
     * Writes milliseconds since the epoch as a number, e.g. new Date(1500) becomes 1500.
     */
    private static class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return null;
            }
            return new JsonPrimitive(src.getTime());
        }
    }

    /**
     * Reads a JSON number (or numeric string) as epoch milliseconds, the inverse of
     * DateSerializer.
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json == null) {
                return null;
            }
            return new Date(json.getAsLong());
        }
    }

    /**
     * Wraps Gson's normal adapter for a BaseModel subtype so the model can adjust its JSON tree
     * before output and inspect the raw tree after input. It works on whole JsonElement trees
     * rather than streaming field by field.
     */
    private static class BaseModelTypeAdapter extends TypeAdapter<BaseModel> {
        private final Gson gson;
        private final TypeAdapter<BaseModel> delegate;
        private final TypeAdapter<JsonElement> elementAdapter;
        /**
         * True selects beforeWriteToStorage, false selects beforeWriteToNetwork.
         */
        private final Boolean isForStorage;
        private final List<ObsalioPrivateEvent> privateEventInfoList;

        BaseModelTypeAdapter(Gson gson, TypeAdapter<BaseModel> delegate, Boolean isForStorage, List<ObsalioPrivateEvent> privateEventInfoList) {
            this.gson = gson;
            this.delegate = delegate;
            // Moves whole trees between the stream and memory, in both write and read.
            this.elementAdapter = gson.getAdapter(JsonElement.class);
            this.isForStorage = isForStorage;
            this.privateEventInfoList = privateEventInfoList;
        }

        @Override
        public void write(JsonWriter out, BaseModel model) throws IOException {
            // The model is turned into a tree first so the hook can see it; a null model is
            // written out without calling any hook.
            JsonElement jsonElement = delegate.toJsonTree(model);
            if (model == null) {
                elementAdapter.write(out, jsonElement);
                return;
            }
            if (isForStorage) {
                // The hooks receive the same tree object that is written afterwards, so any change
                // they make to it appears in the output.
                model.beforeWriteToStorage(this.gson, jsonElement);
            } else {
                model.beforeWriteToNetwork(this.gson, jsonElement, privateEventInfoList);
            }

            // The tree may hold JSON nulls. Whether they reach the output depends on the writer's
            // serializeNulls, which is forced on for these two request types and reset to false
            // afterwards.
            if (model instanceof RequestUserIdentify || model instanceof RequestSendAdId) {
                // These requests always write their null fields.
                boolean isSerializeNull = out.getSerializeNulls();
                if (isSerializeNull) {
                    elementAdapter.write(out, jsonElement);
                } else {
                    out.setSerializeNulls(true);
                    elementAdapter.write(out, jsonElement);
                    out.setSerializeNulls(false);
                }
            } else {
                elementAdapter.write(out, jsonElement);
            }
        }

        @Override
        public BaseModel read(JsonReader in) throws IOException {
            JsonElement jsonElement = elementAdapter.read(in);
            BaseModel model = delegate.fromJsonTree(jsonElement);
            if (model != null) {
                model.afterRead(gson, jsonElement);
            }
            return model;
        }
    }

    /**
     * Writes Optional<E> in three ways. A null Optional reference is dropped from an enclosing
     * object, an absent Optional writes an explicit null, and a present one writes its value
     * through the wrapped adapter.
     */
    private static class OptionalTypeAdapter<E> extends TypeAdapter<Optional<E>> {
        private final TypeAdapter<E> adapter;

        OptionalTypeAdapter(TypeAdapter<E> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void write(JsonWriter out, Optional<E> value) throws IOException {
            // serializeNulls is switched off around nullValue so the writer drops the pending
            // member name; the previous setting is restored afterwards.
            if (value == null) {
                boolean isSerializeNull = out.getSerializeNulls();
                if (isSerializeNull) {
                    out.setSerializeNulls(false);
                    out.nullValue();
                    out.setSerializeNulls(true);
                } else {
                    out.nullValue();
                }
                return;
            }
            if (value.isPresent()) {
                adapter.write(out, value.get());
            } else {
                // An absent value is written as an explicit null.
                boolean isSerializeNull = out.getSerializeNulls();
                if (isSerializeNull) {
                    adapter.write(out, null);
                } else {
                    // Forcing serializeNulls on makes the writer keep the member name along with
                    // the null; it is reset to false, the state on entry.
                    out.setSerializeNulls(true);
                    adapter.write(out, null);
                    out.setSerializeNulls(false);
                }
            }
        }

        @Override
        public Optional<E> read(JsonReader in) throws IOException {
            // Whatever the wrapped adapter returns is wrapped with fromNullable, so a null result
            // becomes an absent Optional rather than a null reference.
            E value = adapter.read(in);
            return Optional.fromNullable(value);
        }
    }

}
