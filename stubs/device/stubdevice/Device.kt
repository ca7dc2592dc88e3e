// Stand-in for what a phone gives the app and Robolectric lacks: media info for MediaPlayer, the media store, the
// default of "modify system settings", the screen's settings and the system's battery broadcast. Used by the tests and the start program.
package stubdevice

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

object Device {

    /** Sets the device up for the app; returns its media store. */
    fun setUp(app: Application): LegacyMediaStore {
        // MediaPlayer answers for any source with the same short clip
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // writing system settings is off until the user allows it on the settings screen
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        // a phone's screen brightness (0-255) and screen-off timeout
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 120_000)
        return Robolectric.setupContentProvider(LegacyMediaStore::class.java, "media")
    }

    /** The system's (sticky) battery broadcast; the temperature in °C, 41.5 if not given. */
    fun battery(app: Application, level: Int, plugged: Boolean, temperature: Float? = null) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round((temperature ?: 41.5f) * 10)).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD))
    }
}
