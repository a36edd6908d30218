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
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the screen lock alive in the foreground: listens for screen on/off and hosts the lock dial overlay.
 */
@SuppressLint("Registered")
class OnLock_ServiceAutomouse : Service() {

    companion object {
        /**
         * Also the notification channel id, as the string "584".
         */
        private const val NOTIFICATION_ID = 584

        // True between the service's onCreate and onDestroy.
        private var running = false

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while the service runs.
         */
        @SuppressLint("StaticFieldLeak")
        private var serviceContext: Context? = null

        private var screenReceiver: BroadcastReceiver? = null

        // The window manager the dial was added through; the dial is removed through the same one.
        private var dialWindowManager: WindowManager? = null

        // A lock sequence is under way: set when the screen goes off (or the keyguard comes up)
        // with the lock on, ended when the screen turns on.
        private var lockRunning = false

        // prepareLock has asked for the lock screen and it has not been shown or cancelled yet.
        private var lockPending = false

        private var lastHideTime = 0L

        // Last accelerometer orientation: -1 unknown, 0 face up, 1 face down, 2 anything else.
        private var sensorState = -1

        /** The overlay dial showing the lock state, or null when none is drawn. */
        @SuppressLint("StaticFieldLeak")
        var dialLayout: View? = null

        var sensorManager: SensorManager? = null

        /** Keeps the last accelerometer values and the orientation they give. */
        val sensorListener: SensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
                val z = event.values[2]
                sensorState = when {
                    // Gravity is about 9.8 m/s², so z above 7 means the screen faces up and z
                    // below -7 means it faces down.
                    z > 7f -> 0
                    z < -7f -> 1
                    else -> 2
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }

        fun isLocked(): Boolean = dallelia.lockState().isEnabled()

        /** True while this service runs. */
        fun isAutoBrightness(): Boolean = running

        /**
         * Adds the dial overlay when overlays are allowed; b = true replaces an existing dial,
         * false only refreshes it.
         */
        fun drawDial(ctx: Context, b: Boolean) {
            // Removing first lets the check below fall through to a fresh draw.
            if (b) removeOverlays(false)
            // An existing dial is only refreshed, never added twice.
            if (dialLayout != null) {
                refreshDial()
                return
            }
            // Without overlay permission on API 23+, addView would fail, so nothing is drawn.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ctx)) return
            // The application context keeps the dial from holding on to a service or activity.
            val appCtx = ctx.applicationContext
            val type = if (Build.VERSION.SDK_INT >= 26) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
            // NOT_FOCUSABLE lets key input, and touches outside the dial, reach the windows below.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.TOP or Gravity.END
            val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dial = ImageView(appCtx)
            try {
                wm.addView(dial, params)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // On failure both fields stay null, so a later call tries again.
                return
            }
            // Stored only after addView succeeds, so removeOverlays never removes a view that was
            // never added.
            dialWindowManager = wm
            dialLayout = dial
            refreshDial()
        }

        /** Re-applies the dial's picture (lock on / off) and visibility from the stored control mode. */
        fun refreshDial() {
            applyDial(dallelia.getSettings().getControlMode())
        }

        // The dial shows clockcheckoautomouse when locked, clockcheckxautomouse when not, and is
        // visible only while locked in control mode 0 (the default, the on-screen dial); other
        // modes have no on-screen control.
        private fun applyDial(mode: Int) {
            val dial = dialLayout as? ImageView ?: return
            val ctx = dial.context
            val name = if (isLocked()) "clockcheckoautomouse" else "clockcheckxautomouse"
            dial.setImageResource(ctx.resources.getIdentifier(name, "drawable", ctx.packageName))
            dial.visibility = if (isLocked() && mode == 0) View.VISIBLE else View.GONE
        }

        /** Removes the dial from the window manager; b = true removes it synchronously. */
        fun removeOverlays(b: Boolean) {
            val dial = dialLayout ?: return
            try {
                // removeViewImmediate removes the dial before returning; removeView may finish
                // later.
                if (b) dialWindowManager?.removeViewImmediate(dial) else dialWindowManager?.removeView(dial)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Cleared even if removal threw, so the next drawDial adds a new dial.
            dialLayout = null
            dialWindowManager = null
        }

        /** Draws the dial again with the service's context, when the service runs. */
        fun refreshOverlay() {
            val ctx = serviceContext ?: return
            if (!running) return
            removeOverlays(false)
            drawDial(ctx, true)
        }

        /**
         * Shows the dial while the lock is on and mode (the control mode) is 0, the default dial
         * mode, hides it otherwise; b = true also draws the dial when it should show and none exists.
         */
        fun updateControls(mode: Int, b: Boolean) {
            if (dialLayout == null) {
                val ctx = serviceContext
                // With no dial there is nothing to refresh; one is drawn only when asked for and
                // it should show.
                if (b && ctx != null && isLocked() && mode == 0) drawDial(ctx, false)
                return
            }
            applyDial(mode)
        }

        /**
         * Redraws the lock toggle widgets by sending APPWIDGET_UPDATE to ClockWidgetProviderAutomouse;
         * its onUpdate draws them and calls nothing back here, so there is no loop.
         */
        fun updateWidget(ctx: Context) {
            val ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
                ComponentName(ctx, ClockWidgetProviderAutomouse::class.java)
            )
            // No placed widgets means no broadcast.
            if (ids.isEmpty()) return
            val intent = Intent(ctx, ClockWidgetProviderAutomouse::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            ctx.sendBroadcast(intent)
        }

        /** Marks a lock sequence as under way (b = true) or ended. */
        fun setRunning(b: Boolean) {
            lockRunning = b
        }

        /** Records that the lock screen should be shown by the next startLock. */
        fun prepareLock(ctx: Context) {
            lockPending = true
        }

        /** Shows LockScreenActivity when a lock sequence runs and a lock was prepared. */
        fun startLock(ctx: Context) {
            // Both flags must be set: a prepared lock alone, or a running sequence alone, shows
            // nothing.
            if (!lockRunning || !lockPending) return
            val intent = Intent(ctx, LockScreenActivity::class.java)
            // Started from a non-activity context, which needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        fun setLockPending(b: Boolean) {
            lockPending = b
        }

        /** Cancels a lock that was prepared but not shown; nothing is posted, so only the flag is cleared. */
        fun removeLockCallbacks() {
            lockPending = false
        }

        /** Stops and starts the service; b = false starts it again without the dial. */
        fun restart(ctx: Context, b: Boolean) {
            ctx.stopService(Intent(ctx, OnLock_ServiceAutomouse::class.java))
            val intent = Intent(ctx, OnLock_ServiceAutomouse::class.java)
            // isend false, so onStartCommand keeps the service running.
            intent.putExtra("isend", false)
            intent.putExtra("bDial", b)
            // A foreground start must call startForeground soon; onStartCommand does so first.
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** Records when the last hide request arrived. */
        fun setLastHideTime(ms: Long) {
            lastHideTime = ms
        }

        fun setSensorState(s: Int) {
            sensorState = s
        }

        /** The screen is on: the orientation is unknown again, the lock sequence has ended, and the dial is refreshed. */
        fun onScreenTurnedOn() {
            sensorState = -1
            lockRunning = false
            refreshDial()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        serviceContext = this
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?

        unregisterScreenReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction("com.oksoft.hide")
        }
        val receiver = OnLock_BroadcastReceiver()
        // The hide action is not a system broadcast, so the receiver must be exported to get it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        screenReceiver = receiver
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()
        sensorManager?.unregisterListener(sensorListener)
        sensorManager = null
        // Immediate removal, since the service and its dial go away now.
        removeOverlays(true)
        running = false
        serviceContext = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first even for a stop request, so every foreground start is answered with
        // startForeground.
        showForegroundNotification()
        if (intent?.getBooleanExtra("isend", false) == true) {
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
            // Not sticky, so the system does not restart a service that was asked to end.
            return START_NOT_STICKY
        }
        // Every start draws the dial (when it should show) unless restart asked for none.
        if (intent?.getBooleanExtra("bDial", true) != false) {
            updateControls(dallelia.getSettings().getControlMode(), true)
        }
        // Sticky: when killed, the service is restarted with a null intent.
        return START_STICKY
    }

    private fun unregisterScreenReceiver() {
        val receiver = screenReceiver ?: return
        try {
            unregisterReceiver(receiver)
        } catch (_: Exception) {
            // It was registered by an earlier instance or not at all.
        }
        screenReceiver = null
    }

    private fun showForegroundNotification() {
        val channelId = NOTIFICATION_ID.toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Channel Lock", NotificationManager.IMPORTANCE_LOW)
            // No sound on the channel; a channel's sound cannot be changed after it is created.
            channel.setSound(null, null)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }

        val appIntent = Intent(this, dallelia::class.java)
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 2 keeps this PendingIntent apart from other PendingIntents to dallelia.
        val appPendingIntent =
            PendingIntent.getActivity(this, 2, appIntent, ClockWidgetProvider.getPendingIntentFlags())

        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(R.drawable.noti)
        builder.setContentIntent(appPendingIntent)
        builder.setShowWhen(false)
        // Minimum priority applies before API 26; later versions use the channel's importance.
        builder.priority = NotificationCompat.PRIORITY_MIN
        val notification = builder.build()
        // NO_CLEAR and ONGOING_EVENT keep the user from swiping the notification away.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

        startForeground(NOTIFICATION_ID, notification)
    }
}
