package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Location configuration passed to the keep-alive module
 */
open class LocationConfig (
	@JsonNotNull
	open var priority: Number,
	@JsonNotNull
	open var interval: Number,
	@JsonNotNull
	open var minDistance: Number
	
) : UTSObject()
