package net.lannetra.folios.api.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * An item binding as a pack author writes it: an item id, a {@code #}-prefixed tag, either with an optional
 * {@code *count} suffix, an item stack object, or an array of these; resolved to item stacks when first read
 */
public final class FoliosStack {

    /**
     * The codec reading a binding's value, kept as raw JSON until resolved.
     */
    public static final Codec<FoliosStack> CODEC =
            Codec.PASSTHROUGH.comapFlatMap(data -> DataResult.success(new FoliosStack(data
                    .convert(JsonOps.INSTANCE)
                    .getValue())), stack -> new Dynamic<>(JsonOps.INSTANCE, stack.json));

    /**
     * How long each resolved stack shows before the next.
     */
    public static final float CYCLE_SECONDS = 1.25f;

    /** The value the binding was read from. */
    private final JsonElement json;
    /** The resolved stacks, cached once resolved with a level present. */
    private @Nullable List<ItemStack> stacks;

    private FoliosStack(final JsonElement json) {
        this.json = json;
    }

    /**
     * A binding over a single item id.
     *
     * @param item the item.
     * @return the binding.
     */
    public static FoliosStack of(final Identifier item) {
        return new FoliosStack(new JsonPrimitive(item.toString()));
    }

    /**
     * The stacks this binds, resolved against the registries
     *
     * @return the resolved stacks; a barrier when nothing resolved with a level present.
     */
    public List<ItemStack> stacks() {
        if (stacks == null) {
            final List<ItemStack> resolved = new ArrayList<>();
            resolve(json, resolved);
            // Without a level the result is not cached, so it is resolved again once a level exists
            if (Minecraft.getInstance().level == null) return resolved.isEmpty() ? List.of(ItemStack.EMPTY) : resolved;
            stacks = resolved.isEmpty() ? List.of(new ItemStack(Items.BARRIER)) : List.copyOf(resolved);
        }
        return stacks;
    }

    /**
     * The stack showing at an animation {@code time}, each held for {@link #CYCLE_SECONDS}.
     *
     * @param time animation time in seconds.
     * @return the showing stack.
     */
    public ItemStack at(final float time) {
        final List<ItemStack> all = stacks();
        return all.get(Mth.positiveModulo((int) (time / CYCLE_SECONDS), all.size()));
    }

    /**
     * The first resolved stack.
     *
     * @return the first stack.
     */
    public ItemStack first() {
        return stacks().getFirst();
    }

    /**
     * Drops the cached stacks, so they are resolved again on the next read.
     */
    public void forget() {
        stacks = null;
    }

    /**
     * Resolves a binding into the stacks it names: an item id to its item, a {@code #tag} to every item in the tag,
     * an optional {@code *count} suffix giving the count, an object through the item stack codec, and an array
     * element by element; an unresolvable name contributes nothing.
     *
     * @param json the binding's JSON form.
     * @param out the list resolved into.
     */
    private static void resolve(final JsonElement json, final List<ItemStack> out) {
        if (json.isJsonArray()) {
            for (final JsonElement element : json.getAsJsonArray()) resolve(element, out);
            return;
        }
        if (json.isJsonPrimitive()) {
            String name = json.getAsString().strip();
            int amount = 1;
            final int star = name.lastIndexOf('*');
            if (star > 0) {
                try {
                    amount = Integer.parseInt(name.substring(star + 1).strip());
                    name = name.substring(0, star).strip();
                } catch (final NumberFormatException ignored) {
                }
            }
            if (name.startsWith("#")) {
                final @Nullable Identifier location = Identifier.tryParse(name.substring(1));
                if (location == null) return;
                for (final Holder<Item> holder :
                        BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, location)))
                    out.add(new ItemStack(holder, amount));
                return;
            }
            final @Nullable Identifier id = Identifier.tryParse(name);
            if (id == null) return;
            final int count = amount;
            BuiltInRegistries.ITEM
                    .getOptional(id)
                    .ifPresent(item -> out.add(new ItemStack(item, count)));
            return;
        }
        if (json.isJsonObject()) {
            final @Nullable ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            ItemStack.CODEC
                    .parse(RegistryOps.create(JsonOps.INSTANCE, level.registryAccess()), json)
                    .result()
                    .ifPresent(out::add);
        }
    }
}
