package com.obsalio.core.serialization

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.annotations.SerializedName
import com.obsalio.core.StateManager

class PrivateInfoExclusionStrategy(private val stateManager: StateManager?) : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        // The config is read for each field, so a changed list applies on the next serialization.
        // Fields are matched by serialized name.
        // A field without a serialized name, such as an inherited base field, is never private info.
        val privateInfoList = stateManager?.appConfig?.privateProfileInfoList
        val serializedName = f.getAnnotation(SerializedName::class.java)?.value ?: return false
        return privateInfoList.isNullOrEmpty().not() && privateInfoList!!.contains(serializedName)
    }
}
