/*
 * Mixin interface that lets code read StructureTemplate's palettes field by casting a template to
 * this interface.
 */
package net.lannetra.folios.internal.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {
    /**
     * The folios$ prefix keeps this generated getter from clashing with other methods on
     * StructureTemplate.
     */
    @Accessor("palettes")
    List<StructureTemplate.Palette> folios$palettes();
}
