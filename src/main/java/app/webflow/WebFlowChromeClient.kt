/*
 * Handles windows opened by the page. Instead of a separate window, it creates a new WebView that
 * uses the same clients, swaps it into the activity's root layout in place of the opener, and
 * makes it the activity's current webView. A closed window is removed only when it is not the
 * current view.
 */
package app.webflow

import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class WebFlowChromeClient(
    val activity: RalrirelWebFlowActivity,
    val webView: WebView
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        Log.d("RalrirelWebFlowActivity", "popup:onCreateWindow: Creating popup window")

        val webViewPop = WebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.userAgentString = "Mozilla/5.0 (Linux; Android 15; Build/TP1A.220624.014; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/Mobile Safari/537.36"
            // Sharing both clients sends the popup's navigations and any further popups through
            // the same checks.
            webViewClient = webView.webViewClient
            webChromeClient = webView.webChromeClient
        }

        activity.rootLayout?.removeView(view)
        // The loading UI stays up until WebFlowViewClient.revealWebView accepts this popup.
        activity.startLoadingUI()
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.setWebView(webViewPop)
        // The transport hands the new view back to WebView, and sending the message is what lets
        // the popup start loading. Returning true confirms that a window was created.
        resultMsg?.sendToTarget()
        // Once this is set, revealWebView ignores events from the replaced opener.
        activity.webView = webViewPop
        activity.rootLayout?.addView(webViewPop)
        Log.d("RalrirelWebFlowActivity", "popup:onCreateWindow:end")
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        Log.d("RalrirelWebFlowActivity", "onCloseWindow: Closing popup window")
        super.onCloseWindow(window)

        // The current view is never removed here, so closing the only visible view leaves it in
        // place.
        if (window != null && window != activity.webView) {
            activity.rootLayout?.removeView(window)
        }
    }
}
