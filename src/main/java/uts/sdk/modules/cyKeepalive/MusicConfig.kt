/*
 * Holds JSON-mapped settings: an enabled flag that defaults to false, a volume and a resource id.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MusicConfig (@JsonNotNull open var enabled: Boolean = false, @JsonNotNull open var volume: Number,
	@JsonNotNull open var resId: String) : UTSObject()
