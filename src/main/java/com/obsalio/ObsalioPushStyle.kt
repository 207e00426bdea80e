/*
 * Holds a push notification's display settings as read from JSON, with each field bound to a short
 * key through @SerializedName. Setters are private, so values arrive only through reflection-based
 * deserialization such as Gson's and are only read afterwards. The private vibrate, lights and
 * badge flags are exposed through internal should-functions. Carousel entries can be turned back
 * into plain maps by round-tripping each one through Gson.
 */
package com.obsalio

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

open class ObsalioPushStyle {

    /**
     * Style code read from key "id"; it stays 0 when the key is missing, because the field
     * initializer runs before Gson fills in fields.
     */
    @SerializedName("id")
    var pushStyle: Int = 0
        private set

    @SerializedName("sv")
    private var vibrate: Boolean = false

    @SerializedName("hp")
    internal var isHighPriority: Boolean = false
        private set

    @SerializedName("sin")
    internal var smallIconName: String? = null
        private set

    @SerializedName("ac")
    internal var accentColor: String? = null
        private set

    @SerializedName("sind")
    internal var darkSmallIconName: String? = null
        private set

    @SerializedName("acd")
    internal var darkAccentColor: String? = null
        private set

    @SerializedName("lip")
    var largeIconPath: String? = null
        private set

    @SerializedName("ctitle")
    var contentTitle: String? = null
        private set

    @SerializedName("ctext")
    var contentText: String? = null
        private set

    @SerializedName("bctitle")
    var bigContentTitle: String? = null
        private set

    @SerializedName("bctext")
    var bigContentText: String? = null
        private set

    @SerializedName("subtext")
    var subText: String? = null
        private set

    @SerializedName("tnl")
    var thumbnailPath: String? = null
        private set

    @SerializedName("bpp")
    var bigPicturePath: String? = null
        private set

    @SerializedName("blip")
    var bigLargeIconPath: String? = null
        private set

    @SerializedName("crsl")
    var carouselObjects: List<ObsalioCarouselObject>? = null
        private set


    @SerializedName("tv")
    var bannerText: String? = null
        private set
    @SerializedName("tf")
    internal var textFontSize: Int = 0
        private set
    @SerializedName("tc")
    var textColor: String? = null
        private set

    @SerializedName("bgi")
    var backgroundImagePath: String? = null
        private set
    @SerializedName("ri")
    var rightBannerImagePath: String? = null
        private set
    @SerializedName("li")
    var leftBannerImagePath: String? = null
        private set
    @SerializedName("ti")
    var middleBannerImagePath: String? = null
        private set

    @SerializedName("lc")
    internal var lightColor: String? = null
        private set

    @SerializedName("chid")
    internal var channelId: String? = null
        private set

    @SerializedName("chn")
    internal var channelName: String? = null
        private set

    @SerializedName("sound")
    internal var sound: String? = null
        private set

    /**
     * Source retention means the annotation is discarded at compile time and cannot be seen
     * through reflection at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class PushStyle

    /**
     * Returns null when no carousel was deserialized and an empty list for an empty one; otherwise
     * each object becomes a HashMap, in the same order.
     */
    fun retrieveCarouselObjects(): List<HashMap<*, *>>? {
        val result: MutableList<HashMap<*, *>>
        if (carouselObjects != null) {
            result = ArrayList()
            for (carouselObject in carouselObjects!!) {
                // Serializing and then parsing with a default Gson yields map keys named as Gson
                // writes them, and numeric fields come back as Double, so 2 becomes 2.0.
                var jsonCarouselObj = Gson().toJson(carouselObject)
                val carouselObj: HashMap<*, *> = Gson().fromJson(jsonCarouselObj, HashMap::class.java)
                result.add(carouselObj)
            }
            return result
        }
        return null
    }

    internal fun shouldVibrate(): Boolean {
        return vibrate
    }

    /**
     * Like vibrate, these flags are private and read only through the internal functions below;
     * both stay false when their key is absent.
     */
    @SerializedName("el")
    private var enableLights: Boolean = false
    @SerializedName("sb")
    private var showBadge: Boolean = false

    internal fun shouldEnableLights(): Boolean {
        return enableLights
    }

    internal fun shouldShowBadge(): Boolean {
        return showBadge
    }

    companion object {
        const val STYLE_TEXT = 0
        const val STYLE_PICTURE = 1
        const val STYLE_SLIDER = 2
        const val STYLE_CAROUSEL = 3
        const val STYLE_PRODUCT_DISCOVERY = 4
        const val STYLE_BANNER = 5
    }
}
