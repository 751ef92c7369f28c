/*
 * Turns native events into window CustomEvents in a mini-app's WebView. dispatch() builds the
 * script from the JSON-encoded name and params. Until drain() marks the page finished, scripts
 * wait in the queue in arrival order; after that they run at once. evaluate() runs directly on the
 * main thread and otherwise posts to the WebView.
 */
package app.ralrirel

import android.os.Looper
import android.webkit.WebView
import app.bridge.NavigationBackFunction
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.utils.JsonUtils

/**
 * Sends app events to a mini-app as window CustomEvents. Events sent before the page has
 * finished loading are queued until drain().
 */
class AppListenerDispatcher(val webView: WebView) {
    private val queue = ArrayList<String>()
    private var pageFinished = false

    companion object {
        fun dispatch(dispatcher: AppListenerDispatcher, key: AppListenerCommonKeys) {
            dispatcher.dispatch(key.name, null)
        }
    }

    fun evaluate(js: String) {
        val run = Runnable { webView.evaluateJavascript(js, null) }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else webView.post(run)
    }

    fun dispatch(name: String, params: Any?) {
        // Both the name and the params pass through Gson, so the name becomes a quoted string
        // literal and null params give detail: null. For example, dispatch("onResume", null)
        // yields window.dispatchEvent(new CustomEvent("onResume", {detail: null})).
        val js = "window.dispatchEvent(new CustomEvent(${JsonUtils.baseGson.toJson(name)}, " +
            "{detail: ${JsonUtils.baseGson.toJson(params)}}))"
        if (pageFinished) evaluate(js) else queue.add(js)
    }

    fun pendingEvent(): String? = queue.firstOrNull()

    /** Delivers the queued events; later ones are delivered at once. */
    fun drain() {
        // Set before the replay so that events dispatched from now on skip the queue.
        pageFinished = true
        queue.forEach { evaluate(it) }
        queue.clear()
    }

    fun sendNavigationBackEventToRalrirelApp() {
        NavigationBackFunction(this).invoke()
    }
}
