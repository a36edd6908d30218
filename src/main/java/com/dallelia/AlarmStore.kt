/*
 * Keeps the alarm list, the editor's entry and the settings groups in memory. The list is written
 * as a JSON array to alarms.json, and the groups go to the "settings" preferences. Listeners
 * change fields and bump revision counters, which live in memory only. The time helpers compute
 * each alarm's next firing and also leave it in shared result fields, which every later call
 * overwrites. A new alarm needs createAlarm and then addAlarm, which saves the list and registers
 * one AlarmManager alarm per future entry, each aimed at OnLock_Service.
 */
package com.dallelia

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.icu.util.ChineseCalendar
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * The alarm list (ids 0..399) with its schedule and texts, and every settings group of the app,
 * persisted in the app's own storage. dallelia's companion is the one instance.
 */
open class AlarmStore {

    /** The main settings group, written by the settings screen's listeners. */
    class Settings {
        /**
         * Initial values double as defaults. loadSettings reads each key with a fresh object's
         * field as the fallback, so a key never saved keeps the value set here.
         */
        @JvmField var lockDisabled = false; @JvmField var autoLock = false; @JvmField var sensorEnabled = false
        @JvmField var longClickHide = 0; @JvmField var controlMode = 0; @JvmField var lockCode = ""
        @JvmField var opacity = 100; @JvmField var speed = 15; @JvmField var pointerSize = 136
        @JvmField var scale = 100; @JvmField var panelAlpha = 100; @JvmField var clickInterval = 0
        @JvmField var clickDuration = 0; @JvmField var clickOffset = 0; @JvmField var clickCount = 0
        @JvmField var repeatHours = 0; @JvmField var repeatCount = 0; @JvmField var step = 0
        @JvmField var soundEnabled = true; @JvmField var mainEnabled = true
        @JvmField var scheduleEnabled = false; @JvmField var serviceEnabled = false

        fun isLockDisabled() = lockDisabled
        fun isAutoLock() = autoLock
        fun isSensorEnabled() = sensorEnabled
        fun setLongClickHide(v: Int) { longClickHide = v }
        fun getControlMode() = controlMode
        fun getLockCode() = lockCode
        fun setLockCode(v: String) { lockCode = v }
        fun getOpacity() = opacity
        fun setOpacity(v: Int) { opacity = v }
        fun getSpeed() = speed
        fun setSpeed(v: Int) { speed = v }
        fun getPointerSize() = pointerSize
        fun setPointerSize(v: Int) { pointerSize = v }
        fun setScale(v: Int) { scale = v }
        fun getPanelAlpha() = panelAlpha
        fun setPanelAlpha(v: Int) { panelAlpha = v }
        fun getClickInterval() = clickInterval
        fun setClickInterval(v: Int) { clickInterval = v }
        fun setClickDuration(v: Int) { clickDuration = v }
        fun setClickOffset(v: Int) { clickOffset = v }
        fun getClickCount() = clickCount
        fun setClickCount(v: Int) { clickCount = v }
        fun getRepeatHours() = repeatHours
        fun setRepeatHours(v: Int) { repeatHours = v }
        fun getRepeatCount() = repeatCount
        fun setRepeatCount(v: Int) { repeatCount = v }
        fun getStep() = step
        fun setStep(v: Int) { step = v }
        fun isSoundEnabled() = soundEnabled
        fun setSoundEnabled(v: Boolean) { soundEnabled = v }
        fun isMainEnabled() = mainEnabled
        fun setMainEnabled(v: Boolean) { mainEnabled = v }
        fun isScheduleEnabled() = scheduleEnabled
        fun setScheduleEnabled(v: Boolean) { scheduleEnabled = v }
        fun isServiceEnabled() = serviceEnabled
        fun setServiceEnabled(v: Boolean) { serviceEnabled = v }
    }

    /** Days and hours of the timer group. */
    class TimerSettings {
        @JvmField var days = 0
        @JvmField var hours = 0
        fun getDays() = days
        fun setDays(v: Int) { days = v }
        fun getHours() = hours
        fun setHours(v: Int) { hours = v }
    }

    /** The alarm tuning group; its listeners write the fields directly. */
    class AlarmSettings {
        /**
         * Saved as one comma-joined string in the order saveSettings lists the fields, and
         * loadSettings reads it back by position. Adding a field means appending it in both
         * places. A stored string with fewer than twelve numbers makes that read throw.
         */
        var rangeA = 0; var rangeB = 0; var valueC = 0; var valueE = 0; var valueF = 0; var valueG = 0
        var valueJ = 0; var valueK = 0; var valueO = 0; var zeroTen = 0; @JvmField var peak = 0; @JvmField var wValue = 0
        fun setPeak(v: Int) { peak = v }
        fun setWValue(v: Int) { wValue = v }
    }

    /** Levels of the first engine group. */
    class Engine1Settings {
        var levelA = 0
        var levelB = 0
        @JvmField var engine1Level = 0
        fun setEngine1Level(v: Int) { engine1Level = v }
    }

