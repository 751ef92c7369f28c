/*
 * Drives the host screen under Robolectric, then builds the activity it started into the mini-app
 * screen. It prints three things: the URL that screen's WebView loaded, whether the bridge
 * interface was added, and whether the registry entry for the host's machine holds a dispatcher on
 * that same WebView.
 */
package example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge.MachineContextRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.ralrirel_android.R

/** Runs HostActivity under Robolectric as the Android host and prints what the SDK opened. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val started = shadowOf(host).nextStartedActivity
        println("host started: ${started.component?.className}")
        // The screen's class comes from the started intent, so the SDK's activity is built with
        // that same intent and its extras.
        val screenClass = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(screenClass, started).setup().get()
        // Idling runs the work the screen posted during setup before its WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = screen.findViewById<ViewGroup>(R.id.fl_app_loader_fragment).getChildAt(0) as WebView
        println("mini-app WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("bridge added: ${shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") != null}")
        val machineContext = MachineContextRegistry.find(host.machine.id).machineContext
        println("machine ${host.machine.id} registered, dispatcher on that WebView: ${machineContext?.listenerDispatcher?.webView === webView}")
    }
}
