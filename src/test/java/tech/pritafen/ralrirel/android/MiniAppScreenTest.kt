/*
 * Covers the full-screen loader activity. A machine runs the "shop" mini-app with init params, the
 * started intent is built into RalrirelAppLoaderActivity, and Screen reaches its WebView and the
 * machine's dispatcher through MachineContextRegistry. The tests check several things: that events
 * are held until onPageFinished, how the close bridge call and back presses behave, that keyboard
 * events follow changes in the decor view's height, and that a missing input or machine context
 * finishes the screen and restarts the process through ProcessPhoenix.
 */
package tech.pritafen.ralrirel.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge.MachineContextRegistry
import app.bridge.RalrirelAndroidBridge
import app.ralrirel.AppListenerDispatcher
import com.jakewharton.processphoenix.ProcessPhoenix
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class MiniAppScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The WebView is captured once, at construction, but the dispatcher is looked up on every
     * access, so reading it throws once the machine context has been removed.
     */
    private class Screen(val machine: RalrirelMachine, val controller: ActivityController<RalrirelAppLoaderActivity>) {
        val webView = controller.get().findViewById<ViewGroup>(R.id.fl_app_loader_fragment).getChildAt(0) as WebView
        val dispatcher get() = MachineContextRegistry.find(machine.id).machineContext!!.listenerDispatcher!!
        fun pageFinished() = shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        fun lastJs(): String? = shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * The init params {"a":1} appear URL-encoded in the loaded URL.
     */
    private fun launch(): Screen {
        val machine = RalrirelMachine(app, "https://apps.example.test")
        machine.run(RunInput(app, "shop", JSONObject("{\"a\":1}")))
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, intent).setup()
        shadowOf(getMainLooper()).idle()
        return Screen(machine, controller)
    }

    @Test
    fun runsMiniAppFullScreenThroughBridgeAndEvents() {
        val screen = launch()
        assertEquals("https://apps.example.test/shop?initializationParams=%7B%22a%22%3A1%7D", shadowOf(screen.webView).lastLoadedUrl)
        assertTrue(screen.webView.settings.javaScriptEnabled)

        // an event sent while the page loads is delivered once it has finished
        AppListenerDispatcher.dispatch(screen.dispatcher, AppListenerCommonKeys.onResume)
        assertNull(screen.lastJs())
        screen.pageFinished()
        // An event becomes a CustomEvent dispatched on window with the event name as its type;
        // onResume carries a null detail.
        assertEquals("window.dispatchEvent(new CustomEvent(\"onResume\", {detail: null}))", screen.lastJs())

        // the close message that the navigation-back script posts closes the screen
        val bridge = shadowOf(screen.webView).getJavascriptInterface("RalrirelAndroidBridge") as RalrirelAndroidBridge
        // Even an empty promiseId is echoed back in the bridgeResponse.
        bridge.postMessage("{\"methodName\":\"close\",\"promiseId\":\"\",\"args\":{}}")
        shadowOf(getMainLooper()).idle()
        assertTrue(screen.controller.get().isFinishing)
        assertTrue(screen.lastJs()!!.contains("\"bridgeResponse\", {detail: {\"promiseId\":\"\"}}"))

        // leaving the screen disposes the machine context
        screen.controller.pause().stop().destroy()
        assertNull(MachineContextRegistry.find(screen.machine.id).loadContext())
    }

    @Test
    fun backPressDrainsPendingEventsElseSendsNavigationBack() {
        val screen = launch()
        // The page never finished loading in this test, so this event stays pending.
        screen.dispatcher.dispatch("onKeyboardChange", null)
        // The first back press flushes the pending onKeyboardChange instead of navigating.
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.lastJs()!!.contains("onKeyboardChange"))

        // With nothing pending, back is forwarded to the page as a navigation.back() call, which
        // appears after idling.
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        shadowOf(getMainLooper()).idle()
        assertTrue(screen.lastJs()!!.contains("window.RALRIREL.navigation.back()"))
    }

    @Test
    fun keyboardShowAndHideAreSentOnTransitionsOnly() {
        val screen = launch()
        screen.pageFinished()
        val decor = screen.controller.get().window.decorView
        val width = decor.width
        val height = decor.height
        // The keyboard height is 250 dp converted to pixels.
        val keyboard = (250 * app.resources.displayMetrics.density).toInt()
        // Lays the decor view out taller by extra pixels, fires a global layout and returns the
        // last evaluated script.
        fun layout(extra: Int): String? {
            decor.layout(0, 0, width, height + extra)
            decor.viewTreeObserver.dispatchOnGlobalLayout()
            return screen.lastJs()
        }
        // the first layout only records the state
        assertTrue(layout(0)?.contains("keyboard") != true)
        assertTrue(layout(keyboard)!!.contains("{detail: {\"type\":\"keyboardDidShow\"}}"))
        // The marker is dispatched so that a second layout at the keyboard height can be shown to
        // send no new event: the marker stays the last script.
        screen.dispatcher.dispatch("marker", null)
        assertTrue(layout(keyboard)!!.contains("marker"))
        // Returning to the first height sends keyboardDidHide.
        assertTrue(layout(0)!!.contains("{detail: {\"type\":\"keyboardDidHide\"}}"))
    }

    @Test
    fun missingInputOrUnknownMachineRestartsTheProcess() {
        // ProcessPhoenix restarts into the host app's launcher activity
        val launcher = ComponentName(app, "example.HostActivity")
        // The MAIN/LAUNCHER filter makes the named activity resolvable as the launcher.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // An intent with no run input finishes the screen at once and starts PhoenixActivity.
        val noInput = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, Intent(app, RalrirelAppLoaderActivity::class.java)).setup()
        assertTrue(noInput.get().isFinishing)
        assertEquals(ProcessPhoenix::class.java.`package`!!.name + ".PhoenixActivity", shadowOf(app).nextStartedActivity.component!!.className)

        val machine = RalrirelMachine(app, "https://apps.example.test")
        machine.run(RunInput(app, "shop", null))
        val intent = shadowOf(app).nextStartedActivity
        // Once the registry entry is removed, the intent's machine id resolves to nothing, and
        // that too finishes the screen.
        MachineContextRegistry.remove(machine.id)
        val unknown = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, intent).setup()
        assertTrue(unknown.get().isFinishing)
    }
}
