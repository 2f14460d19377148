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
 * A stack kept as the JSON it was written as. Resolved on first read and cached once a level is present, with a
 * barrier when nothing resolves; without a level the result is not cached, and an empty result becomes an empty
 * stack.
 */
public final class GuideStack {

    /** Read and written as the JSON node it already is. */
    public static final Codec<GuideStack> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            input -> DataResult.success(new GuideStack(input.convert(JsonOps.INSTANCE).getValue())),
            stack -> new Dynamic<>(JsonOps.INSTANCE, stack.json)
    );

    /** Seconds one stack of a cycle shows. */
    public static final float CYCLE_SECONDS = 1.25F;

    private final JsonElement json;
    private @Nullable List<ItemStack> stacks;

    private GuideStack(JsonElement json) {
        this.json = json;
    }

    /** A stack of the item with the given id. */
    public static GuideStack of(Identifier item) {
        return new GuideStack(new JsonPrimitive(item.toString()));
    }

    /** Every stack of this entry's cycle: one per listed stack or tag member. */
    public List<ItemStack> stacks() {
        if (stacks == null) {
            List<ItemStack> resolved = new ArrayList<>();
            resolve(json, resolved);
            if (Minecraft.getInstance().level == null)
                return resolved.isEmpty() ? List.of(ItemStack.EMPTY) : resolved;
            stacks = resolved.isEmpty() ? List.of(new ItemStack(Items.BARRIER)) : List.copyOf(resolved);
        }
        return stacks;
    }

    /** The stack shown at {@code seconds}, stepping through the cycle every {@link #CYCLE_SECONDS}. */
    public ItemStack at(float seconds) {
        List<ItemStack> all = stacks();
        return all.get(Mth.positiveModulo((int) (seconds / CYCLE_SECONDS), all.size()));
    }

    /** The first stack, for surfaces that draw one statically. */
    public ItemStack first() {
        return stacks().getFirst();
    }

    /** Forgets the resolution so the next read resolves afresh. */
    public void forget() {
        stacks = null;
    }

    /** Resolves an id, {@code #tag}, optional {@code *count}, array or stack object into stacks. */
    private static void resolve(JsonElement json, List<ItemStack> out) {
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray())
                resolve(element, out);
        } else if (json.isJsonPrimitive()) {
            String text = json.getAsString().strip();
            int count = 1;

            // An id never contains a star, so the last one splits form from amount. A trailing star with no number
            // after it stays part of the id and fails to parse, rather than silently counting one.
            int star = text.lastIndexOf('*');
            if (star > 0) {
                try {
                    count = Integer.parseInt(text.substring(star + 1).strip());
                    text = text.substring(0, star).strip();
                } catch (NumberFormatException noAmount) {
                    // keep the whole string as the id
                }
            }

            if (text.startsWith("#")) {
                Identifier tag = Identifier.tryParse(text.substring(1));
                if (tag == null) return;

                for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, tag)))
                    out.add(new ItemStack(item, count));
            } else {
                Identifier id = Identifier.tryParse(text);
                if (id == null) return;

                int amount = count;
                BuiltInRegistries.ITEM.getOptional(id).ifPresent(item -> out.add(new ItemStack(item, amount)));
            }
        } else if (json.isJsonObject()) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;

            ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, level.registryAccess()), json)
                    .result().ifPresent(out::add);
        }
    }
}
