/*
 * Wraps the GpsTool location library for JavaScript callers, covering permission checks and
 * prompts, a GPS-enabled check, the system location settings screen, one-off last-known reads and
 * continuous updates with an optional foreground service. Each public operation first ensures
 * ACCESS_FINE_LOCATION, prompting if needed, then calls GpsTool on the "main" dispatcher. Results
 * arrive either as six numbers or as a LoctionData object whose type code is 0 for a last-known
 * read, 1 for a live fix and 2 for a failure. The ByJs functions at the end adapt UTSCallback
 * objects to these Kotlin callbacks.
 */
package uts.sdk.modules.xtfGpslocation

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import com.zalterel.gps.GpsTool

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.split

fun isHavePermision (pername:String):Boolean {
	// Checks a single permission against the current uni activity; the !! throws if no activity is
	// available.
	return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,_uA(pername));
}

fun init () {
	
	GpsTool.init(UTSAndroid.getUniActivity()!!);
}

fun requestPermison (pername:String,callback:(sth:Boolean)->Unit):Unit{
	// When the permission is already held, the callback runs synchronously with true and no prompt
	// is shown.
	if(isHavePermision(pername)){
		callback(true);
		return;
	}
	// The first handler always reports true and the second always false; their isGranted and
	// grantedList arguments are ignored.
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!,_uA(pername),{isGranted, grantedList->
		callback(true);
	},{isGranted, grantedList->
		callback(false);
	});
}

fun isProviderEnabled() :Boolean{
	var locationManager =UTSAndroid.getAppContext()!!.getSystemService(Context.LOCATION_SERVICE) as  LocationManager;
	// Only the GPS provider is checked, so network-based location being on does not make this
	// true.
	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
}

fun openLocSetting() :Unit{
	var intent =  Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	// The activity is started from the application context rather than an activity, which Android
	// only allows with FLAG_ACTIVITY_NEW_TASK.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	UTSAndroid.getAppContext()!!.startActivity(intent);
}

fun getLastLocation(callback:(type:Number,  lat:Number,  lng:Number,  speed:Number,
	alt:Number,  b:Number)->Unit):Unit{
		if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
			getLast(callback);
			return;
		}else{
			requestPermison("android.permission.ACCESS_FINE_LOCATION",{res->
				if(res){
					getLast(callback);
				}else{
					// A refused permission is reported as type 2 with every value zero.
					callback(2,0,0,0,0,0);
				}
			})
		}
}
fun getLastLocations(callback:(data:LoctionData)->Unit):Unit{
	if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
		getLasts(callback);
		return;
	}else{
		requestPermison("android.permission.ACCESS_FINE_LOCATION",{res->
			if(res){
				getLasts(callback);
			}else{
				callback(LoctionData("failed no permission",2,0,0,0,0,0,0,0));
			}
		})
	}
}

fun getLast(callback:(type:Number,  lat:Number,  lng:Number,  speed:Number,
	alt:Number,  b:Number)->Unit):Unit{
	UTSAndroid.getDispatcher("main").async({
		// GpsTool is initialised again before every read, so callers need not have called init
		// first.
		GpsTool.init(UTSAndroid.getUniActivity()!!);
		var loc =GpsTool.getLastLocation();
		var locs =loc.split(",");
		// The string must hold at least five comma-separated fields. A first field of 0 means no
		// fix and gives type 2; any other first value gives type 0.
		if(numberEquals(parseFloat(locs[0]), 0)){
			callback(2,parseFloat(locs[0]),parseFloat(locs[1]),parseFloat(locs[2]),parseFloat(locs[3]),parseFloat(locs[4]));
		}else{
			callback(0,parseFloat(locs[0]),parseFloat(locs[1]),parseFloat(locs[2]),parseFloat(locs[3]),parseFloat(locs[4]));
		}
	},null);
}

fun getLasts(callback:(data:LoctionData)->Unit):Unit{
	UTSAndroid.getDispatcher("main").async({
		GpsTool.init(UTSAndroid.getUniActivity()!!);
		var loc =GpsTool.getLastLocation();
		var locs =loc.split(",");
		// A parse error or a string with fewer than seven fields lands in the empty catch, so the
		// callback is then never called.
		try{
			// fields of the comma-separated location are passed on in their original order
			if(!numberEquals(parseFloat(locs[0]), 0)){
				callback(LoctionData("success last",0,
					parseFloat(locs[0]),
					parseFloat(locs[1]),
					parseFloat(locs[2]),
					parseFloat(locs[3]),
					parseFloat(locs[4]),
					parseFloat(locs[5]),
					parseFloat(locs[6])));
			}else{
				// On failure only the first five fields are parsed; the last two values are
				// reported as 0.
				callback(LoctionData("failed",2,
					parseFloat(locs[0]),
					parseFloat(locs[1]),
					parseFloat(locs[2]),
					parseFloat(locs[3]),
					parseFloat(locs[4]),
					0,
					0));
			}
			
		}catch(e:Exception){
			
		}
	},null);
}

