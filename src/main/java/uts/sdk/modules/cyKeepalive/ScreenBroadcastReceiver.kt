/*
 * Maps screen-on and screen-off broadcasts to a true or false callback.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 屏幕开关广播接收器: screen on → true, off → false
open class ScreenBroadcastReceiver(private val callback: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, and no callback runs.
        when (intent.getAction()) {
            Intent.ACTION_SCREEN_ON -> callback(true)
            Intent.ACTION_SCREEN_OFF -> callback(false)
        }
    }
}
