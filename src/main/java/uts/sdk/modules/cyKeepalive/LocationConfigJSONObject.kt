/*
 * Holds location priority, update interval and minimum distance as JSON object fields; reading any
 * of them before it is assigned throws.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSJSONObject

open class LocationConfigJSONObject : UTSJSONObject() {
    // 定位精度
    lateinit var priority: Number
    
    // 定位更新间隔
    lateinit var interval: Number
    
    // 最小位移距离
    lateinit var minDistance: Number
}
