/*
 * Contract for a pluggable service module: it only hands the SDK its NMProviderComponent, and
 * Obsalio.init stores the component of the first configured provider.
 */
package com.obsalio

/**
 * A push/location/referrer service module that the app hands in through
 * ObsalioConfiguration.Builder.addProvider; the SDK reaches the service through its component.
 */
interface NMProvider {
    fun getProviderComponent(): NMProviderComponent
}
