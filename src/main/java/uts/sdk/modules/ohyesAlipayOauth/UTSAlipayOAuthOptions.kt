/*
 * Input to the auth routine: the request url, the scheme, and the functions that receive the
 * success or failure response.
 */
package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UTSAlipayOAuthOptions (
	@JsonNotNull
	var url: String,
	@JsonNotNull
	var scheme: String,
	var resolve: (res: UTSAlipayOAuthResponse) -> Unit,
	var reject: (res: UTSAlipayOAuthResponse) -> Unit
) : UTSObject() {
}
