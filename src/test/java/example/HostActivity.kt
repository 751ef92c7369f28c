/*
 * On creation, builds a machine for the apps base URL and runs the "shop" mini-app with a userId
 * of 42 as its input.
 */
package example

import android.app.Activity
import android.os.Bundle
import org.json.JSONObject
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInput

/** A host app's screen: opens the mini-app "shop" full screen. */
class HostActivity : Activity() {
    /**
     * Public and lateinit so that a test can read the machine's id once onCreate has run.
     */
    lateinit var machine: RalrirelMachine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        machine = RalrirelMachine(this, "https://apps.example.test")
        machine.run(RunInput(this, "shop", JSONObject().put("userId", 42)))
    }
}
