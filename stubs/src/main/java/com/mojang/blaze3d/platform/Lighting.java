// Stand-in for Mojang's Lighting: which lighting setup 3D drawing uses.
package com.mojang.blaze3d.platform;

import org.jspecify.annotations.Nullable;

public class Lighting {
    private @Nullable Entry current;

    public void setupFor(Entry entry) {
        current = entry;
    }

    public enum Entry {
        ITEMS_FLAT,
        ITEMS_3D
    }
}
