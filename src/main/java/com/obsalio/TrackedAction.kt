/*
 * Gson model that reads the JSON keys pt, sc and at into path, shortCode and actionType.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class TrackedAction(): BaseModel() {

	@SerializedName("pt")
	@Expose
	val path: String? = null

	@SerializedName("sc")
	@Expose
	val shortCode: String? = null

	@SerializedName("at")
	@Expose
	val actionType: Int? = null
}
