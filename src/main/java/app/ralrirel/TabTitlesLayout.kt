/*
 * Draws a row of equally wide buttons, one per title, as the tab bar of a bottom tab view, and
 * keeps the selected button marked. A tap asks the delegate whether that tab may be selected and
 * marks it only on true. changeCurrentTab() marks a tab chosen elsewhere. Height changes of the
 * row are reported to the delegate as the safe area, and the scroll direction hides or shows the
 * bar.
 */
package app.ralrirel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

/** The SDK's own tab bar: one labelled button a title. */
class TabTitlesLayout(private val titles: List<String> = emptyList()) :
    RalrirelCustomAbstractTabUI(), RalrirelCustomTabUI {
    /**
     * Null until receiveDelegate() runs. Before then, taps mark nothing and height changes go
     * unreported.
     */
    private var delegate: RalrirelTabViewDelegate? = null
    private var bar: LinearLayout? = null

    override fun receiveDelegate(delegate: RalrirelTabViewDelegate) {
        this.delegate = delegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val bar = LinearLayout(requireContext())
        titles.forEachIndexed { index, title ->
            val button = Button(requireContext())
            button.text = title
            button.setOnClickListener {
                if (delegate?.reportSelectedItem(index) == true) markTab(index)
            }
            // A width of 0 with weight 1 splits the row evenly; for example, three titles each
            // take a third.
            bar.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Reports only when the height changes, not on every layout pass. For example, a first
        // layout from 0 to 56 pixels high reports 56.
        bar.addOnLayoutChangeListener { view, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) delegate?.reportSafeArea(view.height)
        }
        this.bar = bar
        // The first tab starts marked. bar is assigned on the line before, so markTab finds the
        // buttons.
        markTab(0)
        return bar
    }

    private fun markTab(index: Int) {
        // Does nothing until onCreateView has built the bar.
        val bar = bar ?: return
        for (i in 0 until bar.childCount) {
            bar.getChildAt(i).isSelected = i == index
            // Unselected buttons are dimmed to 60% opacity.
            bar.getChildAt(i).alpha = if (i == index) 1f else 0.6f
        }
    }

    override fun changeVisibility(isVisible: Boolean) {
        requireView().visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun changeCurrentTab(options: ChangeCurrentTabOptions) {
        markTab(options.index)
    }

    override fun scrollDirectionChanged(direction: ScrollDirectionChangedModel) {
        // Any other direction string leaves the bar as it is.
        when (direction.direction) {
            "down" -> changeVisibility(false)
            "up" -> changeVisibility(true)
        }
    }
}
