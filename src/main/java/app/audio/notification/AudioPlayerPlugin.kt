/*
 * Bridges a Flutter audio player to an ongoing Android media notification over the
 * "audio_player_notification" method channel. Flutter calls showNotification or updateNotification
 * to rebuild and post the notification, and hideNotification to cancel it. Each notification
 * button launches MainActivity with an action string, and handleNotificationAction maps that
 * string back to a call such as onPause sent to Flutter. The static instance set in
 * onAttachedToEngine is the only way the companion reaches the channel, so actions reach Flutter
 * only between attach and detach. persistentShown tracks whether the fixed notification id is
 * currently posted.
 */
package app.audio.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mi.minutes.ai.MainActivity
import com.mi.minutes.ai.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Implements both the plugin lifecycle and the handler for calls arriving on its own channel.
 */
class AudioPlayerPlugin : FlutterPlugin, MethodCallHandler {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel

  /**
   * context, notificationManager and channel are lateinit and only set in onAttachedToEngine, so
   * using them before attach throws.
   */
  private lateinit var context: Context
  private lateinit var notificationManager: NotificationManager
  /**
   * A single fixed id means every show or update replaces the same notification instead of
   * stacking new ones.
   */
  private val notificationId = 1001
  private val channelId = "audio_player_persistent_channel"
  private val logTag = "AUDIO_PLAYER"
  /**
   * Set true after each notify and cleared by hidePersistentNotification, which skips cancelling
   * while it is false.
   */
  private var persistentShown = false

  companion object {
    /**
     * Holds the most recently attached plugin; a second attach overwrites it and detach clears it
     * to null.
     */
    private var instance: AudioPlayerPlugin? = null

    fun getInstance(): AudioPlayerPlugin? = instance

    /**
     * Routes an action string from a notification button to the matching Flutter callback. The
     * strings must stay identical to those put on the intents in showPersistentNotification; for
     * example, a button built while isPlaying was true carries the PAUSE action, so Flutter
     * receives onPause. With no attached plugin the action is logged and dropped.
     */
    fun handleNotificationAction(action: String) {
      val instance = getInstance()
      if (instance == null) {
        Log.e("AUDIO_PLAYER", "AudioPlayerPlugins实例为null")
        return
      }
      
      Log.d("AUDIO_PLAYER", "处理通知动作: $action")
      
      when (action) {
        "com.meta.inno.monopoly_sticker.PAUSE" -> {
          instance.channel.invokeMethod("onPause", null)
          Log.d("AUDIO_PLAYER", "发送onPause到Flutter")
        }
        "com.meta.inno.monopoly_sticker.PLAY" -> {
          instance.channel.invokeMethod("onPlay", null)
          Log.d("AUDIO_PLAYER", "发送onPlay到Flutter")
        }
        "com.meta.inno.monopoly_sticker.STOP" -> {
          instance.channel.invokeMethod("onStop", null)
          Log.d("AUDIO_PLAYER", "发送onStop到Flutter")
        }
        "com.meta.inno.monopoly_sticker.NEXT" -> {
          instance.channel.invokeMethod("onNext", null)
          Log.d("AUDIO_PLAYER", "发送onNext到Flutter")
        }
        "com.meta.inno.monopoly_sticker.PREVIOUS" -> {
          instance.channel.invokeMethod("onPrevious", null)
          Log.d("AUDIO_PLAYER", "发送onPrevious到Flutter")
        }
        "com.meta.inno.monopoly_sticker.CLOSE" -> {
          instance.channel.invokeMethod("onClose", null)
          // Close is the only action that also acts natively, cancelling the notification after
          // telling Flutter.
          instance.hidePersistentNotification()
          Log.d("AUDIO_PLAYER", "发送onClose到Flutter并隐藏通知")
        }
        else -> {
          Log.d("AUDIO_PLAYER", "未知的回调动作: $action")
        }
      }
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(logTag, "AudioPlayerPlugins - onAttachedToEngine开始")
    
    context = flutterPluginBinding.applicationContext
    // The channel name must match the one the Dart side opens.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "audio_player_notification")
    channel.setMethodCallHandler(this)
    
    // 设置实例引用
    instance = this
    
    Log.d(logTag, "MethodChannel初始化完成，通道名：audio_player_notification")

    notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    
    // 创建持久通知渠道
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // This local NotificationChannel shadows the MethodChannel field inside the block; the field
      // itself is not touched.
      val channel = NotificationChannel(
        channelId, 
        "音频播放器控制", 
        NotificationManager.IMPORTANCE_LOW  // 较低重要性
      ).apply {
        description = "音频播放器常驻控制面板"
        setShowBadge(false)
        // 允许显示在锁屏上
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // 关闭灯光、振动和声音
        enableLights(false)
        enableVibration(false)
        setSound(null, null)
      }
      // Creating a channel whose id already exists does not reset the importance or sound the user
      // may have changed, so repeated attaches keep the user's settings.
      notificationManager.createNotificationChannel(channel)
      Log.d(logTag, "持久通知渠道创建完成")
    }
    
    Log.d(logTag, "AudioPlayerPlugins - onAttachedToEngine完成")
  }

