/*
 * Describes the user profile attributes that Gson serializes under short keys, pa through po. Each
 * field is a val holding its own NMProfileAttribute or NMProfileAttributeCollection. Callers
 * therefore queue changes on the existing objects rather than replacing them. The class is open
 * for subclassing.
 */
package com.obsalio

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Date

open class NMUserProfile {
    @SerializedName("pa")
    @Expose
    val name: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("pb")
    @Expose
    val surname: NMProfileAttribute<String> = NMProfileAttribute()
    
    @SerializedName("pc")
    @Expose
    val externalSegments: NMProfileAttributeCollection<MutableList<String>> = NMProfileAttributeCollection()

    @SerializedName("pd")
    @Expose
    val gender: NMProfileAttribute<Gender> = NMProfileAttribute()

    @SerializedName("pe")
    @Expose
    val dateOfBirth: NMProfileAttribute<Date> = NMProfileAttribute()

    @SerializedName("pf")
    @Expose
    val maritalStatus: NMProfileAttribute<MaritalStatus> = NMProfileAttribute()

    @SerializedName("pg")
    @Expose
    val childCount: NMProfileAttribute<Int> = NMProfileAttribute()

    @SerializedName("ph")
    @Expose
    val country: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("pi")
    @Expose
    val state: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("pj")
    @Expose
    val city: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("pk")
    @Expose
    val district: NMProfileAttribute<String> = NMProfileAttribute()
    
    @SerializedName("pl")
    @Expose
    val occupation: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("pm")
    @Expose
    val industry: NMProfileAttribute<String> = NMProfileAttribute()
    
    @SerializedName("pn")
    @Expose
    val favoriteTeam: NMProfileAttribute<String> = NMProfileAttribute()

    @SerializedName("po")
    @Expose
    val language: NMProfileAttribute<String> = NMProfileAttribute()
}
