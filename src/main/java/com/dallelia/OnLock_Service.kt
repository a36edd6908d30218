/*
 * Keeps an ongoing foreground notification that shows a clock and alarm panel, and turns incoming
 * intents into launches of the dallelia activity. onCreate registers a screen on/off receiver and
 * a Handler. onStartCommand posts the foreground notification, starts a ticker that re-posts
 * itself every 30 seconds and redraws the panel when the 12-hour clock hour changes, and then
 * dispatches on the intent's action. updateWidgets builds RemoteViews from AppSettings, one row
 * per displayed alarm, and posts them under the caller's notification id, which is -2 in every
 * call shown and so replaces the foreground notification. Taps on the panel come back through
 * switchButtonListener to the activity, and most state lives in the companion object, where the
 * ticker and the receiver share it.
 */
package com.dallelia

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.dallelia.dallelia.AppSettings
import java.io.File
import java.util.Calendar

/**
 * Runs as a started, unbound service whose lifecycle methods set up and tear down the shared
 * companion state; all drawing goes through the companion's functions.
 */
@SuppressLint("Registered")
class OnLock_Service : Service() {
    /**
     * The receiver field is static. Clearing it after a successful unregister lets onCreate and
     * the null-intent restart path build a fresh receiver instead of reusing one that is no longer
     * registered.
     */
    private fun unregisterScreenReceiver() {
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver)
                screenReceiver = null
            }
        } catch (e: Exception) {
            // Silently ignore - receiver may not be registered
        }
    }

    /**
     * Returning null means clients can only start this service and can never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * appContext must be set before anything calls getAppContext()!!, which includes stopClock,
     * the ticker and updateWidgets.
     */
    override fun onCreate() {
        super.onCreate()
        appContext = this
        serviceRunning = true

        // 이전 리시버 해제 후 재등록
        unregisterScreenReceiver()

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // After the unregister above the field is null, so a new receiver is created and
        // registered exactly once per onCreate.
        if (screenReceiver == null) {
            screenReceiver = OnLock_BroadcastReceiver()
        }
        registerReceiver(screenReceiver, intentFilter)

        // The no-argument Handler uses the looper of the creating thread, which for a service is
        // the main thread. The ticker reposts itself on this handler, and until it exists a tick
        // runs once without being rescheduled.
        handler = Handler()

        // Settings are loaded eagerly here, and updateWidgets also loads them lazily whenever
        // isSettingsLoaded() reports false.
        AppSettings.loadSettings(this)
    }

    /**
     * stopClock still finds appContext set at this point. It removes the queued tick and cancels
     * every notification through the cached manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()

        stopClock()
        serviceRunning = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The manager is cached before cancelAllNotifications is called, because that method
        // returns early while the cache is null.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        cancelAllNotifications(this)

        // Each start re-posts the foreground notification before the intent is examined, and
        // startClock first removes any queued tick, so repeated starts leave a single 30-second
        // chain.
        startForegroundNotification(this)
        startClock()

        val appSettings = AppSettings
        // The first redraw puts each row's configured alarm in that row. When alarmIndex is not
        // -1, a second redraw with isAlarm true follows and shows that single alarm in every row;
        // posted last under the same id -2, it is the panel that stays visible.
        if (appSettings.getWidgetSettings().getDisplayCount() > 0 || appSettings.getAlarms().size > 0) {
            updateWidgets(this, -2, false)
        }
        if (alarmIndex != -1)
            updateWidgets(this, -2, true)
        // A null intent is what the system delivers when it recreates a START_STICKY service. In
        // that case the screen receiver is registered again and no action is dispatched.
        if (intent == null) {
            unregisterScreenReceiver()
            val intentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            screenReceiver = OnLock_BroadcastReceiver()
            registerReceiver(screenReceiver, intentFilter)

            return START_STICKY
        } else {
            // Actions are dispatched only when the intent carries extras, so an intent with an
            // action but no extras only gets the redraws above.
            if (intent.extras != null) {
                val bundle = intent.extras
                // When the "isend" extra is true, the service drops its foreground state together
                // with the notification and stops itself; the value it returns changes nothing for
                // a service that has stopped itself.
                if (bundle!!.getBoolean("isend")) {
                    stopForeground(true)
                    stopSelf()
                    return START_STICKY
                } else {
                    val action = intent.action
                    if (action != null) {
                        // Alarms are reloaded before matching, so that launched slots and the -4
                        // reset below work on current data.
                        appSettings.refreshAlarms(appContext!!)
                        val notFound = (-1)
                        var alarmSlot: Int = notFound
                        // The plain action takes its slot from the "requestCode" extra. The
                        // suffixed form "com.dallelia.gogogo<N>" encodes the slot in the
                        // action itself. Only 0..399 are matched, so other suffixes leave
                        // alarmSlot at -1 and nothing is launched.
                        if (action == "com.dallelia.gogogo") {
                            alarmSlot = intent.getIntExtra("requestCode", notFound)
                        } else {
                            for (i in 0..399) {
                                if (action == "com.dallelia.gogogo" + i) {
                                    alarmSlot = i
                                    break
                                }
                            }
                        }
                        // The home-key action matches none of the numbered forms, so alarmSlot is
                        // -1 here. Its requestCode extra decides what happens: -2 and -3 launch
                        // with different Uniqid values, -4 resets and reschedules the home-key
                        // alarm and returns without launching, and any other value, including a
                        // missing extra read as -1, launches with no Uniqid at all.
                        if (action == "com.dallelia.gogogohomekey") {
                            val requestCode = intent.getIntExtra("requestCode", notFound)
                            val launchIntent = Intent()
                            launchIntent.setClass(appContext!!, dallelia::class.java)
                            when (requestCode) {
                                -2 -> launchIntent.putExtra("Uniqid", "gogogohomekey")
                                -3 -> launchIntent.putExtra("Uniqid", "gogogohomekey1")
                                -4 -> {
                                    val settings = AppSettings
                                    settings.refreshAlarms(appContext!!)
                                    settings.resetHomeKeyAlarm(appContext!!)
                                    settings.rescheduleAlarms(appContext!!)
                                    return START_STICKY
                                }
                            }
                            // NEW_TASK is required because this starts an activity from a
                            // Service context, outside any task; with CLEAR_TOP and SINGLE_TOP an
                            // existing dallelia activity is reused and gets the extras
                            // through onNewIntent.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            appContext!!.startActivity(launchIntent)
                        } else if (alarmSlot >= 0 && alarmSlot < 400) {
                            // For example, the action "com.dallelia.gogogo17" launches the
                            // activity with alarmindex 17 and Uniqid "AlarmReceiver".
                            val launchIntent = Intent()
                            launchIntent.setClass(appContext!!, dallelia::class.java)
                            launchIntent.putExtra("Uniqid", "AlarmReceiver")
                            launchIntent.putExtra("alarmindex", alarmSlot)
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            appContext!!.startActivity(launchIntent)
                        }
                    }
                }
            }
        }
        // Reached when the intent has no extras or no action, when it matches no known action, or
        // after a home-key launch.
        return START_STICKY
    }


    /**
     * Receives the broadcasts built by createClickPendingIntent when the panel or a row button is
     * tapped. The action is "clicknotification" followed by the widget id; bButton tells whether a
     * button was hit rather than the whole panel, and nStatusRow gives the row index.
     */
    class switchButtonListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            // The intent and its action must both be non-null here, and any action that does not
            // start with the prefix is ignored.
            val action = intent!!.action
            if (action!!.startsWith("clicknotification")) {
                // The prefix is 17 characters long, so "clicknotification-2" gives the substring
                // "-2" and appWidgetId -2. A suffix that is not an integer makes parseInt throw.
                val strNum = action.substring(17)
                val appWidgetId = Integer.parseInt(strNum)
                val launchIntent = Intent()
                launchIntent.setClass(context, dallelia::class.java)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                launchIntent.putExtra("Uniqid", "ClickWidget")
                launchIntent.putExtra("appWidgetId", appWidgetId)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(context, ClockWidgetProvider::class.java)
                // The ids of all ClockWidgetProvider home-screen widgets are sent along with the
                // tapped id.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                launchIntent.putExtra("appWidgetIds", appWidgetIds)
                // Both extras are read with !!, so the broadcast must carry extras; the intents
                // built by createClickPendingIntent always do.
                launchIntent.putExtra("bButton", intent.extras!!.getBoolean("bButton"))
                launchIntent.putExtra("nStatusRow", intent.extras!!.getInt("nStatusRow"))
                context.startActivity(launchIntent)
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so that the
                // launched activity can be seen.
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                // Resetting the shared alarm index to -1 makes the next onStartCommand skip the
                // isAlarm redraw.
                setAlarmIndex(-1)
            }
        }
    }

    /**
     * Each run copies the wall clock into the shared calendar and redraws only when Calendar.HOUR
     * (0 to 11) differs from lastHour. Because lastHour starts at -1, the first run in a process
     * always redraws. For example, moving from 1:59 to 2:00 changes HOUR from 1 to 2 and triggers
     * updateWidgets at the next tick, at most 30 seconds later.
     */
    private object ClockTicker : Runnable {
        @SuppressLint("NewApi")
        override fun run() {
            try {
                setCurrentTimeMillis(System.currentTimeMillis())
                getCalendar().timeInMillis = getCurrentTimeMillis()
                val hour = getCalendar().get(Calendar.HOUR)
                if (hour != getLastHour()) {
                    setLastHour(hour)
                    updateWidgets(getAppContext()!!, -2, false)
                }
            } finally {
                // The reschedule sits in finally, so an exception during the redraw does not end
                // the chain. Only stopClock's removeCallbacks ends it, and while handler is null
                // no repost happens.
                handler?.postDelayed(this, 1000 * 30)
            }
        }
    }

    companion object {
        /**
         * A single shared reference is kept so that removeCallbacks in stopClock matches the
         * Runnable that postDelayed queued.
         */
        private val clockTicker = ClockTicker

        private var serviceRunning = false
        private var screenReceiver: BroadcastReceiver?= null

        private var handler: Handler? = null

        /**
         * Holds the service instance set in onCreate. The ticker, stopClock and updateWidgets all
         * dereference it with !!, so they depend on onCreate having run first.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField var appContext: Context? = null

        /**
         * currentTimeMillis, calendar and lastHour are written only by the ticker, which compares
         * lastHour across runs.
         */
        @JvmField var currentTimeMillis: Long = 0
        @JvmField var calendar = Calendar.getInstance()
        @JvmField var lastHour = -1
        /**
         * Index of the alarm for the isAlarm redraw, with -1 meaning none. onStartCommand checks
         * it, and switchButtonListener resets it after each tap.
         */
        @JvmField var alarmIndex = -1
        /**
         * Cached by onStartCommand and startForegroundNotification; cancelAllNotifications does
         * nothing while it is null.
         */
        private var notificationManager: NotificationManager? = null

        /**
         * Builds the tap intent for one view. The view id is used as the request code, so the
         * panel and each row button get separate PendingIntents, and the widget id is placed in
         * the action after the "clicknotification" prefix that switchButtonListener parses.
         */
        private fun createClickPendingIntent(context: Context, viewId: Int, appWidgetId: Int, bButton: Boolean ,nStatusRow : Int): PendingIntent {
            val intent = Intent(context, switchButtonListener::class.java)
            intent.action = "clicknotification$appWidgetId"
            intent.putExtra("viewId", viewId)
            intent.putExtra("bButton", bButton)
            intent.putExtra("nStatusRow", nStatusRow)

            // 버튼 클릭 → 다시 브로드캐스트 수신
            return PendingIntent.getBroadcast(context, viewId, intent, ClockWidgetProvider.pendingIntentFlag)
        }
        fun getCurrentTimeMillis(): Long {
            return currentTimeMillis
        }
        fun getAppContext(): Context? {
            return appContext
        }
        fun getCalendar(): Calendar {
            return calendar
        }
        fun getLastHour(): Int {
            return lastHour
        }
        fun setCurrentTimeMillis(currentTimeMillis: Long) {
            OnLock_Service.currentTimeMillis = currentTimeMillis
        }
        fun setLastHour(lastHour: Int) {
            OnLock_Service.lastHour = lastHour
        }
        fun getAlarmIndex(): Int {
            return alarmIndex
        }
        fun setAlarmIndex(alarmIndex: Int) {
            OnLock_Service.alarmIndex = alarmIndex
        }
        fun getNotificationManager(): NotificationManager? {
            return notificationManager
        }
        fun setNotificationManager(notificationManager: NotificationManager?) {
            OnLock_Service.notificationManager = notificationManager
        }

        /**
         * Posts a minimal foreground notification under id -2 on channel "-2", which from Android
         * O on is created with low importance and no sound. Below Jelly Bean nothing is posted and
         * startForeground is never called.
         */
        fun startForegroundNotification(context: Service) {
            notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification bar icon
            val id = -2
            val currentapiVersion = Build.VERSION.SDK_INT
            if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val channel = NotificationChannel(id.toString(), "Channel 1", importance)
                    channel.setSound(null, null)
                    notificationManager!!.createNotificationChannel(channel)
                }
                // The addNotification extra and request code 1 are the same ones updateWidgets
                // uses, so both notifications open the activity through the same PendingIntent
                // slot.
                val notificationIntent = Intent(context, dallelia::class.java)
                notificationIntent.putExtra("addNotification", true)

                // NEW_TASK is needed when the activity is started from a notification outside
                // any task.
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    notificationIntent,
                    ClockWidgetProvider.pendingIntentMutableFlag
                )
                val notificationBuilder = NotificationCompat.Builder(context, id.toString())
                notificationBuilder.setContentIntent(pendingIntent)

                // Calendar.HOUR runs from 0 to 11, so 0 maps to the h12 icon and every hour gets
                // an icon; 3 PM gives 3 and therefore h3.
                when(Calendar.getInstance()[Calendar.HOUR]) {
                    0 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h12)
                    }
                    1 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h1)
                    }
                    2 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h2)
                    }
                    3 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h3)
                    }
                    4 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h4)
                    }
                    5 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h5)
                    }
                    6 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h6)
                    }
                    7 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h7)
                    }
                    8 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h8)
                    }
                    9 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h9)
                    }
                    10 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h10)
                    }
                    11 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h11)
                    }
                }

                notificationBuilder.setContentTitle(AppSettings.getLocalizedText(context, "widgetnoti"))
                // The later setAutoCancel(false) wins, so a tap leaves the notification in place.
                // Ongoing status and FLAG_NO_CLEAR keep it from being swiped away or cleared with
                // the others.
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.setOngoing(true)
                notificationBuilder.setAutoCancel(false)
                // Minimum priority affects versions before O; from O on, the low-importance
                // channel above governs how the notification is shown.
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN)

                val notification = notificationBuilder.build()
                notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or
                        Notification.FLAG_NO_CLEAR
                // The service becomes foreground with id -2. updateWidgets later calls notify with
                // the same id and replaces this notification's content with the panel.
                context.startForeground(
                    id,
                    notification
                )
            }
        }

        /**
         * Cancels every notification this app has posted, and does nothing until a manager has
         * been cached.
         */
        fun cancelAllNotifications(context: Context) {
            if (notificationManager == null) return
            notificationManager!!.cancelAll()
        }
        /**
         * The first tick runs at once on the caller's thread, and later ticks arrive through
         * handler every 30 seconds.
         */
        fun startClock() {
            stopClock()
            clockTicker.run()
        }
        /**
         * Besides dropping the queued tick, this cancels all notifications and dereferences
         * appContext, so it needs onCreate to have run.
         */
        fun stopClock() {
            if (handler != null) handler!!.removeCallbacks(clockTicker)
            cancelAllNotifications(getAppContext()!!)
        }

        /**
         * Builds the notification panel in steps: it loads any AppSettings data that is missing,
         * picks a layout from layoutType and displayCount, fills one row per displayed alarm, and
         * posts the result under notification id id on a channel named after id. An exception
         * inside a row is caught there, so the remaining rows still render; any other exception
         * abandons the update without posting.
         */
        fun updateWidgets(context: Context, id: Int, isAlarm: Boolean) {
            var remoteViews: RemoteViews? = null
            var displayCount = 0
            try {
                val appSettings = AppSettings
                // 메모리에 없으면 로드
                if (!appSettings.isAlarmsLoaded()) {
                    appSettings.loadAlarms(context)
                    appSettings.prepareAlarms()
                }
                if (!appSettings.isSettingsLoaded()) {
                    appSettings.loadSettings(context)
                }
                if (!appSettings.isRecentWidgetIdsLoaded()) {
                    appSettings.loadRecentWidgetIds(context, "alwaysRecentWidgetIds.xml")
                }
                val currentapiVersion = Build.VERSION.SDK_INT
                // Below Jelly Bean the method returns before building anything, in line with
                // startForegroundNotification.
                if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN) return
                // The channel is created again on every update; calling createNotificationChannel
                // with an existing id updates that channel instead of adding another one.
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    val CHANNEL_ID =
                        id.toString()
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val channel = NotificationChannel(CHANNEL_ID, "Channel Name",
                            importance
                    )
                    channel.setSound(null, null)
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }

                // The shared render cache is replaced by an empty list when it is absent or
                // flagged for refresh, which happens before any text is rendered.
                if (ClockWidgetProvider.canvasCache == null || ClockWidgetProvider.needsRefresh)
                    ClockWidgetProvider.canvasCache = mutableListOf()
                // layoutType 0 and 1 each choose a layout with 1 to 7 rows from displayCount, and
                // any other layoutType uses the single-row layout regardless of count. With
                // layoutType 0 or 1, a displayCount outside 1 to 7 leaves remoteViews null.
                when (appSettings.getWidgetSettings().getLayoutType()) {
                    0-> {
                        when (appSettings.getWidgetSettings().getDisplayCount()) {
                            1 -> {
                                remoteViews = RemoteViews(
                                    context.packageName, R.layout.hellowidget_layout
                                )
                            }
                            2-> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_2
                            )
                            3-> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_3
                            )
                            4-> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_4
                            )
                            5-> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_5
                            )
                            6 -> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_6
                            )
                            7 -> remoteViews = RemoteViews(
                                context.packageName, R.layout.hellowidget_layout_7
                            )
                        }
                    }
                    1-> {
                        when (appSettings.getWidgetSettings().getDisplayCount()) {
                            1 -> {
                                remoteViews = RemoteViews(
                                    context.packageName,
                                    R.layout.hellowidget_layout_1
                                )
                            }
                            2 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_2
                            )
                            3 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_3
                            )
                            4 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_4
                            )
                            5 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_5
                            )
                            6 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_6
                            )
                            7 -> remoteViews = RemoteViews(
                                context.packageName,
                                R.layout.hellowidget_layout_1_7
                            )
                        }
                    }
                    else -> {
                        remoteViews = RemoteViews(
                            context.packageName,
                            R.layout.hellowidget_layout
                        )
                    }
                }
                // These start as the first row's view ids, and the loop reassigns all eight of
                // them for each row.
                var bgID = R.id.widgetlayoutbg
                var imgID = R.id.widgetimgName
                var alarmid = R.id.noalarm
                var remainTimeID = R.id.widgettextRemainTime
                var titleID = R.id.widgettextName
                var timeID = R.id.widgettextTime
                var layoutID = R.id.widgetlayoutName
                var btnID = R.id.mybutton

                displayCount = appSettings.getWidgetSettings().getDisplayCount()

                var alarmindex: Int

                // Row i uses its own numbered view ids and the alarm index configured for that
                // row. Any index past 6 falls back to row one's ids with alarm index -1.
                for (i in 0 until displayCount) {
                    try {
                        alarmindex = when (i) {
                            0-> {
                                bgID = R.id.widgetlayoutbg
                                layoutID = R.id.widgetlayoutName
                                imgID = R.id.widgetimgName
                                alarmid = R.id.noalarm
                                remainTimeID = R.id.widgettextRemainTime
                                titleID = R.id.widgettextName
                                timeID = R.id.widgettextTime
                                btnID = R.id.mybutton

                                AppSettings.getWidgetSettings().getRowAlarmIndex1()
                            }
                            1-> {
                                timeID = R.id.widgettextTime2
                                titleID = R.id.widgettextName2
                                remainTimeID = R.id.widgettextRemainTime2
                                alarmid = R.id.noalarm2
                                imgID = R.id.widgetimgName2
                                layoutID = R.id.widgetlayoutName2
                                bgID = R.id.widgetlayoutbg2
                                btnID = R.id.mybutton2

                                AppSettings.getWidgetSettings().getRowAlarmIndex2()
                            }
                            2-> {
                                timeID = R.id.widgettextTime3
                                titleID = R.id.widgettextName3
                                remainTimeID = R.id.widgettextRemainTime3
                                alarmid = R.id.noalarm3
                                imgID = R.id.widgetimgName3
                                layoutID = R.id.widgetlayoutName3
                                bgID = R.id.widgetlayoutbg3
                                btnID = R.id.mybutton3

                                AppSettings.getWidgetSettings().getRowAlarmIndex3()
                            }
                            3-> {
                                timeID = R.id.widgettextTime4
                                titleID = R.id.widgettextName4
                                remainTimeID = R.id.widgettextRemainTime4
                                alarmid = R.id.noalarm4
                                imgID = R.id.widgetimgName4
                                layoutID = R.id.widgetlayoutName4
                                bgID = R.id.widgetlayoutbg4
                                btnID = R.id.mybutton4

                                AppSettings.getWidgetSettings().getRowAlarmIndex4()
                            }
                            4-> {
                                timeID = R.id.widgettextTime5
                                titleID = R.id.widgettextName5
                                remainTimeID = R.id.widgettextRemainTime5
                                alarmid = R.id.noalarm5
                                imgID = R.id.widgetimgName5
                                layoutID = R.id.widgetlayoutName5
                                bgID = R.id.widgetlayoutbg5
                                btnID = R.id.mybutton5

                                AppSettings.getWidgetSettings().getRowAlarmIndex5()
                            }
                            5-> {
                                timeID = R.id.widgettextTime6
                                titleID = R.id.widgettextName6
                                remainTimeID = R.id.widgettextRemainTime6
                                alarmid = R.id.noalarm6
                                imgID = R.id.widgetimgName6
                                layoutID = R.id.widgetlayoutName6
                                bgID = R.id.widgetlayoutbg6
                                btnID = R.id.mybutton6

                                AppSettings.getWidgetSettings().getRowAlarmIndex6()
                            }
                            6-> {
                                timeID = R.id.widgettextTime7
                                titleID = R.id.widgettextName7
                                remainTimeID = R.id.widgettextRemainTime7
                                alarmid = R.id.noalarm7
                                imgID = R.id.widgetimgName7
                                layoutID = R.id.widgetlayoutName7
                                bgID = R.id.widgetlayoutbg7
                                btnID = R.id.mybutton7

                                AppSettings.getWidgetSettings().getRowAlarmIndex7()
                            }
                            else -> {
                                bgID = R.id.widgetlayoutbg
                                layoutID = R.id.widgetlayoutName
                                imgID = R.id.widgetimgName
                                alarmid = R.id.noalarm
                                remainTimeID = R.id.widgettextRemainTime
                                titleID = R.id.widgettextName
                                timeID = R.id.widgettextTime
                                btnID = R.id.mybutton

                                -1
                            }
                        }
                        // In an alarm redraw every row shows the single shared alarmIndex instead
                        // of its configured alarm.
                        if (isAlarm) {
                            alarmindex = getAlarmIndex()
                        }
                        var title = AppSettings.getAlarmTitle(alarmindex)
                        // Each color is made from four consecutive colors entries passed as alpha,
                        // red, green and blue: entries 40 to 43 give the remaining-time color, 44
                        // to 47 the time color and 48 to 51 the title color.
                        var remainColor = Color.argb(
                            AppSettings.getWidgetSettings().getColors() [40],
                            AppSettings.getWidgetSettings().getColors() [41],
                            AppSettings.getWidgetSettings().getColors() [42],
                            AppSettings.getWidgetSettings().getColors() [43]
                        )

                        val timeColor = Color.argb(
                            AppSettings.getWidgetSettings().getColors() [44],
                            AppSettings.getWidgetSettings().getColors() [45],
                            AppSettings.getWidgetSettings().getColors() [46],
                            AppSettings.getWidgetSettings().getColors() [47]
                        )

                        val titleColor = Color.argb(
                            AppSettings.getWidgetSettings().getColors() [48],
                            AppSettings.getWidgetSettings().getColors() [49],
                            AppSettings.getWidgetSettings().getColors() [50],
                            AppSettings.getWidgetSettings().getColors() [51]
                        )

                        // A null title leaves the time, title and remaining views empty, shows the
                        // "Noalarms" text and hides the image. The render keys are id*100 + i*10
                        // plus 0 to 3 per view, so with id -2 row 0 uses -200, -199, -198 and
                        // -197, and row 1 uses -190 to -187.
                        if (title == null) {
                            remoteViews!!.setImageViewBitmap(
                                timeID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, AppSettings.getLocalizedText(getAppContext()!!, ""), AppSettings.getWidgetSettings().getFontSize().toFloat(), timeColor, timeColor, id * 100 + i * 10, 0, AppSettings.getWidgetSettings().getLayoutType())
                            )
                            remoteViews.setImageViewBitmap(
                                titleID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, AppSettings.getLocalizedText(getAppContext()!!, ""), AppSettings.getWidgetSettings().getFontSize().toFloat(), titleColor, titleColor, id * 100 + 1 + i * 10, 3, AppSettings.getWidgetSettings().getLayoutType())
                            )
                            remoteViews.setImageViewBitmap(
                                remainTimeID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, AppSettings.getLocalizedText(getAppContext()!!, ""), AppSettings.getWidgetSettings().getFontSize().toFloat(), remainColor, remainColor, id * 100 + 2 + i * 10, 1, AppSettings.getWidgetSettings().getLayoutType())
                            )
                            remoteViews.setImageViewBitmap(
                                alarmid, ClockWidgetProvider.pendingRenderText(getAppContext()!!, AppSettings.getLocalizedText(getAppContext()!!, "Noalarms"), AppSettings.getWidgetSettings().getFontSize().toFloat(), titleColor, titleColor, id * 100 + 3 + i * 10, 2, AppSettings.getWidgetSettings().getLayoutType())
                            )

                            remoteViews.setViewVisibility(imgID, View.GONE)
                        } else {
                            // The time text is drawn at 90% of the font size in layout 1 and at
                            // full size otherwise; the title always uses the full size.
                            var fontsize = AppSettings.getWidgetSettings().getFontSize().toFloat()
                            if (AppSettings.getWidgetSettings().getLayoutType() == 1)
                                fontsize *= 0.9f

                            remoteViews!!.setImageViewBitmap(
                                timeID, ClockWidgetProvider.pendingRenderText(getAppContext()!!,
                                    AppSettings.getAlarmTimeText(alarmindex, AppSettings.getWidgetSettings().getLayoutType()), fontsize, timeColor, timeColor, id * 100 + i * 10, 0, AppSettings.getWidgetSettings().getLayoutType())
                            )

                            remoteViews.setImageViewBitmap(
                                titleID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, title, AppSettings.getWidgetSettings().getFontSize().toFloat(), titleColor, titleColor, id * 100 + 1 + i * 10, 3, AppSettings.getWidgetSettings().getLayoutType())
                            )
                            // 이미지
                            val path =
                                getAppContext()!!.filesDir.toString()
                            // drawn becomes true only when an image file exists and decodes to a
                            // non-null bitmap. When drawn stays false, layout 1 falls back to the
                            // noti drawable, and other layouts keep whatever the image view
                            // already has.
                            var drawn = false
                            if (alarmindex != -1)
                            {
                                // Images are read from filesDir as dallelia1_<index>.jpg, so alarm
                                // 3 uses dallelia1_3.jpg.
                                val file = File(path, "dallelia1_" + alarmindex + ".jpg")
                                if (file.exists()) {
                                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                    remoteViews.setImageViewBitmap(imgID, bitmap)
                                    drawn = bitmap != null
                                }
                            }
                            else
                            {
                                // 표시할 알람이 없으면 첫 번째 알람의 이미지를 사용
                                val file = File(path, "dallelia1_" + (if (AppSettings.getAlarms().size > 0) AppSettings.getAlarms().get(0).getImageIndex() else alarmindex) + ".jpg")
                                // With no alarms at all the file name becomes dallelia1_-1.jpg.
                                if (file.exists()) {
                                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                    remoteViews.setImageViewBitmap(imgID, bitmap)
                                    drawn = bitmap != null
                                }
                            }
                            if (!drawn) {
                                if (AppSettings.getWidgetSettings().getLayoutType() == 1) {
                                    val noti = BitmapFactory.decodeResource(context.resources, R.drawable.noti)
                                    remoteViews.setImageViewBitmap(imgID, noti)
                                }
                            }

                            // The size is reset to the unscaled value before the remaining-time
                            // text, which drops the 0.9 factor used for the time text.
                            fontsize =
                                AppSettings.getWidgetSettings().getFontSize().toFloat()
                            val remainText = AppSettings.getRemainTimeText(getAppContext()!!, alarmindex, AppSettings.getWidgetSettings().getLayoutType())
                            if (remainText != null) {
                                // A remaining-time text longer than 14 characters is drawn at 80%
                                // size and one longer than 11 at 90%, truncated to a whole number,
                                // so 20 becomes 16 or 18.
                                if (remainText.length > 14)
                                    fontsize = (fontsize * 0.8).toInt().toFloat()
                                else if (remainText.length > 11)
                                    fontsize = (fontsize * 0.9).toInt().toFloat()
                            }

                            // In layout 1, a remaining text of five characters or fewer is drawn
                            // at double size with titleColor as the second color, so a size of 20
                            // becomes 40. Other layouts use the scaled size and remainColor twice.
                            val sizeFactor = if (remainText!!.length <= 5) 2f else 1f
                            if (AppSettings.getWidgetSettings().getLayoutType() == 1)
                                remoteViews.setImageViewBitmap(
                                    remainTimeID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, remainText, fontsize * sizeFactor, remainColor, titleColor, id * 100 + 2 + i * 10, 1, AppSettings.getWidgetSettings().getLayoutType())
                                )
                            else
                                remoteViews.setImageViewBitmap(
                                        remainTimeID, ClockWidgetProvider.pendingRenderText(getAppContext()!!, remainText, fontsize, remainColor, remainColor, id * 100 + 2 + i * 10, 1, AppSettings.getWidgetSettings().getLayoutType())
                                )
                            // When a title exists, the no-alarm view is rendered with empty text.
                            remoteViews.setImageViewBitmap(
                                alarmid, ClockWidgetProvider.pendingRenderText(getAppContext()!!, "", AppSettings.getWidgetSettings().getFontSize().toFloat(), titleColor, titleColor, id * 100 + 3 + i * 10, 2, AppSettings.getWidgetSettings().getLayoutType())
                            )

                            // 타이틀의 길이가 짧을 때 처리 Layout gravity change
                            if (title.length < 10) {
                                // Titles shorter than 10 characters center the row's name layout;
                                // longer titles are left-aligned and vertically centered.
                                remoteViews.setInt(layoutID, "setGravity", Gravity.CENTER)
                            } else {
                                remoteViews.setInt(
                                    layoutID,
                                    "setGravity",
                                    Gravity.CENTER_VERTICAL or Gravity.LEFT
                                )
                            }
                        }

                        // The row background is first reset to transparent with no image and then
                        // set from backgroundType. An empty type keeps it transparent, "1" uses
                        // the border drawable, and any other value loads okbg1.png from filesDir
                        // when that file exists.
                        remoteViews.setInt(
                            bgID,
                            "setBackgroundColor",
                            Color.argb(0, 0, 0, 0)
                        )
                        remoteViews.setInt(bgID, "setBackgroundResource", android.R.color.transparent)
                        remoteViews.setImageViewBitmap(bgID, null)

                        when (AppSettings.getWidgetSettings().getBackgroundType()) {
                            "" -> { }
                            "1" -> {
                                remoteViews.setInt(bgID, "setBackgroundResource", ClockWidgetProvider.getBorderDrawableId(getAppContext()!!))
                            }
                            else -> {
                                val path = getAppContext()!!.filesDir.toString()
                                val file = File(path, "okbg1.png")
                                if (file.exists()) {
                                    remoteViews.setImageViewBitmap(bgID, BitmapFactory.decodeFile(file.absolutePath))
                                }
                            }
                        }

                        // The background of the whole panel takes colors entries 0 to 3 as alpha,
                        // red, green and blue.
                        remoteViews.setInt(
                            R.id.widgetlayout,
                            "setBackgroundColor",
                            Color.argb(
                                AppSettings.getWidgetSettings().getColors() [0],
                                AppSettings.getWidgetSettings().getColors() [1],
                                AppSettings.getWidgetSettings().getColors() [2],
                                AppSettings.getWidgetSettings().getColors() [3]
                            )
                        )

                        // The button drawable depends on the sum of the red, green and blue
                        // entries: 200+100+70 = 370 exceeds 364 and picks imgbtn_states, while
                        // 100+100+100 = 300 picks imgbtn_states1.
                        if (AppSettings.getWidgetSettings().getColors() [1] + AppSettings.getWidgetSettings().getColors() [2] + AppSettings.getWidgetSettings().getColors() [3] > 364)
                            remoteViews.setInt(btnID, "setBackgroundResource", R.drawable.imgbtn_states)
                        else
                            remoteViews.setInt(btnID, "setBackgroundResource", R.drawable.imgbtn_states1)

                        // The panel and the row button each get a click intent carrying row index
                        // i; the panel's intent has bButton false and the button's has true.
                        remoteViews.setOnClickPendingIntent(
                            R.id.widgetlayout,
                            createClickPendingIntent(getAppContext()!!, R.id.widgetlayout, id, false, i)
                        )
                        remoteViews.setOnClickPendingIntent(btnID, createClickPendingIntent(getAppContext()!!, btnID, id, true, i))
                    } catch (e: Exception) {
                    }
                }
                // This is the same content intent as in startForegroundNotification: request code
                // 1 with the addNotification extra.
                val notificationIntent = Intent(context, dallelia::class.java)
                notificationIntent.putExtra("addNotification", true)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val notificationPendingIntent = PendingIntent.getActivity(
                    context, 1, notificationIntent,
                    ClockWidgetProvider.pendingIntentMutableFlag
                )
                // The channel id is id as a string, matching the channel created above. With id -2
                // this is the foreground notification's channel and id, so the notify call below
                // replaces that notification.
                val notificationBuilder = NotificationCompat.Builder(context, id.toString())
                notificationBuilder.setCustomContentView(remoteViews)
                notificationBuilder.setContentIntent(notificationPendingIntent)
                when(Calendar.getInstance()[Calendar.HOUR]) {
                    0 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h12)
                    }
                    1 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h1)
                    }
                    2 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h2)
                    }
                    3 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h3)
                    }
                    4 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h4)
                    }
                    5 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h5)
                    }
                    6 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h6)
                    }
                    7 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h7)
                    }
                    8 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h8)
                    }
                    9 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h9)
                    }
                    10 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h10)
                    }
                    11 -> {
                        notificationBuilder.setSmallIcon(R.drawable.h11)
                    }
                }
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.setOngoing(true)
                notificationBuilder.setAutoCancel(false)
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN)

                val notification = notificationBuilder.build()
                notification.flags =
                    notification.flags or Notification.FLAG_ONGOING_EVENT
                notification.flags =
                    notification.flags or Notification.FLAG_NO_CLEAR

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posting under the same id each time replaces the previous panel instead of
                // adding a new notification.
                notificationManager.notify(id, notification)
            } catch (e: Exception) {
            }
            return
        }
    }
}
