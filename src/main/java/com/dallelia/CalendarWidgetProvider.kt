/*
 * Draws a home-screen calendar widget that shows either a month grid or a paged list of alarms,
 * painting every piece of text into bitmaps that are handed to RemoteViews. onUpdate loads
 * settings, holidays and the weekday order, decides through needsRefresh whether cached bitmaps
 * must be rebuilt, and calls updateWidget for each widget id. updateWidget draws the header, then
 * either calls fillWeekRow for each week or calls fillAlarmList. All text goes through renderText,
 * which reuses a WidgetCanvas from canvasCache by integer key unless needsRefresh is set. State
 * lives in companion fields shared by every instance, so the shown month, list page and view mode
 * carry over between broadcasts while the process lives, and onReceive turns the daily alarm and
 * the widget's click actions into navigation, view toggles or activity starts.
 */
package com.dallelia

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.icu.util.ChineseCalendar
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateUtils
import android.util.TypedValue
import android.widget.RemoteViews

import com.dallelia.dallelia.Alarm
import com.dallelia.dallelia.AppSettings
import com.dallelia.dallelia.HolidayInfo
import com.google.api.client.util.DateTime

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Calendar

/**
 * Android may create a new receiver instance for each broadcast, so everything that must outlast
 * one broadcast is kept in the companion object rather than in instance fields.
 */
class CalendarWidgetProvider : AppWidgetProvider() {

    /**
     * These fields are process-wide and start again from their initial values when the process is
     * recreated; a displayYear of 0 is how onUpdate and updateWidget recognise that the shown
     * month has not been set yet.
     */
    companion object {
        /**
         * Ids seen by earlier passes. onUpdate replaces the list when it is null or needsRefresh
         * is set, compares it with the manager's current ids to detect added or removed widgets,
         * and then adds -2.
         */
        private var widgetIds: ArrayList<Int>? = null
        /**
         * One WidgetCanvas per cache key. renderText scans it linearly for a key, replaceCanvas
         * swaps an entry in, and clearCanvasCache drops every bitmap reference before a full
         * redraw.
         */
        var canvasCache: MutableList<WidgetCanvas>? = ArrayList()
        /**
         * The broadcast registered by scheduleNextDayUpdate; cancelAlarm rebuilds an equal one
         * when this is null.
         */
        private var alarmPendingIntent: PendingIntent? = null
        private var layoutMode = 0
        /**
         * Number of alarms skipped at the top of the list view. In list mode, oktop0 lowers it,
         * oktop1 resets it to 0 and oktop2 raises it.
         */
        private var listPageOffset = 0
        /**
         * Time of the last forced refresh. onUpdate forces needsRefresh once more than 60 seconds
         * have passed since it, and a failed updateWidget call zeroes it so the next pass forces
         * one.
         */
        private var lastUpdateTime = 0L
        /**
         * The month shown in the grid; displayMonth is zero-based, as Calendar.MONTH gives it, and
         * a displayYear of 0 means not yet initialised.
         */
        private var displayYear = 0
        private var displayMonth = 0
        /**
         * The grid month to return to when the list view is left; it is filled when switching from
         * the month view to the list view.
         */
        private var savedYear = 0
        private var savedMonth = 0
        /**
         * Refreshed from the clock on every onUpdate pass; todayMonth is zero-based, as
         * Calendar.MONTH gives it.
         */
        private var todayYear = 0
        private var todayMonth = 0
        /**
         * The locale's first weekday as Calendar reports it, 1 for Sunday through 7 for Saturday;
         * updateWidget uses it to find the column that holds the first day of the month.
         */
        private var firstDayOfWeek = 0
        /**
         * Grid columns, 0 to 6, that hold Sunday and Saturday. computeWeekOrder sets them and
         * fillWeekRow colours those columns with sundayColor and saturdayColor.
         */
        private var weekdayFirstIndex = 0
        private var weekdayLastIndex = 0
        /**
         * True for the length of an onUpdate pass; the wait loop at the start of onUpdate polls
         * it.
         */
        private var isUpdating = false
        private var updateStartTime = 0L
        /**
         * Parsed from widgetSettings.holidayData and filled only while the list is empty, so a
         * parse happens at most once per process unless the data was empty.
         */
        private val holidays = ArrayList<HolidayInfo>()
        /**
         * Output of findHolidayLabel: the day number, a newline and the decoded holiday name, or
         * empty when no holiday matched.
         */
        private var holidayLabel = ""
        /**
         * Texts for the list row being drawn, set by updateSummary and updateDateText just before
         * fillAlarmList renders them; each alarm overwrites the previous one's values.
         */
        private var alarmSummary = ""
        private var dateStatusText = ""
        private var monthLabel = ""
        private var dayLabel = ""
        private var detailText = ""
        /**
         * When true, renderText builds a fresh WidgetCanvas for every key instead of reusing one,
         * and onUpdate clears the cache and reloads settings and weekend colours. onUpdate clears
         * it only after all widgets are drawn.
         */
        var needsRefresh = true
        /**
         * Selects layout 583, the month grid, or 584, the alarm list, for every widget id other
         * than -2; ok1top0 toggles it.
         */
        private var isMonthView = true
        /**
         * Weekday indexes in column order, where updateWidget colours index 6 as Sunday and 5 as
         * Saturday. A Sunday start gives [6,0,1,2,3,4,5].
         */
        private val weekdayOrder = arrayListOf<Int>()
        private val failedWidgetIds = ArrayList<Int>()
        /**
         * Both start grey and are recomputed by onUpdate on each refresh from the weekend colour
         * settings, with a contrast fallback for pure black or white.
         */
        private var sundayColor = Color.GRAY
        private var saturdayColor = Color.GRAY
        private val reservedIds = ArrayList<Int>()
        /**
         * Shared by updateWidget and the helpers it calls. updateWidget sets them per widget
         * before drawing, so they always hold the values of the widget most recently started.
         */
        private var textColor = Color.BLACK
        private var bgColor = Color.WHITE

        /**
         * Puts target into the cache in place of the first entry with the same key, so one entry
         * per key remains. The old entry's bitmap field is set to null before removal so that the
         * discarded WidgetCanvas no longer holds the bitmap.
         */
        private fun replaceCanvas(target: WidgetCanvas?) {
            val canvases = canvasCache!!
            val iterator = canvases.iterator()
            while (iterator.hasNext()) {
                val c = iterator.next()
                if (c.getKey() == target!!.getKey()) {
                    c.setBitmap(null)
                    iterator.remove()
                    break
                }
            }
            if (target != null) { canvasCache!!.add(target) }
        }

        /**
         * Registers a daily broadcast of APPWIDGET_UPDATE that carries every id of this provider's
         * widgets, first firing at 00:00:01 on the coming midnight. Request code 0 and the same
         * action are used each time, as cancelAlarm expects when it rebuilds the PendingIntent.
         */
        private fun scheduleNextDayUpdate(context: Context) {
            val intent = Intent(context, CalendarWidgetProvider::class.java)
            intent.action = "android.appwidget.action.APPWIDGET_UPDATE"
            val widgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java))
            intent.putExtra("appWidgetIds", widgetIds)

