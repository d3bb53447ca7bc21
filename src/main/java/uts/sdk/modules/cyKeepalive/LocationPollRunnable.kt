/*
 * Runs one location poll on the given service, logging any Exception it throws instead of letting
 * it reach the thread that runs it.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.console

// 定时轮询定位 Runnable（独立类）
open class LocationPollRunnable(private val service: LocationService) : Runnable {
    override fun run() {
        try {
            service.onLocationPolled()
        } catch (e: Exception) {
            console.log("cy-Keepalive: LocationPollRunnable error: ${e.message}")
        }
    }
}
