/*
 * Shows each home-screen widget of this provider as a bitmap with the time left until the next
 * alarm, or a no-alarms message, and toggles or opens alarms when the widget is tapped. All state
 * is held in companion statics shared by every instance: lists of widget ids, per-widget settings,
 * RemoteViews records and cached text canvases, plus needsRedraw and layoutDirty flags. onUpdate
 * refreshes nextAlarmTime, then calls updateAllWidgets. That call syncs the id lists with
 * AppWidgetManager, rebuilds the RemoteViews when a redraw is flagged, and pushes each view
 * through updateWidgetView and renderText. onReceive only sets the flags and changes alarms, so
 * its effect shows up on the next update.
 */
package com.dallelia

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar

class AfterminWidgetProvider : AppWidgetProvider() {

	/**
	 * Drawing state reused between renders. widgetId here is the cache key passed to renderText,
	 * not the raw widget id; widget 7 is stored under 701.
	 */
	class TextCanvas {
		var canvas: Canvas? = null
		var paint: TextPaint? = null
		var typeface: Typeface? = null
		var width = 0
		var height = 0
		var bitmap: Bitmap? = null
		var widgetId = 0
	}

	class WidgetRecord {
		var views: RemoteViews? = null
		var widgetId = 0
		/**
		 * Both formats are set to null when records are built here.
		 */
		var timeFormat: SimpleDateFormat? = null
		var dateFormat: SimpleDateFormat? = null
	}

	class WidgetSettings {
		var widgetId = -1
		var enabled = true
		/**
		 * -1 means no second or minute has been stamped since the views were last rebuilt.
		 */
		var second = -1
		var minute = -1
		var config = dallelia.ClockConfig()
	}

