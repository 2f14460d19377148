/*
 * Turns reading and quest progress into one-off toasts, sounds, fireworks and particles on the
 * client. check walks each book, and for each finished milestone it asks FoliosMemory to record a
 * key; only when that call returns true does it pass an event name ("entry", "category",
 * "objective", "quest" or "mastery") to play. play looks up that name in the book's
 * CelebrationSettings for each effect. A book's memory is saved at most once per sweep, and only
 * if some milestone was newly marked.
 */
package net.lannetra.folios.internal.client;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.component.FireworkExplosion;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder; the private constructor below stops instantiation.
 */
public final class Celebrations {

    private Celebrations() {
    }

    /**
     * Sweeps every book for entries read, categories completed, objectives and
     * quests done and books mastered, and celebrates each one the first time
     * it is seen.
     */
    public static void check() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // play dereferences both the player and the level without its own checks, so this guard
        // must stay ahead of any call to play.
        if (player == null || minecraft.level == null) {
            return;
        }
        for (FoliosBook book : FoliosLibrary.books().values()) {
            // Both memory and celebration settings are fetched per book, so marks and effect
            // switches never cross between books.
            FoliosMemory memory = FoliosMemory.of(book.id());
            CelebrationSettings celebrations = FoliosLibrary.celebrations(book.id());
            boolean changed = false;
            // Objectives of every entry in the open categories, for the mastery check.
            List<FoliosObjective> all = new ArrayList<>();
            for (FoliosCategory category : book.visibleCategories()) {
                if (!category.isOpen()) {
                    continue;
                }
                int open = 0;
                int read = 0;
                // Objectives go into all before the open check, so mastery counts objectives of
                // entries not yet opened, but only within open categories.
                for (FoliosEntry entry : book.entries(category.id())) {
                    all.addAll(entry.objectives());
                    if (!entry.isOpen()) {
                        continue;
                    }
                    open++;
                    if (!memory.isRead(entry.id())) {
                        continue;
                    }
                    read++;
                    // The entry toast for a category's entries fires before that category's own
                    // check in the same pass. A category whose last entry is read in this sweep
                    // therefore celebrates both, entry first.
                    if (memory.markCelebrated("entry:" + entry.id())) {
                        changed = true;
                        play(minecraft, book, celebrations, "entry",
                                Component.translatableWithFallback("folios.toast.entry", "Entry read"),
                                entry.title(), entry.icon());
                    }
                }
                // A category without open entries is never complete.
                if (open > 0 && read == open && memory.markCelebrated("category:" + category.id())) {
                    changed = true;
                    play(minecraft, book, celebrations, "category",
                            Component.translatableWithFallback("folios.toast.category", "Category complete"),
                            category.title(), category.icon());
                }
            }
            // Quests are scanned across the whole book, not just open categories, so a quest in a
            // closed category can still complete.
            for (FoliosEntry entry : book.entries().values()) {
                if (!entry.isQuest() || !entry.isOpen()) {
                    continue;
                }
                List<FoliosObjective> objectives = entry.objectives();
                boolean done = true;
                // Celebration keys use the objective's index, as in "objective:q1#2", so
                // reordering a quest's objectives changes which ones count as already celebrated.
                for (int i = 0; i < objectives.size(); i++) {
                    FoliosObjective objective = objectives.get(i);
                    if (objective.isDone(book)) {
                        if (memory.markCelebrated("objective:" + entry.id() + "#" + i)) {
                            changed = true;
                            play(minecraft, book, celebrations, "objective",
                                    Component.translatableWithFallback("folios.toast.objective", "Objective complete"),
                                    objective.label(book), entry.icon());
                        }
                    } else {
                        done = false;
                    }
                }
                // A quest with no objectives keeps done true and completes as soon as it is open.
                // The short-circuit means markQuestDone is only called once every objective is
                // done.
                if (done && memory.markQuestDone(entry.id())) {
                    changed = true;
                    play(minecraft, book, celebrations, "quest",
                            Component.translatableWithFallback("folios.toast.quest", "Quest complete"),
                            entry.title(), entry.icon());
                }
            }
            // A book without objectives is never mastered.
            if (!all.isEmpty() && FoliosObjective.progress(book, all) >= 1f && memory.markCelebrated("mastery")) {
                changed = true;
                play(minecraft, book, celebrations, "mastery",
                        Component.translatableWithFallback("folios.toast.mastery", "Book mastered"),
                        book.title(), null);
            }
            // Saved once per book, not per mark.
            if (changed) {
                memory.save();
            }
        }
    }

    /**
     * Each effect is gated separately by celebrations.on(event, kind) with kind one of toast,
     * sound, fireworks or particles. Mastery also changes the toast style, sound, volume and
     * particle shape.
     */
    private static void play(Minecraft minecraft, FoliosBook book, CelebrationSettings celebrations,
                                       String event, Component heading, Component name, @Nullable FoliosIcon icon) {
        boolean mastery = event.equals("mastery");
        if (celebrations.on(event, "toast")) {
            FoliosToast.show(book, heading, name, icon, mastery);
        }
        if (celebrations.on(event, "sound")) {
            // Each kind of moment gets its own pitch.
            SoundEvent sound = mastery ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP;
            // A mastery or unknown event falls to pitch 1.0.
            float pitch = switch (event) {
                case "objective" -> 1.8f;
                case "entry" -> 2.0f;
                case "quest" -> 1.5f;
                case "category" -> 1.2f;
                default -> 1.0f;
            };
            // Mastery plays at volume 1.0, the others at 0.5.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, mastery ? 1.0f : 0.5f));
        }

        LocalPlayer player = minecraft.player;
        // Fireworks are only for mastery.
        if (mastery && celebrations.on(event, "fireworks")) {
            // The book's own colours plus gold.
            IntList colours = IntList.of(book.accent(), book.cover(), 0xE8C66A);
            IntList fade = IntList.of(0xFFFFFF);
            FireworkExplosion.Shape[] shapes = {
                    FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.STAR, FireworkExplosion.Shape.BURST
            };
            // Three rockets are spaced 120 degrees apart on a 2.5-block circle, rising 3.5, 4.3
            // and 5.1 blocks above the player. All three have a trail; only the middle STAR one
            // twinkles.
            for (int i = 0; i < 3; i++) {
                double angle = i / 3.0 * Math.PI * 2;
                minecraft.level.createFireworks(player.getX() + Math.cos(angle) * 2.5,
                        player.getY() + 3.5 + i * 0.8,
                        player.getZ() + Math.sin(angle) * 2.5,
                        0, 0, 0,
                        List.of(new FireworkExplosion(shapes[i], colours, fade, true, i == 1)));
            }
        }

        if (!celebrations.on(event, "particles")) {
            return;
        }
        if (mastery) {
            // A rising ring of totem particles.
            for (int i = 0; i < 30; i++) {
                double angle = i / 30.0 * Math.PI * 2;
                minecraft.level.addParticle(ParticleTypes.TOTEM_OF_UNDYING,
                        player.getX() + Math.cos(angle) * 0.6,
                        player.getY() + 1.0,
                        player.getZ() + Math.sin(angle) * 0.6,
                        Math.cos(angle) * 0.3, 0.35, Math.sin(angle) * 0.3);
            }
            // Returning here keeps mastery from also getting the ring below.
            return;
        }
        // Categories and quests get more particles.
        int count = event.equals("category") || event.equals("quest") ? 40 : 14;
        for (int i = 0; i < count; i++) {
            double angle = i / (double) count * Math.PI * 2;
            // Radius cycles through 1.3, 1.5 and 1.7, height through five steps of 0.2 and upward
            // speed through four steps of 0.012. For i = 7: radius 1.5, height offset 0.5, speed
            // 0.05 + 3 × 0.012 = 0.086.
            double radius = 1.3 + (i % 3) * 0.2;
            // Even indices spawn HAPPY_VILLAGER and odd ones END_ROD, so the two types alternate
            // around the ring.
            minecraft.level.addParticle(i % 2 == 0 ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD,
                    player.getX() + Math.cos(angle) * radius,
                    player.getY() + 0.1 + (i % 5) * 0.2,
                    player.getZ() + Math.sin(angle) * radius,
                    0, 0.05 + (i % 4) * 0.012, 0);
        }
    }
}
