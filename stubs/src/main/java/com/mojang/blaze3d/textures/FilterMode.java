// Stand-in for Mojang's FilterMode: texture sampling filter.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
