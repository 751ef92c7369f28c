/*
 * Starts a service, first checking on API 28 and above that the app's manifest requests the
 * foreground service permissions. If one is missing, it throws an Exception naming that permission
 * instead of starting the service.
 */
package app.ralrirel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object ForegroundServiceStarter {
    fun startService(activity: Activity, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo =
                activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions
            if (!requestedPermissions.contains(Manifest.permission.FOREGROUND_SERVICE)) {
                throw Exception("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE permission")
            }
            // The comparison is strictly greater than UPSIDE_DOWN_CAKE, so on API 34 only
            // FOREGROUND_SERVICE is checked and the media playback permission is required from API
            // 35.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !requestedPermissions.contains(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)
            ) {
                throw Exception("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE_MEDIA_PLAYBACK permission")
            }
        }
        // startForegroundService exists from API 26 (O), so older devices fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }
}
