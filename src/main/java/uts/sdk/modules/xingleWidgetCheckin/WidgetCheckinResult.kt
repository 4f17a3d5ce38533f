package uts.sdk.modules.xingleWidgetCheckin

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only ok is marked JsonNotNull; error is set on failure alone.
 */
open class WidgetCheckinResult(@JsonNotNull
var ok: Boolean = false, var error: String? = null): UTSObject()
