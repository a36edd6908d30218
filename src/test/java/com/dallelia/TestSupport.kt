package com.dallelia

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder
import java.util.Calendar

/** Shared steps of the tests: fresh model state, alarms, and reading drawn text back. */
object TestSupport {
    val context get() = RuntimeEnvironment.getApplication()

    /** Each test starts from empty storage: the model's static state is reloaded from it. */
    fun freshModel() {
        dallelia.loadSettings(context)
        dallelia.loadAlarms(context)
        OnLock_Service.setAlarmIndex(-1)
        CalendarWidgetProvider.needsRefresh = true
    }

    fun alarm(id: Int, title: String, minutesFromNow: Int): dallelia.Alarm {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, minutesFromNow)
        return dallelia.Alarm().apply {
            this.id = id
            sText = URLEncoder.encode(title, "UTF-8")
            start = System.currentTimeMillis()
            setDate(cal)
        }
    }

    fun storeAlarms(vararg alarms: dallelia.Alarm) {
        dallelia.cCAlarmDataList.clear()
        dallelia.cCAlarmDataList.addAll(alarms)
        dallelia.saveAlarms(context)
        dallelia.sortAlarmList()
    }

    fun bitmapOf(root: View, id: Int): Bitmap =
        ((root.findViewById<ImageView>(id)).drawable as BitmapDrawable).bitmap.copy(Bitmap.Config.ARGB_8888, false)

    /** Draws the text as the app draws it, under a key of its own, and compares the pixels. */
    fun assertShowsText(actual: Bitmap, text: String, size: Float, color: Int, bg: Int, key: Int, mode: Int, layout: Int) {
        val expected = CalendarWidgetProvider.renderText(context, text, size, color, bg,
            key + if (key < 0) -1_000_000 else 1_000_000, mode, layout)!!.copy(Bitmap.Config.ARGB_8888, false)
        assertTrue("bitmap does not show \"$text\"", actual.sameAs(expected))
    }

    fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
}