    /** The lock toggle and what the lock widget shows with it. */
    class LockState {
        @JvmField var enabled = false; @JvmField var handMode = 0; @JvmField var fileName = ""; @JvmField var speed = 0
        fun isEnabled() = enabled
        fun setEnabled(v: Boolean) { enabled = v }
        fun handMode() = handMode
        fun fileName() = fileName
        fun speed() = speed
    }

    /** The editor's time entries: parallel hour and minute lists, kept aligned by position. */
    class MultipleTime {
        /**
         * Saved as two separate comma lists, and nothing ties their lengths together. Code that
         * adds or removes an entry must change both lists at the same index.
         */
        @JvmField val hours = ArrayList<Int>()
        @JvmField val minutes = ArrayList<Int>()
        fun hours() = hours
        fun minutes() = minutes
    }

    /**
     * Holds the list in sortAlarmList order. cCAlarmDataListSortText is a title-ordered copy
     * rebuilt on every sort, and deleteAlarm removes entries from both.
     */
    @JvmField var cCAlarmDataList = ArrayList<dallelia.Alarm>()
    @JvmField var cCAlarmDataListSortText = ArrayList<dallelia.Alarm>()
    /**
     * In this class these flags are only ever set to true, by loadAlarmList, loadSettings and
     * loadWidgetIds. isReady checks the first two.
     */
    @JvmField var isAlarmListLoaded = false
    @JvmField var isSettingsLoaded = false
    @JvmField var isWidgetIdsLoaded = false
    /**
     * Returned alike by getWidgetSettings, getWidgetStyle, getConfig and widgetState, and replaced
     * wholesale by loadSettings.
     */
    @JvmField var widgetSettings = dallelia.ClockConfig()
    /**
     * The editor's entry, returned by both alarm() and reminder(). createAlarm copies it, and
     * saveSettings stores it as JSON under the key editor.
     */
    @JvmField var currentEntry = newEditor()
    @JvmField var alarmData = MultipleTime()
    @JvmField var alarmSettings = AlarmSettings()
    @JvmField var engine1Settings = Engine1Settings()
    @JvmField var customTypeface: Typeface? = null
    @JvmField var sortMode = 0
    /** Filled by every time calculation: the time found and 1 when it is still ahead. */
    @JvmField var nextTriggerTime = 0L
    /**
     * Shared by every caller. getNextAlarm, activeCount, the text helpers and rescheduleAlarms all
     * go through getAlarmTimeMillis, so read these right after the call whose result is wanted.
     */
    @JvmField var nextTriggerFlag = 0
    /** Filled by calcNextTime. */
    @JvmField var nextHour = 0
    /**
     * Also overwritten whenever getAlarmTimeMillis handles an interval or timer alarm, since that
     * branch calls calcNextTime.
     */
    @JvmField var nextMinute = 0
    private var settings = Settings()
    private var timerSettings = TimerSettings()
    private var lockState = LockState()
    private var lockType = 0
    private var changeCount = 0
    /**
     * Set by createAlarm and read by addAlarm. It stays set afterwards, so a repeated addAlarm
     * stops at the contains check.
     */
    private var newAlarm: dallelia.Alarm? = null
    private val widgetFilters = HashMap<Int, Int>()
    /**
     * Both stay -1 until selectWidget or loadWidget runs. loadWidget stores -1 when the widget has
     * no entry.
     */
    private var selectedWidgetId = -1
    private var selectedFilterId = -1

    /**
     * Revision counters are kept in memory only. saveSettings does not write them, so each process
     * starts them at 0. Callers read a counter, add one and write it back, and Int arithmetic
     * wraps to negative past Int.MAX_VALUE.
     */
    private var dayRev = 0; private var hourRev = 0; private var minuteRev = 0; private var durationRev = 0
    private var reminderRev = 0; private var offsetRev = 0; private var countRev = 0; private var repeatRev = 0
    private var amPmRev = 0; private var multipleRev = 0; private var speedRev = 0; private var clickRev = 0
    private var switchRev = 0; private var opacityRev = 0; private var pointerSizeRev = 0; private var scaleRev = 0
    private var panelAlphaRev = 0; private var repeatHoursRev = 0; private var repeatCountRev = 0
    private var stepRev = 0; private var daysRev = 0; private var hoursRev = 0

