// Stand-in for Mojang's AddressMode: what a sampler does past a texture's edge.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
