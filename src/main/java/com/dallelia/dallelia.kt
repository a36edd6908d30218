/*
 * Main activity and the shared state behind it. onCreate loads settings and alarms, starts
 * OnLock_Service in the foreground, then builds a scrolling screen in code. The screen has
 * switches, rows that each pair a picker, bar and button with one stored value, and a list of time
 * entries. Each view that shows a value registers a refresher lambda, and refresh() runs them so
 * the views follow the store after a listener writes to it. The companion is an AlarmStore that
 * the listener objects write into and whose revision counters they bump; the nested classes are
 * the records it holds, with their JSON forms.
 */
package com.dallelia

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.icu.util.ChineseCalendar
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.api.client.util.DateTime
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * The main screen: opened from the launcher, the widgets, the notification and the alarms. It
 * shows a fired alarm and binds the settings listeners to their controls.
 */
class dallelia : Activity() {

    /** One alarm: a date and time (year in full, month 1-based), its title URL-encoded, and its repeat. */
    class Alarm {
        /**
         * -1 is also what fromJson uses when no id is stored. getId() and getImageIndex() both
         * return this field.
         */
        @JvmField var id = -1
        @JvmField var sText = ""
        /**
         * Kept as the full year. year() returns it minus 2000, so 2024 reads as 24 and the default
         * reads as 0.
         */
        @JvmField var year = 2000
        /**
         * 1-based: setDate adds 1 to Calendar's month and baseTime subtracts it again.
         */
        @JvmField var month = 1
        @JvmField var day = 0
        @JvmField var hour = 0
        @JvmField var minute = 0
        @JvmField var second = 0
        @JvmField var start = 0L
        @JvmField var isInterval = false
        @JvmField var isTimer = false
        @JvmField var isLunar = false
        @JvmField var repeatInfo = RepeatInfo()
        @JvmField var dateType = 0
        @JvmField var alertMode = 0
        @JvmField var soundType = 0
        @JvmField var nextTriggerTime = 0L
        @JvmField var nextTriggerFlag = 0
        @JvmField var repeatCount = 0
        @JvmField var repeatLength = 0
        @JvmField var period = 0
        @JvmField var duration = 0
        @JvmField var repeat = 0
        @JvmField var amPm = 0
        @JvmField var offset = 0
        @JvmField var reminderValue = 0
        /**
         * Read-only aliases: isRepeat is isInterval and isCount is isTimer.
         */
        val isRepeat get() = isInterval
        val isCount get() = isTimer

        fun getId() = id
        fun getTitle() = sText
        fun getImageIndex() = id
        fun startTime() = start
        fun year() = year - 2000
        fun month() = month
        fun dayOfMonth() = day
        fun day() = day
        fun setDay(v: Int) { day = v }
        fun hour() = hour
        fun setHour(v: Int) { hour = v }
        fun minute() = minute
        fun setMinute(v: Int) { minute = v }
        fun second() = second
        fun setSecond(v: Int) { second = v }
        fun repeatCount() = repeatCount
        fun setRepeatCount(v: Int) { repeatCount = v }
        fun repeatLength() = repeatLength
        fun setRepeatLength(v: Int) { repeatLength = v }
        fun period() = period
        fun setPeriod(v: Int) { period = v }
        fun duration() = duration
        fun setDuration(v: Int) { duration = v }
        fun repeat() = repeat
        fun setRepeat(v: Int) { repeat = v }
        fun amPm() = amPm
        fun setAmPm(v: Int) { amPm = v }
        fun setOffset(v: Int) { offset = v }
        fun reminderValue() = reminderValue
        fun setReminderValue(v: Int) { reminderValue = v }

        /**
         * Copies the six date and time fields from cal. Calendar.MONTH is 0-based, so March (2) is
         * stored as 3. Milliseconds and the time zone are not kept.
         */
        fun setDate(cal: Calendar) {
            year = cal[Calendar.YEAR]; month = cal[Calendar.MONTH] + 1; day = cal[Calendar.DAY_OF_MONTH]
            hour = cal[Calendar.HOUR_OF_DAY]; minute = cal[Calendar.MINUTE]; second = cal[Calendar.SECOND]
        }

