/*
 * Hosts a bottom tab bar and a ViewPager of tab fragments that belong to a main machine, found by
 * an instance id taken from the intent or saved state. onCreate checks that the main machine has a
 * loaded context, attaches itself and applies the theme background. bindActivityInput must be
 * called afterwards to install the pager, the menu fragment and the per-tab listeners, and the
 * tab-related methods do nothing useful until it has. The menu fragment reports selections, scroll
 * changes and the safe area through the delegate methods. reportSelectedItem turns a selection
 * into lifecycle events for the tab's machine or custom fragment, and any startup failure restarts
 * the process.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import androidx.viewpager.widget.ViewPager
import app.bridge.RegisteredMachine
import app.bridge.MachineContextRegistry
import app.ralrirel.AppListenerDispatcher
import app.ui.WindowUtils
import app.webflow.CustomFragmentWithListener
import app.webflow.RalrirelBaseActivity
import app.webflow.TabPagerAdapter
import app.webflow.TabSelectionListener
import app.webflow.TabViewActivityInput
import com.jakewharton.processphoenix.ProcessPhoenix
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragmentDelegate
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelBottomTabViewActivity: RalrirelBaseActivity(), RalrirelTabViewDelegate, RalrirelCustomFragmentDelegate {
    /**
     * Id of the main machine; it is also saved in onSaveInstanceState so a recreated activity can
     * look the machine up again.
     */
    private var machineInstanceId: String? = null
    internal var activityInput: TabViewActivityInput? = null
    /**
     * Index into activityInput.items of the tab shown in the pager; it starts at 0 and changes
     * only in reportSelectedItem when no custom action handles the tap.
     */
    var selectedTab: Int = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            this.machineInstanceId = intent.getStringExtra("paramMainRalrirelMachineInstanceId") ?: savedInstanceState?.getString("paramMainRalrirelMachineInstanceId") ?: throw Exception("RalrirelTabViewActivity.empty.bundle")
            // The !! cannot fail, because the elvis chain above either assigns a value or throws.
            val mainMachine = MachineContextRegistry.find(instanceId = this.machineInstanceId!!)
            // Without a loaded context the process is restarted and onCreate returns before any
            // view is set.
            if (mainMachine.loadContext() == null) {
                restartApp()
                return
            }
            mainMachine.attach(this)
            val initialView = layoutInflater.inflate(R.layout.activity_ralrirel_tab_view, null, false)
            // The root view is tinted only when a theme with a background color exists; otherwise
            // the layout's own background stays.
            mainMachine.loadContext()?.currentSuperAppContext()?.theme?.let { themeConfig ->
                val theme = WindowUtils.resolveTheme(this, themeConfig)
                theme.backgroundColor?.let {
                    initialView.setBackgroundColor(WindowUtils.parseColor(it))
                }
            }
            setContentView(initialView)
            onViewCreated()
        } catch (e: Exception) {
            Log.e("recoverState", "RalrirelBottomTabViewActivity.onCreate.error ($machineInstanceId)")
            restartApp()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("paramMainRalrirelMachineInstanceId", machineInstanceId)
    }

    fun bindActivityInput(input: TabViewActivityInput) {
        this.activityInput = input
        val tabPagerAdapter = TabPagerAdapter(supportFragmentManager, input.items)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = tabPagerAdapter
        // Keeps up to 10 pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        viewPager.offscreenPageLimit = 10
        val nativeFragment = input.layout.menuFragment
        (nativeFragment as RalrirelCustomTabUI).receiveDelegate(this)
        supportFragmentManager.beginTransaction().replace(
            R.id.bottomNavigationViewFrame,
            nativeFragment
        ).commitAllowingStateLoss()

        // Each tab's own machine is attached to this activity, and fragments that support a
        // listener get a TabSelectionListener bound to their index.
        input.items.forEachIndexed { index, item ->
            val fragment = item.tabData.fragment
            item.machine?.let { machine ->
                MachineContextRegistry.find(machine.instanceId()).attach(this)
            }
            item.tabData.customFragment?.receiveDelegate(this)
            if (fragment is CustomFragmentWithListener) {
                fragment.listener = TabSelectionListener(
                    fragment = fragment,
                    tabViewItem = item,
                    tabViewActivityInput = input,
                    index = index,
                    activity = this
                )
            }
        }
        // The back callback is registered here, after the tabs exist, not in onCreate.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
    }

    override fun notifyScrollDirectionChanged(direction: ScrollDirectionChangedModel) {
        // Does nothing before bindActivityInput, while activityInput is still null.
        this.activityInput?.layout?.menuFragment?.scrollDirectionChanged(direction)
    }

    override fun reportSafeArea(bottom: Int) {
        // Looks up the platform status bar height resource by name; when it is not found, the top
        // inset is 0.
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val insetTop = if (statusBarHeightId > 0) {
            resources.getDimensionPixelSize(statusBarHeightId)
        } else 0
        val safeArea = SafeAreaInsets(
            top = insetTop,
            bottom = bottom
        )
        // Only tabs with their own machine receive the insets; the main machine's context is not
        // updated here.
        this.activityInput?.items?.forEach { item ->
            item.machine?.let { machine ->
                val machineContext = MachineContextRegistry.find(machine.instanceId()).machineContext
                machineContext?.superAppContext?.setSafeAreaInsets(safeArea)
            }
        }
    }

    override fun reportSelectedItem(position: Int): Boolean {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val previousTab = this.selectedTab
        // Rejects positions past the pager's attached child views, for example position 3 when
        // only 3 pages exist, returning false without changing the tab.
        if (position > (viewPager.childCount - 1))
            return false
        val tabViewItem = this.activityInput?.items?.get(position)
        val tabData = tabViewItem?.tabData
        // Machine of the previously selected tab, resolved before the switch
        val previousActiveMachine = this.getMachineContext()
        val customAction = tabData?.customAction
        // A custom action runs instead of switching tabs, and the selection is reported as not
        // applied.
        return if (customAction != null) {
            customAction.action.invoke()
            return false
        } else {
            this.selectedTab = position
            viewPager.setCurrentItem(position, false)
            // Resolved after selectedTab changes; it is null when the new tab has no machine of
            // its own, which leads to the custom fragment branch below.
            val currentActiveMachine = this.getMachineContext()
            // Example: moving from tab 0 to tab 2 sends onResume to tab 2's machine and
            // onLostUserFocus to tab 0's; tapping tab 2 again sends only onUserTappedActiveTab.
            if (currentActiveMachine != null) {
                currentActiveMachine.machineContext?.listenerDispatcher?.let { dispatcher ->
                    if (previousTab != position) {
                        // Tab receive an onResume event
                        AppListenerDispatcher.dispatch(dispatcher, AppListenerCommonKeys.onResume)
                        // Tab lost user focus
                        val previousActiveMachineDispatcher = previousActiveMachine?.machineContext?.listenerDispatcher
                        if (previousActiveMachine != null && previousActiveMachineDispatcher != null) {
                            AppListenerDispatcher.dispatch(previousActiveMachineDispatcher, AppListenerCommonKeys.onLostUserFocus)
                        }
                    } else {
                        // User received user tapped active tab event
                        AppListenerDispatcher.dispatch(dispatcher, AppListenerCommonKeys.onUserTappedActiveTab)
                    }
                    return@reportSelectedItem true
                }
                // A machine without a listener dispatcher yields false, and custom fragment
                // handling is skipped.
                return@reportSelectedItem false
            }
            // Reached only for tabs without their own machine; the custom fragment gets the same
            // resume or tapped-again signals directly.
            val customFragment = tabData?.customFragment
            if (customFragment != null) {
                if (previousTab != position) {
                    // Tab receive an onResume event
                    customFragment.onResume()
                } else {
                    // User tapped active tab
                    customFragment.onUserTappedActiveTab()
                }
                return@reportSelectedItem true
            }
            // Returns false even though the pager has already moved to the tab.
            return@reportSelectedItem false
        }
    }

    override fun getMachineContext(): RegisteredMachine? {
        val currentMachineId = this.machineInstanceId ?: return null
        // The return inside let exits the whole function, so once tabs are bound, a tab without
        // its own machine gives null; the main machine is returned only before bindActivityInput.
        val customInstanceId = this.activityInput?.let {
            it.items[selectedTab].machine ?: return null
        }?.instanceId()
        return if (customInstanceId != null)
            MachineContextRegistry.find(customInstanceId)
        else MachineContextRegistry.find(currentMachineId)
    }

    fun getMenuFragment(): RalrirelCustomAbstractTabUI? {
        return this.activityInput?.layout?.menuFragment
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a real destroy, each tab machine is removed from the registry, but the main machine
        // entry is not; finish runs once per tab inside the loop.
        if (!this.isChangingConfigurations) {
            this.activityInput?.items?.forEach { item ->
                item.machine?.let { machine ->
                    MachineContextRegistry.remove(machine.instanceId())
                }
                this.finish()
            }
        }
    }

    /**
     * Logs the state, asks ProcessPhoenix to restart the process, and closes this activity.
     */
    fun restartApp() {
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.bottomTabViewActivity ($machineInstanceId)")
        ProcessPhoenix.triggerRebirth(applicationContext)
        finish()
    }
}
