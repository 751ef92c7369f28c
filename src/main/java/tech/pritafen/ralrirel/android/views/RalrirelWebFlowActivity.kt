/*
 * Runs a full-screen web flow: it decodes a JSON input from the launching intent, opens the start
 * URL in a WebView that allows scripts, DOM storage and popup windows, and overlays a spinner and
 * a floating close button. The view client, chrome client and FlowCallback each receive this
 * activity, so they can reach its navigation history, load progress, finished flag and domain
 * check, and call injectJs, stopLoadingUI or a finish method. Both finish methods return RESULT_OK
 * with a JSON result extra, and its success flag tells the caller which path ended the flow. The
 * WebView data directory suffix is set before any view is built.
 */
package tech.pritafen.ralrirel.android.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.webflow.FloatingCloseButton
import app.webflow.FlowCallback
import app.webflow.SpinnerAnimationCallback
import app.webflow.WebFlowChromeClient
import app.webflow.WebFlowViewClient
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import tech.pritafen.ralrirel.android.service.model.RecordedNavigation
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.ralrirel.android.service.model.WebFlowInput
import tech.pritafen.ralrirel.android.service.model.WebFlowOutput
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelWebFlowActivity : AppCompatActivity() {

    var webView: WebView? = null

    var rootLayout: FrameLayout? = null

    var flowInput: WebFlowInput? = null

    /**
     * Default of 10, replaced in onCreate only when the input supplies maxNavigationLimit.
     */
    var navigationLimit = 10

    /**
     * Chooses the data directory suffix, the cache mode and how much onDestroy wipes.
     */
    private var persistentStorage = true

    /**
     * Seeded with the start URL in onCreate, so it holds at least one entry once onCreate gets
     * past the version check.
     */
    val navigationHistory = ArrayList<RecordedNavigation>()

    var loadProgress = 0

    var finished = false

    private var loadingBar: ProgressBar? = null

    companion object {
        /**
         * Held weakly so this static field does not keep a finished activity from being collected;
         * it is assigned only after onCreate has built the views and started the load.
         */
        var instance: WeakReference<RalrirelWebFlowActivity?> = WeakReference<RalrirelWebFlowActivity?>(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WebView.setDataDirectorySuffix needs API 28, so below P the method returns right after
        // super, leaving flowInput null and no content view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        val extraJson = intent.getStringExtra("EXTRA_WEB_FLOW_INPUT")
        // The whole extra model arrives as one JSON string and is decoded with the shared Gson
        // instance.
        val webFlowExtraModel = JsonUtils.baseGson.fromJson(extraJson, WebFlowActivityExtraModel::class.java)
        val input = webFlowExtraModel.webFlowInput
        flowInput = input
        navigationHistory.add(RecordedNavigation(input.startUrl))
        input.maxNavigationLimit?.let {
            navigationLimit = it.toInt()
        }
        persistentStorage = webFlowExtraModel.persistentStorage
        // Must run before WebView(this) below, because a suffix can only be set before the first
        // WebView in the process is created.
        setupDataDirectory()
        rootLayout = FrameLayout(this)
        setContentView(rootLayout)
        webView = WebView(this)
        startLoadingUI()
        Log.d("RalrirelWebFlowActivity", "setupWebView.start()")
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString =
                "Mozilla/5.0 (Linux; Android 15; Build/TP1A.220624.014; wv) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/Mobile Safari/537.36"
            // LOAD_NO_CACHE makes the WebView fetch from the network instead of reading the disk
            // cache when storage is not persistent.
            cacheMode = if (persistentStorage) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_NO_CACHE
            }
        }
        webView?.webViewClient = WebFlowViewClient (this)
        // The non-null assertion holds because the WebView was created a few lines above.
        webView?.webChromeClient = WebFlowChromeClient(this, webView!!)
        val closeButtonLayout = FrameLayout(this)
        // Converts 30dp to pixels; at density 2.0 this gives a 60 px square.
        val buttonSize = (30 * this.resources.displayMetrics.density).roundToInt()
        val layoutParams = FrameLayout.LayoutParams(
            buttonSize, buttonSize
        )
        // Pins the button to the top end corner; at density 2.0 the margins are 32 px from the top
        // and 36 px from the right.
        layoutParams.gravity = GravityCompat.END or Gravity.TOP
        layoutParams.topMargin = (16 * this.resources.displayMetrics.density).roundToInt()
        layoutParams.rightMargin = (18 * this.resources.displayMetrics.density).roundToInt()
        // Raises the container by 6dp so it is drawn above the WebView content.
        ViewCompat.setElevation(
            closeButtonLayout,
            (6 * this.resources.displayMetrics.density).roundToInt().toFloat()
        )
        val floatingLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        val floatingCloseButton = FloatingCloseButton(this, FlowCallback(this))
        closeButtonLayout.addView(floatingCloseButton, floatingLayoutParams)
        rootLayout?.addView(closeButtonLayout, layoutParams)
        // Moves the container to the end of rootLayout's child order so it is drawn above the
        // spinner added by startLoadingUI.
        closeButtonLayout.bringToFront()
        Log.d("RalrirelWebFlowActivity", "loadURL.start()")
        flowInput?.startUrl?.let {
            webView?.loadUrl(it)
        }
        RalrirelWebFlowActivity.instance = WeakReference(this)
    }

    fun stopLoadingUI() {
        Log.d("RalrirelWebFlowActivity", "stopLoadingUI.start()")
        // Returns early when startLoadingUI did not store a bar.
        val loadingBar = loadingBar ?: return
        val indeterminate = loadingBar.indeterminateDrawable
        if (indeterminate is AnimatedVectorDrawableCompat) {
            // Removes the SpinnerAnimationCallback registered in startLoadingUI before the
            // drawable is detached.
            indeterminate.clearAnimationCallbacks()
        }
        loadingBar.indeterminateDrawable = null
        loadingBar.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("RalrirelWebFlowActivity", "onDestroy.start()")
        // With persistent storage the WebView data, cookies and the static instance are all left
        // in place; the WebView itself is destroyed either way.
        if (!persistentStorage) {
            if (webView != null) {
                webView?.clearHistory()
                webView?.clearCache(true)
                webView?.clearFormData()
                webView?.removeAllViews()
            }
            RalrirelWebFlowActivity.instance = WeakReference<RalrirelWebFlowActivity?>(null)
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        webView?.destroy()
    }

    fun injectJs(code: String) {
        // The caller's code is pasted verbatim inside try/catch so a script error is logged to the
        // page console instead of thrown, and the trailing true gives the evaluation a plain
        // completion value.
        val js = """
            try {
               ${code}
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """
        // evaluateJavascript must run on the main thread, so launching on Dispatchers.Main lets
        // injectJs be called from any thread; the call is skipped when webView is null.
        CoroutineScope(Dispatchers.Main).launch {
            webView?.evaluateJavascript(js, null)
        }
    }

    fun finishErrorFlow(errorMessage: String) {
        val returnIntent = Intent()
        val extraModel = WebFlowActivityResultExtraModel(false, null, errorMessage)
        returnIntent.putExtra("EXTRA_WEB_FLOW_OUTPUT", JsonUtils.baseGson.toJson(extraModel))
        Log.i("RalrirelWebFlowActivity", "finishErrorFlow")
        // Error and success both report RESULT_OK; only the success flag in the JSON extra tells
        // them apart.
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    fun finishSuccessFlow(output: WebFlowOutput?) {
        val returnIntent = Intent()
        val extraModel = WebFlowActivityResultExtraModel(true, output, null)
        returnIntent.putExtra("EXTRA_WEB_FLOW_OUTPUT", JsonUtils.baseGson.toJson(extraModel))
        Log.i("RalrirelWebFlowActivity", "finishSuccessFlow")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun setupDataDirectory() {
        try {
            if (persistentStorage) {
                // A fixed suffix, so every persistent run reuses the same data directory.
                WebView.setDataDirectorySuffix("ralrirel_webflow_0C2B4209-1953-4206-A8D2-7B182CD4890F")
            } else {
                // A random UUID gives each process a fresh directory, so no earlier cookies or
                // storage are picked up.
                WebView.setDataDirectorySuffix("disableDataPersistence_${UUID.randomUUID()}")
            }
        } catch (ignore: Exception) {
            Log.i("RalrirelWebFlowActivity", "suffix already defined for this process")
        }
    }

    fun startLoadingUI() {
        Log.d("RalrirelWebFlowActivity", "startLoadingUI.start()")
        val loadingBar = ProgressBar(this).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // Kept hidden until the drawable is set up.
            visibility = View.GONE
            indeterminateTintList = ContextCompat.getColorStateList(
                context, R.color.ralrirel_app_progress
            )
        }
        // Below N_MR1 the default indeterminate drawable is kept, and the method returns before
        // storing or adding the bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            loadingBar.visibility = View.VISIBLE
            return
        }
        // create can return null; the bar then gets no drawable and the safe call skips the
        // callback registration.
        val spinnerAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.spinner)
        loadingBar.indeterminateDrawable = spinnerAnimation
        loadingBar.visibility = View.VISIBLE
        spinnerAnimation?.registerAnimationCallback(
            SpinnerAnimationCallback(spinnerAnimation)
        )
        // Stored so stopLoadingUI can later find and hide it.
        this.loadingBar = loadingBar
        rootLayout?.addView(loadingBar)
    }

    // A "*" entry in the allowed domains accepts any host
    fun isAllowedDomain(url: Uri?): Boolean {
        val allowedDomains = flowInput?.allowedDomains
        if (allowedDomains?.contains(url?.host) == true) {
            return true
        }
        return allowedDomains?.contains("*") == true
    }
}
