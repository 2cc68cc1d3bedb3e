/*
 * Receives activity results for the module and settles the promise the module stored before it
 * opened the screen. For request 7301 it takes the pending promise, route, pool and options,
 * clears all four, then either calls launch() on consent or rejects. For 7302 it reads the picked
 * document through the ContentResolver as UTF-8 text and resolves with it. Other request codes are
 * ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;

/** Hands DalletoVpnModule the results of the screens it opens: VPN consent (7301) and the file picker (7302). */
public final class PermissionListener implements ActivityEventListener {
    private final DalletoVpnModule module;

    public PermissionListener(final DalletoVpnModule module) {
        this.module = module;
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode,
                                 final Intent data) {
        final DalletoVpnModule module = this.module;
        if (requestCode == 7301) {
            final Promise promise = module.pendingPromise;
            final String route = module.pendingRoute;
            final String pool = module.pendingPool;
            final String options = module.pendingOptions;
            // Cleared before any early return, so each stored consent request is answered at most
            // once.
            module.pendingPromise = null;
            module.pendingRoute = null;
            module.pendingPool = null;
            module.pendingOptions = null;
            // Nothing is waiting for this result, so it is dropped.
            if (promise == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                module.launch(route, pool, options, promise);
            } else {
                promise.reject("vpn", "Нет разрешения на VPN");
            }
        } else if (requestCode == 7302) {
            final Promise promise = module.filePromise;
            module.filePromise = null;
            if (promise == null) {
                return;
            }
            // A cancelled picker resolves "", like a cancelled scan.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                promise.resolve("");
                return;
            }
            // try-with-resources closes the stream on both paths. An open or read failure rejects
            // with code "file" instead of throwing out of the callback.
            try (InputStream in = module.context.getContentResolver().openInputStream(data.getData())) {
                promise.resolve(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8));
            } catch (final Exception error) {
                promise.reject("file", "Не удалось прочитать файл");
            }
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
    }
}