    fun dayRevision() = dayRev
    fun setDayRevision(v: Int) { dayRev = v }
    fun hourRevision() = hourRev
    fun setHourRevision(v: Int) { hourRev = v }
    fun minuteRevision() = minuteRev
    fun setMinuteRevision(v: Int) { minuteRev = v }
    fun durationRevision() = durationRev
    fun setDurationRevision(v: Int) { durationRev = v }
    fun reminderRevision() = reminderRev
    fun setReminderRevision(v: Int) { reminderRev = v }
    fun offsetRevision() = offsetRev
    fun setOffsetRevision(v: Int) { offsetRev = v }
    fun countRevision() = countRev
    fun setCountRevision(v: Int) { countRev = v }
    fun repeatRevision() = repeatRev
    fun setRepeatRevision(v: Int) { repeatRev = v }
    fun amPmRevision() = amPmRev
    fun setAmPmRevision(v: Int) { amPmRev = v }
    fun multipleRevision() = multipleRev
    fun setMultipleRevision(v: Int) { multipleRev = v }
    fun getSpeedRevision() = speedRev
    fun setSpeedRevision(v: Int) { speedRev = v }
    fun getClickRevision() = clickRev
    fun setClickRevision(v: Int) { clickRev = v }
    fun getSwitchRevision() = switchRev
    fun setSwitchRevision(v: Int) { switchRev = v }
    fun getOpacityRevision() = opacityRev
    fun setOpacityRevision(v: Int) { opacityRev = v }
    fun getPointerSizeRevision() = pointerSizeRev
    fun setPointerSizeRevision(v: Int) { pointerSizeRev = v }
    fun getScaleRevision() = scaleRev
    fun setScaleRevision(v: Int) { scaleRev = v }
    fun getPanelAlphaRevision() = panelAlphaRev
    fun setPanelAlphaRevision(v: Int) { panelAlphaRev = v }
    fun getRepeatHoursRevision() = repeatHoursRev
    fun setRepeatHoursRevision(v: Int) { repeatHoursRev = v }
    fun getRepeatCountRevision() = repeatCountRev
    fun setRepeatCountRevision(v: Int) { repeatCountRev = v }
    fun getStepRevision() = stepRev
    fun setStepRevision(v: Int) { stepRev = v }
    fun getDaysRevision() = daysRev
    fun setDaysRevision(v: Int) { daysRev = v }
    fun getHoursRevision() = hoursRev
    fun setHoursRevision(v: Int) { hoursRev = v }

    /**
     * Several accessors below are aliases for the same objects. getCountdownStore returns this
     * store itself.
     */
    fun settings() = settings
    fun getSettings() = settings
    fun timerSettings() = timerSettings
    fun lockState() = lockState
    fun getLockType() = lockType
    fun alarm() = currentEntry
    fun reminder() = currentEntry
    fun multipleTime() = alarmData
    fun getWidgetSettings() = widgetSettings
    fun getWidgetStyle() = widgetSettings
    fun getConfig() = widgetSettings
    fun widgetState() = widgetSettings
    fun getChangeCount() = changeCount
    fun setChangeCount(v: Int) { changeCount = v }
    fun getCountdownStore() = this

    // ---- the alarm list ----

    fun getAlarms() = cCAlarmDataList
    fun getScheduledItems() = cCAlarmDataList
    fun isAlarmsLoaded() = isAlarmListLoaded
    fun isSettingsLoaded() = isSettingsLoaded
    fun isReady() = isSettingsLoaded && isAlarmListLoaded

    private fun alarmFile(ctx: Context) = File(ctx.filesDir, "alarms.json")

