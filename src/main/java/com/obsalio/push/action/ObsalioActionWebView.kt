/*
 * Reads a web view action's settings from its JSON payload once, at construction: each property
 * looks up one short key from the companion object, and an absent key gives null, false or an
 * empty string instead.
 */
package com.obsalio.push.action

import com.google.gson.JsonObject

/**
 * Web View Action
 *      "url": webViewUrl,
 *      "tid": templateId,
 *      "tprms": templateParams,
 *      "fsc": isFullScreen (default false),
 *      "pbr": round corner type (default ""),
 *      "anim": animation style (default null)
 */
class ObsalioActionWebView(jsonObject: JsonObject) : ObsalioAction(jsonObject) {
    companion object {
        private const val WEB_VIEW_URL = "url"
        private const val WEB_VIEW_TEMPLATE_ID = "tid"
        private const val WEB_VIEW_TEMPLATE_PARAMS = "tprms"
        private const val WEB_VIEW_IS_FULL_SCREEN = "fsc"
        private const val WEB_VIEW_CORNER_RADIUS = "pbr"
        private const val WEB_VIEW_ANIMATION_STYLE = "anim"
    }

    /**
     * WebView URL
     */
    val webViewUrl: String? = if (jsonObject.has(WEB_VIEW_URL)) {
        jsonObject.get(WEB_VIEW_URL).asString
    } else null

    /**
     * Template ID
     */
    val webViewTemplateId: String? = if (jsonObject.has(WEB_VIEW_TEMPLATE_ID)) {
        jsonObject.get(WEB_VIEW_TEMPLATE_ID).asString
    } else null

    /**
     * Template Parameters
     */
    val webViewTemplateParams: Map<String, String>? = if (jsonObject.has(WEB_VIEW_TEMPLATE_PARAMS)) {
        // getAsJsonObject casts, so tprms must be a JSON object; each value goes through asString,
        // so {"n":5} yields the entry n="5".
        val templateData: JsonObject = jsonObject.getAsJsonObject(WEB_VIEW_TEMPLATE_PARAMS)
        val templateParamsSet = templateData.entrySet()
        val parameters: MutableMap<String, String> = HashMap(templateParamsSet.size)
        for ((key, element) in templateParamsSet) parameters[key] = element.asString

        parameters
    } else null

    /**
     * Full Screen option for WebView
     */
    val isWebViewFullScreen: Boolean = if (jsonObject.has(WEB_VIEW_IS_FULL_SCREEN)) {
        // Gson reads a string primitive here with parseBoolean, so "true" gives true and any other
        // text gives false.
        jsonObject.get(WEB_VIEW_IS_FULL_SCREEN).asBoolean
    } else false

    /**
     * Rounded Corner type
     */
    val webViewCornerRadius: String =
        if (jsonObject.has(WEB_VIEW_CORNER_RADIUS)) {
            // A value Gson cannot read as a string, such as a nested object, falls back to the
            // same empty string as an absent key.
            try {
                jsonObject.get(WEB_VIEW_CORNER_RADIUS).asString
            } catch (e: Exception) {
                ""
            }
        } else {
            ""
        }

    /**
     * Animation style for the WebView
     */
    val animationStyle = if (jsonObject.has(WEB_VIEW_ANIMATION_STYLE)) {
        // A non-string value, like an array, is caught and leaves the style null, just as when the
        // key is absent.
        try {
            jsonObject.get(WEB_VIEW_ANIMATION_STYLE).asString
        } catch (ex: Exception) {
            null
        }
    } else {
        null
    }
}
