/*
 * Supplies React Native native modules and view managers, selected by an integer kind fixed at
 * construction. Kinds 0 and 1 each yield one native module and no view managers; every other value
 * yields the third module plus one MetronomeManager view manager.
 */
package unnamed;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.dalleto.app.security.DeviceKeyModule;
import com.dalleto.app.ui.MetronomeManager;
import com.dalleto.app.update.DalletoUpdateModule;
import com.dalleto.app.vpn.DalletoVpnModule;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ModuleProvider implements ReactPackage {

    public final int kind;

    public ModuleProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final List createNativeModules(final ReactApplicationContext reactApplicationContext) {
        // Throws NullPointerException at once when the context is null, before any module is
        // built.
        reactApplicationContext.getClass();
        // Any kind other than 0 or 1, including negatives, takes the default branch.
        switch (this.kind) {
            case 0 /*0*/:
                return CollectionsKt.listOf(new DeviceKeyModule(reactApplicationContext));
            case 1 /*1*/:
                return CollectionsKt.listOf(new DalletoUpdateModule(reactApplicationContext));
            default:
                return CollectionsKt.listOf(new DalletoVpnModule(reactApplicationContext));
        }
    }

    @Override
    public final List createViewManagers(final ReactApplicationContext reactApplicationContext) {
        // Must agree with the kind mapping in createNativeModules, since both switch on the same
        // field.
        switch (this.kind) {
            case 0 /*0*/:
            case 1 /*1*/:
                return CollectionsKt.emptyList();
            default:
                return CollectionsKt.listOf(new MetronomeManager());
        }
    }
}
