// Stand-in for Minecraft's StructureTemplateManager: structure templates by id.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    /** Files a template under an id, replacing any before it. */
    public void add(Identifier id, StructureTemplate template) {
        templates.put(id, template);
    }

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }
}
