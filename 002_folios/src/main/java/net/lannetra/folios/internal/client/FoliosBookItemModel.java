package net.lannetra.folios.internal.client;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Item model of guide books: shows the model the stack's book names for the moment. In the GUI that
 * is its {@code item} model only when the book asks for it there ({@code "gui": "model"}), else the
 * flat {@code gui} model; elsewhere its {@code open} model while the stack is being read, and its
 * {@code item} model otherwise.
 * <p>
 * Where the book names no model, or the stack no known book, the models given in the JSON stand in:
 * {@code item}, with {@code open} and {@code gui} falling back to it.
 */
public record FoliosBookItemModel(ItemModel item, ItemModel open, ItemModel gui) implements ItemModel {

    public static final Identifier TYPE = Folios.rl("guide_book");

    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext,
                       @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed) {
        pick(stack, displayContext).update(state, stack, resolver, displayContext, level, owner, seed);
    }

    /** The model to show the stack with in the display context. */
    private ItemModel pick(ItemStack stack, ItemDisplayContext displayContext) {
        Identifier id = FoliosBooks.bookOf(stack);
        FoliosBook book = id != null ? FoliosLibrary.book(id) : null;
        FoliosBook.Models models = book != null ? book.models() : FoliosBook.Models.DEFAULT;
        // The GUI shows the stack as it is in the inventory, read or not.
        if (displayContext == ItemDisplayContext.GUI) return models.guiModel() ? named(models.item(), item) : gui;
        if (stack.has(FoliosRegistry.READING.get())) return named(models.open(), open);
        return named(models.item(), item);
    }

    /** The item model under the id, or the fallback when the book names none. */
    private static ItemModel named(@Nullable Identifier id, ItemModel fallback) {
        return id != null ? Minecraft.getInstance().getModelManager().getItemModel(id) : fallback;
    }

    /** The unbaked form read from the model JSON. */
    public record Unbaked(
            ItemModel.Unbaked item, Optional<ItemModel.Unbaked> open, Optional<ItemModel.Unbaked> gui) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
                instance.group(
                                ItemModels.CODEC
                                        .fieldOf("item")
                                        .forGetter(Unbaked::item),
                                ItemModels.CODEC
                                        .optionalFieldOf("open")
                                        .forGetter(Unbaked::open),
                                ItemModels.CODEC
                                        .optionalFieldOf("gui")
                                        .forGetter(Unbaked::gui))
                        .apply(instance, Unbaked::new));

        @Override
        public ItemModel bake(ItemModel.BakingContext context) {
            ItemModel baked = item.bake(context);
            return new FoliosBookItemModel(baked,
                    open.map(model -> model.bake(context)).orElse(baked),
                    gui.map(model -> model.bake(context)).orElse(baked));
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
