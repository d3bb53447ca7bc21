/*
 * Holds the wake-lock type and tag that the wake-lock manager reads.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WakeLockConfig (
  @JsonNotNull
  var type: Number,
  @JsonNotNull
  var tag: String
) : UTSObject() {
}
