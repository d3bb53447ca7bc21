/*
 * Drives the Alipay auth bridge under Robolectric. Each test hands a built activity to the
 * UTSAndroid stub, calls getUTSAlipayOauthCodeByJs through authorize(), and checks what the
 * callbacks collected. One test expects the auth page to open, then a second call to be rejected
 * with 5000. The other expects a -1 rejection once the activity is destroyed.
 */
package uts.sdk.modules.ohyesAlipayOauth

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlipayOauthTest {
    /**
     * JUnit makes a new instance per test, so both lists start empty in each test.
     */
    private val resolved = mutableListOf<UTSAlipayOAuthResponse>()
    private val rejected = mutableListOf<UTSAlipayOAuthResponse>()

    private fun authorize() = getUTSAlipayOauthCodeByJs(UTSAlipayOAuthOptionsJSONObject().apply {
        url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=2021000000000000&scope=auth_user&state=init"
        scheme = "utsalipayauth"
        resolve = UTSCallback { resolved.add(it[0] as UTSAlipayOAuthResponse) }
        reject = UTSCallback { rejected.add(it[0] as UTSAlipayOAuthResponse) }
    })

    @Test
    fun opensTheAuthPageThenRejectsARepeatedCall() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        UTSAndroid.setUniActivity(controller.get())
        // Runs main-looper tasks due within ten seconds, so work queued during setup is done
        // before the first call.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)

        authorize()
        shadowOf(Looper.getMainLooper()).idle()
        // Pops the intent Robolectric recorded; it is null if nothing was started, and then the
        // next line throws.
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals("com.alipay.sdk.app.H5OpenAuthActivity", page.component!!.className)
        assertTrue(page.getStringExtra("url")!!.contains("2021000000000000"))
        assertTrue(rejected.isEmpty())

        authorize()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, rejected.size)
        assertEquals(5000, rejected[0].resultCode)
        assertNull(rejected[0].authCode)
        assertTrue(resolved.isEmpty())
    }

    @Test
    fun rejectsWithoutACurrentActivity() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        UTSAndroid.setUniActivity(controller.get())
        // The stub clears its activity when that activity is destroyed, so getUniActivity gives
        // null here.
        controller.pause().stop().destroy()

        authorize()
        // No idle() runs first, so the rejection must come during the call; single() also fails
        // unless exactly one arrived.
        assertEquals(-1, rejected.single().resultCode)
        assertEquals("SDK 错误", rejected.single().authStatus)
    }
}
