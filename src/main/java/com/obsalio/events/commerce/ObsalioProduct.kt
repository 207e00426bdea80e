/*
 * Describes a commerce product as a Gson model whose exposed fields go out under short JSON keys.
 * Instances come from the nested Builder. It takes id, name and price up front and collects the
 * optional attributes through chained setters. Its build method passes itself to the secondary
 * constructor, which copies each value into the matching field. The fields are protected so that
 * subclasses of this open class can read and set them.
 */
package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel

/**
 * ObsalioProduct is the base product class.
 *
 * Most events extend this class to inherit all product attributes.
 *
 */
open class ObsalioProduct : BaseModel {
    /**
     * Gson writes the field under the SerializedName key, here ea. When Gson is built to skip
     * fields without Expose, this annotation is what keeps the field in the output.
     */
    @SerializedName("ea")
    @Expose
    protected var id: String? = null
    @SerializedName("eb")
    @Expose
    protected var name: String? = null
    @SerializedName("eq")
    @Expose
    protected var price: Double? = null
    @SerializedName("ga")
    @Expose
    protected var categoryIds: List<String>? = null
    @SerializedName("ef")
    @Expose
    protected var categoryNames: List<String>? = null
    @SerializedName("eh")
    @Expose
    protected var brandName: String? = null
    @SerializedName("gd")
    @Expose
    protected var brandId: String? = null
    @SerializedName("ei")
    @Expose
    protected var variant: String? = null
    @SerializedName("eg")
    @Expose
    protected var keywords: List<String>? = null
    @SerializedName("ge")
    @Expose
    protected var campaignId: String? = null

    /**
     * Id, name and price are required constructor parameters, so a built product always has them.
     * Every other attribute stays null unless its setter is called.
     */
    class Builder(
            val id: String,
            val name: String,
            val price: Double
    ) {
        private var _categoryIds: List<String>? = null
        private var _categoryNames: List<String>? = null
        private var _brandName: String? = null
        private var _brandId: String? = null
        private var _variant: String? = null
        private var _keywords: List<String>? = null
        private var _campaignId: String? = null

        /**
         * Each setter stores the given reference as it is and returns this, so calls can chain.
         * Calling the same setter twice keeps the last value.
         */
        fun setCategoryIds(categoryIds: List<String>): Builder {
            _categoryIds = categoryIds
            return this
        }

        fun setCategoryNames(categoryNames: List<String>): Builder {
            _categoryNames = categoryNames
            return this
        }

        fun setBrandName(brandName: String): Builder {
            _brandName = brandName
            return this
        }

        fun setBrandId(brandId: String): Builder {
            _brandId = brandId
            return this
        }

        fun setVariant(variant: String): Builder {
            _variant = variant
            return this
        }

        fun setKeywords(keywords: List<String>): Builder {
            _keywords = keywords
            return this
        }

        fun setCampaignId(campaignId: String): Builder {
            _campaignId = campaignId
            return this
        }

        fun build(): ObsalioProduct {
            return ObsalioProduct(this)
        }

        /**
         * These read-only getters let the product constructor read the private backing fields.
         */
        val categoryIds: List<String>?
            get() = _categoryIds

        val categoryNames: List<String>?
            get() = _categoryNames

        val brandName: String?
            get() = _brandName

        val brandId: String?
            get() = _brandId

        val variant: String?
            get() = _variant

        val keywords: List<String>?
            get() = _keywords

        val campaignId: String?
            get() = _campaignId
    }

    /**
     * Copies the builder's values one by one. The list fields point at the same list objects the
     * builder holds.
     */
    constructor(builder: Builder) : super() {
        id = builder.id
        name = builder.name
        price = builder.price
        categoryIds = builder.categoryIds
        categoryNames = builder.categoryNames
        brandName = builder.brandName
        brandId = builder.brandId
        variant = builder.variant
        keywords = builder.keywords
        campaignId = builder.campaignId
    }

    /**
     * Leaves every field null. Gson can create the object through this constructor when reading
     * JSON.
     */
    constructor() : super()
}
