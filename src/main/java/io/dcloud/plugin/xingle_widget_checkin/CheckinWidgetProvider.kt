/*
 * Redraws every placed check-in widget from three values in the module's private
 * SharedPreferences: the login flag, the checked-in flag and the streak days. The system calls
 * onUpdate for its own refreshes. A broadcast with ACTION_WIDGET_UPDATE carries no data; onReceive
 * looks up all ids of this provider and calls onUpdate itself. So the preferences must be written
 * before that broadcast is sent.
 */
package io.dcloud.plugin.xingle_widget_checkin

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import uts.sdk.modules.xingleWidgetCheckin.ACTION_WIDGET_UPDATE
import uts.sdk.modules.xingleWidgetCheckin.R
import uts.sdk.modules.xingleWidgetCheckin.SP_NAME

/**
 * 签到小组件：系统更新或收到 ACTION_WIDGET_UPDATE 时，按 syncWidgetStatus 写入的状态重绘。
 */
class CheckinWidgetProvider : AppWidgetProvider() {

	override fun onReceive(context: Context, intent: Intent) {
		// The base class still handles the standard widget actions; the custom action is not one
		// of them, so it is handled below.
		super.onReceive(context, intent)
		if (intent.action == ACTION_WIDGET_UPDATE) {
			val manager = AppWidgetManager.getInstance(context)
			val ids = manager.getAppWidgetIds(ComponentName(context, CheckinWidgetProvider::class.java))
			onUpdate(context, manager, ids)
		}
	}

	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
		// Keys that are missing default to logged out, not checked in and 0 days.
		val isLoggedIn = sp.getBoolean("is_logged_in", false)
		val isCheckedIn = sp.getBoolean("is_checked_in", false)
		val days = sp.getInt("checkin_days", 0)

		val views = RemoteViews(context.packageName, R.layout.widget_checkin)
		views.setImageViewResource(R.id.widget_status_icon,
			if (isCheckedIn) R.drawable.widget_icon_signed else R.drawable.widget_icon_not_signed)
		views.setTextViewText(R.id.widget_status_text,
			if (!isLoggedIn) "未登录" else if (isCheckedIn) "今日已签到" else "今日未签到")
		views.setInt(R.id.widget_status_text, "setBackgroundResource",
			if (isCheckedIn) R.drawable.widget_btn_bg_done else R.drawable.widget_btn_bg)
		views.setTextViewText(R.id.widget_streak_days, "连续 " + days + " 天")
		// One RemoteViews goes to every id, so all instances show the same state.
		appWidgetManager.updateAppWidget(appWidgetIds, views)
	}
}
