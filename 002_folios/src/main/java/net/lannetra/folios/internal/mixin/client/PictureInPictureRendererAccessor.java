/*
 * Exposes the private texture view held by a picture-in-picture renderer so other code can reach
 * its GPU texture.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PictureInPictureRenderer.class)
public interface PictureInPictureRendererAccessor {

    @Accessor("textureView") GpuTextureView folios$view();
}
