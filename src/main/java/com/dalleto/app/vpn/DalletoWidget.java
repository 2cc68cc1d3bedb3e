package com.dalleto.app.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.WidgetRefresher;

public final class DalletoWidget extends AppWidgetProvider {

    public static final int widgetRequestCode = 0;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // These getClass calls throw on null arguments. appWidgetIds is not used further:
        // WidgetRefresher.refreshAll gets only the context.
        context.getClass();
        appWidgetManager.getClass();
        appWidgetIds.getClass();
        WidgetRefresher.refreshAll(context);
    }
}
