package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What the auth task answered: resultCode always, the Bundle's fields when the SDK gave them.
 */
open class UTSAlipayOAuthResponse (
	@JsonNotNull
	var resultCode: Number,
	var appId: String? = null,
	var scope: String? = null,
	var state: String? = null,
	var authCode: String? = null,
	var authStatus: String? = null,
	var resultStatus: String? = null
) : UTSObject() {
}
