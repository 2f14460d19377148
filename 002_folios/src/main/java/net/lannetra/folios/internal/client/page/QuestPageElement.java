package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.ClientQuests;
import net.lannetra.folios.internal.quest.PlayerQuests;
import net.lannetra.folios.internal.quest.QuestRewards;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// A quest: a few objectives, a sentence, sometimes a reward. Progress is drawn as a
/// trail of stops beside one panel per objective; objectives that count work show a
/// slim bar and waiting ones are muted. A page that names a server `quest` shows the
/// objectives the server keeps (see [ClientQuests]).
public record QuestPageElement(
        List<FoliosObjective> objectives, Optional<String> title, String text,
        Optional<String> reward, boolean inOrder, Optional<Identifier> quest,
        Optional<String> locked) implements FoliosPageElement {
    /**
     * Allows at most 32 objectives. With in_order set, the decoded list is wrapped by
     * FoliosObjective.inOrder before the record is built. The check after decoding rejects a page
     * with neither objectives nor a server quest.
     */
    public static final MapCodec<QuestPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FoliosObjective.CODEC.listOf(0, 32).optionalFieldOf("objectives", List.of()).forGetter(QuestPageElement::objectives),
            FoliosText.CODEC.optionalFieldOf("title").forGetter(QuestPageElement::title),
            FoliosText.CODEC.optionalFieldOf("text", "").forGetter(QuestPageElement::text),
            FoliosText.CODEC.optionalFieldOf("reward").forGetter(QuestPageElement::reward),
            Codec.BOOL.optionalFieldOf("in_order", false).forGetter(QuestPageElement::inOrder),
            Identifier.CODEC.optionalFieldOf("quest").forGetter(QuestPageElement::quest),
            FoliosText.CODEC.optionalFieldOf("locked").forGetter(QuestPageElement::locked)
        ).apply(instance, (objectives, title, text, reward, inOrder, quest, locked) -> new QuestPageElement(
                inOrder ? FoliosObjective.inOrder(objectives) : objectives, title, text, reward, inOrder, quest, locked)))
        .validate(element -> element.objectives.isEmpty() && element.quest.isEmpty()
                ? DataResult.error(() -> "A quest has \"objectives\", or names a server \"quest\"")
                : DataResult.success(element));

    private static final int HEAD = 12;
    private static final int BAR_ROOM = 5;
    private static final int GAP = 3;
    private static final float SMALL = 0.75F;
    private static final float SMALLER = 0.65F;
    private static final int MOST_LINES = 3;
    private static final int TOOLTIP_WIDTH = 170;
    private static final int SLOT = 16;
    private static final int SLOT_GAP = 2;
    private static final int MOST_ROWS = 3;
    private static final int FRAME_LEFT = 9;
    private static final int FRAME_PAD = 3;
    private static final int TEXT_LEFT = 12;
    private static final int REWARD_INSET = 15;
    private static final int SCROLLBAR = 6;
    private static final int REWARD_GAP = 4;
    private static final int GOLD = 0xFFD9A63A;
    private static final int GOLD_RIM = 0xFF9C6F1C;
    private static final int GIFT_RED = 0xFFC0443A;
    private static final int GIFT_RED_DARK = 0xFF86281F;
    private static final int GIFT_RED_LIGHT = 0xFFDD6A5E;

    /// The objectives currently shown, so a server-kept quest reports the
    /// server's objectives rather than the page's own.
    @Override
    public List<FoliosObjective> objectives() {
        return this.shown();
    }

    /// The objectives that get a panel: the page's own, or the server's current
    /// objectives when this page copies a server-kept quest.
    private List<FoliosObjective> shown() {
        if (this.quest.isEmpty()) return this.objectives;
        ClientQuests.Quest sent = ClientQuests.get(this.quest.get());
        // A quest the server has not sent shows no objectives. An in-order server quest is wrapped
        // here on every call, as page objectives are wrapped in the codec.
        return sent == null ? List.of() : sent.inOrder() ? FoliosObjective.inOrder(sent.objectives()) : sent.objectives();
    }

    /// What to say instead of the objectives: the server has not sent the named
    /// quest, or the quest is not open yet. Null when the objectives can be shown.
    private @Nullable Component shut() {
        if (this.quest.isEmpty()) return null;
        // The missing quest is checked first, so progress is only asked for a quest the client
        // holds.
        if (ClientQuests.get(this.quest.get()) == null) return Component.translatableWithFallback(
                "folios.quest.server", "This quest is kept by the server");
        if (!ClientQuests.progress(this.quest.get()).isOpen()) return this.locked
                .map(FoliosText::inline)
                .orElseGet(() -> Component.translatableWithFallback("folios.quest.locked", "Not yet open"));
        return null;
    }

    /// Whether the server-kept quest hands out item rewards.
    private boolean givesItems() {
        ClientQuests.Quest sent = this.quest.map(ClientQuests::get).orElse(null);
        return sent != null && sent.rewards() != null;
    }

    /// Progress and waiting state of each shown objective, in shown order, plus
    /// whether the quest is complete and its reward claimed.
    private Track track(FoliosBook book, List<FoliosObjective> shown) {
        float[] progress = new float[shown.size()];
        boolean[] waiting = new boolean[shown.size()];
        if (this.quest.isPresent()) {
            PlayerQuests.Progress found = ClientQuests.progress(this.quest.get());
            ClientQuests.Quest sent = ClientQuests.get(this.quest.get());
            boolean blocked = false;
            for (int index = 0; index < progress.length; index++) {
                // A quest the server marks done fills every objective, even past the end of its
                // progress list. Other missing entries count as 0.
                progress[index] = found.done() ? 1F
                        : index < found.objectives().size() ? found.objectives().get(index) : 0F;
                // The flag is set before blocked changes, so the first unfinished objective of an
                // in-order quest stays active and only later unfinished ones wait. Example:
                // progress 1, 0.5, 0, 1 gives waiting false, false, true, false.
                waiting[index] = blocked && progress[index] < 1F;
                if (sent != null && sent.inOrder() && progress[index] < 1F) blocked = true;
            }
            // A quest with no shown objectives is never complete, even when the server marks it
            // done.
            return new Track(progress, waiting, found.done() && progress.length > 0, found.claimed());
        }
        boolean all = true;
        for (int index = 0; index < progress.length; index++) {
            FoliosObjective objective = shown.get(index);
            progress[index] = objective.progress(book);
            waiting[index] = progress[index] < 1F && objective.isWaiting(book);
            all &= progress[index] >= 1F;
        }
        // A page-only quest is complete only when every objective is full. It never reports
        // claimed, since claiming exists only for server quests.
        return new Track(progress, waiting, all && progress.length > 0, false);
    }

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        FoliosBook book = layout.book();
        List<FoliosObjective> shown = this.shown();
        int rewardHeight = this.rewardHeight(layout.font(), layout.contentWidth());

        // Labels start at the small scale. When the list is too tall, multi-line
        // labels shrink further, and if it still does not fit the list scrolls.
        int across = layout.contentWidth() - FRAME_LEFT - SCROLLBAR;
        int[] laid = new int[shown.size()];
        float[] small = new float[shown.size()];
        boolean[] barred = new boolean[shown.size()];
        for (int index = 0; index < laid.length; index++) {
            small[index] = SMALL;
            laid[index] = label(layout.font(), shown.get(index).label(book), across, MOST_LINES, SMALL).lines.size();
            barred[index] = !shown.get(index).isAllOrNothing();
        }
        int fit = layout.contentBottom() - HEAD - 16;
        int room = room(laid, small, barred, rewardHeight);
        // Shrink from the last objective up, stopping as soon as the list fits.
        for (int index = laid.length - 1; index >= 0 && room > fit; index--) {
            // Single-line labels keep SMALL and only wrapped ones shrink. Rewrapping at the wider
            // unscaled width can also drop a line.
            if (laid[index] > 1) {
                small[index] = SMALLER;
                laid[index] = label(layout.font(), shown.get(index).label(book), across, MOST_LINES, SMALLER).lines.size();
                room = room(laid, small, barred, rewardHeight);
            }
        }
        // A scrolling list gives up room for the scrollbar and lays its labels
        // out again at the small scale.
        boolean scrolls = room > fit;
        if (scrolls) {
            across -= SCROLLBAR;
            for (int index = 0; index < laid.length; index++) {
                small[index] = SMALL;
                laid[index] = label(layout.font(), shown.get(index).label(book), across, MOST_LINES, SMALL).lines.size();
            }
            // The flow reserves exactly fit, and the rows past the window are reached by
            // scrolling.
            room = fit;
        }
        int labelWidth = across;
        // Row heights, and the last row that can lead the window while the
        // final rows still fill it.
        int[] rows = new int[laid.length];
        int total = 0;
        for (int index = 0; index < rows.length; index++) {
            // Example: a two-line label at 0.75 with a bar gives 2 * 8 + 1 + 5 + 3 = 25.
            rows[index] = Label.height(laid[index], small[index]) + (barred[index] ? BAR_ROOM : 0) + GAP;
            total += rows[index];
        }
        // A scrolling window leaves room below it for the reward card.
        int window = scrolls
                ? fit - HEAD + GAP - (rewardHeight > 0 ? REWARD_GAP + rewardPanel(rewardHeight) : 0)
                : total;
        int lastFirst = rows.length;
        int below = 0;
        // Walks back from the last row while the tail still fits. lastFirst ends as the earliest
        // row that can lead the window without empty space below. Example: rows 20, 25, 20 and
        // window 45 give a tail of 20 + 25, and adding the next 20 fails, so lastFirst is 1.
        for (; lastFirst > 0 && below + rows[lastFirst - 1] <= window; lastFirst--) below += rows[lastFirst - 1];
        // Clamped to 0..rows.length-1. It is 0 when there are no rows, and never past the last row
        // even when one row is taller than the window.
        int scrollTo = Math.max(0, Math.min(lastFirst, rows.length - 1));
        // At least 1, so the thumb size never divides by zero.
        int allRows = Math.max(1, total);
        // One-element arrays let the draw callback and its wheel and drag handlers keep the first
        // visible row and the drag leftover between frames.
        int[] first = {0};
        float[] dragged = {0F};

        Component shut = this.shut();
        // A shut page reserves only the heading row.
        return layout.flow(this.title.orElse("folios.quest"), shut != null ? HEAD : room, this.text, (painter, y) -> {
            FoliosPalette palette = painter.palette();
            int left = TEXT_LEFT;
            int right = painter.contentRight();

            if (shut != null) {
                painter.text(shut, left, y + 1, palette.muted());
                return;
            }
            // Progress is read on every draw, so the trail follows it without laying out again.
            Track track = this.track(book, shown);

            Component count = track.complete()
                    ? Component.translatableWithFallback("folios.quest.complete", "Complete").withStyle(ChatFormatting.BOLD)
                    : Component.translatableWithFallback("folios.quest.progress", "%s of %s done",
                            track.doneCount(), shown.size());
            painter.text(count, left, y + 1, track.complete() ? 0xFF3E8E41 : palette.muted());

            Stop[] stops = new Stop[shown.size()];
            boolean[] walked = new boolean[shown.size()];
            boolean reached = true;
            boolean next = true;
            for (int index = 0; index < stops.length; index++) {
                boolean ticked = track.done(index);
                // Only the first objective that is neither done nor waiting becomes NEXT. Waiting
                // ones are drawn AHEAD and do not end the search.
                stops[index] = ticked ? Stop.DONE : next && !track.waiting()[index] ? Stop.NEXT : Stop.AHEAD;
                if (!ticked && !track.waiting()[index]) next = false;
                reached = reached && ticked;
                // Stays true only along an unbroken run of done objectives from the top, so only
                // that run gets a solid path.
                walked[index] = reached;
            }
            int top = y + HEAD;
            // Holds the first visible row within 0..scrollTo.
            first[0] = Math.max(0, Math.min(first[0], scrollTo));
            int from = scrolls ? first[0] : 0;

            // The wheel moves the window one row per notch; the bar can be dragged.
            if (scrolls) {
                painter.scroll(left, top, right - left, window, notches -> {
                    // signum makes any wheel delta move exactly one row. A positive value moves
                    // toward the first row.
                    first[0] = Math.max(0, Math.min(scrollTo, first[0] - (int) Math.signum(notches)));
                });
                int trackHeight = window - GAP;
                int[] starts = new int[rows.length];
                for (int index = 1; index < rows.length; index++) starts[index] = starts[index - 1] + rows[index - 1];
                int barX = right - 4;
                // The thumb is proportional to the visible share, and at least 8px. Example: track
                // 97, window 100, rows 250 gives 38.
                int thumb = Math.max(8, trackHeight * window / allRows);
                // At least 1, so the drag scale never divides by zero.
                int travel = Math.max(1, trackHeight - thumb);
                // Dragging the thumb moves the window to the row nearest to how far
                // the thumb has travelled.
                boolean held = painter.drag(barX - 2, top, 8, trackHeight, (dx, dy) -> {
                    // Converts thumb pixels into content pixels, since the thumb's whole travel
                    // stands for starts[scrollTo]. The fraction that does not reach a row yet
                    // builds up in dragged.
                    dragged[0] += dy * starts[scrollTo] / travel;
                    int target = starts[first[0]] + Math.round(dragged[0]);
                    int nearest = first[0];
                    // Only rows 0 to scrollTo may lead the window. The strict comparison keeps the
                    // current row on a tie.
                    for (int index = 0; index <= scrollTo; index++) {
                        if (Math.abs(starts[index] - target) < Math.abs(starts[nearest] - target)) nearest = index;
                    }
                    if (nearest != first[0]) {
                        // Keeps the leftover relative to the new first row, so the same drag is
                        // not counted twice.
                        dragged[0] -= starts[nearest] - (float) starts[first[0]];
                        first[0] = nearest;
                    }
                });
                // On release the leftover is dropped, so the next drag starts from where the thumb
                // sits.
                if (!held) dragged[0] = 0F;
                // The scrollTo == 0 guard is needed because starts[0] is always 0.
                int thumbTop = top + (scrollTo == 0 ? 0 : travel * starts[from] / starts[scrollTo]);
                Shapes.scrollbar(painter, barX, top, trackHeight, thumbTop, thumb, held);
            }

            int pathX = left + 3;
            int rowY = top;
            // -1 means no stop has been drawn yet. top - 2 is used when the window is scrolled
            // past the first row, so the trail enters from the window's top edge.
            int previous = from > 0 ? top - 2 : -1;
            for (int index = from; index < shown.size(); index++) {
                // A row that would spill past the window ends the loop, so partial rows are never
                // drawn.
                if (scrolls && rowY - top + rows[index] > window) break;
                FoliosObjective objective = shown.get(index);

                boolean ticked = track.done(index);
                boolean waiting = track.waiting()[index];
                int stopY = rowY + 5;
                // previous + 4 starts below the previous stop, stopY - 4 ends above this one, and
                // the window-edge start is not offset.
                if (previous >= 0) path(painter, pathX, previous + (previous == top - 2 ? 0 : 4), stopY - 4, walked[index], palette);
                stop(painter, pathX, stopY, stops[index], track.complete(), palette);
                previous = stopY;

                Component label = objective.label(book);
                if (ticked) label = label.copy().withStyle(ChatFormatting.STRIKETHROUGH);

                int frameRight = left + TEXT_LEFT + labelWidth + FRAME_PAD;
                Shapes.panel(painter, left + FRAME_LEFT, rowY - 1, frameRight, rowY + rows[index] - GAP);
                if (stops[index] == Stop.NEXT) {
                    outline(painter, left + FRAME_LEFT, rowY - 1, frameRight, rowY + rows[index] - GAP,
                            FoliosPalette.alpha(palette.accent(), 153));
                }

                // Passing laid[index] as the line limit keeps a row from getting more lines than
                // lay reserved. A label laid on one line takes the one-line path.
                Label drawn = label(painter.font(), label, labelWidth, laid[index], small[index]);
                for (int line = 0; line < drawn.lines.size(); line++) {
                    painter.push();
                    // A single line below full scale is lowered by (1 - scale) * 4 to sit in its
                    // 10px row, so 0.75 lowers it 1px. Wrapped lines advance by Label.step.
                    painter.translate(left + TEXT_LEFT, rowY + 1 +
                            (drawn.lines.size() == 1 ? (1F - drawn.scale) * 4F : line * Label.step(drawn.scale)));
                    painter.scale(drawn.scale);
                    painter.text(drawn.lines.get(line), 0, 0, ticked || waiting ? palette.muted() : palette.text());
                    painter.pop();
                }
                int height = Label.height(laid[index], small[index]);
                if (drawn.cut && painter.hovered(left + TEXT_LEFT, rowY, labelWidth, height)) {
                    // The tooltip wraps the label before the strikethrough is added.
                    painter.tooltip(wrapped(painter.font(), objective.label(book)));
                }
                // A done or waiting row still reserves BAR_ROOM but shows no bar. Height 2 takes
                // the slim path, which is 5 tall and fills that room under the label.
                if (barred[index] && !ticked && !waiting) {
                    bar(painter, left + TEXT_LEFT, rowY + height, labelWidth, 2, track.progress()[index], palette.accent());
                }
                rowY += rows[index];
            }
            // In a scrolling list the card sits under the window whether or not the last row is
            // shown.
            if (scrolls) rowY = top + window;
            // Drops the last row's trailing GAP in favour of REWARD_GAP.
            if (rewardHeight > 0) drawReward(painter, rowY - GAP + REWARD_GAP, pathX, previous, track);
        });
    }

    /// Height of the reward card's content: its heading plus, for item rewards,
    /// the slot grid.
    private int rewardHeight(Font font, int contentWidth) {
        Component heading = this.rewardHeading();
        Label headed = heading != null ? label(font, heading, contentWidth - REWARD_INSET, MOST_LINES, SMALL) : null;
        int height = headed != null ? Label.height(headed.lines.size(), headed.scale) : 0;
        // The gap between heading and grid is added only when there is a heading.
        if (this.givesItems()) height += (height > 0 ? SLOT_GAP : 0)
                + Grid.of(this.rewardSlots(), contentWidth - REWARD_INSET).height();
        return height;
    }

    /// The heading over the stacks. A linked quest that hands items names them with
    /// a plain "Rewards:"; otherwise the page's own reward sentence is used.
    private @Nullable Component rewardHeading() {
        if (this.givesItems()) return Component.translatableWithFallback("folios.quest.rewards", "Rewards:");
        return this.reward.map(QuestPageElement::rewardText).orElse(null);
    }

    /// Guaranteed stacks plus one gift slot when the quest has random rewards.
    private int rewardSlots() {
        ClientQuests.Quest sent = this.quest.map(ClientQuests::get).orElse(null);
        if (sent == null || sent.rewards() == null) return 0;
        // Missing arrays count as empty. The gift takes one slot however many random entries there
        // are.
        int items = sent.rewards().has("items") ? sent.rewards().getAsJsonArray("items").size() : 0;
        boolean random = sent.rewards().has("random") && !sent.rewards().getAsJsonArray("random").isEmpty();
        return items + (random ? 1 : 0);
    }

    private void drawReward(FoliosPainter painter, int panelTop, int pathX, int previous, Track track) {
        FoliosPalette palette = painter.palette();
        int left = TEXT_LEFT;
        int right = painter.contentRight();
        int height = this.rewardHeight(painter.font(), right - left);
        int panel = rewardPanel(height);
        // The reward mark is centred on the card.
        int middle = panelTop + panel / 2;
        if (previous >= 0) {
            // The path ends 5 above the mark's centre, the mark's radius.
            path(painter, pathX, previous + 4, middle - 5, track.complete(), palette);
        }
        reward(painter, pathX, middle, track.complete(), track.claimed());

        // A completed, unclaimed server quest with items turns the card into a
        // claim button.
        boolean claimable = this.quest.isPresent() && this.givesItems() && track.complete() && !track.claimed();
        Shapes.panel(painter, left + FRAME_LEFT, panelTop, right, panelTop + panel);
        if (claimable) outline(painter, left + FRAME_LEFT, panelTop, right, panelTop + panel, palette.accent());

        // The content is centred in the card, one pixel low.
        int contentTop = panelTop + (panel - height) / 2 + 1;
        Component gift = this.rewardHeading();
        if (gift != null) {
            Label shown = label(painter.font(), gift, right - left - REWARD_INSET, MOST_LINES, SMALL);
            for (int line = 0; line < shown.lines.size(); line++) {
                painter.push();
                painter.translate(left + TEXT_LEFT, contentTop +
                        (shown.lines.size() == 1 ? (1F - shown.scale) * 4F : line * Label.step(shown.scale)));
                painter.scale(shown.scale);
                painter.text(shown.lines.get(line), 0, 0, track.complete() ? palette.heading() : palette.muted());
                painter.pop();
            }
            if (shown.cut && painter.hovered(left + FRAME_LEFT, panelTop, right - left - FRAME_LEFT, panel)) {
                painter.tooltip(wrapped(painter.font(), gift));
            }
            contentTop += Label.height(shown.lines.size(), shown.scale) + SLOT_GAP;
        }
        // A page-only reward sentence stops after its heading.
        if (!this.givesItems()) return;

        Component state = track.claimed() ? Component.translatableWithFallback("folios.quest.claimed", "Claimed")
                : track.complete()
                ? Component.translatableWithFallback("folios.quest.claim", "Press to claim")
                : Component.translatableWithFallback("folios.quest.claim_later", "Finish the quest to claim it");
        if (claimable) {
            // The state text doubles as the action's label.
            painter.action(left + FRAME_LEFT, panelTop, right - left - FRAME_LEFT, panel, state,
                    () -> ClientQuests.claim(this.quest.get()));
        } else if (!track.claimed() && painter.hovered(left + FRAME_LEFT, panelTop, right - left - FRAME_LEFT, panel)) {
            painter.tooltip(state);
        }
        slots(painter, left + TEXT_LEFT, contentTop - 1, right - FRAME_PAD, track.claimed());
    }

    /// The reward slots: one per guaranteed stack and, when the quest has random
    /// rewards, one gift slot. When not all fit, the last slot shows "+N" and
    /// lists the rest on hover.
    private void slots(FoliosPainter painter, int x, int y, int end, boolean claimed) {
        QuestRewards rewards = this.quest.map(ClientQuests::rewards).orElse(null);
        if (rewards == null) return;
        List<ItemStack> items = rewards.items();
        // One gift slot however many rolls there are; its tooltip gives the count.
        int gifts = rewards.random().isEmpty() ? 0 : 1;
        Grid grid = Grid.of(items.size() + gifts, end - x);
        for (int index = 0; index < grid.shown(); index++) {
            int slotX = grid.x(x, index);
            int slotY = grid.y(y, index);
            // The gift slot always comes after the items, so any index past them is the gift.
            if (index >= items.size()) {
                gift(painter, slotX, slotY, rewards);
                continue;
            }
            Shapes.slot(painter, slotX, slotY, SLOT);
            painter.push();
            painter.translate(slotX + 1, slotY + 1);
            painter.scale(0.875F);
            // Drawn with count 1, at 0.875 inside the slot, and faded once claimed. The real count
            // is drawn by count() over the slot.
            painter.item(items.get(index).copyWithCount(1), 0, 0, claimed ? 0x99FFFFFF : 0xFFFFFFFF);
            painter.pop();
            if (items.get(index).getCount() > 1) count(painter, slotX, slotY, items.get(index).getCount());
        }
        if (grid.shown() == grid.all()) return;
        // The "+N" takes the cell Grid kept free, at index shown.
        int moreX = grid.x(x, grid.shown());
        int moreY = grid.y(y, grid.shown());
        Shapes.slot(painter, moreX, moreY, SLOT);
        Component more = Component.literal("+" + (grid.all() - grid.shown()));
        painter.text(more, moreX + (SLOT - painter.font().width(more)) / 2 + 1, moreY + 4, painter.palette().muted());
        if (!painter.hovered(moreX, moreY, SLOT, SLOT)) return;
        List<Component> rest = new ArrayList<>();
        // When slots are cut, the gift is last and so always among the hidden ones, which is why
        // it is listed here.
        for (int index = grid.shown(); index < items.size(); index++) rest.add(count(items.get(index)));
        if (gifts > 0) rest.add(Component.translatableWithFallback("folios.quest.gift", "A random gift"));
        painter.tooltip(rest);
    }

    /// The random gift slot, drawn as a red parcel with a gold ribbon and a
    /// question mark; hovering lists how many gifts there are and what each may be.
    private static void gift(FoliosPainter painter, int x, int y, QuestRewards rewards) {
        Shapes.slot(painter, x, y, SLOT);
        // The box is 12 wide inside the 16px slot, with a lid of 3 rows from y + 4 and a bow 3
        // rows above the lid. Each later fill covers the ones before it.
        int left = x + 2;
        int lid = y + 4;
        int body = lid + 3;
        int bottom = y + SLOT - 2;
        int goldLight = 0xFFF4D27A;
        painter.fill(left + 1, bottom, left + 12, bottom + 1, 0x38000000);
        painter.fill(left + 1, body, left + 11, bottom, GIFT_RED);
        painter.fill(left + 9, body, left + 11, bottom, GIFT_RED_DARK);
        painter.fill(left + 1, bottom - 1, left + 11, bottom, GIFT_RED_DARK);
        painter.fill(left, lid, left + 12, body, GIFT_RED);
        painter.fill(left, lid, left + 12, lid + 1, GIFT_RED_LIGHT);
        painter.fill(left, body - 1, left + 12, body, GIFT_RED_DARK);
        painter.fill(left + 5, lid, left + 7, body, GOLD);
        painter.fill(left + 6, lid, left + 7, body, GOLD_RIM);
        painter.fill(left + 2, lid - 3, left + 5, lid, GOLD);
        painter.fill(left + 7, lid - 3, left + 10, lid, GOLD);
        painter.fill(left + 2, lid - 3, left + 4, lid - 2, goldLight);
        painter.fill(left + 7, lid - 3, left + 9, lid - 2, goldLight);
        painter.fill(left + 3, lid - 2, left + 4, lid - 1, GOLD_RIM);
        painter.fill(left + 8, lid - 2, left + 9, lid - 1, GOLD_RIM);
        painter.fill(left + 5, lid - 2, left + 7, lid, GOLD_RIM);
        // A question mark on the box.
        question(painter, left + 4, body, GIFT_RED_DARK);

        if (!painter.hovered(x, y, SLOT, SLOT)) return;
        List<Component> lines = new ArrayList<>();
        // The plural line appears only with more than one roll.
        lines.add(rewards.rolls() > 1
                ? Component.translatableWithFallback("folios.quest.gifts", "%s random gifts, each one of:", rewards.rolls())
                : Component.translatableWithFallback("folios.quest.gift_of", "A random gift, one of:"));
        for (QuestRewards.Choice choice : rewards.random()) {
            lines.add(count(choice.stack()).copy().withStyle(ChatFormatting.GRAY));
        }
        painter.tooltip(lines);
    }

    /// A small white question mark, outlined in the given colour so it reads
    /// against the red paper.
    private static void question(FoliosPainter painter, int x, int y, int outline) {
        int[][] marks = {{1, 0}, {2, 0}, {0, 1}, {3, 1}, {3, 2}, {2, 3}, {1, 3}, {1, 5}};
        // The outline goes on every neighbour first. The white pass then covers any outline that
        // fell on the mark itself.
        for (int[] mark : marks) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        painter.fill(x + mark[0] + dx, y + mark[1] + dy,
                                x + mark[0] + dx + 1, y + mark[1] + dy + 1, outline);
                    }
                }
            }
        }
        for (int[] mark : marks) painter.fill(x + mark[0], y + mark[1], x + mark[0] + 1, y + mark[1] + 1, 0xFFFFFFFF);
    }

    private static void count(FoliosPainter painter, int x, int y, int count) {
        Component text = Component.literal(String.valueOf(count));
        // Right-aligned in the slot, with a dark grey copy one pixel down and right as its shadow.
        int textX = x + SLOT - painter.font().width(text);
        int textY = y + SLOT - 7;
        painter.text(text, textX + 1, textY + 1, 0xFF3F3F3F);
        painter.text(text, textX, textY, 0xFFFFFFFF);
    }

    private static Component count(ItemStack stack) {
        return stack.getCount() > 1
                ? Component.literal(stack.getCount() + " × ").append(stack.getHoverName())
                : stack.getHoverName();
    }

    private static void outline(FoliosPainter painter, int x0, int y0, int x1, int y1, int color) {
        // x1 and y1 are exclusive. The corner pixels are left out so the outline looks rounded.
        painter.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
        painter.fill(x0 + 1, y1 - 1, x1 - 1, y1, color);
        painter.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        painter.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    /// The reward card's height: its content plus padding, never shorter than
    /// the reward mark beside it.
    private static int rewardPanel(int textHeight) {
        return Math.max(13, textHeight + GAP);
    }

    private static void path(FoliosPainter painter, int x, int from, int to, boolean walked, FoliosPalette palette) {
        // Nothing is drawn when the ends meet or cross, as when two stops sit close.
        if (to <= from) return;
        if (walked) {
            painter.fill(x, from, x + 1, to, palette.accent());
            return;
        }
        // Dashes two pixels on, one off, with the last one clipped at to.
        for (int y = from; y < to; y += GAP) {
            painter.fill(x, y, x + 1, Math.min(to, y + 2), palette.line());
        }
    }

    private static void stop(FoliosPainter painter, int x, int y, Stop stop, boolean complete, FoliosPalette palette) {
        // Once the quest is complete, every done stop turns green.
        int done = complete ? 0xFF4CAF50 : palette.accent();
        switch (stop) {
            case DONE -> {
                orb(painter, x, y, 3, done);
                checkMark(painter, x, y, 0xFFFFFFFF, FoliosPalette.mix(done, 0xFF000000, 0.45F));
            }
            case NEXT -> {
                orb(painter, x, y, 3, palette.accent());
                round(painter, x, y, 2, palette.panel());
                // A 3×3 accent dot in the panel-coloured hole, with a lit top-left pixel and a
                // shaded bottom-right one.
                painter.fill(x - 1, y - 1, x + 2, y + 2, palette.accent());
                painter.fill(x - 1, y - 1, x, y, FoliosPalette.mix(palette.accent(), 0xFFFFFFFF, 0.45F));
                painter.fill(x + 1, y + 1, x + 2, y + 2, FoliosPalette.mix(palette.accent(), 0xFF000000, 0.25F));
            }
            case AHEAD -> {
                orb(painter, x, y, 3, palette.line());
                round(painter, x, y, 2, palette.panel());
                painter.fill(x - 1, y - 2, x + 2, y - 1, FoliosPalette.mix(palette.panel(), palette.line(), 0.4F));
            }
        }
    }

    private static void orb(FoliosPainter painter, int x, int y, int radius, int color) {
        // Drop shadow one pixel below, a darker rim, then the body one pixel smaller.
        round(painter, x, y + 1, radius, 0x30000000);
        round(painter, x, y, radius, FoliosPalette.mix(color, 0xFF000000, 0.3F));
        round(painter, x, y, radius - 1, color);
        int light = FoliosPalette.mix(color, 0xFFFFFFFF, 0.45F);
        int shade = FoliosPalette.mix(color, 0xFF000000, 0.15F);
        int reach = radius - 2;
        painter.fill(x - reach, y - reach - 1, x, y - reach, light);
        painter.fill(x - reach - 1, y - reach, x - reach, y, light);
        painter.fill(x - reach, y - reach, x - reach + 1, y - reach + 1, FoliosPalette.mix(color, 0xFFFFFFFF, 0.25F));
        painter.fill(x + 1, y + reach + 1, x + reach + 1, y + reach + 2, shade);
        painter.fill(x + reach + 1, y + 1, x + reach + 2, y + reach + 1, shade);
    }

    private static void checkMark(FoliosPainter painter, int x, int y, int color, int shadow) {
        int[][] marks = {{-2, 0}, {-1, 1}, {0, 0}, {1, -1}, {2, -2}};
        for (int[] mark : marks) painter.fill(x + mark[0], y + mark[1] + 1, x + mark[0] + 1, y + mark[1] + 2, shadow);
        for (int[] mark : marks) painter.fill(x + mark[0], y + mark[1], x + mark[0] + 1, y + mark[1] + 1, color);
    }

    private static void reward(FoliosPainter painter, int x, int y, boolean complete, boolean claimed) {
        orb(painter, x, y, 5, complete ? FoliosPalette.mix(GOLD, 0xFFFFFFFF, 0.15F) : GOLD);
        if (claimed) {
            checkMark(painter, x, y, 0xFFFFF8E6, GOLD_RIM);
            return;
        }
        int ribbon = 0xFFFFF4D6;
        painter.fill(x - 2, y, x + 3, y + 3, GIFT_RED);
        painter.fill(x + 2, y, x + 3, y + 3, GIFT_RED_DARK);
        painter.fill(x - 3, y - 2, x + 4, y, GIFT_RED);
        painter.fill(x - 3, y - 2, x + 4, y - 1, GIFT_RED_LIGHT);
        painter.fill(x, y - 2, x + 1, y + 3, ribbon);
        painter.fill(x - 2, y - 4, x, y - 2, ribbon);
        painter.fill(x + 1, y - 4, x + 3, y - 2, ribbon);
        painter.fill(x - 1, y - 3, x, y - 2, GIFT_RED_DARK);
        painter.fill(x + 1, y - 3, x + 2, y - 2, GIFT_RED_DARK);
    }

    private static void round(FoliosPainter painter, int x, int y, int radius, int color) {
        // Radius 3 gives rows ±3 five wide and the rest seven. Radius 5 gives rows ±5 seven wide,
        // ±4 nine wide and the rest eleven.
        int cut = radius >= 4 ? 2 : 1;
        for (int row = -radius; row <= radius; row++) {
            int edge = radius - Math.abs(row);
            int inset = Math.max(0, cut - edge);
            painter.fill(x - radius + inset, y + row, x + radius + 1 - inset, y + row + 1, color);
        }
    }

    /// The height the quest needs: the heading, every objective row and the
    /// reward card.
    private static int room(int[] laid, float[] small, boolean[] barred, int rewardHeight) {
        // The last row's trailing GAP is not counted. Example: two rows of 18 and a reward height
        // of 10 give 12 - 3 + 36 + 4 + 13 = 62.
        int room = HEAD - (laid.length == 0 ? 0 : GAP) + (rewardHeight > 0 ? REWARD_GAP + rewardPanel(rewardHeight) : 0);
        for (int index = 0; index < laid.length; index++) {
            room += Label.height(laid[index], small[index]) + (barred[index] ? BAR_ROOM : 0) + GAP;
        }
        return room;
    }

    /// Fits a label into `across`: at full size when it fits, wrapped over up to
    /// `most` lines at `small` when even the small scale is too wide, and otherwise
    /// on one line scaled down to no less than `small`, cut with an ellipsis if needed.
    private static Label label(Font font, Component label, int across, int most, float small) {
        int width = font.width(label);
        if (width <= across) return new Label(List.of(label.getVisualOrderText()), 1F, false);
        // A limit of one line forces the single-line path even when the label is too wide at
        // small.
        if (width * small <= across || most <= 1) {
            // One line, as large as fits but never below the small scale.
            float scale = Math.max(small, across / (float) width);
            // This fails only with a limit of one line. The label is then cut at across / small
            // unscaled pixels and drawn at small.
            if (width * scale <= across) return new Label(List.of(label.getVisualOrderText()), scale, false);
            return new Label(List.of(ellipsis(font, label, (int) (across / small))), small, true);
        }
        // Wrapped over at most `most` lines; the last ends in an ellipsis when
        // text is left over.
        int room = (int) (across / small);
        List<FormattedText> parts = font.getSplitter().splitLines(label, room, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int line = 0; line < Math.min(most, parts.size()); line++) {
            // The last kept line gets " …" before it is cut, so the mark shows even when the line
            // had room.
            boolean cut = line == most - 1 && parts.size() > most;
            lines.add(cut
                    ? ellipsis(font, FormattedText.composite(parts.get(line), FormattedText.of(" …")), room)
                    : Language.getInstance().getVisualOrder(parts.get(line)));
        }
        return new Label(lines, small, parts.size() > most);
    }

    /// Splits a label into tooltip lines so the whole objective can be read where
    /// the card shows only an ellipsis. Text without a colour of its own is made white.
    private static List<Component> wrapped(Font font, Component label) {
        List<Component> lines = new ArrayList<>();
        for (FormattedText part : font.getSplitter().splitLines(label, TOOLTIP_WIDTH, Style.EMPTY)) {
            MutableComponent line = Component.empty();
            part.visit((style, string) -> {
                line.append(Component.literal(string).withStyle(
                        style.getColor() == null ? style.withColor(ChatFormatting.WHITE) : style));
                // Returning empty keeps the visitor going to the end.
                return Optional.empty();
            }, Style.EMPTY);
            lines.add(line);
        }
        return lines;
    }

    private static FormattedCharSequence ellipsis(Font font, FormattedText text, int across) {
        if (font.width(text) <= across) return Language.getInstance().getVisualOrder(text);
        return Language.getInstance().getVisualOrder(FormattedText.composite(
                font.substrByWidth(text, Math.max(0, across - font.width("…"))), FormattedText.of("…")));
    }

    /// A gilded progress bar: a gold frame tinted toward the page's accent over a
    /// dark groove, with quarter marks; the fill wears the accent, green once full.
    public static void gilded(FoliosPainter painter, int x, int y, int width, float fill) {
        // Forces the accent opaque.
        int accent = painter.palette().accent() | 0xFF000000;
        int rim = FoliosPalette.mix(0xFFE8C66A, accent, 0.35F);
        int height = 8;
        int y0 = y + height - 1;
        Sprites.draw(painter, Sprites.BAR_GILDED_BORDER, x, y, width + 1, height, FoliosPalette.mix(rim, 0xFFFFFFFF, 0.25F));
        Sprites.draw(painter, Sprites.BAR_GILDED_GROOVE, x, y, width + 1, height, Sprites.AS_IS);
        int inside = width - 2;
        // Example: width 82 gives inside 80, so fill 0.4 gives 32px and quarter marks at 20, 40
        // and 60.
        int filled = Math.round(inside * Math.max(0F, Math.min(1F, fill)));
        int left = x + 1;
        int right = left + filled;
        boolean full = fill >= 1F;
        // Lines drawn under the fill, so they show only in the empty part.
        for (int quarter = 1; quarter < 4; quarter++) {
            tickLine(painter, left + inside * quarter / 4, y, y0 - 1, 0xFF161112);
        }
        if (filled > 0) {
            int liquid = full ? 0xFF4CAF50
                    : FoliosPalette.mix(accent, 0xFFFFFFFF, 0.15F);
            fillStriped(painter, left, y + 1, filled, height - 3, liquid);
            // The quarter marks stay cut into the fill.
            for (int quarter = 1; quarter < 4; quarter++) {
                notch(painter, left + inside * quarter / 4, y + 1, height - 3, left, right, liquid);
            }
            // A lit edge only on a partial fill.
            if (!full && filled > 2) tip(painter, right - 1, y + 1, height - 3, liquid);
        }
        // The quarter ticks drawn last, brighter where the fill has passed them.
        for (int quarter = 1; quarter < 4; quarter++) {
            int at = left + inside * quarter / 4;
            tick(painter, at, y, y0 - 1, FoliosPalette.mix(rim, 0xFFFFFFFF, at < right ? 0.45F : 0.38F));
        }
    }

    /// A bar divided into `steps` parts and filled in `color`, with a glint
    /// sweeping across it now and then once it is full.
    public static void stepped(FoliosPainter painter, int x, int y, int width, float fill, int steps, int color) {
        FoliosPalette palette = painter.palette();
        int height = 5;
        int filled = Math.round((width - 2) * Math.max(0F, Math.min(1F, fill)));

        int rim = FoliosPalette.mix(0xFFE8C66A, palette.accent() | 0xFF000000, 0.35F);
        int groove = 0xFF1E1719;
        frame(painter, x, y, width, height, rim, groove);

        // Division marks only when every step is at least four pixels wide.
        int inside = x + 1;
        int parts = Math.max(1, steps);
        // Example: width 42 leaves 40 inside, so 10 steps of 4px get marks and 11 steps of 3px do
        // not.
        boolean ticked = parts > 1 && (width - 2) / parts >= 4;
        if (ticked) {
            // Drawn under the fill, so they show only in the empty part.
            for (int part = 1; part < parts; part++) {
                tickLine(painter, inside + Math.round((float) ((width - 2) * part) / parts), y, y + height - 1, groove);
            }
        }
        if (filled > 0) {
            fillClean(painter, inside, y + 1, filled, color);
            if (ticked) {
                for (int part = 1; part < parts; part++) {
                    notch(painter, inside + Math.round((float) ((width - 2) * part) / parts),
                            y + 1, height - 2, inside, inside + filled, color);
                }
            }
        }
        // The marks again, over the fill, lighter where the fill has passed them.
        if (ticked) {
            for (int part = 1; part < parts; part++) {
                int at = inside + Math.round((float) ((width - 2) * part) / parts);
                boolean lit = at < inside + filled;
                tick(painter, at, y, y + height - 1,
                        lit ? FoliosPalette.mix(FoliosPalette.mix(rim, color, 0.3F), 0xFFFFFFFF, 0.3F)
                                : FoliosPalette.mix(rim, 0xFFFFFFFF, 0.3F));
            }
        }
        // A lit edge where a partial fill stops.
        if (filled > 0 && filled < width - 2) tip(painter, inside + filled - 1, y + 1, height - 2, color);

        // A full bar gets a glint sweeping across it now and then.
        if (filled < width - 2) return;
        float cycle = 3.5F;
        // The glint crosses the bar during the first 1.2 of every 3.5 of painter.time(). Nothing
        // is drawn for the rest of the cycle.
        float sweep = (painter.time() % cycle) / 1.2F;
        if (sweep >= 1F) return;
        // A 3px band that enters 4px left of the fill and leaves past its end, clipped to the
        // fill.
        int band = inside + Math.round((width + 4) * sweep) - 4;
        int from = Math.max(inside, band);
        int to = Math.min(inside + filled, band + 3);
        if (to > from) glint(painter, from, y + 1, to - from, height - 2);
    }

    /// The bar's frame: the border sprite tinted from `rim` and the groove sprite
    /// tinted from `groove`, both lifted slightly toward white.
    private static void frame(FoliosPainter painter, int x, int y, int width, int height, int rim, int groove) {
        Sprites.draw(painter, Sprites.BAR_BORDER, x, y, width + 1, height + 1, FoliosPalette.mix(rim, 0xFFFFFFFF, 0.2F));
        Sprites.draw(painter, Sprites.BAR_GROOVE, x, y, width + 1, height + 1, FoliosPalette.mix(groove, 0xFFFFFFFF, 0.12F));
    }

    private static void tick(FoliosPainter painter, int x, int top, int foot, int color) {
        Sprites.draw(painter, Sprites.BAR_TICK, x, top, 1, foot - top + 1, color);
    }

    /// A division line across the groove: a shade lighter than a dark groove,
    /// a shade darker than a light one.
    private static void tickLine(FoliosPainter painter, int x, int top, int foot, int groove) {
        int r = (groove >> 16) & 0xFF;
        int g = (groove >> 8) & 0xFF;
        int b = groove & 0xFF;
        // Rec. 601 luma weights, with below 64 counted as dark. Example: 0xFF1E1719 gives 25.
        boolean dark = (r * 299 + g * 587 + b * 114) / 1000 < 64;
        int line = dark ? FoliosPalette.mix(groove, 0xFFFFFFFF, 0.06F)
                : FoliosPalette.mix(groove, 0xFF000000, 0.07F);
        Sprites.draw(painter, Sprites.BAR_TICK_LINE, x, top + 1, 1, foot - top - 1, line);
    }

    /// A flat three-row fill: a light top row, the body and a shaded foot, with
    /// faint diagonal stripes over it.
    private static void fillClean(FoliosPainter painter, int x, int y, int width, int color) {
        int body = FoliosPalette.mix(color, 0xFFFFFFFF, 0.15F);
        painter.fill(x, y, x + width, y + 1, FoliosPalette.mix(body, 0xFFFFFFFF, 0.35F));
        painter.fill(x, y + 1, x + width, y + 2, body);
        painter.fill(x, y + 2, x + width, y + 3, FoliosPalette.mix(body, 0xFF000000, 0.22F));
        // Starting at -2 shows partial stripes at the left edge. Each stripe moves one column left
        // per row down.
        for (int start = -2; start < width; start += 4) {
            for (int row = 0; row < 3; row++) {
                int column = start + (2 - row);
                if (column >= 0 && column < width) {
                    painter.fill(x + column, y + row, x + column + 1, y + row + 1,
                            FoliosPalette.alpha(0xFFFFFFFF, row == 0 ? 28 : 52));
                }
            }
        }
    }

    /// The textured fill sprite, tinted from the colour lifted toward white.
    private static void fillStriped(FoliosPainter painter, int x, int y, int width, int height, int color) {
        Sprites.draw(painter, Sprites.BAR_FILL, x, y, width, height, FoliosPalette.mix(color, 0xFFFFFFFF, 0.42F));
    }

    /// The lit edge at the end of a partial fill, brightest at its top pixel.
    private static void tip(FoliosPainter painter, int x, int y, int height, int color) {
        int lit = FoliosPalette.mix(color, 0xFFFFFFFF, 0.62F);
        painter.fill(x, y, x + 1, y + height, lit);
        painter.fill(x, y, x + 1, y + 1, FoliosPalette.mix(color, 0xFFFFFFFF, 0.82F)); // the little face at the lip
    }

    /// A notch cut into the fill at `x`: dark in the middle, a softer shadow to its
    /// left and a highlight to its right, weaker at the top and bottom rows. Skipped
    /// when it would sit on the fill's ends.
    private static void notch(FoliosPainter painter, int x, int y, int height, int from, int to, int color) {
        // Skipped within one pixel of the fill's start or two of its end, where the lit tip sits.
        if (x <= from + 1 || x >= to - 2) return;
        for (int row = 0; row < height; row++) {
            // The top and bottom rows are half strength unless the notch is two rows or fewer.
            float strength = height <= 2 || (row != 0 && row != height - 1) ? 1F : 0.5F;
            painter.fill(x, y + row, x + 1, y + row + 1, FoliosPalette.alpha(0xFF000000, Math.round(120 * strength)));
            painter.fill(x - 1, y + row, x, y + row + 1, FoliosPalette.alpha(0xFF000000, Math.round(38 * strength)));
            painter.fill(x + 1, y + row, x + 2, y + row + 1, FoliosPalette.alpha(0xFFFFFFFF, Math.round(80 * strength)));
        }
    }

    /// The glint sprite sweeping across a full bar.
    private static void glint(FoliosPainter painter, int x, int y, int width, int height) {
        Sprites.draw(painter, Sprites.BAR_GLINT, x, y, width, height, Sprites.AS_IS);
    }

    public static void bar(FoliosPainter painter, int x, int y, int width, int height, float fill, int color) {
        FoliosPalette palette = painter.palette();
        // The framed bar fills its full width, while the slim bar fills width - 2.
        int filled = Math.round(width * Math.max(0F, Math.min(1F, fill)));
        int track = FoliosPalette.mix(palette.panel(), palette.line(), 0.6F);
        // Slim bars have their own sprites.
        if (height < 4) {
            slim(painter, x, y, width, fill, color);
            return;
        }
        int border = FoliosPalette.mix(palette.line(), palette.text(), 0.45F);
        frame(painter, x - 1, y - 1, width + 2, height + 2, border, FoliosPalette.mix(track, palette.text(), 0.08F));
        if (filled <= 0) return;
        fillStriped(painter, x, y, filled, height, color);
        // A lit edge where a partial fill stops.
        if (filled < width) tip(painter, x + filled - 1, y, height, color);
    }

    /// The slim bar: border, groove and fill sprites coloured from the palette
    /// and the fill colour, with a lit edge where a partial fill stops.
    private static void slim(FoliosPainter painter, int x, int y, int width, float fill, int color) {
        FoliosPalette palette = painter.palette();
        int groove = FoliosPalette.mix(palette.panel(), palette.line(), 0.55F);
        int rim = FoliosPalette.mix(palette.line(), palette.text(), 0.3F);
        Sprites.draw(painter, Sprites.BAR_SLIM_BORDER, x, y, width, 5, rim);
        Sprites.draw(painter, Sprites.BAR_SLIM_GROOVE, x, y, width, 5, groove);

        int filled = Math.round((width - 2) * Math.max(0F, Math.min(1F, fill)));
        if (filled <= 0) return;
        int left = x + 1;
        Sprites.draw(painter, Sprites.BAR_SLIM_FILL, left, y + 1, filled, 2,
                FoliosPalette.mix(color, 0xFFFFFFFF, 0.38F));
        if (filled < width - 2) tip(painter, left + filled - 1, y + 1, 2, color);
    }

    private static Component rewardText(String reward) {
        return Component.translatableWithFallback("folios.quest.reward", "Reward: %s", FoliosText.inline(reward));
    }

    @Override
    public String searchText() {
        // Without a title the text follows a leading space.
        return FoliosText.resolve(this.title.orElse("")) + " " + FoliosText.resolve(this.text);
    }

    private enum Stop { DONE, NEXT, AHEAD }

    /// Everything a draw needs: per-objective progress and waiting state,
    /// `complete` for the trail and the reward state, `claimed` to grey the items.
    private record Track(float[] progress, boolean[] waiting, boolean complete, boolean claimed) {
        boolean done(int index) {
            return this.progress[index] >= 1F;
        }

        int doneCount() {
            int done = 0;
            for (float value : this.progress) if (value >= 1F) done++;
            return done;
        }
    }

    /// The reward slots' grid: as many columns as the width allows, at most
    /// [#MOST_ROWS] rows; when the slots do not all fit, the last cell is given up
    /// to a "+N".
    private record Grid(int columns, int rows, float pitch, int shown, int all) {
        static Grid of(int slots, int width) {
            // Example: width 100 gives 102 / 18 = 5 columns. 20 slots then take 3 rows of 15
            // cells, showing 14 plus "+6", 21px apart.
            int columns = Math.max(1, (width + SLOT_GAP) / (SLOT + SLOT_GAP));
            int rows = Math.max(1, Math.min(MOST_ROWS, (slots + columns - 1) / columns));
            int room = columns * rows;
            // On overflow the last cell is given up to the "+N".
            int shown = slots <= room ? slots : room - 1;
            // Spread across the full width, but never more than 22 apart.
            float pitch = columns > 1 ? (float) (width - SLOT) / (columns - 1) : (float) (SLOT + SLOT_GAP);
            return new Grid(columns, rows, Math.min(pitch, (float) (SLOT + SLOT_GAP + 4)), shown, slots);
        }

        int height() {
            return this.rows * SLOT + (this.rows - 1) * SLOT_GAP;
        }

        int x(int left, int index) {
            return left + Math.round(index % this.columns * this.pitch);
        }

        int y(int top, int index) {
            return top + (index / this.columns) * (SLOT + SLOT_GAP);
        }
    }

    /// A label fitted to its width: the lines to draw, their scale, and whether
    /// any text was cut.
    private record Label(List<FormattedCharSequence> lines, float scale, boolean cut) {
        /// Room for [lines] lines at [scale], without the gap under them.
        static int height(int lines, float scale) {
            // A single line is always 10. Example: 3 lines at 0.75 step 8 for 25, and at 0.65 step
            // 7 for 22.
            return lines <= 1 ? 10 : lines * step(scale) + 1;
        }

        /// A line's advance at [scale]: 10px at full size.
        static int step(float scale) {
            // Halves round up, so 7.5 becomes 8.
            return Math.round(10F * scale);
        }
    }
}
