package net.lannetra.folios.internal.client.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * The preview-only entities of entity pages and scene popups. They are never added to a level, so
 * nothing else ticks them: this keeps them ticking, so they animate while shown.
 *
 * <p>Each is held weakly and dropped once the page or popup that shows it is gone, once the level
 * it was made for is no longer the client's, or when it fails to tick.
 */
public final class PreviewEntities {
    private static final Set<Entity> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());

    private PreviewEntities() {}

    /**
     * Ticks the entity from now on.
     *
     * @param entity a preview entity, made for the client's level and not added to it.
     */
    public static void track(Entity entity) {
        // It stands where the viewport put it, rather than falling away.
        entity.setNoGravity(true);
        TRACKED.add(entity);
    }

    /** Ticks every tracked entity once; called each client tick while the game isn't paused. */
    public static void tick() {
        if (TRACKED.isEmpty()) return;
        // A copy, so an entity that tracks another while ticking does no harm.
        List<Entity> shown = new ArrayList<>(TRACKED);
        for (Entity entity : shown) {
            if (entity.level() != Minecraft.getInstance().level) {
                TRACKED.remove(entity);
                continue;
            }
            try {
                entity.tick();
            } catch (RuntimeException e) {
                // An entity that can't tick outside a level stays shown, still.
                Folios.LOGGER.debug("A preview {} stopped ticking: {}", entity, e.toString());
                TRACKED.remove(entity);
            }
        }
    }
}
