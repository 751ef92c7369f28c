/*
 * Tests RalrirelWebFlowActivity, which loads a start URL in its own WebView and ends with a JSON
 * result in EXTRA_WEB_FLOW_OUTPUT. The flow is driven either from a mini-app's webFlow bridge
 * call, whose result the loader turns into a bridgeResponse, or directly through flow(), which
 * wraps the input together with persistentStorage. Navigation is checked by calling
 * shouldOverrideUrlLoading with hand-built requests: false lets the URL load, true means the flow
 * stopped or refused it.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import app.bridge.RalrirelAndroidBridge
import app.webflow.FloatingCloseButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class WebFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shared input has a start URL, two allowed hosts, a limit of 5 navigations, the "/done"
     * stop pattern and a script to run on load; tests make variants of it by string replacement.
     */
    private val input = "{\"startUrl\":\"https://login.example.test/start\",\"allowedDomains\":[\"login.example.test\",\"app.example.test\"]," +
        "\"maxNavigationLimit\":5,\"stopPattern\":\"/done\",\"onLoadJsScript\":\"document.title='x'\"}"

    /**
     * A minimal request: only the URL and the main-frame flag vary, and the rest is fixed to a
     * plain GET without gesture or redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun RalrirelWebFlowActivity.navigate(url: String, mainFrame: Boolean = true): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url, mainFrame))

    /**
     * Parses the result the activity set; the non-null assertion fails if no output extra was set.
     */
    private fun RalrirelWebFlowActivity.result(): JSONObject =
        JSONObject(shadowOf(this).resultIntent.getStringExtra("EXTRA_WEB_FLOW_OUTPUT")!!)

    /**
     * Builds the activity straight from an intent, without a mini-app, so result() reads what the
     * activity itself recorded.
     */
    private fun flow(webFlowInput: String = input, persistentStorage: Boolean = true): RalrirelWebFlowActivity {
        val intent = Intent(app, RalrirelWebFlowActivity::class.java)
            .putExtra("EXTRA_WEB_FLOW_INPUT", "{\"webFlowInput\":$webFlowInput,\"persistentStorage\":$persistentStorage}")
        return Robolectric.buildActivity(RalrirelWebFlowActivity::class.java, intent).setup().get()
    }

    @Test
    fun miniAppRunsWebFlowAndGetsItsResult() {
        val machine = RalrirelMachine(app, "https://apps.example.test")
        machine.run(RunInput(app, "shop", null))
        val loader = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(getMainLooper()).idle()
        val miniApp = loader.findViewById<ViewGroup>(R.id.fl_app_loader_fragment).getChildAt(0) as WebView
        shadowOf(miniApp).webViewClient.onPageFinished(miniApp, shadowOf(miniApp).lastLoadedUrl)
        (shadowOf(miniApp).getJavascriptInterface("RalrirelAndroidBridge") as RalrirelAndroidBridge)
            .postMessage("{\"methodName\":\"webFlow\",\"promiseId\":\"p1\",\"args\":{\"webFlowInput\":$input,\"persistentStorage\":false}}")
        shadowOf(getMainLooper()).idle()

        // The loader starts the flow for a result, and that intent carries the input.
        val started = shadowOf(loader).nextStartedActivityForResult
        val flowController = Robolectric.buildActivity(RalrirelWebFlowActivity::class.java, started.intent).setup()
        val flow = flowController.get()
        val webView = flow.webView!!
        assertEquals("https://login.example.test/start", shadowOf(webView).lastLoadedUrl)
        // Exactly one ProgressBar sits in the root layout, and it shows while the first page
        // loads.
        val spinner = (0 until flow.rootLayout!!.childCount).map { flow.rootLayout!!.getChildAt(it) }.filterIsInstance<ProgressBar>().single()
        assertEquals(View.VISIBLE, spinner.visibility)

        // the first page finish runs onLoadJsScript and reveals the WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://login.example.test/start")
        shadowOf(getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("document.title='x'"))
        assertSame(flow.rootLayout, webView.parent)
        assertEquals(View.GONE, spinner.visibility)

        // An allowed host loads, and a subframe request from an unlisted host is not refused.
        assertFalse(flow.navigate("https://app.example.test/step"))
        assertFalse(flow.navigate("https://cdn.other.test/frame.js", mainFrame = false))
        // A URL containing the "/done" stop pattern ends the flow.
        assertTrue(flow.navigate("https://app.example.test/done?ok"))
        assertTrue(flow.isFinishing)

        // without persistent storage the WebView data is cleared
        flowController.pause().stop().destroy()
        // With persistentStorage false, destroying the flow destroys its WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled())

        // Handing the flow's result back to the loader resolves promise p1 with the navigation
        // history, newest URL first.
        shadowOf(loader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(flow).resultIntent)
        assertEquals("window.dispatchEvent(new CustomEvent(\"bridgeResponse\", {detail: {\"promiseId\":\"p1\",\"result\":" +
            "{\"navigationHistory\":[{\"url\":\"https://app.example.test/done?ok\"},{\"url\":\"https://app.example.test/step\"}," +
            "{\"url\":\"https://login.example.test/start\"}]}}}))", shadowOf(miniApp).lastEvaluatedJavascript)

        // a flow that comes back with no data is cancelled
        (shadowOf(miniApp).getJavascriptInterface("RalrirelAndroidBridge") as RalrirelAndroidBridge)
            .postMessage("{\"methodName\":\"webFlow\",\"promiseId\":\"p2\",\"args\":{\"webFlowInput\":$input}}")
        shadowOf(getMainLooper()).idle()
        // RESULT_CANCELED with no data comes back as WebFlowService.cancelled.
        shadowOf(loader).receiveResult(shadowOf(loader).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(shadowOf(miniApp).lastEvaluatedJavascript.contains("{\"promiseId\":\"p2\",\"error\":\"WebFlowService.cancelled\"}"))
    }

    @Test
    fun allowedDomainsAndTheNavigationLimit() {
        val outside = flow()
        // A host outside allowedDomains is refused; the result has success false and the URL in
        // the error.
        assertTrue(outside.navigate("https://evil.test/"))
        assertEquals("WebFlowService.url.not.allowed: https://evil.test/", outside.result().getString("error"))
        assertFalse(outside.result().getBoolean("success"))

        // A "*" entry lets any host load.
        val anyHost = flow(input.replace("[\"login.example.test\",\"app.example.test\"]", "[\"*\"]"))
        assertFalse(anyHost.navigate("https://evil.test/"))

        // With a limit of 2, the first two navigations load and the third ends the flow.
        val limited = flow(input.replace("\"maxNavigationLimit\":5", "\"maxNavigationLimit\":2"))
        assertFalse(limited.navigate("https://login.example.test/1"))
        assertFalse(limited.navigate("https://login.example.test/2"))
        assertTrue(limited.navigate("https://login.example.test/3"))
        assertEquals("WebFlowService.navigationLimit.exceeded", limited.result().getString("error"))
    }

    @Test
    fun loadErrorsAndTheCloseButtonEndTheFlow() {
        val httpError = flow()
        val client = shadowOf(httpError.webView).webViewClient
        // An HTTP error on a subframe resource is ignored; only a main-frame error ends the flow
        // with a loading error.
        client.onReceivedHttpError(httpError.webView, request("https://login.example.test/x.png", mainFrame = false), null)
        assertFalse(httpError.isFinishing)
        client.onReceivedHttpError(httpError.webView, request("https://login.example.test/start"), null)
        assertEquals("WebFlowService.url.loading.error", httpError.result().getString("error"))

        val gone = flow()
        // Returning true from onRenderProcessGone tells the WebView the crash is handled, and the
        // flow ends with an internal error.
        assertTrue(shadowOf(gone.webView).webViewClient.onRenderProcessGone(gone.webView, null))
        assertEquals("WebFlowService.internal.error", gone.result().getString("error"))

        val closed = flow()
        val root = closed.rootLayout!!
        // The close button is the first child of the root layout's last child.
        val button = (root.getChildAt(root.childCount - 1) as ViewGroup).getChildAt(0) as FloatingCloseButton
        assertEquals("Close", button.text)
        button.performClick()
        assertEquals("WebFlowService.cancelled", closed.result().getString("error"))
    }

    @Test
    fun keepsLoadingScreenUntilDomainChangeAndPopupReplacesOpener() {
        // The input has a single closing brace, so the replacement adds
        // keepLoadingScreenUntilDomainChange as its last field.
        val flow = flow(input.replace("}", ",\"keepLoadingScreenUntilDomainChange\":true}"))
        val opener = flow.webView!!
        // With the flag set, a page finishing on the start host leaves the WebView detached; only
        // a page on a different host attaches it.
        shadowOf(opener).webViewClient.onPageFinished(opener, "https://login.example.test/start")
        assertTrue(opener.parent == null)
        shadowOf(opener).webViewClient.onPageFinished(opener, "https://app.example.test/home")
        assertSame(flow.rootLayout, opener.parent)

        // The Message carries the opener's WebViewTransport, the form in which the platform hands
        // a new window to onCreateWindow.
        val message = Message.obtain(android.os.Handler(getMainLooper()))
        message.obj = opener.WebViewTransport()
        // The popup becomes flow.webView and takes the opener's place in the root layout.
        assertTrue(shadowOf(opener).webChromeClient.onCreateWindow(opener, false, true, message))
        val popup = flow.webView!!
        assertNotSame(opener, popup)
        assertTrue(opener.parent == null)
        assertSame(flow.rootLayout, popup.parent)
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        // Closing the popup leaves it attached as the flow's WebView.
        assertSame(flow.rootLayout, popup.parent)
    }
}
