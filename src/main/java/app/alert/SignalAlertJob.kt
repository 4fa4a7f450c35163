package app.alert

import kotlinx.coroutines.delay
import kr.co.lanrelia.kikee.MyFirebaseMessagingService
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import java.util.Locale

/**
 * 신호음 알림 작업
 * ✅ 최대 10초 재생 후 자동 중단
 */
class SignalAlertJob(private val service: MyFirebaseMessagingService) {

    /**
     * Shows an ongoing alarm notification, plays the bundled ringtone for at most 10 seconds, then
     * restores the music volume and removes the notification.
     */
    suspend fun showAndPlay() {
        var mediaPlayer: MediaPlayer? = null
        // 볼륨을 바꾸기 전 값 (실패나 취소 시에도 복원)
        var originalVolume: Int? = null

        try {
            // 현재 언어 감지
            val locale = Locale.getDefault()
            // Any language other than Korean gets the English texts.
            val isKorean = locale.language == "ko"

            // 언어에 따라 텍스트 설정 (채널 이름, 제목, 본문)
            val (channelName, title, body) = if (isKorean) {
                Triple(
                    "신호음 알림",
                    "🔔 부모님의 신호",
                    "부모님이 회원님을 찾고 있습니다",
                )
            } else {
                Triple(
                    "Signal Alert",
                    "🔔 Signal from Parent",
                    "Your parent is trying to find you",
                )
            }

            // 1. 먼저 채널 생성 및 알림 표시
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Android O+ 채널 설정
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannelFactory.createSoundAlertChannel(channelName).also {
                    NotificationChannelFactory.describeSoundAlert(it)
                    NotificationChannelFactory.enableVibrationOn(it)
                    NotificationChannelFactory.enableLightsOn(it)
                    NotificationChannelFactory.showBadge(it)
                }
                notificationManager.createNotificationChannel(channel)
            }

            // 알림 생성 및 표시
            val notificationBuilder = NotificationChannelFactory.createSoundAlertBuilder(service).apply {
                setContentTitle(title)
                setContentText(body)
                setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                setAutoCancel(false)  // 자동 제거 비활성화 (재생 후 수동 제거)
                setOngoing(true)  // 지속 알림
                setVibrate(longArrayOf(0, 500, 200, 500))  // 진동 패턴
                setCategory(Notification.CATEGORY_ALARM)
                setVisibility(Notification.VISIBILITY_PUBLIC)
            }

            val notification = notificationBuilder.build()
            // Id 9999 must match both cancel calls below, because the ongoing notification cannot
            // be swiped away by the user.
            notificationManager.notify(9999, notification)

            Log.d(service.logTag, "📢 로컬 알림 표시 완료")

            // 2. 신호음 재생: AudioAttributes를 사용한 MediaPlayer 재생
            // 기존 볼륨 저장
            val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            // 볼륨을 최대치의 60%로 설정
            val targetVolume = (maxVolume * 0.6).toInt()
            // The ringtone plays on the music stream, so that stream's volume is set; e.g. a max
            // of 15 gives 15 * 0.6 = 9, truncated toward zero.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                targetVolume,
                0
            )

            // Assigned before setup, so the catch below can release a player whose setup failed.
            mediaPlayer = MediaPlayer()
            mediaPlayer.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)  // MEDIA 사용
                        .build()
                )

                // assets에서 직접 파일 로드
                val afd = service.assets.openFd("flutter_assets/assets/sounds/ringtone.mp3")
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                afd.close()

                // 준비
                prepare()

                // Player gain is relative to the stream volume, so loudness follows the value set
                // above.
                setVolume(1.0f, 1.0f)  // 최대 볼륨

                start()

            }

            Log.d(service.logTag, "🎵 신호음 재생 중")

            // 3. 최대 10초 동안 재생
            val duration = minOf(mediaPlayer.duration, 10000)
            // Cancellation during this delay throws CancellationException, which the catch below
            // handles like any other failure.
            delay(duration.toLong())  // 실제 음성 길이 또는 10초

            // 4. 재생 중단 및 정리
            mediaPlayer?.stop()
            mediaPlayer?.release()

            // 5. 원래 볼륨 복원
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                originalVolume,
                0
            )

            // 6. 알림 제거
            notificationManager.cancel(9999)

            Log.d(service.logTag, "✅ 신호음 재생 완료 및 알림 제거")

        } catch (e: Exception) {
            Log.e(service.logTag, "❌ 신호음 재생 실패: ${e.message}", e)

            // 에러 시라도 정리 시도
            try {
                // mediaPlayer is still null if the failure came before it was built.
                mediaPlayer?.release()
                originalVolume?.let {
                    (service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                        .setStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
                }
                val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(9999)
            } catch (cleanupError: Exception) {
                Log.e(service.logTag, "정리 실패: ${cleanupError.message}")
            }
        }
    }
}