fun onStartLoc(data:LocData,callback:(type:Number,  lat:Number,  lng:Number,  speed:Number,
	alt:Number,  b:Number)->Unit):Unit{
		if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
			start(data,callback);
			return;
		}else{
			requestPermison("android.permission.ACCESS_FINE_LOCATION",{res->
				if(res){
					start(data,callback);
				}else{
					callback(2,0,0,0,0,0);
				}
			})
		}
}

fun onStartLocs(data:LocData,callback:(data1:LoctionData)->Unit):Unit{
	if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
		starts(data,callback);
		return;
	}else{
		requestPermison("android.permission.ACCESS_FINE_LOCATION",{res->
			if(res){
				starts(data,callback);
			}else{
				callback(LoctionData("failed no permission",2,0,0,0,0,0,0,0));
			}
		})
	}
}

fun requestBackgroundLocPer():Unit{
	if(!isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
		requestPermison("android.permission.ACCESS_FINE_LOCATION",{res->
			if(res){
				// The background permission is only requested above Android 9 (API 28), because
				// from API 29 it is granted separately from fine location.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
						// The result is discarded, so callers must check the permission afterwards
						// to learn the outcome.
						requestPermison("android.permission.ACCESS_BACKGROUND_LOCATION",{res->
							
						})
				}
			}
		})
		return;
	}
	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
		if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
			requestPermison("android.permission.ACCESS_BACKGROUND_LOCATION",{res->
			})
		}
	}
}

fun stop(removeNotifation:Boolean) :Unit{
	try{
		// Errors from GpsTool are swallowed. The service, and its notification, stops only when
		// removeNotifation is true.
		GpsTool.stopLocation();
		if(removeNotifation){
			GpsTool.stopService(UTSAndroid.getUniActivity()!!)
		}
	}catch(e:Exception){
		
	}
}

fun start(data:LocData,callback:(type:Number,  lat:Number,  lng:Number,  speed:Number,
	alt:Number,  bearing:Number)->Unit):Unit{
		// Defaults are written into the caller's LocData, so the object keeps these values after
		// the call.
		if(data.title == null){
			data.title = "location";
		}
		if(data.content == null){
			data.content = "location is running";
		}
		if(data.time == null){
			data.time =0;
		}
		if(data.distance == null){
			data.distance =0;
		}
		if(data.notifationIconName == null){
			data.notifationIconName = "icon";
		}
		if(data.backgroud == null){
			data.backgroud = false;
		}
		if(data.getLastFast == null){
			data.getLastFast = true;
		}
		
		// With getLastFast, the last-known location is delivered first as type 0 or 2,
		// independently of the live updates that follow as type 1.
		if(data.getLastFast == true){
			getLastLocation(callback);
		}
			// The call is queued on the main dispatcher, so updates start after this function
			// returns. A time of 0 makes the listener stop after its first fix.
			UTSAndroid.getDispatcher("main").async({
				GpsTool.init(UTSAndroid.getUniActivity()!!);
 				GpsTool.startLocations(data.time!!.toInt(),data.distance!!.toInt(),StartLocationListener(callback,data));
			},null);
		if(data.backgroud == true){
			// This check runs after the updates are queued, so foreground updates still start even
			// when type 2 is reported here.
			if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
				callback(2,0,0,0,0,0);
				return;
			}else{
				// getIdentifier returns 0 when no drawable with that name exists in the app
				// package.
				val resid = UTSAndroid.getAppContext()!!.getResources().getIdentifier(data.notifationIconName,"drawable",UTSAndroid.getAppContext()!!.getPackageName());
				GpsTool.startService(UTSAndroid.getUniActivity()!!,data.title!!,data.content!!,resid);
			}
		}
}

/**
 * Same flow as start, but results are delivered as LoctionData through StartsLocationListener, and
 * a missing background permission gets its own message.
 */
fun starts(data:LocData,callback:(data:LoctionData)->Unit):Unit{
	if(data.title == null){
		data.title = "location";
	}
	if(data.content == null){
		data.content = "location is running";
	}
	if(data.time == null){
		data.time =0;
	}
	if(data.distance == null){
		data.distance =0;
	}
	if(data.notifationIconName == null){
		data.notifationIconName = "icon";
	}
	if(data.backgroud == null){
		data.backgroud = false;
	}
	if(data.getLastFast == null){
		data.getLastFast = true;
	}
	
	if(data.getLastFast == true){
		getLastLocations(callback);
	}
		UTSAndroid.getDispatcher("main").async({
			GpsTool.init(UTSAndroid.getUniActivity()!!);
 			GpsTool.startLocations(data.time!!.toInt(),data.distance!!.toInt(),StartsLocationListener(callback,data));
		},null);
	if(data.backgroud == true){
		if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
			callback(LoctionData("failed no backgroud permission",2,0,0,0,0,0,0,0));
			return;
		}else{
			val resid = UTSAndroid.getAppContext()!!.getResources().getIdentifier(data.notifationIconName,"drawable",UTSAndroid.getAppContext()!!.getPackageName());
			GpsTool.startService(UTSAndroid.getUniActivity()!!,data.title!!,data.content!!,resid);
		}
	}
}

