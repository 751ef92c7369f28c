/*
 * Public input types a host passes to the SDK: what to run, how tabs are filled and laid out, and
 * theme colours. Also the abstract fragment and delegate that a host's own tab content implements.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context
import androidx.fragment.app.Fragment
import org.json.JSONObject
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

/** Runs the mini-app published under initializationKey. */
data class RunInput(
    val context: Context,
    val initializationKey: String,
    val initializationParams: JSONObject? = null,
)

/** A tab: a mini-app to run, a fragment of the host's, or an action. */
data class TabViewItem(
    val run: RunInput? = null,
    val customFragment: RalrirelCustomFragment? = null,
    val customAction: CustomAction? = null,
)

/**
 * menuFragment is also the fragment TabSelectionListener marks when a selection is accepted.
 */
data class TabViewLayout(val menuFragment: RalrirelCustomAbstractTabUI)

data class Theme(val backgroundColor: String? = null)

data class ThemeConfig(val light: Theme, val dark: Theme)

class CustomAction(val action: () -> Unit)

interface RalrirelCustomFragmentDelegate {
    fun notifyScrollDirectionChanged(direction: ScrollDirectionChangedModel)
}

/** A host fragment shown as a tab. */
abstract class RalrirelCustomFragment : Fragment() {
    /**
     * The delegate is how the fragment reports scroll direction back to the tab view.
     */
    abstract fun receiveDelegate(delegate: RalrirelCustomFragmentDelegate)

    abstract fun onUserTappedActiveTab()
}
