/*
 * Restarts the app after an uncaught exception. The handler looks up the package's launch intent
 * and wraps it in a one-shot immutable PendingIntent. AlarmManager fires it about one second
 * later, and the handler then kills its own process.
 */
package uts.sdk.modules.cyKeepalive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process

import io.dcloud.uts.console

/**
 * 崩溃处理: schedules the app's launch activity to start again, then ends the process.
 */
open class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        console.log("cy-Keepalive: 应用崩溃, 即将重启: " + e.message)
        try {
            val intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
            // A package with no launch intent schedules nothing, but the process is still ended.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent)
            }
        } finally {
            // This runs from finally, so the process ends even if the intent lookup or the alarm
            // call throws.
            Process.killProcess(Process.myPid())
        }
    }
}
