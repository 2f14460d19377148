/*
 * Renders a quest page: between one and eight objectives checked against the open `GuideBook`,
 * plus an optional title, text and reward. `lay` reserves the body height, then gives
 * `layout.flow` a painter. The painter draws an overall bar with a done count, then one row per
 * objective with a check box, a one-line label and, for partial objectives, a thin bar, and
 * finally the reward. Completion is worked out anew on every paint from the book, so the page
 * follows progress without being laid out again. Of the three static bar painters, `lay` calls
 * only `bar`.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideObjective;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record QuestPageElement(List<GuideObjective> objectives, Optional<String> title,
                               String text, Optional<String> reward) implements GuidePage {

    public static final MapCodec<QuestPageElement> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        GuideObjective.CODEC.listOf(1, 8).fieldOf("objectives").forGetter(QuestPageElement::objectives),
        Codec.STRING.optionalFieldOf("title").forGetter(QuestPageElement::title),
        Codec.STRING.optionalFieldOf("text", "").forGetter(QuestPageElement::text),
        Codec.STRING.optionalFieldOf("reward").forGetter(QuestPageElement::reward)
    ).apply(inst, QuestPageElement::new));

    /** The overall progress bar at the top, and the height a row claims below. */
    private static final int BAR = 16;
    private static final int ROW = 15;
    /** The spacing of the notches in a filled bar. */
    private static final int SEGMENT = 6;

    @Override
    public List<Laid> lay(GuideLayout layout) {
        GuideBook book = layout.book();
        // Three objectives with a reward reserve 16 + 3 × 15 + 24 = 85 pixels.
        int room = BAR + objectives.size() * ROW + (reward.isPresent() ? 24 : 0);

        // When no title is given, the string "folios.quest" is passed as the title.
        return layout.flow(title.orElse("folios.quest"), room, text, (painter, top) -> {
            GuidePalette palette = painter.palette();
            int left = 10;
            int right = 126;
            // The bar shows the weighted fraction from `GuideObjective.progress`, while the count
            // beside it shows how many objectives are fully done. The two can differ: with two of
            // four objectives done, the count reads 2 / 4 even when the weighted fraction is not
            // one half.
            float whole = GuideObjective.progress(book, objectives);
            int done = 0;
            for (GuideObjective each : objectives) {
                if (each.isDone(book)) done++;
            }
            // `complete` turns the overall bar, the count, the ticked boxes and the reward colour
            // to their finished look.
            boolean complete = done == objectives.size();

            // An overall bar, so the weighted whole reads before the rows.
            Component count = complete
                ? Component.translatableWithFallback("folios.quest.complete", "Complete").withStyle(ChatFormatting.BOLD)
                : Component.literal(done + " / " + objectives.size());
            int countWidth = painter.font().width(count);
            // The bar's width leaves room for the count text plus a 6 pixel gap. With a count 20
            // pixels wide, the bar is 116 − 20 − 6 = 90 pixels.
            bar(painter, left, top + 3, right - left - countWidth - 6, 5, whole,
                complete ? 0xFF4CAF50 : palette.accent());
            painter.text(count, right - countWidth, top + 1, complete ? 0xFF3E8E41 : palette.muted());

            int rowY = top + BAR;
            for (GuideObjective objective : objectives) {
                boolean ticked = objective.isDone(book);
                // A check box, with a tick drawn in when done.
                painter.fill(left, rowY + 1, left + 8, rowY + 9, palette.line());
                painter.fill(left + 1, rowY + 2, left + 7, rowY + 8,
                    ticked ? (complete ? 0xFF4CAF50 : palette.accent()) : palette.panel());
                if (ticked) {
                    // Four white single-pixel strokes form the tick: a short one going down, then
                    // a longer one rising to the upper right.
                    painter.fill(left + 2, rowY + 5, left + 3, rowY + 6, 0xFFFFFFFF);
                    painter.fill(left + 3, rowY + 6, left + 4, rowY + 7, 0xFFFFFFFF);
                    painter.fill(left + 4, rowY + 3, left + 5, rowY + 6, 0xFFFFFFFF);
                    painter.fill(left + 5, rowY + 2, left + 6, rowY + 4, 0xFFFFFFFF);
                }

                Component label = objective.label(book);
                if (ticked) label = label.copy().withStyle(ChatFormatting.STRIKETHROUGH);
                // The label is cut to its first wrapped line, 104 pixels wide, so a long label
                // never spills into the next 15 pixel row.
                FormattedCharSequence line = painter.font().split(label, right - left - 12)
                    .stream().findFirst().orElse(FormattedCharSequence.EMPTY);
                painter.text(line, left + 12, rowY + 1, ticked ? palette.muted() : palette.text());
                // A bar is drawn only for an objective that is partial and not yet done. It is 2
                // pixels tall, so `bar` takes its segmented-strip branch.
                if (!objective.isAllOrNothing() && !ticked) {
                    bar(painter, left + 12, rowY + 11, right - left - 12, 2,
                        objective.progress(book), palette.accent());
                }
                rowY += ROW;
            }

            if (reward.isPresent()) {
                Component gift = Component.translatableWithFallback("folios.quest.reward", "Reward: %s",
                    GuideText.inline(reward.get())).withStyle(ChatFormatting.ITALIC);
                List<FormattedCharSequence> lines = painter.font().split(gift, right - left);
                // At most two reward lines are drawn, 10 pixels apart, which fits the 24 pixels
                // reserved for the reward.
                for (int line = 0; line < Math.min(2, lines.size()); line++) {
                    painter.text(lines.get(line), left, rowY + 2 + line * 10,
                        complete ? palette.heading() : palette.muted());
                }
            }
        });
    }

    /**
     * A progress bar in a gilded frame over a dark well, striped where filled,
     * with quarter ticks. The fill turns green once complete.
     */
    public static void gilded(GuidePainter painter, int x, int y, int width, float fraction) {
        // Forcing full alpha makes the rim mix start from an opaque accent, whatever alpha the
        // palette supplies.
        int accent = painter.palette().accent() | 0xFF000000;
        int rim = GuidePalette.mix(0xFFE8C66A, accent, 0.35f);
        // The bar is 7 pixels tall, from y to y + 7. Its shadow reaches one pixel below and one to
        // the right of that.
        int bottom = y + 7;
        int x1 = x + width;

        // Cast down off the whole bar, so it stands above the page.
        painter.fill(x + 2, bottom, x1, bottom + 1, 0x50000000);
        painter.fill(x1, y + 2, x1 + 1, bottom, 0x50000000);
        painter.fill(x1, bottom, x1 + 1, bottom + 1, 0x28000000);

        // The rim, leaving the corners open.
        painter.fill(x + 1, y, x1 - 1, y + 1, GuidePalette.mix(rim, 0xFFFFFFFF, 0.25f));
        painter.fill(x + 1, bottom - 1, x1 - 1, bottom, GuidePalette.mix(rim, 0xFF000000, 0.35f));
        painter.fill(x, y + 1, x + 1, bottom - 1, GuidePalette.mix(rim, 0xFFFFFFFF, 0.10f));
        painter.fill(x1 - 1, y + 1, x1, bottom - 1, GuidePalette.mix(rim, 0xFF000000, 0.25f));

        // The well.
        painter.fill(x + 1, y + 1, x1 - 1, bottom - 1, 0xFF161112);
        painter.fill(x + 1, y + 1, x1 - 1, y + 2, 0xFF0A0707);
        painter.fill(x + 1, bottom - 2, x1 - 1, bottom - 1, 0xFF231C1C);

        // The fill.
        int inside = width - 2;
        // The fraction is clamped to 0..1 across the inner width. With width 50 and fraction 0.5,
        // the inside is 48 and 24 pixels are filled.
        int filled = Math.round(inside * Math.max(0f, Math.min(1f, fraction)));
        int left = x + 1;
        int right = left + filled;
        // This test uses the unclamped fraction, so any value of 1 or more counts as complete.
        boolean completeRun = fraction >= 1f;
        if (filled > 0) {
            int fluid = completeRun ? 0xFF4CAF50 : GuidePalette.mix(accent, 0xFFFFFFFF, 0.15f);
            painter.fill(left, y + 1, right, bottom - 1, fluid);

            // Diagonal stripes across the fill.
            int crest = GuidePalette.mix(fluid, 0xFFFFFFFF, 0.12f);
            // Every 4 pixels, a three-pixel diagonal runs from at + 2 on the top row down to at on
            // the third row. Pixels outside the fill are skipped.
            for (int at = left; at < right; at += 4) {
                for (int row = 0; row < 3; row++) {
                    int px = at + 2 - row;
                    if (px >= left && px < right) painter.fill(px, y + 2 + row, px + 1, y + 3 + row, crest);
                }
            }

            // A skim of brightness on top, a shadowed base below.
            painter.fill(left, y + 1, right, y + 2, GuidePalette.mix(fluid, 0xFFFFFFFF, 0.5f));
            painter.fill(left, bottom - 2, right, bottom - 1, GuidePalette.mix(fluid, 0xFF000000, 0.3f));

            // The bright leading edge is drawn only on a partial fill wider than 2 pixels.
            if (!completeRun && filled > 2) {
                painter.fill(right - 1, y + 1, right, bottom - 1, GuidePalette.mix(fluid, 0xFFFFFFFF, 0.65f));
            }
        }

        // The quarter ticks.
        for (int quarter = 1; quarter < 4; quarter++) {
            // With an inside of 48, ticks fall at left + 12, 24 and 36. A tick inside the fill is
            // darkened less (0.1) than one over the empty well (0.4).
            int tick = left + inside * quarter / 4;
            painter.fill(tick, y + 1, tick + 1, bottom - 1,
                GuidePalette.mix(rim, 0xFF000000, tick < right ? 0.1f : 0.4f));
        }
    }

    /**
     * A progress bar divided into steps, with dividers drawn only where each
     * step has room. A full bar shows a sheen sweeping across it now and then.
     */
    public static void stepped(GuidePainter painter, int x, int y, int width,
                               float fraction, int steps, int color) {
        GuidePalette palette = painter.palette();
        int inside = width - 2;
        // This bar is 5 pixels tall, y to y + 5, with a one-pixel frame around a 3 pixel groove.
        int filled = Math.round(inside * Math.max(0f, Math.min(1f, fraction)));
        int rim = GuidePalette.mix(palette.line(), palette.text(), 0.35f);
        int groove = GuidePalette.mix(palette.panel(), palette.line(), 0.55f);

        // The frame and groove.
        painter.fill(x + 1, y, x + width - 1, y + 1, rim);
        painter.fill(x + 1, y + 4, x + width - 1, y + 5, rim);
        painter.fill(x, y + 1, x + 1, y + 4, rim);
        painter.fill(x + width - 1, y + 1, x + width, y + 4, rim);
        painter.fill(x + 1, y + 1, x + width - 1, y + 4, groove);
        painter.fill(x + 1, y + 1, x + width - 1, y + 2, GuidePalette.mix(groove, 0xFF000000, 0.12f));

        // The fill.
        int left = x + 1;
        if (filled > 0) {
            painter.fill(left, y + 1, left + filled, y + 4, color);
            painter.fill(left, y + 1, left + filled, y + 2, GuidePalette.mix(color, 0xFFFFFFFF, 0.38f));
            painter.fill(left, y + 3, left + filled, y + 4, GuidePalette.mix(color, 0xFF000000, 0.25f));
        }

        // The step dividers, only where there is room for them.
        int count = Math.max(1, steps);
        if (count > 1 && inside / count >= 3) {
            for (int tube = 1; tube < count; tube++) {
                // With an inside of 48 and 4 steps, dividers fall at left + 12, 24 and 36.
                int at = left + Math.round((float)(inside * tube) / count);
                boolean under = at < left + filled;
                painter.fill(at, y + 1, at + 1, y + 4,
                    under ? GuidePalette.mix(color, 0xFF000000, 0.35f) : GuidePalette.mix(groove, 0xFFFFFFFF, 0.3f));
            }
        }

        if (filled > 0 && filled < inside) {
            // The leading edge of the fill.
            painter.fill(left + filled - 1, y + 1, left + filled, y + 4,
                GuidePalette.mix(color, 0xFFFFFFFF, 0.6f));
        }

        // Once the bar is full, a sheen sweeps across it.
        if (filled < inside) return;
        // Time is taken modulo 3.5 and divided by 1.2. The sweep therefore runs during the first
        // 1.2 units of each 3.5 units of `painter.time()` and rests for the remainder.
        float cycle = (painter.time() % 3.5f) / 1.2f;
        if (cycle >= 1f) return; // the rest at the end of each sweep
        // The sheen travels from left − 4 to left + width. With width 50 and a cycle of 0.5, it
        // starts at left + 23 and spans 3 pixels, clipped to the fill.
        int tube = left + Math.round((width + 4) * cycle) - 4;
        int hotFrom = Math.max(left, tube);
        int hotTo = Math.min(left + filled, tube + 3);
        if (hotTo > hotFrom) {
            painter.fill(hotFrom, y + 1, hotTo, y + 4, GuidePalette.mix(color, 0xFFFFFFFF, 0.55f));
        }
    }

    public static void bar(GuidePainter painter, int x, int y, int width, int height, float fraction, int color) {
        GuidePalette palette = painter.palette();
        // Unlike the other two bars, this one fills the full width. The rim is drawn one pixel
        // outside the box on every side.
        int filled = Math.round(width * Math.max(0f, Math.min(1f, fraction)));
        // A rim around a trough, the fill notched to read at this size.
        int trough = GuidePalette.mix(palette.panel(), palette.line(), 0.6f);

        // Below 4 pixels of height, the fill is drawn as 3 pixels on, 1 off. With 10 pixels
        // filled, that gives segments 0–3, 4–7 and 8–10.
        if (height < 4) {
            // Too short for a rim; a segmented strip.
            painter.fill(x, y, x + width, y + height, trough);
            for (int segment = 0; segment < filled; segment += 4) {
                painter.fill(x + segment, y, x + Math.min(filled, segment + 3), y + height, color);
            }
            return;
        }

        int rim = GuidePalette.mix(palette.line(), palette.text(), 0.45f);
        painter.fill(x, y - 1, x + width, y, rim);
        painter.fill(x, y + height, x + width, y + height + 1, rim);
        painter.fill(x - 1, y, x, y + height, rim);
        painter.fill(x + width, y, x + width + 1, y + height, rim);
        painter.fill(x, y, x + width, y + height, GuidePalette.mix(trough, palette.text(), 0.08f));
        // A shaded top edge makes the trough an inset well rather than a flat strip.
        painter.fill(x, y, x + width, y + 1, GuidePalette.mix(trough, palette.text(), 0.18f));
        if (filled <= 0) return;

        painter.fill(x, y, x + filled, y + height, color);
        painter.fill(x, y, x + filled, y + 1, GuidePalette.mix(color, 0xFFFFFFFF, 0.4f));
        painter.fill(x, y + height - 1, x + filled, y + height, GuidePalette.mix(color, 0xFF000000, 0.3f));
        int notch = GuidePalette.mix(color, 0xFF000000, 0.22f);
        // Notches fall every 6 pixels within the fill and leave its top and bottom rows untouched.
        for (int segment = SEGMENT; segment < filled; segment += SEGMENT) {
            painter.fill(x + segment, y + 1, x + segment + 1, y + height - 1, notch);
        }
        // The bright leading edge marks a partial fill only; a full bar has none.
        if (filled < width) {
            painter.fill(x + filled - 1, y, x + filled, y + height, GuidePalette.mix(color, 0xFFFFFFFF, 0.55f));
        }
    }

    @Override
    public String searchText() {
        // A missing title adds nothing but the separating space.
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }

}
