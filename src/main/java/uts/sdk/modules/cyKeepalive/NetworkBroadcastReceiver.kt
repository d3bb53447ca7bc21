/*
 * Turns each broadcast it receives into one callback that tells whether an active network exists
 * and is connected.
 */
package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

// 网络状态广播接收器: reports whether the active network is connected
open class NetworkBroadcastReceiver(private val callback: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives false rather than null.
        callback(cm.getActiveNetworkInfo()?.isConnected() == true)
    }
}
