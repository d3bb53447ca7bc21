/*
 * JS-facing variant of the options whose callbacks are UTSCallback objects, adapted into functions
 * before the auth routine runs.
 */
package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSAlipayOAuthOptionsJSONObject: UTSJSONObject() {
	lateinit var url: String
	lateinit var scheme: String
	lateinit var resolve: UTSCallback
	lateinit var reject: UTSCallback
}