        /** The alarm's own date and time in ms; a lunar date goes through ICU's ChineseCalendar. */
        fun baseTime(): Long {
            // clear() first zeroes every field, so milliseconds and the leap-month flag start at 0
            // and the date resolves in the ordinary month of that number. The year is offset by
            // 2637, so year 2024 is set as extended year 4661, and the month goes back to 0-based.
            if (isLunar) {
                val lunar = ChineseCalendar()
                lunar.clear()
                lunar.set(ChineseCalendar.EXTENDED_YEAR, year + 2637)
                lunar.set(ChineseCalendar.MONTH, month - 1)
                lunar.set(ChineseCalendar.DAY_OF_MONTH, day)
                lunar.set(ChineseCalendar.HOUR_OF_DAY, hour)
                lunar.set(ChineseCalendar.MINUTE, minute)
                lunar.set(ChineseCalendar.SECOND, second)
                return lunar.timeInMillis
            }
            // Gregorian path, in the default time zone. getInstance() starts at the current
            // instant and set() leaves its milliseconds, so the explicit zero below makes equal
            // fields give equal times.
            val cal = Calendar.getInstance()
            cal.set(year, month - 1, day, hour, minute, second)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }

        /**
         * Deep copy by a JSON round trip, so the copy gets its own RepeatInfo. A field left out of
         * toJson or fromJson is lost by copy().
         */
        fun copy() = fromJson(toJson())

        /**
         * The date and editor arrays are positional. fromJson reads them back by index, so their
         * order here must match the order there.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("text", sText).put("date", JSONArray(listOf(year, month, day, hour, minute, second)))
            .put("start", start).put("interval", isInterval).put("timer", isTimer).put("lunar", isLunar)
            .put("repeatInfo", repeatInfo.toJson()).put("dateType", dateType).put("alertMode", alertMode).put("soundType", soundType)
            .put("nextTriggerTime", nextTriggerTime).put("nextTriggerFlag", nextTriggerFlag)
            .put("editor", JSONArray(listOf(repeatCount, repeatLength, period, duration, repeat, amPm, offset, reminderValue)))

        companion object {
            // The date array is required and must hold six ints, or the JSON getters throw
            // JSONException; an editor array, if present, needs eight. Other keys fall back to -1
            // for id, or else false, 0 or no text. A missing repeatInfo keeps a fresh default
            // RepeatInfo.
            fun fromJson(o: JSONObject) = Alarm().apply {
                id = o.optInt("id", -1); sText = o.optString("text")
                val date = o.getJSONArray("date")
                year = date.getInt(0); month = date.getInt(1); day = date.getInt(2)
                hour = date.getInt(3); minute = date.getInt(4); second = date.getInt(5)
                start = o.optLong("start"); isInterval = o.optBoolean("interval"); isTimer = o.optBoolean("timer")
                isLunar = o.optBoolean("lunar"); o.optJSONObject("repeatInfo")?.let { repeatInfo = RepeatInfo.fromJson(it) }
                dateType = o.optInt("dateType"); alertMode = o.optInt("alertMode"); soundType = o.optInt("soundType")
                nextTriggerTime = o.optLong("nextTriggerTime"); nextTriggerFlag = o.optInt("nextTriggerFlag")
                o.optJSONArray("editor")?.let {
                    repeatCount = it.getInt(0); repeatLength = it.getInt(1); period = it.getInt(2); duration = it.getInt(3)
                    repeat = it.getInt(4); amPm = it.getInt(5); offset = it.getInt(6); reminderValue = it.getInt(7)
                }
            }
        }
    }

    /** How an alarm repeats: on weekdays (bit 0 is Sunday), a day of each month, or a date each year. */
    class RepeatInfo {
        @JvmField var isWeekly = false
        @JvmField var isMonthly = false
        @JvmField var isYearly = false
        @JvmField var intervalType = 0
        @JvmField var interval = 1
        @JvmField var weekDays = 0
        @JvmField var monthDay = 1
        @JvmField var month = 1

        /**
         * True when any enabled rule fits cal. DAY_OF_WEEK runs from 1 (Sunday) to 7, so it picks
         * bits 0 to 6: weekDays 34 (bits 1 and 5) matches Monday and Friday. Yearly needs both
         * month (1-based) and monthDay. intervalType and interval take no part in this test.
         */
        fun matches(cal: Calendar) = (isWeekly && weekDays and (1 shl (cal[Calendar.DAY_OF_WEEK] - 1)) != 0) ||
            (isMonthly && cal[Calendar.DAY_OF_MONTH] == monthDay) ||
            (isYearly && cal[Calendar.MONTH] + 1 == month && cal[Calendar.DAY_OF_MONTH] == monthDay)

