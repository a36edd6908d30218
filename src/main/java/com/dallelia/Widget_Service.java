package com.dallelia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds the rows of the alarm list widget; the item list and the RemoteViews are shared by the
 * factory and refilled on each data change.
 */
public final class Widget_Service extends RemoteViewsService {
    private int widgetId;
    private final ArrayList<IngredientItem> ingredients = new ArrayList<>();
    /**
     * A negative value means no alarm is selected, so the list starts from the first alarm.
     */
    private int filterId = -1;

    private long lastUpdate;
    private RemoteViews remoteViews;


    /**
     * One list row: the alarm name and its text.
     */
    public static final class IngredientItem {
        private String name = "";
        private String quantity = "";

        public final String getName() {
            return this.name;
        }
        public final String getQuantity() {
            return this.quantity;
        }
        public final void setName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.name = str;
        }
        public final void setQuantity(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.quantity = str;
        }

        // Used in render path
        public final String getLabel() { return name; }
        public final String getAmount() { return quantity; }
    }

    /**
     * Rebuilds the rows for the widget named in the intent's extras; if there are no extras, the
     * previous widget and filter are kept.
     */
    private final void updateIngredients(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            this.widgetId = extras.getInt("appWidgetId", 0);
            this.filterId = dallelia.appSettings.getFilterId(this.widgetId);
        }
        this.lastUpdate = System.currentTimeMillis();
        // Wait up to 10 seconds for another render to finish before taking the flag; the check
        // and the set are one step under the provider's lock.
        while (true) {
            synchronized (ClockWidgetProvider.Companion) {
                if (!ClockWidgetProvider.Companion.isUpdating()) {
                    ClockWidgetProvider.Companion.setUpdating(true);
                    break;
                } else if (System.currentTimeMillis() - this.lastUpdate > 10000) {
                    break;
                }
            }
        }
        if (this.remoteViews != null) {
            RemoteViews remoteViews = this.remoteViews;
            Intrinsics.checkNotNull(remoteViews);
            remoteViews.removeAllViews(R.layout.ingredients_adapter_layout);
        }
        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout);
        try {
            // Collect alarm ids from the widget's selected alarm onward (at most 13)
            ClockWidgetProvider.Companion.getRecentIds().clear();
            int i = 0;
            boolean z = false;
            Iterator<dallelia.Alarm> it = dallelia.appSettings.getAlarms().iterator();
            while (it.hasNext()) {
                dallelia.Alarm next = it.next();
                int i3 = this.filterId;
                // Once the selected alarm (or, with no filter, the first alarm) is reached, every
                // later alarm is taken too.
                if (i3 < 0 || i3 == next.getId()) {
                    z = true;
                }
                if (z) {
                    ClockWidgetProvider.Companion.getRecentIds().add(Integer.valueOf(next.getId()));
                    i++;
                    // The counter is checked after adding, so the loop stops at 13 ids: i runs 1
                    // to 13 and breaks when it passes 12.
                    if (i > 12) {
                        break;
                    }
                }
            }

            this.ingredients.clear();
            Iterator<Integer> it2 = ClockWidgetProvider.Companion.getRecentIds().iterator();
            Intrinsics.checkNotNullExpressionValue(it2, "ClockWidgetProvider.m_arrIds.iterator()");
            while (it2.hasNext()) {
                Object next2 = it2.next();
                Intrinsics.checkNotNullExpressionValue(next2, "it.next()");
                int intValue = ((Number) next2).intValue();
                IngredientItem ingredientItem = new IngredientItem();

                com.dallelia.AlarmStore alarmStore = dallelia.appSettings;
                String H = alarmStore.getAlarmName(intValue);
                Intrinsics.checkNotNull(H);
                ingredientItem.setName(H);

                com.dallelia.AlarmStore alarmStore2 = dallelia.appSettings;
                int layoutMode = ClockWidgetProvider.Companion.getLayoutMode();
                String P = alarmStore2.getAlarmText(intValue, layoutMode);
                Intrinsics.checkNotNull(P);
                ingredientItem.setQuantity(P);

                this.ingredients.add(ingredientItem);
            }
            int size = this.ingredients.size();
            int i4 = 0;
            while (i4 < size) {
                Object obj = this.ingredients.get(i4);
                Intrinsics.checkNotNullExpressionValue(obj, "ingredients_list[i]");
                IngredientItem ingredientItem2 = (IngredientItem) obj;

                com.dallelia.AlarmStore alarmStore3 = dallelia.appSettings;
                // Colors holds two ARGB groups: entries 4 to 7 give the first color and entries 0
                // to 3 the second.
                int argb = Color.argb(alarmStore3.getWidgetStyle().getColors()[4], dallelia.appSettings.getWidgetStyle().getColors()[5], dallelia.appSettings.getWidgetStyle().getColors()[6], dallelia.appSettings.getWidgetStyle().getColors()[7]);
                int argb2 = Color.argb(alarmStore3.getWidgetStyle().getColors()[0], dallelia.appSettings.getWidgetStyle().getColors()[1], dallelia.appSettings.getWidgetStyle().getColors()[2], dallelia.appSettings.getWidgetStyle().getColors()[3]);
                RemoteViews remoteViews2 = this.remoteViews;
                Intrinsics.checkNotNull(remoteViews2);
                ClockWidgetProvider.Companion companion = ClockWidgetProvider.Companion;
                String label = ingredientItem2.getLabel();
                float M0 = dallelia.appSettings.getWidgetStyle().getTextSize();
                int i5 = this.widgetId;
                // The key is widgetId*100 + row*10, plus 1 for the name. For example widget 2, row
                // 3 gives 231 for the name and 230 for the quantity. Ten or more rows will collide
                // with the next widget's keys.
                remoteViews2.setImageViewBitmap(R.id.tv_ingredient_name, companion.renderText(context, label, M0, argb, argb2, (i5 * 100) + 1 + (i4 * 10), 3, 102));
                RemoteViews remoteViews3 = this.remoteViews;
                Intrinsics.checkNotNull(remoteViews3);
                remoteViews3.setImageViewBitmap(R.id.tv_ingredient_quantity, companion.renderText(context, ingredientItem2.getAmount(), dallelia.appSettings.getWidgetStyle().getTextSize(), argb, argb2, (i5 * 100) + (i4 * 10), 0, 102));
                Intent intent2 = new Intent();
                intent2.putExtra("EXTRA_ID", i4);
                RemoteViews remoteViews4 = this.remoteViews;
                Intrinsics.checkNotNull(remoteViews4);
                remoteViews4.setOnClickFillInIntent(R.id.layout_listview, intent2);
                i4++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even if the flag was never taken after the timeout, so it may clear another
        // render's flag.
        ClockWidgetProvider.Companion.setUpdating(false);
    }

    public final int getWidgetId() {
        return widgetId;
    }

    public final long getLastUpdate() {
        return lastUpdate;
    }

    public final RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public final void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public final void setRemoteViews(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    /**
     * Serves rows from the enclosing service's list; onDataSetChanged refills it from the intent
     * given at creation.
     */
    public final class IngredientsViewFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Intent intent;
        private final Context context;


        public IngredientsViewFactory(Context mContext, Intent mIntent) {
            Intrinsics.checkNotNullParameter(mContext, "context");
            Intrinsics.checkNotNullParameter(mIntent, "intent");
            this.context = mContext;
            this.intent = mIntent;
        }

        public void onCreate() {
        }

        public void onDestroy() {
        }

        public int getCount() {
            return ingredients.size();
        }

        /**
         * Each row is drawn into a new RemoteViews, under the same flag wait as the refresh.
         */
        public RemoteViews getViewAt(int i) {
            lastUpdate = System.currentTimeMillis();
            while (true) {
                synchronized (ClockWidgetProvider.Companion) {
                    if (!ClockWidgetProvider.Companion.isUpdating()) {
                        ClockWidgetProvider.Companion.setUpdating(true);
                        break;
                    } else if (System.currentTimeMillis() - lastUpdate > 10000) {
                        break;
                    }
                }
            }
            // A fresh RemoteViews for each row, so actions never pile up on one shared object.
            remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.ingredients_adapter_layout);
            try {
                Object obj = ingredients.get(i);
                Intrinsics.checkNotNullExpressionValue(obj, "ingredients_list[i]");
                IngredientItem ingredientItem = (IngredientItem) obj;

                int argb = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[4], dallelia.appSettings.getWidgetStyle().getColors()[5], dallelia.appSettings.getWidgetStyle().getColors()[6], dallelia.appSettings.getWidgetStyle().getColors()[7]);
                int argb2 = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[0], dallelia.appSettings.getWidgetStyle().getColors()[1], dallelia.appSettings.getWidgetStyle().getColors()[2], dallelia.appSettings.getWidgetStyle().getColors()[3]);
                RemoteViews remoteViews2 = remoteViews;
                Intrinsics.checkNotNull(remoteViews2);
                Context context = this.context;
                ClockWidgetProvider.Companion companion = ClockWidgetProvider.Companion;
                remoteViews2.setImageViewBitmap(R.id.tv_ingredient_name, companion.renderText(context, ingredientItem.getLabel(), dallelia.appSettings.getWidgetStyle().getTextSize(), argb, argb2, (widgetId * 100) + 1 + (i * 10), 3, 102));
                RemoteViews remoteViews3 = remoteViews;
                Intrinsics.checkNotNull(remoteViews3);
                remoteViews3.setImageViewBitmap(R.id.tv_ingredient_quantity, companion.renderText(this.context, ingredientItem.getAmount(), dallelia.appSettings.getWidgetStyle().getTextSize(), argb, argb2, (widgetId * 100) + (i * 10), 0, 102));
                Intent intent2 = new Intent();
                intent2.putExtra("EXTRA_ID", i);
                RemoteViews remoteViews4 = remoteViews;
                Intrinsics.checkNotNull(remoteViews4);
                remoteViews4.setOnClickFillInIntent(R.id.layout_listview, intent2);
            } catch (Exception unused) {
                ClockWidgetProvider.Companion.setUpdating(false);
                RemoteViews remoteViews5 = remoteViews;
                Intrinsics.checkNotNull(remoteViews5);
                return remoteViews5;
            }
            ClockWidgetProvider.Companion.setUpdating(false);
            RemoteViews remoteViews6 = remoteViews;
            Intrinsics.checkNotNull(remoteViews6);
            return remoteViews6;
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        /**
         * The position is used as the id, so the ids are not stable: rows move when alarms are
         * added, removed or reordered.
         */
        public long getItemId(int i) {
            return (long) i;
        }

        public boolean hasStableIds() {
            return false;
        }

        public void onDataSetChanged() {
            Widget_Service.this.updateIngredients(context, intent);
        }
    }

    /**
     * Fills the list before the factory is created, so getCount has rows right away. Each widget's
     * factory keeps its widget id, filter and rows in a state object of its own, so one widget's
     * refresh never overwrites another's rows.
     */
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNull(intent);
        Widget_Service state = new Widget_Service();
        state.updateIngredients(this, intent);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "this.applicationContext");
        return state.new IngredientsViewFactory(applicationContext, intent);
    }
}
