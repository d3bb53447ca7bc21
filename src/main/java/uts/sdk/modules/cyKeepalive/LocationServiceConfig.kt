package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// interval: 定位间隔(ms), minDistance: 最小位移(m)
open class LocationServiceConfig (@JsonNotNull open var interval: Number, @JsonNotNull open var minDistance: Number) : UTSObject()
