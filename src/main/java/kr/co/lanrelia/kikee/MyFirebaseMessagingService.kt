/*
 * Handles incoming push data messages for parent signals. A message whose commandType is
 * "sound_alert" and that carries a commandId is routed by its alertType to one of three paths: a
 * full-screen notification that launches SoundAlertActivity, a silent vibration notification
 * removed after 5 s, or a SignalAlertJob run on a background coroutine. The outcome is then
 * written to the Flutter shared-preferences file. Both notification paths post under the fixed id
 * 9999, so a later alert replaces the one on screen. Refreshed push tokens go to the same file,
 * and every other command is only logged.
 */
package kr.co.lanrelia.kikee

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.alert.SignalAlertJob
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class MyFirebaseMessagingService : FirebaseMessagingService() {
    val logTag = "MyFCMService"
    
    // 상수 정의
    companion object {
        const val DEFAULT_STATUS = 0
    }
    
    /**
     * 강한 진동 알림 표시 (vibration 타입) - 5초 후 자동 삭제
     */
    fun showVibrationAlert() {
        try {
            // Any Korean locale such as ko-KR gets Korean text, and every other language falls
            // back to English.
            val (channelName, title, message) = if (Locale.getDefault().language == "ko") {
                Triple("진동 알림", "📳 부모님의 신호", "진동이 울립니다")
            } else {
                Triple("Vibration Alert", "📳 Signal from Parent", "Vibrating...")
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // 진동 알림 채널 생성
            val alertChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android keeps a channel's first sound settings, so the silent vibration alert
                // has a channel of its own.
                NotificationChannel(
                    "vibration_alert_channel",
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "부모님이 강한 진동 알림을 보냈습니다."
                    enableLights(true)
                    enableVibration(true)
                    setSound(null, null) // 소리 없음
                    setLightColor(android.graphics.Color.RED)
                }
            } else {
                null
            }
            
            // For an existing channel, createNotificationChannel changes only its name and
            // description, so calling it on every alert just renames the channel after a language
            // change.
            alertChannel?.let {
                notificationManager.createNotificationChannel(it)
            }
            
            // 진동만 있는 알림 생성
            val notificationBuilder = Notification.Builder(this, "vibration_alert_channel")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(500, 1000, 200, 1000, 200, 1000)) // 진동 패턴
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
            
            // The pattern above waits 500 ms, then vibrates 1000 ms three times with 200 ms gaps,
            // about 3.9 s in total, so it ends before the 5 s removal.
            val notification = notificationBuilder.build()
            val notificationId = 9999 // 고정 ID 사용
            notificationManager.notify(notificationId, notification)
            
            Log.d(logTag, "📳 진동 알림 표시 완료")
            
            // Only the vibration alert is removed; an alert that replaced it within these 5 s stays.
            Handler(Looper.getMainLooper()).postDelayed({
                // A Handler on the main Looper lets the delayed check run whatever thread called
                // this method. If the user already dismissed the alert, its id is absent from
                // activeNotifications and nothing is cancelled.
                if (notificationManager.activeNotifications.any {
                        it.id == notificationId && it.notification.channelId == notification.channelId
                    }) notificationManager.cancel(notificationId)
            }, 5_000L) // 5초 후 자동 삭제
            
        } catch (e: Exception) {
            // Errors are logged here and not rethrown, so the caller sees a normal return even
            // when nothing was shown.
            Log.e(logTag, "❌ 진동 알림 표시 실패: ${e.message}", e)
        }
    }
    
    /**
     * 전체 화면 신호음 알림 표시 (fullscreen 타입)
     */
    fun showFullScreenAlert() {
        try {
            // SoundAlertActivity를 전체 화면 Intent로 실행
            val intent = Intent(this, SoundAlertActivity::class.java)
            // NEW_TASK is needed to start an Activity from a non-Activity context. CLEAR_TOP
            // clears anything above an existing SoundAlertActivity in its task, so repeated alerts
            // do not stack copies.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            // Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one PendingIntent,
            // updated in place. FLAG_IMMUTABLE is required on API 31 and later unless FLAG_MUTABLE
            // is given.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // 전체 화면 알림 채널 생성
            val (channelName, title, message) = if (Locale.getDefault().language == "ko") {
                Triple("신호음 알림", "🔔 부모님의 신호", "부모님이 회원님을 찾고 있습니다")
            } else {
                Triple("Signal Alert", "🔔 Signal from Parent", "Your parent is trying to find you")
            }
            
            // Unlike the vibration channel, this one sets no sound, so the channel's default
            // notification sound plays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val fullScreenChannel = NotificationChannel(
                    "sound_alert_channel",
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "부모님이 전체 화면 신호음을 보냈습니다."
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                }
                notificationManager.createNotificationChannel(fullScreenChannel)
            }
            
            val notificationBuilder = Notification.Builder(this, "sound_alert_channel")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setFullScreenIntent(pendingIntent, true) // 전체 화면으로 표시
                .setAutoCancel(true)
                .setVibrate(longArrayOf(0, 500, 200, 500))
                .setCategory(Notification.CATEGORY_CALL) // 긴급 호출로 분류
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
            
            // PRIORITY_MAX matters only below API 26. From API 26 the channel's IMPORTANCE_HIGH
            // decides how prominently the alert appears.
            val notification = notificationBuilder.build()
            // This is the same id as the vibration alert, so it replaces one still shown.
            notificationManager.notify(9999, notification) // 고정 ID 사용
            
            Log.d(logTag, "📢 전체 화면 신호음 알림 표시 완료")
            
        } catch (e: Exception) {
            Log.e(logTag, "❌ 전체 화면 신호음 표시 실패: ${e.message}", e)
        }
    }
    
    /**
     * alertType에 따라 신호음 알림 방식 선택
     */
    private fun playAlertSound(alertType: String) {
        // Matching is exact and case-sensitive. Any other value, including the "notification"
        // default from onMessageReceived, takes the else branch.
        when (alertType) {
            "fullscreen" -> {
                Log.d(logTag, "🔔 전체 화면 신호음 표시")
                showFullScreenAlert()
            }
            "vibration" -> {
                Log.d(logTag, "📳 진동만 전송")
                showVibrationAlert()
            }
            else -> {
                // 백그라운드에서 MediaPlayer로 신호음 재생
                Log.d(logTag, "🔔 로컬 알림 + 소리 재생")
                
                // The scope is created per call and is not tied to the service lifecycle. launch
                // returns at once, so this branch returns before showAndPlay runs, and its
                // exceptions are logged here instead of reaching the caller.
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        SignalAlertJob(this@MyFirebaseMessagingService).showAndPlay()
                    } catch (e: Exception) {
                        Log.e(logTag, "❌ 소리 재생 실패: ${e.message}", e)
                    }
                }
            }
        }
    }
    
    /**
     * 명령 처리 상태를 SharedPreferences에 저장
     */
    fun saveCommandStatus(commandId: String, status: String) {
        try {
            // The "FlutterSharedPreferences" file and the "flutter." key prefix are where the
            // Flutter shared_preferences plugin keeps its values. The Dart side therefore reads
            // these keys without the prefix, e.g. "last_sound_alert_status".
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            
            // 신호음 상태 업데이트 (같은 키를 덮어씀)
            editor.putString("flutter.last_sound_alert_command_id", commandId)
            editor.putString("flutter.last_sound_alert_status", status)
            // The timestamp is in milliseconds since the Unix epoch, and only the newest command's
            // id, status and time are kept.
            editor.putLong("flutter.last_sound_alert_timestamp", System.currentTimeMillis())
            
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so this returns without waiting for storage.
            editor.apply()
            
            Log.d(logTag, "✅ 명령 상태 저장: $commandId -> $status")
            
        } catch (e: Exception) {
            Log.e(logTag, "❌ 명령 상태 저장 실패: ${e.message}")
        }
    }
    
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(logTag, "📩 FCM 메시지 수신: ${remoteMessage.from}")
        Log.d(logTag, "📩 데이터: ${remoteMessage.data}")
        
        // 빈 FCM 메시지 무시
        if (remoteMessage.data.isEmpty()) {
            Log.d(logTag, "빈 FCM 메시지 무시")
            return
        }
        
        // FCM 메시지에서 commandType 추출
        val commandType = remoteMessage.data["commandType"]
        val commandId = remoteMessage.data["commandId"]
        
        Log.d(logTag, "명령 타입: $commandType, 명령 ID: $commandId")
        
        when {
            
            // A sound_alert without a commandId falls to the else branch, so it plays nothing and
            // saves no status. Example: data {commandType: "sound_alert", commandId: "c1"} has no
            // alertType, so it becomes "notification", runs the SignalAlertJob path and stores c1
            // -> completed.
            commandType == "sound_alert" && commandId != null -> {
                // 🔔 신호음 명령 처리
                val alertType = remoteMessage.data["alertType"] ?: "notification"
                Log.d(logTag, "🔔 신호음 명령 수신 - alertType: $alertType")
                
                try {
                    // 신호음 재생
                    playAlertSound(alertType)
                    
                    // 성공 상태 저장
                    saveCommandStatus(commandId, "completed")
                    
                } catch (e: Exception) {
                    Log.e(logTag, "❌ 신호음 처리 실패: ${e.message}", e)
                    saveCommandStatus(commandId, "failed")
                }
            }
            
            
            else -> {
                // 다른 명령은 Flutter에서 처리
                Log.d(logTag, "다른 명령은 Flutter에서 처리: $commandType")
            }
        }
    }
    
    override fun onNewToken(token: String) {
        Log.d(logTag, "🔑 FCM 토큰 갱신")
        
        // FCM 토큰을 SharedPreferences에 저장
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Each refresh overwrites the previous token, which the Dart side reads as "fcm_token".
        editor.putString("flutter.fcm_token", token)
        editor.apply()
    }
    
}
