/*
 * Names of the app events sent to mini-apps, plus the keyboard event payload.
 */
package tech.pritafen.ralrirel.android.service.model.appListeners

/** App events the SDK sends to a mini-app; the name is the event's name. */
enum class AppListenerCommonKeys {
    /**
     * Constant names are sent as event names verbatim, so renaming one changes the event a
     * mini-app must listen for.
     */
    onResume,
    onLostUserFocus,
    onUserTappedActiveTab,
    onKeyboardChange,
    onMediaSessionChange,
}

data class KeyboardChangeEvent(val type: String)
