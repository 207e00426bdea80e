package com.obsalio

/**
 * Initialization parameters for the Obsalio SDK.
 *
 * @property apiKey Your Obsalio API key
 * @property providers List of providers
 * @property baseUrl Optional custom API base URL
 */
data class ObsalioParams @JvmOverloads constructor(
    val apiKey: String,
    val providers: List<NMProvider> = emptyList(),
    val baseUrl: String? = null,
)
