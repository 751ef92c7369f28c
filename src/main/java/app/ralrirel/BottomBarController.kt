/*
 * Lets bridge calls show or hide the bottom bar and switch its tab, acting on whatever activity
 * superApp's activity tracker reports as current. Both methods require that activity to be an
 * RalrirelBottomTabViewActivity with a non-null menu fragment. They signal every other case by
 * throwing an Exception whose message is an error key, so callers get failures as exceptions
 * rather than as return values.
 */
package app.ralrirel

import android.app.Activity
import app.bridge.MachineContext
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.BottomBarChangeTabInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

class BottomBarController(val superApp: MachineContext) {

    /**
     * Throws unless the current activity is an RalrirelBottomTabViewActivity with a non-null
     * menuFragment.
     */
    fun setVisible(isVisible: Boolean) {
        val activity: Activity? = superApp.activityTracker().currentActivity()
        if (activity is RalrirelBottomTabViewActivity) {
            val currentFragment = activity.getMenuFragment()
            if (currentFragment != null) {
                try {
                    currentFragment.changeVisibility(isVisible)
                } catch (e: Exception) {
                    // Only the message of the underlying failure is carried over, prefixed with
                    // changeVisibility.error.
                    throw Exception("changeVisibility.error: ${e.message}")
                }
            } else {
                throw Exception("changeVisibility.error.failedToGetRalrirelBottomTabView")
            }
        } else {
            throw Exception("changeVisibility.error.methodBeingUsedOutsideOfBottomBar")
        }
    }

    fun changeTab(input: BottomBarChangeTabInput) {
        val activity: Activity? = superApp.activityTracker().currentActivity()
        if (activity is RalrirelBottomTabViewActivity) {
            val currentFragment = activity.getMenuFragment()
            if (currentFragment != null) {
                // When index is null, the call does nothing and throws nothing.
                input.index?.let {
                    val newIndex = it.toInt()
                    try {
                        // The tab selected before the change is kept so it can be reported again
                        // if the fragment fails to switch.
                        val lastTabIndex = activity.selectedTab
                        val canChange = activity
                            .reportSelectedItem(
                                newIndex,
                            )
                        // If reportSelectedItem returns false, the request ends quietly with no
                        // tab change and no exception.
                        if (canChange) {
                            try {
                                currentFragment.changeCurrentTab(
                                    ChangeCurrentTabOptions(
                                        index = newIndex,
                                    )
                                )
                            } catch (e: Exception) {
                                // restore the previously selected tab before failing
                                activity
                                    .reportSelectedItem(
                                        lastTabIndex,
                                    )
                                // The rethrown error is caught by the outer handler, so a failure
                                // with message X reaches the caller as changeTab.error: X.
                                throw e
                            }

                        }

                    } catch (e: Exception) {
                        throw Exception("changeTab.error: ${e.message}")
                    }
                }

            } else {
                throw Exception("changeTab.error.failedToGetRalrirelBottomTabView")
            }
        } else {
            throw Exception("changeTab.error.methodBeingUsedOutsideOfBottomBar")
        }
    }

}