        fun toJson(): JSONObject = JSONObject().put("weekly", isWeekly).put("monthly", isMonthly).put("yearly", isYearly)
            .put("intervalType", intervalType).put("interval", interval).put("weekDays", weekDays).put("monthDay", monthDay).put("month", month)

        companion object {
            // Missing keys take the same defaults as the fields: false, 0, and 1 for interval,
            // monthDay and month.
            fun fromJson(o: JSONObject) = RepeatInfo().apply {
                isWeekly = o.optBoolean("weekly"); isMonthly = o.optBoolean("monthly"); isYearly = o.optBoolean("yearly")
                intervalType = o.optInt("intervalType"); interval = o.optInt("interval", 1); weekDays = o.optInt("weekDays")
                monthDay = o.optInt("monthDay", 1); month = o.optInt("month", 1)
            }
        }
    }

    class HolidayInfo {
        var m_sName: String? = null
        var m_date: DateTime? = null
    }

    /**
     * Immutable hour and minute pair. refresh builds these from the two parallel lists so that
     * both move together while sorting.
     */
    class TimeEntry(private val hour: Int, private val minute: Int) {
        fun hour() = hour
        fun minute() = minute
    }

    /** The widget style: colours as 17 ARGB quads (0..3 background, 4..7 text, …), font, layout and rows. */
    class ClockConfig {
        /**
         * 68 ints, four per colour, with alpha first in each quad. fromJson replaces the whole
         * array with whatever length was stored.
         */
        @JvmField var colors = intArrayOf(255, 255, 255, 255, 255, 0, 0, 0, 255, 0, 0, 0, 255, 0, 0, 160, 255, 255, 255, 255,
            255, 0, 0, 0, 255, 0, 0, 255, 255, 255, 0, 0, 255, 0, 0, 0, 255, 0, 0, 0, 255, 200, 0, 0, 255, 0, 0, 0,
            255, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 235, 59)
        @JvmField var fontSize = 20
        @JvmField var fontType = 0
        @JvmField var layoutType = 0
        @JvmField var layoutVariant = 1
        @JvmField var backgroundType = ""
        /**
         * Seven slots, -1 by default. getRowAlarmIndex1 to getRowAlarmIndex7 read slots 0 to 6.
         */
        @JvmField var rowAlarmIndex = IntArray(7) { -1 }
        @JvmField var shadowRadius = 0
        @JvmField var blurRadius = 0
        @JvmField var strokeWidth = 0
        @JvmField var line0OffsetX = 0
        @JvmField var line0OffsetY = 0
        @JvmField var line1OffsetX = 0
        @JvmField var line1OffsetY = 0
        @JvmField var line2OffsetX = 0
        @JvmField var line2OffsetY = 0
        @JvmField var lunarDisplayMode = 0
        @JvmField var holidayData = ""
        @JvmField var useMonthName = false
        @JvmField var customFontName = ""
        @JvmField var textName = ""
        @JvmField var alphaLimit = 0

        fun getColors() = colors
        fun colors() = colors
        fun getFontSize() = fontSize
        /**
         * The text size is fontSize as a float. getDisplayCount() returns layoutVariant.
         */
        fun getTextSize() = fontSize.toFloat()
        fun getFontIndex() = fontType
        fun getLayoutType() = layoutType
        fun getDisplayCount() = layoutVariant
        fun getBackgroundType() = backgroundType
        fun bgName() = backgroundType
        fun textName() = textName
        fun alphaLimit() = alphaLimit
        fun getRowAlarmIndex1() = rowAlarmIndex[0]
        fun getRowAlarmIndex2() = rowAlarmIndex[1]
        fun getRowAlarmIndex3() = rowAlarmIndex[2]
        fun getRowAlarmIndex4() = rowAlarmIndex[3]
        fun getRowAlarmIndex5() = rowAlarmIndex[4]
        fun getRowAlarmIndex6() = rowAlarmIndex[5]
        fun getRowAlarmIndex7() = rowAlarmIndex[6]

