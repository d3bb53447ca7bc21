/*
 * Builds, posts and removes one ongoing notification, using a NotificationConfig held by this
 * object. The setters only change that config. show(), which update() simply calls, first
 * registers the channel on Android 8.0+, then builds the notification from the current config and
 * posts it under notificationId, so config changes appear only on the next show. Icons are looked
 * up by resource name, and tapping the notification opens the app's launch activity. hide(),
 * cancel() and cancelGroup() remove notifications by the configured id, a given id or a group.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager as SystemNotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings as SystemSettings
import io.dcloud.uts.numberEquals
import io.dcloud.uts.console

/**
 * 通知管理类
 * 负责创建和管理保活通知
 */
open class NotificationManager(private val context: Context) {
    
    // 通知配置
    private var config: NotificationConfig = createDefaultNotificationConfig()
    
    /**
     * The system service is fetched once, at construction time.
     */
    private var notificationManager: SystemNotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as SystemNotificationManager
    
    // ==================== 配置方法 ====================
    
    /**
     * 设置通知标题
     */
    public fun setTitle(title: String): Unit {
        this.config.title = title
    }
    
    /**
     * 设置通知内容
     */
    public fun setContent(content: String): Unit {
        this.config.content = content
    }
    
    /**
     * 设置小图标
     */
    public fun setSmallIcon(iconName: String): Unit {
        this.config.smallIconName = iconName
    }
    
    /**
     * 设置大图标
     */
    public fun setLargeIcon(iconName: String): Unit {
        this.config.largeIconName = iconName
    }
    
    /**
     * 设置通知渠道ID
     */
    public fun setChannelId(channelId: String): Unit {
        this.config.channelId = channelId
    }
    
    /**
     * 设置通知渠道名称
     */
    public fun setChannelName(channelName: String): Unit {
        this.config.channelName = channelName
    }
    
    /**
     * 设置通知重要性等级
     */
    public fun setChannelImportance(importance: Number): Unit {
        // Only 1 and 3 have their own mapping in createNotificationChannel; every other value
        // gives the default importance.
        this.config.channelImportance = importance
    }
    
    /**
     * 设置锁屏可见性
     */
    public fun setLockscreenVisibility(visibility: Number): Unit {
        this.config.lockscreenVisibility = visibility
    }
    
    /**
     * 启用或禁用震动
     */
    public fun enableVibration(enable: Boolean): Unit {
        this.config.vibrationEnabled = enable
    }
    
    public fun setNotifaicationSoundEnable(enable: Boolean): Unit {
        // Like the other channel settings, this is read only when the channel is registered.
        this.config.soundEnabled = enable
    }
    
    /**
     * 设置通知ID
     */
    public fun setNotifationId(id: Number): Unit {
        // This id is also the PendingIntent request code and the target of hide(). If it changes
        // after show(), hide() cancels the new id, and a notification posted under the old id
        // stays until cancel(oldId).
        this.config.notificationId = id
    }
    
    /**
     * 设置通知消息组
     */
    public fun setNotifationMsgGroup(group: String): Unit {
        this.config.notificationGroup = group
    }
    
    /**
     * 设置通知自定义数据
     */
    public fun setNotifationExterData(data: String): Unit {
        this.config.notificationExterData = data
    }
    
    /**
     * 设置通知是否可被点击后禁用（自动取消）
     */
    public fun setAutoCancel(autoCancel: Boolean): Unit {
        this.config.autoCancel = autoCancel
    }
    
    // ==================== 内部方法 ====================
    
    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel(): Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = when {
                // For example, 1 maps to LOW, 3 to HIGH, and 2 or 5 to DEFAULT.
                numberEquals(this.config.channelImportance, 1) -> SystemNotificationManager.IMPORTANCE_LOW
                numberEquals(this.config.channelImportance, 3) -> SystemNotificationManager.IMPORTANCE_HIGH
                else -> SystemNotificationManager.IMPORTANCE_DEFAULT
            }
            
            // Once a channel id has been registered, Android ignores later changes to its
            // importance, sound and vibration; only the name and description are updated.
            val channel = NotificationChannel(
                this.config.channelId,
                this.config.channelName,
                importance
            )
            channel.description = "应用后台保活服务"
            channel.setShowBadge(false)
            channel.enableLights(false) // 关闭灯光
            channel.enableVibration(this.config.vibrationEnabled)
            
            // 禁用声音
            if (!this.config.soundEnabled) {
                // With sound enabled, the channel keeps the system's default notification sound.
                channel.setSound(null, null)
            }
            
