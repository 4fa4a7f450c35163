/*
 * Shows a full-screen alert, reached through the full-screen intent built in
 * MyFirebaseMessagingService, that turns the screen on over the lock screen and loops a ringtone
 * until the user presses Stop or Back. onCreate saves the current media volume in originalVolume,
 * raises the stream to 60% and starts mediaPlayer. stopAlertSound and onDestroy both release that
 * player and write originalVolume back, so the volume is restored on whichever teardown path runs.
 */
package kr.co.lanrelia.kikee

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class SoundAlertActivity : Activity() {
    val logTag = "SoundAlertActivity"
    var mediaPlayer: MediaPlayer? = null
    var originalVolume: Int = 0

    fun stopAlertSound() {
        try {
            // 신호음 중지
            mediaPlayer?.stop()
            mediaPlayer?.release()
            // Nulling the field makes the later onDestroy skip a second release.
            mediaPlayer = null
            
            // 원래 볼륨 복원
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flag 0 changes the volume without showing the volume panel or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
            Log.d(logTag, "🔊 볼륨 복원: $originalVolume")
            
            Log.d(logTag, "✅ 신호음 중지 완료")
            
        } catch (e: Exception) {
            Log.e(logTag, "❌ 신호음 중지 실패: ${e.message}")
        } finally {
            // finish() sits in finally so the screen closes even when stopping or restoring fails.
            // onDestroy then writes the same volume once more.
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 뒤로가기 버튼도 신호음 중지로 처리
        stopAlertSound()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(logTag, "🔔 신호음 전체 화면 Activity 시작")
        
        // 화면을 깨우고 키가드를 해제
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // setShowWhenLocked and setTurnScreenOn exist from API 27, which is why the check uses
            // O_MR1 rather than O.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // With a null callback the result is not observed, and on a secure lock the user still
            // has to authenticate before the keyguard goes away.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            // 구버전 호환
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        
        // 언어에 따른 텍스트 설정
        val (title, message, stopText) = if (Locale.getDefault().language == "ko") {
            Triple("🔔 부모님의 신호", "부모님이 회원님을 찾고 있습니다", "중지")
        } else {
            Triple("🔔 Signal from Parent", "Your parent is trying to find you", "Stop")
        }
        
        // 간단한 UI 생성 (프로그래밍으로)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E"))
            setPadding(60, 200, 60, 200)
            gravity = android.view.Gravity.CENTER
        }
        
        // 제목 텍스트
        val titleTextView = TextView(this).apply {
            text = title
            textSize = 32f
            setTextColor(android.graphics.Color.WHITE)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 40)
        }
        
        // 메시지 텍스트
        val messageTextView = TextView(this).apply {
            text = message
            textSize = 20f
            setTextColor(android.graphics.Color.parseColor("#CCCCCC"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 80)
        }
        
        // 중지 버튼
        val stopButton = Button(this).apply {
            text = stopText
            textSize = 20f
            setBackgroundColor(android.graphics.Color.parseColor("#FF5252"))
            setTextColor(android.graphics.Color.WHITE)
            setPadding(100, 40, 100, 40)
            setOnClickListener { stopAlertSound() }
        }
        
        layout.addView(titleTextView)
        layout.addView(messageTextView)
        layout.addView(stopButton)
        setContentView(layout)
        
        // 신호음 재생
        try {
            Log.d(logTag, "🎵 신호음 재생 시작")
            
            // 현재 미디어 볼륨 설정 및 저장
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The volume is read before it is changed, because both teardown paths write this
            // value back.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            Log.d(logTag, "📱 현재 미디어 볼륨: $originalVolume/$maxVolume")
            
            // Example: a maximum of 15 gives 15 * 0.6 = 9.0, so 9, and a maximum of 7 gives 4.2,
            // truncated to 4.
            val targetVolume = (maxVolume * 0.6).toInt()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
            Log.d(logTag, "🔊 볼륨 60%로 설정: $targetVolume/$maxVolume")
            
            // MediaPlayer 설정
            // Assigned before setup, so onDestroy also releases a player whose setup failed.
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                
                // assets에서 MP3 파일 로드
                val afd = assets.openFd("flutter_assets/assets/sounds/ringtone.mp3")
                // The asset sits inside the APK, so startOffset and length pick out its bytes
                // within the package file. openFd works only for assets stored uncompressed and
                // otherwise throws, which ends in the catch below.
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor may be closed as soon as setDataSource returns.
                afd.close()
                
                prepare()
                // Player gain is at full, so loudness is set by the 60% stream level alone.
                setVolume(1.0f, 1.0f)
                isLooping = true  // 반복 재생
                start()
            }
            
            Log.d(logTag, "🎵 신호음 재생 중 (반복)")
            
        } catch (e: Exception) {
            Log.e(logTag, "❌ 신호음 재생 실패: ${e.message}", e)
            // Finishing here still runs onDestroy, which restores originalVolume if the stream was
            // already raised.
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // MediaPlayer 정리 및 볼륨 복원
        try {
            mediaPlayer?.release()
            mediaPlayer = null
            
            // 원래 볼륨 복원
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
        } catch (e: Exception) {
            Log.e(logTag, "onDestroy 정리 실패: ${e.message}")
        }
    }
}
