// Stand-in for Minecraft's Registry: ids to values and back, in registration order, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<Identifier, HolderSet.Named<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Registers a value under an id; an id or value can be registered once. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Unlike Minecraft's registries, this stub never freezes, so registering works at any
        // time; duplicate ids or values still throw.
        if (registry.byId.containsKey(id))
            throw new IllegalStateException("Already registered in " + registry.key.identifier() + ": " + id);
        if (registry.byValue.containsKey(value))
            throw new IllegalStateException("Registered twice in " + registry.key.identifier() + ": " + value);
        Holder.Reference<V> holder = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return value;
    }

    /** Sets what a tag holds (replacing what it held); every value must be registered here. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder == null) throw new IllegalArgumentException("Not registered in " + key.identifier() + ": " + value);
            holders.add(holder);
        }
        tags.put(tag.location(), new HolderSet.Named<>(tag, holders));
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    /** The value's id, or null when it isn't registered here. */
    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    /** The holders in a tag, none when the tag is unknown. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> named = tags.get(tag.location());
        return named == null ? List.of() : named;
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.identifier()));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag.location()));
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