        /**
         * The ints array is positional. fromJson reads indexes 0 to 14 in this same order, so a
         * new int must go at the end of both.
         */
        fun toJson(): JSONObject = JSONObject().put("colors", JSONArray(colors.toList())).put("rows", JSONArray(rowAlarmIndex.toList()))
            .put("ints", JSONArray(listOf(fontSize, fontType, layoutType, layoutVariant, shadowRadius, blurRadius, strokeWidth,
                line0OffsetX, line0OffsetY, line1OffsetX, line1OffsetY, line2OffsetX, line2OffsetY, lunarDisplayMode, alphaLimit)))
            .put("backgroundType", backgroundType).put("holidayData", holidayData).put("useMonthName", useMonthName)
            .put("customFontName", customFontName).put("textName", textName)

        companion object {
            // colors, rows and ints are required, since getJSONArray throws without them, and ints
            // needs 15 entries. The strings and useMonthName fall back to the optString and
            // optBoolean defaults.
            fun fromJson(o: JSONObject) = ClockConfig().apply {
                val c = o.getJSONArray("colors")
                colors = IntArray(c.length()) { c.getInt(it) }
                val r = o.getJSONArray("rows")
                rowAlarmIndex = IntArray(r.length()) { r.getInt(it) }
                val v = o.getJSONArray("ints")
                fontSize = v.getInt(0); fontType = v.getInt(1); layoutType = v.getInt(2); layoutVariant = v.getInt(3)
                shadowRadius = v.getInt(4); blurRadius = v.getInt(5); strokeWidth = v.getInt(6)
                line0OffsetX = v.getInt(7); line0OffsetY = v.getInt(8); line1OffsetX = v.getInt(9); line1OffsetY = v.getInt(10)
                line2OffsetX = v.getInt(11); line2OffsetY = v.getInt(12); lunarDisplayMode = v.getInt(13); alphaLimit = v.getInt(14)
                backgroundType = o.optString("backgroundType"); holidayData = o.optString("holidayData")
                useMonthName = o.optBoolean("useMonthName"); customFontName = o.optString("customFontName"); textName = o.optString("textName")
            }
        }
    }

    /** An on/off switch on the settings screen: state 24 is on, 25 is off. */
    class SwitchView(context: Context, private val label: Int) : TextView(context) {
        /**
         * flags is ignored. Any state other than 24 shows the off string in gray. The text is the
         * label string, a colon, then the on or off string.
         */
        fun setState(state: Int, flags: Int) {
            text = context.getString(label) + ": " + context.getString(if (state == 24) R.string.on else R.string.off)
            setTextColor(if (state == 24) Color.rgb(0, 128, 0) else Color.GRAY)
        }
    }

    /**
     * One process-wide store. The listener objects reach it through the dallelia name, and it
     * outlives each activity instance.
     */
    companion object AppSettings : AlarmStore() {
        /**
         * Three more names for this same object.
         */
        @JvmField val appSettings: AlarmStore = this
        @JvmField val alarmStore: AppSettings = this
        @JvmField val appState: AppSettings = this

        /**
         * Revision counters, each raised by one when a listener writes. Some are shared: revisionA
         * by the valueC, valueG and zeroTen listeners, revisionB by the valueJ ones, and revisionC
         * by the valueK one.
         */
        var revisionA = 0
        var revisionB = 0
        var revisionC = 0
        var levelARev = 0
        var levelBRev = 0
        var engine1LevelRev = 0
        var valueERev = 0
        var valueFRev = 0
        var rangeARev = 0
        var rangeBRev = 0
        var wValueRev = 0
        var valueORev = 0
        var peakRev = 0
        var entryCount = 0

        /**
         * Position of the time entry last clicked, -1 until then. refresh rewrites the stored
         * lists in display order, so this index is also the storage index.
         */
        private var selected = -1
        private var changed = false
        private var enabled = true
        private var saved = false
        private var dirty = false
        private var unlocked = false
        /**
         * The three switch views, set by buildScreen and nulled in onDestroy. The toggle listeners
         * use mainSwitch() and scheduleSwitch() with !!, so they need a built screen.
         */
        private var main: SwitchView? = null
        private var schedule: SwitchView? = null
        private var sound: SwitchView? = null

        fun selectedIndex() = selected
        fun setChanged(v: Boolean) { changed = v }
        fun setEnabled(v: Boolean) { enabled = v }
        fun setSaved(v: Boolean) { saved = v }
        fun setDirty(v: Boolean) { dirty = v }
        fun setUnlocked(v: Boolean) { unlocked = v }
        fun mainSwitch() = main
        fun scheduleSwitch() = schedule
        fun soundSwitch() = sound
        /**
         * Both pass through to OnLock_Service's last-hour value.
         */
        fun setLastHour(hour: Int) = OnLock_Service.setLastHour(hour)
        fun dateTickState() = OnLock_Service.getLastHour()
    }

