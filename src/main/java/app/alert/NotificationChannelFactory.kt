/*
 * Builds the high-importance sound-alert notification channel step by step (create, then describe,
 * vibration, lights, badge) and a Notification.Builder that targets the same channel id, so
 * notifications from the builder pick up whatever settings that channel was registered with.
 */
package app.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * 신호음 알림 채널과 알림 빌더 생성
 * The channel is the same "sound_alert_channel" that the service's full-screen alert uses.
 */
object NotificationChannelFactory {
    /**
     * Both the channel and the builder take this one id, which keeps them matched.
     */
    private const val SOUND_ALERT_CHANNEL_ID = "sound_alert_channel"

    fun createSoundAlertChannel(channelName: String): NotificationChannel =
        NotificationChannel(SOUND_ALERT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH)

    /**
     * These setters change only the object in hand, so they must run before the channel is passed
     * to NotificationManager.createNotificationChannel.
     */
    fun describeSoundAlert(channel: NotificationChannel) {
        channel.description = "부모님이 신호음 알림을 보냈습니다."
    }

    fun enableVibrationOn(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    fun enableLightsOn(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    fun showBadge(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }

    fun createSoundAlertBuilder(context: Context): Notification.Builder =
        Notification.Builder(context, SOUND_ALERT_CHANNEL_ID)
}
