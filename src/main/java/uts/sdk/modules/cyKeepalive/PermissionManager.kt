package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.console

/**
 * 权限管理类
 * Checks and requests go through the host's permission calls on its current activity.
 */
open class PermissionManager(private val context: Context) {

    open fun check(permission: String): PermissionStatus {
        // getUniActivity()!! throws when the host has no current activity. request and
        // requestMultiple share this rule.
        return PermissionStatus(permission, UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, _uA(permission)))
    }

    open fun request(permission: String, callback: ((Boolean) -> Unit)?) {
        // On the granted path the callback gets allRight. On the denied path it always gets false.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA(permission), { allRight, _ ->
            callback?.invoke(allRight)
        }, { _, _ ->
            callback?.invoke(false)
        })
    }

    /**
     * Each permission becomes a key holding its granted flag. An empty list gives an empty object.
     */
    open fun has(permissions: UTSArray<String>): UTSJSONObject {
        val result = UTSJSONObject()
        for (permission in permissions) {
            result[permission] = check(permission).granted
        }
        return result
    }

    open fun requestMultiple(permissions: UTSArray<String>, callback: ((PermissionRequestResult) -> Unit)?) {
        // The host answers with the permissions that are granted, whether all of them were or not.
        val answer = fun(_: Boolean, grantedList: UTSArray<String>) {
            val denied = UTSArray<String>()
            // denied keeps the order of the asked list. For example, asking [FINE, CAMERA] with
            // only FINE granted gives denied [CAMERA] and allGranted false.
            permissions.filterNotTo(denied) { grantedList.contains(it) }
            callback?.invoke(PermissionRequestResult(denied.size == 0, grantedList, denied))
        }
        // The same function serves both outcomes, so the result is worked out from grantedList
        // whichever way the host answers.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, answer, answer)
    }

    // The app's permissions are listed on its details page, so both open that page.
    open fun openSettings() {
        openAppSettings()
    }

    open fun openAppSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:<name>" URI to know which app to
        // show.
        start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())))
    }

    open fun openLocationSettings() {
        start(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun start(intent: Intent) {
        try {
            // NEW_TASK is needed because the context is the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            console.log("cy-Keepalive: 打开设置失败: " + e.message)
        }
    }
}
