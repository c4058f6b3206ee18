/*
 * Drives the home-screen widget. onUpdate gives each widget a remote adapter backed by
 * StackWidgetService and one shared tap template that opens TitleActivity. onReceive catches the
 * app's own update broadcast, which names no widget ids, and asks every widget of this provider to
 * reload its items instead of rebuilding the views.
 */
package com.welderel.selrino.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.shop.activity.TitleActivity;

/**
 * The home-screen widget: a stack of the downloaded editions' covers; tapping one opens it in the
 * shop.
 */
public class StackWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A system update carries EXTRA_APPWIDGET_IDS and goes on to onUpdate through the
        // superclass; only an update without ids takes this path.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            // The app's own broadcast after a cover download names no widget: refresh them all.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, StackWidgetProvider.class));
            // This reloads the stack's data through its factory; the layout and intents set in
            // onUpdate stay as they are.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.stackWidgetView);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent service = new Intent(context, StackWidgetService.class);
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent.filterEquals ignores extras, so writing the whole intent into its data URI
            // makes each widget's service intent distinct and keeps their adapters apart.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setRemoteAdapter(R.id.stackWidgetView, service);
            views.setEmptyView(R.id.stackWidgetView, R.id.empty_view);

            Intent open = new Intent(context, TitleActivity.class);
            // One template serves every item; it is mutable so each item's fill-in intent can add
            // its own extras before TitleActivity starts.
            views.setPendingIntentTemplate(R.id.stackWidgetView, PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
