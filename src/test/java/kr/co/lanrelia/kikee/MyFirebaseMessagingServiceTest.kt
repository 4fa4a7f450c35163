/*
 * Drives MyFirebaseMessagingService under Robolectric by feeding it RemoteMessage data bundles,
 * then checks what it posts as notification id 9999 and what it writes to the
 * FlutterSharedPreferences file. The tests cover fullscreen, vibration and default sound alerts,
 * raising and restoring music volume around playback, cancelled or unplayable ringtones through
 * SignalAlertJob, messages the service must ignore, and token saving. JUnit builds a new instance
 * for each test, so each test gets its own service and reads state back through the notification
 * manager, audio manager and prefs fields.
 */
package kr.co.lanrelia.kikee

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import app.alert.SignalAlertJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Keys read from this file carry the flutter. prefix that Flutter's shared_preferences plugin
     * uses, so the Dart side can see them.
     */
    private val prefs = service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Before
    fun giveRingtoneMediaInfo() {
        // Without media info the shadow player cannot prepare the ringtone. A 1000 ms duration
        // with no preparation delay lets playback end on its own, and the sound test waits for
        // that.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    /**
     * Builds a data-only message from key/value pairs. With no pairs it sends an empty bundle.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /**
     * Returns null when id 9999 is not active, so tests can assert removal as well as posting.
     */
    private fun posted(): Notification? = shadowOf(notificationManager).getNotification(9999)

    private fun channelOf(notification: Notification) = notificationManager.getNotificationChannel(notification.channelId)

    /**
     * Polls every 20 ms for up to five seconds (5_000_000_000 ns) for work done off the test
     * thread, and throws "timed out" instead of hanging.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun fullScreenAlertOpensSoundAlertActivityAndSavesStatus() {
        receive("commandType" to "sound_alert", "commandId" to "c1", "alertType" to "fullscreen")

        val notification = posted()!!
        assertEquals("sound_alert_channel", notification.channelId)
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        // The full-screen intent is a PendingIntent, and the shadow exposes the Intent it wraps so
        // the target class can be checked.
        assertEquals(SoundAlertActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
        assertEquals("c1", prefs.getString("flutter.last_sound_alert_command_id", null))
        assertEquals("completed", prefs.getString("flutter.last_sound_alert_status", null))
        assertTrue(prefs.getLong("flutter.last_sound_alert_timestamp", 0) > 0)
    }

    @Test
    fun vibrationAlertIsSilentAndGoneAfterFiveSeconds() {
        receive("commandType" to "sound_alert", "commandId" to "c2", "alertType" to "vibration")

        val notification = posted()!!
        // A null channel sound together with vibration is what keeps this alert silent but felt.
        assertNull(channelOf(notification).sound)
        assertTrue(channelOf(notification).shouldVibrate())
        assertEquals("completed", prefs.getString("flutter.last_sound_alert_status", null))
        // Advancing the main looper five seconds runs the delayed removal without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(posted())
    }

    @Test
    fun alertAfterVibrationKeepsItsSoundAndOutlivesTheVibrationTimer() {
        // The fullscreen alert reuses id 9999, so the vibration alert's five-second timer must not
        // remove it, and its channel must still carry a sound.
        receive("commandType" to "sound_alert", "commandId" to "c3", "alertType" to "vibration")
        receive("commandType" to "sound_alert", "commandId" to "c4", "alertType" to "fullscreen")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val notification = posted()!!
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        assertNotNull(channelOf(notification).sound)
    }

    @Test
    fun soundAlertPlaysWithNotificationAtSixtyPercentThenRestores() {
        // Starting at 3 makes both the raise and the restore visible. 60% of max is truncated, so
        // a max of 15 gives 9.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        receive("commandType" to "sound_alert", "commandId" to "c5")

        // Playback runs asynchronously, so the test waits for the ongoing notification to appear
        // here, and for it to go once the 1000 ms ringtone ends.
        waitFor { posted() != null }
        assertTrue(posted()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals((max * 0.6).toInt(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        waitFor { posted() == null }
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("completed", prefs.getString("flutter.last_sound_alert_status", null))
    }

    @Test
    fun soundAlertRestoresVolumeWhenCancelledOrRingtoneCannotPlay() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)

        runBlocking {
            // yield lets showAndPlay start and suspend before cancelAndJoin, so the volume restore
            // must also happen on cancellation.
            val job = launch { SignalAlertJob(service).showAndPlay() }
            yield()
            job.cancelAndJoin()
        }
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        // With null media info the ringtone cannot prepare, so showAndPlay must return with the
        // volume back at 3 and nothing posted.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        runBlocking { SignalAlertJob(service).showAndPlay() }
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertNull(posted())
    }

    @Test
    fun messagesForFlutterPostAndSaveNothing() {
        // An empty message, a non-sound command and a sound alert without commandId must all be
        // left alone.
        receive()
        receive("commandType" to "location_request", "commandId" to "c6")
        receive("commandType" to "sound_alert", "alertType" to "fullscreen")

        assertEquals(0, notificationManager.activeNotifications.size)
        // An empty prefs map also shows that no status or timestamp was written.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun newTokenIsSavedForFlutter() {
        service.onNewToken("token-1")

        assertEquals("token-1", prefs.getString("flutter.fcm_token", null))
    }
}
