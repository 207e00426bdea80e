/*
 * Describes a filter for inbox status counts, assembled through a nested Builder whose setters
 * each return the same builder for chaining; build() copies the builder's current values into a
 * new filter.
 */
package com.obsalio.data

/**
 * **Deprecated.**
 *
 * @see [ObsalioInboxCountFilter]
 */
@Deprecated(
    "categoryList is incorrectly typed as Array<Int>; the backend expects category names as strings. Use ObsalioInboxCountFilter instead.",
    ReplaceWith("ObsalioInboxCountFilter", "com.obsalio.data.ObsalioInboxCountFilter")
)
public class NMInboxStatusCountFilter private constructor(builder: Builder) {

    public val nmInboxStatus: NMInboxStatus = builder.getNmInboxStatus()

    public var includeExpired: Boolean? = builder.getIncludeExpired()

    /**
     * Refers to the same array the builder was given, so later changes to its elements show here
     * too.
     */
    public var categoryList: Array<Int>? = builder.getCategoryList()

    /**
     * @exclude
     */
    public class Builder {
        // Must be set via setInboxStatus before build(), or reading it while the filter is
        // constructed throws UninitializedPropertyAccessException.
        private lateinit var nmInboxStatus: NMInboxStatus
        private var includeExpired: Boolean? = null
        private var categoryList: Array<Int>? = null
        public fun getNmInboxStatus(): NMInboxStatus = nmInboxStatus
        public fun getIncludeExpired(): Boolean? = includeExpired
        public fun getCategoryList(): Array<Int>? = categoryList

        public fun setInboxStatus(inboxStatus: NMInboxStatus): Builder {
            nmInboxStatus = inboxStatus
            return this
        }

        public fun setIncludeExpired(includeExpired: Boolean?): Builder {
            this.includeExpired = includeExpired
            return this
        }

        public fun setCategoryList(categoryList: Array<Int>?): Builder {
            this.categoryList = categoryList
            return this
        }

        // Each call makes a fresh filter.
        public fun build(): NMInboxStatusCountFilter {
            return NMInboxStatusCountFilter(this)
        }
    }
}
