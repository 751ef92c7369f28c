/*
 * Supplies the web flow screen's small helpers. FloatingCloseButton, through FlowCallback, ends
 * RalrirelWebFlowActivity with the cancelled error. SpinnerAnimationCallback keeps a spinner
 * drawable looping by restarting it each time it ends.
 */
package app.webflow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

/** The web flow's close button: the word "Close", white on dark grey. */
class FloatingCloseButton(context: Context, callback: FlowCallback) : TextView(context) {
    init {
        text = "Close"
        // The size is in scaled pixels, the TextView default unit.
        textSize = 8f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        setOnClickListener(callback)
    }
}

/** Ends the web flow as cancelled. */
class FlowCallback(val activity: RalrirelWebFlowActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.finishErrorFlow("WebFlowService.cancelled")
    }
}

/** Restarts the spinner each time its animation ends. */
class SpinnerAnimationCallback(val drawable: AnimatedVectorDrawableCompat?) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        // Restarts the drawable given at construction, not the one passed in; when that is null,
        // nothing restarts.
        this.drawable?.start()
    }
}
