/*
 * Starts a screen of tabs for a host. The main machine registers a context whose onViewCreated
 * hook hands the built TabViewActivityInput to RalrirelBottomTabViewActivity once its views exist.
 * Each mini-app tab gets its own registered machine and an app loader fragment. Other tabs use the
 * host's fragment or a blank one. Only the main machine's id goes in the intent; everything else
 * travels through the registry.
 */
package tech.pritafen.ralrirel.android.customNavigation

import android.content.Intent
import app.webflow.AppLoaderFragmentFactory
import app.webflow.BlankTabFragment
import app.webflow.TabData
import app.webflow.TabViewActivityInput
import app.webflow.TabViewActivityItem
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/** Runs several mini-apps and custom fragments as the tabs of one screen. */
class RalrirelBottomTabView(val machine: RalrirelMachine) {

    fun run(input: TabViewInput) {
        val mainContext = machine.register()
        val items = input.tabViewItemList.map { item ->
            val run = item.run
            if (run != null) {
                // Each mini-app tab runs in a machine of its own, with the main machine's settings.
                val tabMachine = RalrirelMachine(machine.context, machine.appsUrl, machine.theme)
                tabMachine.register()
                val fragment = AppLoaderFragmentFactory.create(tabMachine.loaderInputJson(run))
                TabViewActivityItem(tabMachine, TabData(fragment, null, item.customAction))
            } else {
                // A tab with neither a run nor a fragment shows a blank page, and its
                // customAction, if any, is kept.
                val fragment = item.customFragment ?: BlankTabFragment()
                TabViewActivityItem(null, TabData(fragment, item.customFragment, item.customAction))
            }
        }
        val activityInput = TabViewActivityInput(input.tabViewLayout, items, input.allowBackNavigationOnRoot)
        // The input lives in this closure, not in the intent, so it exists only while the
        // registered context does in this process.
        mainContext.onViewCreated = { activity ->
            (activity as? RalrirelBottomTabViewActivity)?.bindActivityInput(activityInput)
        }
        val intent = Intent(machine.context, RalrirelBottomTabViewActivity::class.java)
        intent.putExtra("paramMainRalrirelMachineInstanceId", machine.id)
        // Without host flags, the activity starts in a new task.
        intent.flags = input.intentFlags ?: Intent.FLAG_ACTIVITY_NEW_TASK
        machine.context.startActivity(intent)
    }
}