    /**
     * Closures that each copy one stored value into one view; refresh() runs them in the order
     * they were added.
     */
    private val refreshers = ArrayList<() -> Unit>()
    private lateinit var root: LinearLayout
    private lateinit var alarmView: TextView
    private lateinit var entries: LinearLayout
    /**
     * Created in buildScreen and read back in onPause.
     */
    private lateinit var lockCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings and alarms load before any view is built, because buildScreen reads the lock
        // code and refresh reads every value.
        loadSettings(this)
        loadAlarms(this)
        // Started on each creation. ContextCompat picks startForegroundService or startService by
        // API level.
        ContextCompat.startForegroundService(this, Intent(this, OnLock_Service::class.java))
        // The notification permission needs a runtime request only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // root and alarmView must exist before buildScreen, which appends every group below the
        // alarm text.
        root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        alarmView = TextView(this)
        alarmView.textSize = 20f
        root.addView(alarmView)
        buildScreen()
        setContentView(ScrollView(this).apply { addView(root) })
        // Fills every view from the store; handleIntent may then replace the alarm text.
        refresh()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent() also returns this newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Each pause copies the typed lock code into the settings and writes the settings out.
        settings().setLockCode(lockCode.text.toString())
        saveSettings(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The companion outlives this activity, so its references to these views are dropped here
        // and the views go with the activity.
        main = null
        schedule = null
        sound = null
    }

    private fun handleIntent(intent: Intent) {
        // Chooses by the Uniqid extra; any other value, or no extra, does nothing.
        when (intent.getStringExtra("Uniqid")) {
            "AlarmReceiver" -> {
                // -1 when the extra is missing. The index goes to OnLock_Service before the text
                // is built.
                val id = intent.getIntExtra("alarmindex", -1)
                OnLock_Service.setAlarmIndex(id)
                // A null title shows as a blank first line above the alarm text.
                alarmView.text = (getAlarmTitle(id) ?: "") + "\n" + getAlarmText(id, 0)
                OnLock_Service.updateWidgets(this, -2, true)
            }
            "WidgetTop1" -> {
                // A launch from the widget creates a new alarm and adds it at once.
                createAlarm()
                addAlarm(this)
            }
        }
    }

