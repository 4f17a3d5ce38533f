/*
 * Result holder: ok defaults to false, while error, tech, data and uid default to null.
 */
package uts.sdk.modules.xingleNfcRaw

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NfcRawResult(@JsonNotNull
var ok: Boolean = false, var error: String? = null, var tech: String? = null, var data: String? = null, var uid: String? = null): UTSObject()
