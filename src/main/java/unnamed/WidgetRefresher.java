/*
 * Builds one RemoteViews from the service's static state and applies it to all placed
 * DalletoWidget instances in a single updateAppWidget call. The tap target is a broadcast to
 * DalletoWidgetToggle.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalleto.app.R;
import com.dalleto.app.vpn.DalletoVpnService;
import com.dalleto.app.vpn.DalletoWidget;
import com.dalleto.app.vpn.DalletoWidgetToggle;

import java.util.Locale;

/**
 * Pushes the tunnel state to every placed widget; a tap on a widget toggles the tunnel.
 */
public final class WidgetRefresher {

    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DalletoWidget.class));
        // When no widget is placed, nothing is built or sent.
        if (ids == null || ids.length == 0) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The label is the enum name in lower case, so WAITING_NETWORK shows as waiting_network.
        views.setTextViewText(R.id.widget_state, DalletoVpnService.state.name().toLowerCase(Locale.ROOT));
        Intent toggle = new Intent(context, DalletoWidgetToggle.class);
        // A fixed request code with FLAG_UPDATE_CURRENT makes every refresh reuse the same
        // PendingIntent. FLAG_IMMUTABLE is required for apps targeting API 31 and later.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context,
                DalletoWidget.widgetRequestCode, toggle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(ids, views);
    }
}
