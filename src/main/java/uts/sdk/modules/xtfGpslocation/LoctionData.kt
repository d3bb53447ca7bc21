/*
 * Holds one location result: msg, type, lat, lng, speed, altitude and bearing are required and
 * @JsonNotNull; both accuracy fields may be null.
 */
package uts.sdk.modules.xtfGpslocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LoctionData(
	@JsonNotNull
	public var msg : String,
	@JsonNotNull
	public var type : Number,
	@JsonNotNull
	public var lat : Number,
	@JsonNotNull
	public var lng : Number,
	@JsonNotNull
	public var speed : Number,
	@JsonNotNull
	public var altitude : Number,
	@JsonNotNull
	public var bearing : Number,
	public var accuracy : Number? = null,
	public var altitudeAcuracy : Number? = null
) : UTSObject()
