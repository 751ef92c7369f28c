/*
 * Builds and runs a bottom tab view on the given machine from a simulation description. Each entry
 * of simulation.ralrirelApps becomes one tab, whose RunInput uses the entry's slug as
 * initialization key and its parameters as a JSONObject. Because the function is suspend, it must
 * be called from a coroutine, and bottomTabApp.run is only reached after every tab item has been
 * built.
 */
package app.ralrirel

import android.content.Context
import org.json.JSONObject
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.customNavigation.RalrirelBottomTabView
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.publicModels.TabViewItem
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.service.model.RalrirelBottomTabViewSimulation
import tech.pritafen.ralrirel.android.utils.JsonConverter

suspend fun launchBottomTab(
    machine: RalrirelMachine,
    simulation: RalrirelBottomTabViewSimulation,
    context: Context,
) {

   val bottomTabApp = RalrirelBottomTabView(machine)
    val items = mutableListOf<TabViewItem>()

    simulation.ralrirelApps.forEach { ralrirelApp ->
            // initParams takes precedence over initializationParams
            items.add(
                TabViewItem(
                    run = RunInput(
                        context = context,
                        initializationKey = ralrirelApp.slug,
                        initializationParams = ralrirelApp.initParams?.let { JSONObject(it.toString()) } ?: run {
                            // Used only when initParams is null. The converted value is passed
                            // through toString and parsed again, and if initializationParams is
                            // also null the tab runs with null parameters.
                            ralrirelApp.initializationParams?.let { JsonConverter.toJsonObject(it) }?.let { JSONObject(it.toString()) }
                        }
                    )
                )
            )

    }

    // Titles come from the same list in the same order as items, so tab i shows the title of
    // ralrirelApps[i].
    val input = TabViewInput(
        tabViewLayout = TabViewLayout(
            TabTitlesLayout(
                simulation.ralrirelApps
                    .map { it.title }
            )
        ),
        tabViewItemList = items.toTypedArray(),
    )
    bottomTabApp.run(input)
}
