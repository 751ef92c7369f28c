/*
 * Defines the contract between a tab bar and the bottom tab view. The view hands a
 * RalrirelTabViewDelegate to the bar, which reports taps and its height back. The view drives the
 * bar through the abstract fragment's visibility, current-tab and scroll methods.
 */
package tech.pritafen.ralrirel.android.customNavigation

import androidx.fragment.app.Fragment
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

/** What a tab bar reports to the bottom tab view. */
interface RalrirelTabViewDelegate {
    /** Returns true when the tab was selected and should be marked. */
    fun reportSelectedItem(position: Int): Boolean

    /**
     * Takes a height in pixels; TabTitlesLayout passes its bar's height.
     */
    fun reportSafeArea(bottom: Int)
}

interface RalrirelCustomTabUI {
    fun receiveDelegate(delegate: RalrirelTabViewDelegate)
}

/** A tab bar shown under the tabs of a bottom tab view. */
abstract class RalrirelCustomAbstractTabUI : Fragment() {
    abstract fun changeVisibility(isVisible: Boolean)

    abstract fun changeCurrentTab(options: ChangeCurrentTabOptions)

    abstract fun scrollDirectionChanged(direction: ScrollDirectionChangedModel)
}
