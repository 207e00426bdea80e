package com.obsalio.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Represents the detailed information of coupon on Obsalio system.
 */
public data class NMCouponDetail(
    /**
     * The ID of the coupon on Obsalio system
     */
    @SerializedName("cid")
    @Expose
    val couponId: String? = null,

    /**
     * The name of the coupon on Obsalio system
     */
    @SerializedName("name")
    @Expose
    val name: String? = null,

    /**
     * The code of the coupon on Obsalio system
     */
    @SerializedName("code")
    @Expose
    val code: String? = null,

    /**
     * The assign date of the coupon on Obsalio system in milliseconds
     */
    @SerializedName("ad")
    @Expose
    val assignDate: Long? = null,

    /**
     * The expire date of the coupon on Obsalio system in milliseconds
     */
    @SerializedName("ed")
    @Expose
    val expireDate: Long? = null,
)
