/*
 * Describes the tabs of a bottom tab screen and pages through their fragments. Each
 * TabViewActivityItem pairs an optional machine with the TabData the pager shows. The adapter
 * returns each tab's pre-built fragment by position. A custom fragment that implements
 * CustomFragmentWithListener gets a TabSelectionListener. Its selectTab() asks the activity to
 * select that index and, when the activity accepts, marks the tab on the layout's menu fragment.
 */
package app.webflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.publicModels.CustomAction
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragment
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

class TabViewActivityInput(
    val layout: TabViewLayout,
    val items: List<TabViewActivityItem>,
    val allowBackNavigationOnRoot: Boolean,
)

/** A tab: its machine when it runs a mini-app, and what the pager shows for it. */
class TabViewActivityItem(val machine: RalrirelMachine?, val tabData: TabData)

class TabData(
    val fragment: Fragment,
    val customFragment: RalrirelCustomFragment?,
    val customAction: CustomAction?,
)

// Every page is resumed; RalrirelBottomTabViewActivity tells a tab that it was selected.
@Suppress("DEPRECATION")
class TabPagerAdapter(fm: FragmentManager, private val items: List<TabViewActivityItem>) :
    FragmentPagerAdapter(fm) {
    /**
     * Returns the fragment instance built in RalrirelBottomTabView.run, never a new one per call.
     */
    override fun getItem(position: Int): Fragment = items[position].tabData.fragment

    override fun getCount(): Int = items.size
}

/** The page of a tab that only runs an action. */
class BlankTabFragment : Fragment() {
    /**
     * An empty view, because action-only tabs have no content of their own.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(requireContext())
}

/** A custom fragment implementing this gets a listener that selects its own tab. */
interface CustomFragmentWithListener {
    var listener: TabSelectionListener?
}

class TabSelectionListener(
    val fragment: Fragment,
    val tabViewItem: TabViewActivityItem,
    val tabViewActivityInput: TabViewActivityInput,
    val index: Int,
    val activity: RalrirelBottomTabViewActivity,
) {
    fun selectTab(): Boolean {
        // The activity decides. The menu is marked only on true, so it never shows a tab the
        // activity refused.
        val selected = activity.reportSelectedItem(index)
        if (selected) {
            tabViewActivityInput.layout.menuFragment.changeCurrentTab(ChangeCurrentTabOptions(index))
        }
        return selected
    }
}
