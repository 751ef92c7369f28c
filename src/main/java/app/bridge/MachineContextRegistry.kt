/*
 * Keeps one RegisteredMachine per instance id in a process-wide map. Each entry holds the
 * machine's context and a weak reference to the activity that shows it. Lookups never return null,
 * because find() and forInstance() create an entry on first use, so callers test loadContext() or
 * machineContext instead.
 */
package app.bridge

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The machines of this process by instance id. An unknown id gets an empty entry, whose
 * loadContext() is null (for instance after a process death).
 */
object MachineContextRegistry {
    private val machines = HashMap<String, RegisteredMachine>()

    fun find(instanceId: String): RegisteredMachine =
        machines.getOrPut(instanceId) { RegisteredMachine(instanceId) }

    fun forInstance(instanceId: String): RegisteredMachine = find(instanceId)

    fun remove(instanceId: String) {
        machines.remove(instanceId)
    }
}

/** A registry entry: the machine's context and the activity that currently shows it. */
class RegisteredMachine(val id: String) {
    var machineContext: MachineContext? = null
    val context: MachineContext? get() = machineContext
    /**
     * Weak, so an entry does not keep a finished activity alive. It starts empty, so
     * currentActivity() throws until attach() has run.
     */
    private var activity = WeakReference<Activity>(null)

    fun loadContext(): MachineContext? = machineContext

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun currentActivity(): Activity =
        activity.get() ?: throw Exception("RalrirelMachine.currentActivity.notAttached ($id)")
}
