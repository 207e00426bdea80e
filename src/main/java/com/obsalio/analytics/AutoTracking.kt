/*
 * Turns view-show and view-action notifications into analytics requests. For classic Android views
 * it builds a "|"-joined path from the activity name, fragment name, view resource entry name and
 * an optional tag, content description or list row index. Compose and internal callers pass their
 * own identifiers. Both send paths read the current app config on each call. Test devices send the
 * raw path, and other devices send only the short code of a matching tracked entry, logging and
 * dropping unmatched paths. Every ancestor walk goes through one lazy sequence capped at
 * MAX_VIEW_TREE_DEPTH views.
 */
package com.obsalio.analytics

import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.obsalio.core.util.ObsalioUtils
import com.obsalio.core.NMSDKModule
import com.obsalio.core.StateManager
import com.obsalio.core.network.RequestSender
import com.obsalio.analytics.event.ShowViewEvent
import com.obsalio.analytics.event.ShowViewTestEvent
import com.obsalio.analytics.event.ViewActionEvent
import com.obsalio.analytics.event.ViewActionTestEvent
import com.obsalio.analytics.event.ViewActionType
import com.obsalio.findActivity

internal class AutoTracking {

    /**
     * Both dependencies are fetched once, when this instance is constructed; the app config itself
     * is re-read from stateManager on every send.
     */
    private val requestSender: RequestSender = NMSDKModule.requestSender
    private val stateManager: StateManager = NMSDKModule.stateManager

    /**
     * Lazily walks from [view] to the root, yielding each view, bounded by [MAX_VIEW_TREE_DEPTH]
     * so consumers never iterate the hierarchy unboundedly. Logs [depthLimitMessage] if the depth cap
     * is reached.
     */
    private fun selfAndAncestors(view: View, depthLimitMessage: String): Sequence<View> = sequence {
        var current: View? = view
        var depth = 0
        // Ends at the root, where the parent is no longer a View, or after 25 views have been
        // yielded.
        while (current != null && depth < MAX_VIEW_TREE_DEPTH) {
            yield(current)
            current = current.parent as? View
            depth++
        }
        // Runs only if a consumer pulls the sequence to its end. A caller that stops early, such
        // as firstOrNull finding a match, never reaches this log.
        if (depth >= MAX_VIEW_TREE_DEPTH) {
            NMSDKModule.logger.i(depthLimitMessage)
        }
    }

    private fun sendShowViewEvent(path: String) {
        val appConfig = stateManager.appConfig
        if (appConfig.isTestDevice) {
            val testEvent = ShowViewTestEvent()
            testEvent.setPath(path)
            requestSender.sendRequestEvent(testEvent)
        } else {
            val event = ShowViewEvent()
            // A null tracked list or no equal path means the view is untracked. With duplicate
            // paths the first entry wins, and a null short code is sent as an empty string.
            val trackedView = appConfig.trackedViews?.firstOrNull { it.path == path }
            if (trackedView != null) {
                event.setCode(trackedView.shortCode ?: "")
                requestSender.sendRequestEvent(event)
            } else {
                NMSDKModule.logger.d("view path is not in appConfig [$path]")
            }
        }
    }

    private fun sendViewActionEvent(viewPath: String, actionType: ViewActionType) {
        val appConfig = stateManager.appConfig
        if (appConfig.isTestDevice) {
            val testEvent = ViewActionTestEvent()
            testEvent.setActionType(actionType)
            testEvent.setPath(viewPath)
            requestSender.sendRequestEvent(testEvent)
        } else {

            val event = ViewActionEvent()
            event.setActionType(actionType)

            // Same lookup rule as for views, but against the separate trackedActions list.
            val trackedAction = appConfig.trackedActions?.firstOrNull { it.path == viewPath }
            if (trackedAction != null) {
                event.setCode(trackedAction.shortCode ?: "")
                requestSender.sendRequestEvent(event)
            } else {
                NMSDKModule.logger.d("view action path is not in appConfig [$viewPath]")
            }
        }
    }

    private fun getIndexIfInsideRecyclerViewOrListView(view: View): Int? {
        // The first view in the chain whose direct parent is a RecyclerView or ListView is the row
        // item containing the touched view.
        val firstChild = getFirstChildOfRecyclerOrListView(view) ?: return null
        return when (val parent = firstChild.parent) {
            is RecyclerView -> {
                val holder = parent.getChildViewHolder(firstChild)
                // Null holder or an unbound row propagates as null or the adapter's no-position
                // value.
                holder?.absoluteAdapterPosition
            }
            is ListView -> parent.getPositionForView(firstChild)
            else -> null
        }
    }

