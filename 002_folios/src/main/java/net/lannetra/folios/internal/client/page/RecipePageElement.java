/*
 * Shows one or two recipes as boxed diagrams on a page. `CODEC` reads `recipe` as a single id or a
 * list of one or two. `lay` asks `body` for a height and a paint callback and hands them, with the
 * title and text, to `layout.flow`. The callback draws each recipe through `draw`, which picks a
 * layout by display type and places items through `slot` and `stacks`. Alternatives, such as
 * several displays, stations or stacks for a slot, rotate as the painter's time advances. Each
 * `body` call owns an identity-keyed cache of resolved slot stacks, which is filled only once a
 * client level exists.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.FoliosRecipes;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

import org.jspecify.annotations.Nullable;

public record RecipePageElement(List<Identifier> recipes, Optional<String> title,
                                String text) implements FoliosPageElement {
    /**
     * The list form is tried first and accepts one or two ids. A bare id is wrapped with
     * `List::of`, and three or more ids fail to decode.
     */
    public static final MapCodec<RecipePageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.withAlternative(Identifier.CODEC.listOf(1, 2),
                            Identifier.CODEC.xmap(List::of, List::getFirst)).fieldOf("recipe").forGetter(RecipePageElement::recipes),
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(RecipePageElement::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(RecipePageElement::text)
            ).apply(instance, RecipePageElement::new));


    @Override
    public List<Laid> lay(FoliosLayout layout) {
        // A new `Body`, and with it a new resolution cache, is made on every `lay` call.
        Body body = body(layout);
        return layout.flow(this.title.orElse(null), body.height(), this.text, body.part());
    }

    /**
     * `BOX` is the height of one recipe panel and `GAP` the space between stacked panels; `body`
     * and `draw` must agree on both.
     */
    private static final int BOX = 62;
    private static final int GAP = 4;

    /** The recipe boxes, one under another. Item lookups are remembered once a level is there to resolve them. */
    Body body(FoliosLayout layout) {
        // Lookups match the same `SlotDisplay` object, not equal content. The map lives as long as
        // the paint callback, so each display is resolved at most once per body once a level
        // exists.
        Map<SlotDisplay, List<ItemStack>> resolved = new IdentityHashMap<>(); // keyed by identity

        // For two recipes this is 2*62 + 1*4 = 128; for one recipe it is 62.
        int room = recipes.size() * BOX + (recipes.size() - 1) * GAP;
        // With no title and a single recipe, the result's name leads, with the layout's title icon.
        boolean named = this.title.isEmpty() && recipes.size() == 1;
        FoliosIcon icon = layout.titleIcon();
        // The extra 16 pixels reserve the title line. They are reserved even if the recipe is not
        // loaded yet and the title ends up not drawn.
        return new Body(room + (named ? 16 : 0), (painter, y) -> {
            int top = y;
            if (named) {
                List<RecipeDisplay> first = FoliosRecipes.get(recipes.getFirst());
                if (first != null && !first.isEmpty()) {
                    ItemStack made = stacks(resolved, first.getFirst().result()).stream()
                            .findFirst().orElse(ItemStack.EMPTY);
                    if (!made.isEmpty()) FoliosLayout.title(painter, made.getHoverName(), y, icon);
                }
                top += 16;
            }
            // Each step of `BOX + GAP` matches the spacing counted in `room`.
            for (Identifier recipe : recipes) {
                draw(painter, resolved, recipe, top);
                top += BOX + GAP;
            }
        });
    }

    private static void draw(FoliosPainter painter, Map<SlotDisplay, List<ItemStack>> resolved, Identifier id, int y) {
        FoliosPalette palette = painter.palette();
        int left = 12;
        int width = painter.contentRight() - left;
        int height = BOX;
        Shapes.panel(painter, left, y, left + width, y + height);

        List<RecipeDisplay> recipes = FoliosRecipes.get(id);
        // `null` from `FoliosRecipes.get` shows the loading note, while an empty list shows the
        // missing note with the id.
        if (recipes == null || recipes.isEmpty()) {
            Component note = recipes == null
                    ? Component.translatableWithFallback("folios.recipe.loading", "Loading recipe...")
                    : Component.translatableWithFallback("folios.recipe.missing", "No recipe %s", id.toString());
            List<FormattedCharSequence> lines = painter.font().split(note, width - 10);
            // Each text line takes 10 pixels, so subtracting `lines * 5` centres the block. With
            // two lines this gives y + 31 - 10 = y + 21.
            int lineY = y + height / 2 - (lines.size() * 5);
            for (FormattedCharSequence line : lines) {
                painter.text(line, (left + width / 2) - painter.font().width(line) / 2, lineY, palette.muted());
                lineY += 10;
            }
            return;
        }

        // The index is the painter time divided by 3.75, truncated, modulo the display count.
        // `positiveModulo` keeps it in range even for a negative value.
        RecipeDisplay display = recipes.get(Mth.positiveModulo(
                (int) (painter.time(3.75F) / 3.75F), recipes.size())); // cycle through the recipe's displays

        int fieldX = left + 7;
        int fieldY = y + 4;
        // The result column sits 30 pixels in from the panel's right edge. Its default top,
        // `resultY`, is y + 31 - 13 = y + 18.
        int resultX = left + width - 30;
        int resultY = y + height / 2 - 13;

        switch (display) {
            case ShapedCraftingRecipeDisplay shaped -> {
                // The grid is always 3x3. Ingredients are placed row-major at `row * width +
                // column`, so in a 2-wide recipe row 1, column 0 reads index 2.
                grid(painter, resolved, fieldX, fieldY, 3, 3);
                for (int row = 0; row < shaped.height(); row++)
                    for (int column = 0; column < shaped.width(); column++)
                        slot(painter, resolved, shaped.ingredients().get(row * shaped.width() + column),
                                fieldX + column * 18, fieldY + row * 18, false);
            }
            case ShapelessCraftingRecipeDisplay shapeless -> {
                grid(painter, resolved, fieldX, fieldY, 3, 3);
                // At most nine ingredients fit the grid; any beyond that are not drawn. The `~`
                // left of the arrow marks the recipe as shapeless.
                for (int index = 0; index < Math.min(9, shapeless.ingredients().size()); index++)
                    slot(painter, resolved, shapeless.ingredients().get(index),
                            fieldX + (index % 3) * 18, fieldY + (index / 3) * 18, false);
                painter.text(Component.literal("~"), resultX - 30, y + 6, palette.muted());
            }
            case FurnaceRecipeDisplay furnace -> {
                int cook = fieldX + 18;
                Shapes.slot(painter, cook, fieldY);
                slot(painter, resolved, furnace.ingredient(), cook, fieldY, false);
                flame(painter, cook + 5, fieldY + 22);
                Shapes.slot(painter, cook, fieldY + 36);
                slot(painter, resolved, furnace.fuel(), cook, fieldY + 36, false);
                // The duration is divided by 20 to print seconds, so 200 becomes `10.0s`;
                // `Locale.ROOT` keeps a dot as the decimal mark.
                Component time = Component.literal(String.format(Locale.ROOT, "%.1fs", furnace.duration() / 20f))
                        .withStyle(ChatFormatting.ITALIC);
                painter.text(time, cook + 22, fieldY + 41, palette.muted());
            }
            case StonecutterRecipeDisplay cutting -> {
                int cut = fieldX + 18;
                Shapes.slot(painter, cut, fieldY + 18);
                slot(painter, resolved, cutting.input(), cut, fieldY + 18, false);
            }
            case SmithingRecipeDisplay smithing -> {
                SlotDisplay[] parts = {smithing.template(), smithing.base(), smithing.addition()};
                for (int index = 0; index < 3; index++) {
                    // Smithing slots step by 19 pixels rather than 18, leaving a one-pixel gap
                    // between the three boxes.
                    Shapes.slot(painter, fieldX + index * 19, fieldY + 18);
                    slot(painter, resolved, parts[index], fieldX + index * 19, fieldY + 18, false);
                }
            }
            // Any other display type gets a `?` in the ingredient area, but the arrow and result
            // are still drawn below.
            default -> painter.text(Component.literal("?"), fieldX + 24, fieldY + 22, palette.muted());
        }

        // The result sits in its own box after the arrow; a crafting station, when
        // there is one, hangs in a smaller box beneath it and the result moves up.
        List<ItemStack> stations = stacks(resolved, display.craftingStation());
        // Without a station the result box is centred; with one it rises to y + 6 to leave room
        // for the station box hanging under it.
        int forSlot = stations.isEmpty() ? resultY : y + 6;
        Shapes.arrow(painter, resultX - 17, forSlot + 10, palette.accent());
        box(painter, resultX - 4, forSlot - 4, resultX + 26, forSlot + 26, true);
        slot(painter, resolved, display.result(), resultX + 2, forSlot + 2, true);

        if (!stations.isEmpty()) {
            // Stations rotate on a 1.25 period, the same one `slot` uses for ingredient
            // alternatives.
            ItemStack station = stations.get(
                    Mth.positiveModulo((int) (painter.time(1.25F) / 1.25F), stations.size()));
            int middle = resultX + 11;
            int stationY = forSlot + 31;
            // A two-pixel-wide connector runs from the bottom of the result box down to the
            // station box.
            painter.fill(middle - 1, forSlot + 26, middle + 1, stationY, frame(palette, false));
            box(painter, middle - 10, stationY, middle + 10, stationY + 20, false);
            painter.item(station, middle - 8, stationY + 2);
        }
    }

    /**
     * Frame colour: the line colour tinted toward the accent, more strongly
     * for the result.
     */
    private static int frame(FoliosPalette palette, boolean result) {
        // The result frame takes 55% of the accent, while other frames take 30%.
        return FoliosPalette.mix(palette.line(), palette.accent(), result ? 0.55f : 0.30f);
    }

    private static void box(FoliosPainter painter, int x0, int y0, int x1, int y1, boolean result) {
        FoliosPalette palette = painter.palette();
        int edge = frame(palette, result);
        int paper = FoliosPalette.mix(palette.panel(), palette.accent(), result ? 0.16f : 0.07f);
        // The two overlapping edge fills leave each corner pixel unpainted, giving a rounded
        // outline. The paper fill sits one pixel inside it, and the last fill adds a lighter strip
        // along the top.
        painter.fill(x0 + 1, y0, x1 - 1, y1, edge);
        painter.fill(x0, y0 + 1, x1, y1 - 1, edge);
        painter.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, paper);
        painter.fill(x0 + 2, y0 + 1, x1 - 2, y0 + 2, FoliosPalette.mix(paper, 0xFFFFFFFF, 0.35f));
    }

    private static void grid(FoliosPainter painter, Map<SlotDisplay, List<ItemStack>> resolved, int x, int y, int w, int h) {
        // Only empty slot frames are drawn here; the `resolved` map is not used.
        for (int row = 0; row < h; row++)
            for (int column = 0; column < w; column++)
                Shapes.slot(painter, x + column * 18, y + row * 18);
    }

    private static void slot(FoliosPainter painter, Map<SlotDisplay, List<ItemStack>> resolved, SlotDisplay display, int x, int y, boolean showCount) {
        List<ItemStack> stacks = stacks(resolved, display);
        if (stacks.isEmpty()) return; // the frame is already there, reading as empty
        // The stack index advances with painter time over a 1.25 period, so tag-style slots with
        // several items cycle through them.
        ItemStack stack = stacks.get(Mth.positiveModulo((int) (painter.time(1.25F) / 1.25F), stacks.size()));
        // Ingredients are drawn with a count of 1 so no count label appears; only the result
        // (`showCount` true) shows its real count.
        if (!showCount) stack = stack.copyWithCount(1);
        painter.item(stack, x + 1, y + 1);
    }

    private static void flame(FoliosPainter painter, int x, int y) {
        // The flame is stacked orange rows that widen downward, with a yellow core painted over
        // the lower middle.
        int color = 0xFFE8862A;
        painter.fill(x + 3, y + 0, x + 5, y + 2, color);
        painter.fill(x + 2, y + 2, x + 6, y + 5, color);
        painter.fill(x + 1, y + 5, x + 7, y + 8, color);
        painter.fill(x + 3, y + 5, x + 5, y + 8, 0xFFF6D04D);
    }

    private static List<ItemStack> stacks(Map<SlotDisplay, List<ItemStack>> resolved, SlotDisplay display) {
        List<ItemStack> stacks = resolved.get(display);
        // A miss before a level exists is not stored, so later frames try again.
        if (stacks == null) {
            ContextMap context = context();
            if (context == null) return List.of(); // no level yet; try again next time
            stacks = display.resolveForStacks(context); // resolved once, remembered by identity
            resolved.put(display, stacks);
        }
        return stacks;
    }

    private static @Nullable ContextMap context() {
        ClientLevel level = Minecraft.getInstance().level;
        // A fresh context is built from the current level on each call; the result is only kept
        // through `resolved`.
        return level == null ? null : SlotDisplayContext.fromLevel(level);
    }

    @Override
    public String searchText() {
        // The title and text are resolved and joined with a space; without a title the result
        // starts with that space.
        return FoliosText.resolve(this.title.orElse("")) + " " + FoliosText.resolve(this.text);
    }
}
