// Stand-in for Minecraft's ResourceManager: finds files across the packs, a later pack over an earlier one.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file with this id, "namespace:path/to/file.ext", from the topmost pack that has it. */
    Optional<Resource> getResource(Identifier id);

    /** Every file under the folder {@code path} of any namespace whose id passes the filter, by id, topmost pack winning. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
