/*
 * Gson fills this value holder through its no-argument constructor, so field initializers run
 * first and a missing key leaves 0 or null.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One geofence of the app config's list, handed to the provider component, which registers a
 * circular region for it. The id comes back in the enter/exit events ("ea" of EventGeofence).
 */
class ObsalioGeofence() : BaseModel() {

	@SerializedName("id")
	@Expose
	val id: String? = null

	@SerializedName("lat")
	@Expose
	val latitude: Double = 0.0

	@SerializedName("lon")
	@Expose
	val longitude: Double = 0.0

	/**
	 * Radius of the region in metres.
	 */
	@SerializedName("rad")
	@Expose
	val radius: Float = 0f
}
