/*
 * Receives JSON calls from a mini-app's JavaScript, runs them on the main thread and answers each
 * one through the machine's dispatcher. postMessage hands the raw string to mainHandler. handle()
 * parses it and picks the action by methodName. respond() then sends {promiseId, result, error} as
 * the bridgeResponse event. Any exception, including a parse failure or an unknown method, becomes
 * an error answer. webFlow is the only call answered later, by RalrirelBaseActivity through
 * respond().
 */
package app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.ralrirel.BottomBarController
import app.ralrirel.MediaSessionController
import app.webflow.RalrirelBaseActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.pritafen.ralrirel.android.service.model.BottomBarChangeTabInput
import tech.pritafen.ralrirel.android.service.model.MediaSessionStartInput
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * Added to a mini-app's WebView as window.RalrirelAndroidBridge. A message is
 * {methodName, promiseId, args}; each is answered by the app event bridgeResponse.
 */
class RalrirelAndroidBridge(private val machineContext: MachineContext) {
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Looks the machine up by id when answering. An answer for a removed or unknown id goes
        // nowhere, because find() then yields an empty entry whose machineContext is null.
        fun respond(instanceId: String, promiseId: String?, result: Any?, error: String?) {
            val detail = mapOf("promiseId" to promiseId, "result" to result, "error" to error)
            MachineContextRegistry.find(instanceId).machineContext?.listenerDispatcher
                ?.dispatch("bridgeResponse", detail)
        }
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        // JavaScript interface methods run on a WebView background thread. The handlers touch
        // activities and views, so the work is posted to the main looper.
        mainHandler.post { handle(json) }
    }

    private fun handle(json: String) {
        val instanceId = machineContext.instanceId
        // Declared outside the try so the catch can still answer the caller's promise. If parsing
        // fails before promiseId is read, the error goes out with a null promiseId.
        var promiseId: String? = null
        try {
            val message = JsonParser.parseString(json).asJsonObject
            promiseId = message.get("promiseId")?.asString
            // Missing args become an empty object, so argument-free methods such as play need
            // none. A missing required argument, such as isVisible, throws inside the try and is
            // answered as an error.
            val args = message.getAsJsonObject("args") ?: JsonObject()
            val result: Any? = when (val methodName = message.get("methodName")?.asString) {
                "close" -> {
                    val activity = machineContext.activityTracker().currentActivity()
                    // A bottom tab screen closes only when its input allows back navigation on the
                    // root. Any other activity is always finished.
                    if (activity !is RalrirelBottomTabViewActivity ||
                        activity.activityInput?.allowBackNavigationOnRoot == true) {
                        activity.finish()
                    }
                    null
                }
                "changeVisibility" -> BottomBarController(machineContext).setVisible(args.get("isVisible").asBoolean)
                "changeTab" -> BottomBarController(machineContext)
                    .changeTab(JsonUtils.baseGson.fromJson(args, BottomBarChangeTabInput::class.java))
                "startPlayback" -> MediaSessionController(machineContext)
                    .startPlayback(JsonUtils.baseGson.fromJson(args, MediaSessionStartInput::class.java))
                "play" -> MediaSessionController(machineContext).play()
                "pause" -> MediaSessionController(machineContext).pause()
                "stop" -> MediaSessionController(machineContext).stop()
                "webFlow" -> {
                    // Answered when RalrirelWebFlowActivity returns its result.
                    val activity = machineContext.activityTracker().currentActivity() as RalrirelBaseActivity
                    // Returns before respond(), because onActivityResult sends the answer once the
                    // web flow ends.
                    activity.startWebFlow(instanceId, promiseId, args.toString())
                    return
                }
                "getSafeAreaInsets" -> machineContext.superAppContext.safeAreaInsets
                else -> throw Exception("RalrirelAndroidBridge.unknownMethod: $methodName")
            }
            // A handler that returns Unit is answered with result null rather than the Unit
            // object.
            respond(instanceId, promiseId, result.takeUnless { it is Unit }, null)
        } catch (e: Exception) {
            respond(instanceId, promiseId, null, e.message)
        }
    }
}
