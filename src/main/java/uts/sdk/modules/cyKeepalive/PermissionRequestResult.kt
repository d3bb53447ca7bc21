package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 批量权限请求结果
open class PermissionRequestResult(
    @get:JsonNotNull open var allGranted: Boolean,              // 是否全部授予
    @get:JsonNotNull open var granted: UTSArray<String>,        // 已授予的权限
    @get:JsonNotNull open var denied: UTSArray<String>          // 被拒绝的权限
) : UTSObject()