            val cal = Calendar.getInstance()
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]
            val hour = cal[Calendar.HOUR_OF_DAY]
            val minute = cal[Calendar.MINUTE]
            val second = cal[Calendar.SECOND]
            // Seconds since midnight. At 00:00:00 it is 0 and the first alarm is set for 00:00:01
            // today; at 09:30:00 it is 34200, so day + 1 is used, and the lenient Calendar rolls
            // day 32 of a 31-day month into the 1st of the next.
            val totalSeconds = hour * 3600 + minute * 60 + second

            // 자정 기준으로 다음날 설정
            if (totalSeconds >= 1) {
                cal.set(year, month, day + 1, 0, 0, 1)
            } else {
                cal.set(year, month, day, 0, 0, 1)
            }

            // "alarm" is the value of Context.ALARM_SERVICE.
            val mgr = context.getSystemService("alarm") as AlarmManager
            alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, ClockWidgetProvider.GetPendingIntentFlag())
            // Type 0 is AlarmManager.RTC_WAKEUP, so the time is wall-clock time and the device is
            // woken; 86400000 ms is one day.
            mgr.setRepeating(0, cal.timeInMillis, 86400000L, alarmPendingIntent!!)
        }

        /**
         * Draws text into the cached bitmap for cacheKey, sized by widgetLayout and renderMode,
         * with a fill pass and an optional outline pass, and returns that bitmap. While
         * needsRefresh is false a second call with the same key clears and redraws the same Bitmap
         * object, so the last call per key determines what every holder of it shows. It returns
         * null when the canvas lacks its Canvas or paints, and after an exception it prints the
         * error, sets needsRefresh and still returns whatever bitmap the canvas holds.
         */
        fun renderText(context: Context, text: String?, textSize: Float, textColor: Int,
                       bgColor: Int, cacheKey: Int, renderMode: Int, widgetLayout: Int): Bitmap? {
            var clampedSize = textSize
            val safeText: String?
            var canvas: WidgetCanvas? = null
            try {
                // A size of 0 blanks the text and uses size 1, so an empty transparent bitmap is
                // still produced instead of a layout with zero-size text.
                if (clampedSize == 0.0f) {
                    clampedSize = 1.0f
                    safeText = ""
                } else {
                    safeText = text
                }

                val metrics = context.resources.displayMetrics
                val screenW = metrics.widthPixels
                val screenH = metrics.heightPixels
                val screenWidthF = screenW.toFloat()
                // Screen width relative to 1440 pixels, used only to pick the landscape divisor; a
                // 1080-pixel-wide screen gives 0.75.
                val density = screenWidthF / 1440.0f

                // 캐시에서 기존 캔버스 찾기
                val scanCount = canvasCache!!.size
                // Linear search for the cached canvas with this key; the first match wins.
                for (ci in 0 until scanCount) {
                    if (canvasCache!![ci].getKey() == cacheKey) {
                        canvas = canvasCache!![ci]
                        break
                    }
                }

                // 캐시에 없으면 새로 생성
                if (canvas == null || needsRefresh) {
                    // A new canvas is built when none is cached or when needsRefresh is set, so
                    // changed fonts, colours and sizes take effect on a refresh even for keys
                    // already in the cache.
                    canvas = WidgetCanvas()
                    canvas.setKey(cacheKey)

                    // Layouts 1, 102 and 103 take 90% of the screen width; renderMode 1 gets a
                    // quarter of the height and other modes a third of that. On a 1080x2400 screen
                    // renderMode 0 gives 972x198.
                    if (widgetLayout == 1 || widgetLayout == 102 || widgetLayout == 103) {
                        if (renderMode != 1) {
                            canvas.setWidth((screenWidthF * 0.9f).toInt())
                            canvas.setHeight((screenH * 0.25f * 0.33f).toInt())
                        } else {
                            canvas.setWidth((screenWidthF * 0.9f).toInt())
                            canvas.setHeight((screenH * 0.25f).toInt())
                        }
                    } else if (widgetLayout == 100) {
                        // Layout 100 always gets 90% of the width and a quarter of the height,
                        // whatever renderMode is.
                        canvas.setWidth((screenWidthF * 0.9f).toInt())
                        canvas.setHeight((screenH * 0.25f).toInt())
                    } else if (widgetLayout == 583 || widgetLayout == 584) {
                        // For layouts 583 and 584, the last three digits of the key pick the
                        // width. Header keys end in 578 to 583 (widgetId*1000 + n), and list keys
                        // end in 586 to 589 (widgetId*10000 + row*1000 + n). Any other key, such
                        // as a weekday header's (590 to 596), gets 10% of the screen width.
                        when (cacheKey % 1000) {
                            583, 580 -> canvas.setWidth((screenWidthF * 0.33f).toInt())
                            587, 586, 578, 579 -> canvas.setWidth((screenWidthF * 0.3f).toInt())
                            588, 589 -> canvas.setWidth((screenWidthF * 0.8f).toInt())
                            else -> canvas.setWidth((screenWidthF * 0.1f).toInt())
                        }
                        // Grid and list cells are a tenth of the screen height: 240 px on a
                        // 2400-high screen, with a key ending in 590 getting 108 px of a 1080
                        // width.
                        canvas.setHeight((screenH * 0.1f).toInt())
                    } else if (renderMode == 1) {
                        // Any other layout gets 90% of the width and a twelfth of the height in
                        // renderMode 1, and 75% of the width and a quarter of the height
                        // otherwise.
                        canvas.setWidth((screenWidthF * 0.9f).toInt())
                        canvas.setHeight((screenH * 0.25f * 0.33f).toInt())
                    } else {
                        canvas.setWidth((screenWidthF * 0.75f).toInt())
                        canvas.setHeight((screenH * 0.25f).toInt())
                    }

                    // ARGB_4444 stores 2 bytes per pixel, so a 972x198 canvas uses about 385 KB.
                    canvas.setBitmap(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444))
                    canvas.setCanvas(Canvas(canvas.getBitmap()!!))
                    canvas.setTitlePaint(TextPaint())
                    canvas.setStrokePaint(TextPaint())

                    // fontType picks the typeface. For 4, while AppSettings.customTypeface is
                    // null, this canvas keeps the default typeface and loadCustomTypeface is
                    // called with the configured name; any value outside 0 to 4 loads a font file
                    // from the app's files directory.
                    when (AppSettings.widgetSettings.fontType) {
                        0 -> canvas.setTypeface(Typeface.DEFAULT)
                        1 -> canvas.setTypeface(Typeface.DEFAULT_BOLD)
                        2 -> canvas.setTypeface(Typeface.SERIF)
                        3 -> canvas.setTypeface(Typeface.createFromAsset(context.assets, "fonts/BebasNeue.otf"))
                        4 -> if (AppSettings.customTypeface == null) {
                            canvas.setTypeface(Typeface.DEFAULT)
                            AppSettings.loadCustomTypeface(context, AppSettings.widgetSettings.customFontName)
                        } else {
                            canvas.setTypeface(AppSettings.customTypeface)
                        }
                        else -> canvas.setTypeface(Typeface.createFromFile(File(context.filesDir.toString(), "okfont1.ttf")))
                    }

                    // The fill paint draws the visible letters; its colour and background colour
                    // come from the arguments, so the same key rebuilt with different colours
                    // needs a fresh canvas.
                    val titlePaint = canvas.getTitlePaint()
                    titlePaint!!.isAntiAlias = true
                    titlePaint.isSubpixelText = true
                    titlePaint.typeface = canvas.getTypeface()
                    titlePaint.style = Paint.Style.FILL
                    titlePaint.color = textColor
                    titlePaint.bgColor = bgColor

                    // renderMode 33, used for today's holiday label, gets a 30-pixel glow in
                    // colour -1, which is opaque white. Otherwise a shadow in colors[60..63], read
                    // in alpha, red, green, blue order, is added only when shadowRadius is
                    // positive.
                    if (renderMode == 33) {
                        titlePaint.setShadowLayer(30.0f, 0.0f, 0.0f, -1)
                    } else if (AppSettings.widgetSettings.shadowRadius > 0) {
                        titlePaint.setShadowLayer(
                            AppSettings.widgetSettings.shadowRadius.toFloat(), 0.0f, 0.0f,
                            Color.argb(
                                AppSettings.widgetSettings.colors[60], AppSettings.widgetSettings.colors[61],
                                AppSettings.widgetSettings.colors[62], AppSettings.widgetSettings.colors[63]))
                    }

                    // A positive blurRadius blurs the fill with a normal blur of that radius; 0 or
                    // below adds no mask filter.
                    if (AppSettings.widgetSettings.blurRadius > 0) {
                        titlePaint.setMaskFilter(
                            BlurMaskFilter(AppSettings.widgetSettings.blurRadius.toFloat(), BlurMaskFilter.Blur.NORMAL))
                    }

                    // The requested size is in dp: at density 2.625, 20 dp becomes 52.5 px and is
                    // truncated to 52.
                    var renderedSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, clampedSize,
                        context.resources.displayMetrics).toInt()
                    titlePaint.textSize = renderedSize.toFloat()

                    // In landscape the text size is scaled down by the screen width
                    if (screenW > screenH) {
                        // Integer division by a truncated divisor. On a 2400x1080 landscape screen
                        // density is about 1.67, giving divisor 1; at width 1280 density is about
                        // 0.89 and 0.89 * 1.2 is 1.07, also divisor 1, so the size stays unchanged
                        // in both.
                        var divisor: Int
                        if (screenW <= 1200) {
                            divisor = (density * 1.8).toInt()
                        } else {
                            if (screenW > 1600) {
                                divisor = (density * 1).toInt()
                            } else {
                                divisor = (density * 1.2).toInt()
                            }
                        }
                        renderedSize /= divisor
                    }
                    val finalSize = renderedSize.toFloat()
                    titlePaint.textSize = finalSize
                    titlePaint.textAlign = Paint.Align.CENTER

                    // The outline paint mirrors the fill paint's typeface and size so both layouts
                    // wrap at the same places.
                    val strokePaint = canvas.getStrokePaint()
                    strokePaint!!.isAntiAlias = true
                    strokePaint.isSubpixelText = true
                    strokePaint.typeface = canvas.getTypeface()
                    strokePaint.style = Paint.Style.STROKE
                    // strokeWidth is kept in 25ths of a pixel: a setting of 50 gives a 2 px
                    // outline.
                    strokePaint.strokeWidth = AppSettings.widgetSettings.strokeWidth / 25.0f
                    // Outline colour from colors[56..59] in alpha, red, green, blue order;
                    // colors[56] also gates whether the outline is drawn at all.
                    strokePaint.color = Color.argb(
                        AppSettings.widgetSettings.colors[56], AppSettings.widgetSettings.colors[57],
                        AppSettings.widgetSettings.colors[58], AppSettings.widgetSettings.colors[59])
                    strokePaint.textSize = finalSize
                    strokePaint.textAlign = Paint.Align.CENTER

                    // The new canvas replaces any cached one with this key, so later calls reuse
                    // it until the next refresh.
                    replaceCanvas(canvas)
                }

                // A canvas missing its Canvas or either paint cannot be drawn on, so null is
                // returned and the caller's ImageView gets no bitmap.
                if (canvas!!.getCanvas() == null || canvas!!.getTitlePaint() == null
                    || canvas!!.getStrokePaint() == null) { return null }

                // Clears the whole bitmap to transparent, so a reused canvas shows only the new
                // text.
                canvas!!.getCanvas()!!.drawColor(0, PorterDuff.Mode.CLEAR)
                // Default top offset is a tenth of the canvas height; only layout 100 replaces it.
                var offsetY = (canvas!!.getHeight() / 10).toFloat()
                val offsetX: Float
                // Alignment and the horizontal origin depend on the layout and renderMode: LEFT
                // alignment starts 1% in from the left edge, and CENTER places the origin at half
                // the width. The choice is made on every call because a reused canvas keeps the
                // alignment of its previous draw.
                if (widgetLayout != 1) {
                    if (widgetLayout != 100) {
                        if (widgetLayout != 583 && widgetLayout != 102) {
                            if (widgetLayout != 103) {
                                // This branch also handles layout 584; the list draws with
                                // renderMode 0, so its text is centred. With renderMode 3, text
                                // longer than 5 characters is left-aligned and shorter text is
                                // centred.
                                if (safeText!!.length > 5 && renderMode == 3) {
                                    canvas!!.getTitlePaint()!!.textAlign = Paint.Align.LEFT
                                    canvas!!.getStrokePaint()!!.textAlign = Paint.Align.LEFT
                                    offsetX = (canvas!!.getWidth() * 0.01).toInt().toFloat()
                                } else {
                                    canvas!!.getTitlePaint()!!.textAlign = Paint.Align.CENTER
                                    canvas!!.getStrokePaint()!!.textAlign = Paint.Align.CENTER
                                    offsetX = (canvas!!.getWidth() * 0.5).toInt().toFloat()
                                }
                            } else if (renderMode != 2) {
                                // Layout 103 left-aligns every renderMode except 2, which is
                                // centred.
                                canvas!!.getTitlePaint()!!.textAlign = Paint.Align.LEFT
                                canvas!!.getStrokePaint()!!.textAlign = Paint.Align.LEFT
                                offsetX = (canvas!!.getWidth() * 0.01).toInt().toFloat()
                            } else {
                                canvas!!.getTitlePaint()!!.textAlign = Paint.Align.CENTER
                                canvas!!.getStrokePaint()!!.textAlign = Paint.Align.CENTER
                                offsetX = (canvas!!.getWidth() * 0.5).toInt().toFloat()
                            }
                        } else {
                            // Layouts 583 and 102 are always centred.
                            canvas!!.getTitlePaint()!!.textAlign = Paint.Align.CENTER
                            canvas!!.getStrokePaint()!!.textAlign = Paint.Align.CENTER
                            offsetX = (canvas!!.getWidth() * 0.5).toInt().toFloat()
                        }
                    } else if (renderMode != 2) {
                        // The last digit of the cache key selects the configured text position
                        when (cacheKey % 10) {
                            // Offsets are in 200ths of the canvas size: with width 972 and
                            // line0OffsetX 50 the origin is at x = 243, and 100 puts it at half
                            // the width. These three cases leave the paints' alignment as it
                            // already was: CENTER on a freshly built canvas, otherwise whatever
                            // the last draw with this key set.
                            0 -> {
                                offsetX = (canvas!!.getWidth() * AppSettings.widgetSettings.line0OffsetX / 200.0f).toInt().toFloat()
                                offsetY = (canvas!!.getHeight() * AppSettings.widgetSettings.line0OffsetY / 200.0f).toInt().toFloat()
                            }
                            1 -> {
                                offsetX = (canvas!!.getWidth() * AppSettings.widgetSettings.line1OffsetX / 200.0f).toInt().toFloat()
                                offsetY = (canvas!!.getHeight() * AppSettings.widgetSettings.line1OffsetY / 200.0f).toInt().toFloat()
                            }
                            2 -> {
                                offsetX = (canvas!!.getWidth() * AppSettings.widgetSettings.line2OffsetX / 200.0f).toInt().toFloat()
                                offsetY = (canvas!!.getHeight() * AppSettings.widgetSettings.line2OffsetY / 200.0f).toInt().toFloat()
                            }
                            else -> offsetX = (canvas!!.getWidth() * 0.01).toInt().toFloat()
                        }
                    } else {
                        // Layout 100 with renderMode 2 is centred and keeps the default top
                        // offset.
                        canvas!!.getTitlePaint()!!.textAlign = Paint.Align.CENTER
                        canvas!!.getStrokePaint()!!.textAlign = Paint.Align.CENTER
                        offsetX = (canvas!!.getWidth() * 0.5).toInt().toFloat()
                    }
                } else {
                    // Layout 1 left-aligns renderModes 3 and 0 and centres every other mode.
                    if (renderMode == 3 || renderMode == 0) {
                        canvas!!.getTitlePaint()!!.textAlign = Paint.Align.LEFT
                        canvas!!.getStrokePaint()!!.textAlign = Paint.Align.LEFT
                        offsetX = (canvas!!.getWidth() * 0.01).toInt().toFloat()
                    } else {
                        canvas!!.getTitlePaint()!!.textAlign = Paint.Align.CENTER
                        canvas!!.getStrokePaint()!!.textAlign = Paint.Align.CENTER
                        offsetX = (canvas!!.getWidth() * 0.5).toInt().toFloat()
                    }
                }

                // The outline layout is built only when it will be drawn, and then with the full
                // canvas width so it wraps exactly like the fill.
                var strokeLayout: StaticLayout? = null
                // Both a positive stroke width and a positive outline alpha are required; either
                // at 0 means fill only.
                if (AppSettings.widgetSettings.strokeWidth > 0 && AppSettings.widgetSettings.colors[56] > 0) {
                    val sPaint = canvas!!.getStrokePaint()
                    val sCanvas = canvas!!.getCanvas()
                    strokeLayout = StaticLayout(safeText, sPaint, sCanvas!!.width,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
                }

                // StaticLayout wraps the text at the canvas width and honours the newlines callers
                // put in the text, such as the day number above a label.
                val tPaint = canvas!!.getTitlePaint()
                val tWidth = canvas!!.getWidth()
                val fillLayout = StaticLayout(safeText, tPaint, tWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

                // save and restore bracket the translation so this cached canvas returns to the
                // origin for its next draw; the outline is drawn after the fill so it lies on top
                // of the letter edges.
                canvas!!.getCanvas()!!.save()
                canvas!!.getCanvas()!!.translate(offsetX, offsetY)
                fillLayout.draw(canvas!!.getCanvas())

                if (strokeLayout != null) {
                    strokeLayout.draw(canvas!!.getCanvas())
                }

                canvas!!.getCanvas()!!.restore()
            } catch (e: Exception) {
                // Any failure while drawing makes the next onUpdate rebuild every canvas instead
                // of reusing them.
                e.printStackTrace()
                needsRefresh = true
            }
            // The bitmap belongs to the cache entry; callers hand it to RemoteViews, and it is
            // replaced only when the canvas is rebuilt.
            return canvas?.getBitmap()
        }
    }

    /**
     * Prepares the list-row texts for one alarm: alarm.sText is URL-decoded as UTF-8 into
     * alarmSummary, then updateDateText fills the status, detail and time labels. When decoding
     * fails the summary stays empty and the date texts are still built.
     */
    @SuppressLint("WrongConstant")
    private fun updateSummary(context: Context, alarm: Alarm) {
        alarmSummary = ""
        try {
            val rawText = URLDecoder.decode(alarm.sText, "UTF-8")
            // Every run of whitespace, including newlines, becomes one no-break space: "a \n  b"
            // turns into "a", a no-break space and "b". StaticLayout does not wrap at no-break
            // spaces.
            alarmSummary = rawText.replace(Regex("\\s+"), "\u00A0")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // includeDetail is true so detailText, monthLabel and dayLabel are refreshed for this
        // alarm as well.
        updateDateText(context, alarm, true)
    }

    /**
     * Fills the seven cells of one grid row and returns false once the month's last day has been
     * drawn or passed, which ends updateWidget's row loop. In row 0, columns before startDay are
     * blanked; in later rows, days beyond daysInMonth are blanked. A drawn cell shows, by
     * priority, an alarm label, today's holiday label, or the day number with an optional lunar
     * label, and a tap on it sends okcalendar; month and todayMonth are taken as one-based here.
     */
    private fun fillWeekRow(context: Context, views: RemoteViews, widgetId: Int, rowIndex: Int, year: Int, month: Int, startDay: Int, daysInMonth: Int, todayMonth: Int, todayDay: Int, widgetIds: IntArray): Boolean {
        var moreDays = true

        for (dayIndex in 0..6) {
            val dayOfRow = dayIndex + 1
            val cal = Calendar.getInstance()
            // Day number for this cell. With startDay 3, row 0 column 0 gives 1 + 0 - 3 = -2,
            // which is blanked; column 3 gives day 1; row 1 column 0 gives 1 + 7 - 3 = 5.
            val drawingDay = dayOfRow + (rowIndex * 7) - startDay
            // month is one-based here, hence month - 1. For a blanked cell in row 0 drawingDay is
            // 0 or negative, and the lenient Calendar lands in the previous month; that date is
            // used only for a lunar label that is never shown.
            cal.set(year, month - 1, drawingDay, 0, 0, 0)

            // With lunar display on (API 24 and later), the lunar label is computed and drawn
            // under the day number.
            var labelText = ""
            if (Build.VERSION.SDK_INT >= 24 && AppSettings.widgetSettings.lunarDisplayMode != 0) {
                // android.icu ChineseCalendar exists from API 24 on, which is why the version
                // check guards it.
                val chineseCal = ChineseCalendar()
                chineseCal.timeInMillis = cal.timeInMillis
                // Same extended-year offset as in updateDateText, so lunar years here match those
                // kept on alarms.
                var lunarYear = chineseCal[ChineseCalendar.EXTENDED_YEAR] - 2637
                var lunarMonth = chineseCal[ChineseCalendar.MONTH] + 1
                var lunarDay = chineseCal[ChineseCalendar.DAY_OF_MONTH]
                // When the converter returns a result and the device language's ISO 639-2 code is
                // "kor", its year, month and day replace the ChineseCalendar values; solar holds
                // year, month and day in that order.
                val solar = KoreanLunarConverter.solarToLunar(
                    cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH]
                )

                val locale = context.resources.configuration.locale
                val language = locale.isO3Language
                if (solar != null && language == "kor") {
                    lunarYear = solar[0]
                    lunarMonth = solar[1]
                    lunarDay = solar[2]
                }
                // Any lunarDisplayMode other than 2 shows month.day, such as "8.15". Mode 2 shows
                // the lunar month's name followed by a fixed character, and only on the first day
                // of a lunar month; other days get no label.
                if (AppSettings.widgetSettings.lunarDisplayMode != 2) {
                    labelText = "$lunarMonth.$lunarDay"
                } else {
                    val lunar = LunarDate()
                    lunar.setDate(lunarYear, lunarMonth, lunarDay)
                    lunar.convert()
                    if (lunarDay == 1) {
                        labelText = "${lunar.getMonthName()}\u6708"
                    }
                }
            }
            // The label, when present, goes on a second line under the day number.
            val dayText = if (labelText.isEmpty()) "$drawingDay" else "$drawingDay\n$labelText"

            // The columns of Sunday and Saturday, which follow the locale's first weekday, take
            // their colours. Rows above 5 map to view id 0.
            val labelColor = when (dayIndex) { weekdayFirstIndex -> sundayColor; weekdayLastIndex -> saturdayColor; else -> textColor }
            // Cell view ids follow widgetcalendar plus row then column + 1: row 2, column 4 is
            // widgetcalendar25, and row 0 uses widgetcalendar1 to widgetcalendar7.
            val imageViewId: Int = when (dayIndex) {
                0 -> {
                    when (rowIndex) {
                        0 -> R.id.widgetcalendar1
                        1 -> R.id.widgetcalendar11
                        2 -> R.id.widgetcalendar21
                        3 -> R.id.widgetcalendar31
                        4 -> R.id.widgetcalendar41
                        5 -> R.id.widgetcalendar51
                        else -> 0
                    }
                }
                1 -> when (rowIndex) {
                    0 -> R.id.widgetcalendar2
                    1 -> R.id.widgetcalendar12
                    2 -> R.id.widgetcalendar22
                    3 -> R.id.widgetcalendar32
                    4 -> R.id.widgetcalendar42
                    5 -> R.id.widgetcalendar52
                    else -> 0
                }
                2 -> when (rowIndex) {
                    0 -> R.id.widgetcalendar3
                    1 -> R.id.widgetcalendar13
                    2 -> R.id.widgetcalendar23
                    3 -> R.id.widgetcalendar33
                    4 -> R.id.widgetcalendar43
                    5 -> R.id.widgetcalendar53
                    else -> 0
                }
                3 -> when (rowIndex) {
                    0 -> R.id.widgetcalendar4
                    1 -> R.id.widgetcalendar14
                    2 -> R.id.widgetcalendar24
                    3 -> R.id.widgetcalendar34
                    4 -> R.id.widgetcalendar44
                    5 -> R.id.widgetcalendar54
                    else -> 0
                }
                4 -> when (rowIndex) {
                    0 -> R.id.widgetcalendar5
                    1 -> R.id.widgetcalendar15
                    2 -> R.id.widgetcalendar25
                    3 -> R.id.widgetcalendar35
                    4 -> R.id.widgetcalendar45
                    5 -> R.id.widgetcalendar55
                    else -> 0
                }
                5 -> when (rowIndex) {
                    0 -> R.id.widgetcalendar6
                    1 -> R.id.widgetcalendar16
                    2 -> R.id.widgetcalendar26
                    3 -> R.id.widgetcalendar36
                    4 -> R.id.widgetcalendar46
                    5 -> R.id.widgetcalendar56
                    else -> 0
                }
                6 -> {
                    when (rowIndex) {
                        0 -> R.id.widgetcalendar7
                        1 -> R.id.widgetcalendar17
                        2 -> R.id.widgetcalendar27
                        3 -> R.id.widgetcalendar37
                        4 -> R.id.widgetcalendar47
                        5 -> R.id.widgetcalendar57
                        else -> 0
                    }
                }
                else -> 0
            }

            // Stays empty unless an alarm falls on this day.
            var countdownLabel = ""
            // Row 0 is the only row with leading blanks and cannot hold the month's last day, so
            // it never changes moreDays.
            if (rowIndex == 0) {
                // dayIndex >= startDay is the same as drawingDay >= 1.
                if (dayIndex >= startDay) {
                    // The first alarm in the list whose time, from getAlarmTimeMillis, falls on
                    // this displayed year, month and day supplies the label; later alarms on the
                    // same day are not shown.
                    for (alarm in AppSettings.cCAlarmDataList) {
                        val alarmCal = Calendar.getInstance()
                        alarmCal.timeInMillis = AppSettings.getAlarmTimeMillis(alarm)
                        if (alarmCal[Calendar.MONTH] + 1 == month && alarmCal[Calendar.YEAR] == displayYear && alarmCal[Calendar.DAY_OF_MONTH] == drawingDay) {
                            countdownLabel = buildAlarmLabel(context, alarm, false)
                            break
                        }
                    }
                    if (countdownLabel.isNotEmpty()) {
                        // Cache key widgetId*100 + column*10 + row: widget 7, column 3, row 2
                        // gives 732. Font size is half the configured size and the layout code is
                        // 583, so the width comes from the last three digits of the key.
                        views.setImageViewBitmap(imageViewId, renderText(context,
                            "$drawingDay\n$countdownLabel",
                            AppSettings.widgetSettings.fontSize / 2.0f, labelColor, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 0, 583))
                    } else {
                        // findHolidayLabel leaves its result in the shared holidayLabel field,
                        // which the next line reads.
                        findHolidayLabel(year, month, drawingDay)
                        // A holiday name is drawn in red with the glow of renderMode 33 only when
                        // this cell is today; on other days a holiday shows just the day text.
                        views.setImageViewBitmap(imageViewId, if (holidayLabel.isNotEmpty() && year == todayYear && month == todayMonth && drawingDay == todayDay) {
                            renderText(context, holidayLabel, AppSettings.widgetSettings.fontSize / 2.0f, Color.RED, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 33, 583)
                        } else {
                            renderText(context, dayText, AppSettings.widgetSettings.fontSize / 2.0f, labelColor, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 0, 583)
                        })
                    }
                    // Today's cell gets a solid background colour; every other drawn cell gets one
                    // of two state drawables chosen by whether colors[1] + colors[2] + colors[3]
                    // exceeds 364.
                    if (year == todayYear && month == todayMonth && drawingDay == todayDay) {
                        // Today's tint comes from colors[64..67] in alpha, red, green, blue order.
                        var todayTint = Color.argb(AppSettings.widgetSettings.colors[64], AppSettings.widgetSettings.colors[65], AppSettings.widgetSettings.colors[66], AppSettings.widgetSettings.colors[67])
                        val bgLum = Color.rgb(AppSettings.widgetSettings.colors[17], AppSettings.widgetSettings.colors[18], AppSettings.widgetSettings.colors[19])
                        // This compares the packed ARGB ints. When today's tint is numerically
                        // close to the background, it switches to dark grey on a light background
                        // (colors[17..19] summing above 364) or else to white.
                        if (Math.abs(todayTint - bgLum) < 50) {
                            todayTint = if (AppSettings.widgetSettings.colors[17] + AppSettings.widgetSettings.colors[18] + AppSettings.widgetSettings.colors[19] > (728 / 2f).toInt()) Color.rgb(59, 63, 66) else Color.WHITE
                        }
                        // A plain colour replaces the state drawable, so today's cell shows no
                        // pressed state.
                        views.setInt(imageViewId, "setBackgroundColor", todayTint)
                    } else {
                        val bgLum = AppSettings.widgetSettings.colors
                        if (bgLum[1] + bgLum[2] + bgLum[3] > (728 / 2f).toInt()) {
                            views.setInt(imageViewId, "setBackgroundResource", R.drawable.imgbtn_states_calendar)
                        } else {
                            views.setInt(imageViewId, "setBackgroundResource", R.drawable.imgbtn_states_calendar1)
                        }
                    }
                    // The view id doubles as the request code, so each cell gets its own
                    // PendingIntent even though all carry the okcalendar action.
                    views.setOnClickPendingIntent(imageViewId, buildCalendarIntent(context, imageViewId))
                    // Skips the blanking below, which is only for cells before day 1.
                    continue
                }
                // Cells before the first day lose their bitmap and get the transparent background.
                views.setImageViewBitmap(imageViewId, null)
                views.setInt(imageViewId, "setBackgroundResource", R.drawable.transparent)
            } else {
                // In rows after the first, every day up to daysInMonth is drawn like row 0's, and
                // later cells are blanked.
                if (drawingDay <= daysInMonth) {
                    for (alarm in AppSettings.cCAlarmDataList) {
                        val alarmCal = Calendar.getInstance()
                        alarmCal.timeInMillis = AppSettings.getAlarmTimeMillis(alarm)
                        if (alarmCal[Calendar.MONTH] + 1 == month && alarmCal[Calendar.YEAR] == displayYear && alarmCal[Calendar.DAY_OF_MONTH] == drawingDay) {
                            countdownLabel = buildAlarmLabel(context, alarm, false)
                            break
                        }
                    }
                    if (countdownLabel.isNotEmpty()) {
                        views.setImageViewBitmap(imageViewId, renderText(context,
                            "$drawingDay\n$countdownLabel",
                            AppSettings.widgetSettings.fontSize / 2.0f, labelColor, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 0, 583))
                    } else {
                        findHolidayLabel(year, month, drawingDay)
                        views.setImageViewBitmap(imageViewId, if (holidayLabel.isNotEmpty() && year == todayYear && month == todayMonth && drawingDay == todayDay) {
                            renderText(context, holidayLabel, AppSettings.widgetSettings.fontSize / 2.0f, Color.RED, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 33, 583)
                        } else {
                            renderText(context, dayText, AppSettings.widgetSettings.fontSize / 2.0f, labelColor, bgColor, widgetId * 100 + dayIndex * 10 + rowIndex, 0, 583)
                        })
                    }
                    if (year == todayYear && month == todayMonth && drawingDay == todayDay) {
                        var todayTint = Color.argb(AppSettings.widgetSettings.colors[64], AppSettings.widgetSettings.colors[65], AppSettings.widgetSettings.colors[66], AppSettings.widgetSettings.colors[67])
                        val bgLum = Color.rgb(AppSettings.widgetSettings.colors[17], AppSettings.widgetSettings.colors[18], AppSettings.widgetSettings.colors[19])
                        if (Math.abs(todayTint - bgLum) < 50) {
                            todayTint = if (AppSettings.widgetSettings.colors[17] + AppSettings.widgetSettings.colors[18] + AppSettings.widgetSettings.colors[19] > (728 / 2f).toInt()) Color.rgb(59, 63, 66) else Color.WHITE
                        }
                        views.setInt(imageViewId, "setBackgroundColor", todayTint)
                    } else {
                        val bgLum = AppSettings.widgetSettings.colors
                        views.setInt(imageViewId, "setBackgroundResource", if (bgLum[1] + bgLum[2] + bgLum[3] > (728 / 2f).toInt()) R.drawable.imgbtn_states_calendar else R.drawable.imgbtn_states_calendar1)
                    }
                    views.setOnClickPendingIntent(imageViewId, buildCalendarIntent(context, imageViewId))
                    // Only the cell holding the month's last day falls through to mark this row as
                    // the final one; earlier days continue with the next column.
                    if (drawingDay != daysInMonth) continue
                } else {
                    // Days past the end of the month are emptied; the loop still runs to column 6
                    // so every remaining cell of the row is cleared.
                    views.setImageViewBitmap(imageViewId, null)
                    views.setInt(imageViewId, "setBackgroundResource", R.drawable.transparent)
                }
                // Runs for the last day's cell and each blank cell after it, so the row reports
                // that the month ended.
                moreDays = false
            }
        }
        // false tells updateWidget to stop after this row.
        return moreDays
    }

    /**
     * Draws up to three alarm rows of the list view, skipping the first listPageOffset alarms of
     * the current sort. Each alarm up to the last drawn row, skipped ones included, goes through
     * updateSummary, and its next trigger time and flag are stored on it before the list and state
     * are saved. Each drawn row is four bitmaps rendered by renderText with layout code 584; an
     * exception anywhere is printed and the remaining rows stay as they are.
     */
    private fun fillAlarmList(context: Context, views: RemoteViews, widgetId: Int) {
        try {
            // All nine row bitmaps are cleared first, so rows stay empty when fewer than three
            // alarms remain after the offset.
            views.setImageViewBitmap(R.id.widgetcalendarlist1, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist2, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist3, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist11, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist12, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist13, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist21, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist22, null)
            views.setImageViewBitmap(R.id.widgetcalendarlist23, null)
            // sortMode 1 takes the text-sorted list; any other value takes cCAlarmDataList in the
            // order sortAlarmList leaves.
            AppSettings.sortAlarmList()
            var alarms = AppSettings.cCAlarmDataList
            if (AppSettings.sortMode == 1) {
                alarms = AppSettings.cCAlarmDataListSortText
            }
            var index = 0
            var row = 0
            for (alarm in alarms) {
                // The shared trigger fields are zeroed before updateSummary, so whatever that pass
                // stores there, or 0, is what gets copied onto this alarm.
                AppSettings.nextTriggerTime = 0L
                AppSettings.nextTriggerFlag = 0
                updateSummary(context, alarm)
                alarm.nextTriggerTime = AppSettings.nextTriggerTime
                alarm.nextTriggerFlag = AppSettings.nextTriggerFlag
                // index counts alarms from 1, so with listPageOffset 2 the first two are skipped
                // and the third is drawn in row 0.
                index += 1
                if (index <= listPageOffset) continue

                val labelLineId: Int
                val detailLineId: Int
                val statusLineId: Int
                val summaryLineId: Int
                // Each row has four image views: header, detail, status and summary; the ids
                // differ by row.
                when (row) {
                    0 -> {
                        labelLineId = R.id.widgetcalendarlist1
                        detailLineId = R.id.widgetcalendarlist1_
                        statusLineId = R.id.widgetcalendarlist2
                        summaryLineId = R.id.widgetcalendarlist3
                    }
                    1 -> {
                        labelLineId = R.id.widgetcalendarlist11
                        detailLineId = R.id.widgetcalendarlist11_
                        statusLineId = R.id.widgetcalendarlist12
                        summaryLineId = R.id.widgetcalendarlist13
                    }
                    2 -> {
                        labelLineId = R.id.widgetcalendarlist21
                        detailLineId = R.id.widgetcalendarlist21_
                        statusLineId = R.id.widgetcalendarlist22
                        summaryLineId = R.id.widgetcalendarlist23
                    }
                    else -> {
                        labelLineId = 0
                        detailLineId = 0
                        statusLineId = 0
                        summaryLineId = 0
                    }
                }
                // With an empty monthLabel the header is dayLabel alone; otherwise both are joined
                // by a space.
                val headerText = if (monthLabel.isNotEmpty()) "$monthLabel $dayLabel" else dayLabel
                // Widget 7, row 1 gives 71000, so this row's bitmaps use keys 71586 to 71589.
                val keyBase = widgetId * 10000 + row * 1000
                views.setImageViewBitmap(labelLineId, renderText(
                    context, "\n$headerText", AppSettings.widgetSettings.fontSize / 2.0f,
                    textColor, bgColor, keyBase + 586, 0, 584))
                // The detail line is drawn at a third of the configured size, the other lines at
                // half.
                views.setImageViewBitmap(detailLineId, renderText(
                    context, "$detailText\n", AppSettings.widgetSettings.fontSize / 3.0f,
                    textColor, bgColor, keyBase + 587, 0, 584))

                // The status line uses its own colour, colors[12..15] in alpha, red, green, blue
                // order.
                val statusColor = Color.argb(AppSettings.widgetSettings.colors[12],
                    AppSettings.widgetSettings.colors[13], AppSettings.widgetSettings.colors[14],
                    AppSettings.widgetSettings.colors[15])
                views.setImageViewBitmap(statusLineId, renderText(
                    context, dateStatusText, AppSettings.widgetSettings.fontSize / 2.0f,
                    statusColor, bgColor, keyBase + 588, 0, 584))
                // The leading newline pushes the summary down one line inside its bitmap.
                views.setImageViewBitmap(summaryLineId, renderText(
                    context, "\n$alarmSummary", AppSettings.widgetSettings.fontSize / 2.0f,
                    textColor, bgColor, keyBase + 589, 0, 584))
                // Every drawn row gives the three row backgrounds the same drawable and an oklist
                // click, with the view id as request code.
                views.setInt(R.id.widgetcalendarlist1__, "setBackgroundResource", R.drawable.imgbtn_states_calendartop)
                views.setInt(R.id.widgetcalendarlist11__, "setBackgroundResource", R.drawable.imgbtn_states_calendartop)
                views.setInt(R.id.widgetcalendarlist21__, "setBackgroundResource", R.drawable.imgbtn_states_calendartop)
                views.setOnClickPendingIntent(R.id.widgetcalendarlist1__, buildListIntent(context, R.id.widgetcalendarlist1__))
                views.setOnClickPendingIntent(R.id.widgetcalendarlist11__, buildListIntent(context, R.id.widgetcalendarlist11__))
                views.setOnClickPendingIntent(R.id.widgetcalendarlist21__, buildListIntent(context, R.id.widgetcalendarlist21__))
                row += 1
                // At most three rows are drawn; alarms after the third drawn row are neither drawn
                // nor updated.
                if (row > 2) break
            }
            // Saving here persists the trigger times just copied onto the alarms.
            AppSettings.saveAlarmList(context)
            AppSettings.saveAlarmState(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the short text shown in a grid cell for an alarm: up to four characters of its
     * decoded title, or its time when the title is empty, followed by the time when a title is
     * used and the alarm is under 10 days away. The alarm's month, day and time are moved into
     * displayYear before measuring the distance. compactMode returns an empty string, as does an
     * alarm today or earlier when cCAlarmDataList is empty.
     */
    private fun buildAlarmLabel(context: Context, alarm: Alarm, compactMode: Boolean): String {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        // The alarm's time comes from AppSettings, so alarms that repeat or use another calendar
        // are placed as AppSettings computes them.
        val alarmTime = AppSettings.getAlarmTimeMillis(alarm)
        val alarmCal = Calendar.getInstance()
        alarmCal.timeInMillis = alarmTime
        // Month, day and time are kept while the year becomes displayYear; dDay below is measured
        // from that moment.
        alarmCal.set(Calendar.YEAR, displayYear)
        val alarmTimestamp = alarmCal.timeInMillis
        val displayHour = alarmCal.get(Calendar.HOUR_OF_DAY)
        val displayMinute = alarmCal.get(Calendar.MINUTE)
        val imageFile = File(
            context.filesDir.toString(),
            "dallelia1_" + alarm.id + ".jpg"
        )
        val exists = imageFile.exists()
        var timeInTitle = false
        val customBitmap: Bitmap?
        val bitmapAvailable: Boolean
        if (exists) {
            customBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)!!
            val imgWidth = customBitmap.width
            val imgHeight = customBitmap.height
            if (imgWidth > imgHeight) {
                BitmapDrawable(context.resources, Bitmap.createBitmap(customBitmap, imgWidth / 2 - imgHeight / 2, 0, imgHeight, imgHeight))
            } else {
                BitmapDrawable(context.resources, Bitmap.createBitmap(customBitmap, 0, imgHeight / 2 - imgWidth / 2, imgWidth, imgWidth))
            }
            bitmapAvailable = true
        } else {
            customBitmap = null
            bitmapAvailable = false
        }

        if (bitmapAvailable && customBitmap != null) {
            val h = customBitmap.height
            val w = customBitmap.width
            var row = 0
            while (row < h) {
                var col = 0
                while (col < w) {
                    val pixelColor = customBitmap.getPixel(col, row)
                    Color.red(pixelColor)
                    Color.green(pixelColor)
                    Color.blue(pixelColor)
                    col += w / 5
                }
                row += h / 5
            }
        }

        // Today at 00:00:00; milliseconds are left as they were, which truncation in the division
        // absorbs.
        calendar.set(currentYear, currentMonth, currentDay, 0, 0, 0)
        // Whole days from today's midnight to the alarm moment, truncated toward zero: an alarm at
        // 15:00 two days ahead gives 2, and one at 08:00 today or any time earlier today gives 0.
        val dDay = (alarmTimestamp - calendar.timeInMillis) / 86400000

        if (compactMode) return ""

        var alarmTitle: String?
        try {
            // A title that fails to decode counts as empty, so the time is used in its place.
            alarmTitle = URLDecoder.decode(alarm.sText, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            alarmTitle = ""
        }
        if (alarmTitle != null) {
            // Line breaks are removed first so the cut keeps four visible characters: "Meeting"
            // becomes "Meet".
            alarmTitle = alarmTitle.replace("\n", "").replace("\r", "")
            if (alarmTitle.length > 4) {
                alarmTitle = alarmTitle.substring(0, 4)
            }
        }
        val prefix: String
        // timeInTitle records that the time is already the prefix, so it is not appended a second
        // time.
        if (alarmTitle != null && alarmTitle.isNotEmpty()) {
            prefix = "" + alarmTitle
        } else {
            prefix = "" + AppSettings.formatTime(displayHour, displayMinute)
            timeInTitle = true
        }
        var label = "$prefix "
        // For dDay 3 with title "Meet" the label is "Meet", the time and a space; for dDay 12 it
        // is just "Meet" and a space. An untitled alarm gives only its time and a space for any
        // positive dDay.
        if (dDay > 0L) {
            if (!timeInTitle && dDay < 10) {
                label = label + AppSettings.formatTime(displayHour, displayMinute) + " "
            }
        } else {
            // For today or past alarms the time is appended without a trailing space, unless it
            // already serves as the prefix.
            if (AppSettings.cCAlarmDataList.size < 1) {
                return ""
            }
            if (!timeInTitle) {
                label += AppSettings.formatTime(displayHour, displayMinute)
            }
        }
        return "" + label
    }

    /**
     * Sets holidayLabel to the day, a newline and the decoded name of the first holiday whose
     * date, in the device time zone, matches year, one-based month and day; it is set to empty
     * when none matches. A day below 1 returns at once and leaves the previous label in place.
     */
    private fun findHolidayLabel(year: Int, month: Int, day: Int) {
        if (day < 1) return
        holidayLabel = ""
        for (holiday in holidays) {
            val cal = Calendar.getInstance()
            // Holidays without a parsed date are skipped.
            val date = holiday.m_date ?: continue
            // DateTime.value is milliseconds since the epoch, so the holiday is compared in the
            // device's local calendar.
            cal.timeInMillis = date.value
            if (cal[Calendar.YEAR] == year && cal[Calendar.MONTH] + 1 == month && cal[Calendar.DAY_OF_MONTH] == day) {
                // A name that fails to decode is shown as an empty second line under the day.
                holidayLabel = "$day\n${try { URLDecoder.decode(holiday.m_sName, "UTF-8") } catch (e: UnsupportedEncodingException) { e.printStackTrace(); "" }}"
                break
            }
        }
    }

    /**
     * Builds dateStatusText for an alarm. One-time alarms get a relative phrase (already over,
     * tomorrow, D-n or today, with the remaining time when under a day away); repeating alarms get
     * their repeat descriptions and time. A symbol prefix chosen by alertMode, plus one more for
     * lunar alarms, goes in front, and with includeDetail it also sets detailText, monthLabel and
     * dayLabel for the list row.
     */
    @SuppressLint("NewApi")
    private fun updateDateText(context: Context, alarm: Alarm, includeDetail: Boolean) {
        var hour = alarm.hour
        var minute = alarm.minute
        // Interval and timer alarms use the next hour and minute that calcNextTime leaves in
        // AppSettings instead of their stored time.
        if (alarm.isInterval || alarm.isTimer) {
            AppSettings.calcNextTime(alarm)
            hour = AppSettings.nextHour
            minute = AppSettings.nextMinute
        }
        // now is read once so every gap below measures from the same moment.
        val now = System.currentTimeMillis()
        // remainingMs comes from getAlarmTimeMillis and is what the "(remaining)" parts show;
        // timeLeft below is computed from the alarm's own date fields.
        val remainingMs = AppSettings.getAlarmTimeMillis(alarm) - now
        var repeatText = ""
        dateStatusText = ""

        val statusText: String
        if (!alarm.repeatInfo.isWeekly && !alarm.repeatInfo.isMonthly && !alarm.repeatInfo.isYearly) {
            val alarmTimestamp: Long
            val currentYear: Int
            val currentMonth: Int
            val currentDay: Int
            // Lunar alarms compare against today's lunar date, so both sides of the gaps use the
            // same calendar.
            if (alarm.isLunar) {
                val lunarCalendar = ChineseCalendar()
                // The lunar year is the extended year less 2637, as the alarm keeps it; YEAR
                // would give the year of the 60-year cycle.
                currentYear = lunarCalendar.get(ChineseCalendar.EXTENDED_YEAR) - 2637
                // currentMonth is zero-based for both calendars, which is why monthGap adds 1.
                currentMonth = lunarCalendar.get(ChineseCalendar.MONTH)
                currentDay = lunarCalendar.get(ChineseCalendar.DAY_OF_MONTH)
                // set() puts alarm.year into the cycle-year field, so EXTENDED_YEAR is set
                // afterwards to place the date in the right absolute year.
                lunarCalendar.set(alarm.year, alarm.month - 1, alarm.day, hour, minute, alarm.second)
                lunarCalendar.set(ChineseCalendar.EXTENDED_YEAR, alarm.year + 2637)
                alarmTimestamp = lunarCalendar.timeInMillis
            } else {
                val cal = Calendar.getInstance()
                currentYear = cal.get(Calendar.YEAR)
                currentMonth = cal.get(Calendar.MONTH)
                currentDay = cal.get(Calendar.DAY_OF_MONTH)
                cal.set(alarm.year, alarm.month - 1, alarm.day, hour, minute, alarm.second)
                alarmTimestamp = cal.timeInMillis
            }
            // The gaps compare date fields, not times. An alarm tomorrow gives dayGap 1; one on
            // the 1st when today is the 31st gives monthGap 1 and dayGap -30, so it takes the D-n
            // branch and shows D-1.
            val yearGap = alarm.year - currentYear
            val monthGap = alarm.month - (currentMonth + 1)
            val dayGap = alarm.day - currentDay
            val timeLeft = alarmTimestamp - now
            // A past one-time alarm shows the "Thedatedoesnotexist" text when dateType is 2,
            // otherwise "alreadyover" and, on a second line, how long ago it was.
            if (timeLeft < 0L) {
                if (alarm.dateType == 2) {
                    statusText = getLocalizedString(context, "Thedatedoesnotexist")
                } else {
                    val overdue = -timeLeft
                    statusText = getLocalizedString(context, "alreadyover") + "\n" + AppSettings.formatRemainingTime(context, overdue, true)
                }
            } else if (yearGap == 0 && monthGap == 0 && dayGap == 1) {
                // An alarm tomorrow that is a full day or more away shows just the word; one
                // closer than a day adds the remaining time in brackets.
                if (timeLeft >= 86400000) {
                    statusText = getLocalizedString(context, "Tomorrow")
                } else {
                    statusText = getLocalizedString(context, "Tomorrow") + "(" + AppSettings.formatRemainingTime(context, remainingMs, false) + ")"
                }
            } else if (yearGap != 0 || monthGap != 0 || dayGap != 0) {
                val targetTime: Long
                val todayTime: Long
                if (alarm.isLunar) {
                    val lunarCalendar = ChineseCalendar()
                    lunarCalendar.set(alarm.year, alarm.month - 1, alarm.day, 0, 0, 0)
                    lunarCalendar.set(ChineseCalendar.EXTENDED_YEAR, alarm.year + 2637)
                    targetTime = lunarCalendar.timeInMillis
                    lunarCalendar.set(currentYear, currentMonth, currentDay, 0, 0, 0)
                    lunarCalendar.set(ChineseCalendar.EXTENDED_YEAR, currentYear + 2637)
                    todayTime = lunarCalendar.timeInMillis
                } else {
                    val targetDate = Calendar.getInstance()
                    targetDate.set(alarm.year, alarm.month - 1, alarm.day, 0, 0, 0)
                    targetTime = targetDate.timeInMillis
                    targetDate.set(currentYear, currentMonth, currentDay, 0, 0, 0)
                    todayTime = targetDate.timeInMillis
                }
                // Whole days between the two midnights: an alarm three days ahead shows D-3
                // whatever its time of day.
                statusText = "D-" + (targetTime - todayTime) / 86400000
            } else if (timeLeft >= 86400000) {
                // Same day: a day or more away shows only "Today", otherwise "Today" with the
                // remaining time.
                statusText = getLocalizedString(context, "Today")
            } else {
                statusText = getLocalizedString(context, "Today") + "(" + AppSettings.formatRemainingTime(context, remainingMs, false) + ")"
            }
        } else {
            // Repeating alarms start from formatAlarmTime; interval types 1 to 3 and each weekly,
            // monthly or yearly flag add their description on its own line.
            val timeStr = AppSettings.formatAlarmTime(context, alarm, true)
            val interval = alarm.repeatInfo.intervalType
            var hasRecurrence: Boolean
            // Only intervalType 1 to 3 gets an interval description; any other value contributes
            // nothing.
            if (1 > interval || 3 < interval) {
                hasRecurrence = false
            } else {
                repeatText = "" + AppSettings.describeInterval(context, alarm.repeatInfo)
                hasRecurrence = true
            }
            // A newline separates a description from any earlier one, so three kinds give three
            // lines before the time.
            if (alarm.repeatInfo.isWeekly) {
                if (hasRecurrence) repeatText += "\n"
                repeatText += AppSettings.describeWeekly(context, alarm.repeatInfo)
                hasRecurrence = true
            }
            if (alarm.repeatInfo.isMonthly) {
                if (hasRecurrence) repeatText += "\n"
                repeatText += AppSettings.describeMonthly(context, alarm.repeatInfo)
                hasRecurrence = true
            }
            if (alarm.repeatInfo.isYearly) {
                if (hasRecurrence) repeatText += "\n"
                repeatText += AppSettings.describeYearly(context, alarm.repeatInfo)
                hasRecurrence = true
            }
            if (hasRecurrence) {
                statusText = "$repeatText\n$timeStr"
            } else {
                // With no description at all, the current time of day decides: now 14:00:00 is
                // 50400 seconds and an alarm at 09:30:00 is 34200, so it shows Tomorrow with the
                // remaining time.
                val currentHour: Int
                val currentMinute: Int
                val currentSecond: Int
                if (alarm.isLunar) {
                    val lunarCal = ChineseCalendar()
                    currentHour = lunarCal.get(ChineseCalendar.HOUR_OF_DAY)
                    currentMinute = lunarCal.get(ChineseCalendar.MINUTE)
                    currentSecond = lunarCal.get(ChineseCalendar.SECOND)
                } else {
                    val regularCal = Calendar.getInstance()
                    currentHour = regularCal.get(Calendar.HOUR_OF_DAY)
                    currentMinute = regularCal.get(Calendar.MINUTE)
                    currentSecond = regularCal.get(Calendar.SECOND)
                }
                // Equal times count as passed, so an alarm at this very second is shown as
                // tomorrow.
                if (currentHour * 60 * 60 + currentMinute * 60 + currentSecond >= hour * 60 * 60 + minute * 60 + alarm.second) {
                    statusText = getLocalizedString(context, "Tomorrow") + "(" + AppSettings.formatRemainingTime(context, remainingMs, false) + ")"
                } else {
                    statusText = getLocalizedString(context, "Today") + "(" + AppSettings.formatRemainingTime(context, remainingMs, false) + ")"
                }
            }
        }
        // The prefix is added to the status text after it is chosen, so every branch above gets
        // it.
        dateStatusText = statusText
        // alertMode 0 to 5 each add a symbol prefix, with soundType 1 choosing a different one for
        // modes 0 and 1; lunar alarms get one more symbol in front, and other modes add nothing.
        if (alarm.isLunar) {
            when (alarm.alertMode) {
                0, 1 -> {
                    if (alarm.soundType == 1) {
                        dateStatusText = "\uD83C\uDF19\uD834\uDD60 $dateStatusText"
                    } else {
                        dateStatusText = "\uD83C\uDF19\uD83D\uDD14 $dateStatusText"
                    }
                }
                2 -> dateStatusText = "\uD83C\uDF19\uD83D\uDCF3 $dateStatusText"
                3 -> dateStatusText = "\uD83C\uDF19\uD83D\uDD07 $dateStatusText"
                4 -> dateStatusText = "\uD83C\uDF19\uD83D\uDD52 $dateStatusText"
                5 -> dateStatusText = "\uD83C\uDF19\uD83D\uDCAC $dateStatusText"
            }
        } else when (alarm.alertMode) {
            0, 1 -> {
                if (alarm.soundType == 1) {
                    dateStatusText = "\uD834\uDD60 $dateStatusText"
                } else {
                    dateStatusText = "\uD83D\uDD14 $dateStatusText"
                }
            }
            2 -> dateStatusText = "\uD83D\uDCF3 $dateStatusText"
            3 -> dateStatusText = "\uD83D\uDD07 $dateStatusText"
            4 -> dateStatusText = "\uD83D\uDD52 $dateStatusText"
            5 -> dateStatusText = "\uD83D\uDCAC $dateStatusText"
        }
        // Callers that need only the status line stop here and leave the detail and time labels
        // unchanged.
        if (!includeDetail) return
        // Detail text comes from AppSettings for this alarm.
        detailText = AppSettings.getAlarmDetail(alarm)
        val monthText = AppSettings.formatTimePrefix(hour, minute)
        // A time prefix longer than three characters is replaced by the short form, so the header
        // line stays narrow.
        monthLabel = if (monthText.length > 3) AppSettings.formatTimePrefixShort(hour, minute) else monthText
        dayLabel = AppSettings.formatTime(hour, minute)
    }

    /**
     * Sets weekdayOrder, the weekday index shown in each of the seven columns, plus the columns of
     * Sunday and Saturday, from the locale's first weekday. It runs once per process while
     * weekdayOrder is empty, so a locale change later is not picked up. A Monday start (2) gives
     * [0,1,2,3,4,5,6] with Sunday in column 6; a Saturday start (7) gives [5,6,0,1,2,3,4].
     */
    private fun computeWeekOrder() {
        if (weekdayOrder.size > 0) return
        val cal = Calendar.getInstance()
        // Calendar.getInstance uses the default locale, whose first weekday decides the column
        // layout.
        firstDayOfWeek = cal.firstDayOfWeek
        var startIdx = 3
        when (firstDayOfWeek) {
            1 -> { weekdayFirstIndex = 0; weekdayLastIndex = 6; startIdx = 6 }
            2 -> { weekdayFirstIndex = 6; weekdayLastIndex = 5; startIdx = 0 }
            3 -> { weekdayFirstIndex = 5; weekdayLastIndex = 4; startIdx = 1 }
            4 -> { weekdayFirstIndex = 4; weekdayLastIndex = 3; startIdx = 2 }
            5 -> { weekdayFirstIndex = 3; weekdayLastIndex = 2; startIdx = 3 }
            6 -> { weekdayFirstIndex = 2; weekdayLastIndex = 1; startIdx = 4 }
            7 -> { weekdayFirstIndex = 1; weekdayLastIndex = 0; startIdx = 5 }
            else -> startIdx = 0
        }
        weekdayOrder.clear()
        for (i in 0..6) {
            weekdayOrder.add(startIdx)
            // Wraps from 6 back to 0, so the seven entries are a rotation of 0 to 6.
            if (++startIdx > 6) startIdx = 0
        }
    }

    /**
     * Broadcast to this provider with action okcalendar; the view id passed as widgetId is the
     * request code, which keeps each caller's PendingIntent separate.
     */
    private fun buildCalendarIntent(context: Context, widgetId: Int): PendingIntent {
        val intent = Intent(context, CalendarWidgetProvider::class.java)
        intent.action = "okcalendar"
        return PendingIntent.getBroadcast(context, widgetId, intent, ClockWidgetProvider.GetPendingIntentFlag())
    }

    /**
     * Same as buildCalendarIntent with action oklist, which opens the activity on its list screen.
     */
    private fun buildListIntent(context: Context, widgetId: Int): PendingIntent {
        val intent = Intent(context, CalendarWidgetProvider::class.java)
        intent.action = "oklist"
        return PendingIntent.getBroadcast(context, widgetId, intent, ClockWidgetProvider.GetPendingIntentFlag())
    }

    /**
     * Action oktop followed by the mode digit, such as oktop2; onReceive reads the digits after
     * the first five characters.
     */
    private fun buildTopIntent(context: Context, widgetId: Int, mode: Int): PendingIntent {
        val intent = Intent(context, CalendarWidgetProvider::class.java)
        intent.action = "oktop$mode"
        return PendingIntent.getBroadcast(context, widgetId, intent, ClockWidgetProvider.GetPendingIntentFlag())
    }

    /**
     * Action ok1top followed by the mode digit; onReceive reads the digits after the first six
     * characters.
     */
    private fun buildTop1Intent(context: Context, widgetId: Int, mode: Int): PendingIntent {
        val intent = Intent(context, CalendarWidgetProvider::class.java)
        intent.action = "ok1top$mode"
        return PendingIntent.getBroadcast(context, widgetId, intent, ClockWidgetProvider.GetPendingIntentFlag())
    }

    /**
     * Looks a string resource up by name at run time; a name with no resource gives an empty
     * string rather than an exception.
     */
    private fun getLocalizedString(context: Context, key: String): String {
        val resId = context.getResources().getIdentifier(key, "string", context.getPackageName())
        return if (resId <= 0) "" else context.getResources().getString(resId)
    }

    /**
     * Stops the daily update alarm when the last widget is removed.
     */
    private fun cancelAlarm(context: Context) {
        val mgr = context.getSystemService("alarm") as AlarmManager
        // After a process restart the saved PendingIntent is gone; the same request code and
        // intent as scheduleNextDayUpdate's give it back, so the daily alarm is still cancelled.
        if (alarmPendingIntent == null) {
            alarmPendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, CalendarWidgetProvider::class.java)
                .setAction("android.appwidget.action.APPWIDGET_UPDATE"), ClockWidgetProvider.GetPendingIntentFlag())
        }
        if (alarmPendingIntent != null) {
            // The PendingIntent is cancelled as well as the alarm, so the saved reference can no
            // longer fire.
            alarmPendingIntent!!.cancel()
            mgr.cancel(alarmPendingIntent!!)
        }
    }

    /**
     * Builds and pushes the RemoteViews for one widget id. Id -2 takes layoutType and
     * layoutVariant with its own colours; every other id uses layout 583 or 584 according to
     * isMonthView. For 583 and 584 it draws the header and navigation buttons, then either the
     * weekday headers and week rows or the alarm list, and finally the background colour. Any
     * exception is printed and makes the next onUpdate refresh everything.
     */
    private fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, allWidgetIds: IntArray) {
        try {
            // The settings of this widget are selected and loaded first, so every colors[] read
            // below belongs to it.
            AppSettings.selectWidget(widgetId)
            AppSettings.loadWidget(widgetId)
            // Default text colour from colors[4..7] in alpha, red, green, blue order.
            textColor = Color.argb(
                AppSettings.widgetSettings.colors[4], AppSettings.widgetSettings.colors[5],
                AppSettings.widgetSettings.colors[6], AppSettings.widgetSettings.colors[7])
            // Header countdown colour, from colors[32..35]; id -2 takes colors[40..43] instead.
            var defaultTitleColor = Color.argb(
                AppSettings.widgetSettings.colors[32], AppSettings.widgetSettings.colors[33],
                AppSettings.widgetSettings.colors[34], AppSettings.widgetSettings.colors[35])
            Color.argb(
                AppSettings.widgetSettings.colors[36], AppSettings.widgetSettings.colors[37],
                AppSettings.widgetSettings.colors[38], AppSettings.widgetSettings.colors[39])
            // Background from colors[0..3] in alpha, red, green, blue order.
            bgColor = Color.argb(
                AppSettings.widgetSettings.colors[0], AppSettings.widgetSettings.colors[1],
                AppSettings.widgetSettings.colors[2], AppSettings.widgetSettings.colors[3])
            val views: RemoteViews?
            val renderLayout: Int
            // Id -2 never reaches the grid or list code below; only its layout is chosen here.
            if (widgetId == -2) {
                defaultTitleColor = Color.argb(
                    AppSettings.widgetSettings.colors[40], AppSettings.widgetSettings.colors[41],
                    AppSettings.widgetSettings.colors[42], AppSettings.widgetSettings.colors[43])
                Color.argb(
                    AppSettings.widgetSettings.colors[44], AppSettings.widgetSettings.colors[45],
                    AppSettings.widgetSettings.colors[46], AppSettings.widgetSettings.colors[47])
                textColor = Color.argb(
                    AppSettings.widgetSettings.colors[48], AppSettings.widgetSettings.colors[49],
                    AppSettings.widgetSettings.colors[50], AppSettings.widgetSettings.colors[51])
                // layoutType 0 and 1 each have seven variants; any other variant gives null views.
                renderLayout = AppSettings.widgetSettings.layoutType
                views = when (renderLayout) {
                    0 -> when (AppSettings.widgetSettings.layoutVariant) {
                        1 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout)
                        2 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_2)
                        3 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_3)
                        4 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_4)
                        5 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_5)
                        6 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_6)
                        7 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_7)
                        else -> null
                    }
                    1 -> when (AppSettings.widgetSettings.layoutVariant) {
                        1 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1)
                        2 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_2)
                        3 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_3)
                        4 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_4)
                        5 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_5)
                        6 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_6)
                        7 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1_7)
                        else -> null
                    }
                    else -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout)
                }
            } else {
                // layoutMode records the chosen code; only 583 and 584 can result here, as
                // isMonthView picks between them.
                renderLayout = if (!isMonthView) 584 else 583
                layoutMode = renderLayout
                views = when (renderLayout) {
                    100 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_custom)
                    102 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_1home)
                    103 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout_2home)
                    583 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_calendar)
                    584 -> RemoteViews(context.getPackageName(), R.layout.hellowidget_calendarlist)
                    else -> RemoteViews(context.getPackageName(), R.layout.hellowidget_layout)
                }
            }

            if (renderLayout == 583 || renderLayout == 584) {
                // For the grid and list, text colour follows the background: when colors[1] +
                // colors[2] + colors[3] exceeds 364, such as 200 + 200 + 200 = 600, text is black,
                // otherwise white.
                bgColor = Color.argb(
                    AppSettings.widgetSettings.colors[0],
                    AppSettings.widgetSettings.colors[1],
                    AppSettings.widgetSettings.colors[2],
                    AppSettings.widgetSettings.colors[3]
                )

                // The sum leaves out the alpha, so a transparent light background still counts as
                // light.
                val brightness =
                    AppSettings.widgetSettings.colors[1] +
                    AppSettings.widgetSettings.colors[2] +
                    AppSettings.widgetSettings.colors[3]
                val threshold = (728 / 2f).toInt()

                textColor = if (brightness > threshold) {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
                views!!
                // Header keys are widgetId*1000 plus a suffix: widget 7 uses 7578 to 7583 for the
                // header and 7590 to 7596 for the weekday names.
                val keyBase = widgetId * 1000

                // The text of the first header button comes from the _Add_Alarm string resource.
                views.setImageViewBitmap(R.id.widgetcalendarTop1, renderText(context, getLocalizedString(context, "_Add_Alarm"), AppSettings.widgetSettings.fontSize / 2.0f, textColor, bgColor, keyBase + 580, 0, renderLayout))
                views.setInt(R.id.widgetcalendarTop1, "setBackgroundResource", R.drawable.imgbtn_states_calendartop)
                // The ok1top modes: 1 starts the activity with Uniqid WidgetTop1, 0 toggles
                // between grid and list, and 2 starts it with WidgetTop1Settings.
                views.setOnClickPendingIntent(R.id.widgetcalendarTop1, buildTop1Intent(context, R.id.widgetcalendarTop1, 1))
                // The toggle button's drawable differs between grid and list as well as between
                // light and dark backgrounds.
                if (renderLayout == 583) {
                    if (AppSettings.widgetSettings.colors[1] + AppSettings.widgetSettings.colors[2] + AppSettings.widgetSettings.colors[3] > threshold) {
                        views.setInt(R.id.widgetcalendarTop1Left, "setBackgroundResource", R.drawable.imgbtn_states_calendar1left)
                    } else {
                        views.setInt(R.id.widgetcalendarTop1Left, "setBackgroundResource", R.drawable.imgbtn_states_calendar1left1)
                    }
                } else if (AppSettings.widgetSettings.colors[1] + AppSettings.widgetSettings.colors[2] + AppSettings.widgetSettings.colors[3] > threshold) {
                    views.setInt(R.id.widgetcalendarTop1Left, "setBackgroundResource", R.drawable.imgbtn_states_calendar1leftcal)
                } else {
                    views.setInt(R.id.widgetcalendarTop1Left, "setBackgroundResource", R.drawable.imgbtn_states_calendar1left1cal)
                }
                views.setOnClickPendingIntent(R.id.widgetcalendarTop1Left, buildTop1Intent(context, R.id.widgetcalendarTop1Left, 0))
                if (AppSettings.widgetSettings.colors[1] + AppSettings.widgetSettings.colors[2] + AppSettings.widgetSettings.colors[3] > threshold) {
                    views.setInt(R.id.widgetcalendarTop1Right, "setBackgroundResource", R.drawable.imgbtn_states_calendar1right)
                } else {
                    views.setInt(R.id.widgetcalendarTop1Right, "setBackgroundResource", R.drawable.imgbtn_states_calendar1right1)
                }
                // Mode 2 starts the activity with the settings extra.
                views.setOnClickPendingIntent(R.id.widgetcalendarTop1Right, buildTop1Intent(context, R.id.widgetcalendarTop1Right, 2))
                var calHeader: String
                var countdown: String
                var timeLabel: String
                // When alarms exist and the grid shows today's month and year, the header shows
                // the first alarm of the sorted list: its decoded text, a month title and a
                // countdown. Otherwise the header is the shown month and year, and the other two
                // lines are empty.
                if (AppSettings.cCAlarmDataList.size > 0 && displayMonth == todayMonth && displayYear == todayYear) {
                    val firstAlarm = AppSettings.cCAlarmDataList[0]
                    timeLabel = AppSettings.getMonthTitle(context, todayMonth)
                    try {
                        calHeader = URLDecoder.decode(firstAlarm.sText, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                        calHeader = ""
                    }
                    // Interval and timer alarms use the next hour and minute from calcNextTime, as
                    // updateDateText does.
                    var triggerHour = firstAlarm.hour
                    var triggerMin = firstAlarm.minute
                    if (firstAlarm.isInterval || firstAlarm.isTimer) {
                        AppSettings.calcNextTime(firstAlarm)
                        triggerHour = AppSettings.nextHour
                        triggerMin = AppSettings.nextMinute
                    }
                    val nowMillis = System.currentTimeMillis()
                    val delta = AppSettings.getAlarmTimeMillis(firstAlarm) - nowMillis
                    val cal = Calendar.getInstance()
                    // One-time alarm: same branching as updateDateText's, except that a past alarm
                    // gives an empty countdown instead of an "already over" text.
                    if (!firstAlarm.repeatInfo.isWeekly && !firstAlarm.repeatInfo.isMonthly && !firstAlarm.repeatInfo.isYearly) {
                        val yr = cal[Calendar.YEAR]
                        val mon = cal[Calendar.MONTH]
                        val day = cal[Calendar.DAY_OF_MONTH]
                        cal.set(firstAlarm.year, firstAlarm.month - 1, firstAlarm.day, triggerHour, triggerMin, firstAlarm.second)
                        val scheduledMillis = cal.timeInMillis
                        val yearGap = firstAlarm.year - yr
                        val monthGap = firstAlarm.month - (mon + 1)
                        val dayGap = firstAlarm.day - day
                        val mDelta = scheduledMillis - nowMillis
                        // mDelta is measured from the alarm's own date fields, while the text in
                        // brackets shows delta from getAlarmTimeMillis.
                        if (mDelta >= 0L) {
                            if (yearGap == 0 && monthGap == 0 && dayGap == 1) {
                                if (mDelta >= 86400000) {
                                    countdown = getLocalizedString(context, "Tomorrow")
                                } else {
                                    countdown = getLocalizedString(context, "Tomorrow") + "(" + AppSettings.formatRemainingTime(context, delta, false) + ")"
                                }
                            } else if (yearGap != 0 || monthGap != 0 || dayGap != 0) {
                                // Both ends set to midnight, so the D-n count ignores the time of
                                // day.
                                cal.set(firstAlarm.year, firstAlarm.month - 1, firstAlarm.day, 0, 0, 0)
                                val end = cal.timeInMillis
                                cal.set(yr, mon, day, 0, 0, 0)
                                countdown = "D-" + (end - cal.timeInMillis) / 86400000
                            } else if (mDelta >= 86400000) {
                                countdown = getLocalizedString(context, "Today")
                            } else {
                                countdown = getLocalizedString(context, "Today") + "(" + AppSettings.formatRemainingTime(context, delta, false) + ")"
                            }
                        } else {
                            // A past one-time alarm leaves the countdown line blank.
                            countdown = ""
                        }
                    } else {
                        // Repeating alarms show formatAlarmTime, which is replaced by Today or
                        // Tomorrow with the remaining time only when no repeat kind is found.
                        countdown = AppSettings.formatAlarmTime(context, firstAlarm, true)
                        val rec = firstAlarm.repeatInfo.intervalType
                        // Same test as updateDateText: intervalType 1 to 3 or any of the weekly,
                        // monthly or yearly flags counts as a repeat.
                        var hasRecurrence = !(1 > rec || 3 < rec)
                        hasRecurrence = if (firstAlarm.repeatInfo.isWeekly) true else hasRecurrence
                        hasRecurrence = if (firstAlarm.repeatInfo.isMonthly) true else hasRecurrence
                        hasRecurrence = if (firstAlarm.repeatInfo.isYearly) true else hasRecurrence
                        if (!hasRecurrence) {
                            // cal still holds the current time here, since this branch never calls
                            // set on it; equal times count as passed.
                            countdown = if (cal[Calendar.HOUR_OF_DAY] * 60 * 60 + cal[Calendar.MINUTE] * 60 + cal[Calendar.SECOND] >= triggerHour * 60 * 60 + triggerMin * 60 + firstAlarm.second) {
                                getLocalizedString(context, "Tomorrow") + "(" + AppSettings.formatRemainingTime(context, delta, false) + ")"
                            } else {
                                getLocalizedString(context, "Today") + "(" + AppSettings.formatRemainingTime(context, delta, false) + ")"
                            }
                        }
                    }
                } else {
                    // useMonthName shows the month name from AppSettings and the year; otherwise
                    // the system formats the month and year.
                    if (AppSettings.widgetSettings.useMonthName) {
                        calHeader = AppSettings.getMonthName(context, displayMonth) + " " + displayYear
                    } else {
                        val cal = Calendar.getInstance()
                        cal[Calendar.YEAR] = displayYear
                        cal[Calendar.MONTH] = displayMonth
                        // Month and year without a day.
                        calHeader = DateUtils.formatDateTime(context, cal.timeInMillis, DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR)
                    }
                    countdown = ""
                    timeLabel = ""
                }
                // Month title, countdown and main title go to their own bitmaps with keys ending
                // in 579, 578 and 583.
                views.setImageViewBitmap(R.id.widgetcalendarTopDday, renderText(context, timeLabel, AppSettings.widgetSettings.fontSize / 2.0f, defaultTitleColor, bgColor, keyBase + 579, 0, renderLayout))
                views.setImageViewBitmap(R.id.widgetcalendarTopRemain, renderText(context, countdown, AppSettings.widgetSettings.fontSize / 2.0f, defaultTitleColor, bgColor, keyBase + 578, 0, renderLayout))
                views.setImageViewBitmap(R.id.widgetcalendarTop, renderText(context, calHeader, AppSettings.widgetSettings.fontSize / 2.0f, textColor, bgColor, keyBase + 583, 0, renderLayout))
                views.setInt(R.id.widgetcalendarTop, "setBackgroundResource", R.drawable.imgbtn_states_calendartop)
                // The oktop modes: 0 goes back a month or page, 1 returns to today's month or the
                // first page, and 2 goes forward.
                views.setOnClickPendingIntent(R.id.widgetcalendarTop, buildTopIntent(context, R.id.widgetcalendarTop, 1))
                if (AppSettings.widgetSettings.colors[1] + AppSettings.widgetSettings.colors[2] + AppSettings.widgetSettings.colors[3] > threshold) {
                    views.setInt(R.id.widgetcalendarTopLeft, "setBackgroundResource", R.drawable.imgbtn_states_calendarleft)
                } else {
                    views.setInt(R.id.widgetcalendarTopLeft, "setBackgroundResource", R.drawable.imgbtn_states_calendarleft1)
                }
                views.setOnClickPendingIntent(R.id.widgetcalendarTopLeft, buildTopIntent(context, R.id.widgetcalendarTopLeft, 0))
                if (AppSettings.widgetSettings.colors[1] + AppSettings.widgetSettings.colors[2] + AppSettings.widgetSettings.colors[3] > threshold) {
                    views.setInt(R.id.widgetcalendarTopRight, "setBackgroundResource", R.drawable.imgbtn_states_calendarright)
                } else {
                    views.setInt(R.id.widgetcalendarTopRight, "setBackgroundResource", R.drawable.imgbtn_states_calendarright1)
                }
                views.setOnClickPendingIntent(R.id.widgetcalendarTopRight, buildTopIntent(context, R.id.widgetcalendarTopRight, 2))
                if (renderLayout == 583) {
                    var loopId = 0
                    // Each header goes to its weekday's column in weekdayOrder, so with a Sunday
                    // start index 6 (Sunday) lands in the first column (Week1). Sunday and
                    // Saturday take their colours.
                    for (dayIdx in 0..6) {
                        // The column is the position of dayIdx in weekdayOrder; with a Monday
                        // start dayIdx 6 goes to Week7.
                        loopId = when (weekdayOrder.indexOf(dayIdx)) {
                            0 -> R.id.widgetcalendarWeek1
                            1 -> R.id.widgetcalendarWeek2
                            2 -> R.id.widgetcalendarWeek3
                            3 -> R.id.widgetcalendarWeek4
                            4 -> R.id.widgetcalendarWeek5
                            5 -> R.id.widgetcalendarWeek6
                            6 -> R.id.widgetcalendarWeek7
                            else -> loopId
                        }
                        // The weekend colours go by weekday index, 6 and 5, not by column, so they
                        // follow Sunday and Saturday wherever the locale puts them.
                        val textCol = if (dayIdx == 6) { sundayColor }
                        else if (dayIdx == 5) { saturdayColor }
                        else { textColor }
                        // Keys widgetId*1000 + 590 + dayIdx, so widget 7 uses 7590 to 7596.
                        views.setImageViewBitmap(loopId, renderText(context,
                            AppSettings.getWeekdayName(context, dayIdx), AppSettings.widgetSettings.fontSize / 2.0f,
                            textCol, bgColor, widgetId * 1000 + 590 + dayIdx, 0, renderLayout))
                    }
                    val currentCal = Calendar.getInstance()
                    val curYear = currentCal[Calendar.YEAR]
                    val curMonth = currentCal[Calendar.MONTH]
                    val curDay = currentCal[Calendar.DAY_OF_MONTH]
                    // Falls back to today's month when nothing has set the shown month yet, and
                    // also records it as the month saved for the list view.
                    if (displayYear == 0) {
                        displayYear = curYear
                        displayMonth = curMonth
                        savedYear = curYear
                        savedMonth = curMonth
                    }
                    val monthCal = Calendar.getInstance()
                    // Day 1 of the shown month: firstDow is its weekday, 1 for Sunday through 7
                    // for Saturday, and getActualMaximum(5) gives the month's length, 5 being
                    // Calendar.DAY_OF_MONTH.
                    monthCal.set(displayYear, displayMonth, 1, 0, 0, 0)
                    val firstDow = monthCal[Calendar.DAY_OF_WEEK]
                    val lastDay = monthCal.getActualMaximum(5)
                    for (weekRow in 0 until 7) {
                        // Column of the 1st. A month starting on Wednesday (4) is in column 3 with
                        // a Sunday start, 4 - 2 = 2 with a Monday start, and 4 % 7 = 4 with a
                        // Saturday start.
                        var startD = firstDow - 1
                        when (firstDayOfWeek) {
                            2 -> startD = firstDow - 2
                            3 -> startD = firstDow - 3
                            4 -> startD = firstDow - 4
                            5 -> startD = firstDow - 5
                            6 -> startD = firstDow - 6
                            7 -> startD = firstDow % 7
                        }
                        // A negative result wraps into the week: a Sunday 1st with a Monday start
                        // gives 1 - 2 = -1, which becomes 6, the last column.
                        if (startD < 0) startD += 7
                        // Months are passed one-based, as fillWeekRow expects; a false return ends
                        // the loop after the row holding the month's last day.
                        if (!fillWeekRow(context, views, widgetId, weekRow, displayYear, displayMonth + 1, startD, lastDay, curMonth + 1, curDay, allWidgetIds)) {
                            failedWidgetIds.add(weekRow + 1)
                            break
                        }
                    }
                } else {
                    // The list view draws the three alarm rows under the same header.
                    fillAlarmList(context, views, widgetId)
                }
                // The widget's root view takes bgColor, including its alpha.
                views.setInt(R.id.widgetlayout, "setBackgroundColor", bgColor)
            }
            // Sends the finished views to the launcher for this one id.
            manager.updateAppWidget(widgetId, views)
        } catch (e: Exception) {
            e.printStackTrace()
            needsRefresh = true
            // onUpdate clears needsRefresh after its loop; a zero lastUpdateTime sets it again on
            // the next update, so this widget is rebuilt then.
            lastUpdateTime = 0L
        }
    }

    /**
     * One cached drawing target: the bitmap, a Canvas on it, fill and outline paints, the typeface
     * and the size, found by the integer key renderText looks up. renderText fills every field
     * when it builds an entry, and replaceCanvas and clearCanvasCache drop the bitmap reference
     * when an entry is discarded.
     */
    class WidgetCanvas {

        private var key: Int = 0
        private var titlePaint: TextPaint? = null
        private var strokePaint: TextPaint? = null
        private var canvas: Canvas? = null
        private var bitmap: Bitmap? = null
        private var width: Int = 0
        private var height: Int = 0
        private var typeface: Typeface? = null

        fun getTypeface(): Typeface? = typeface
        fun getBitmap(): Bitmap? = bitmap
        fun getKey(): Int = key
        fun getTitlePaint(): TextPaint? = titlePaint
        fun getStrokePaint(): TextPaint? = strokePaint
        fun getWidth(): Int = width
        fun getHeight(): Int = height
        fun getCanvas(): Canvas? = canvas

        fun setTypeface(value: Typeface?) { typeface = value }
        fun setBitmap(value: Bitmap?) { bitmap = value }
        fun setKey(value: Int) { key = value }
        fun setTitlePaint(value: TextPaint?) { titlePaint = value }
        fun setStrokePaint(value: TextPaint?) { strokePaint = value }
        fun setWidth(value: Int) { width = value }
        fun setHeight(value: Int) { height = value }
        fun setCanvas(value: Canvas?) { canvas = value }
    }

    /**
     * Nothing happens per deleted widget; onUpdate later removes ids the manager no longer
     * reports.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {}

    /**
     * Adds an id only if absent and returns whether it was new; onUpdate turns a new id into a
     * refresh.
     */
    private fun addWidgetId(widgetId: Int): Boolean {
        if (containsWidgetId(widgetId)) return false
        widgetIds!!.add(widgetId)
        return true
    }

    /**
     * Drops every canvas's bitmap reference, then empties the cache, so the next renderText calls
     * build new canvases.
     */
    private fun clearCanvasCache() {
        for (i in 0 until canvasCache!!.size) {
            canvasCache!![i].setBitmap(null)
        }
        canvasCache!!.clear()
    }

    /**
     * Linear search over widgetIds.
     */
    private fun containsWidgetId(widgetId: Int): Boolean {
        for (index in 0 until widgetIds!!.size) {
            val id = widgetIds!![index]
            if (id == widgetId) return true
        }
        return false
    }

    /**
     * Removes the first occurrence of the id and returns whether one was found.
     */
    private fun removeWidgetId(widgetId: Int): Boolean {
        val iter = widgetIds!!.iterator()
        while (iter.hasNext()) {
            val id = iter.next()
            if (id != widgetId) continue
            iter.remove()
            return true
        }
        return false
    }

    /**
     * Removes every known id that the manager no longer reports and returns whether any was
     * removed. Stale ids are collected first and removed afterwards, because removing while
     * indexing widgetIds would shift the later entries.
     */
    private fun removeStaleWidgetIds(currentIds: IntArray): Boolean {
        val staleIds = ArrayList<Int>()
        val knownCount = widgetIds!!.size
        for (sourceIndex in 0 until knownCount) {
            var exists = false
            for (targetId in currentIds) {
                if (widgetIds!![sourceIndex] == targetId) {
                    exists = true
                    break
                }
            }
            if (!exists) {
                staleIds.add(widgetIds!![sourceIndex])
            }
        }
        var hasStale = false
        for (staleId in staleIds) {
            if (!removeWidgetId(staleId)) continue
            hasStale = true
        }
        return hasStale
    }

    /**
     * super.onReceive dispatches the standard widget actions to onUpdate and the other callbacks;
     * on top of that the update action reschedules the daily alarm, disabling cancels it, and the
     * provider's own actions are matched by prefix.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        val action = intent!!.action
        if (action == "android.appwidget.action.APPWIDGET_UPDATE") {
            // Every APPWIDGET_UPDATE, including the one the alarm itself sends, registers the
            // daily alarm again.
            scheduleNextDayUpdate(context)
        } else if (action == "android.appwidget.action.APPWIDGET_DISABLED") {
            // Sent when the last widget of this provider is removed.
            cancelAlarm(context)
        } else {
            action!!
            // The digits after the 13-character okopenthedoor prefix are the widget id;
            // needsRefresh is set so the next onUpdate rebuilds every canvas.
            if (action.startsWith("okopenthedoor")) {
                needsRefresh = true
                val parsedId = action.substring(13).toInt()
                val clickIntent = Intent()
                clickIntent.setClass(context, dallelia::class.java)
                // NEW_TASK is required to start an activity from a receiver.
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                clickIntent.putExtra("Uniqid", "ClickWidget")
                clickIntent.putExtra("appWidgetId", parsedId)
                // The widget id list and the bButton flag are passed on from the incoming intent's
                // extras.
                clickIntent.putExtra("appWidgetIds", intent.extras!!.getIntArray("appWidgetIds"))
                clickIntent.putExtra("bButton", intent.extras!!.getBoolean("bButton"))
                context.startActivity(clickIntent)
            } else if (action.startsWith("okcalendar")) {
                val calendarIntent = Intent()
                calendarIntent.setClass(context, dallelia::class.java)
                calendarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                calendarIntent.putExtra("Uniqid", "WidgetCalendar")
                // The activity receives the month shown in the grid, zero-based, and its year.
                calendarIntent.putExtra("nMonth", displayMonth)
                calendarIntent.putExtra("nYear", displayYear)
                context.startActivity(calendarIntent)
            } else if (action.startsWith("oklist")) {
                val listIntent = Intent()
                listIntent.setClass(context, dallelia::class.java)
                listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                listIntent.putExtra("Uniqid", "WidgetList")
                context.startActivity(listIntent)
            } else if (action.startsWith("oktop")) {
                // The digits after oktop select the navigation direction.
                val direction = action.substring(5).toInt()
                // In the grid, 0 goes back a month, 1 jumps to today's month and 2 goes forward;
                // month 11 forward becomes month 0 of the next year, and month 0 back becomes
                // month 11 of the previous year.
                if (isMonthView) {
                    if (direction != 0) {
                        if (direction != 1) {
                            if (direction == 2) {
                                displayMonth++
                                if (displayMonth > 11) {
                                    displayMonth = 0
                                    displayYear++
                                }
                            }
                        } else {
                            val todayCal = Calendar.getInstance()
                            displayYear = todayCal[Calendar.YEAR]
                            displayMonth = todayCal[Calendar.MONTH]
                        }
                    } else {
                        displayMonth--
                        if (displayMonth < 0) {
                            displayMonth = 11
                            displayYear--
                        }
                    }
                } else if (direction != 0) {
                    // In the list, 2 moves one alarm forward but not past size - 3, so the last
                    // page still fills three rows: with 5 alarms the offset stops at 2.
                    if (direction != 1) {
                        if (direction == 2) {
                            listPageOffset++
                            if (listPageOffset > AppSettings.cCAlarmDataList.size - 3) {
                                listPageOffset = AppSettings.cCAlarmDataList.size - 3
                            }
                        }
                    } else {
                        // 1 returns to the first page.
                        listPageOffset = 0
                    }
                } else {
                    // 0 moves one alarm back, never below 0.
                    listPageOffset--
                    if (listPageOffset < 0) {
                        listPageOffset = 0
                    }
                }
                // Redraws every widget through updateWidget directly, outside onUpdate, so cached
                // canvases are reused and redrawn unless needsRefresh is already set.
                val allIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java))
                val entryCount = allIds.size
                for (idx in 0 until entryCount) {
                    val wid = allIds[idx]
                    val mgr = AppWidgetManager.getInstance(context)
                    updateWidget(context, mgr, wid, allIds)
                }
            } else if (action.startsWith("ok1top")) {
                // The digits after ok1top select the action: 1 and 2 start the activity, 0 toggles
                // the view.
                val direction = action.substring(6).toInt()
                if (direction == 1) {
                    val calendarIntent = Intent()
                    calendarIntent.setClass(context, dallelia::class.java)
                    calendarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    calendarIntent.putExtra("Uniqid", "WidgetTop1")
                    context.startActivity(calendarIntent)
                } else if (direction == 2) {
                    val settingsIntent = Intent()
                    settingsIntent.setClass(context, dallelia::class.java)
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    settingsIntent.putExtra("Uniqid", "WidgetTop1Settings")
                    context.startActivity(settingsIntent)
                } else if (direction == 0) {
                    // Toggle between month view and list view
                    isMonthView = !isMonthView
                    // needsRefresh stays set until the next onUpdate clears it, so until then
                    // every renderText call builds a fresh canvas sized for the new layout.
                    val toggledMonthView = isMonthView
                    needsRefresh = true
                    if (!toggledMonthView) {
                        // From month view to list view
                        savedYear = displayYear
                        savedMonth = displayMonth
                        val todayCal = Calendar.getInstance()
                        displayYear = todayCal[Calendar.YEAR]
                        displayMonth = todayCal[Calendar.MONTH]
                    } else {
                        // From list view to month view
                        displayYear = savedYear
                        displayMonth = savedMonth
                    }
                    val allIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java))
                    val entryCount = allIds.size
                    for (idx in 0 until entryCount) {
                        val wid = allIds[idx]
                        val mgr = AppWidgetManager.getInstance(context)
                        updateWidget(context, mgr, wid, allIds)
                    }
                }
            } else if (action.startsWith("clicknotification")) {
                // The digits after the 17-character clicknotification prefix are the widget id;
                // the id list comes from the manager rather than from the intent's extras.
                val parsedId = action.substring(17).toInt()
                val clickIntent = Intent()
                clickIntent.setClass(context, dallelia::class.java)
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                clickIntent.putExtra("Uniqid", "ClickWidget")
                clickIntent.putExtra("appWidgetId", parsedId)
                clickIntent.putExtra("appWidgetIds",
                    AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, CalendarWidgetProvider::class.java)))
                clickIntent.putExtra("bButton", intent.extras!!.getBoolean("bButton"))
                context.startActivity(clickIntent)
                // Closes the notification shade after the activity is started.
                context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
            }
        }
    }

    /**
     * One full update pass. It waits for any running pass, sets the shown and current months,
     * parses holidays once, prepares the weekday order, and decides whether to refresh. On a
     * refresh it reconciles widget ids, reloads settings and weekend colours, and clears the
     * canvas cache; then it draws each widget id the manager reports.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The start time bounds the wait loop below.
        updateStartTime = System.currentTimeMillis()
        // Waits up to 10 seconds while another update is still running
        do {
            // The first check that sees no pass running claims the flag for this one.
            if (!isUpdating) {
                isUpdating = true
                break
            }
        } while (System.currentTimeMillis() - updateStartTime <= 10000)
        // currentTime is taken after the wait, so the 60-second check below measures from when
        // this pass actually starts.
        val currentTime = System.currentTimeMillis()

        // First pass in this process: the grid shows the current month, which is also saved for
        // the list view.
        if (displayYear == 0) {
            val displayCal = Calendar.getInstance()
            displayYear = displayCal[Calendar.YEAR]
            displayMonth = displayCal[Calendar.MONTH]
            savedYear = displayYear
            savedMonth = displayMonth
        }
        // Today's year and month are read on every update, so the daily update after a month or
        // year change moves the header alarm and today's highlight along.
        val todayCal = Calendar.getInstance()
        todayYear = todayCal[Calendar.YEAR]
        todayMonth = todayCal[Calendar.MONTH]

        // Parsing happens only while the holiday list is empty and the setting is not; a string
        // "A;<date>;B;<date>" gives two entries.
        if (holidays.size < 1 && AppSettings.widgetSettings.holidayData.isNotEmpty()) {
            holidays.clear()
            val raw = AppSettings.widgetSettings.holidayData
            // Entries alternate between a name and an RFC 3339 date
            val parts = Regex(";").split(raw, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            var index = 0
            while (index < parts.size) {
                val holiday = HolidayInfo()
                holiday.m_sName = parts[index]
                // The element after each name is parsed as an RFC 3339 date-time.
                holiday.m_date = DateTime.parseRfc3339(parts[index + 1])
                holidays.add(holiday)
                index += 2
            }
        }

        // Must run before any widget is drawn, since the weekday headers and week rows read
        // weekdayOrder and the weekend columns.
        computeWeekOrder()

        // A pass more than 60 seconds after the last forced refresh forces another, so cached text
        // is redrawn at least that often when updates arrive.
        if (currentTime - lastUpdateTime > 60000) {
            lastUpdateTime = currentTime
            needsRefresh = true
        }

        // On a refresh the known-id list starts empty, so every current id counts as new below.
        if (widgetIds == null || needsRefresh) {
            widgetIds = ArrayList()
        }
        // On a refresh the cache is replaced by an empty list, so renderText builds new canvases.
        if (canvasCache == null || needsRefresh) {
            canvasCache = ArrayList()
        }

        // The manager's ids, not the ids passed in, decide which widgets are drawn in this pass.
        val currentIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, CalendarWidgetProvider::class.java))
        // A removed widget or a new one forces a refresh.
        if (removeStaleWidgetIds(currentIds)) { needsRefresh = true }
        for (cid in currentIds) {
            if (addWidgetId(cid)) { needsRefresh = true }
        }
        // -2 is added after the checks, and its result is ignored, so it never triggers a refresh
        // itself.
        addWidgetId(-2)

        if (needsRefresh) {
            try {
                // Drops the bitmap references of every cached canvas before the redraw.
                clearCanvasCache()
                // Alarm list, settings and widget ids are each loaded only once, as recorded by
                // the AppSettings flags.
                if (!AppSettings.isAlarmListLoaded) {
                    AppSettings.loadAlarmList(context)
                    AppSettings.sortAlarmList()
                }
                if (!AppSettings.isSettingsLoaded) {
                    AppSettings.loadSettings(context)
                }
                if (!AppSettings.isWidgetIdsLoaded) {
                    AppSettings.loadWidgetIds(context, "alwaysRecentWidgetIds.xml")
                }
                // A weekend colour of pure black or pure white counts as unset and is replaced by
                // black when colors[17] + colors[18] + colors[19] exceeds 364, such as 600, and by
                // white otherwise; any other colour is used as configured.
                sundayColor = Color.BLACK
                saturdayColor = Color.BLACK
                val sundayR = AppSettings.widgetSettings.colors[29]
                val sundayG = AppSettings.widgetSettings.colors[30]
                val sundayB = AppSettings.widgetSettings.colors[31]
                sundayColor = if (sundayR == 0 && sundayG == 0 && sundayB == 0 ||
                    sundayR == 255 && sundayG == 255 && sundayB == 255) {
                    if (AppSettings.widgetSettings.colors[17] + AppSettings.widgetSettings.colors[18] + AppSettings.widgetSettings.colors[19] > (728 / 2f).toInt()) {
                        Color.BLACK
                    } else Color.WHITE
                } else {
                    Color.argb(AppSettings.widgetSettings.colors[24], sundayR, sundayG, sundayB)
                }
                val saturdayR = AppSettings.widgetSettings.colors[25]
                val saturdayG = AppSettings.widgetSettings.colors[26]
                val saturdayB = AppSettings.widgetSettings.colors[27]
                saturdayColor = if (saturdayR == 0 && saturdayG == 0 && saturdayB == 0 ||
                    saturdayR == 255 && saturdayG == 255 && saturdayB == 255) {
                    if (AppSettings.widgetSettings.colors[17] + AppSettings.widgetSettings.colors[18] + AppSettings.widgetSettings.colors[19] > (728 / 2f).toInt()) {
                        Color.BLACK
                    } else Color.WHITE
                } else {
                    Color.argb(AppSettings.widgetSettings.colors[24], saturdayR, saturdayG, saturdayB)
                }
            } catch (e: Exception) {
                // A failure while loading ends the pass without drawing, releases the flag and
                // leaves needsRefresh set so the next pass retries.
                e.printStackTrace()
                needsRefresh = true
                isUpdating = false
                return
            }
        }

        // Draws only the ids the manager reports; -2 is kept in widgetIds but is not drawn here.
        for (cid in currentIds) {
            updateWidget(context, appWidgetManager, cid, currentIds)
        }
        // needsRefresh is cleared only after every widget has been drawn. A widget that failed
        // during the loop zeroed lastUpdateTime, so the next update sets it again.
        needsRefresh = false
        // Releases the flag so a waiting pass can go ahead.
        isUpdating = false
    }
}
