package com.zalvodor.android.findmycar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose two buttons open FindMyCarActivity with startExpressPark or
 * startExpressFind set.
 */
public class Widget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create the Intents to launch FindMyCarActivity
            Intent i1 = new Intent(context, FindMyCarActivity.class);
            i1.putExtra("startExpressPark", true);
            Intent i2 = new Intent(context, FindMyCarActivity.class);
            i2.putExtra("startExpressFind", true);
            Log.i("start up widget",i+":"+i1+":"+i2);
            
            // Get the layout for the App Widget and attach an on-click listener
            // to the buttons
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
            
            // The two intents differ only in extras, which PendingIntent matching ignores.
            // Distinct request codes keep them apart; with one shared code, FLAG_UPDATE_CURRENT
            // would give both buttons the last extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, R.id.but1, i1, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.but1, pendingIntent);
            
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, R.id.but2, i2, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.but2, pendingIntent1);
            


            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
