/*
 * Checks location permission prompts and geofence transitions through a StubProvider built on one
 * StubProviderComponent. The component records the geofences handed to it and supplies the
 * location to send. openPrompt asks the SDK for the permission and builds
 * ObsalioActivityPermission from the intent it started, and answerPrompt gives that activity the
 * user's answer. transition sends ObsalioGeofenceReceiver an intent carrying the component's
 * extras. setUp clears the records last, so only the test's own events are seen.
 */
package com.obsalio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import com.google.gson.JsonPrimitive
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.awaitEvents
import com.obsalio.SdkTestSupport.awaitRequests
import com.obsalio.SdkTestSupport.backend
import com.obsalio.SdkTestSupport.configuration
import com.obsalio.SdkTestSupport.initSdk
import com.obsalio.core.NMSDKModule
import com.obsalio.stubs.provider.StubProvider
import com.obsalio.stubs.provider.StubProviderComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The location permission prompt (n:la, n:blp, then the geofences handed to the
 * provider) and geofence transitions through ObsalioGeofenceReceiver (n:gu, n:lu).
 * The tests share one session: the first one to run opens it.
 */
@RunWith(RobolectricTestRunner::class)
class LocationTest {

    /**
     * The order matters: answerPrompt expects the request to list the permissions in just this
     * order and answers each of the two.
     */
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * JUnit makes a new instance per test, so this geofence list starts empty each time.
     */
    private val component = StubProviderComponent()

    @Before
    fun setUp() {
        // The app declares both location permissions (the SDK requires it); none is granted yet.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName)
            .requestedPermissions = locationPermissions
        // lhe is set in the backend's app config before initSdk. The transition test relies on it
        // for n:lu.
        backend.setAppConfigField("lhe", JsonPrimitive(true))
        initSdk(configuration().addProvider(StubProvider(component)))
        // Taking an Activity through setup is what starts /session/init here.
        if (SdkTestSupport.sessionId == null) {
            Robolectric.buildActivity(Activity::class.java).setup()
            awaitRequests("/session/init")
            await("the session") { SdkTestSupport.sessionId != null }
        }
        // No status reported yet, as after a fresh install.
        NMSDKModule.stateManager.locationPermission = 0
        backend.clearRecords()
    }

    private fun openPrompt(): ObsalioActivityPermission {
        Obsalio.requestLocationPermission()
        val intent = shadowOf(app()).nextStartedActivity
        // setup runs the activity up to resumed, and it asks the system during setup, so the
        // request is there for answerPrompt.
        return Robolectric.buildActivity(ObsalioActivityPermission::class.java, intent).setup().get()
    }

    private fun answerPrompt(activity: ObsalioActivityPermission, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(locationPermissions.toList(), request.requestedPermissions.toList())
        // Granted in the shadow first, so the SDK's own permission checks agree with the result it
        // receives.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(*locationPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
    }

    @Test
    fun grantedPromptReportsWhileInUseAndHandsTheGeofencesToTheProvider() {
        // A limit of 1 keeps only gf-office of the config's geofences; without a limit, gf-office
        // and gf-store both arrive.
        Obsalio.setActiveGeofenceLimit(1)
        val activity = openPrompt()
        answerPrompt(activity, PackageManager.PERMISSION_GRANTED)

        // Above Q a foreground grant also asks the backend for the background prompt (n:blp).
        awaitEvents("n:la", "n:blp")
        assertEquals(4, backend.events("n:la").single().get("fe").asInt)
        assertEquals(4, NMSDKModule.stateManager.locationPermission)
        // The app config's geofences, within the limit the app set.
        assertEquals(listOf("gf-office"), component.geofences.map { it.id })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPromptReportsDeniedAndSetsUpNothing() {
        val activity = openPrompt()
        answerPrompt(activity, PackageManager.PERMISSION_DENIED)

        awaitEvents("n:la")
        assertEquals(2, backend.events("n:la").single().get("fe").asInt)
        assertTrue(component.geofences.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun promptFinishesAtOnceWhenNothingNeedsAsking() {
        shadowOf(app()).grantPermissions(*locationPermissions)

        val activity = openPrompt()

        // Both permissions are already granted, so the activity requests nothing and finishes
        // during setup.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun operationsWaitForTheProviderAndRunWhenItRegisters() {
        // Set to null, so the geofence step after the grant has no component to go to yet.
        Obsalio.nmProviderComponent = null
        answerPrompt(openPrompt(), PackageManager.PERMISSION_GRANTED)
        awaitEvents("n:la")
        assertTrue(component.geofences.isEmpty())

        Obsalio.nmProviderComponent = component

        // There is no await here: the test expects the setter itself to run the waiting
        // operations.
        assertEquals(listOf("gf-office", "gf-store"), component.geofences.map { it.id })
    }

    private fun transition(geofenceId: String, type: GeofenceEventType) {
        // The extras carry the geofence id and the enum's name, under the keys
        // StubProviderComponent defines.
        app().sendBroadcast(
            Intent(app(), ObsalioGeofenceReceiver::class.java)
                .putExtra(StubProviderComponent.EXTRA_GEOFENCE_ID, geofenceId)
                .putExtra(StubProviderComponent.EXTRA_GEOFENCE_TRANSITION, type.name)
        )
    }

    @Test
    fun geofenceTransitionsSendEnterExitAndLocationAndKeepInside() {
        component.location = Location("stub").apply { time = 1_700_000_000_000; accuracy = 12f }

        transition("gf-office", GeofenceEventType.ENTER)
        awaitEvents("n:gu", "n:lu")
        val enter = backend.events("n:gu").single()
        assertEquals("gf-office", enter.get("ea").asString)
        // fy is 0 on enter and 1 on exit for the same geofence.
        assertEquals(0, enter.get("fy").asInt)
        assertTrue(NMSDKModule.stateManager.isGeofenceInside("gf-office"))
        // Location history ("lhe") is on: the provider's location goes out (time and accuracy).
        val location = backend.events("n:lu").first()
        assertEquals(1_700_000_000_000, location.get("fu").asLong)
        assertEquals(12f, location.get("fw").asFloat)

        transition("gf-office", GeofenceEventType.EXIT)
        // n:gu was already seen, so awaitEvents would pass at once; this waits for a second one.
        await("the exit event") { backend.events("n:gu").size == 2 }
        assertEquals(1, backend.events("n:gu")[1].get("fy").asInt)
        assertFalse(NMSDKModule.stateManager.isGeofenceInside("gf-office"))
    }
}
