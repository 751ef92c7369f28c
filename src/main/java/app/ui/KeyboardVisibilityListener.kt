/*
 * Detects the soft keyboard opening and closing by measuring how much of the root view lies
 * outside the window's visible frame on each global layout pass, and reports changes as
 * onKeyboardChange events through the holder's app API. Construction registers the listener on the
 * first child of the activity's content view, and detach unregisters it. The first layout pass
 * only records the starting state. After that, an event is sent only when the state flips, so
 * repeated layout passes in the same state stay silent.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.webflow.RalrirelBaseActivity
import app.webflow.MachineHolder
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.service.model.appListeners.KeyboardChangeEvent

class KeyboardVisibilityListener(
    activity: RalrirelBaseActivity,
    holder: MachineHolder,
) : ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        @JvmField
        val instances = HashMap<Any, Any>()

        /**
         * The callback is cleared before unregistering, so a layout pass that is already queued
         * finds no holder and dispatches nothing.
         */
        @JvmStatic
        fun detach(listener: KeyboardVisibilityListener) {
            listener.callback = null
            listener.contentView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }


    var callback: MachineHolder? = holder
    /**
     * Null until the first layout pass, then holds the last state seen, which the dispatch checks
     * compare against.
     */
    var lastKeyboardOpen: Boolean? = null
    /**
     * Converts the pixel difference to dp so the 200dp threshold means the same on every screen
     * density.
     */
    val density: Float = activity.resources.displayMetrics.density
    val contentView: View

    var initialized = false

    init {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Needs the activity's content view to already have a child, so this must be constructed
        // after the layout is set.
        contentView = content.getChildAt(0)
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)

        val totalHeight = contentView.rootView.height
        // The hidden part includes system bars as well as the keyboard. For example, with a 2400px
        // root and a visible frame from 80 to 2270, 210px is hidden, about 76dp at density 2.75,
        // which counts as closed. A frame ending at 1500 hides 900px, about 327dp, which counts as
        // open.
        val keyboardHeightPx = totalHeight - (r.bottom - r.top)
        val keyboardHeightDp = keyboardHeightPx / density

        // More than 200dp hidden from the visible frame counts as an open keyboard
        if (keyboardHeightDp > 200) {
            // The first pass only records the state and reports nothing.
            if (!initialized) {
                initialized = true
                lastKeyboardOpen = true
                return
            }
            val holder = callback
            if (holder != null) {
                // The state is updated before the machine, context and appApi lookups. If any of
                // them is null, the transition is consumed without an event and is not retried.
                if (lastKeyboardOpen != true) {
                    lastKeyboardOpen = true
                    val ralrirelMachine = holder.provider.get() ?: return
                    val ralrirelContext = ralrirelMachine.context ?: return
                    val ralrirelAppApi = ralrirelContext.appApi ?: return

                    ralrirelAppApi.dispatch(AppListenerCommonKeys.onKeyboardChange.name, KeyboardChangeEvent("keyboardDidShow"))
                }
            }
        } else {
            // This branch mirrors the open branch for a visible frame hiding 200dp or less.
            if (!initialized) {
                initialized = true
                lastKeyboardOpen = false
                return
            }
            val holder = callback
            if (holder != null) {
                if (lastKeyboardOpen != false) {
                    lastKeyboardOpen = false
                    val ralrirelMachine = holder.provider.get() ?: return
                    val ralrirelContext = ralrirelMachine.context ?: return
                    val ralrirelAppApi = ralrirelContext.appApi ?: return

                    ralrirelAppApi.dispatch(AppListenerCommonKeys.onKeyboardChange.name, KeyboardChangeEvent("keyboardDidHide"))
                }
            }
        }
    }
}
