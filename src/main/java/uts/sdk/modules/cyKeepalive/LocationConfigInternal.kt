package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// Internal location configuration type
open class LocationConfigInternal (
	// Location accuracy priority
	@JsonNotNull
	open var priority: Number,
	@JsonNotNull
	open var interval: Number,
	@JsonNotNull
	open var minDistance: Number
) : UTSObject()
