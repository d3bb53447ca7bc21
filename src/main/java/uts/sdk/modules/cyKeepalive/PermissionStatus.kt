package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 单个权限状态
open class PermissionStatus(
    @get:JsonNotNull open var permission: String,    // 权限名
    @get:JsonNotNull open var granted: Boolean       // 是否已授予
) : UTSObject()