            channel.lockscreenVisibility = this.config.lockscreenVisibility.toInt()
            this.notificationManager?.createNotificationChannel(channel)
        }
    }
    
    /**
     * 获取小图标资源ID
     */
    private fun getSmallIconResId(): Number {
        val resources = context.getResources()
        val packageName = context.getPackageName()
        // The name is looked up in drawable first, then in mipmap, and finally the app's own icon
        // is used.
        var resId = resources.getIdentifier(this.config.smallIconName, "drawable", packageName)
        
        if (resId == 0) {
            resId = resources.getIdentifier(this.config.smallIconName, "mipmap", packageName)
        }
        
        // 如果找不到,使用应用图标
        if (resId == 0) {
            resId = context.getApplicationInfo().icon
        }
        
        return resId
    }
    
    /**
     * 获取大图标资源ID
     */
    private fun getLargeIconResId(): Number {
        // An empty name yields 0, which buildNotification treats as "no large icon".
        if (this.config.largeIconName.length == 0) {
            return 0
        }
        
        val resources = context.getResources()
        val packageName = context.getPackageName()
        var resId = resources.getIdentifier(this.config.largeIconName, "drawable", packageName)
        
        if (resId == 0) {
            resId = resources.getIdentifier(this.config.largeIconName, "mipmap", packageName)
        }
        
        // Returns 0 when the name exists in neither folder.
        return resId
    }
    
    /**
     * 构建通知
     */
    private fun buildNotification(): Notification {
        // 获取应用的默认 Activity Intent（自动获取，不需要传参数）
        val packageName = this.context.getPackageName()
        // This returns null when the package has no launcher activity.
        var intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName)
        
        if (intent != null) {
            // SINGLE_TOP reuses the activity if it is already on top, so the extra then arrives as
            // a new intent instead of starting a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (this.config.notificationExterData.length > 0) {
                intent.putExtra("notificationData", this.config.notificationExterData)
            }
        }
        
        // Each notificationId gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing one with the same code, so the latest notificationExterData reaches the
        // tap. FLAG_IMMUTABLE exists only from API 23, hence the version check.
        val pendingIntent = PendingIntent.getActivity(
            this.context,
            this.config.notificationId.toInt(),
            intent!!,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        
        // The channel is set below on Android 8.0+; these builder and icon forms exist on every
        // version.
        val builder = Notification.Builder(this.context)
            .setContentTitle(this.config.title)
            .setContentText(this.config.content)
            .setSmallIcon(getSmallIconResId() as Int)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(this.config.autoCancel)
        
            // An empty group string leaves the notification ungrouped.
            if (this.config.notificationGroup.length > 0) {
                builder.setGroup(this.config.notificationGroup)
            }
        
            // 设置大图标
        val largeIconResId = getLargeIconResId()
        // A value of 0 means there is no large icon to decode.
        if (!numberEquals(largeIconResId, 0)) {
            val resources = this.context.getResources()
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIconResId as Int))
        }
        
        // 设置渠道(Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must match the id registered in createNotificationChannel, otherwise Android
            // 8.0+ does not display the notification.
            builder.setChannelId(this.config.channelId)
        }
        return builder.build()
    }
    
    /**
     * 显示通知
     */
    public fun show(): Unit {
        // Registering the same channel id again on every show does nothing harmful.
        createNotificationChannel()
        
        val notification = buildNotification()
        // Posting under an id that is already shown replaces that notification instead of adding
        // another.
        this.notificationManager?.notify(this.config.notificationId.toInt(), notification)
    }
    
    /**
     * 隐藏通知
     */
    public fun hide(): Unit {
        this.notificationManager?.cancel(this.config.notificationId.toInt())
    }
    
    public fun update(): Unit {
        // This rebuilds the notification from the current config, but channel-level settings stay
        // as they were first registered.
        show()
    }
    
    public fun cancel(id: Number): Unit {
        this.notificationManager?.cancel(id.toInt())
    }
    
    public fun cancelGroup(group: String): Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications needs API 23, so on older versions this method does nothing.
            // Each match is cancelled by its own tag and id.
            this.notificationManager?.getActiveNotifications()?.forEach {
                if (it.notification.group == group) this.notificationManager?.cancel(it.tag, it.id)
            }
        }
    }
    
    public fun checkEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // If the manager is null, the result is true, and versions below API 24 always report
            // true.
            return this.notificationManager?.areNotificationsEnabled() ?: true
        }
        return true
    }
    
    /**
     * 打开通知设置页面
     */
    public fun openSettings(): Unit {
        try {
            val intent = Intent(SystemSettings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(SystemSettings.EXTRA_APP_PACKAGE, this.context.getPackageName())
            // NEW_TASK is required because this context may not be an Activity. If no activity
            // handles the intent, startActivity throws, and the catch only logs the failure.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.context.startActivity(intent)
        } catch (e: Exception) {
            console.log("cy-Keepalive: 打开通知设置失败")
        }
    }
}
