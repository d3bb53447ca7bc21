// The start: does the script host's part once, under Robolectric. It hands the host an activity,
// then calls a few ...ByJs entries of each module as a page's script would, and prints the answers.
// Run it with: mvn -B -ntp test -Dtest=HostExample
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.cyKeepalive.KeepLiveByJs
import uts.sdk.modules.cyKeepalive.KeepLiveInterfaceByJsProxy
import uts.sdk.modules.ohyesAlipayOauth.UTSAlipayOAuthOptionsJSONObject
import uts.sdk.modules.ohyesAlipayOauth.UTSAlipayOAuthResponse
import uts.sdk.modules.ohyesAlipayOauth.getUTSAlipayOauthCodeByJs
import uts.sdk.modules.xtfGpslocation.LoctionData
import uts.sdk.modules.xtfGpslocation.getLastLocationsByJs
import uts.sdk.modules.xtfGpslocation.initByJs

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Robolectric builds a plain activity and moves it through create, start and resume. It
        // stands in as the page the script host would own.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The modules read the activity back from the host. PermissionManager's getUniActivity()!!
        // calls would throw without it.
        UTSAndroid.setUniActivity(activity)
        // a device that has been up for a while (the auth task refuses calls in its first 3 s)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))

        initByJs()
        getLastLocationsByJs(UTSCallback { args ->
            val data = args[0] as LoctionData
            println("xtfGpslocation getLastLocations: ${data.msg}, type ${data.type}, ${data.lat}, ${data.lng}")
        })

        val id = KeepLiveByJs()
        // KeepLiveByJs returns only an instance id, and the bridge maps it back to the proxy whose
        // ...ByJs methods a script calls.
        val keepLive = UTSBridge.getJavaScriptClassInstance(id) as KeepLiveInterfaceByJsProxy
        keepLive.registerByJs()
        println("cyKeepalive instance $id isRunning: ${keepLive.isRunningByJs()}")

        // Reject reads resultCode because it is the one response field that is always set. The
        // other fields are set only when the SDK gave them.
        getUTSAlipayOauthCodeByJs(UTSAlipayOAuthOptionsJSONObject().apply {
            url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=2021000000000000&scope=auth_user&state=init"
            scheme = "utsalipayauth"
            resolve = UTSCallback { args -> println("ohyesAlipayOauth resolve: ${(args[0] as UTSAlipayOAuthResponse).authCode}") }
            reject = UTSCallback { args -> println("ohyesAlipayOauth reject: ${(args[0] as UTSAlipayOAuthResponse).resultCode}") }
        })
        // Runs the main-looper tasks the auth call posted, so any started activity is recorded
        // before it is read below.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity is null when nothing was started, so this prints null rather than
        // failing.
        println("ohyesAlipayOauth auth page opened: ${shadowOf(activity).nextStartedActivity?.component?.className}")
    }
}
