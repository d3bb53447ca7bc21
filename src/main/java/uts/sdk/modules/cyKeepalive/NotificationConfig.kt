package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通知配置
 */
open class NotificationConfig (
    @JsonNotNull
    var title: String,
    @JsonNotNull
    var content: String,
    @JsonNotNull
    var smallIconName: String,
    @JsonNotNull
    var largeIconName: String,
    
    // 通道配置
    @JsonNotNull
    var channelId: String,
    @JsonNotNull
    var channelName: String,
    @JsonNotNull
    var channelImportance: Number,
    @JsonNotNull
    var lockscreenVisibility: Number,
    @JsonNotNull
    var vibrationEnabled: Boolean = false,
    @JsonNotNull
    var soundEnabled: Boolean = false,
    
    // 通知高级配置
    @JsonNotNull
    var notificationId: Number,
    @JsonNotNull
    var notificationGroup: String,
    @JsonNotNull
    var notificationExterData: String,
    @JsonNotNull
    var autoCancel: Boolean = false,
) : UTSObject()
