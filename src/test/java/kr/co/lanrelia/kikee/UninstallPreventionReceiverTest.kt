/*
 * Sends device-admin action intents straight to UninstallPreventionReceiver as ordered broadcasts.
 * It checks the toasts, the log lines and the disable warning the receiver hands back, plus the
 * flutter.* flags it stores across the enable, disable-request and disable steps.
 */
package kr.co.lanrelia.kikee

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UninstallPreventionReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    // The system sends device-admin broadcasts to the admin component, as ordered broadcasts.
    private fun broadcast(action: String): CharSequence? {
        // This is set by the final result receiver, which runs after UninstallPreventionReceiver
        // and reads the result extras it left.
        var warning: CharSequence? = null
        val intent = Intent(action).setComponent(ComponentName(context, UninstallPreventionReceiver::class.java))
        // DeviceAdminReceiver puts the text returned from onDisableRequested into the result
        // extras under EXTRA_DISABLE_WARNING, where only a later receiver such as this one can
        // read it.
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                warning = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING)
            }
        }, null, Activity.RESULT_OK, null, null)
        // Broadcasts are delivered on the main looper, so idling it runs both receivers before
        // warning is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return warning
    }

    @Test
    fun recordsAdminStateAndUninstallAttempts() {
        broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        assertEquals("Uninstall protection enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("flutter.deviceAdminEnabled", false))
        // Enabling must not flag an uninstall attempt. Only the disable request sets that key.
        assertFalse(prefs.contains("flutter.uninstallAttemptDetected"))

        val warning = broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
        assertTrue(warning!!.startsWith("WARNING: Disabling device admin will allow app removal."))
        assertTrue(prefs.getBoolean("flutter.uninstallAttemptDetected", false))

        broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
        assertEquals("Warning: Uninstall protection disabled", ShadowToast.getTextOfLatestToast())
        // A default of true makes this fail if the key were missing rather than stored as false.
        assertFalse(prefs.getBoolean("flutter.deviceAdminEnabled", true))
        assertTrue(prefs.getLong("flutter.uninstallAttemptTimestamp", 0) > 0)
    }

    @Test
    fun logsPasswordEvents() {
        broadcast(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
        broadcast(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
        broadcast(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)

        // getLogsForTag keeps order, so this also checks that the three actions logged exactly
        // these three messages under the tag, in sequence.
        assertEquals(listOf("Password changed", "Password failed", "Password succeeded"),
            ShadowLog.getLogsForTag("UninstallPrevention").map { it.msg })
    }
}
