package org.telbelor.greenpower.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower2.R;

/**
 * This class provides a home screen app-widget. 
 * It allows setting greenpower pause on and off.
 * 
 */
public class GPAppWidgetProvider extends AppWidgetProvider {
    /**
     * intent action namespace for widget communication.
     */
    public static String ACTION_WIDGET_PRESSED = "org.telbelor.greenpower.widget.action.toggle.pause";
    public static String ACTION_WIDGET_SET_TO_PAUSE = "org.telbelor.greenpower.widget.action.pause";
    public static String ACTION_WIDGET_SET_TO_RESUME = "org.telbelor.greenpower.widget.action.resume";
    public static String ACTION_WIDGET_INIT = "org.telbelor.greenpower.widget.action.init";
    
    private String mTag = getClass().getSimpleName();
    
    /**
     * default constructor.
     */
    public GPAppWidgetProvider() {
        super();
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        Intent intent;
        Log.v(mTag, "onUpdate()");
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            // register the ACTION_WIDGET_PRESSED to the greenpower service for callback
            intent = new Intent(context, GreenPowerService.class).setAction(ACTION_WIDGET_PRESSED);
            
            // Get the layout for the App Widget and attach a click listener to
            // the button
            
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.greenpower_appwidget);
            Log.v(mTag, "setOnClickPendingIntent: pack: " + context.getPackageName() + ", layout: " + R.layout.greenpower_appwidget);
            // Request code 0 with the same service intent yields one shared PendingIntent, so
            // every widget instance toggles the same pause state.
            views.setOnClickPendingIntent(R.id.ImageButton01, PendingIntent.getService(context, 0, intent, 0));
    
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        
        // Asks listeners to report the current pause state so the new widgets get the right image
        // at once.
        context.sendBroadcast(new Intent(ACTION_WIDGET_INIT));
    }
    
    /**
     * handles widget update intents.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(mTag, "onReceive: " + intent.getAction());
        // Calling super first lets onUpdate handle update broadcasts before the shared widget
        // layout is rebuilt below.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A new RemoteViews replaces the whole layout, so the click intent must be attached again
        // each time, or the button stops working.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.greenpower_appwidget);
        
        // Any other action leaves the image at its layout default.
        if (ACTION_WIDGET_SET_TO_PAUSE.equals(intent.getAction())) {
        	views.setImageViewResource(R.id.ImageButton01, R.drawable.widget_off);
        }
        else if (ACTION_WIDGET_SET_TO_RESUME.equals(intent.getAction())) {
        	views.setImageViewResource(R.id.ImageButton01, R.drawable.widget_on);
        }
        Intent aIntent = new Intent(context, GreenPowerService.class).setAction(ACTION_WIDGET_PRESSED);
        
        views.setOnClickPendingIntent(R.id.ImageButton01, PendingIntent.getService(context, 0, aIntent, 0));
        ComponentName aContextComponent = new ComponentName(context.getPackageName(), getClass().getName());
        // Updating by component reaches every widget instance of this provider, not one id.
        appWidgetManager.updateAppWidget(aContextComponent, views);
    }


}
