/*
 * Runs media playback controls as a foreground service driven by intents whose action is a
 * prefixed command. onStartCommand strips the prefix and, on START, remembers the track, artist
 * and machine id. handle() updates the session and notification, or tears everything down on STOP,
 * and then forwards the command to the mini-app. The session callbacks and notification buttons
 * re-enter handle() with the same commands, so every path reports its event.
 */
package tech.pritafen.ralrirel.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.bridge.MachineContextRegistry
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys

/**
 * Plays for a mini-app in the foreground: a media session and a notification with play, pause
 * and stop. Each command, unless sent with extra_skip_event_for_ralrirel_apps, is also sent to
 * the machine's mini-app as onMediaSessionChange.
 */
class MediaPlaybackService : Service() {
    companion object {
        /**
         * Process-wide: true once a state has been shown, false again after STOP.
         */
        var isRunning = false
        private const val ACTION_PREFIX = "tech.pritafen.ralrirel.android.action."
        private const val CHANNEL_ID = "ralrirel_media_playback"
        /**
         * The same id is reused, so each state change replaces the single notification.
         */
        private const val NOTIFICATION_ID = 4108
    }

    internal var session: MediaSessionCompat? = null
    private var track: String? = null
    private var artist: String? = null
    private var instanceId: String? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an intent without an action does nothing.
        val command = intent?.action?.removePrefix(ACTION_PREFIX) ?: return START_NOT_STICKY
        // Only START stores the metadata; later commands reuse it. Before any START, the title,
        // text and instance id are null.
        if (command == "START") {
            track = intent.getStringExtra("extra_track")
            artist = intent.getStringExtra("extra_artist")
            instanceId = intent.getStringExtra("extra_machine_instance_id")
        }
        // The flag defaults to false, and the notification buttons never set it, so their commands
        // always report.
        handle(command, intent.getBooleanExtra("extra_skip_event_for_ralrirel_apps", false))
        return START_NOT_STICKY
    }

    private fun handle(command: String, skipEvent: Boolean) {
        when (command) {
            "START", "PLAY" -> showState(PlaybackStateCompat.STATE_PLAYING)
            "PAUSE" -> showState(PlaybackStateCompat.STATE_PAUSED)
            "STOP" -> {
                @Suppress("DEPRECATION")
                stopForeground(true)
                session?.release()
                session = null
                isRunning = false
                stopSelf()
            }
            else -> return
        }
        if (!skipEvent) {
            // With no stored instance id, the event is dropped. The type is the lowercased
            // command; for example, PAUSE sends {type: pause}.
            MachineContextRegistry.find(instanceId ?: return).machineContext?.listenerDispatcher?.dispatch(
                AppListenerCommonKeys.onMediaSessionChange.name,
                mapOf("type" to command.lowercase()),
            )
        }
    }

    private fun showState(state: Int) {
        // Created on the first shown state and reused until STOP releases it.
        val session = session ?: MediaSessionCompat(this, "RalrirelMediaSession").also {
            it.setCallback(object : MediaSessionCompat.Callback() {
                // Session callbacks pass skipEvent false, so controls from the system also reach
                // the mini-app.
                override fun onPlay() = handle("PLAY", false)
                override fun onPause() = handle("PAUSE", false)
                override fun onStop() = handle("STOP", false)
            })
            it.isActive = true
            session = it
        }
        // The position is published as unknown at speed 1, along with the state and the three
        // allowed actions.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
        // Rebuilt on every state change. The compact view shows all three actions, at indices 0, 1
        // and 2.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(track)
            .setContentText(artist)
            .addAction(android.R.drawable.ic_media_play, "Play", commandIntent("PLAY"))
            .addAction(android.R.drawable.ic_media_pause, "Pause", commandIntent("PAUSE"))
            .addAction(android.R.drawable.ic_delete, "Stop", commandIntent("STOP"))
            .setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .build()
        // Also called for pause, so the service stays in the foreground while paused.
        startInForeground(notification)
        isRunning = true
    }

    private fun startInForeground(notification: Notification) {
        // From Android 10, the media playback type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Each command gets a request code from its hash. The action carries the prefixed command back
     * to onStartCommand without the skip flag.
     */
    private fun commandIntent(command: String): PendingIntent = PendingIntent.getService(
        this,
        command.hashCode(),
        Intent(this, MediaPlaybackService::class.java).setAction(ACTION_PREFIX + command),
        PendingIntent.FLAG_IMMUTABLE,
    )
}
