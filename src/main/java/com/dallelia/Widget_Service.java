/*
 * Supplies the rows of a collection widget that lists alarms, with each factory working on its own
 * service object whose row list is built from the app settings and then read back one row at a
 * time. A refresh picks alarms starting at the widget's chosen alarm, stores their ids in the
 * provider's shared recent-id list, and turns each id into a name and text pair. Rows are drawn as
 * bitmaps by the provider's text renderer, using colors and text size from the widget style. Both
 * the refresh and each row draw first take the provider's shared updating flag, waiting up to ten
 * seconds for it.
 */
package com.dallelia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Objects;

public final class Widget_Service extends RemoteViewsService {
    /**
     * Read from the intent's appWidgetId extra; it stays 0 if no intent with extras has been
     * processed.
     */
    private int widgetId;
    private final ArrayList<IngredientItem> ingredients = new ArrayList<>();
    /**
     * Alarm id the list starts from; a negative value means start at the first alarm.
     */
    private int filterId = -1;

    /**
     * Start time of the current flag wait; the wait gives up once more than ten seconds have
     * passed since this moment.
     */
    private long lastUpdate;
    private RemoteViews remoteViews;


    /**
     * One row, holding the alarm name and the alarm text; both stay empty strings until set.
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
        public final void setName(String name) {
            this.name = name;
        }
        public final void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        // Used in render path
        public final String getLabel() { return name; }
        public final String getAmount() { return quantity; }
    }

    /**
     * Rebuilds the row list and renders the rows into this object's RemoteViews. Without extras,
     * the previous widget id and filter are kept.
     */
    private final void updateIngredients(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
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
            this.remoteViews.removeAllViews(R.layout.ingredients_adapter_layout);
        }
        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout);
        try {
            // Collect alarm ids from the widget's selected alarm onward (at most 13)
            ClockWidgetProvider.Companion.getRecentIds().clear();
            int count = 0;
            boolean started = false;
            for (dallelia.Alarm alarm : dallelia.appSettings.getAlarms()) {
                // Example: alarms with ids 5, 7 and 9 and filter 7 give ids 7 and 9. A filter that
                // matches no alarm leaves the list empty, so the widget shows no rows.
                if (this.filterId < 0 || this.filterId == alarm.getId()) {
                    started = true;
                }
                if (started) {
                    ClockWidgetProvider.Companion.getRecentIds().add(alarm.getId());
                    count++;
                    // The counter is checked after adding, so the loop stops at 13 ids: count runs
                    // 1 to 13 and breaks when it passes 12.
                    if (count > 12) {
                        break;
                    }
                }
            }

            // Rows are rebuilt from scratch, in the same order as the recent ids.
            this.ingredients.clear();
            for (int id : ClockWidgetProvider.Companion.getRecentIds()) {
                IngredientItem ingredientItem = new IngredientItem();
                // A null alarm name throws here, and the catch below ends the build with only the
                // rows made so far.
                ingredientItem.setName(Objects.requireNonNull(dallelia.appSettings.getAlarmName(id)));
                // The alarm text depends on the provider's current layout mode.
                ingredientItem.setQuantity(dallelia.appSettings.getAlarmText(id, ClockWidgetProvider.Companion.getLayoutMode()));
                this.ingredients.add(ingredientItem);
            }
            for (int row = 0; row < this.ingredients.size(); row++) {
                IngredientItem ingredientItem = this.ingredients.get(row);
                // The style's color array holds background ARGB in slots 0 to 3 and text ARGB in
                // slots 4 to 7.
                int textColor = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[4], dallelia.appSettings.getWidgetStyle().getColors()[5], dallelia.appSettings.getWidgetStyle().getColors()[6], dallelia.appSettings.getWidgetStyle().getColors()[7]);
                int bgColor = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[0], dallelia.appSettings.getWidgetStyle().getColors()[1], dallelia.appSettings.getWidgetStyle().getColors()[2], dallelia.appSettings.getWidgetStyle().getColors()[3]);
                // Render keys come from the widget id and the row: widget 3, row 2 gives 321 for
                // the name and 320 for the text, so keys differ between rows of one widget.
                this.remoteViews.setImageViewBitmap(R.id.tv_ingredient_name, ClockWidgetProvider.Companion.renderText(context, ingredientItem.getLabel(), dallelia.appSettings.getWidgetStyle().getTextSize(), textColor, bgColor, (this.widgetId * 100) + 1 + (row * 10), 3, 102));
                this.remoteViews.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.Companion.renderText(context, ingredientItem.getAmount(), dallelia.appSettings.getWidgetStyle().getTextSize(), textColor, bgColor, (this.widgetId * 100) + (row * 10), 0, 102));
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("EXTRA_ID", row);
                // Each row's fill-in intent carries the row's position as EXTRA_ID.
                this.remoteViews.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
     * Adapter that the widget host calls. It reads the enclosing state object's rows and widget
     * id, and reuses the intent it was built with.
     */
    public final class IngredientsViewFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Intent intent;
        private final Context context;


        public IngredientsViewFactory(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public void onCreate() {
        }

        public void onDestroy() {
        }

        /**
         * Row count from the last refresh, which is at most 13.
         */
        public int getCount() {
            return ingredients.size();
        }

        /**
         * Each row is drawn into a new RemoteViews, under the same flag wait as the refresh.
         */
        public RemoteViews getViewAt(int position) {
            // The shared lastUpdate field is reused as the start time of this wait.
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
                IngredientItem ingredientItem = ingredients.get(position);
                int textColor = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[4], dallelia.appSettings.getWidgetStyle().getColors()[5], dallelia.appSettings.getWidgetStyle().getColors()[6], dallelia.appSettings.getWidgetStyle().getColors()[7]);
                int bgColor = Color.argb(dallelia.appSettings.getWidgetStyle().getColors()[0], dallelia.appSettings.getWidgetStyle().getColors()[1], dallelia.appSettings.getWidgetStyle().getColors()[2], dallelia.appSettings.getWidgetStyle().getColors()[3]);
                remoteViews.setImageViewBitmap(R.id.tv_ingredient_name, ClockWidgetProvider.Companion.renderText(this.context, ingredientItem.getLabel(), dallelia.appSettings.getWidgetStyle().getTextSize(), textColor, bgColor, (widgetId * 100) + 1 + (position * 10), 3, 102));
                remoteViews.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.Companion.renderText(this.context, ingredientItem.getAmount(), dallelia.appSettings.getWidgetStyle().getTextSize(), textColor, bgColor, (widgetId * 100) + (position * 10), 0, 102));
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("EXTRA_ID", position);
                remoteViews.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
            } catch (Exception unused) {
                ClockWidgetProvider.Companion.setUpdating(false);
                return remoteViews;
            }
            ClockWidgetProvider.Companion.setUpdating(false);
            return remoteViews;
        }

        /**
         * Returning null lets the host show its default loading view.
         */
        public RemoteViews getLoadingView() {
            return null;
        }

        /**
         * Every row uses the same layout, so there is one view type.
         */
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * The position is used as the id, so the ids are not stable: rows move when alarms are
         * added, removed or reordered.
         */
        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Refreshes with the intent stored at construction, so the same widget id and filter are
         * read again.
         */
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
        Widget_Service state = new Widget_Service();
        state.updateIngredients(this, intent);
        // The inner factory is bound to the new state object, so it reads that object's rows, not
        // this service's.
        return state.new IngredientsViewFactory(getApplicationContext(), intent);
    }
}
