package com.dallelia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews

/**
 * The alarm list widget: a ListView whose rows come from Widget_Service; a row tap opens the app.
 */
class ClockWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Flags for broadcast and activity PendingIntents whose intent is complete. */
        const val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Flags for PendingIntents that a fill-in intent (or the system) must be able to extend. */
        const val pendingIntentMutableFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        // Set while Widget_Service draws rows, so two renders never share the row views at once.
        @Volatile private var updating = false

        // The alarm ids the list shows, in row order; Widget_Service refills it.
        private val recentIds: MutableList<Int> = ArrayList()

        // The layout code passed to getAlarmText for the row text.
        private val layoutMode = 102

        /**
         * Volatile, so a write from another thread is seen here at once.
         */
        fun isUpdating(): Boolean = updating

        fun setUpdating(b: Boolean) {
            updating = b
        }

        /**
         * Returns the live list, not a copy; changes made through it change the row order.
         */
        fun getRecentIds(): MutableList<Int> = recentIds

        fun getLayoutMode(): Int = layoutMode

        /**
         * All four getters return the immutable flags; none suits a fill-in template.
         */
        fun GetPendingIntentFlag(): Int = pendingIntentFlag

        fun getPendingIntentFlag(): Int = pendingIntentFlag

        fun getPendingIntentFlags(): Int = pendingIntentFlag

        fun getActivityPendingIntentFlag(): Int = pendingIntentFlag

        /** The bordered background drawn behind a notification row. */
        fun getBorderDrawableId(ctx: Context): Int = R.drawable.imgbtn_states_calendartop

        /** Draws text into a cached bitmap; the cache is the calendar widget's. */
        fun renderText(context: Context, text: String?, textSize: Float, textColor: Int, bgColor: Int,
                       cacheKey: Int, renderMode: Int, widgetLayout: Int): Bitmap? =
            CalendarWidgetProvider.renderText(context, text, textSize, textColor, bgColor, cacheKey, renderMode, widgetLayout)

        /**
         * Same as renderText; both forward unchanged to the calendar widget.
         */
        fun pendingRenderText(context: Context, text: String?, textSize: Float, textColor: Int, bgColor: Int,
                              cacheKey: Int, renderMode: Int, widgetLayout: Int): Bitmap? =
            CalendarWidgetProvider.renderText(context, text, textSize, textColor, bgColor, cacheKey, renderMode, widgetLayout)

        /**
         * Forwards to CalendarWidgetProvider, so both widgets read and write one cache.
         */
        var canvasCache: MutableList<CalendarWidgetProvider.WidgetCanvas>?
            get() = CalendarWidgetProvider.canvasCache
            set(value) {
                CalendarWidgetProvider.canvasCache = value
            }

        /**
         * One refresh flag shared with CalendarWidgetProvider; setting it here sets it there.
         */
        var needsRefresh: Boolean
            get() = CalendarWidgetProvider.needsRefresh
            set(value) {
                CalendarWidgetProvider.needsRefresh = value
            }
    }

    // setRemoteAdapter(id, intent) is the only list adapter call below API 31 (minSdk is 21).
    @Suppress("DEPRECATION")
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (id in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.hellowidget_list)

            // The data URI makes each widget's intent distinct, so each gets its own factory.
            val serviceIntent = Intent(context, Widget_Service::class.java)
            serviceIntent.putExtra("appWidgetId", id)
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widgetlistview, serviceIntent)
            // The empty view shows while the adapter has no rows.
            views.setEmptyView(R.id.widgetlistview, R.id.widgetlistempty)

            // Rows fill in EXTRA_ID, so the template must be mutable. The action keeps it apart
            // from the app's other PendingIntents to dallelia, whose request codes are small too.
            val appIntent = Intent(context, dallelia::class.java)
            appIntent.action = "com.dallelia.widgetlist$id"
            appIntent.putExtra("Uniqid", "WidgetList")
            appIntent.putExtra("appWidgetId", id)
            // The PendingIntent starts the activity from outside an activity, which needs
            // NEW_TASK.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setPendingIntentTemplate(R.id.widgetlistview,
                PendingIntent.getActivity(context, id, appIntent, pendingIntentMutableFlag))

            appWidgetManager.updateAppWidget(id, views)
        }
        // Makes each widget's factory reload its rows; updateAppWidget alone does not refresh the
        // list data.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetlistview)
    }
}
