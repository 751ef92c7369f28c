/*
 * Window helpers for the activity. They set up an edge-to-edge layout with a transparent status
 * bar whose icon style follows night mode, add bottom padding from system insets, pick the light
 * or dark theme, parse colour strings and look up the status bar height. setupEdgeToEdge installs
 * applyBottomInsetPadding as the root's insets listener, so every insets dispatch recomputes the
 * root's padding.
 */
package app.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.WindowCompat
import app.webflow.RalrirelBaseActivity
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

object WindowUtils {

    /**
     * Apply bottom inset padding to a view.
     */
    @Suppress("DEPRECATION")
    fun applyBottomInsetPadding(view: View, insets: WindowInsets): WindowInsets {
        // Replaces all padding: left, top and right become 0, and bottom becomes the system window
        // bottom inset, which covers the navigation bar or an open keyboard.
        view.setPadding(
            0, 0, 0, insets.systemWindowInsetBottom
        )
        // Consuming the insets stops them from reaching child views, so children do not pad a
        // second time.
        return insets.consumeSystemWindowInsets()
    }

    @Suppress("DEPRECATION")
    fun setupEdgeToEdge(activity: RalrirelBaseActivity, rootLayout: View) {
        val w = activity.window

        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The statusBarColor set below only takes effect when this flag is set.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

        // if the device is running on dark mode, we will use light status bar icons
        val nightModeFlags = activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK

        // A value of true gives dark icons, so dark icons are used in every mode except night.
        controller?.isAppearanceLightStatusBars =
            nightModeFlags != Configuration.UI_MODE_NIGHT_YES

        w.statusBarColor = Color.TRANSPARENT
        rootLayout.setOnApplyWindowInsetsListener { v, insets ->
            applyBottomInsetPadding(v, insets)
        }
    }

    fun resolveTheme(androidContext: Context, themeConfig: ThemeConfig): Theme {
        val nightModeFlags = androidContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Any uiMode other than NIGHT_YES, including an undefined mode, selects the light theme.
        val isDark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        return if (isDark) themeConfig.dark else themeConfig.light
    }

    fun parseColor(colorCandidate: String): Int {
        val hex = colorCandidate.trimStart('#')
        // Expand shorthand hex (e.g., #fff)
        return if (hex.length == 3) {
            Color.rgb(
                "${hex[0]}${hex[0]}".toInt(16),
                "${hex[1]}${hex[1]}".toInt(16),
                "${hex[2]}${hex[2]}".toInt(16)
            )
        } else {
            Color.parseColor(colorCandidate)
        }
    }

    fun getStatusBarHeight(resources: Resources): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the platform dimension cannot be found.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
