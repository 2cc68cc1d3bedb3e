package com.dalleto.app.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.ListUtils;

public final class DalletoWidget extends AppWidgetProvider {

    public static final int widgetRequestCode = 0;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // These getClass calls throw on null arguments. appWidgetIds is not used further:
        // ListUtils.update gets only the context.
        context.getClass();
        appWidgetManager.getClass();
        appWidgetIds.getClass();
        ListUtils.update(context);
    }
}
