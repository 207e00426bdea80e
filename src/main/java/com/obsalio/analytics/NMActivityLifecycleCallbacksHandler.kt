/*
 * Tracks whether the app is in the foreground, which activity and fragment chain is the visible
 * screen, the campaign parameters of a launch deep link, and the views inside activity and dialog
 * windows, all driven by activity lifecycle calls forwarded to the public methods. Start and stop
 * calls keep a count of started activities, while pause records whether a configuration change is
 * under way; that flag makes start, stop and fragment callbacks return early until the next resume
 * clears it. Fragment lifecycle callbacks registered at creation rebuild the visible fragment
 * chain and push its names to the state manager. On resume, the window callback is wrapped in
 * NMWindowCallback and a global layout listener re-collects the window's view tree into a
 * SparseArray keyed by the activity's or dialog's hashCode, handing that list to the callback;
 * pause and fragment stop remove the listeners and clear the lists.
 */
package com.obsalio.analytics

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.obsalio.ObsalioActivityPush
import com.obsalio.analytics.event.NMLinkTrackEvent
import com.obsalio.core.NMSDKModule
import com.obsalio.core.util.ObsalioUtils

internal class NMActivityLifecycleCallbacksHandler {
    companion object {
        /**
         * Bounds both the level-by-level chain walk and the recursive dialog search, so neither
         * goes more than 10 levels deep.
         */
        private const val MAX_FRAGMENT_TREE_DEPTH = 10

        /**
         * True from the start that finds the counter at 0 until the stop that brings it back to 0.
         */
        @Volatile internal var foregrounded = false
        /**
         * Set by every instance's init and never reset in this class.
         */
        @Volatile internal var isNMActivityLifecycleCallbackSet = false
    }

    /**
     * Count of started but not yet stopped activities. Start and stop both return early during a
     * configuration change, so rotation leaves it unchanged. Example: A starts (0→1), B starts
     * (1→2), A stops (2→1): the app stays in the foreground.
     */
    private var activityCounter: Int = 0
    /**
     * Last name reported on resume; onActivityChanged fires only when a resumed activity's name
     * differs from it.
     */
    private var currentActivityName: String? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Activity hashCode to a flat list of every view collected from that activity's decor view.
     */
    private val childList = SparseArray<ArrayList<View>>()
    private val dialogChildList = SparseArray<ArrayList<View>>()
    /**
     * Dialog hashCode to its layout listener, kept so a later stop or repeated resume can remove
     * exactly that listener.
     */
    private val dialogGlobalLayoutListeners = SparseArray<ViewTreeObserver.OnGlobalLayoutListener>()
    /**
     * Shared by all activities and reset at each startListeningTouchEvents, so only the listener
     * added last relies on it.
     */
    private var isOnGlobalLayoutListenerCalledOnce = false
    /**
     * Taken from Activity.isChangingConfigurations at pause and cleared at the next resume.
     */
    internal var isChangingConfigurations = false

    init {
        isNMActivityLifecycleCallbackSet = true
    }

    /**
     * Opaque URIs such as "mailto:x" are skipped because Uri cannot read query parameters from
     * them.
     */
    private fun processLaunchDeepLinkIfPresent(deepLinkData: Uri?) {
        if (deepLinkData != null && deepLinkData.isHierarchical) {
            val queryParameterNames = deepLinkData.queryParameterNames
            if (queryParameterNames != null) {
                // A campaign id alone only updates the push id. Example: "?nm_campid=7" updates
                // the push id to "7" and sends nothing, while "?nm_campid=7&nm_fid=f" also stores
                // flow id "f" and sends a link event carrying campaign 7.
                if (queryParameterNames.contains("nm_campid")) {
                    val campaignId = deepLinkData.getQueryParameter("nm_campid")
                    // An empty nm_campid does not update the push id, but it is still copied into
                    // the link event below.
                    if (!TextUtils.isEmpty(campaignId)) {
                        NMSDKModule.stateManager.updatePushIdFromCampaignDeepLink(campaignId)
                    }
                }
                if (queryParameterNames.contains("nm_fid")) {
                    val linkTrackEvent = NMLinkTrackEvent()
                    if (queryParameterNames.contains("nm_campid")) {
                        linkTrackEvent.setCampaignId(deepLinkData.getQueryParameter("nm_campid"))
                    }
                    if (queryParameterNames.contains("nm_campname")) {
                        linkTrackEvent.setCampaignName(deepLinkData.getQueryParameter("nm_campname"))
                    }
                    if (queryParameterNames.contains("nm_source")) {
                        linkTrackEvent.setSource(deepLinkData.getQueryParameter("nm_source"))
                    }
                    if (queryParameterNames.contains("nm_medium")) {
                        linkTrackEvent.setMedium(deepLinkData.getQueryParameter("nm_medium"))
                    }
                    NMSDKModule.stateManager.updateFlowId(deepLinkData.getQueryParameter("nm_fid"))
                    NMSDKModule.requestSender.sendRequestEvent(linkTrackEvent)
                }
            }
        }
    }

