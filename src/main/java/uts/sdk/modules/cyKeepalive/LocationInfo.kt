package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定位信息
open class LocationInfo(
    @get:JsonNotNull open var latitude: Number,      // 纬度
    @get:JsonNotNull open var longitude: Number,     // 经度
    @get:JsonNotNull open var altitude: Number,      // 海拔
    @get:JsonNotNull open var accuracy: Number,      // 精度(米)
    @get:JsonNotNull open var speed: Number,         // 速度(米/秒)
    @get:JsonNotNull open var bearing: Number,       // 方向角
    @get:JsonNotNull open var timestamp: Number,     // 时间戳
    @get:JsonNotNull open var provider: String       // 定位提供者
) : UTSObject()
