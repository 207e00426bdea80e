/*
 * Turns screen changes into open and close events. onScreenChanged merges bursts of changes into
 * one posted showCurrentPage. That method compares the state manager's page name and fragment list
 * with the current page, closes the old page, moves it into the prev fields and opens the new one.
 * onExit cancels any pending update and closes the page with the exit flag. openedAtMillis doubles
 * as the open flag, so each open is closed at most once.
 */
package com.obsalio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obsalio.core.NMSDKModule

/**
 * Screen flow (app config "sfe"): each page the app shows, named by StateManager's current page
 * name ("Activity" or "Activity|LeafFragment") and fragment list, is sent as ObsalioEventScreenOpen
 * when it shows and ObsalioEventScreenClose (with the seconds it was shown) when the next page
 * replaces it or the app leaves the foreground (exit flag). It lives in com.obsalio because both
 * events are package-private here. A change is read on the next main-loop turn, so an activity and
 * the fragments it resumes right after it give one page.
 */
internal class NMScreenFlowTracker {

    /**
     * Bound to the main looper, so showCurrentPage always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val update = Runnable { showCurrentPage() }

    /**
     * pageId and viewList describe the current page and the prev fields the page before it. Every
     * event carries both pairs, and the prev pair is null until a second page opens.
     */
    private var pageId: String? = null
    private var viewList: List<String>? = null
    private var prevPageId: String? = null
    private var prevViewList: List<String>? = null
    /** When the current page was opened; 0 while no page is open. */
    private var openedAtMillis = 0L

    fun onScreenChanged() {
        // Removing before posting keeps at most one pending update, so several changes in one
        // main-loop turn produce a single page read.
        handler.removeCallbacks(update)
        handler.post(update)
    }

    fun onExit() {
        // The pending update is dropped, so it cannot open a page after this exit close.
        handler.removeCallbacks(update)
        close(true)
    }

    private fun showCurrentPage() {
        val stateManager = NMSDKModule.stateManager
        // With screen flow off nothing is sent, and the stored page fields keep their last values.
        if (!stateManager.isScreenFlowEnabled()) return
        // Without a page name nothing changes.
        val newPageId = stateManager.currentPageName ?: return
        // Copied into a new list, so later changes to the state manager's collection cannot alter
        // the comparison with viewList.
        val newViewList = stateManager.currentFragments?.toList()
        val samePage = newPageId == pageId && newViewList == viewList
        // The same page is opened again only after the app came back to the foreground.
        if (samePage && openedAtMillis != 0L) return
        // Only a new page shifts the prev fields. When the same page reopens after a return to the
        // foreground, prev stays as it was: with page A then B, exit, and back, the reopen sends B
        // with prev A again.
        if (!samePage) {
            close(false)
            prevPageId = pageId
            prevViewList = viewList
        }
        pageId = newPageId
        viewList = newViewList
        // elapsedRealtime does not follow wall-clock changes, so the duration in close stays
        // correct if the device time is changed.
        openedAtMillis = SystemClock.elapsedRealtime()
        NMSDKModule.requestSender.sendRequestEvent(
            ObsalioEventScreenOpen(pageId, prevPageId, viewList, prevViewList))
    }

    private fun close(exit: Boolean) {
        if (openedAtMillis == 0L) return
        // Example: a page opened at 10_000 ms and closed at 12_500 ms gives 2.5 seconds.
        val seconds = (SystemClock.elapsedRealtime() - openedAtMillis) / 1000.0
        // Reset before sending, so a second close, such as onExit followed by a page change, sends
        // nothing.
        openedAtMillis = 0L
        NMSDKModule.requestSender.sendRequestEvent(
            ObsalioEventScreenClose(pageId, prevPageId, viewList, prevViewList, seconds, null, exit))
    }
}