    private fun getFirstChildOfRecyclerOrListView(view: View): View? =
        selfAndAncestors(view, "Max depth of 25 reached while searching for RecyclerView or ListView parent.")
            .firstOrNull { current ->
                val parent = current.parent
                parent is RecyclerView || parent is ListView
            }

    private fun getViewResourceName(view: View): String? =
        try {
            // A view without an id makes this lookup throw, so it yields null and trackViewAction
            // drops the action.
            view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            null
        }

    private fun getFragmentName(view: View): String? {
        return try {
            // Throws when the view is not hosted by a fragment; that case just omits the fragment
            // segment.
            val fragment = FragmentManager.findFragment<Fragment>(view)
            ObsalioUtils.getTrackableScreenName(fragment)
        } catch (e: Exception) {
            null
        }
    }

    fun trackView(viewPath: String) {
        sendShowViewEvent(viewPath)
    }

    fun trackViewAction(view: View, actionType: ViewActionType) {
        val viewResourceName = getViewResourceName(view)
        if (viewResourceName == null) {
            NMSDKModule.logger.d("View has no resource id, action not tracked")
            return
        }
        var viewPath = viewResourceName
        val viewFragmentName = getFragmentName(view)
        if (!viewFragmentName.isNullOrEmpty()) {
            // Fragment is prefixed before the activity, so the final order is
            // activity|fragment|resource. Activity "Main", fragment "Home", id "buy" and row 3
            // give "Main|Home|buy|3".
            viewPath = "$viewFragmentName|$viewPath"
        }

        val viewActivity = view.findActivity()
        val viewActivityName = viewActivity?.let { ObsalioUtils.getTrackableScreenName(it) } ?: ""
        if (viewActivityName.isNotEmpty()) {
            viewPath = "$viewActivityName|$viewPath"
        }
        // The view's tag or content description is read only when value collection is enabled;
        // otherwise, or when it is blank, the row index inside a RecyclerView/ListView is used.
        val bindingInfo = if (stateManager.appConfig.shouldCollectValues) {
            // Tag takes precedence over content description.
            view.tag?.toString() ?: view.contentDescription?.toString()
        } else {
            null
        }
        // A non-blank tag or description replaces the row index rather than adding to it.
        val indexPath = if (bindingInfo.isNullOrBlank()) {
            getIndexIfInsideRecyclerViewOrListView(view)
        } else {
            bindingInfo
        }

        // Outside any list, no suffix is appended.
        if (indexPath != null) {
            viewPath = "$viewPath|$indexPath"
        }
        sendViewActionEvent(viewPath, actionType)
    }

    fun trackComposeView(viewIdentifier: String) {
        // Compose views have no resource id or activity lookup, so the current page name supplies
        // the prefix.
        sendShowViewEvent("${stateManager.getCurrentPageName()}|$viewIdentifier")
    }

    fun trackComposeAction(viewIdentifier: String) {
        // Compose clicks carry no action type of their own, so UNKNOWN is always reported.
        sendViewActionEvent("${stateManager.getCurrentPageName()}|$viewIdentifier", ViewActionType.UNKNOWN)
    }

    fun trackInternalView(viewIdentifier: String) {
        sendShowViewEvent(viewIdentifier)
    }

    fun trackInternalAction(viewIdentifier: String, actionType: ViewActionType) {
        sendViewActionEvent(viewIdentifier, actionType)
    }

    /**
     * Walks from [view] up to the root to find the nearest clickable view.
     *
     * Returns the first clickable view if it is enabled, or null if it is disabled.
     * A non-clickable view whose parent is a [ListView] is returned; if the parent is a
     * [RecyclerView], null is returned.
     *
     * Returns null if [MAX_VIEW_TREE_DEPTH] is reached without either condition.
     */
    fun findClickActionView(view: View): View? {
        // Checks run per view in this order: clickability first, then a ListView parent, then a
        // RecyclerView parent. A clickable but disabled view ends the search with null rather than
        // continuing upward.
        for (current in selfAndAncestors(view, "Max depth of 25 reached while searching for a clickable view.")) {
            if (current.isClickable) {
                return if (current.isEnabled) current else null
            }
            // A ListView row is returned even when not itself clickable, while a RecyclerView row
            // with no clickable view on the path yields null.
            if (current.parent is ListView) {
                return current
            }
            if (current.parent is RecyclerView) {
                return null
            }
        }
        return null
    }

    companion object {
        /**
         * Upper bound on view-hierarchy depth when looking up ancestors.
         */
        @Deprecated("We don't recommend you to increase this depth. Going deep in the hierarchy could cause UI jank or cause ANR issues.")
        const val MAX_VIEW_TREE_DEPTH: Int = 25
    }
}
