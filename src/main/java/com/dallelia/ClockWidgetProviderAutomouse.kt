/*
 * Runs a home-screen app widget whose tap toggles the lock state held by dallelia and whose button
 * opens the dallelia activity. Broadcasts enter through onReceive. For the framework update
 * action, super.onReceive first reaches onUpdate, and then a daily repeating alarm is rescheduled
 * that sends the same action again. For the per-widget click action built by createButtonIntent,
 * the lock state is toggled and saved, and OnLock_ServiceAutomouse is started or stopped. onUpdate
 * compares the tracked widget ids with the manager's current list and, when anything changed or a
 * redraw was requested, rebuilds every widget's RemoteViews through updateWidget. The companion
 * object holds flags and lists shared by every receiver instance in the process, and the two lists
 * stay null until the first onUpdate creates them.
 */
package com.dallelia

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar

/**
 * The system creates a fresh receiver instance for each broadcast, so anything that must outlive
 * one callback lives in the companion object instead of instance fields.
 */
class ClockWidgetProviderAutomouse : AppWidgetProvider() {

    companion object WidgetHelper {
        // ===== COMPANION OBJECT - STATIC VARIABLES =====

        private var needsRedraw = true
        private var alarmEnabled = true
        private var clockEnabled = false
        private var pendingRefresh = false
        private var overlayActive = false
        private var updating = false

        /**
         * Ids already drawn. The helpers below dereference this list with !!, so they may run only
         * after onUpdate has created it.
         */
        private var appWidgetIdList: ArrayList<Int?>? = null
        private var bitmapSlots: ArrayList<BitmapSlot>? = null
        /**
         * Set by scheduleDailyUpdate and reused by cancelAlarm. Being static, it is null again
         * after a process restart.
         */
        private var alarmIntent: PendingIntent? = null

        /**
         * Returns true only for an id not yet tracked, and onUpdate treats that as a reason to
         * redraw.
         */
        private fun addWidgetId(id: Int): Boolean {
            if (containsWidgetId(id)) {
                return false
            }
            appWidgetIdList!!.add(id)
            return true
        }

        private fun clearBitmaps() {
            // Drops each slot's bitmap reference before emptying the list, so no slot held
            // elsewhere keeps its bitmap.
            val it = bitmapSlots!!.iterator()
            while (it.hasNext()) {
                it.next().setBitmap(null)
            }
            bitmapSlots!!.clear()
        }

        /**
         * Linear scan. Each boxed Int? entry is compared by value with id.
         */
        private fun containsWidgetId(id: Int): Boolean {
            val ids: List<Int?> = appWidgetIdList!!
            var index = 0
            while (index < ids.size) {
                if (ids[index] == id) {
                    return true
                }
                index++
            }
            return false
        }

        private fun removeWidgetId(id: Int): Boolean {
            val ids: MutableList<Int?> = appWidgetIdList!!
            var index = 0
            while (index < ids.size) {
                if (ids[index] == id) {
                    // remove(element) on a list of Int? removes the first equal element rather
                    // than the one at an index; the loop stopped at the first match, so both are
                    // the same entry.
                    ids.remove(ids[index])
                    return true
                }
                index++
            }
            return false
        }

        /**
         * Returns true if any tracked id is missing from ids. For example, tracked [3, 7, 9]
         * against ids [7, 9, 12] removes 3 and returns true, while 12 is left for onUpdate to add.
         */
        private fun removeStaleWidgetIds(ids: IntArray): Boolean {
            var changed = false
            val stale: MutableList<Int?> = ArrayList<Int?>()
            val trackedIds: List<Int?> = appWidgetIdList!!
            var trackedIndex = 0
            while (trackedIndex < trackedIds.size) {
                var isKnown = false
                var knownIndex = 0
                while (knownIndex < ids.size) {
                    if (trackedIds[trackedIndex] == ids[knownIndex]) {
                        isKnown = true
                        break
                    }
                    knownIndex++
                }
                if (!isKnown) {
                    stale.add(trackedIds[trackedIndex])
                }
                trackedIndex++
            }
            // Removal runs only after the scan, so the list being walked never shrinks mid-loop
            // and no entry is skipped.
            val staleIt = stale.iterator()
            while (staleIt.hasNext()) {
                if (removeWidgetId(staleIt.next()!!)) {
                    changed = true
                }
            }
            return changed
        }

        fun setRedrawNeeded(flag: Boolean) {
            needsRedraw = flag
        }

        fun setAlarmEnabled(flag: Boolean) {
            alarmEnabled = flag
        }

        fun setClockEnabled(flag: Boolean) {
            clockEnabled = flag
        }

        fun setRefreshPending(flag: Boolean) {
            pendingRefresh = flag
        }

        fun setOverlayActive(flag: Boolean) {
            overlayActive = flag
        }

        fun isRedrawNeeded(): Boolean {
            return needsRedraw
        }

        fun isAlarmEnabled(): Boolean {
            return alarmEnabled
        }

        fun isClockEnabled(): Boolean {
            return clockEnabled
        }

        fun isRefreshPending(): Boolean {
            return pendingRefresh
        }

        fun isOverlayActive(): Boolean {
            return overlayActive
        }

        private fun resolveDrawableId(context: Context, name: String): Int {
            // getIdentifier returns 0 when no drawable of that name exists in the package.
            return context.getResources().getIdentifier(name, "drawable", context.getPackageName())
        }

        /**
         * inQuotes goes to 1 on an opening quote, and characters are skipped while it is 1. The
         * closing quote makes it 2, which resets it to 0 without testing that quote. So "'min' H"
         * gives false, and "HH:mm" returns true at the first unquoted m.
         */
        private fun hasMinuteField(s: String): Boolean {
            var inQuotes = 0
            var index = 0
            while (index < s.length) {
                if (s.get(index) == '\'') {
                    inQuotes++
                }
                if (inQuotes != 1) {
                    if (inQuotes == 2) {
                        inQuotes = 0
                    } else if (s.get(index) == 'm') {
                        return true
                    }
                }
                index++
            }
            return false
        }

        /**
         * Same quote rule as hasMinuteField, but it matches 's' or 'S'. "HH:mm" gives false, and
         * "'s' HH:mm:ss" finds the unquoted s after the second colon.
         */
        private fun hasSecondField(s: String): Boolean {
            var inQuotes = 0
            var index = 0
            while (index < s.length) {
                if (s.get(index) == '\'') {
                    inQuotes++
                }
                if (inQuotes != 1) {
                    if (inQuotes == 2) {
                        inQuotes = 0
                    } else if (s.get(index) == 's' || s.get(index) == 'S') {
                        return true
                    }
                }
                index++
            }
            return false
        }

        /**
         * Points a repeating alarm at this receiver with the update action and the current widget
         * ids, so each firing passes through onReceive, which calls this again and replaces the
         * alarm.
         */
        private fun scheduleDailyUpdate(context: Context) {
            val updateIntent = Intent(context, ClockWidgetProviderAutomouse::class.java)
            updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
            updateIntent.putExtra(
                "appWidgetIds",
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context, ClockWidgetProviderAutomouse::class.java)
                )
            )
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Seconds since midnight, e.g. 14:30:05 gives 52205. Only exactly 00:00:00 gives 0.
            val elapsed = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) +
                calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)
            // The target is 00:00:01 today when elapsed is 0, otherwise 00:00:01 tomorrow. A
            // lenient Calendar rolls day + 1 past the month's end into the next month.
            calendar.set(
                year,
                month,
                if (elapsed < 1) day else day + 1,
                0,
                0,
                1
            )
            val alarmManager = context.getSystemService("alarm") as AlarmManager
            // Request code 0 and this action must match the ones in cancelAlarm, or that method
            // cannot find this PendingIntent.
            alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                ClockWidgetProvider.GetPendingIntentFlag()
            )
            // Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock time. 86400000 ms is 24 hours.
            alarmManager.setRepeating(
                0,
                calendar.getTimeInMillis(),
                86400000L,
                alarmIntent
            )
        }

        fun stopLockService(context: Context) {
            // The end request (isend=true) is sent only while isAutoBrightness() is true.
            if (OnLock_ServiceAutomouse.isAutoBrightness()) {
                val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
                intent.putExtra("isend", true)
                ContextCompat.startForegroundService(context, intent)
            }
        }

        fun startLockService(context: Context) {
            val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
            intent.putExtra("isend", false)
            ContextCompat.startForegroundService(context, intent)
        }

        fun startLockServiceIfAllowed(context: Context, force: Boolean) {
            // Without force, nothing is sent while isAutoBrightness() is true. With force, the
            // start request goes out regardless.
            if (!force && OnLock_ServiceAutomouse.isAutoBrightness()) {
                return
            }
            val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
            intent.putExtra("isend", false)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Same start request as startLockService, plus the file name and repeat flag as extras.
         */
        fun startLockServiceWithFile(
            context: Context,
            sFileName: String,
            isRepeat: Boolean
        ) {
            val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
            intent.putExtra("isend", false)
            intent.putExtra("sFileName", sFileName)
            intent.putExtra("bRepeatAutomouse", isRepeat)
            ContextCompat.startForegroundService(context, intent)
        }

        fun requestOverlayPermission(context: Context, enabled: Boolean) {
            val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
            intent.putExtra("bPermission", true)
            ContextCompat.startForegroundService(context, intent)
        }

        fun requestUsagePermission(context: Context, enabled: Boolean) {
            val intent = Intent(context, OnLock_ServiceAutomouse::class.java)
            intent.putExtra("bPermission2", true)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Redraws through OnLock_ServiceAutomouse.updateWidget. When a redraw is pending, it first
         * starts the service or draws the dial, refreshes dallelia and recomputes the clock and
         * overlay flags.
         */
        fun refreshWidgets(context: Context?, appWidgetManager: AppWidgetManager) {
            val readyState = dallelia
            // Returns without touching needsRedraw, so a pending redraw is still done on a later
            // call once the lock is enabled.
            if (!readyState.lockState().isEnabled()) {
                return
            }
            if (isRedrawNeeded()) {
                try {
                    if (!OnLock_ServiceAutomouse.isAutoBrightness()) {
                        if (context != null) {
                            startLockServiceIfAllowed(context, false)
                        }
                    } else if (context != null) {
                        OnLock_ServiceAutomouse.drawDial(context, false)
                    }
                    if (context != null) {
                        readyState.refresh(context)
                    }
                    setRefreshPending(false)
                    // Starts as true and is cleared below when neither text can show minutes.
                    setClockEnabled(true)
                    setOverlayActive(readyState.lockState().handMode() == 1)
                    var lockText = readyState.lockState().fileName()
                    var widgetText = readyState.widgetState().textName()
                    if (isRefreshPending()) {
                        if (((!hasSecondField(lockText)) || readyState.widgetState().alphaLimit() <= 0) &&
                            ((!hasSecondField(widgetText)) || readyState.lockState().speed() <= 0)
                        ) {
                            setRefreshPending(false)
                        }
                    } else {
                        lockText = lockText.replace("s".toRegex(), "")
                        lockText = lockText.replace("S".toRegex(), "")
                        widgetText = widgetText.replace("s".toRegex(), "")
                        widgetText = widgetText.replace("S".toRegex(), "")
                        lockText = lockText.trim { it <= ' ' }
                        widgetText = widgetText.trim { it <= ' ' }
                    }
                    if (isClockEnabled()) {
                        // For example, lockText "HH:mm" with alphaLimit 0 and widgetText "HH" make
                        // both sides true, so the clock flag is cleared. A positive alphaLimit
                        // would keep it set.
                        if (((!hasMinuteField(lockText)) ||
                                readyState.widgetState().alphaLimit() <= 0) &&
                            ((!hasMinuteField(widgetText)) ||
                                readyState.lockState().speed() <= 0)
                        ) {
                            setClockEnabled(false)
                        }
                    }
                } catch (ex: Exception) {
                    // Leaves the redraw flag set and skips updateWidget, so the next call retries
                    // the whole pass.
                    ex.printStackTrace()
                    setRedrawNeeded(true)
                    return
                }
            }
            if (context != null) {
                OnLock_ServiceAutomouse.updateWidget(context)
            }
            // Cleared even when context is null and nothing was redrawn.
            setRedrawNeeded(false)
        }
    }

    // ===== INNER CLASS - BITMAP SLOT =====

    class BitmapSlot {
        /**
         * The single bitmap reference a slot holds. clearBitmaps sets it to null.
         */
        private var bitmap: Bitmap? = null

        fun setBitmap(b: Bitmap?) {
            bitmap = b
        }
    }

    // ===== WIDGET LIFECYCLE CALLBACKS =====

    override fun onReceive(context: Context, intent: Intent?) {
        // AppWidgetProvider.onReceive dispatches the standard actions to onUpdate and the other
        // callbacks before the checks below run.
        super.onReceive(context, intent)
        val action = intent!!.getAction()
        // Runs for every update broadcast, including the alarm's own, so the alarm is set again at
        // each firing.
        if (action == "android.appwidget.action.APPWIDGET_UPDATE") {
            scheduleDailyUpdate(
                context
            )
        } else if (action == "android.appwidget.action.APPWIDGET_DISABLED") {
            cancelAlarm(context)
        } else if (action!!.contains("okopenthedoor")) {
            val bButton = intent.getExtras()!!.getBoolean("bButton")
            setRedrawNeeded(true)
            // The button target only opens the dallelia activity and leaves the lock state
            // unchanged. needsRedraw is still set to true.
            if (bButton) {
                val launchIntent = Intent()
                launchIntent.setClass(context, dallelia::class.java)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(launchIntent)
                return
            }
            // canDrawOverlays exists only from API 23, so older devices skip both the permission
            // check and this early service start.
            if (Build.VERSION.SDK_INT >= 23) {
                // Without overlay permission, the activity is opened instead and the lock state
                // stays as it was.
                if (!Settings.canDrawOverlays(context)) {
                    val permissionIntent = Intent()
                    permissionIntent.setClass(context, dallelia::class.java)
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(permissionIntent)
                    return
                }
                startLockService(context)
            }
            // Flips the lock state, which the background drawable in updateWidget then reflects.
            if (dallelia.lockState().isEnabled()) {
                dallelia.lockState().setEnabled(false)
            } else {
                dallelia.lockState().setEnabled(true)
            }
            // Kept with the settings, so a later settings reload keeps the lock state.
            dallelia.saveSettings(context)
            // The start is forced, so it is sent even while isAutoBrightness() is true.
            if (!dallelia.lockState().isEnabled()) {
                stopLockService(context)
            } else {
                startLockServiceIfAllowed(context, true)
            }
            OnLock_ServiceAutomouse.removeOverlays(false)
            OnLock_ServiceAutomouse.refreshOverlay()
            // Redraws every instance of this provider, because they all show the same toggled
            // state.
            val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, ClockWidgetProviderAutomouse::class.java)
            )
            var index = 0
            while (index < widgetIds.size) {
                updateWidget(context, AppWidgetManager.getInstance(context), widgetIds[index], widgetIds)
                index++
            }
            dallelia.setLastHour(dallelia.dateTickState() + 1)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Skips the call while another pass has not reset updating. Both exits below clear the
        // flag.
        if (!updating) {
            updating = true
            // Recreating the id list on a pending redraw empties it, so every current id is added
            // again and counts as new.
            if (ClockWidgetProviderAutomouse.appWidgetIdList == null
                || isRedrawNeeded()) {
                ClockWidgetProviderAutomouse.appWidgetIdList = ArrayList<Int?>()
            }
            if (ClockWidgetProviderAutomouse.bitmapSlots == null
                || isRedrawNeeded()) {
                ClockWidgetProviderAutomouse.bitmapSlots =
                    ArrayList<ClockWidgetProviderAutomouse.BitmapSlot>()
            }
            // Works from the manager's full id list rather than appWidgetIds, so an update for one
            // instance redraws all of them.
            val latestIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, ClockWidgetProviderAutomouse::class.java)
            )
            if (removeStaleWidgetIds(latestIds)) {
                setRedrawNeeded(true)
            }
            var index = 0
            while (index < latestIds.size) {
                if (addWidgetId(latestIds[index])) {
                    setRedrawNeeded(true)
                }
                index++
            }
            if (isRedrawNeeded()) {
                try {
                    // Bitmaps are cleared and dallelia is refreshed only when a redraw is due. A
                    // failure keeps the flag set for the next call.
                    clearBitmaps()
                    if (!dallelia.isReady()) {
                        dallelia.refresh(context)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    setRedrawNeeded(true)
                    updating = false
                    return
                }
            }
            var index2 = 0
            while (index2 < latestIds.size) {
                updateWidget(context, appWidgetManager, latestIds[index2], latestIds)
                index2++
            }
            setRedrawNeeded(false)
            updating = false
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    // ===== PRIVATE HELPER METHODS =====

    private fun createButtonIntent(
        context: Context,
        viewId: Int,
        widgetId: Int,
        widgetIds: IntArray,
        bButton: Boolean
    ): PendingIntent {
        val intent = Intent(context, ClockWidgetProviderAutomouse::class.java)
        // The action carries the widget id, so each instance gets its own PendingIntent, since
        // intent matching compares the action but not the extras.
        intent.setAction("okopenthedoor" + widgetId)
        intent.putExtra("viewId", viewId)
        intent.putExtra("appWidgetIds", widgetIds)
        intent.putExtra("bButton", bButton)
        // viewId as the request code keeps the layout and button intents of the same widget apart.
        return PendingIntent.getBroadcast(
            context,
            viewId,
            intent,
            ClockWidgetProvider.GetPendingIntentFlag()
        )
    }

    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService("alarm") as AlarmManager
        // After a process restart alarmIntent is null; the same request code and intent as
        // scheduleDailyUpdate's give the PendingIntent back, so the daily alarm is still cancelled.
        if (ClockWidgetProviderAutomouse.alarmIntent == null) {
            ClockWidgetProviderAutomouse.alarmIntent = PendingIntent.getBroadcast(context, 0,
                Intent(context, ClockWidgetProviderAutomouse::class.java).setAction("android.appwidget.action.APPWIDGET_UPDATE"),
                ClockWidgetProvider.GetPendingIntentFlag())
        }
        if (ClockWidgetProviderAutomouse.alarmIntent != null) {
            ClockWidgetProviderAutomouse.alarmIntent!!.cancel()
            alarmManager.cancel(ClockWidgetProviderAutomouse.alarmIntent)
        }
    }

    /**
     * Builds fresh RemoteViews for one widget: the background, the tint, the button style and two
     * click targets. It then pushes them with updateAppWidget.
     */
    private fun updateWidget(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        widgetIds: IntArray
    ) {
        try {
            val remoteViews = RemoteViews(
                context.getPackageName(),
                R.layout.hellowidget_layout1
            )
            // Resets the color, the resource and the bitmap on the background view. Then exactly
            // one branch below sets one of them.
            remoteViews.setInt(
                R.id.widgetlayoutbg,
                "setBackgroundColor",
                Color.argb(0, 0, 0, 0)
            )
            remoteViews.setInt(
                R.id.widgetlayoutbg,
                "setBackgroundResource",
                android.R.color.transparent
            )
            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)
            val widgetState = dallelia
            // An empty bgName picks a drawable by lock state. Any other value uses the saved
            // okbg1.png from the app's files directory.
            when (widgetState.widgetState().bgName()) {
                "" -> {
                    remoteViews.setInt(
                        R.id.widgetlayoutbg,
                        "setBackgroundResource",
                        if (widgetState.lockState().isEnabled()) {
                            resolveDrawableId(context, "clockchecko")
                        } else {
                            resolveDrawableId(context, "clockcheckx")
                        }
                    )
                }
                else -> {
                    val backgroundFile = File(
                        context.getFilesDir().toString(),
                        "okbg1.png"
                    )
                    // When the file is missing, the background stays cleared.
                    if (backgroundFile.exists()) {
                        remoteViews.setImageViewBitmap(
                            R.id.widgetlayoutbg,
                            BitmapFactory.decodeFile(backgroundFile.getAbsolutePath())
                        )
                    }
                }
            }
            // By the Color.argb signature, colors()[0] is alpha and indices 1 to 3 are red, green
            // and blue.
            remoteViews.setInt(
                R.id.widgetlayout,
                "setBackgroundColor",
                Color.argb(
                    widgetState.widgetState().colors()[0],
                    widgetState.widgetState().colors()[1],
                    widgetState.widgetState().colors()[2],
                    widgetState.widgetState().colors()[3]
                )
            )
            // Compares the sum of the three color channels with 576. For example, white gives 765,
            // which selects imgbtn_states, and 128 per channel gives 384, which selects
            // imgbtn_states1.
            if ((widgetState.widgetState().colors()[1] +
                    widgetState.widgetState().colors()[2]) +
                widgetState.widgetState().colors()[3] > 576) {
                remoteViews.setInt(
                    R.id.mybutton,
                    "setBackgroundResource",
                    R.drawable.imgbtn_states
                )
            } else {
                remoteViews.setInt(
                    R.id.mybutton,
                    "setBackgroundResource",
                    R.drawable.imgbtn_states1
                )
            }
            // The whole layout sends bButton=false, which toggles the lock. The button sends
            // bButton=true, which opens the activity.
            remoteViews.setOnClickPendingIntent(
                R.id.widgetlayout,
                createButtonIntent(context, R.id.widgetlayout, widgetId, widgetIds, false)
            )
            remoteViews.setOnClickPendingIntent(
                R.id.mybutton,
                createButtonIntent(context, R.id.mybutton, widgetId, widgetIds, true)
            )
            manager.updateAppWidget(widgetId, remoteViews)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Marks a redraw so the next onUpdate rebuilds everything.
            setRedrawNeeded(true)
        }
    }
}
