/*
 * Exercises the bottom tab view under Robolectric. A main machine runs a TabViewInput, the intent
 * it starts is built into the tab activity, and each tab's WebView is found through
 * MachineContextRegistry by the tab machine ids kept in the activity's input. Taps on the bar's
 * buttons, bridge messages posted to a tab's RalrirelAndroidBridge and calls from a host
 * fragment's delegate are checked against the ViewPager position, the bar's selection and
 * visibility, and the last JavaScript each WebView evaluated. Helpers idle the main looper after
 * acting, so posted work has run before anything is asserted.
 */
package tech.pritafen.ralrirel.android

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import app.bridge.MachineContextRegistry
import app.bridge.RalrirelAndroidBridge
import app.ralrirel.TabTitlesLayout
import app.ralrirel.launchBottomTab
import app.webflow.CustomFragmentWithListener
import app.webflow.TabSelectionListener
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tech.pritafen.ralrirel.android.customNavigation.RalrirelBottomTabView
import tech.pritafen.ralrirel.android.publicModels.CustomAction
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragment
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragmentDelegate
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.publicModels.TabViewItem
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.model.RalrirelBottomTabViewSimulation
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest {
    /**
     * Robolectric's application is the context for machines and run inputs, and its shadow records
     * the activities they start.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One title per bar button; tests with fewer tabs take a prefix that matches their item count.
     */
    private val titles = listOf("Home", "Shop", "More")

    /**
     * A host-supplied fragment tab that records resume and re-tap events in order. The listener
     * field receives the TabSelectionListener it uses to select its own tab, and receiveDelegate
     * hands it the delegate it reports scrolling through.
     */
    class HostTab : RalrirelCustomFragment(), CustomFragmentWithListener {
        override var listener: TabSelectionListener? = null
        var delegate: RalrirelCustomFragmentDelegate? = null
        val events = ArrayList<String>()
        override fun receiveDelegate(delegate: RalrirelCustomFragmentDelegate) {
            this.delegate = delegate
        }
        // A bare View is enough, since the tab only has to exist in the pager.
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(context)
        override fun onUserTappedActiveTab() {
            events.add("tapped")
        }
        override fun onResume() {
            super.onResume()
            events.add("resume")
        }
    }

    /**
     * theme defaults to null, giving a machine without a ThemeConfig.
     */
    private fun mainMachine(theme: ThemeConfig? = null) = RalrirelMachine(app, "https://apps.example.test", theme)

    /**
     * A tab item that runs the given mini-app key with no init params.
     */
    private fun app(key: String) = TabViewItem(run = RunInput(app, key, null))

    /**
     * The default argument pops the next started activity from the shadow's queue, so each call
     * must follow exactly one run; setup is followed by an idle so the tabs are built.
     */
    private fun open(startIntent: Intent = shadowOf(app).nextStartedActivity): ActivityController<RalrirelBottomTabViewActivity> {
        val controller = Robolectric.buildActivity(RalrirelBottomTabViewActivity::class.java, startIntent).setup()
        shadowOf(getMainLooper()).idle()
        return controller
    }

    /**
     * Each mini-app tab has its own machine, and that machine's id leads through the registry to
     * the dispatcher holding the tab's WebView; the non-null assertions throw if the input or the
     * context is gone.
     */
    private fun RalrirelBottomTabViewActivity.tabWebView(i: Int): WebView =
        MachineContextRegistry.find(activityInput!!.items[i].machine!!.id).machineContext!!.listenerDispatcher!!.webView

    /**
     * The bar is the first child of the bottom navigation frame, and its children are the tab
     * buttons, one per tab index.
     */
    private fun RalrirelBottomTabViewActivity.bar() = findViewById<ViewGroup>(R.id.bottomNavigationViewFrame).getChildAt(0) as ViewGroup

    private fun RalrirelBottomTabViewActivity.tap(i: Int) = bar().getChildAt(i).performClick()

    /**
     * Calls onPageFinished by hand, since Robolectric loads nothing; events for a page that has
     * not finished are held rather than evaluated.
     */
    private fun WebView.finishPage() = shadowOf(this).webViewClient.onPageFinished(this, shadowOf(this).lastLoadedUrl)

    private fun WebView.lastJs(): String? = shadowOf(this).lastEvaluatedJavascript

    /**
     * Posts a raw message as the page would, then idles so the response has been evaluated before
     * lastJs is read.
     */
    private fun WebView.post(message: String) {
        (shadowOf(this).getJavascriptInterface("RalrirelAndroidBridge") as RalrirelAndroidBridge).postMessage(message)
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun runsMiniAppTabsAndSwitchesThemByTitle() {
        // Counts how often the action tab's CustomAction ran.
        var actionRuns = 0
        // ThemeConfig takes a light and a dark Theme; without the night qualifier the light "#fa0"
        // becomes the background, asserted below as 0xFFFFAA00.
        val main = mainMachine(ThemeConfig(Theme("#fa0"), Theme("#102030")))
        RalrirelBottomTabView(main).run(TabViewInput(TabViewLayout(TabTitlesLayout(titles)),
            arrayOf(app("shop"), app("news"), TabViewItem(customAction = CustomAction { actionRuns++ }))))
        // The run starts the tab activity from the application context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK, and passes the main machine's id as an extra.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(main.id, intent.getStringExtra("paramMainRalrirelMachineInstanceId"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        val controller = open(intent)
        val activity = controller.get()

        // The pager counts all three items, the action tab included.
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(titles, (0..2).map { (activity.bar().getChildAt(it) as android.widget.Button).text.toString() })
        // Each mini-app tab loads the base URL plus its key; with null init params no query is
        // appended.
        assertEquals("https://apps.example.test/shop", shadowOf(activity.tabWebView(0)).lastLoadedUrl)
        assertEquals("https://apps.example.test/news", shadowOf(activity.tabWebView(1)).lastLoadedUrl)
        assertEquals(0xFFFFAA00.toInt(), (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as ColorDrawable).color)
        // Both pages finish before any switching, so the lifecycle events below are evaluated
        // instead of held.
        val shop = activity.tabWebView(0).apply { finishPage() }
        val news = activity.tabWebView(1).apply { finishPage() }

        // switching sends onResume to the new tab and onLostUserFocus to the old one
        activity.tap(1)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertTrue(activity.bar().getChildAt(1).isSelected)
        assertTrue(news.lastJs()!!.contains("\"onResume\""))
        assertTrue(shop.lastJs()!!.contains("\"onLostUserFocus\""))
        // re-tapping the active tab
        activity.tap(1)
        assertTrue(news.lastJs()!!.contains("\"onUserTappedActiveTab\""))
        // an action tab runs its action and stays unselected
        activity.tap(2)
        assertEquals(1, actionRuns)
        // The pager stays on tab 1, because tapping the action tab only runs the action.
        assertEquals(1, activity.selectedTab)
        assertFalse(activity.bar().getChildAt(2).isSelected)

        // after a configuration change the input is bound again
        val recreated = controller.recreate().get()
        // Idle so the recreated activity's posted setup has run before its pager is read.
        shadowOf(getMainLooper()).idle()
        assertEquals(3, recreated.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)

        // Ids are collected before destroy; the action tab has no machine and mapNotNull drops it,
        // leaving two ids.
        val tabIds = recreated.activityInput!!.items.mapNotNull { it.machine?.id }
        controller.pause().stop().destroy()
        // Destroying the activity releases every tab's machine context, so loadContext returns
        // null for each id.
        tabIds.forEach { assertNull(MachineContextRegistry.find(it).loadContext()) }
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeTakesTheDarkThemeBackground() {
        RalrirelBottomTabView(mainMachine(ThemeConfig(Theme("#fa0"), Theme("#102030"))))
            .run(TabViewInput(TabViewLayout(TabTitlesLayout(titles.take(1))), arrayOf(app("shop"))))
        // open() with no argument takes the intent that the run above started.
        val content = open().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The night qualifier selects the second Theme, so "#102030" becomes 0xFF102030.
        assertEquals(0xFF102030.toInt(), (content.background as ColorDrawable).color)
    }

    @Test
    fun customFragmentTabGetsDelegateEventsAndSafeArea() {
        val hostTab = HostTab()
        // Two titles for two items: a mini-app tab and the host fragment tab.
        RalrirelBottomTabView(mainMachine()).run(TabViewInput(TabViewLayout(TabTitlesLayout(titles.take(2))),
            arrayOf(app("shop"), TabViewItem(customFragment = hostTab))))
        val activity = open().get()
        val shop = activity.tabWebView(0).apply { finishPage() }

        // the bar's height reaches the tab machines; a mini-app reads it through the bridge
        val barHeight = activity.bar().height
        // The height is known only after layout, and it must be positive for the bottom inset
        // check to mean anything.
        assertTrue(barHeight > 0)
        // getSafeAreaInsets answers with top and bottom insets, and the bottom one equals the
        // bar's height.
        shop.post("{\"methodName\":\"getSafeAreaInsets\",\"promiseId\":\"s\",\"args\":{}}")
        assertTrue(shop.lastJs()!!.contains("\"result\":{\"top\":") && shop.lastJs()!!.contains("\"bottom\":$barHeight}"))

        // the custom fragment selects its own tab, then is told of a re-tap
        hostTab.events.clear()
        // selectTab returns true once the listener has switched to this fragment's tab, and the
        // bar then marks button 1 selected.
        assertTrue(hostTab.listener!!.selectTab())
        assertTrue(activity.bar().getChildAt(1).isSelected)
        activity.tap(1)
        // Events were cleared before selecting, so the list shows that the selection resumed the
        // fragment before the re-tap reached onUserTappedActiveTab.
        assertEquals(listOf("resume", "tapped"), hostTab.events)

        // scrolling down hides the bar, up shows it
        hostTab.delegate!!.notifyScrollDirectionChanged(ScrollDirectionChangedModel("down"))
        assertEquals(View.GONE, activity.bar().visibility)
        hostTab.delegate!!.notifyScrollDirectionChanged(ScrollDirectionChangedModel("up"))
        assertEquals(View.VISIBLE, activity.bar().visibility)
    }

    @Test
    fun launchBottomTabRunsEachSimulatedAppUnderItsTitle() {
        // Gson parses the simulation JSON, where each entry gives a slug, a title and optional
        // params.
        val simulation = JsonUtils.baseGson.fromJson(
            "{\"ralrirelApps\":[{\"slug\":\"shop\",\"title\":\"Shop\",\"initParams\":{\"a\":1},\"initializationParams\":{\"b\":2}}," +
                "{\"slug\":\"news\",\"title\":\"News\",\"initializationParams\":{\"b\":2}}]}",
            RalrirelBottomTabViewSimulation::class.java)
        // runBlocking waits for launchBottomTab to return before open() reads the started intent.
        runBlocking { launchBottomTab(mainMachine(), simulation, app) }
        val activity = open().get()
        // Each entry's title becomes its bar button's text, in list order.
        assertEquals("Shop", (activity.bar().getChildAt(0) as android.widget.Button).text)
        assertEquals("News", (activity.bar().getChildAt(1) as android.widget.Button).text)
        // When an entry has both, initParams wins: shop's {"a":1} is URL-encoded into the
        // initializationParams query, while news has only initializationParams and sends {"b":2}.
        assertEquals("https://apps.example.test/shop?initializationParams=%7B%22a%22%3A1%7D", shadowOf(activity.tabWebView(0)).lastLoadedUrl)
        assertEquals("https://apps.example.test/news?initializationParams=%7B%22b%22%3A2%7D", shadowOf(activity.tabWebView(1)).lastLoadedUrl)
    }

    @Test
    fun miniAppControlsTheBarThroughTheBridge() {
        RalrirelBottomTabView(mainMachine()).run(TabViewInput(TabViewLayout(TabTitlesLayout(titles)),
            arrayOf(app("shop"), app("news"), app("more"))))
        val activity = open().get()
        val shop = activity.tabWebView(0).apply { finishPage() }

        // changeVisibility with isVisible false sets the bar to GONE.
        shop.post("{\"methodName\":\"changeVisibility\",\"promiseId\":\"v\",\"args\":{\"isVisible\":false}}")
        assertEquals(View.GONE, activity.bar().visibility)
        // changeTab moves both the pager and the bar selection to index 2.
        shop.post("{\"methodName\":\"changeTab\",\"promiseId\":\"t\",\"args\":{\"index\":2}}")
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertTrue(activity.bar().getChildAt(2).isSelected)
        // A successful call resolves its promise as a bridgeResponse with only the promiseId and
        // no result field.
        assertEquals("window.dispatchEvent(new CustomEvent(\"bridgeResponse\", {detail: {\"promiseId\":\"t\"}}))", shop.lastJs())

        // a null index changes nothing; an index outside the tabs comes back as an error
        shop.post("{\"methodName\":\"changeTab\",\"promiseId\":\"n\",\"args\":{}}")
        // With no index in args, the selection stays at 2.
        assertEquals(2, activity.selectedTab)
        shop.post("{\"methodName\":\"changeTab\",\"promiseId\":\"e\",\"args\":{\"index\":-1}}")
        // Index -1 is rejected with an error that begins with changeTab.error, and the selection
        // still stays at 2.
        assertTrue(shop.lastJs()!!.contains("\"promiseId\":\"e\",\"error\":\"changeTab.error: "))
        assertEquals(2, activity.selectedTab)
        // close leaves a bottom tab view open unless allowBackNavigationOnRoot
        shop.post("{\"methodName\":\"close\",\"promiseId\":\"c\",\"args\":{}}")
        assertFalse(activity.isFinishing)

        // outside a bottom tab view
        val machine = mainMachine()
        // A lone mini-app runs in the loader activity, whose WebView is the first child of
        // fl_app_loader_fragment.
        machine.run(RunInput(app, "solo", null))
        val loader = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(getMainLooper()).idle()
        val solo = loader.findViewById<ViewGroup>(R.id.fl_app_loader_fragment).getChildAt(0) as WebView
        solo.finishPage()
        solo.post("{\"methodName\":\"changeVisibility\",\"promiseId\":\"o\",\"args\":{\"isVisible\":true}}")
        // There the same bar method answers with a methodBeingUsedOutsideOfBottomBar error and
        // changes nothing.
        assertTrue(solo.lastJs()!!.contains("\"error\":\"changeVisibility.error.methodBeingUsedOutsideOfBottomBar\""))
    }
}
