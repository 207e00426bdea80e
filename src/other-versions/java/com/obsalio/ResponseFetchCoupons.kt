/*
 * Gson-mapped response whose 'cps' list holds coupon details; it stays null when the key is
 * missing.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.data.NMCouponDetail

class ResponseFetchCoupons : ResponseBase() {
    @SerializedName("cps")
    @Expose
    var coupons: List<NMCouponDetail>? = null
        private set
}
