/*
 * Device-admin receiver that mirrors admin state into the Flutter shared-preferences file.
 * Enabling stores deviceAdminEnabled true, and disabling stores false plus an uninstall-attempt
 * flag. A disable request stores the flag and returns the warning the system shows in its
 * confirmation dialog. The companion helpers take any Context and need no receiver instance, and
 * the password callbacks only log.
 */
package kr.co.lanrelia.kikee

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class UninstallPreventionReceiver : DeviceAdminReceiver() {
    
    companion object {
        private const val TAG = "UninstallPrevention"
        
        fun saveUninstallAttempt(context: Context) {
            try {
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                
                // Flutter SharedPreferences 형식 사용
                editor.putBoolean("flutter.uninstallAttemptDetected", true)
                editor.putLong("flutter.uninstallAttemptTimestamp", System.currentTimeMillis())
                
                editor.apply()
                Log.d(TAG, "Uninstall attempt flag saved to SharedPreferences")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving uninstall attempt flag", e)
            }
        }
        fun saveAdminStatus(context: Context, isEnabled: Boolean) {
            try {
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                
                // Flutter SharedPreferences 형식 사용
                editor.putBoolean("flutter.deviceAdminEnabled", isEnabled)
                editor.putLong("flutter.deviceAdminStatusUpdatedAt", System.currentTimeMillis())
                
                editor.apply()
                Log.d(TAG, "Device admin status saved to SharedPreferences: $isEnabled")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving device admin status", e)
            }
        }
    }
    
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        Log.w(TAG, "Device Admin disable requested")
        // This runs when the user asks to disable, before they confirm, so the flag is set even if
        // they then cancel.
        saveUninstallAttempt(context)
        return "WARNING: Disabling device admin will allow app removal. Your parent will be notified of this action. Are you sure you want to continue?"
    }
    
    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.w(TAG, "Device Admin disabled - possible uninstall attempt")
        Toast.makeText(context, "Warning: Uninstall protection disabled", Toast.LENGTH_LONG).show()
        // Each helper opens its own editor and calls apply(), so the two writes are queued
        // separately rather than as one unit.
        saveAdminStatus(context, false)
        saveUninstallAttempt(context)
    }
    
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.d(TAG, "Device Admin enabled")
        Toast.makeText(context, "Uninstall protection enabled", Toast.LENGTH_SHORT).show()
        saveAdminStatus(context, true)
    }
    
    override fun onPasswordChanged(context: Context, intent: Intent) {
        super.onPasswordChanged(context, intent)
        Log.d(TAG, "Password changed")
    }
    
    override fun onPasswordFailed(context: Context, intent: Intent) {
        super.onPasswordFailed(context, intent)
        Log.d(TAG, "Password failed")
    }
    
    override fun onPasswordSucceeded(context: Context, intent: Intent) {
        super.onPasswordSucceeded(context, intent)
        Log.d(TAG, "Password succeeded")
    }
}
