// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable heap buffer payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends io.netty.buffer.UnpooledHeapByteBuf {
    public RegistryFriendlyByteBuf() {
        super(io.netty.buffer.UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }
}
