/*
 * Gson-mapped arguments for bottom bar tab changes and media session start, plus descriptions of
 * simulated mini-app lists.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonObject

data class ScrollDirectionChangedModel(val direction: String)

/**
 * Gson fills a JSON number here as a Double, or null when index is absent.
 */
data class BottomBarChangeTabInput(val index: Double?)

data class RalrirelBottomTabViewSimulation(val ralrirelApps: List<RalrirelAppSimulation>)

data class RalrirelAppSimulation(
    val slug: String,
    val title: String,
    val initParams: JsonObject? = null,
    val initializationParams: Map<String, Any?>? = null,
)

data class MediaSessionStartInput(val track: String?, val artist: String?)
