/*
 * Reads the Intent nested under EXTRA_INTENT through the typed getParcelableExtra overload, which
 * exists only from API 33.
 */
package unnamed;

import android.content.Intent;

public final class IntentExtras {
    private IntentExtras() {
    }

    public static Intent getExtraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
