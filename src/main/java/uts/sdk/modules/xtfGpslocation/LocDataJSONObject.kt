/*
 * Mirrors LocData's seven nullable settings on a UTSJSONObject; its no-argument constructor leaves
 * every field null until assigned.
 */
package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.UTSJSONObject

open class LocDataJSONObject() : UTSJSONObject() {
	public var title: String? = null
	public var content: String? = null
	public var notifationIconName: String? = null
	public var time: Number? = null
	public var distance: Number? = null
	public var backgroud : Boolean? = null
	public var getLastFast : Boolean? = null
}
