/*
 * Wraps an existing window callback so that taps on the window can be reported as view actions
 * while every window callback still reaches the wrapped one unchanged. Each touch is first given
 * to a gesture detector, but only while the SDK state is operating. On a single-tap-up, the tap
 * point is hit-tested against the list last supplied through setChildList, and the smallest
 * visible view containing it is picked. That view, and the click-action view that autoTracking
 * finds for it, are then sent as view actions.
 */
package com.obsalio.analytics

import android.graphics.Rect
import android.view.ActionMode
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.SwitchCompat

import com.obsalio.NMMainModule
import com.obsalio.analytics.event.ViewActionType
import com.obsalio.core.NMSDKModule

import java.util.ArrayList

/**
 * The wrapped callback must be non-null before any window callback arrives, because every override
 * dereferences it with !!.
 */
internal class NMWindowCallback(private val localCallback: Window.Callback?) : Window.Callback {
    /**
     * Holds the candidate views for hit testing. It is stored by reference, so later changes the
     * caller makes to that list are seen by the next tap.
     */
    private var childList: ArrayList<View> = arrayListOf()

    private val autoTracking: AutoTracking = NMSDKModule.autoTracking

    /**
     * Only onSingleTapUp is overridden, so scrolls, flings and long presses never trigger a
     * lookup.
     */
    private val gestureDetector: GestureDetector =
            GestureDetector(NMMainModule.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    findView(e.x, e.y)

                    return true
                }
            })

    /**
     * Picks the innermost view under the tap. A child replaces the current pick only when it is
     * strictly narrower and strictly shorter, so a 300x100 view found first beats a 200x150 view
     * that also covers the tap. Among views of equal size, the earliest in the list wins.
     */
    private fun findView(x: Float, y: Float) {
        var selectedView: View? = null
        // These are starting bounds, so a view at least this wide or tall can never be picked.
        var minWidth = 999999
        var minHeight = 999999

        childList.forEach { child ->
            val hitRect = Rect()
            // This is the visible portion of the view, so clipped parts cannot match. The boolean
            // result is not checked.
            child.getGlobalVisibleRect(hitRect)

            // The comparisons are strict, so a tap exactly on an edge of the rectangle does not
            // count as inside it.
            if (hitRect.left < x && hitRect.right > x && hitRect.bottom > y && hitRect.top < y && child.width < minWidth && child.height < minHeight) {
                minWidth = child.width
                minHeight = child.height
                selectedView = child
            }
        }

        // This is called even when nothing matched, and the null case is handled there.
        sendClickedViewEvent(selectedView)
    }

    private fun sendClickedViewEvent(clickedView: View?) {
        // If no view was found at the touch coordinates do not send event.
        if (clickedView == null) {
            NMSDKModule.logger.d("No view was found at the given coordinates")
            return
        }

        // Send a view action event for the clickedView.
        autoTracking.trackViewAction(clickedView, resolveActionType(clickedView))

        // Find the view holding the click action for the clicked view.
        val parent = autoTracking.findClickActionView(clickedView)
        // Compare by reference so the clicked view is not tracked twice.
        if (parent != null && parent !== clickedView) {
            autoTracking.trackViewAction(parent, resolveActionType(parent))
        }
    }

    /**
     * The branch order matters because these widgets inherit from one another. CheckBox,
     * RadioButton, Switch and ToggleButton are all Buttons, and Button is a TextView, so a
     * CheckBox yields CHECKBOX rather than BUTTON or TEXT.
     */
    private fun resolveActionType(view: View): ViewActionType =
        when(view) {
            is Switch, is SwitchCompat, is ToggleButton -> {
                ViewActionType.SWITCH
            }
            is CheckBox -> {
                ViewActionType.CHECKBOX
            }
            is RadioButton -> {
                ViewActionType.RADIO
            }
            is Button, is ImageButton -> {
                ViewActionType.BUTTON
            }
            is Spinner, is NumberPicker -> {
                ViewActionType.PICKER
            }
            is DatePicker -> {
                ViewActionType.DATE_PICKER
            }
            is SeekBar -> {
                ViewActionType.SEEK_BAR
            }
            is TextView -> {
                ViewActionType.TEXT
            }
            else -> {
                ViewActionType.VIEW
            }
        }

    /**
     * Passing null clears the list, after which every tap logs that no view was found.
     */
    fun setChildList(childList: ArrayList<View>?) {
        this.childList = childList ?: arrayListOf()
    }

    /**
     * This and every later override except dispatchTouchEvent only forward to the wrapped callback
     * and return its result.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return localCallback!!.dispatchKeyEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return localCallback!!.dispatchKeyShortcutEvent(event)
    }

    /**
     * The detector's return value is ignored, and the wrapped callback's result is always
     * returned, so tracking never consumes or alters the touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (NMSDKModule.stateManager.sdkState.isOperating)
            gestureDetector.onTouchEvent(event)

        return localCallback!!.dispatchTouchEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        return localCallback!!.dispatchTrackballEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        return localCallback!!.dispatchGenericMotionEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return localCallback!!.dispatchPopulateAccessibilityEvent(event)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return localCallback!!.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return localCallback!!.onCreatePanelMenu(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return localCallback!!.onPreparePanel(featureId, view, menu)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return localCallback!!.onMenuOpened(featureId, menu)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return localCallback!!.onMenuItemSelected(featureId, item)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
        return localCallback!!.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        return localCallback!!.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        return localCallback!!.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        return localCallback!!.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        return localCallback!!.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        return localCallback!!.onPanelClosed(featureId, menu)
    }

    /**
     * The framework calls the SearchEvent overload only on API 23 and above.
     */
    @RequiresApi(23)
    override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
        return localCallback!!.onSearchRequested(searchEvent)
    }

    override fun onSearchRequested(): Boolean {
        return localCallback!!.onSearchRequested()
    }

    @RequiresApi(23)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return localCallback!!.onWindowStartingActionMode(callback, type)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return localCallback!!.onWindowStartingActionMode(callback)
    }

    override fun onActionModeStarted(mode: ActionMode) {
        return localCallback!!.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode) {
        return localCallback!!.onActionModeFinished(mode)
    }
}
