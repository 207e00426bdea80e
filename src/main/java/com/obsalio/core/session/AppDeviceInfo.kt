/*
 * Builds a snapshot of the device and app that Gson serializes under short keys. newInstance fills
 * each field from OS build values, the default locale, the SIM country and, when registered, a
 * provider component, while the caller supplies app version and operator details. Region and
 * play-services version can stay null.
 */
package com.obsalio.core.session

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obsalio.BaseModel
import com.obsalio.Obsalio
import java.util.Locale

data class AppDeviceInfo(
    @SerializedName("osV")
    @Expose
    var osVersion: String? = null,
    @SerializedName("appV")
    @Expose
    var appVersion: String? = null,
    @SerializedName("oper")
    @Expose
    var operatorName: String? = null,
    @SerializedName("oc")
    @Expose
    var operatorCode: Int? = null,
    @SerializedName("lang")
    @Expose
    var locale: String? = null,
    @SerializedName("mnf")
    @Expose
    var manufacturer: String? = null,
    @SerializedName("mdl")
    @Expose
    var deviceModel: String? = null,
    @SerializedName("rgn")
    @Expose
    var region: String? = null,
    @SerializedName("psV")
    @Expose
    var playServicesVersion: Int? = null
) : BaseModel() {

    companion object {
        @JvmStatic
        fun newInstance(
            context: Context?,
            applicationVersion: String?,
            operatorName: String?,
            operatorCode: Int?
        ): AppDeviceInfo {
            return AppDeviceInfo().also {
                it.osVersion = Build.VERSION.RELEASE
                it.appVersion = applicationVersion
                it.operatorName = operatorName
                it.operatorCode = operatorCode
                it.locale = Locale.getDefault().toString()
                // A null context fails at the non-null assertion, and any lookup error is
                // swallowed, so region stays null while the remaining fields are still filled.
                try {
                    val telephonyManager =
                        context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val countryISO = telephonyManager.simCountryIso
                    // Uppercasing under a fixed locale gives the same result whatever the device
                    // language, so "us" becomes "US".
                    it.region = countryISO.uppercase(Locale.ENGLISH)
                } catch (e: Exception) {
                    // region is left unset
                }
                it.manufacturer = Build.MANUFACTURER
                it.deviceModel = Build.MODEL
                // Without a registered component the version stays null.
                Obsalio.nmProviderComponent?.let { component ->
                    it.playServicesVersion = component.getMainServiceVersionNr()
                }
            }
        }
    }
}