	companion object {
		private var needsRedraw = true
		private var layoutDirty = true
		private var lastUpdateTime: Long = 0
		var nextAlarmTime: Long = 0
		/**
		 * Guards against re-entry into updateAllWidgets. Every exit after it is set must reset it,
		 * or all later updates are skipped.
		 */
		private var updating = false
		/**
		 * Fractions of a full turn (0 to 1) for the second, minute and hour positions, computed in
		 * updateAllWidgets.
		 */
		private var secondAngle = 0f
		private var minuteAngle = 0f
		private var hourAngle = 0f
		private var configured = true
		private var lastDay = -1
		private var lastWeekday = -1
		private var lastMinute = -1
		private var forceRebuild = true
		private var widgetIds: ArrayList<Int?>? = ArrayList()
		private var widgetSettings: ArrayList<WidgetSettings?>? = ArrayList()
		/**
		 * Starts as null. updateAllWidgets creates it, and the other lists, on first use.
		 */
		private var widgetViews: ArrayList<WidgetRecord?>? = null
		private var canvasCache: ArrayList<TextCanvas?>? = ArrayList()

		private fun clearCanvasCache() {
			// Bitmap references are dropped before the list is cleared, so the next renderText
			// must allocate fresh canvases.
			for (i in canvasCache!!.indices) {
				canvasCache!![i]!!.bitmap = null
			}
			canvasCache!!.clear()
		}

		fun scheduleNextUpdate(context: Context) {
			val awm = AppWidgetManager.getInstance(context)
			val intent = Intent(context, AfterminWidgetProvider::class.java)
			intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, awm.getAppWidgetIds(ComponentName(context, AfterminWidgetProvider::class.java)))
			// Request code 0 with the same action and class, so repeated calls address the same
			// broadcast rather than stacking new ones.
			val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					ClockWidgetProvider.getPendingIntentFlag())
			val intentAlarm = Intent(context, dallelia::class.java)
			// The widget refresh is scheduled one second ahead, which keeps the countdown ticking.
			val updatetime = System.currentTimeMillis() + 1000
			scheduleAlarm(context, pendingIntent, intentAlarm, updatetime)
		}

		private fun registerWidget(context: Context, widgetId: Int): Boolean {
			// A duplicate id is ignored and reported as false, so callers raise the redraw flags
			// only for newly seen widgets.
			if (containsWidget(widgetId)) {
				return false
			}
			widgetIds!!.add(widgetId)
			val settings = WidgetSettings()
			settings.widgetId = widgetId
			// Each new widget takes a snapshot of the current global config.
			settings.config = dallelia.getConfig()
			widgetSettings!!.add(settings)
			return true
		}

		private fun containsWidget(widgetId: Int): Boolean {
			for (i in widgetIds!!.indices) {
				val value = widgetIds!![i]
				// Null entries are skipped rather than matched.
				if (value != null && value == widgetId) {
					return true
				}
			}
			return false
		}

		private fun createClickIntent(context: Context, viewId: Int, widgetId: Int, widgetIds: IntArray,
		                              isButton: Boolean): PendingIntent {
			val intent = Intent(context, AfterminWidgetProvider::class.java)
			// The widget id is put in the action so each widget's intents differ. onReceive
			// matches only the prefix with contains.
			intent.action = "okopenthedoor$widgetId"
			intent.putExtra("viewId", viewId)
			intent.putExtra("appWidgetIds", widgetIds)
			intent.putExtra("bButton", isButton)
			// viewId is the request code, so the layout tap and the button tap get separate
			// PendingIntents.
			return PendingIntent.getBroadcast(context, viewId, intent, ClockWidgetProvider.getPendingIntentFlag())
		}

		// Replaces the cached canvas of the same widget with the given one
		private fun updateCanvasCache(textCanvas: TextCanvas) {
			// At most one earlier entry with the same key is removed before the new canvas is
			// appended.
			val iterator = canvasCache!!.iterator()
			while (iterator.hasNext()) {
				val cached = iterator.next()
				if (cached!!.widgetId == textCanvas.widgetId) {
					cached.bitmap = null
					iterator.remove()
					break
				}
			}
			canvasCache!!.add(textCanvas)
		}

		fun stopCountdownService(context: Context) {
			val intent = Intent(context, OnLock_ServiceCountdown::class.java)
			// isend=true tells the countdown service to finish. startCountdownService sends false.
			intent.putExtra("isend", true)
			ContextCompat.startForegroundService(context, intent)
		}

		private fun removeStaleWidgets(widgetIds: IntArray): Boolean {
			// Ids missing from the current manager list are collected first and removed
			// afterwards, so this.widgetIds is not changed while it is walked by index.
			val toRemove = ArrayList<Int?>()
			var i = 0
			val size = this.widgetIds!!.size
			while (i < size) {
				var found = false
				for (id in widgetIds) if (this.widgetIds!![i] == id) {
					found = true
					break
				}
				if (!found) {
					toRemove.add(this.widgetIds!![i])
				}
				i++
			}
			var removed = false
			var j = 0
			val count = toRemove.size
			while (j < count) {
				val id = toRemove[j]
				if (removeWidget(id!!)) {
					removed = true
				}
				j++
			}
			// True if any id was removed, which tells the caller to redraw and re-lay out.
			return removed
		}

		fun updateAllWidgets(context: Context, awm: AppWidgetManager?) {
			if (awm == null) {
				return
			}
			if (updating) {
				return
			}
			updating = true
			lastUpdateTime = System.currentTimeMillis()
			val calendar = Calendar.getInstance()
			// HOUR is the 12-hour field (0–11). h is not read again.
			val h = calendar[Calendar.HOUR]
			val m = calendar[Calendar.MINUTE]
			val s = calendar[Calendar.SECOND]
			val dw = calendar[Calendar.DAY_OF_WEEK]
			val dm = calendar[Calendar.DAY_OF_MONTH]
			// A new day forces both a redraw and a layout rebuild. A new minute below only forces
			// a redraw.
			if (lastDay != dm || lastWeekday != dw) {
				lastDay = dm
				lastWeekday = dw
				setRedrawFlag(true)
				setLayoutDirtyFlag(true)
			}
			if (m != lastMinute) {
				lastMinute = m
				setRedrawFlag(true)
			}
			if (widgetIds == null) {
				widgetIds = ArrayList()
			}
			if (widgetSettings == null) {
				widgetSettings = ArrayList()
			}
			if (widgetViews == null) {
				widgetViews = ArrayList()
			}
			if (canvasCache == null) {
				canvasCache = ArrayList()
			}
			// Clearing both lists makes registerWidget below report every current widget as new,
			// which also marks the layout dirty. So any redraw with at least one widget also
			// rebuilds the canvas cache.
			if (isRedrawNeeded()) {
				widgetIds!!.clear()
				widgetSettings!!.clear()
			}
			// After the clear above, removeStaleWidgets finds nothing. It only matters on updates
			// with no redraw pending.
			var n = awm.getAppWidgetIds(ComponentName(context, AfterminWidgetProvider::class.java))
			if (removeStaleWidgets(n)) {
				setRedrawFlag(true)
				setLayoutDirtyFlag(true)
			}
			for (i in n!!) {
				if (registerWidget(context, i)) {
					setRedrawFlag(true)
					setLayoutDirtyFlag(true)
				}
			}
			if (isRedrawNeeded()) {
				try {
					if (isLayoutDirtyFlag()) {
						setLayoutDirtyFlag(false)
						forceRebuild = true
						// forceRebuild is set here but is not read anywhere else in this code.
						clearCanvasCache()
					}

					startCountdownService(context)
					dallelia.loadAlarms(context)
					widgetViews!!.clear()

					for (wId in n) {
						updateEnabled(wId, true)
						// Settings are reset to the not-stamped state before the views are
						// rebuilt. The loop after the try stamps the real values.
						updateSecond(wId, -1)
						updateMinute(wId, -1)
						val views = RemoteViews(context.packageName, R.layout.hellowidget_layout1)
						views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
						views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
						views.setImageViewBitmap(R.id.widgetlayoutbg, null)
						// Config colors 0–3 are alpha, red, green and blue for the widget
						// background.
						views.setInt(R.id.widgetlayout, "setBackgroundColor",
								Color.argb(dallelia.getConfig().getColors()[0], dallelia.getConfig().getColors()[1], dallelia.getConfig().getColors()[2],
										dallelia.getConfig().getColors()[3]))
						// Light backgrounds get the dark button states
						if (dallelia.getConfig().getColors()[1] + dallelia.getConfig().getColors()[2] + dallelia.getConfig().getColors()[3] > 480) {
							views.setInt(R.id.mybutton, "setBackgroundResource",
									R.drawable.imgbtn_states)
						} else {
							views.setInt(R.id.mybutton, "setBackgroundResource",
									R.drawable.imgbtn_states1)
						}
						val record = WidgetRecord()
						record.views = views
						record.widgetId = wId
						record.timeFormat = null
						record.dateFormat = null
						val layoutId = R.id.widgetlayout
						val buttonId = R.id.mybutton
						views.setOnClickPendingIntent(layoutId, createClickIntent(context, layoutId, wId, n, false))
						views.setOnClickPendingIntent(buttonId, createClickIntent(context, buttonId, wId, n, true))
						widgetViews!!.add(record)
					}
				} catch (e: Exception) {
					// On failure, both flags are raised so the next call retries a full rebuild.
					// updating is cleared so the re-entry guard does not stay locked.
					e.printStackTrace()
					setRedrawFlag(true)
					setLayoutDirtyFlag(true)
					updating = false
					return
				}
			}
			// Milliseconds are folded in so the fraction moves smoothly. At 15 s 0 ms, secondAngle
			// is 0.25. At minute 30, minuteAngle is 0.5 + 0.25/60 ≈ 0.504.
			secondAngle = calendar[Calendar.SECOND] / 60.0f + calendar[Calendar.MILLISECOND] / 1000.0f / 60.0f
			minuteAngle = calendar[Calendar.MINUTE] / 60.0f + secondAngle / 60.0f
			hourAngle = calendar[Calendar.HOUR] / 12.0f + minuteAngle / 12.0f
			// Runs on every call, not just after a rebuild. It reuses the stored RemoteViews, so
			// only the countdown text changes between rebuilds.
			for (i in widgetViews!!.indices) {
				val settings = findSettings(widgetViews!![i]!!.widgetId)
				updateEnabled(widgetViews!![i]!!.widgetId, true)
				updateSecond(widgetViews!![i]!!.widgetId, s)
				updateMinute(widgetViews!![i]!!.widgetId, m)
				updateWidgetView(context, awm, widgetViews!![i]!!, settings)
			}
			// Cleared only after the views are pushed, because renderText reads this flag to
			// decide whether to reallocate canvases.
			setRedrawFlag(false)
			updating = false
		}

		private fun findSettings(widgetId: Int): WidgetSettings? {
			for (i in widgetSettings!!.indices) {
				if (widgetSettings!![i]!!.widgetId == widgetId) {
					return widgetSettings!![i]
				}
			}
			return null
		}

		private fun getDrawableId(context: Context, st: String?): Int {
			// Looks up a drawable by name at runtime. getIdentifier returns 0 when no drawable has
			// that name.
			return context.resources.getIdentifier(st, "drawable", context.packageName)
		}

		fun isLayoutDirtyFlag(): Boolean {
			return layoutDirty
		}

		fun isRedrawNeeded(): Boolean {
			return needsRedraw
		}

		private fun removeWidget(widgetId: Int): Boolean {
			val i = widgetIds!!.iterator()
			while (i.hasNext()) {
				val nextId = i.next()
				// The first matching id is removed, and with it every settings entry for that id.
				if (nextId == widgetId) {
					i.remove()
					val j = widgetSettings!!.iterator()
					while (j.hasNext()) {
						val settings = j.next()
						if (settings!!.widgetId == widgetId) {
							j.remove()
						}
					}
					return true
				}
			}
			return false
		}

		fun setLayoutDirtyFlag(layoutDirty: Boolean) {
			Companion.layoutDirty = layoutDirty
		}

		fun setRedrawFlag(redraw: Boolean) {
			needsRedraw = redraw
		}

		fun startCountdownService(context: Context) {
			val intentB = Intent(context, OnLock_ServiceCountdown::class.java)
			intentB.putExtra("isend", false)
			ContextCompat.startForegroundService(context, intentB)
		}

		private fun updateEnabled(widgetId: Int, enabled: Boolean) {
			for (i in widgetSettings!!.indices) {
				if (widgetSettings!![i]!!.widgetId == widgetId) {
					widgetSettings!![i]!!.enabled = enabled
					break
				}
			}
		}

		private fun updateMinute(widgetId: Int, minute: Int) {
			for (i in widgetSettings!!.indices) {
				if (widgetSettings!![i]!!.widgetId == widgetId) {
					widgetSettings!![i]!!.minute = minute
					break
				}
			}
		}

		private fun updateSecond(widgetId: Int, second: Int) {
			for (i in widgetSettings!!.indices) {
				if (widgetSettings!![i]!!.widgetId == widgetId) {
					widgetSettings!![i]!!.second = second
					break
				}
			}
		}

		private fun updateWidgetView(context: Context, awm: AppWidgetManager, wr: WidgetRecord, sett: WidgetSettings?) {
			try {
				if (wr.views == null) {
					setRedrawFlag(true)
					setLayoutDirtyFlag(true)
					return
				}
				val alarm = dallelia.getNextAlarm()
				val currentTime = System.currentTimeMillis()
				// The countdown uses nextAlarmTime, which onUpdate and onReceive set, not a time
				// read from alarm.
				var delta = nextAlarmTime - currentTime
				var time = "\n" + dallelia.getLocalizedString(context, "Noalarms")
				if (alarm != null) {
					var title = alarm.getTitle()
					// Alarm titles are stored URL-encoded and are decoded here before display.
					title = URLDecoder.decode(title, "UTF-8")
					val stringCurrentTime = dallelia.formatDuration(context, delta, false)
					time = "\n$stringCurrentTime\n$title"
				}
				val textcolor = Color.argb(dallelia.getConfig().getColors()[4], dallelia.getConfig().getColors()[5],
						dallelia.getConfig().getColors()[6], dallelia.getConfig().getColors()[7])
				// A missing settings entry makes sett!! throw. The catch below then marks a full
				// redraw. Key widgetId*100+1 and digitCount 3 select the half-screen text canvas.
				wr.views!!.setImageViewBitmap(R.id.widgettextName, renderText(context, time, dallelia.getConfig().getTextSize(), textcolor, sett!!.widgetId * 100 + 1, 3))
				if (alarm != null) {
					// The background drawable shows whether an alarm is set.
					wr.views!!.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "clockcheckoautomouse"))
				} else {
					wr.views!!.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "clockcheckxautomouse"))
				}
				// Nothing reaches the home screen until this call, so any failure above leaves the
				// previous image showing.
				awm.updateAppWidget(wr.widgetId, wr.views)
			} catch (e: Exception) {
				e.printStackTrace()
				setRedrawFlag(true)
				setLayoutDirtyFlag(true)
			}
		}

		private fun renderText(context: Context, text: String?, textSize: Float, textColor: Int, widgetId: Int, digitCount: Int): Bitmap? {
			var text = text
			var textSize = textSize
			var textCanvas: TextCanvas? = null
			try {
				// A zero text size yields a blank bitmap rather than a zero-size paint.
				if (textSize == 0.0f) {
					textSize = 1.0f
					text = ""
				}
				val displayMetrics = context.resources.displayMetrics
				val width: Int
				val height: Int
				// The two dimensions are swapped in portrait, so width and height name the same
				// physical axes in both orientations.
				if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					width = displayMetrics.widthPixels
					height = displayMetrics.heightPixels
				} else {
					width = displayMetrics.heightPixels
					height = displayMetrics.widthPixels
				}
				for (i in canvasCache!!.indices) {
					if (canvasCache!![i]!!.widgetId == widgetId) {
						textCanvas = canvasCache!![i]
						break
					}
				}
				// A cached canvas is reused only while no redraw is pending. During a redraw
				// cycle, each call allocates a new one and replaces the old cache entry.
				if (textCanvas == null || isRedrawNeeded()) {
					textCanvas = TextCanvas()
					textCanvas.widgetId = widgetId
					if (digitCount == 1) {
						textCanvas.height = (height * 0.9f).toInt()
						textCanvas.width = (width * 0.25f * 0.33f).toInt()
					} else if (digitCount == 3) {
						textCanvas.height = (height * 0.5f).toInt()
						textCanvas.width = (width * 0.5f).toInt()
					} else {
						textCanvas.height = (height * 0.5f).toInt()
						textCanvas.width = (width * 0.5f).toInt()
					}
					// The bitmap is textCanvas.height pixels wide and textCanvas.width pixels
					// tall. For example, width 2340 and height 1080 give a 540×1170 bitmap for
					// digitCount 3.
					textCanvas.bitmap = Bitmap.createBitmap(textCanvas.height, textCanvas.width, Bitmap.Config.ARGB_4444)
					textCanvas.canvas = Canvas(textCanvas.bitmap!!)
					textCanvas.paint = TextPaint()
					val font = dallelia.getConfig().getFontIndex()
					val tf: Typeface
					// Indexes 0–3 are built-in or bundled fonts. Any other index loads a font file
					// from app storage, and a failed load is caught below.
					when (font) {
						0 -> tf = Typeface.DEFAULT
						1 -> tf = Typeface.DEFAULT_BOLD
						2 -> tf = Typeface.SERIF
						3 -> tf = Typeface.createFromAsset(context.assets, "fonts/BebasNeue.otf")
						else -> tf = Typeface.createFromFile(File(context.filesDir.toString(), "okfont1.ttf"))
					}
					textCanvas.typeface = tf
					textCanvas.paint!!.isAntiAlias = true
					textCanvas.paint!!.isSubpixelText = true
					textCanvas.paint!!.typeface = textCanvas.typeface
					textCanvas.paint!!.style = Paint.Style.FILL
					textCanvas.paint!!.color = textColor
					// The size is given in dp and converted to pixels, then truncated. For
					// example, 20 dp at density 2.75 gives 55 px.
					val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,
							context.resources.displayMetrics).toInt()
					textCanvas.paint!!.textSize = pixels.toFloat()
					textCanvas.paint!!.textAlign = Paint.Align.CENTER
					updateCanvasCache(textCanvas)
				}
				if (textCanvas.canvas == null || textCanvas.paint == null) {
					return null
				}

				// The cached bitmap is reused between calls, so the previous frame must be erased
				// first.
				textCanvas.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

				// Long texts are drawn left-aligned from the edge, short ones centered
				if (text!!.length > 5 && digitCount == 3) {
					textCanvas.paint!!.textAlign = Paint.Align.LEFT
				} else {
					textCanvas.paint!!.textAlign = Paint.Align.CENTER
				}
				val x: Float
				// In the 540-pixel-wide example, long text starts at x=5 (1% of 540, truncated)
				// and other text at x=270.
				x = (if (text.length > 5 && digitCount == 3) {
					(textCanvas.height * 0.01).toInt()
				} else {
					(textCanvas.height * 0.5).toInt()
				}).toFloat()
				// The top offset is a tenth of the canvas height; 1170 gives 117 px.
				val pad = (textCanvas.width / 10).toFloat()
				// The layout wraps at textCanvas.height, which is the bitmap's pixel width.
				val statictextlayout = StaticLayout(text, textCanvas.paint!!,
						textCanvas.height,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
				// The canvas is saved and restored around the translate, so the offset does not
				// carry over into the next draw on this cached canvas.
				textCanvas.canvas!!.save()
				textCanvas.canvas!!.translate(x, pad)
				statictextlayout.draw(textCanvas.canvas!!)
				textCanvas.canvas!!.restore()
			} catch (e: Exception) {
				e.printStackTrace()
				setRedrawFlag(true)
			}
			// If a canvas was created before an exception, its possibly partly drawn bitmap is
			// still returned.
			return if (textCanvas == null) {
				null
			} else textCanvas.bitmap
		}

		fun scheduleAlarm(context: Context, pendingIntent: PendingIntent?, intentAlarm: Intent, updatetime: Long) {
			val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On API 21 and above, the update is set as an alarm clock. The activity intent is
				// what the system opens when the user taps the alarm shown in the system UI.
				am.setAlarmClock(AlarmManager.AlarmClockInfo(
						updatetime, PendingIntent.getActivity(context, 0, intentAlarm, ClockWidgetProvider.getActivityPendingIntentFlag())), pendingIntent)
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC_WAKEUP, updatetime, pendingIntent)
				} else {
					// This is Kotlin's indexed-set operator for AlarmManager.set(type, time,
					// operation), used below API 19 where setExact is not available.
					am[AlarmManager.RTC_WAKEUP, updatetime] = pendingIntent
				}
				// The ALARM_CHANGED broadcast is sent only on the pre-Lollipop path.
				val intent = Intent("android.intent.action.ALARM_CHANGED")
				intent.putExtra("alarmSet", true)
				context.sendBroadcast(intent)
			}
		}
	}

	/**
	 * Deleted ids leave the companion lists only when updateAllWidgets next compares them with the
	 * manager's list.
	 */
	override fun onDeleted(context: Context, appWidgetIds: IntArray) {
	}

	override fun onReceive(context: Context, intent: Intent) {
		// The base class handles standard widget broadcasts, such as the update that leads to
		// onUpdate, before the custom action check.
		super.onReceive(context, intent)
		val actionPressed = intent.action
		if (actionPressed!!.contains("okopenthedoor")) {
			// These flags do not redraw by themselves. They make the next updateAllWidgets rebuild
			// the views and canvases.
			needsRedraw = true
			layoutDirty = true
			if (!configured) {
				configured = true
				scheduleNextUpdate(context)
			} else {
				val bButton = intent.extras!!.getBoolean("bButton")
				if (bButton) {
					val launchIntent = Intent()
					launchIntent.setClass(context, dallelia::class.java)
					// NEW_TASK is needed to start an activity from a broadcast receiver context.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
					context.startActivity(launchIntent)
				} else {
					dallelia.loadSettings(context)
					val alarm = dallelia.getNextAlarm()
					// A tap on the widget body toggles the alarm. With no alarm, one is created
					// and the countdown starts. Otherwise the next alarm is deleted and the
					// countdown stops.
					if (alarm == null) {
						dallelia.createAlarm()
						dallelia.addAlarm(context)
						nextAlarmTime = dallelia.getAlarmTime(dallelia.getNewAlarm())
						startCountdownService(context)
					} else {
						dallelia.deleteAlarm(context, alarm.getId(), true)
						stopCountdownService(context)
					}
					// Alarms and settings are saved after either branch, and the change count is
					// incremented.
					dallelia.saveAlarms(context)
					dallelia.setChangeCount(dallelia.getChangeCount() + 1)
					dallelia.saveSettings(context)
				}
			}
		}
	}

	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		super.onUpdate(context, appWidgetManager, appWidgetIds)
		var alarm: dallelia.Alarm? = dallelia.getNextAlarm()
		if (alarm == null) {
			stopCountdownService(context)
		} else {
			// nextAlarmTime is updated before updateAllWidgets so the countdown shown in this
			// update uses the current alarm.
			nextAlarmTime = dallelia.getAlarmTime(alarm)
			startCountdownService(context)
		}
		updateAllWidgets(context, appWidgetManager)
	}
}
