/*
 * Hosts an app loader fragment for one machine instance, with its JSON input read from the
 * launching intent or from saved state. onCreate parses that input, records the instance id,
 * attaches itself to the registered machine, then places the fragment built from the same JSON.
 * Any failure in these steps restarts the whole process. The raw JSON is written back on state
 * save so a recreated activity can rebuild itself. On destroy the machine context is disposed
 * unless it must stay alive or the activity is only changing configuration.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import app.bridge.RegisteredMachine
import app.bridge.MachineContextRegistry
import app.webflow.AppLoaderFragmentFactory
import app.webflow.AppLoaderInput
import app.webflow.RalrirelBaseActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelAppLoaderActivity: RalrirelBaseActivity() {
    private var instanceId: String? = null
    /**
     * Raw input JSON, kept so onSaveInstanceState can store it under the same key it is read from.
     */
    private var inputJson: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // The intent extra takes priority over saved state; if neither holds the key, the
            // thrown exception is caught below and leads to restartApp.
            val inputParam = intent.getStringExtra("paramJsonRalrirelAppLoaderInput") ?: savedInstanceState?.getString("paramJsonRalrirelAppLoaderInput") ?: throw Exception("RalrirelAppLoaderActivity.empty.bundle")
            inputJson = inputParam
            val input = JsonUtils.baseGson.fromJson(inputParam, AppLoaderInput::class.java)
            Log.d("recoverState", "RalrirelAppLoaderActivity.onCreate (${input.instanceId})")
            instanceId = input.instanceId

            getMachineContext()?.attach(this)

            setContentView(R.layout.activity_ralrirel_app_loader)

            onBackPressedDispatcher.addCallback(onBackPressedCallback)
            supportFragmentManager.beginTransaction().replace(
                R.id.fl_app_loader_fragment,
                AppLoaderFragmentFactory.create(inputParam)
            ).commitAllowingStateLoss()

            onViewCreated()
        } catch (e: Exception) {
            // instanceId may still be null here when parsing failed before it was assigned.
            Log.e("recoverState", "RalrirelAppLoaderActivity.onCreate.error ($instanceId)")
            restartApp()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("paramJsonRalrirelAppLoaderInput", inputJson)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change keeps the machine, because the recreated activity attaches to it
        // again.
        if (!keepMachineAlive && !isChangingConfigurations) {
            getMachineContext()?.machineContext?.dispose()
            finish()
        }
    }

    override fun getMachineContext(): RegisteredMachine? {
        val currentInstanceId = instanceId ?: return null
        return MachineContextRegistry.find(currentInstanceId)
    }

    /**
     * Logs the state, asks ProcessPhoenix to restart the process, and closes this activity.
     */
    fun restartApp() {
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.RalrirelAppLoaderActivity ($instanceId)")
        ProcessPhoenix.triggerRebirth(applicationContext)
        finish()
    }
}
