/*
 * A client mod constructor whose only step, at mod construction, is calling FoliosClient.init.
 */
package net.lannetra.folios.internal.core.client;

import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.folios.internal.client.FoliosClient;

public final class FoliosClientConstructor implements ClientModConstructor {
    @Override
    public void onConstructMod() {
        FoliosClient.init();
    }
}
