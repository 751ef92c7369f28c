/*
 * Builds the fragment that hosts one mini-app. The factory stores the loader JSON as a fragment
 * argument. onCreateView reads it back and finds the machine registered under its instanceId. It
 * then wires a JavaScript-enabled WebView to that machine: the bridge object carries calls from
 * the page, and an AppListenerDispatcher stored on the MachineContext carries events to it. The
 * dispatcher's queue is drained when a page finishes loading.
 */
package app.webflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.bridge.MachineContextRegistry
import app.bridge.RalrirelAndroidBridge
import app.ralrirel.AppListenerDispatcher
import tech.pritafen.ralrirel.android.utils.JsonUtils

/**
 * Written by RalrirelMachine.loaderInputJson and parsed back here; both sides use Gson's field
 * names.
 */
data class AppLoaderInput(val instanceId: String, val url: String)

object AppLoaderFragmentFactory {
    fun create(json: String): Fragment = RalrirelAppFragment().apply {
        arguments = Bundle().apply { putString(RalrirelAppFragment.ARG_INPUT, json) }
    }
}

/** A mini-app: its WebView, joined to its machine through the bridge and the dispatcher. */
class RalrirelAppFragment : Fragment() {
    companion object {
        /**
         * The same key RalrirelMachine.run uses for its activity intent extra.
         */
        const val ARG_INPUT = "paramJsonRalrirelAppLoaderInput"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val input = JsonUtils.baseGson.fromJson(requireArguments().getString(ARG_INPUT), AppLoaderInput::class.java)
        val webView = WebView(requireContext())
        // With no registered context, as after process death, the WebView stays blank and nothing
        // is loaded.
        val machineContext = MachineContextRegistry.find(input.instanceId).machineContext ?: return webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(RalrirelAndroidBridge(machineContext), "RalrirelAndroidBridge")
        val dispatcher = AppListenerDispatcher(webView)
        // Set before loadUrl, so events sent while the page loads are queued instead of lost.
        machineContext.listenerDispatcher = dispatcher
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Called on every finished page load; after the first one, the queue is already
                // empty.
                dispatcher.drain()
            }
        }
        webView.loadUrl(input.url)
        return webView
    }
}
