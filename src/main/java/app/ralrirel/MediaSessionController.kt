/*
 * Sends playback commands to MediaPlaybackService as intents, started through
 * ForegroundServiceStarter so its permission checks run first and their exceptions reach the
 * caller. startPlayback always sends START with the track, artist and this machine's instance id.
 * play, pause and stop each send their action only while MediaPlaybackService.isRunning is true,
 * and otherwise return without doing anything.
 */
package app.ralrirel

import android.app.Activity
import android.content.Intent
import app.bridge.MachineContext
import app.bridge.MachineContextRegistry
import tech.pritafen.ralrirel.android.service.MediaPlaybackService
import tech.pritafen.ralrirel.android.service.model.MediaSessionStartInput

class MediaSessionController(val superApp: MachineContext) {

    fun startPlayback(input: MediaSessionStartInput) {
        // The activity is looked up through MachineContextRegistry by instanceId on every call,
        // rather than taken from superApp's activity tracker.
        val activity: Activity = MachineContextRegistry.forInstance(superApp.instanceId).currentActivity()
        val intent = Intent(activity, MediaPlaybackService::class.java).apply {
            action = "tech.pritafen.ralrirel.android.action.START"
            putExtra("extra_track", input.track)
            putExtra("extra_artist", input.artist)
            // Track and artist are put into the intent as given by the input, with no check for
            // null or empty values.
            putExtra("extra_machine_instance_id", superApp.instanceId)
        }
        ForegroundServiceStarter.startService(activity, intent)
    }

    fun play() {
        val activity: Activity = MachineContextRegistry.forInstance(superApp.instanceId).currentActivity()
        // only forward commands while the playback service is running
        if (MediaPlaybackService.isRunning) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.PLAY"
                // Each control intent sets extra_skip_event_for_ralrirel_apps to true, a flag the
                // START intent never sets.
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            ForegroundServiceStarter.startService(activity, intent)
        }
    }

    fun pause() {
        val activity: Activity = MachineContextRegistry.forInstance(superApp.instanceId).currentActivity()
        if (MediaPlaybackService.isRunning) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.PAUSE"
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            ForegroundServiceStarter.startService(activity, intent)
        }
    }

    fun stop() {
        val activity: Activity = MachineContextRegistry.forInstance(superApp.instanceId).currentActivity()
        if (MediaPlaybackService.isRunning) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.STOP"
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            ForegroundServiceStarter.startService(activity, intent)
        }
    }

}