    private fun registerFragmentLifecycleCallbacks(
        fragmentActivity: FragmentActivity,
        fragmentManager: FragmentManager
    ) {
        // The final true makes the callbacks fire for fragments nested in child managers too, not
        // only those added directly to the activity.
        fragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    super.onFragmentResumed(fm, f)
                    // Fragments recreated during a rotation do not report screens; the chain is
                    // rebuilt after the next resume.
                    if (isChangingConfigurations) return
                    updateCurrentScreen(fragmentActivity)
                    // Only a DialogFragment that currently has a Dialog gets its window tracked;
                    // other fragments yield null here.
                    val dialog = (f as? DialogFragment)?.dialog
                    if (dialog != null) {
                        startListeningTouchEventsForDialog(dialog)
                    }
                }

                override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
                    super.onFragmentStopped(fm, f)
                    if (isChangingConfigurations) return
                    updateCurrentScreen(fragmentActivity)
                    val dialog = (f as? DialogFragment)?.dialog
                    if (dialog != null) {
                        stopListeningTouchEventsForDialog(dialog)
                    }
                }
            },
            true
        )
    }

    /**
     * An empty chain falls back to the activity name only when no fragment is still on its way to
     * resumed; otherwise state is left alone until that fragment's own resume calls this again.
     * Example: an activity hosting a NavHostFragment that shows a home fragment gives the chain
     * [host, home], the page name "activity|home" and the name list of both.
     */
    internal fun updateCurrentScreen(activity: FragmentActivity) {
        val root = activity.supportFragmentManager
        val chain = resolveScreenChain(root)
        val activityName = ObsalioUtils.getTrackableScreenName(activity)
        if (chain.isEmpty()) {
            if (!hasPendingScreen(root)) {
                NMSDKModule.stateManager.setCurrentPageName(activityName)
                NMSDKModule.stateManager.setCurrentFragments(null)
            }
            return
        }
        val leaf = chain.last()
        // When the leaf container's children are not resumed yet, the leaf is not treated as the
        // screen; their resume callback recomputes the chain.
        if (isContainer(leaf) && hasPendingScreen(leaf.childFragmentManager)) return
        NMSDKModule.stateManager
            .setCurrentPageName(activityName + "|" + ObsalioUtils.getTrackableScreenName(leaf))
        val current = getNamesFromFragmentList(chain)
        // ArrayList equality is element by element, so the same names in the same order do not
        // fire onFragmentChanged again.
        if (current != NMSDKModule.stateManager.getCurrentFragments()) {
            NMSDKModule.stateManager.setCurrentFragments(current)
            NMSDKModule.obsalioCallbacks.onFragmentChanged(activity, current)
        }
    }

    // Walks down from the root manager, following dialogs and nav hosts, collecting the visible screen at each level.
    private fun resolveScreenChain(rootManager: FragmentManager?): List<Fragment> {
        val chain = mutableListOf<Fragment>()
        var fragmentManager = rootManager
        var depth = 0
        while (fragmentManager != null && depth < MAX_FRAGMENT_TREE_DEPTH) {
            // At each level a showing dialog wins over a regular screen fragment, and the walk
            // ends at the first level with neither.
            val next = findTopShowingDialog(fragmentManager, 0)
                ?: findTopScreenFragment(fragmentManager) ?: break
            chain.add(next)
            fragmentManager = if (isContainer(next)) next.childFragmentManager else null
            depth++
        }
        return chain
    }

    /**
     * Fragments are scanned newest-added first and depth-first into their child managers, so a
     * dialog nested under a later fragment is found before an earlier sibling's dialog.
     */
    private fun findTopShowingDialog(manager: FragmentManager, depth: Int): Fragment? {
        if (depth >= MAX_FRAGMENT_TREE_DEPTH) return null
        for (f in manager.fragments.asReversed()) {
            if (f == null || !f.isAdded || f.isRemoving) continue
            if (isShowingDialog(f)) return f
            findTopShowingDialog(f.childFragmentManager, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * The primary navigation fragment is preferred when visible; otherwise the most recently added
     * visible fragment is taken.
     */
    private fun findTopScreenFragment(manager: FragmentManager): Fragment? {
        val primary = manager.primaryNavigationFragment
        if (primary != null && isVisibleScreen(primary)) return primary
        return manager.fragments.asReversed().firstOrNull { it != null && isVisibleScreen(it) }
    }

    /**
     * Only containers have their child manager walked by resolveScreenChain.
     */
    private fun isContainer(fragment: Fragment) =
        isShowingDialog(fragment) || fragment is NavHostFragment

    /**
     * Pending means a fragment that is neither removing nor hidden but not resumed yet; an empty
     * manager has nothing pending.
     */
    private fun hasPendingScreen(manager: FragmentManager): Boolean {
        val fragments = manager.fragments
        if (fragments.isEmpty()) return false
        return fragments.any {
            it != null && !it.isRemoving && !it.isHidden && !it.isResumed
        }
    }

    private fun isShowingDialog(fragment: Fragment): Boolean {
        return fragment is DialogFragment &&
            fragment.showsDialog &&
            fragment.isResumed &&
            !fragment.isRemoving
    }

    private fun isVisibleScreen(fragment: Fragment): Boolean {
        // Dialog-style fragments are left to findTopShowingDialog; a DialogFragment with
        // showsDialog false counts as an ordinary embedded fragment.
        if (fragment is DialogFragment && fragment.showsDialog) return false
        return fragment.isAdded &&
            fragment.isResumed &&
            !fragment.isRemoving &&
            !fragment.isHidden &&
            fragment.view != null
    }

    /**
     * Returns before touching the window when input actions are disabled.
     */
    private fun startListeningTouchEvents(activity: Activity) {
        if (!NMSDKModule.stateManager.isInputActionEnabled()) return
        isOnGlobalLayoutListenerCalledOnce = false
        val window = activity.window
        attachWindowCallback(window)
        // The first layout pass is skipped because the views are refreshed right before the listener is added.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isOnGlobalLayoutListenerCalledOnce) {
                refreshViews(window, activity.hashCode(), childList)
            }
            isOnGlobalLayoutListenerCalledOnce = true
        }
        globalLayoutListener = listener
        // If the observer is no longer alive, the listener is stored but neither added nor
        // preceded by a view scan.
        if (window.decorView.rootView.viewTreeObserver.isAlive) {
            refreshViews(window, activity.hashCode(), childList)
            window.decorView.rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * The dialog's hashCode keys both its view list and its listener, so start and stop on the
     * same Dialog object meet the same entries.
     */
    internal fun startListeningTouchEventsForDialog(dialog: Dialog) {
        val window = dialog.window
        if (!NMSDKModule.stateManager.isInputActionEnabled() || window == null) return
        val key = dialog.hashCode()
        attachWindowCallback(window)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            refreshViews(window, key, dialogChildList)
        }
        // A dialog resumed again without a stop still has its earlier listener: it is replaced.
        dialogGlobalLayoutListeners.get(key)?.let { window.decorView.rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        dialogGlobalLayoutListeners.put(key, listener)
        val rootDecorView = window.decorView.rootView
        if (rootDecorView.viewTreeObserver.isAlive) {
            refreshViews(window, key, dialogChildList)
            rootDecorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * The old list is dropped before the walk so views removed since the last layout pass do not
     * linger; the new list reaches the callback only when it is an NMWindowCallback.
     */
    private fun refreshViews(
        window: Window,
        key: Int,
        targetList: SparseArray<ArrayList<View>>,
    ) {
        clearChildList(key, targetList)
        findChildren(window.decorView, key, targetList)
        val callback = window.callback
        if (callback is NMWindowCallback) {
            callback.setChildList(targetList.get(key))
        }
    }

    private fun stopListeningTouchEvents(activity: Activity) {
        // Read before the early returns; the field is not cleared after removal, so it keeps the
        // listener added last.
        val layoutListener = globalLayoutListener
        if (!NMSDKModule.stateManager.isInputActionEnabled()) return
        if (layoutListener == null) return
        if (!activity.window.decorView.rootView.viewTreeObserver.isAlive) return
        clearViews(activity)
        activity.window.decorView.rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * The map entry is dropped even when the observer is dead, so a later start adds a fresh
     * listener without removing a stale one.
     */
    internal fun stopListeningTouchEventsForDialog(dialog: Dialog) {
        val window = dialog.window
        if (!NMSDKModule.stateManager.isInputActionEnabled() || window == null) return
        val key = dialog.hashCode()
        val listener = dialogGlobalLayoutListeners.get(key)
        val rootDecorView = window.decorView.rootView
        if (listener != null && rootDecorView.viewTreeObserver.isAlive) {
            rootDecorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        dialogGlobalLayoutListeners.remove(key)
        clearDialogViews(dialog, key)
    }

    /**
     * Passing null leaves the window callback without any collected views.
     */
    private fun clearViews(activity: Activity) {
        clearChildList(activity.hashCode(), childList)
        val callback = activity.window.callback
        if (callback is NMWindowCallback) {
            callback.setChildList(null)
        }
    }

    private fun clearDialogViews(dialog: Dialog, key: Int) {
        clearChildList(key, dialogChildList)
        val callback = dialog.window?.callback
        if (callback is NMWindowCallback) {
            callback.setChildList(null)
        }
    }

    /**
     * Child groups are recursed into before the child itself is added, so descendants come before
     * their parent group and the root decor view is never added. Example: decor with a layout
     * holding a button and a text view gives [button, text view, layout].
     */
    private fun findChildren(
        v: View,
        key: Int,
        targetList: SparseArray<ArrayList<View>>,
    ) {
        if (v !is ViewGroup) {
            addViewToList(v, key, targetList)
            return
        }
        val count = v.childCount
        for (i in 0 until count) {
            val child = v.getChildAt(i)
            if (child is ViewGroup) {
                findChildren(child, key, targetList)
            }
            addViewToList(child, key, targetList)
        }
    }

    private fun addViewToList(
        view: View,
        key: Int,
        targetList: SparseArray<ArrayList<View>>,
    ) {
        // The list is created on the first view for a key; putting it back each time is harmless
        // because it is the same object.
        var newList = targetList.get(key)
        if (newList == null) {
            newList = ArrayList()
        }
        newList.add(view)
        targetList.put(key, newList)
    }

    private fun clearChildList(key: Int, targetList: SparseArray<ArrayList<View>>) {
        // Clearing in place before removing empties the ArrayList for any holder that still
        // references it.
        targetList.get(key)?.clear()
        targetList.remove(key)
    }

    private fun attachWindowCallback(window: Window) {
        val currentCallback = window.callback
        // Wrapping only when not already wrapped means repeated resumes keep a single
        // NMWindowCallback layer.
        if (currentCallback !is NMWindowCallback) {
            window.callback = NMWindowCallback(currentCallback)
        }
    }

    private fun getNamesFromFragmentList(fragments: List<Fragment>?): ArrayList<String> {
        val screenNames = ArrayList<String>()
        if (fragments.isNullOrEmpty()) return screenNames
        for (f in fragments) {
            screenNames.add(ObsalioUtils.getTrackableScreenName(f))
        }
        return screenNames
    }

    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!NMSDKModule.stateManager.getSdkState().isOperating) return
        // Runs only for a cold start: no started activity, no rotation in progress and no restored
        // state; a push activity still gets its deep link processed but does not fire onOpen.
        if (activityCounter == 0 && !isChangingConfigurations && savedInstanceState == null) {
            if (activity.javaClass != ObsalioActivityPush::class.java) {
                NMSDKModule.obsalioCallbacks.onOpen()
            }
            try {
                processLaunchDeepLinkIfPresent(if (activity.intent != null) activity.intent.data else null)
            } catch (e: Exception) { }
        }
        val isFragmentFlowEnabled = NMSDKModule.stateManager.isScreenFlowEnabled()
        // During a rotation the stored fragment names survive so the recreated fragments are not
        // reported as a change.
        if (isFragmentFlowEnabled && !isChangingConfigurations) {
            NMSDKModule.stateManager.setCurrentFragments(null)
        }
        // Fragment callbacks are only available on FragmentActivity and are only needed for screen
        // flow or input actions.
        if ((isFragmentFlowEnabled || NMSDKModule.stateManager.isInputActionEnabled()) &&
            activity is FragmentActivity
        ) {
            registerFragmentLifecycleCallbacks(activity, activity.supportFragmentManager)
        }
    }

    /**
     * Page name, current activity and active state are updated even when the SDK is not operating;
     * only the onForeground callback depends on it.
     */
    fun onActivityStarted(activity: Activity) {
        if (isChangingConfigurations) return
        val activityName = ObsalioUtils.getTrackableScreenName(activity)
        NMSDKModule.stateManager.setCurrentPageName(activityName)
        NMSDKModule.stateManager.setCurrentActivity(activity)
        NMSDKModule.stateManager.setAppActive(true)
        if (activityCounter == 0) {
            foregrounded = true
            if (NMSDKModule.stateManager.getSdkState().isOperating) {
                NMSDKModule.obsalioCallbacks.onForeground()
            }
        }
        activityCounter++
    }

    fun onActivityResumed(activity: Activity) {
        if (!NMSDKModule.stateManager.getSdkState().isOperating) return
        // Resume ends a configuration change, so counting and fragment callbacks work again from
        // here on.
        isChangingConfigurations = false
        startListeningTouchEvents(activity)
        val activityName = ObsalioUtils.getTrackableScreenName(activity)
        if (currentActivityName != activityName) {
            currentActivityName = activityName
            NMSDKModule.stateManager.setCurrentPageName(currentActivityName)
            NMSDKModule.obsalioCallbacks.onActivityChanged(activity)
        }
    }

    fun onActivityPaused(activity: Activity) {
        if (!NMSDKModule.stateManager.getSdkState().isOperating) return
        stopListeningTouchEvents(activity)
        // Set after listening stops. Example rotation: pause sets true, stop and destroy skip
        // their work, create neither fires onOpen nor resets fragments, start is skipped, and
        // resume clears it, leaving the counter at its earlier value.
        isChangingConfigurations = activity.isChangingConfigurations
    }

    fun onActivityStopped(activity: Activity) {
        if (isChangingConfigurations) return
        activityCounter--
        if (activityCounter == 0) {
            // Only the stop that drops the counter to 0 moves the app to the background and fires
            // onBackground.
            NMSDKModule.stateManager.setAppActive(false)
            foregrounded = false
            if (NMSDKModule.stateManager.getSdkState().isOperating) {
                NMSDKModule.obsalioCallbacks.onBackground()
                NMSDKModule.stateManager.removeInstantPopup()
            }
        }
    }

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    fun onActivityDestroyed(activity: Activity) {
        if (!NMSDKModule.stateManager.getSdkState().isOperating) return
        // During a rotation the views are kept; the recreated activity's resume collects them
        // again.
        if (!isChangingConfigurations) {
            clearViews(activity)
        }
    }

    /**
     * Empties all three maps without removing any listener from a view tree or changing any window
     * callback.
     */
    fun clearAllTrackedViews() {
        childList.clear()
        dialogChildList.clear()
        dialogGlobalLayoutListeners.clear()
    }
}
