// Stand-in for the script host runtime (io.dcloud.uts), which no registry serves: the host loads
// these modules and calls their ...ByJs functions. Only the members the modules call, done through Android.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private var activity: Activity? = null
    private var appContext: Context? = null
    private val pauseListeners = mutableListOf<() -> Unit>()
    private val resumeListeners = mutableListOf<() -> Unit>()

    /**
     * The host hands over its page activity once a process. From then on the page activity is the
     * app's resumed one, its pause and resume reach the listeners, and it is gone once destroyed.
     */
    fun setUniActivity(activity: Activity) {
        val previous = this.activity
        this.activity = activity
        appContext = activity.applicationContext
        if (previous != null && previous.application === activity.application) return
        pauseListeners.clear()
        resumeListeners.clear()
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(a: Activity) { if (a === UTSAndroid.activity) pauseListeners.toList().forEach { it() } }
            override fun onActivityResumed(a: Activity) {
                UTSAndroid.activity = a
                resumeListeners.toList().forEach { it() }
            }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) { if (a === UTSAndroid.activity) UTSAndroid.activity = null }
        })
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = appContext

    fun onAppActivityPause(callback: () -> Unit) { pauseListeners.add(callback) }

    fun onAppActivityResume(callback: () -> Unit) { resumeListeners.add(callback) }

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Asks the activity; once the user has answered, reports from the grants the app then holds. */
    fun requestSystemPermission(context: Activity, permissions: UTSArray<String>,
                                success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
                                fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit) {
        context.requestPermissions(permissions.toTypedArray(), 1)
        Handler(Looper.getMainLooper()).post {
            val granted = UTSArray<String>()
            permissions.filterTo(granted) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
        }
    }

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(Handler(Looper.getMainLooper()))

    fun getJavaClass(instance: Any): Class<*> = instance.javaClass
}

class UTSTaskDispatcher(private val handler: Handler) {
    fun async(action: (Any?) -> Unit, param: Any?) {
        handler.post { action(param) }
    }
}

object UTSBridge {
    private val instances = mutableListOf<Any>()

    /** Keeps the instance for the script side and returns its id. */
    fun registerJavaScriptClassInstance(instance: Any): Int {
        instances.add(instance)
        return instances.size - 1
    }

    fun getJavaScriptClassInstance(id: Int): Any = instances[id]
}
