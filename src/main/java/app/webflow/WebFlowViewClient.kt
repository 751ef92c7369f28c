/*
 * Decides the outcome of the web flow. Each main-frame navigation is counted, recorded and checked
 * against the allowed domains and the stop pattern, which ends the activity's flow with success or
 * error. Main-frame load failures and a crashed renderer also end the flow with an error.
 * onPageFinished runs the onLoadJsScript once and reveals the web view, optionally waiting until
 * the page has left the start domain. revealWebView only acts for the view that activity.webView
 * currently holds, which WebFlowChromeClient swaps when a popup opens.
 */
package app.webflow

import android.net.Uri
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.net.MalformedURLException
import java.net.URL
import tech.pritafen.ralrirel.android.service.model.RecordedNavigation
import tech.pritafen.ralrirel.android.service.model.WebFlowOutput
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class WebFlowViewClient(
    val activity: RalrirelWebFlowActivity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The finished flag is shared for the whole activity, so the script is injected only after
        // the first finished page, popups included.
        if (!activity.finished) {
            activity.finished = true
            activity.flowInput?.onLoadJsScript?.let {
                Log.d("RalrirelWebFlowActivity", "executing onLoadJsScript...")
                activity.injectJs(it)
            }
        }
        // For example, with a start host of a.example, a page finishing on a.example keeps the
        // loading UI. A page finishing on b.example reveals the web view.
        if (activity.flowInput?.keepLoadingScreenUntilDomainChange == true) {
            try {
                val startDomain = URL(activity.flowInput?.startUrl).host
                val currentDomain = URL(url).host
                if (startDomain != currentDomain) {
                    revealWebView(view)
                }
            } catch (e: MalformedURLException) {
                Log.w("RalrirelWebFlowActivity", "Invalid URL during domain comparison: $url", e)
            }
        } else {
            revealWebView(view)
        }
    }

    @Suppress("deprecation")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        if (request != null && request.isForMainFrame) {
            // The counter is incremented before the check, so with a limit of 3 the fourth
            // main-frame navigation ends the flow. Returning true cancels that load.
            activity.loadProgress += 1
            if (activity.loadProgress > activity.navigationLimit) {
                Log.i("RalrirelWebFlowActivity", "navigationLimit.exceeded")
                activity.finishErrorFlow("WebFlowService.navigationLimit.exceeded")
                return true
            }
            // The URL is recorded before the domain check, so a disallowed URL still appears in
            // the history.
            activity.navigationHistory.add(RecordedNavigation(url))
            if (!activity.isAllowedDomain(Uri.parse(url))) {
                Log.i("RalrirelWebFlowActivity", "WebFlowService.url.not.allowed: $url")
                activity.finishErrorFlow("WebFlowService.url.not.allowed: $url")
                return true
            }

            val stopPattern = activity.flowInput?.stopPattern
            // This is a substring match. The success output lists the history newest first, and
            // the matching page itself is never loaded.
            if (stopPattern != null && url.contains(stopPattern)) {
                activity.finishSuccessFlow(WebFlowOutput(activity.navigationHistory.reversed()))
                return true
            }

        }
        // Subframe requests skip every check, are not counted and load normally.
        return false
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Any HTTP error on the main frame ends the flow, while failures of subresources are
        // ignored.
        if (request != null && request.isForMainFrame) {
            activity.finishErrorFlow("WebFlowService.url.loading.error")
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedError(
        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
    ) {
        if (request != null && request.isForMainFrame) {
            activity.finishErrorFlow("WebFlowService.url.loading.error")
        }
        super.onReceivedError(view, request, error)
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // Returning true tells WebView the renderer loss was handled, so the app process is not
        // killed.
        activity.finishErrorFlow("WebFlowService.internal.error")
        return true
    }

    fun revealWebView(view: WebView?) {
        Log.d("RalrirelWebFlowActivity", "revealWebView() $view")
        // Ignores late callbacks from a view that a popup has already replaced.
        if (activity.webView != view) {
            Log.d(
                "RalrirelWebFlowActivity",
                "revealWebView.discarding event (webview already changed) $view"
            )
            return
        }
        activity.stopLoadingUI()
        // A popup was already added in onCreateWindow, so only a detached view is attached here,
        // filling the root layout.
        if (view != null && view.parent == null) {
            activity.webView = view
            activity.rootLayout?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
