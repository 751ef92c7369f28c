/*
 * Holds the per-instance state of one running mini-app: its id, the host-wide SuperAppContext, the
 * dispatcher that reaches its WebView, and a hook run when one of its activities has built its
 * views. dispose() clears the dispatcher and drops the registry entry for the id.
 */
package app.bridge

import app.ralrirel.AppListenerDispatcher
import app.webflow.RalrirelBaseActivity
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

class MachineContext(val instanceId: String, val superAppContext: SuperAppContext) {
    /** Set by the mini-app fragment once its WebView exists. */
    var listenerDispatcher: AppListenerDispatcher? = null
    /**
     * Alias of listenerDispatcher; it is null until the fragment's WebView exists and again after
     * dispose().
     */
    val appApi: AppListenerDispatcher? get() = listenerDispatcher

    /** Run each time an activity of this machine has created its views. */
    var onViewCreated: ((RalrirelBaseActivity) -> Unit)? = null

    fun activityTracker(): RegisteredMachine = MachineContextRegistry.forInstance(instanceId)

    fun currentSuperAppContext(): SuperAppContext = superAppContext

    fun dispose() {
        // Cleared first so events stop reaching the WebView. Removing the entry means a later
        // find() for this id starts from an empty entry.
        listenerDispatcher = null
        MachineContextRegistry.remove(instanceId)
    }
}

class SuperAppContext(val theme: ThemeConfig?) {
    private var insets: SafeAreaInsets? = null
    val safeAreaInsets: SafeAreaInsets? get() = insets

    fun setSafeAreaInsets(insets: SafeAreaInsets) {
        this.insets = insets
    }
}
