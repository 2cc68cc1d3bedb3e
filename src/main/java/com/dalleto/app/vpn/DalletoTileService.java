/*
 * Quick Settings tile that toggles the VPN. A tap stops a running tunnel, starts one when consent
 * and a route exist, and otherwise opens MainActivity so the user can supply them. The tile's
 * state mirrors isRunning.
 */
package com.dalleto.app.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.dalleto.app.MainActivity;

public final class DalletoTileService extends TileService {

    public static final int requestCode = 0;

    @Override
    public final void onClick() {
        if (VpnUtilKt.isRunning()) {
            VpnUtilKt.stopVpn(this);
        } else if (VpnService.prepare(this) == null && VpnUtilKt.hasRouteConfig(this)) {
            VpnUtilKt.startVpn(this);
        } else {
            Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // From API 34 the tile collapses through a PendingIntent; older releases take the
            // Intent directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(pending);
            } else {
                startActivityAndCollapse(intent);
            }
        }
        Tile tile = this.getQsTile();
        if (tile != null) {
            // The service handles start and stop asynchronously, so this may still show the
            // previous state.
            tile.setState(VpnUtilKt.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public final void onStartListening() {
        Tile tile = this.getQsTile();
        if (tile != null) {
            tile.setState(VpnUtilKt.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
