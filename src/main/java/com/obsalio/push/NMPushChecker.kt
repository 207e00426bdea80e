/*
 * Decides whether an incoming push object belongs to Obsalio by trying checks in order. First it
 * reflectively calls getData or getDataOfMap. Next it converts the object to JSON with Gson, reads
 * that into a map and searches it for the push-data key. Last it looks for a nested "data" JSON
 * string that holds that key. The provider's own check is used only when the JSON cannot be
 * produced or when parsing throws.
 */
package com.obsalio.push

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obsalio.Obsalio
import com.obsalio.PushManager
import com.obsalio.core.NMSDKModule
import com.obsalio.core.serialization.GsonUtil
import java.lang.reflect.Type

object NMPushChecker {

    @JvmStatic
    fun containsObsalioPush(push: Any): Boolean {
        val gson = GsonUtil.gsonForBundle()
        // A serialization failure yields null here, which later routes the check to the provider.
        val pushJson: String? = runCatching { gson.toJson(push) }.getOrNull()

        // A definite true or false from reflection ends the check; only null falls through to the
        // JSON path.
        isObsalioPush(push)?.let { return it }

        pushJson ?: run {
            return Obsalio.nmProviderComponent?.isObsalioRemoteMsg(push) ?: false
        }

        val mapType = object : TypeToken<Map<String, Any?>>() {}.type

        return runCatching {
            val map = gson.fromJson<Map<String, Any?>>(pushJson, mapType)
            if (isFcmPush(map)) return@runCatching true

            // This return leaves containsObsalioPush directly, so getOrElse is skipped. An
            // exception thrown inside isHmsPush is still caught and goes to the provider fallback.
            return isHmsPush(map, gson, mapType)
        }.onFailure {
            NMSDKModule.logger.e(it, "Obsalio push check via serialization failed")
        }.getOrElse { return Obsalio.nmProviderComponent?.isObsalioRemoteMsg(push) ?: false }
    }

    private fun isFcmPush(map: Map<*, *>?): Boolean {
        return getValueByAnyMatchingKey(map, PushManager.KEY_PUSH_DATA) != null
    }

    private fun isHmsPush(map: Map<*, *>?, gson: Gson, mapType: Type): Boolean {
        val dataNode = getValueByAnyMatchingKey(map, "data")

        // A "data" node that is not a string casts to null. Gson's fromJson returns null for a
        // null string rather than throwing.
        val data = dataNode as? String
        val dataMap = gson.fromJson<Map<String, Any?>>(data, mapType)

        // No "data" string means no HMS payload, so no Obsalio push.
        return dataMap?.containsKey(PushManager.KEY_PUSH_DATA) == true
    }

    private fun isObsalioPush(push: Any): Boolean? {
        // getMethod finds only public methods. A missing method, a failed call or a result that is
        // not a map all become null.
        val data = runCatching { push.javaClass.method("getData").invoke(push) as? Map<*, *> }.getOrNull()
        // When getData yields a map, its answer is final, and getDataOfMap is not tried.
        data?.let { return it.containsKey(PushManager.KEY_PUSH_DATA) }

        val dataOfMap = runCatching { push.javaClass.method("getDataOfMap").invoke(push) as? Map<*, *> }.getOrNull()
        return dataOfMap?.containsKey(PushManager.KEY_PUSH_DATA)
    }

    private fun Class<*>.method(name: String) = this.getMethod(name)

    private fun getValueByAnyMatchingKey(map: Map<*, *>?, key: String, currentDepth: Int = 0): Any? {
        // Returns null (not found) if the map is null or the depth limit is exceeded
        if (map == null || currentDepth > 5) return null

        // Checks this level before descending, so a key here wins over the same key nested deeper,
        // and a key mapped to null ends this branch with null. Depths 0 to 5 are searched, so a
        // map nested at depth 6 is never examined.
        if (map.containsKey(key)) return map[key]

        // Find out the node value within inner maps as well
        map.entries.forEach {
            val value = it.value
            if (value is Map<*, *>) {
                val foundNode = getValueByAnyMatchingKey(value, key, currentDepth + 1)
                if (foundNode != null) return foundNode
            }
        }

        return null
    }

}