    private fun buildScreen() {
        header(R.string.group_switches)
        // The returned views are kept in the companion for the toggle listeners.
        main = switch(R.string.switch_main, ToggleMainClickListener) { settings().isMainEnabled() }
        schedule = switch(R.string.switch_schedule, ToggleScheduleClickListener) { settings().isScheduleEnabled() }
        sound = switch(R.string.switch_sound, ToggleSoundClickListener) { settings().isSoundEnabled() }
        lockCode = EditText(this)
        lockCode.setHint(R.string.lock_code)
        // Digits only, masked like a password.
        lockCode.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Read once here; onPause writes any edits back.
        lockCode.setText(settings().getLockCode())
        root.addView(lockCode)

        header(R.string.group_countdown)
        row(R.string.cd_day, { alarm().day }, AlarmDayPickerListener, AlarmDaySeekBarListener(), ToggleDayButtonListener)
        row(R.string.cd_hour, { alarm().hour }, PrimaryHourPickerListener, AlarmHourSeekBarListener(), HourSet116ClickListener)
        row(R.string.cd_minute, { alarm().minute }, AlarmMinutePickerListener, AlarmMinuteSeekBarListener(), ToggleMinuteClickListener)
        // Seconds get no picker, only a bar and a toggle button.
        row(R.string.cd_second, { alarm().second }, null, AlarmSecondSeekBarListener(), ToggleSecondButtonListener)
        row(R.string.cd_duration, { alarm().duration }, AlarmDurationPickerListener)
        row(R.string.cd_period, { alarm().period }, PeriodPickerListener)
        row(R.string.cd_repeat, { alarm().repeat }, RepeatPickerListener)
        row(R.string.cd_repeat_count, { alarm().repeatCount }, AlarmRepeatCountPickerListener, RepeatCountSeekBarListener(), ToggleCountButtonListener)
        row(R.string.cd_repeat_length, { alarm().repeatLength }, RepeatLengthPickerListener, RepeatLengthSeekBarListener(), ToggleRepeatButtonListener)
        row(R.string.cd_ampm, { alarm().amPm }, null, AmPmSeekBarListener(), ToggleAmPmClickListener)
        row(R.string.cd_offset, { alarm().offset }, null, OffsetSeekBarListener())
        row(R.string.cd_reminder, { alarm().reminderValue }, ReminderPickerListener, ReminderSeekBarListener(), ToggleReminderButtonListener)

        header(R.string.group_entries)
        entries = LinearLayout(this)
        entries.orientation = LinearLayout.VERTICAL
        root.addView(entries)
        root.addView(Button(this).apply {
            setText(R.string.add_entry)
            // refresh() runs after the add so that the new entry shows in the list.
            setOnClickListener { AddEntryClickListener.onClick(it); refresh() }
        })

        header(R.string.group_timer)
        row(R.string.timer_days, { timerSettings().days }, DayPickerListener, null, ToggleDayClickListener)
        row(R.string.timer_hours, { timerSettings().hours }, HourPickerListener, HourSeekBarListener(), HourToggleClickListener)

        header(R.string.group_settings)
        row(R.string.opacity, { settings().opacity }, OpacityPickerListener, OpacitySeekBarListener(), ResetOpacityClickListener)
        row(R.string.speed, { settings().speed }, SpeedPickerListener, SpeedSeekBarListener(), Set15ClickListener)
        row(R.string.pointer_size, { settings().pointerSize }, PointerSizePickerListener, PointerSizeSeekBarListener(), Set136ClickListener)
        row(R.string.scale, { settings().scale }, null, ScaleSeekBarListener(), ResetScaleClickListener)
        row(R.string.panel_alpha, { settings().panelAlpha }, PanelAlphaPickerListener, null, ResetPanelAlphaClickListener)
        row(R.string.click_interval, { settings().clickInterval }, ClickIntervalPickerListener)
        row(R.string.click_duration, { settings().clickDuration }, null, ClickDurationSeekBarListener())
        row(R.string.click_offset, { settings().clickOffset }, null, ClickOffsetSeekBarListener())
        row(R.string.click_count, { settings().clickCount }, ClickCountPickerListener, ClickCountSeekBarListener(), ClickCountToggleClickListener)
        row(R.string.repeat_hours, { settings().repeatHours }, RepeatHourPickerListener, RepeatHourSeekBarListener(), ToggleRepeatHourClickListener)
        row(R.string.repeat_count, { settings().repeatCount }, RepeatCountPickerListener)
        row(R.string.step, { settings().step }, StepPickerListener)

        header(R.string.group_alarm)
        row(R.string.range_a, { alarmSettings.rangeA }, RangeAPickerListener, RangeASeekBarListener(), RangeASet116ClickListener)
        row(R.string.range_b, { alarmSettings.rangeB }, RangeBPickerListener, RangeBSeekBarListener(), RangeBSet100ClickListener)
        row(R.string.value_c, { alarmSettings.valueC }, ValueCPickerListener, ValueCSeekBarListener(), ValueCToggleClickListener)
        row(R.string.value_e, { alarmSettings.valueE }, ValueEPickerListener, null, ValueESet100ClickListener)
        row(R.string.value_f, { alarmSettings.valueF }, ValueFPickerListener)
        row(R.string.value_g, { alarmSettings.valueG }, ValueGPickerListener)
        row(R.string.value_j, { alarmSettings.valueJ }, ValueJPickerListener, ValueJSeekBarListener(), ValueJToggleClickListener)
        row(R.string.value_k, { alarmSettings.valueK }, ValueKPickerListener)
        row(R.string.value_o, { alarmSettings.valueO }, ValueOPickerListener, ValueOSeekBarListener(), ValueOToggleClickListener)
        row(R.string.zero_ten, { alarmSettings.zeroTen }, null, ZeroTenSeekBarListener(), ZeroTenToggleListener)
        row(R.string.peak, { alarmSettings.peak }, null, PeakSeekBarListener(), ResetPeakClickListener)
        row(R.string.w_value, { alarmSettings.wValue }, null, WValueSeekBarListener())

        header(R.string.group_engine)
        row(R.string.level_a, { engine1Settings.levelA }, LevelAPickerListener, LevelASeekBarListener(), LevelAToggleClickListener)
        row(R.string.level_b, { engine1Settings.levelB }, LevelBPickerListener, null, LevelBToggleClickListener)
        row(R.string.engine1_level, { engine1Settings.engine1Level }, null, Engine1SeekBarListener())
    }

