package uts.sdk.modules.xtfGpslocation

import com.zalterel.gps.GpsTool

import io.dcloud.uts.UTSNumber
import io.dcloud.uts.numberEquals

class StartsLocationListener(
	private val callback:(data:LoctionData)->Unit,
	private val data:LocData
) : GpsTool.OnLocationListener1 {
	override fun onGetLocation(lat:Double, lng:Double,
		speed:Double, altitude:Double, bearing:Double, radius:Double,
		altitudeAcc:Double):Unit {
			// Type 1 marks a live fix. All seven values, including radius and altitudeAcc, are
			// forwarded in the order received.
			callback(LoctionData("success",1,
				UTSNumber.from(lat),
				UTSNumber.from(lng),
				UTSNumber.from(speed),
				UTSNumber.from(altitude),
				UTSNumber.from(bearing),
				UTSNumber.from(radius),
				UTSNumber.from(altitudeAcc)
			))
			// A time of 0 requests one fix only. Updates stop after this delivery, and any
			// notification service is kept.
			if(numberEquals(data.time, 0)){
				stop(false);
			}
	}

	override fun onGpsState(havePermission:Boolean,errMessage:String):Unit {
	}
}
