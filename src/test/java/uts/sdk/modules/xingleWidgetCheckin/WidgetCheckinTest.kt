/*
 * Checks that syncWidgetStatusByJs stores the preferences that CheckinWidgetProvider reads and
 * refreshes a placed widget. It also checks that clearWidgetStatusByJs returns the widget to the
 * logged-out texts, how the day count is bounded, and that sync fails without an app context. Each
 * test gets a new host activity and a newly placed widget. shown() reads the two widget texts only
 * after draining the main looper.
 */
package uts.sdk.modules.xingleWidgetCheckin

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import io.dcloud.plugin.xingle_widget_checkin.CheckinWidgetProvider
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetCheckinTest {
	private var widgetId = 0

	@Before
	fun placeWidget() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Set before anything else, so getAppContext returns this activity's application instead
		// of null.
		UTSAndroid.hostActivity = activity
		widgetId = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(CheckinWidgetProvider::class.java, R.layout.widget_checkin)
	}

	/** The status text and the streak days that the widget shows now. */
	private fun shown(): List<String> {
		// Lets a queued refresh reach the provider before the view is read.
		shadowOf(Looper.getMainLooper()).idle()
		val view = shadowOf(AppWidgetManager.getInstance(UTSAndroid.getAppContext())).getViewFor(widgetId)
		return listOf(R.id.widget_status_text, R.id.widget_streak_days).map { view.findViewById<TextView>(it)!!.text.toString() }
	}

	@Test
	fun syncStoresStatusAndRefreshesWidget() {
		val r = syncWidgetStatusByJs(true, true, 7, "2026-12-12", "小明")
		assertEquals(listOf(true, null), listOf(r.ok, r.error))
		val sp = UTSAndroid.getAppContext()!!.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
		// The nickname is stored as well, though the provider does not show it.
		assertEquals(listOf(true, true, 7, "小明"), listOf(sp.getBoolean("is_logged_in", false), sp.getBoolean("is_checked_in", false), sp.getInt("checkin_days", 0), sp.getString("nickname", "")))
		assertEquals(listOf("今日已签到", "连续 7 天"), shown())
	}

	@Test
	fun clearShowsLoggedOut() {
		syncWidgetStatusByJs(true, true, 7, "2026-12-12", "小明")
		assertEquals(true, clearWidgetStatusByJs().ok)
		assertEquals(listOf("未登录", "连续 0 天"), shown())
	}

	@Test
	fun daysClampAndCheckedInCountsOnlyWhenLoggedIn() {
		// A negative day count, here -3, is stored as 0.
		syncWidgetStatusByJs(true, false, -3, "", "")
		assertEquals(listOf("今日未签到", "连续 0 天"), shown())
		// 120000 is capped at 99999, and checked-in with logged out is stored as false, which the
		// next assertion shows by reading with a default of true.
		syncWidgetStatusByJs(false, true, 120000, "", "")
		assertEquals(listOf("未登录", "连续 99999 天"), shown())
		assertFalse(UTSAndroid.getAppContext()!!.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean("is_checked_in", true))
	}

	@Test
	fun failsWithoutAppContext() {
		// With no host activity getAppContext is null, and sync is expected to return ok false
		// with "unknown error".
		UTSAndroid.hostActivity = null
		val r = syncWidgetStatusByJs(true, true, 1, "", "")
		assertEquals(listOf(false, "unknown error"), listOf(r.ok, r.error))
	}
}
