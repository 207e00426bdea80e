/*
 * Describes a piece of media content as a Gson model with read-only fields apart from the category
 * lists. Because the constructor is private, it is made only through the nested Builder. The
 * builder takes id, name and a numeric type up front, plus optional provider, keywords and
 * category lists through chained setters. Its build method hands the builder to the constructor,
 * whose init block copies each value.
 */
package com.obsalio.events.media

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel

/**
 * ObsalioContent is the base content class.
 *
 * Any `ObsalioEventContent` can use this content to send various content related events.
 *
 */
class ObsalioContent private constructor(builder: Builder) : BaseModel() {
    /**
     * id, name, keywords and the category keys use the same wire keys as ObsalioProduct.
     */
    @SerializedName("ea")
    @Expose
    private val id: String

    @SerializedName("eb")
    @Expose
    private val name: String

    /**
     * Any Int is accepted here. The companion constants name 0 to 4, for example TYPE_VIDEO gives
     * 3, but nothing checks that the value is one of them.
     */
    @SerializedName("ed")
    @Expose
    private val type: Int

    @SerializedName("ee")
    @Expose
    private val provider: String?

    @SerializedName("eg")
    @Expose
    private val keywords: List<String>?

    @SerializedName("ga")
    @Expose
    @JvmField
    protected var categoryIds: List<String>? = null

    @SerializedName("ef")
    @Expose
    @JvmField
    protected var categoryNames: List<String>? = null

    @Retention(AnnotationRetention.SOURCE)
    annotation class ContentType

    /**
     * The class and its setters are open, so a subclass can override how values are collected.
     * Unlike the product builder, these setters accept null, which clears a value set earlier.
     */
    open class Builder(
            val id: String,
            val name: String,
            val type: Int
    ) {
        private var _categoryIds: List<String>? = null
        private var _categoryNames: List<String>? = null
        private var _provider: String? = null
        private var _keywords: List<String>? = null

        open fun setCategoryIds(categoryIds: List<String>?): Builder {
            _categoryIds = categoryIds
            return this
        }

        open fun setCategoryNames(categoryNames: List<String>?): Builder {
            _categoryNames = categoryNames
            return this
        }

        open fun setProvider(provider: String?): Builder {
            _provider = provider
            return this
        }

        open fun setKeywords(keywords: List<String>?): Builder {
            _keywords = keywords
            return this
        }

        open fun build(): ObsalioContent {
            return ObsalioContent(this)
        }

        val categoryIds: List<String>?
            get() = _categoryIds

        val categoryNames: List<String>?
            get() = _categoryNames

        val provider: String?
            get() = _provider

        val keywords: List<String>?
            get() = _keywords
    }

    companion object {
        const val TYPE_OTHER = 0
        const val TYPE_IMAGE = 1
        const val TYPE_AUDIO = 2
        const val TYPE_VIDEO = 3
        const val TYPE_TEXT = 4
    }

    /**
     * This block runs after the property initializers above it. categoryIds and categoryNames are
     * first set to null and then overwritten here. Each val without an initializer must be
     * assigned in this block for the class to compile.
     */
    init {
        id = builder.id
        name = builder.name
        type = builder.type
        provider = builder.provider
        keywords = builder.keywords
        categoryIds = builder.categoryIds
        categoryNames = builder.categoryNames
    }
}