    /**
     * A missing file gives an empty list. The old list is replaced only after every entry has
     * parsed, so if any step throws, the previous list and its flag stay as they were.
     */
    fun loadAlarmList(ctx: Context) {
        val list = ArrayList<dallelia.Alarm>()
        val file = alarmFile(ctx)
        if (file.exists()) {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) list.add(dallelia.Alarm.fromJson(array.getJSONObject(i)))
        }
        cCAlarmDataList = list
        isAlarmListLoaded = true
        sortAlarmList()
    }
    fun loadAlarms(ctx: Context) = loadAlarmList(ctx)

    /**
     * Rewrites the whole file each time, in the list's current sorted order.
     */
    fun saveAlarmList(ctx: Context) {
        val array = JSONArray()
        for (alarm in cCAlarmDataList) array.put(alarm.toJson())
        alarmFile(ctx).writeText(array.toString())
    }
    fun saveAlarms(ctx: Context) = saveAlarmList(ctx)

    /** Saves what goes with the list: the change count and the editor's state. */
    fun saveAlarmState(ctx: Context) = saveSettings(ctx)

    /** Reloads settings and alarms from storage. */
    fun refreshAlarms(ctx: Context) {
        loadSettings(ctx)
        loadAlarmList(ctx)
    }
    fun refresh(ctx: Context) = refreshAlarms(ctx)
    fun restoreOnBoot(ctx: Context) = refreshAlarms(ctx)

    /** Orders the list by next firing, equal ones by start, and the text copy by title. */
    fun sortAlarmList() {
        // Two passes work because sortWith is stable. The second sort keeps the start order among
        // entries with equal gaps, so swapping these lines would swap which key leads.
        cCAlarmDataList.sortWith(AlarmStartComparator)
        cCAlarmDataList.sortWith(AlarmGapComparator)
        // A fresh ArrayList each time, so sorting it never disturbs cCAlarmDataList. sortedBy is
        // stable too, so equal titles keep the main order.
        cCAlarmDataListSortText = ArrayList(cCAlarmDataList.sortedBy { it.getTitle() })
    }
    fun prepareAlarms() = sortAlarmList()

    /**
     * Id -1 picks the first alarm in sorted order. Both forms give null on an empty list or an
     * unknown id.
     */
    fun findAlarm(id: Int): dallelia.Alarm? =
        if (id == -1) cCAlarmDataList.firstOrNull() else cCAlarmDataList.firstOrNull { it.id == id }

    /** The earliest alarm still ahead, or null. */
    fun getNextAlarm(): dallelia.Alarm? {
        // Equal times go to the earlier alarm in list order. Each getAlarmTimeMillis call
        // overwrites nextTriggerTime, so afterwards those fields describe the last alarm
        // evaluated, not necessarily the one returned.
        val now = System.currentTimeMillis()
        return cCAlarmDataList.filter { getAlarmTimeMillis(it) > now }.minByOrNull { getAlarmTimeMillis(it) }
    }

    /**
     * Counts alarms whose next firing is after the current time, so one-time alarms already past
     * are not counted.
     */
    fun activeCount(): Int {
        val now = System.currentTimeMillis()
        return cCAlarmDataList.count { getAlarmTimeMillis(it) > now }
    }

    /** A new one-time alarm from the editor's countdown, due that long from now. */
    fun createAlarm(): dallelia.Alarm {
        val e = currentEntry
        val due = Calendar.getInstance()
        // Seconds from now. For example, day 1, hour 2, minute 3, second 4 gives
        // ((1*24+2)*60+3)*60+4 = 93784 seconds.
        due.add(Calendar.SECOND, ((e.day * 24 + e.hour) * 60 + e.minute) * 60 + e.second)
        val alarm = e.copy()
        // Takes the lowest id in 0..399 not yet in the list, or -1 when all 400 are taken, which
        // addAlarm then refuses. Two createAlarm calls before addAlarm pick the same id.
        alarm.id = (0..399).firstOrNull { id -> cCAlarmDataList.none { it.id == id } } ?: -1
        alarm.setDate(due)
        alarm.start = System.currentTimeMillis()
        // Clearing these flags keeps getAlarmTimeMillis out of its interval/timer branch. Whether
        // the weekly, monthly or yearly branch applies still follows the copied repeatInfo.
        alarm.isInterval = false
        alarm.isTimer = false
        alarm.isLunar = false
        newAlarm = alarm
        return alarm
    }
    fun getNewAlarm() = newAlarm

    /** Adds the alarm that createAlarm made, saves the list and schedules it. */
    fun addAlarm(ctx: Context) {
        // Without a prior createAlarm this returns at once. The id and contains checks keep a
        // refused or already added alarm out.
        val alarm = newAlarm ?: return
        if (alarm.id < 0 || cCAlarmDataList.contains(alarm)) return
        cCAlarmDataList.add(alarm)
        // Sorting before saving keeps the file in sorted order. rescheduleAlarms then re-registers
        // every future alarm, not only the new one.
        sortAlarmList()
        saveAlarmList(ctx)
        rescheduleAlarms(ctx)
    }

    /** Removes and unschedules an alarm; deleteImage also removes its picture. */
    fun deleteAlarm(ctx: Context, id: Int, deleteImage: Boolean) {
        cCAlarmDataList.removeAll { it.id == id }
        cCAlarmDataListSortText.removeAll { it.id == id }
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and cancelAlarm then
        // does nothing.
        cancelAlarm(ctx, alarmPendingIntent(ctx, id, PendingIntent.FLAG_NO_CREATE))
        // The picture is dallelia1_<id>.jpg in filesDir. A missing file makes delete return false,
        // which is ignored.
        if (deleteImage) File(ctx.filesDir, "dallelia1_$id.jpg").delete()
        saveAlarmList(ctx)
    }

    // ---- times ----

    /** The next firing of an interval or timer alarm into nextHour / nextMinute, and its time. */
    fun calcNextTime(alarm: dallelia.Alarm): Long {
        val base = alarm.baseTime()
        val step = alarm.repeatLength * 60000L
        var next = base
        val now = System.currentTimeMillis()
        // For example, base 09:00, repeatLength 30 minutes and now 10:10 give steps = 70/30+1 = 3
        // and next = 10:30, strictly after now for an interval. A base still ahead, or a
        // repeatLength of 0, returns the base unchanged.
        if (step > 0 && base <= now) {
            var steps = (now - base) / step + 1
            // A timer stops after its count of repeats; an interval goes on.
            if (alarm.isTimer) steps = minOf(steps, alarm.repeatCount.toLong())
            // With a timer whose repeatCount is 2, the same example caps steps at 2 and gives
            // 10:00, which is already past. A repeatCount of 0 keeps the base.
            next = base + steps * step
        }
        val cal = Calendar.getInstance()
        cal.timeInMillis = next
        nextHour = cal[Calendar.HOUR_OF_DAY]
        nextMinute = cal[Calendar.MINUTE]
        return next
    }
    /**
     * Overloads refresh(ctx) by parameter type. It runs calcNextTime only for its effect on
     * nextHour and nextMinute.
     */
    fun refresh(alarm: dallelia.Alarm) { calcNextTime(alarm) }
    fun refreshedHour() = nextHour
    fun refreshedMinute() = nextMinute

    /** The time of the alarm's next firing in ms; a one-time alarm keeps its date even when past. */
    fun getAlarmTimeMillis(alarm: dallelia.Alarm): Long {
        val now = System.currentTimeMillis()
        val repeat = alarm.repeatInfo
        // Branch order matters. An interval or timer flag wins over any weekly, monthly or yearly
        // repeat, and an alarm with none of these uses its base time.
        val time = if (alarm.isInterval || alarm.isTimer) {
            calcNextTime(alarm)
        } else if (repeat.isWeekly || repeat.isMonthly || repeat.isYearly) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, alarm.hour)
            cal.set(Calendar.MINUTE, alarm.minute)
            cal.set(Calendar.SECOND, alarm.second)
            cal.set(Calendar.MILLISECOND, 0)
            // The first day from today on that matches the repeat and is still ahead.
            var days = 0
            // For example, with now 08:00 and the alarm at 07:00, today's 07:00 is past, so the
            // loop moves on until repeat.matches accepts a later day. After 400 steps it stops and
            // returns that day even without a match.
            while (days < 400 && !(cal.timeInMillis > now && repeat.matches(cal))) {
                // Adding whole days rolls months and years over while keeping the time of day set
                // above.
                cal.add(Calendar.DAY_OF_MONTH, 1)
                days++
            }
            cal.timeInMillis
        } else {
            alarm.baseTime()
        }
        nextTriggerTime = time
        nextTriggerFlag = if (time > now) 1 else 0
        return time
    }
    /**
     * A null alarm gives 0 and leaves nextTriggerTime and nextTriggerFlag untouched.
     */
    fun getAlarmTime(alarm: dallelia.Alarm?) = if (alarm == null) 0L else getAlarmTimeMillis(alarm)
    fun alarmTime(alarm: dallelia.Alarm) = getAlarmTimeMillis(alarm)

    // ---- texts ----

    /** A string resource by name, "" when there is none. */
    fun getLocalizedString(ctx: Context, name: String): String {
        // An empty name skips the lookup, and getIdentifier returns 0 for unknown names. Both end
        // in the empty result.
        val id = if (name.isEmpty()) 0 else ctx.resources.getIdentifier(name, "string", ctx.packageName)
        return if (id <= 0) "" else ctx.getString(id)
    }
    fun getLocalizedText(ctx: Context, name: String) = getLocalizedString(ctx, name)

    /** A colour resource by name, 0 when there is none. */
    fun getColorPref(ctx: Context, name: String): Int {
        val id = ctx.resources.getIdentifier(name, "color", ctx.packageName)
        // 0 as a colour int is fully transparent black, so a missing resource draws nothing
        // visible.
        return if (id <= 0) 0 else ContextCompat.getColor(ctx, id)
    }

    /** Time left as days and h:mm:ss, e.g. "1d 02:03:04"; units spells "1d 2h 3m 4s". */
    fun formatRemainingTime(ctx: Context, ms: Long, units: Boolean): String {
        // The sign is dropped, so an overdue time formats like time left. For example, 125000 ms
        // gives "00:02:05", or "2m 5s" with units, where hours appear only when nonzero but
        // minutes always do.
        val total = Math.abs(ms) / 1000
        val d = total / 86400
        val h = total / 3600 % 24
        val m = total / 60 % 60
        val s = total % 60
        val days = if (d > 0) "${d}d " else ""
        return if (units) days + (if (h > 0) "${h}h " else "") + "${m}m ${s}s"
        else days + String.format("%02d:%02d:%02d", h, m, s)
    }
    fun formatDuration(ctx: Context, ms: Long, units: Boolean) = formatRemainingTime(ctx, ms, units)

    /** The time of day on the 12-hour clock, e.g. "7:05". */
    fun formatTime(hour: Int, minute: Int) = String.format("%d:%02d", if (hour % 12 == 0) 12 else hour % 12, minute)
    /** AM or PM in the device's language. */
    fun formatTimePrefix(hour: Int, minute: Int): String = DateFormatSymbols().amPmStrings[if (hour < 12) 0 else 1]
    fun formatTimePrefixShort(hour: Int, minute: Int) = formatTimePrefix(hour, minute).take(1)

    /** The alarm's next time with its AM/PM prefix, e.g. "PM 7:05". */
    fun formatAlarmTime(ctx: Context, alarm: dallelia.Alarm, withPrefix: Boolean) = clockText(alarm, if (withPrefix) " " else null)

    /** The next firing's time of day, after its AM/PM prefix and the separator when one is given. */
    private fun clockText(alarm: dallelia.Alarm, separator: String?): String {
        // Goes through getAlarmTimeMillis, so building any time text overwrites nextTriggerTime.
        // For interval or timer alarms it also overwrites nextHour and nextMinute.
        val cal = Calendar.getInstance()
        cal.timeInMillis = getAlarmTimeMillis(alarm)
        val h = cal[Calendar.HOUR_OF_DAY]
        val m = cal[Calendar.MINUTE]
        // With separator "\n" and hour 0, minute 30, this yields the AM string, a line break and
        // "12:30".
        return (if (separator != null) formatTimePrefix(h, m) + separator else "") + formatTime(h, m)
    }

    /**
     * Null when no alarm matches, and id -1 names the first alarm. URLDecoder turns + into a space
     * and throws IllegalArgumentException on a malformed % sequence.
     */
    fun getAlarmName(id: Int): String? {
        val alarm = findAlarm(id) ?: return null
        return URLDecoder.decode(alarm.getTitle(), "UTF-8")
    }
    fun getAlarmTitle(id: Int) = getAlarmName(id)

    /** The alarm's time of day; layout 1 puts the prefix on its own line. */
    fun getAlarmText(id: Int, layout: Int) = findAlarm(id)?.let { clockText(it, if (layout == 1) "\n" else " ") } ?: ""
    fun getAlarmTimeText(id: Int, layout: Int) = getAlarmText(id, layout)

    /** Time left to the alarm, or "alreadyover" once it is past; null when there is no alarm. */
    fun getRemainTimeText(ctx: Context, id: Int, layout: Int): String? {
        val alarm = findAlarm(id) ?: return null
        val left = getAlarmTimeMillis(alarm) - System.currentTimeMillis()
        // Exactly zero time left still counts as ahead and prints "00:00:00".
        return if (left < 0) getLocalizedString(ctx, "alreadyover") else formatRemainingTime(ctx, left, false)
    }

    /** The detail line: the date of the next firing. */
    fun getAlarmDetail(alarm: dallelia.Alarm): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(getAlarmTimeMillis(alarm))

    /**
     * Month is 0-based as in Calendar.MONTH, so 0 gives January's full name in the default locale.
     */
    fun getMonthName(ctx: Context, month: Int): String = DateFormatSymbols().months[month]
    fun getMonthTitle(ctx: Context, month: Int): String = DateFormatSymbols().shortMonths[month]
    /** Weekday index 0 is Monday and 6 is Sunday, as the calendar orders them. */
    fun getWeekdayName(ctx: Context, index: Int): String = DateFormatSymbols().shortWeekdays[(index + 1) % 7 + 1]

    /**
     * intervalType 1 means days and 2 means weeks. Any other value falls to months, with interval
     * as the format argument.
     */
    fun describeInterval(ctx: Context, repeat: dallelia.RepeatInfo): String = ctx.getString(
        when (repeat.intervalType) { 1 -> R.string.every_days; 2 -> R.string.every_weeks; else -> R.string.every_months },
        repeat.interval)
    /**
     * Bit i of weekDays picks shortWeekdays[i + 1], whose index 1 is Sunday. For example, weekDays
     * 34 sets bits 1 and 5 and gives "Mon,Fri" in English.
     */
    fun describeWeekly(ctx: Context, repeat: dallelia.RepeatInfo): String =
        (0..6).filter { repeat.weekDays and (1 shl it) != 0 }.joinToString(",") { DateFormatSymbols().shortWeekdays[it + 1] }
    fun describeMonthly(ctx: Context, repeat: dallelia.RepeatInfo): String = ctx.getString(R.string.monthly, repeat.monthDay)
    /**
     * repeat.month is 1-based here, so 1 maps to shortMonths[0] and a month of 0 throws.
     */
    fun describeYearly(ctx: Context, repeat: dallelia.RepeatInfo): String =
        ctx.getString(R.string.yearly, DateFormatSymbols().shortMonths[repeat.month - 1], repeat.monthDay)

    /**
     * The name is relative to filesDir. An empty name or a missing file falls back to
     * Typeface.DEFAULT.
     */
    fun loadCustomTypeface(ctx: Context, name: String) {
        val file = File(ctx.filesDir, name)
        customTypeface = if (name.isNotEmpty() && file.exists()) Typeface.createFromFile(file) else Typeface.DEFAULT
    }

    // ---- widget ids ----

    /** Reads the widget id to selected alarm id pairs kept in the named preferences file. */
    fun loadWidgetIds(ctx: Context, fileName: String) {
        // Clears first, so widgets dropped from the file disappear here too. getSharedPreferences
        // wants the name without .xml. Entries with a non-numeric key or a non-Int value are
        // skipped.
        widgetFilters.clear()
        for ((key, value) in ctx.getSharedPreferences(fileName.removeSuffix(".xml"), 0).all) {
            if (value is Int) key.toIntOrNull()?.let { widgetFilters[it] = value }
        }
        isWidgetIdsLoaded = true
    }
    fun loadRecentWidgetIds(ctx: Context, fileName: String) = loadWidgetIds(ctx, fileName)
    fun isRecentWidgetIdsLoaded() = isWidgetIdsLoaded
    fun getFilterId(widgetId: Int) = widgetFilters[widgetId] ?: -1
    fun selectWidget(widgetId: Int) { selectedWidgetId = widgetId }
    fun loadWidget(widgetId: Int) { selectedFilterId = getFilterId(widgetId) }

    // ---- settings ----

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("settings", 0)

    /**
     * apply() updates the preferences in memory at once and writes to disk in the background.
     * Revision counters and widgetFilters are not part of this save. Keys here must match
     * loadSettings one for one.
     */
    fun saveSettings(ctx: Context) {
        val e = prefs(ctx).edit()
        with(settings) {
            e.putBoolean("lockDisabled", lockDisabled).putBoolean("autoLock", autoLock).putBoolean("sensorEnabled", sensorEnabled)
            e.putInt("longClickHide", longClickHide).putInt("controlMode", controlMode).putString("lockCode", lockCode)
            e.putInt("opacity", opacity).putInt("speed", speed).putInt("pointerSize", pointerSize).putInt("scale", scale)
            e.putInt("panelAlpha", panelAlpha).putInt("clickInterval", clickInterval).putInt("clickDuration", clickDuration)
            e.putInt("clickOffset", clickOffset).putInt("clickCount", clickCount).putInt("repeatHours", repeatHours)
            e.putInt("repeatCount", repeatCount).putInt("step", step).putBoolean("soundEnabled", soundEnabled)
            e.putBoolean("mainEnabled", mainEnabled).putBoolean("scheduleEnabled", scheduleEnabled)
            e.putBoolean("serviceEnabled", serviceEnabled)
        }
        e.putInt("timerDays", timerSettings.days).putInt("timerHours", timerSettings.hours)
        with(alarmSettings) {
            e.putString("alarmSettings", listOf(rangeA, rangeB, valueC, valueE, valueF, valueG, valueJ, valueK, valueO, zeroTen, peak, wValue).joinToString(","))
        }
        e.putString("engine1Settings", listOf(engine1Settings.levelA, engine1Settings.levelB, engine1Settings.engine1Level).joinToString(","))
        with(lockState) { e.putBoolean("lock", enabled).putInt("handMode", handMode).putString("fileName", fileName).putInt("lockSpeed", speed) }
        e.putInt("lockType", lockType).putInt("changeCount", changeCount).putInt("sortMode", sortMode)
        e.putString("editor", currentEntry.toJson().toString())
        // Each list is joined on its own. An empty list stores an empty string, which ints() reads
        // back as null, leaving the list empty.
        e.putString("entryHours", alarmData.hours.joinToString(",")).putString("entryMinutes", alarmData.minutes.joinToString(","))
        e.putString("widget", widgetSettings.toJson().toString())
        e.apply()
    }

    /**
     * Each group is replaced by a new object rather than updated. References taken earlier from
     * settings(), lockState(), alarm() and the others keep the old values.
     */
    fun loadSettings(ctx: Context) {
        val p = prefs(ctx)
        settings = Settings().apply {
            lockDisabled = p.getBoolean("lockDisabled", lockDisabled); autoLock = p.getBoolean("autoLock", autoLock)
            sensorEnabled = p.getBoolean("sensorEnabled", sensorEnabled); longClickHide = p.getInt("longClickHide", longClickHide)
            controlMode = p.getInt("controlMode", controlMode); lockCode = p.getString("lockCode", lockCode)!!
            opacity = p.getInt("opacity", opacity); speed = p.getInt("speed", speed); pointerSize = p.getInt("pointerSize", pointerSize)
            scale = p.getInt("scale", scale); panelAlpha = p.getInt("panelAlpha", panelAlpha)
            clickInterval = p.getInt("clickInterval", clickInterval); clickDuration = p.getInt("clickDuration", clickDuration)
            clickOffset = p.getInt("clickOffset", clickOffset); clickCount = p.getInt("clickCount", clickCount)
            repeatHours = p.getInt("repeatHours", repeatHours); repeatCount = p.getInt("repeatCount", repeatCount)
            step = p.getInt("step", step); soundEnabled = p.getBoolean("soundEnabled", soundEnabled)
            mainEnabled = p.getBoolean("mainEnabled", mainEnabled); scheduleEnabled = p.getBoolean("scheduleEnabled", scheduleEnabled)
            serviceEnabled = p.getBoolean("serviceEnabled", serviceEnabled)
        }
        timerSettings = TimerSettings().apply { days = p.getInt("timerDays", 0); hours = p.getInt("timerHours", 0) }
        alarmSettings = AlarmSettings()
        // An absent or empty string leaves the group at its zeros. A non-numeric part throws
        // NumberFormatException.
        ints(p.getString("alarmSettings", null))?.let { v ->
            with(alarmSettings) {
                rangeA = v[0]; rangeB = v[1]; valueC = v[2]; valueE = v[3]; valueF = v[4]; valueG = v[5]
                valueJ = v[6]; valueK = v[7]; valueO = v[8]; zeroTen = v[9]; peak = v[10]; wValue = v[11]
            }
        }
        engine1Settings = Engine1Settings()
        ints(p.getString("engine1Settings", null))?.let { v ->
            engine1Settings.levelA = v[0]; engine1Settings.levelB = v[1]; engine1Settings.engine1Level = v[2]
        }
        lockState = LockState().apply {
            enabled = p.getBoolean("lock", false); handMode = p.getInt("handMode", 0)
            fileName = p.getString("fileName", "")!!; speed = p.getInt("lockSpeed", 0)
        }
        lockType = p.getInt("lockType", 0)
        changeCount = p.getInt("changeCount", 0)
        sortMode = p.getInt("sortMode", 0)
        // Without a saved editor, the entry starts over as newEditor's ten-minute countdown.
        currentEntry = p.getString("editor", null)?.let { dallelia.Alarm.fromJson(JSONObject(it)) } ?: newEditor()
        alarmData = MultipleTime()
        ints(p.getString("entryHours", null))?.let { alarmData.hours.addAll(it) }
        ints(p.getString("entryMinutes", null))?.let { alarmData.minutes.addAll(it) }
        widgetSettings = p.getString("widget", null)?.let { dallelia.ClockConfig.fromJson(JSONObject(it)) } ?: dallelia.ClockConfig()
        // Set last, so a throw during any earlier read leaves isSettingsLoaded false while some
        // groups are already replaced.
        isSettingsLoaded = true
    }
    fun readSettings(ctx: Context) = loadSettings(ctx)

    /** The editor starts with a ten-minute countdown. */
    private fun newEditor() = dallelia.Alarm().apply { minute = 10 }

    /**
     * For example, "3,15,0" gives [3, 15, 0], and null or an empty string gives null. An empty
     * part, as in "3,,0", throws NumberFormatException.
     */
    private fun ints(s: String?): List<Int>? = if (s.isNullOrEmpty()) null else s.split(",").map { it.toInt() }

    // ---- scheduling and boot ----

    private fun servicePendingIntent(ctx: Context, requestCode: Int, action: String, flag: Int): PendingIntent? {
        // requestCode also travels as an extra. From API 26 a foreground-service PendingIntent is
        // used, so the start is allowed from the background. FLAG_IMMUTABLE is always added, and
        // apps targeting API 31 must state mutability.
        val intent = Intent(ctx, OnLock_Service::class.java).setAction(action).putExtra("requestCode", requestCode)
        val flags = flag or PendingIntent.FLAG_IMMUTABLE
        return if (Build.VERSION.SDK_INT >= 26) PendingIntent.getForegroundService(ctx, requestCode, intent, flags)
        else PendingIntent.getService(ctx, requestCode, intent, flags)
    }

    /**
     * Action and request code both carry the id, so each alarm gets its own PendingIntent. Extras
     * alone would not tell them apart.
     */
    private fun alarmPendingIntent(ctx: Context, id: Int, flag: Int) = servicePendingIntent(ctx, id, "com.dallelia.gogogo$id", flag)

    /**
     * Cancels both at AlarmManager and on the PendingIntent itself, so a later FLAG_NO_CREATE
     * lookup finds nothing. A null argument does nothing.
     */
    private fun cancelAlarm(ctx: Context, pi: PendingIntent?) {
        pi ?: return
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        pi.cancel()
    }

    /** One exact alarm per alarm still ahead, starting OnLock_Service with gogogo<id>. */
    fun rescheduleAlarms(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        for (alarm in cCAlarmDataList) {
            val time = getAlarmTimeMillis(alarm)
            if (time <= now) continue
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent, so setting it again replaces
            // that alarm's earlier registration instead of adding one. With this flag the lookup
            // creates the PendingIntent when it is absent.
            val pi = alarmPendingIntent(ctx, alarm.id, PendingIntent.FLAG_UPDATE_CURRENT)!!
            // From API 31 exact alarms need the app's permission to schedule them. Without it the
            // code falls back to an inexact alarm that may fire later.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
        }
    }
    fun scheduleOnBoot(ctx: Context) = rescheduleAlarms(ctx)

    /** Cancels the pending home-key alarm, if one is set. */
    fun resetHomeKeyAlarm(ctx: Context) {
        // Request code 0 is shared with alarm id 0, but the different action keeps the two
        // PendingIntents apart.
        cancelAlarm(ctx, servicePendingIntent(ctx, 0, "com.dallelia.gogogohomekey", PendingIntent.FLAG_NO_CREATE))
    }

    /** Starts the persistent notification's service. */
    fun initOnBoot(ctx: Context) {
        // From API 26 the started service must call startForeground within a few seconds of
        // starting.
        ContextCompat.startForegroundService(ctx, Intent(ctx, OnLock_Service::class.java))
    }

    /** Redraws every widget of the app. */
    fun refreshOnBoot(ctx: Context) {
        val manager = AppWidgetManager.getInstance(ctx)
        for (provider in listOf(CalendarWidgetProvider::class.java, AfterminWidgetProvider::class.java,
                ClockWidgetProviderAutomouse::class.java, ClockWidgetProvider::class.java)) {
            // Providers with no placed widgets are skipped. The others get an explicit update
            // broadcast carrying all their ids.
            val ids = manager.getAppWidgetIds(ComponentName(ctx, provider))
            if (ids.isEmpty()) continue
            ctx.sendBroadcast(Intent(ctx, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }
    }

    /** Starts the countdown service again while alarms are pending. */
    fun restartService(ctx: Context) {
        ContextCompat.startForegroundService(ctx, Intent(ctx, OnLock_ServiceCountdown::class.java).putExtra("isend", false))
    }

    fun initLock(ctx: Context) {
        // Loads settings only the first time. Later calls leave the in-memory groups as they are.
        if (!isSettingsLoaded) loadSettings(ctx)
    }
}
