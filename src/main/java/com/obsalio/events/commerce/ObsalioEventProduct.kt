package com.obsalio.events.commerce

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.obsalio.ObsalioEvent
import com.obsalio.ObsalioJsonUtil
import com.obsalio.ObsalioPrivateEvent

/**
 * An abstract class for the system events including a product field inside
 */
abstract class ObsalioEventProduct
/**
 * Constructor for this class.
 *
 * @param product Product object
 */
    (@field:Transient private var product: ObsalioProduct) : ObsalioEvent() {

    // The product field is transient, so Gson leaves it out of the event JSON. It is serialized
    // separately here and merged with the event's own object.
    override fun beforeWriteToNetwork(gson: Gson, serialize: JsonElement, privateEventInfoList: List<ObsalioPrivateEvent>?) {
        super.beforeWriteToNetwork(gson, serialize, privateEventInfoList)
        // asJsonObject throws if either side does not serialize to a JSON object.
        val serializedProduct = gson.toJsonTree(product).asJsonObject
        val selfSerialized = serialize.asJsonObject

        ObsalioJsonUtil.mergeJsonObjects(serializedProduct, selfSerialized)
    }

    // Stored events need the same merge, or afterRead would find no product fields.
    override fun beforeWriteToStorage(gson : Gson, serialize: JsonElement) {
        super.beforeWriteToStorage(gson, serialize)
        val serializedProduct = gson.toJsonTree(product).asJsonObject
        val selfSerialized = serialize.asJsonObject

        ObsalioJsonUtil.mergeJsonObjects(serializedProduct, selfSerialized)
    }

    override fun afterRead(gson: Gson, deserialize: JsonElement) {
        super.afterRead(gson, deserialize)
        // The whole element is parsed as a product, so product fields are read at the same level
        // as the event's own keys.
        val product = gson.fromJson(deserialize, ObsalioProduct::class.java)
        setProduct(product)
    }

    /**
     * Getter method for the product property
     * @return Product object
     */
    protected fun getProduct(): ObsalioProduct {
        return product
    }

    /**
     * Setter method for the product property
     * @param product Setter method for the product object
     */
    protected fun setProduct(product: ObsalioProduct) {
        this.product = product
    }
}
