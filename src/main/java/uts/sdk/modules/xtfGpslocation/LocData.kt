/*
 * Holds optional location-request settings: notification title, content and icon name, time,
 * distance and two flags, each defaulting to null.
 */
package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.UTSObject

open class LocData (
	public var title: String? = null,
	public var content: String? = null,
	public var notifationIconName: String? = null,
	public var time: Number? = null,
	public var distance: Number? = null,
	public var backgroud : Boolean? = null,
	public var getLastFast : Boolean? = null
) : UTSObject()
