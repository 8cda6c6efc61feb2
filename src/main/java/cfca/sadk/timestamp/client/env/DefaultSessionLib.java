package cfca.sadk.timestamp.client.env;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

/**
 *  Default session instance, based on BC soft SDK.
 */
public final class DefaultSessionLib {
    private DefaultSessionLib() {
    }

    public static final Session SESSION = BCSoftLib.INSTANCE();
}
