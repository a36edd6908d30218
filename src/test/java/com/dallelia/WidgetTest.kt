/*
 * Checks the widgets, the notification and the lock and countdown services end to end under
 * Robolectric with native graphics. Widgets are created through the shadowed AppWidgetManager and
 * read back through their views. Their text is drawn as bitmaps, so assertShowsText redraws the
 * expected text with CalendarWidgetProvider.renderText and compares pixels. That means the colour,
 * size, key, mode and layout arguments must match the ones the app uses. Clicks run pending
 * intents, so most steps idle the main looper before checking. Started activities and services are
 * drained from the shadow application's queues.
 */
package com.dallelia

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.icu.util.ChineseCalendar
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.dallelia.TestSupport.alarm
import com.dallelia.TestSupport.assertShowsText
import com.dallelia.TestSupport.bitmapOf
import com.dallelia.TestSupport.context
import com.dallelia.TestSupport.storeAlarms
import com.dallelia.TestSupport.widgetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val manager get() = AppWidgetManager.getInstance(context)
    private val app get() = shadowOf(context)

    @Before
    fun setUp() = TestSupport.freshModel()

    /**
     * Pulls started activities until the queue returns null, so each call also empties the queue.
     */
    private fun startedActivities() = generateSequence { app.nextStartedActivity }.map { it.component!!.className }.toList()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the drawable resource the face background was created from, which is how the lock
     * states are told apart below.
     */
    private fun faceOf(id: Int) =
        shadowOf(widgetView(id).findViewById<android.view.View>(R.id.widgetlayoutbg).background).createdFromResId

    @Test
    fun alarmListWidgetFillsOneRowPerAlarm() {
        storeAlarms(alarm(4, "Gym", 30), alarm(9, "Lunch", 90))
        val id = shadowOf(manager).createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_list)
        val service = Robolectric.buildService(Widget_Service::class.java).create().get()
        val factory = service.onGetViewFactory(Intent().putExtra("appWidgetId", id))
        // There is one row per stored alarm, and the recent ids keep the stored order.
        assertEquals(2, factory.count)
        assertEquals(listOf(4, 9), ClockWidgetProvider.getRecentIds())
        val row = factory.getViewAt(1).apply(context, null)
        val c = dallelia.getWidgetStyle().getColors()
        // The style's colour array holds ARGB components in groups of four: 0 to 3 are the
        // background and 4 to 7 the foreground.
        val fg = Color.argb(c[4], c[5], c[6], c[7])
        val bg = Color.argb(c[0], c[1], c[2], c[3])
        val size = dallelia.getWidgetStyle().getTextSize()
        // Row 1 is the second alarm, Lunch. The name label and the time label are drawn with
        // different keys and modes.
        assertShowsText(bitmapOf(row, R.id.tv_ingredient_name), "Lunch", size, fg, bg, id * 100 + 11, 3, 102)
        assertShowsText(bitmapOf(row, R.id.tv_ingredient_quantity), dallelia.getAlarmText(9, 102), size, fg, bg, id * 100 + 10, 0, 102)

        // A second widget that starts at alarm 9 keeps its own rows, and the first keeps its two.
        context.getSharedPreferences("alwaysRecentWidgetIds", 0).edit().putInt("77", 9).commit()
        // Maps widget 77 to alarm 9 in the preference file, so that widget's factory lists one
        // row.
        dallelia.loadWidgetIds(context, "alwaysRecentWidgetIds.xml")
        val other = service.onGetViewFactory(Intent().putExtra("appWidgetId", 77))
        assertEquals(1, other.count)
        // Reading the second widget leaves the first widget's count at two, which shows that each
        // factory keeps its own list.
        assertEquals(2, factory.count)

        // Each request draws a row into new views, so a row does not grow with the requests.
        fun size(views: RemoteViews) = Parcel.obtain().run { views.writeToParcel(this, 0); dataSize().also { recycle() } }
        val once = size(factory.getViewAt(0))
        repeat(3) { factory.getViewAt(1) }
        // The parcel size grows with every recorded action. Equal sizes after three more requests
        // show that nothing builds up across requests.
        assertEquals(once, size(factory.getViewAt(0)))
    }

    @Test
    fun notificationShowsTheAlarmRowsAndARowTapOpensTheApp() {
        storeAlarms(alarm(2, "Bus", 20), alarm(5, "Dentist", 200))
        dallelia.getWidgetSettings().layoutVariant = 2
        dallelia.getWidgetSettings().rowAlarmIndex[1] = 5
        // The settings are saved because the service is expected to read the row settings from
        // storage when it builds the notification.
        dallelia.saveSettings(context)
        Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val notification = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).getNotification(-2)
        val rows = notification.contentView.apply(context, null)
        val c = dallelia.getWidgetSettings().getColors()
        // The title colour comes from components 48 to 51 and is passed as both the foreground and
        // the background.
        val title = Color.argb(c[48], c[49], c[50], c[51])
        val size = dallelia.getWidgetSettings().getFontSize().toFloat()
        assertShowsText(bitmapOf(rows, R.id.widgettextName), "Bus", size, title, title, -199, 3, 0)
        assertShowsText(bitmapOf(rows, R.id.widgettextName2), "Dentist", size, title, title, -189, 3, 0)

        // The click runs a pending intent, which is delivered on the main looper.
        rows.findViewById<android.view.View>(R.id.widgetlayout).performClick()
        idle()
        val opened = app.nextStartedActivity
        assertEquals(dallelia::class.java.name, opened.component!!.className)
        assertEquals("ClickWidget", opened.getStringExtra("Uniqid"))
    }

    @Test
    fun lockWidgetTapTurnsTheLockOnAndOff() {
        // Grants the overlay permission before the tap that is expected to lock.
        ShadowSettings.setCanDrawOverlays(true)
        val id = shadowOf(manager).createWidget(ClockWidgetProviderAutomouse::class.java, R.layout.hellowidget_layout1)
        val face = widgetView(id).findViewById<android.view.View>(R.id.widgetlayout)
        face.performClick()
        idle()
        assertTrue(OnLock_ServiceAutomouse.isLocked())
        assertEquals(OnLock_ServiceAutomouse::class.java.name, app.nextStartedService.component!!.className)
        // In this test clockchecko is the locked face and clockcheckx the unlocked face.
        assertEquals(R.drawable.clockchecko, faceOf(id))

        Robolectric.buildService(OnLock_ServiceAutomouse::class.java).create()
        widgetView(id).findViewById<android.view.View>(R.id.widgetlayout).performClick()
        idle()
        assertFalse(OnLock_ServiceAutomouse.isLocked())
        // The stop request is a started-service intent that carries isend set to true.
        assertTrue(generateSequence { app.nextStartedService }.any { it.getBooleanExtra("isend", false) })
        assertEquals(R.drawable.clockcheckx, faceOf(id))
    }

    @Test
    fun screenOffShowsTheLockScreenOnlyWithALockCode() {
        dallelia.lockState().setEnabled(true)
        dallelia.saveSettings(context)
        OnLock_BroadcastReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_OFF))
        // With the lock enabled but no code set, only PermissionHolder is started.
        assertEquals(listOf(PermissionHolder::class.java.name), startedActivities())

        dallelia.settings().setLockCode("2580")
        dallelia.saveSettings(context)
        OnLock_BroadcastReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_OFF))
        // The two activities are compared as a set, so their start order does not matter.
        assertEquals(setOf(LockScreenActivity::class.java.name, PermissionHolder::class.java.name), startedActivities().toSet())
    }

    @Test
    fun calendarShowsTheMonthItsAlarmsAndStepsToTheNextMonth() {
        val id = shadowOf(manager).createWidget(CalendarWidgetProvider::class.java, R.layout.hellowidget_calendar)
        val size = dallelia.widgetSettings.fontSize / 2.0f
        fun header(monthsAhead: Int) = DateUtils.formatDateTime(context,
            Calendar.getInstance().apply { add(Calendar.MONTH, monthsAhead) }.timeInMillis, 36)
        // The header is the current month formatted by DateUtils with the same flags the widget is
        // expected to use.
        assertShowsText(bitmapOf(widgetView(id), R.id.widgetcalendarTop), header(0), size, Color.BLACK, Color.WHITE, id * 1000 + 583, 0, 583)

        // Today's cell without and with an alarm on it.
        val today = Calendar.getInstance()
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // The first day's column is its distance from the locale's first weekday, and the day of
        // the month is counted on from there. For example, a month that starts on a Wednesday (4)
        // with Sunday (1) first gives 3, and on the 10th the offset is 12, which is row 1, column
        // 5.
        val offset = (first[Calendar.DAY_OF_WEEK] - first.firstDayOfWeek + 7) % 7 + today[Calendar.DAY_OF_MONTH] - 1
        val cell = listOf(R.id.widgetcalendar1, R.id.widgetcalendar11, R.id.widgetcalendar21, R.id.widgetcalendar31,
            R.id.widgetcalendar41, R.id.widgetcalendar51)[offset / 7] + offset % 7
        val empty = bitmapOf(widgetView(id), cell)
        // A time of 23:59 keeps the alarm on today's date.
        storeAlarms(alarm(1, "Tennis", 0).apply { hour = 23; minute = 59 })
        // onUpdate redraws the widget so the new alarm appears in today's cell.
        CalendarWidgetProvider().onUpdate(context, manager, intArrayOf(id))
        assertFalse(bitmapOf(widgetView(id), cell).sameAs(empty))

        // The oktop2 action is expected to step the calendar to the next month.
        context.sendBroadcast(Intent(context, CalendarWidgetProvider::class.java).setAction("oktop2"))
        idle()
        assertShowsText(bitmapOf(widgetView(id), R.id.widgetcalendarTop), header(1), size, Color.BLACK, Color.WHITE, id * 1000 + 583, 0, 583)
    }

    @Test
    fun countdownWidgetTapStartsAndCancelsACountdown() {
        val id = shadowOf(manager).createWidget(AfterminWidgetProvider::class.java, R.layout.hellowidget_layout1)
        idle()
        val before = System.currentTimeMillis()
        widgetView(id).findViewById<android.view.View>(R.id.widgetlayout).performClick()
        idle()
        val created = dallelia.getNextAlarm()
        assertNotNull(created)
        val due = dallelia.getAlarmTimeMillis(created!!)
        // The due time must fall between 9 minutes and 10 minutes plus 2 seconds after the clock
        // reading taken before the tap.
        assertTrue(due - before in 9 * 60000L..10 * 60000L + 2000)
        assertTrue(generateSequence { app.nextStartedService }.any { it.component!!.className == OnLock_ServiceCountdown::class.java.name })

        widgetView(id).findViewById<android.view.View>(R.id.widgetlayout).performClick()
        idle()
        // A second tap on the same face cancels: every alarm is gone, and the service receives an
        // end request.
        assertTrue(dallelia.getAlarms().isEmpty())
        assertTrue(generateSequence { app.nextStartedService }.any { it.getBooleanExtra("isend", false) })
    }

    @Test
    fun countdownServiceKeepsOneTickChainAcrossStarts() {
        val service = Robolectric.buildService(OnLock_ServiceCountdown::class.java).create().startCommand(0, 1).startCommand(0, 2)
        val queue = StringBuilder()
        Looper.getMainLooper().dump({ queue.append(it).append('\n') }, "")
        // A second start must not post a second tick, so exactly one queued message mentions
        // tickRunnable.
        assertEquals(1, queue.lines().count { "tickRunnable" in it })
        service.destroy()
    }

    @Test
    fun calendarDrawsLunarDatesAndFollowsAMondayStart() {
        // weekdayOrder is a private static list. Clearing it makes it rebuild under the French
        // locale, whose week starts on Monday. The finally block clears it again so later tests
        // rebuild it for their own locale.
        val order = CalendarWidgetProvider::class.java.getDeclaredField("weekdayOrder").apply { isAccessible = true }.get(null) as MutableList<*>
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        order.clear()
        try {
            val id = shadowOf(manager).createWidget(CalendarWidgetProvider::class.java, R.layout.hellowidget_calendar)
            val size = dallelia.widgetSettings.fontSize / 2.0f
            // The first header cell must show weekday 0 as getWeekdayName returns it.
            assertShowsText(bitmapOf(widgetView(id), R.id.widgetcalendarWeek1), dallelia.getWeekdayName(context, 0),
                size, Color.BLACK, Color.WHITE, id * 1000 + 590, 0, 583)

            val plain = bitmapOf(widgetView(id), R.id.widgetcalendar11)
            dallelia.widgetSettings.lunarDisplayMode = 1
            CalendarWidgetProvider().onUpdate(context, manager, intArrayOf(id))
            // Turning on lunar display must change how the cell is drawn.
            assertFalse(bitmapOf(widgetView(id), R.id.widgetcalendar11).sameAs(plain))
        } finally {
            Locale.setDefault(locale)
            order.clear()
        }
    }

    @Test
    fun calendarListCountsDaysToALunarAlarm() {
        // The framework's clock starts at 1970 under Robolectric; ICU's calendars read it as now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val lunar = ChineseCalendar().apply { add(ChineseCalendar.DAY_OF_MONTH, 3) }
        storeAlarms(alarm(3, "Moon", 0).apply {
            isLunar = true
            // Converts ICU's Chinese calendar fields into the alarm's lunar fields: the year by a
            // fixed offset, and the month from 0-based to 1-based.
            year = lunar[ChineseCalendar.EXTENDED_YEAR] - 2637; month = lunar[ChineseCalendar.MONTH] + 1; day = lunar[ChineseCalendar.DAY_OF_MONTH]
        })
        val id = shadowOf(manager).createWidget(CalendarWidgetProvider::class.java, R.layout.hellowidget_calendar)
        // Sending the same action twice toggles the list view back, so the finally block restores
        // the widget for later tests.
        val toggle = Intent(context, CalendarWidgetProvider::class.java).setAction("ok1top0")
        context.sendBroadcast(toggle)
        idle()
        try {
            val c = dallelia.widgetSettings.colors
            // The list row for an alarm three days ahead ends in D-3.
            assertShowsText(bitmapOf(widgetView(id), R.id.widgetcalendarlist2), "\uD83C\uDF19\uD83D\uDD14 D-3",
                dallelia.widgetSettings.fontSize / 2.0f, Color.argb(c[12], c[13], c[14], c[15]), Color.WHITE, id * 10000 + 588, 0, 584)
        } finally {
            context.sendBroadcast(toggle)
            idle()
        }
    }

    @Test
    fun koreanLunarDateOfASolarDate() {
        // Solar 10 February 2024 is the first day of the first lunar month of 2024. The day before
        // is the 30th of the twelfth month of 2023.
        assertEquals(listOf(2024, 1, 1), KoreanLunarConverter.solarToLunar(2024, 2, 10)!!.toList())
        assertEquals(listOf(2023, 12, 30), KoreanLunarConverter.solarToLunar(2024, 2, 9)!!.toList())
        val lunar = LunarDate()
        lunar.setDate(2024, 1, 1)
        lunar.convert()
        // Lunar month 1 is expected to be named 正.
        assertEquals("正", lunar.getMonthName())
    }
}
