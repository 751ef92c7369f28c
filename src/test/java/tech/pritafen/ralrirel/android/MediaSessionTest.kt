/*
 * Checks media playback driven by a mini-app. Bridge calls become intents for
 * MediaPlaybackService, which the test builds and feeds by hand with a ServiceController, since
 * Robolectric only records started services. The foreground notification, the MediaSession state
 * and the events evaluated in the WebView are then compared. Intents sent for a mini-app's own
 * commands carry an extra that keeps the service from echoing them back, while the notification's
 * actions do reach the page.
 */
package tech.pritafen.ralrirel.android

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge.RalrirelAndroidBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.service.MediaPlaybackService
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class MediaSessionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the "radio" mini-app in a loader activity and finishes its page, so bridge responses
     * and events are evaluated and not held.
     */
    private fun miniApp(): WebView {
        RalrirelMachine(app, "https://apps.example.test").run(RunInput(app, "radio", null))
        val loader = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(getMainLooper()).idle()
        val webView = loader.findViewById<ViewGroup>(R.id.fl_app_loader_fragment).getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        return webView
    }

    /**
     * The method name doubles as the promiseId; after idling, the last evaluated script holds the
     * response or whatever the page last received.
     */
    private fun WebView.post(methodName: String, args: String = "{}"): String? {
        (shadowOf(this).getJavascriptInterface("RalrirelAndroidBridge") as RalrirelAndroidBridge)
            .postMessage("{\"methodName\":\"$methodName\",\"promiseId\":\"$methodName\",\"args\":$args}")
        shadowOf(getMainLooper()).idle()
        return shadowOf(this).lastEvaluatedJavascript
    }

    /**
     * Delivers one intent as a start command with flags 0 and startId 1, then returns the
     * notification last passed to startForeground, or null if there is none.
     */
    private fun ServiceController<MediaPlaybackService>.command(intent: Intent): Notification? {
        withIntent(intent).startCommand(0, 1)
        return shadowOf(get()).lastForegroundNotification
    }

    @Test
    fun miniAppPlaysThroughTheServiceAndHearsItsControls() {
        val miniApp = miniApp()
        // startPlayback does not touch the service directly; it starts the service with a START
        // action intent.
        miniApp.post("startPlayback", "{\"track\":\"Song A\",\"artist\":\"Band B\"}")
        val start = shadowOf(app).nextStartedService
        assertEquals("tech.pritafen.ralrirel.android.action.START", start.action)
        // create() only builds the service; the notification appears once the start command has
        // been handled.
        val service = Robolectric.buildService(MediaPlaybackService::class.java, start).create()
        val notification = service.command(start)!!
        assertTrue(MediaPlaybackService.isRunning)
        assertEquals("Song A", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Band B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The three actions come in this order, so actions[0] below is Play.
        assertEquals(listOf("Play", "Pause", "Stop"), notification.actions.map { it.title.toString() })
        assertTrue(notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))
        val session = service.get().session!!.controller
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        assertEquals("window.dispatchEvent(new CustomEvent(\"onMediaSessionChange\", {detail: {\"type\":\"start\"}}))",
            shadowOf(miniApp).lastEvaluatedJavascript)

        // a command from the mini-app is not echoed back to it
        val beforePause = miniApp.post("pause")
        val pause = shadowOf(app).nextStartedService
        // This extra marks the intent as the mini-app's own command; the service then sends it no
        // event, so the last evaluated script stays the same.
        assertTrue(pause.getBooleanExtra("extra_skip_event_for_ralrirel_apps", false))
        service.command(pause)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        assertEquals(beforePause, shadowOf(miniApp).lastEvaluatedJavascript)

        // the notification's own play reaches the mini-app
        service.command(shadowOf(notification.actions[0].actionIntent).savedIntent)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        assertTrue(shadowOf(miniApp).lastEvaluatedJavascript.contains("{\"type\":\"play\"}"))

        miniApp.post("stop")
        // Handling stop clears isRunning and makes the service call both stopSelf and
        // stopForeground.
        service.command(shadowOf(app).nextStartedService)
        assertFalse(MediaPlaybackService.isRunning)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun commandsWhileNotRunningSendNothing() {
        val miniApp = miniApp()
        // No startPlayback has run here, and none of the three commands starts the service.
        listOf("play", "pause", "stop").forEach { miniApp.post(it) }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun missingMediaPlaybackPermissionComesBackAsError() {
        val miniApp = miniApp()
        // The requested permissions are replaced by a list without
        // FOREGROUND_SERVICE_MEDIA_PLAYBACK, so the check fails before any intent is sent.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE)
        val response = miniApp.post("startPlayback", "{\"track\":\"Song A\",\"artist\":\"Band B\"}")
        assertTrue(response!!.contains("\"error\":\"MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE_MEDIA_PLAYBACK permission\""))
        assertNull(shadowOf(app).nextStartedService)
    }
}
