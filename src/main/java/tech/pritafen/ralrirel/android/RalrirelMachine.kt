/*
 * Public entry point that starts mini-apps. Each RalrirelMachine gets a random id when it is
 * constructed. run() first registers a fresh MachineContext under that id. It then builds loader
 * JSON holding the mini-app's URL and starts RalrirelAppLoaderActivity with it. Registering before
 * the activity starts is what lets the fragment later find the context by id.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.bridge.MachineContext
import app.bridge.MachineContextRegistry
import app.bridge.SuperAppContext
import app.webflow.AppLoaderInput
import java.util.UUID
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

/**
 * Entry point of the SDK: runs mini-apps served under appsUrl, one machine per running mini-app.
 */
class RalrirelMachine(val context: Context, val appsUrl: String, val theme: ThemeConfig? = null) {
    /**
     * One id per machine object, so running the same object again reuses the id and replaces its
     * context.
     */
    val id: String = UUID.randomUUID().toString()

    fun instanceId(): String = id

    fun run(input: RunInput) {
        register()
        val intent = Intent(input.context, RalrirelAppLoaderActivity::class.java)
        // This key matches RalrirelAppFragment.ARG_INPUT.
        intent.putExtra("paramJsonRalrirelAppLoaderInput", loaderInputJson(input))
        if (input.context !is Activity) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        input.context.startActivity(intent)
    }

    /** Registers a fresh MachineContext for this machine's id. */
    internal fun register(): MachineContext {
        val machineContext = MachineContext(id, SuperAppContext(theme))
        // Replaces any earlier context for this id, so the registry no longer reaches an older
        // context's dispatcher.
        MachineContextRegistry.find(id).machineContext = machineContext
        return machineContext
    }

    internal fun loaderInputJson(input: RunInput): String {
        // Trailing slashes are trimmed before one slash is added; for example, appsUrl apps/ with
        // key shop gives apps/shop.
        val url = Uri.parse("${appsUrl.trimEnd('/')}/${input.initializationKey}").buildUpon()
        // The params go in one query parameter as their JSON text, which the builder URL-encodes.
        input.initializationParams?.let { url.appendQueryParameter("initializationParams", it.toString()) }
        return JsonUtils.baseGson.toJson(AppLoaderInput(id, url.build().toString()))
    }
}
