/*
 * Keeps a low-priority foreground notification up and runs a one-second tick on a Handler that
 * refreshes every widget and, when the 12-hour-clock hour changes, asks OnLock_Service to update
 * its widgets. All state lives in the companion object, so the context, handler, receiver and tick
 * chain are shared by whichever instance is alive. onCreate must set the context and handler
 * before ticking starts, because the runnable reads both. onStartCommand posts the notification,
 * refreshes widgets when countdowns, scheduled items or an alarm are pending, and stops the
 * service on an "isend" extra. onDestroy starts it again while work remains.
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
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.Calendar

@SuppressLint("Registered")
class OnLock_ServiceCountdown : Service() {

    companion object {

        fun getContext(): Context? {
            return appContext;
        }

        // Runs one tick now; the runnable then reschedules itself every second
        fun startTicking() {
            // A tick already pending is dropped first, so each start leaves one chain running.
            handler?.removeCallbacks(tickRunnable)
            // Runs the tick synchronously; its finally block posts the next one a second later,
            // which only happens once onCreate has created the handler.
            tickRunnable.run()
        }

        fun stopTicking() {
            handler?.removeCallbacks(tickRunnable)
        }

        /**
         * The repost sits in finally, so a failing widget update still schedules the next tick
         * before the exception leaves run.
         */
        private val tickRunnable =  object : Runnable {
            override fun run() {
                try {
                    // Refresh the widgets on every tick
                    AfterminWidgetProvider.updateAllWidgets(getContext()!!, AppWidgetManager.getInstance(getContext()))

                    // Update time
                    if (OnLock_Service.appContext != null) {
                        OnLock_Service.currentTimeMillis = System.currentTimeMillis()
                        OnLock_Service.calendar.timeInMillis = OnLock_Service.currentTimeMillis
                        // Calendar.HOUR ranges 0 to 11, so 13:00 and 01:00 both read 1; at
                        // 12:00:00 the value drops from 11 to 0, differs from lastHour and
                        // triggers one update for that hour.
                        var currentHour = OnLock_Service.calendar.get(Calendar.HOUR)
                        if (currentHour != OnLock_Service.lastHour) {
                            OnLock_Service.lastHour = currentHour;
                            OnLock_Service.updateWidgets(OnLock_Service.appContext!!, -2, false)
                        }
                    }
                } finally {
                    handler?.postDelayed(this, 1000)
                }
            }
        }

        /**
         * Holds the running service itself, assigned in onCreate and read through getContext by
         * every tick.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        private var screenReceiver: BroadcastReceiver? = null

        private lateinit var notificationManager: NotificationManager

        private var handler: Handler? = null

        /**
         * Set true in onCreate and false in onDestroy.
         */
        private var isRunning = false;
    }


    // Unregisters the screen receiver if one is registered
    private fun unregisterScreenReceiver() {
        try {
            val receiver = screenReceiver
            if (receiver != null) {
                unregisterReceiver(receiver)
                screenReceiver = null
            }
        } catch (_: Exception) {
            // The receiver wasn't registered
        }

    }


    override fun onBind(p0: Intent?): IBinder? = null;

    override fun onCreate() {
        super.onCreate()
        isRunning = true;
        appContext = this

        // Drops any receiver left registered so the one below is not registered twice.
        unregisterScreenReceiver()

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_TIME_TICK);
        }
        if (screenReceiver == null) {
            screenReceiver = OnLock_BroadcastReceiver()
        }
        registerReceiver(screenReceiver, filter)

        // The no-argument Handler binds to the calling thread's looper, here the thread running
        // onCreate; ticks posted through it run on that thread.
        handler = Handler()
        startTicking()

    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()

        stopTicking()
        isRunning = false;

        // Start again while there is still work pending
        if (dallelia.getCountdownStore().activeCount() > 0 || dallelia.getScheduledItems().size > 0) {
            dallelia.restartService(this)
        }
    }

    /**
     * May run many times per service; each call re-posts the notification and restarts the tick
     * chain.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Runs before the OnLock_Service branch so the service is in the foreground even when that
        // branch is skipped.
        showForegroundNotification(this)

        if (OnLock_Service.appContext != null) {
            // Clean notifications
            OnLock_Service.cancelAllNotifications(this)

            OnLock_Service.startForegroundNotification(this)

            if (dallelia.getCountdownStore().activeCount() > 0 || dallelia.getScheduledItems().size > 0) {
                OnLock_Service.updateWidgets(OnLock_Service.appContext!!, -2, false)
            }

            if (OnLock_Service.alarmIndex != -1) {
                // Issues a second update with true whenever an alarm index is set, independent of
                // the countdown check above.
                OnLock_Service.updateWidgets(OnLock_Service.appContext!!, -2, true)
            }
        }

        // startTicking clears any pending tick first, so repeated start commands do not stack
        // extra one-second chains.
        startTicking()

        // A null intent comes from the system recreating this START_STICKY service after killing
        // it, so the dynamic receiver is registered again.
        if (intent == null) {
            // Restart dynamic receiver
            unregisterScreenReceiver()

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_TIME_TICK);
            }
            screenReceiver = OnLock_BroadcastReceiver()
            registerReceiver(screenReceiver, filter)

        } else if (intent.extras != null) {
            val extras = intent.extras
            // getBoolean yields false when the key is absent, so only an explicit true stops the
            // service.
            val isEnd = extras!!.getBoolean("isend")
            if (isEnd) {
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY
    }

    private fun showForegroundNotification(context: Service) {
        // The same number is the notification ID and, as a string, the channel ID.
        val notificationId = 583
        notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Below Jelly Bean the method returns before startForeground, so the service does not
        // enter the foreground there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; low importance with no sound keeps
            // this one silent.
            val channel = NotificationChannel(
                notificationId.toString(),
                "Channel Countdown",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }

        val appIntent = Intent(context, dallelia::class.java)
        appIntent.putExtra("addNotification", true)
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val appPendingIntent =
            PendingIntent.getActivity(context, 1, appIntent, ClockWidgetProvider.getPendingIntentFlags())

        val builder = NotificationCompat.Builder(context, notificationId.toString())
        builder.setContentIntent(appPendingIntent)

        // Small icon shows the current hour
        val calendarInstance = Calendar.getInstance()
        // HOUR gives 0 at both noon and midnight, so 12:30 and 00:30 both show the h12 icon; 1 to
        // 11 map to their own icons.
        val hour = calendarInstance.get(Calendar.HOUR);
        when (hour) {
            0 -> builder.setSmallIcon(R.drawable.h12)
            1 -> builder.setSmallIcon(R.drawable.h1)
            2 -> builder.setSmallIcon(R.drawable.h2)
            3 -> builder.setSmallIcon(R.drawable.h3)
            4 -> builder.setSmallIcon(R.drawable.h4)
            5 -> builder.setSmallIcon(R.drawable.h5)
            6 -> builder.setSmallIcon(R.drawable.h6)
            7 -> builder.setSmallIcon(R.drawable.h7)
            8 -> builder.setSmallIcon(R.drawable.h8)
            9 -> builder.setSmallIcon(R.drawable.h9)
            10 -> builder.setSmallIcon(R.drawable.h10)
            11 -> builder.setSmallIcon(R.drawable.h11)
        }

        builder.setColor(dallelia.getColorPref(context, "widgetnoti"))
        builder.setAutoCancel(true)
        builder.setShowWhen(true)
        // This later call overrides the true set two lines above, so tapping the notification does
        // not dismiss it.
        builder.setAutoCancel(false)
        builder.priority = NotificationCompat.PRIORITY_MIN
        val notification = builder.build()

        // Marks the notification ongoing and not clearable by the user's clear-all action.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

        context.startForeground(notificationId, notification)
    }
}
