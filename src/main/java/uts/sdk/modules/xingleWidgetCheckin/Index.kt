/*
 * Writes check-in state for a widget into private shared preferences, then broadcasts an explicit
 * update intent to the widget provider class. syncWidgetStatus does all the work, and the clear
 * and ByJs functions only forward to it. Any exception is caught and returned as a failed result
 * rather than thrown.
 */
package uts.sdk.modules.xingleWidgetCheckin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

// ===================== 常量 =====================

val SP_NAME = "xlm_widget_sp"

val ACTION_WIDGET_UPDATE = "com.velmelia.checkin.WIDGET_UPDATE"

val PROVIDER_CLASS = "io.dcloud.plugin.xingle_widget_checkin.CheckinWidgetProvider"

// ===================== 辅助函数 =====================

/** 构造成功结果 */
fun okResult(): WidgetCheckinResult {
	return WidgetCheckinResult(true)
}

/** 构造失败结果 */
fun failResult(msg: String): WidgetCheckinResult {
	return WidgetCheckinResult(false, msg)
}

/**
 * 向系统发广播，通知小组件刷新
 */
fun notifyWidgetRefresh(context: Context) {
	val intent = Intent(ACTION_WIDGET_UPDATE)

	// 显式指定 component
	intent.component = ComponentName(context.packageName, PROVIDER_CLASS)

	context.sendBroadcast(intent)
}

/**
 * 核心同步实现（Android）
 *
 * 关键点：
 * - 用 apply() 写入
 * - 再广播
 */
fun syncWidgetStatus(isLoggedIn: Boolean, isCheckedIn: Boolean, checkinDays: Number, checkinDate: String, nickname: String): WidgetCheckinResult {
	return try {
		// The !! turns a missing app context into an exception, which the catch below turns into a
		// failed result.
		val context = UTSAndroid.getAppContext()!!
		val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
		val e = sp.edit()

		// days 做轻量兜底
		var days = checkinDays.toInt()
		// Clamps to 0..99999 after toInt drops any fraction: 4.7 becomes 4, -3 becomes 0, and
		// 120000 becomes 99999.
		if (days < 0) {
			days = 0
		}
		if (days > 99999) {
			days = 99999
		}

		// 强一致性：登录 && 今日已签
		val checkedToday = isLoggedIn && isCheckedIn

		e.putBoolean("is_logged_in", isLoggedIn)
		// For example, logged out but checked in stores false here.
		e.putBoolean("is_checked_in", checkedToday)
		e.putInt("checkin_days", days)
		e.putString("checkin_date", checkinDate)
		e.putString("nickname", nickname)
		// Records the write time in epoch milliseconds.
		e.putLong("updated_at", java.lang.System.currentTimeMillis())

		// 提交修改（异步落盘）
		e.apply()

		notifyWidgetRefresh(context)
		okResult()
	} catch (err: Exception) {
		// A null message is replaced, so the failed result always carries text.
		val safeMsg = err.message ?: "unknown error"
		console.error("[WidgetUTS] syncWidgetStatus 失败:", safeMsg)
		failResult(safeMsg)
	}
}

/** 登出清除小组件数据 */
fun clearWidgetStatus(): WidgetCheckinResult {
	// Logout overwrites every key with empty values instead of removing them, and updated_at still
	// gets the current time.
	return syncWidgetStatus(false, false, 0, "", "")
}

fun syncWidgetStatusByJs(isLoggedIn: Boolean, isCheckedIn: Boolean, checkinDays: Number, checkinDate: String, nickname: String): WidgetCheckinResult {
	return syncWidgetStatus(
		isLoggedIn,
		isCheckedIn,
		checkinDays,
		checkinDate,
		nickname
	)
}

fun clearWidgetStatusByJs(): WidgetCheckinResult {
	return clearWidgetStatus()
}
