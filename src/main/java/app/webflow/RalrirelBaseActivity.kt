/*
 * Base for activities that show a machine's mini-app. Subclasses name their RegisteredMachine
 * through getMachineContext(). onViewCreated(), called after the content view is set, sets up
 * edge-to-edge drawing, registers a keyboard listener and runs the machine's onViewCreated hook.
 * startWebFlow() and onActivityResult() carry a web flow request from the bridge to
 * RalrirelWebFlowActivity and send its outcome back as the deferred bridge response.
 */
package app.webflow

import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.bridge.RalrirelAndroidBridge
import app.bridge.RegisteredMachine
import app.ui.KeyboardVisibilityListener
import app.ui.WindowUtils
import java.util.function.Supplier
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

/** Gives the activity's current machine at the time of an event. */
class MachineHolder(val provider: Supplier<RegisteredMachine?>)

/** Sends the back event to the machine's mini-app. */
fun handleBack(machine: RegisteredMachine) {
    /**
     * Does nothing when the machine has no context or its WebView has no dispatcher yet.
     */
    machine.context?.appApi?.sendNavigationBackEventToRalrirelApp()
}

abstract class RalrirelBaseActivity : AppCompatActivity() {
    var keepMachineAlive = false
    val onBackPressedCallback = BackPressHandler(this)
    /**
     * Read through getMachineContext() on every access and never cached.
     */
    val machine: RegisteredMachine? get() = getMachineContext()

    /** The machine instance id and promise id of the web flow that is running. */
    private var webFlowRequest: Pair<String, String?>? = null

    abstract fun getMachineContext(): RegisteredMachine?

    /** Called once the activity has set its content view. */
    fun onViewCreated() {
        // Throws when the machine's context is gone; after process death, for example, the
        // registry entry is new and empty.
        val machineContext = machine?.loadContext() ?: throw Exception("RalrirelBaseActivity.machineContext.missing")
        // Applied to the first child of the content frame, which is the root of the layout the
        // activity set.
        WindowUtils.setupEdgeToEdge(this, findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // The holder looks the machine up again when an event arrives instead of capturing it now.
        KeyboardVisibilityListener.instances[this] = KeyboardVisibilityListener(this, MachineHolder { getMachineContext() })
        machineContext.onViewCreated?.invoke(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        (KeyboardVisibilityListener.instances.remove(this) as? KeyboardVisibilityListener)?.let {
            // Drops this activity's entry, then detaches the listener it held.
            KeyboardVisibilityListener.detach(it)
        }
    }

    @Suppress("DEPRECATION")
    fun startWebFlow(instanceId: String, promiseId: String?, extraJson: String) {
        // Only one web flow is tracked at a time; a second call replaces the pending instance and
        // promise ids.
        webFlowRequest = instanceId to promiseId
        val intent = Intent(this, RalrirelWebFlowActivity::class.java)
        intent.putExtra("EXTRA_WEB_FLOW_INPUT", extraJson)
        startActivityForResult(intent, WEB_FLOW_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to the superclass call above.
        if (requestCode != WEB_FLOW_REQUEST_CODE) return
        // Without a pending request there is no promise to answer.
        val (instanceId, promiseId) = webFlowRequest ?: return
        // Cleared before answering, so a repeated result cannot answer the same promise twice.
        webFlowRequest = null
        val result = data?.getStringExtra("EXTRA_WEB_FLOW_OUTPUT")
            ?.let { JsonUtils.baseGson.fromJson(it, WebFlowActivityResultExtraModel::class.java) }
        // Only an explicit success answers with output. A missing extra answers with the cancelled
        // error. A failure answers with its own error or, if that is null, the same cancelled
        // error.
        if (result?.success == true) {
            RalrirelAndroidBridge.respond(instanceId, promiseId, result.output, null)
        } else {
            RalrirelAndroidBridge.respond(instanceId, promiseId, null, result?.error ?: "WebFlowService.cancelled")
        }
    }

    private companion object {
        /**
         * Tells the web flow's result apart from other activity results in onActivityResult.
         */
        const val WEB_FLOW_REQUEST_CODE = 4107
    }
}
