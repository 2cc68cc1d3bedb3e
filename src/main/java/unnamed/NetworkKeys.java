package unnamed;

import android.content.Context;
import android.net.Network;

// The service's name for NetworkKeyProvider.networkKey.
public final class NetworkKeys {

    public static String keyOf(Context context, Network network) {
        return NetworkKeyProvider.networkKey(context, network);
    }
}