  /**
   * Show and update share one path, since posting under the same id replaces what is shown;
   * missing arguments fall back to defaults, so a call without a title still posts a notification.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "showNotification", "updateNotification" -> {
        val title = call.argument<String>("title") ?: "未知标题"
        val artist = call.argument<String>("artist") ?: "未知艺术家"
        val isPlaying = call.argument<Boolean>("isPlaying") ?: false
        val duration = call.argument<Int>("duration") ?: 0
        val albumArt = call.argument<String>("albumArt")

        showPersistentNotification(title, artist, isPlaying, duration, albumArt)
        result.success(null)
      }
      "hideNotification" -> {
        hidePersistentNotification()
        result.success(null)
      }
      "setNotificationPersistent" -> {
        // 仅记录传入的值
        val persistent = call.argument<Boolean>("persistent") ?: true
        Log.d(logTag, "设置通知持久性: $persistent")
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }


  /**
   * Rebuilds the whole notification on every call: five PendingIntents, four buttons and a
   * MediaStyle, then posts it under notificationId.
   */
  private fun showPersistentNotification(title: String, artist: String, isPlaying: Boolean, duration: Int, albumArt: String?) {
    Log.d(logTag, "showPersistentNotification被调用 - title: $title, artist: $artist, isPlaying: $isPlaying")
    
    val playPauseAction = Intent(context, MainActivity::class.java).apply {
      // The button carries the action for the opposite state: when isPlaying is true it pauses,
      // when false it plays.
      action = if (isPlaying) "com.meta.inno.monopoly_sticker.PAUSE" else "com.meta.inno.monopoly_sticker.PLAY"
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Each PendingIntent uses its own request code, 100 to 104, and FLAG_UPDATE_CURRENT refreshes
    // an existing matching one instead of creating another; an explicit mutability flag is
    // required from Android 12 on.
    val playPauseIntent = PendingIntent.getActivity(context, 100, playPauseAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val previousAction = Intent(context, MainActivity::class.java).apply {
      action = "com.meta.inno.monopoly_sticker.PREVIOUS"
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val previousIntent = PendingIntent.getActivity(context, 101, previousAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val nextAction = Intent(context, MainActivity::class.java).apply {
      action = "com.meta.inno.monopoly_sticker.NEXT"
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val nextIntent = PendingIntent.getActivity(context, 102, nextAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // 添加关闭按钮功能
    val closeAction = Intent(context, MainActivity::class.java).apply {
      action = "com.meta.inno.monopoly_sticker.CLOSE"
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val closeIntent = PendingIntent.getActivity(context, 103, closeAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // 主通知点击动作 - 打开APP
    val mainAction = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Has no action, so a tap on the notification body never reaches handleNotificationAction; it
    // only brings MainActivity forward.
    val mainIntent = PendingIntent.getActivity(context, 104, mainAction, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // 尝试使用应用图标作为大图标，如果失败就不设置大图标
    val largeIconBitmap = try {
      // A null result or an exception both leave largeIconBitmap null, and the large icon is then
      // omitted.
      BitmapFactory.decodeResource(context.resources, R.mipmap.app_icon)
    } catch (e: Exception) {
      Log.w(logTag, "获取大图标失败", e)
      null
    }

    // Priority and visibility set here apply on devices below Android 8, where notification
    // channels do not exist.
    val notificationBuilder = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.mipmap.app_icon)  // 使用应用图标作为小图标
      .setContentTitle(title)
      .setContentText(artist)
      .setSubText("点击打开应用")
      .setContentIntent(mainIntent)  // 点击通知主体打开APP
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // 在锁屏上公开显示
      .setPriority(NotificationCompat.PRIORITY_LOW)   // 低优先级
      .setOngoing(true)  // 设置为持久通知，无法被用户滑动清除
      .setAutoCancel(false)  // 禁止自动取消
      .setShowWhen(false)  // 不显示时间戳
      .setColor(Color.parseColor("#1DB954"))  // 设置强调色为Spotify绿

    // 只有在成功获取到大图标时才设置
    largeIconBitmap?.let { bitmap ->
      notificationBuilder.setLargeIcon(bitmap)
    }

    // Button order matters: MediaStyle's compact view picks actions by index, so 0, 1 and 2 are
    // previous, play/pause and next, and close at index 3 appears only when expanded. closeIntent
    // is also the cancel and delete intent, so dismissing the notification sends CLOSE as well.
    notificationBuilder.addAction(
        R.drawable.ic_media_skip,  // 使用我们的自定义图标
        "上一首",
        previousIntent
      )
      .addAction(
        if (isPlaying) R.drawable.ic_media_pause else R.drawable.ic_media_play,  // 使用我们的播放/暂停图标
        if (isPlaying) "暂停" else "播放",
        playPauseIntent
      )
      .addAction(
        R.drawable.ic_media_skip,  // 下一首使用相同图标
        "下一首",
        nextIntent
      )
      .addAction(
        android.R.drawable.ic_menu_close_clear_cancel,  // 使用系统关闭图标
        "关闭",
        closeIntent
      )
      .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
        .setShowActionsInCompactView(0, 1, 2)  // 显示前三个按钮（上一首、播放/暂停、下一首）
        .setShowCancelButton(true)  // 显示取消按钮
        .setCancelButtonIntent(closeIntent))
      .setDeleteIntent(closeIntent)  // 设置删除通知时的动作为关闭

    // The flags are ORed in after build, so FLAG_NO_CLEAR and FLAG_ONGOING_EVENT are set on the
    // built notification on top of what setOngoing produced.
    val notification = notificationBuilder.build()
    
    // 设置通知标志为持久通知
    notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

    // Posting with an id that is already shown updates that notification in place.
    notificationManager.notify(notificationId, notification)
    persistentShown = true
    Log.d(logTag, "持久通知已发送，通知ID: $notificationId")
  }


  /**
   * Cancels only when this plugin recorded a post, so repeated hide calls do nothing.
   */
  private fun hidePersistentNotification() {
    if (persistentShown) {
      notificationManager.cancel(notificationId)
      persistentShown = false
      Log.d(logTag, "持久通知已隐藏")
    }
  }

  /**
   * Cancels the notification before dropping the handler and the static instance, so its buttons
   * do not outlive the plugin that forwards them.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    hidePersistentNotification()
    channel.setMethodCallHandler(null)
    instance = null
    Log.d(logTag, "AudioPlayerPlugins已销毁，通知已清理")
  }
}
