/*
 * Forwards GpsTool fixes to start's six-number callback as type 1, omitting radius and
 * altitudeAcc. When time is 0, location updates stop after the first fix.
 */
package uts.sdk.modules.xtfGpslocation

import com.zalterel.gps.GpsTool

import io.dcloud.uts.UTSNumber
import io.dcloud.uts.numberEquals

class StartLocationListener(
	val callback:(type:Number,  lat:Number,  lng:Number,  speed:Number,
		alt:Number,  bearing:Number)->Unit,
		val data:LocData
) : GpsTool.OnLocationListener1 {
	override fun onGetLocation(lat:Double, lng:Double,
		speed:Double, altitude:Double, bearing:Double, radius:Double,
		altitudeAcc:Double):Unit {
			callback(1,UTSNumber.from(lat),UTSNumber.from(lng),UTSNumber.from(speed),
				 UTSNumber.from(altitude), UTSNumber.from(bearing)
			)
			if(numberEquals(data.time, 0)){
				stop(false);
			}
	}

	override fun onGpsState(havePermission:Boolean,errMessage:String):Unit {
	}
}
