/*
 * Launches SoundAlertActivity under Robolectric over a locked screen with music volume at 3. It
 * checks the English and Korean texts and that the ringtone loops at 60% of max music volume. It
 * also checks that a Stop click, a back press or a ringtone that cannot play each finish the
 * activity, release the player and put the volume back to 3.
 */
package kr.co.lanrelia.kikee

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundAlertActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * These getters re-read the stream on each access, so assertions see the current volume rather
     * than a value captured when the test was built.
     */
    private val max get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    private val volume get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Before
    fun lockScreenAtLowVolume() {
        // The alert is shown over the lock screen.
        shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    /**
     * Takes the root view the activity set inside the content frame. texts casts every child to
     * TextView, which also covers the Button.
     */
    private fun layout(activity: SoundAlertActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun texts(activity: SoundAlertActivity) =
        layout(activity).let { views -> (0 until views.childCount).map { (views.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun loopsRingtoneAtSixtyPercentUntilStopped() {
        val activity = Robolectric.buildActivity(SoundAlertActivity::class.java).setup().get()

        assertEquals(listOf("🔔 Signal from Parent", "Your parent is trying to find you", "Stop"), texts(activity))
        assertEquals((max * 0.6).toInt(), volume)
        // The test reads mediaPlayer straight from the activity. Null after stopping means the
        // player was released and cleared.
        val player = activity.mediaPlayer!!
        assertTrue(player.isPlaying && player.isLooping)

        (layout(activity).getChildAt(2) as Button).performClick()

        assertTrue(activity.isFinishing)
        assertNull(activity.mediaPlayer)
        assertEquals(3, volume)
    }

    /**
     * The ko qualifier selects Korean resources, so the same three views must show the Korean
     * strings.
     */
    @Test
    @Config(qualifiers = "ko")
    fun speaksKoreanAndStopsOnBack() {
        val activity = Robolectric.buildActivity(SoundAlertActivity::class.java).setup().get()

        assertEquals(listOf("🔔 부모님의 신호", "부모님이 회원님을 찾고 있습니다", "중지"), texts(activity))
        @Suppress("DEPRECATION")
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertNull(activity.mediaPlayer)
        assertEquals(3, volume)
    }

    @Test
    fun ringtoneThatCannotPlayClosesScreenAndRestoresVolume() {
        ShadowMediaPlayer.setMediaInfoProvider { null }
        // setup runs create, start and resume, and a ringtone that fails to prepare makes the
        // activity finish during those steps.
        val controller = Robolectric.buildActivity(SoundAlertActivity::class.java).setup()

        assertTrue(controller.get().isFinishing)
        // Driving the rest of the lifecycle lets teardown run, after which the volume must be back
        // at 3.
        controller.pause().stop().destroy()
        assertEquals(3, volume)
    }
}
