/*
 * Gson-mapped input and result of a web flow: the start URL and its limits, the recorded
 * navigations, and the success, output or error the flow returns.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowInput(
    val startUrl: String,
    val allowedDomains: List<String>?,
    val maxNavigationLimit: Double?,
    val stopPattern: String?,
    val onLoadJsScript: String?,
    val keepLoadingScreenUntilDomainChange: Boolean?,
)

data class RecordedNavigation(val url: String)

data class WebFlowOutput(val navigationHistory: List<RecordedNavigation>)

data class WebFlowActivityExtraModel(val webFlowInput: WebFlowInput, val persistentStorage: Boolean)

/**
 * RalrirelBaseActivity uses output only when success is true, and error otherwise.
 */
data class WebFlowActivityResultExtraModel(val success: Boolean, val output: WebFlowOutput?, val error: String?)
