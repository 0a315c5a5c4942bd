/*
 * Home-screen widget provider that asks CommonCls to redraw the widget on each update and flips
 * Seer on or off when its own tap action arrives.
 */
package com.renlator.seer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.renlator.seer.controls.CommonCls;

/**
 * The home-screen widget: shows whether Seer is on, and a tap turns it on or off.
 */
public class widget extends AppWidgetProvider {
    public static final String ACTION_WIDGET_RECEIVER = "com.renlator.seer.ACTION_WIDGET_RECEIVER";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        CommonCls.UpdateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_WIDGET_RECEIVER.equals(intent.getAction())) {
            CommonCls.ToggleEnableDisable(context);
        } else {
            // Other broadcasts, widget updates included, go to AppWidgetProvider, which is what
            // calls onUpdate.
            super.onReceive(context, intent);
        }
    }
}
