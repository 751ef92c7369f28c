/*
 * Small value types for selecting a tab by index and for top and bottom safe-area insets.
 */
package tech.pritafen.ralrirel.android.models

data class ChangeCurrentTabOptions(val index: Int)

data class SafeAreaInsets(val top: Int, val bottom: Int)
