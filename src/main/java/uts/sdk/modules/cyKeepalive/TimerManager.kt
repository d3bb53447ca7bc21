package uts.sdk.modules.cyKeepalive

import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.compareTo

/**
 * 定时器管理类
 * One repeating system timer on the main looper and one alarm task; starting either replaces the
 * running one.
 */
open class TimerManager(private val context: Context) {

    /**
     * Timer ticks and alarm callbacks run on the main thread, whichever thread started them.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 定时器回调, by timer id; a TimerRunnableImpl stops once its id is gone
    private val callbacks = HashMap<Int, () -> Unit>()

    // the running system timer's id
    private var systemTimerId: Int = 0

    private var alarmListener: AlarmManager.OnAlarmListener? = null

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    open fun startSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
        // The old runnable stays queued. Removing its callback makes it stop at its next run.
        cancelSystemTimer()
        // A fresh id keeps the old runnable from picking up the new callback.
        systemTimerId += 1
        callbacks[systemTimerId] = callback
        // Fractional seconds are kept: 0.5 gives 500 ms and 1.5 gives 1500 ms. 0 posts with no
        // delay.
        val delayMs = (intervalSeconds.toDouble() * 1000).toLong()
        handler.postDelayed(TimerRunnableImpl(this, systemTimerId, delayMs, handler), delayMs)
    }

    open fun getCallback(timerId: Number): (() -> Unit)? {
        return callbacks[timerId.toInt()]
    }

    /**
     * Posts nothing to the handler. The queued runnable ends itself once its id is missing from
     * callbacks.
     */
    open fun cancelSystemTimer() {
        callbacks.remove(systemTimerId)
    }

    /**
     * First fires at startTime (ms since the epoch; a past time fires at once), then every interval
     * ms while interval > 0.
     */
    open fun startAlarmTimer(startTime: Number, interval: Number, callback: () -> Unit) {
        cancelAlarmTimer()
        val listener = object : AlarmManager.OnAlarmListener {
            override fun onAlarm() {
                // The next alarm is set before callback runs, so a callback that throws does not
                // end the repeats.
                if (interval > 0) {
                    // The next alarm is timed from now rather than from startTime, so any delay in
                    // delivery carries into later alarms.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval.toLong(), "cy-Keepalive:alarm", this, handler)
                }
                callback()
            }
        }
        // Re-arming reuses this same listener, so cancelAlarmTimer also cancels alarms set from
        // onAlarm.
        alarmListener = listener
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.toLong(), "cy-Keepalive:alarm", listener, handler)
    }

    open fun cancelAlarmTimer() {
        alarmListener?.let { alarmManager.cancel(it) }
        alarmListener = null
    }

    open fun clearAll() {
        // Emptying callbacks stops every queued system-timer runnable, not just the current one.
        callbacks.clear()
        cancelAlarmTimer()
    }
}
