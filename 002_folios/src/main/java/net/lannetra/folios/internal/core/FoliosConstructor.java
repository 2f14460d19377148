/*
 * At mod construction, registers the Folios registry entries, then calls FoliosNetwork.init.
 */
package net.lannetra.folios.internal.core;

import net.lannetra.coolcatcore.api.core.ModConstructor;
import net.lannetra.folios.internal.FoliosNetwork;

public final class FoliosConstructor implements ModConstructor {
    @Override
    public void onConstructMod() {
        FoliosRegistry.register();
        FoliosNetwork.init();
    }
}
