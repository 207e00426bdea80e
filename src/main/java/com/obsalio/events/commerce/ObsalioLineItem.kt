package com.obsalio.events.commerce

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A product that also carries a count sent under "ec". It is built from a Builder whose values are
 * copied into the inherited product fields.
 */
open class ObsalioLineItem(builder: Builder) : ObsalioProduct() {

    /**
     * Count of this line item.
     */
    @SerializedName("ec")
    @Expose
    private val count: Int

    /**
     * Count of this line item.
     *
     * @return
     * Count of this line item.
     */
    fun getCount(): Int {
        // ObsalioEventPurchase reads this when it totals productCount.
        return count
    }

    /**
     * id, name, price and count are required here. Every other field is optional and stays null if
     * its setter is never called.
     */
    class Builder(val id: String, val name: String, val price: Double, val count: Int) {
        private var categoryIds: List<String>? = null
        private var categoryNames: List<String>? = null
        private var brandName: String? = null
        private var brandId: String? = null
        private var variant: String? = null
        private var keywords: List<String>? = null
        private var campaignId: String? = null

        /**
         * @return
         * IDs of the categories related to the line item e.g. "sports", "shoes", "outdoor"
         */
        fun getCategoryIds(): List<String>? {
            return categoryIds
        }

        /**
         * @return
         * Names of the categories related to the line item e.g. "sports", "shoes", "outdoor"
         */
        fun getCategoryNames(): List<String>? {
            return categoryNames
        }

        /**
         * @return
         * Name of the brand related to the line item.
         */
        fun getBrandName(): String? {
            return brandName
        }

        /**
         * @return
         * ID of the brand related to the line item.
         */
        fun getBrandId(): String? {
            return brandId
        }

        /**
         * @return
         * Variant data of the line item. Size, color, etc.
         */
        fun getVariant(): String? {
            return variant
        }

        /**
         * @return
         * Bunch of key words related to the line item.
         */
        fun getKeywords(): List<String>? {
            return keywords
        }

        /**
         * @return
         * Campaign id if this line item was clicked from a campaign.
         */
        fun getCampaignId(): String? {
            return campaignId
        }

        /**
         * IDs of the categories related to the line item e.g. "sports", "shoes", "outdoor"
         *
         * @param categoryIds categoryIds
         */
        fun setCategoryIds(categoryIds: List<String>): Builder {
            // Each setter returns this so calls can be chained before build(). The list is stored
            // here as passed.
            this.categoryIds = categoryIds
            return this
        }

        /**
         * Names of the categories related to the line item e.g. "sports", "shoes", "outdoor"
         *
         * @param categoryNames categoryNames
         */
        fun setCategoryNames(categoryNames: List<String>): Builder {
            this.categoryNames = categoryNames
            return this
        }

        /**
         * Name of the brand related to the line item.
         *
         * @param brandName brandName
         */
        fun setBrandName(brandName: String): Builder {
            this.brandName = brandName
            return this
        }

        /**
         * ID of the brand related to the line item.
         *
         * @param brandId brandId
         */
        fun setBrandId(brandId: String): Builder {
            this.brandId = brandId
            return this
        }

        /**
         * Variant data of the line item. Size, color, etc.
         *
         * @param variant variant
         */
        fun setVariant(variant: String): Builder {
            this.variant = variant
            return this
        }

        /**
         * Bunch of key words related to the line item.
         *
         * @param keywords keywords
         */
        fun setKeywords(keywords: List<String>): Builder {
            this.keywords = keywords
            return this
        }

        /**
         * Campaign id if this line item was clicked from a campaign.
         *
         * @param campaignId campaignId
         */
        fun setCampaignId(campaignId: String): Builder {
            this.campaignId = campaignId
            return this
        }

        /**
         * Each call creates a new line item from the builder's current values, so one builder can
         * produce several items.
         */
        fun build(): ObsalioLineItem {
            return ObsalioLineItem(this)
        }

    }

    /**
     * Optional builder fields that were never set are passed on as null.
     */
    init {
        id = builder.id
        name = builder.name
        price = builder.price
        categoryNames = builder.getCategoryNames()
        categoryIds = builder.getCategoryIds()
        brandName = builder.getBrandName()
        brandId = builder.getBrandId()
        variant = builder.getVariant()
        keywords = builder.getKeywords()
        // count is a val with no initializer, so this init block must assign it exactly once.
        count = builder.count
        campaignId = builder.getCampaignId()
    }


}
