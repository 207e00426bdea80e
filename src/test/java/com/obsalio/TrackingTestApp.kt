/*
 * Supplies the activity and fragments that tracking tests drive, plus helpers that open and close
 * them. openShop simulates a fresh app start: it puts the SDK's lifecycle manager on this test's
 * Application, opens a plain launcher activity and waits for a new session matching the SDK's
 * current id. It then starts ShopActivity and tears the launcher down. Every controller it returns
 * is kept in openActivities, which closeApp empties, so a test must call closeApp for the next
 * openShop to begin from nothing started.
 */
package com.obsalio

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.obsalio.SdkTestSupport.app
import com.obsalio.SdkTestSupport.await
import com.obsalio.SdkTestSupport.backend
import com.obsalio.core.NMSDKModule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The app of the tracking tests: "Shop" shows the fragment "Home" (a button android:id/button1
 * and a check box android:id/checkbox), which the app may replace by "Cart". Screen names come
 * from ObsalioScreenTrackable.
 */
class ShopActivity : FragmentActivity(), ObsalioScreenTrackable {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Adding Home only when there is no saved state keeps a recreated activity from stacking a
        // second fragment on the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        }
    }

    fun showCart() {
        // commitNow runs the replacement synchronously, so Cart is in place when showCart returns.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, CartFragment()).commitNow()
    }

    override fun getObsalioScreenName() = "Shop"
}

class HomeFragment : Fragment(), ObsalioScreenTrackable {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply { id = android.R.id.button1; text = "Buy" })
            addView(CheckBox(context).apply { id = android.R.id.checkbox; text = "Gift" })
        }

    override fun getObsalioScreenName() = "Home"
}

class CartFragment : Fragment(), ObsalioScreenTrackable {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context)

    override fun getObsalioScreenName() = "Cart"
}

/**
 * A file-level list shared by openShop and closeApp, holding the Shop controllers a test has left
 * open.
 */
private val openActivities = mutableListOf<ActivityController<*>>()

/**
 * The app starts afresh (no activity was left started): its first activity opens a session, which
 * brings the backend's app config as it is now; then Shop opens on top, as a launcher would start it.
 */
fun openShop(): ActivityController<ShopActivity> {
    // androidx.startup runs NMInitializer once per process, so only the first test's Application got
    // the SDK's lifecycle callbacks; each test's new Application gets them here, as a fresh process would.
    app().unregisterActivityLifecycleCallbacks(NMSDKModule.lifeCycleManager)
    app().registerActivityLifecycleCallbacks(NMSDKModule.lifeCycleManager)
    val sessions = backend.sessionIds().size
    val launcher = Robolectric.buildActivity(Activity::class.java).setup()
    // Both conditions are needed. A count above the earlier one shows that a new init reached the
    // backend, and a match with the last id shows that the SDK adopted it. The wait allows up to
    // 30 seconds.
    await("a new session", 30_000) { backend.sessionIds().size > sessions && SdkTestSupport.sessionId == backend.sessionIds().last() }
    // The launcher is paused before Shop starts and destroyed after it, in the order a real launch
    // would give.
    launcher.pause()
    val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
    launcher.stop().destroy()
    openActivities.add(shop)
    return shop
}

/** Destroys what a test left open, so that the next test's first activity is a fresh start. */
fun closeApp() {
    openActivities.forEach { it.close() }
    openActivities.clear()
}
