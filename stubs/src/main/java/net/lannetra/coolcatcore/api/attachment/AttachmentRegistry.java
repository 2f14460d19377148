// Stand-in for coolcatcore's AttachmentRegistry: a mod's attachments, made through builders.
package net.lannetra.coolcatcore.api.attachment;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Attachments are named under the registry's mod id and work as soon as they are built. */
public final class AttachmentRegistry {
    private final String modId;
    private final List<Attachment<?>> attachments = new ArrayList<>();
    private boolean registered;

    private AttachmentRegistry(String modId) {
        this.modId = modId;
    }

    public static AttachmentRegistry create(String modId) {
        return new AttachmentRegistry(modId);
    }

    public <T> Builder<T> builder(String name, Codec<T> codec, T defaultValue) {
        return new Builder<>(Identifier.fromNamespaceAndPath(modId, name), codec, defaultValue);
    }

    /** Closes the registry: no attachment can be built after this. */
    public synchronized void register() {
        registered = true;
    }

    /**
     * Carries a player's attachments over to the entity that replaces them; for the host. After
     * a death only those built with {@link Builder#copyOnDeath()} come along, otherwise all do.
     */
    public static void respawned(Entity old, Entity now, boolean died) {
        Attachment.respawned(old, now, died);
    }

    /** One attachment being defined. */
    public final class Builder<T> {
        private final Identifier id;
        private final Codec<T> codec;
        private final T defaultValue;
        private @Nullable SyncPolicy sync;
        private boolean copyOnDeath;

        private Builder(Identifier id, Codec<T> codec, T defaultValue) {
            this.id = id;
            this.codec = codec;
            this.defaultValue = defaultValue;
        }

        public Builder<T> sync(SyncPolicy policy) {
            this.sync = policy;
            return this;
        }

        /** Kept when the player dies and respawns. */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Attachment<T> build() {
            synchronized (AttachmentRegistry.this) {
                if (registered) throw new IllegalStateException("The attachments of " + modId + " are already registered: " + id);
                Attachment<T> attachment = new Attachment<>(id, codec, defaultValue, sync, copyOnDeath);
                attachments.add(attachment);
                return attachment;
            }
        }
    }
}
