/*
 * Bundles a tab layout, its list of tab items, optional intent flags and whether back navigation
 * is allowed on the root.
 */
package tech.pritafen.ralrirel.android.publicModels

data class TabViewInput (
    val tabViewLayout: TabViewLayout,
    val tabViewItemList: Array<TabViewItem>,
    val intentFlags: Int? = null,
    val allowBackNavigationOnRoot: Boolean = false
)
