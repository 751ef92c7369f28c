/*
 * Intercepts back presses for the activity's machine. A pending app event is drained. Otherwise
 * handleBack runs in a coroutine on the main dispatcher.
 */
package app.webflow

import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Passing true enables the callback from construction, so it receives every back press.
 */
class BackPressHandler(val host: RalrirelBaseActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        // With no machine or no appApi, the back press is consumed and nothing else happens.
        val machine = host.machine ?: return
        println("RalrirelBasePlayer.handleOnBackPressed ralrirelMachine(${machine.id})")

        machine.context?.appApi?.let { ralrirelAppApi ->
            // A pending event is drained; otherwise the back press is handled on the main dispatcher
            if (ralrirelAppApi.pendingEvent() != null) {
                ralrirelAppApi.drain()
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    handleBack(machine)
                }
            }
        }
    }
}
