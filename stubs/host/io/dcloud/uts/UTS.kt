// Stand-in for the uni-app UTS runtime (package io.dcloud.uts), which ships only inside the
// uni-app offline SDK: just the members that this project's modules call.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	/** Handed in by the host: the activity that the app runs in. */
	var hostActivity: Activity? = null

	fun getUniActivity(): Activity? = hostActivity

	fun getAppContext(): Context? = hostActivity?.application
}

/** A JS function handed to native code; fnJS caches the native wrapper that its caller builds. */
open class UTSCallback(private val jsFunction: (List<Any?>) -> Unit) {
	var fnJS: Any? = null

	fun invoke(vararg args: Any?) = jsFunction(args.toList())
}

open class UTSObject

open class UTSJSONObject

/** Marks a field that the JS side always receives, even when it is null. */
annotation class JsonNotNull

object console {
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

// JavaScript string and number methods, with JavaScript's results.

fun String.charAt(index: Number): String {
	val i = index.toInt()
	return if (i < 0 || i >= length) "" else get(i).toString()
}

fun String.indexOf(search: String): Number = (this as java.lang.String).indexOf(search)

fun String.substring(start: Number, end: Number = length): String {
	val a = start.toInt().coerceIn(0, length)
	val b = end.toInt().coerceIn(0, length)
	return (this as java.lang.String).substring(minOf(a, b), maxOf(a, b))
}

fun String.toUpperCase(): String = uppercase()

fun Any.toString(radix: Number): String =
	if (this is Int || this is Long || this is Short || this is Byte) {
		java.lang.Long.toString((this as Number).toLong(), radix.toInt())
	} else {
		toString()
	}
