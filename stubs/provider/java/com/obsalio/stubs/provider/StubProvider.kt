// Stand-in for the push/location/referrer/ad-id/review services (FCM, HMS, Play services), for the tests and the example.
package com.obsalio.stubs.provider

import com.obsalio.NMProvider
import com.obsalio.NMProviderComponent

/**
 * What a provider module (nmfcm/nmhms) hands to ObsalioConfiguration.Builder.addProvider. The run
 * sets what the services would answer on [component].
 */
class StubProvider(val component: StubProviderComponent = StubProviderComponent()) : NMProvider {

    override fun getProviderComponent(): NMProviderComponent = component
}