    private fun header(label: Int) {
        // 24 px of top padding sets each group apart.
        root.addView(TextView(this).apply { setText(label); textSize = 18f; setPadding(0, 24, 0, 0) })
    }

    private fun switch(label: Int, listener: View.OnClickListener, on: () -> Boolean): SwitchView {
        val view = SwitchView(this, label)
        view.setPadding(0, 16, 0, 16)
        view.setOnClickListener(listener)
        // Maps the stored boolean to 24 (on) or 25 (off) on each refresh.
        refreshers.add { view.setState(if (on()) 24 else 25, 0) }
        root.addView(view)
        return view
    }

    /** One setting: its label, then the picker, bar and button that write it, showing its value. */
    private fun row(label: Int, value: () -> Int, picker: NumberPicker.OnValueChangeListener?,
                    bar: SeekBar.OnSeekBarChangeListener? = null, button: View.OnClickListener? = null) {
        // The label takes the spare width with weight 1. The picker, bar and button follow, each
        // only if given.
        val line = LinearLayout(this)
        line.addView(TextView(this).apply { setText(label) }, LinearLayout.LayoutParams(0, -2, 1f))
        if (picker != null) {
            val view = NumberPicker(this)
            // Pickers and bars both span 0 to 255, since minValue stays at 0.
            view.maxValue = 255
            // Wrapped so that after the listener writes, refresh() updates the other views of the
            // value, such as the bar in the same row. NumberPicker does not call this for values
            // set in code.
            view.setOnValueChangedListener { p, old, new -> picker.onValueChange(p, old, new); refresh() }
            refreshers.add { view.value = value() }
            line.addView(view)
        }
        if (bar != null) {
            val view = SeekBar(this)
            view.max = 255
            // Attached directly, without refresh(), so dragging the bar leaves the row's picker
            // showing the old value until the next refresh.
            view.setOnSeekBarChangeListener(bar)
            // Setting progress in code calls the bar listener with fromUser false, which bumps
            // that setting's revision without writing it. SeekBar clamps values outside 0 to 255.
            refreshers.add { view.progress = value() }
            line.addView(view, LinearLayout.LayoutParams(0, -2, 1f))
        }
        if (button != null) {
            line.addView(Button(this).apply {
                setText(R.string.set)
                // Wrapped like the picker, so the button's write shows at once.
                setOnClickListener { button.onClick(it); refresh() }
            })
        }
        root.addView(line)
    }

    /** Shows the stored values again, and the time entries in order of hour, then minute. */
    private fun refresh() {
        for (r in refreshers) r()
        // multipleTime() holds the entries as two parallel lists, hours and minutes, read by the
        // same index.
        val data = multipleTime()
        // Built as a new list before the clears below, so no entry is lost. The list is sorted by
        // EntryHourComparator, with ties broken by EntryMinuteComparator.
        val sorted = data.hours().indices.map { TimeEntry(data.hours()[it], data.minutes()[it]) }
            .sortedWith(EntryHourComparator.then(EntryMinuteComparator))
        // The stored lists are rewritten in sorted order, so each position shown equals its
        // storage position.
        data.hours().clear()
        data.minutes().clear()
        entries.removeAllViews()
        for ((index, entry) in sorted.withIndex()) {
            data.hours().add(entry.hour())
            data.minutes().add(entry.minute())
            // Zero-padded, so hour 7 and minute 5 show as 07:05.
            val text = String.format("%02d:%02d", entry.hour(), entry.minute())
            entries.addView(TextView(this).apply {
                this.text = text
                textSize = 18f
                setOnClickListener {
                    selected = index
                    // The index is stored before the dialog opens, for ClearMultipleTimeListener
                    // on the positive button. Closing the dialog in any way calls refresh(), so
                    // the list shows the result.
                    AlertDialog.Builder(this@dallelia).setMessage(getString(R.string.delete_entry, text))
                        .setPositiveButton(R.string.delete, ClearMultipleTimeListener)
                        .setNegativeButton(R.string.cancel, ConfirmDialogNoOpListener)
                        .setOnCancelListener(DialogCancelListener)
                        .setOnDismissListener { refresh() }
                        .show()
                }
            })
        }
    }
}
