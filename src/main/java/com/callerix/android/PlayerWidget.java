package com.callerix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose image opens the app and whose three buttons send actions to
 * PlayerService.
 */
public class PlayerWidget extends AppWidgetProvider {
    PendingIntent pMainIntent;
    PendingIntent pPlayIntent;
    PendingIntent pNextIntent;
    PendingIntent pPrevIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Opens the app; the other intents send prev/play/next actions to the service
        Intent in = new Intent(context, SplashActivity.class);
        pMainIntent = PendingIntent.getActivity(context, 0, in, 0);
        final int appCount = appWidgetIds.length;

        in = new Intent(context, PlayerService.class);
        in.setAction("com.humming.android.PREV");
        // All three service intents use request code 0; they stay distinct PendingIntents only
        // because their actions differ.
        pPrevIntent = PendingIntent.getService(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        in = new Intent(context, PlayerService.class);
        in.setAction("com.humming.android.PLAY");
        pPlayIntent = PendingIntent.getService(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        in = new Intent(context, PlayerService.class);
        in.setAction("com.humming.android.NEXT");
        pNextIntent = PendingIntent.getService(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < appCount; i++) {
            int appWidgetId = appWidgetIds[i];

            // A fresh RemoteViews per widget id, so each instance gets the full set of click
            // handlers.
            RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget_player);

            // Get the layout for the App Widget and attach on-click listeners
            // to the buttons
            rv.setOnClickPendingIntent(R.id.widgetImage, pMainIntent);
            // Each button and its surrounding layout share one intent, so a tap anywhere in that
            // area counts.
            rv.setOnClickPendingIntent(R.id.widgetPrev, pPrevIntent);
            rv.setOnClickPendingIntent(R.id.widgetPrevLayout, pPrevIntent);
            rv.setOnClickPendingIntent(R.id.widgetPlay, pPlayIntent);
            rv.setOnClickPendingIntent(R.id.widgetPlayLayout, pPlayIntent);
            rv.setOnClickPendingIntent(R.id.widgetNext, pNextIntent);
            rv.setOnClickPendingIntent(R.id.widgetNextLayout, pNextIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }
}