//-------------------------------------js------------------------
fun isHavePermisionByJs (pername:String):Boolean {
	return isHavePermision(pername);
}

fun initByJs ():Unit {
	init();
}

fun requestPermisonByJs (pername:String,callback:UTSCallback):Unit{
	// The adapted Kotlin function is cached in callback.fnJS, so repeated calls with the same
	// UTSCallback reuse one function instead of wrapping it again.
	requestPermison(pername,if (callback.fnJS != null) (callback.fnJS as (sth:Boolean)->Unit) else {
		callback.fnJS = {res:Boolean->
		callback.invoke(res)};
		callback.fnJS as (sth:Boolean)->Unit
	});
}

fun isProviderEnabledByJs () :Boolean{
	return isProviderEnabled();
}

fun openLocSettingByJs () :Unit{
	openLocSetting();
}

fun getLastLocationByJs (callback:UTSCallback):Unit{
		getLastLocation(if (callback.fnJS != null) (callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  b:Number)->Unit) else {
			callback.fnJS = {type:Number,  lat:Number,  lng:Number,  speed:Number,
		alt:Number,  b:Number->
			callback.invoke(type,lat,lng,speed,alt,b)};
			callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  b:Number)->Unit
		});
}

fun getLastLocationsByJs (callback:UTSCallback):Unit{
	getLastLocations(if (callback.fnJS != null) (callback.fnJS as (data:LoctionData)->Unit) else {
		callback.fnJS = {data:LoctionData->
		callback.invoke(data)};
		callback.fnJS as (data:LoctionData)->Unit
	});
}

fun onStartLocByJs (data:LocDataJSONObject,callback:UTSCallback):Unit{

	// The JSON fields are copied positionally into LocData, so the constructor's parameter order
	// must match this order.
	var data1 = LocData(data.title,data.content,data.notifationIconName,data.time,
		data.distance,data.backgroud,data.getLastFast);

		onStartLoc(data1,if (callback.fnJS != null) (callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  b:Number)->Unit) else {
			callback.fnJS = {type:Number,  lat:Number,  lng:Number,  speed:Number,
		alt:Number,  b:Number->
			callback.invoke(type,lat,lng,speed,alt,b)};
			callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  b:Number)->Unit
		});
}

fun onStartLocsByJs (data:LocDataJSONObject,callback:UTSCallback):Unit{

	var data1 = LocData(data.title,data.content,data.notifationIconName,data.time,
		data.distance,data.backgroud,data.getLastFast);

		onStartLocs(data1,if (callback.fnJS != null) (callback.fnJS as (data1:LoctionData)->Unit) else {
			callback.fnJS = {data2:LoctionData->
			callback.invoke(data2)};
			callback.fnJS as (data1:LoctionData)->Unit
		});
}

fun requestBackgroundLocPerByJs ():Unit{
	requestBackgroundLocPer();
}

fun stopByJs (removeNotifation:Boolean) :Unit{
	stop(removeNotifation);
}

fun startByJs (data:LocDataJSONObject,callback:UTSCallback):Unit{

	var data1 = LocData(data.title,data.content,data.notifationIconName,data.time,
		data.distance,data.backgroud,data.getLastFast);

		start(data1,if (callback.fnJS != null) (callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  bearing:Number)->Unit) else {
			callback.fnJS = {type:Number,  lat:Number,  lng:Number,  speed:Number,
		alt:Number,  bearing:Number->
			callback.invoke(type,lat,lng,speed,alt,bearing)};
			callback.fnJS as (type:Number,  lat:Number,  lng:Number,  speed:Number,
			alt:Number,  bearing:Number)->Unit
		});
}

fun startsByJs (data:LocDataJSONObject,callback:UTSCallback):Unit{

	var data1 = LocData(data.title,data.content,data.notifationIconName,data.time,
		data.distance,data.backgroud,data.getLastFast);

		starts(data1,if (callback.fnJS != null) (callback.fnJS as (data:LoctionData)->Unit) else {
			callback.fnJS = {data2:LoctionData->
			callback.invoke(data2)};
			callback.fnJS as (data:LoctionData)->Unit
		});
}
