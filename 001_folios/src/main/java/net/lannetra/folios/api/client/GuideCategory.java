package net.lannetra.folios.api.client;

import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.network.chat.Component;

/** A shelf in the table of contents.
 *
 * @param id A stable id, unique in its book, for entries to name in their {@code category}.
 * @param sort Categories are sorted by this, then by name.
 * @param lock The same {@link GuideLock} gate an entry has.
 * @param color The category's colour.
 */
public record GuideCategory(String id, String name, String description, GuideIcon icon, int sort, GuideLock lock,
                            int color) {

    public Component title() {
        return GuideText.inline(name);
    }

    public boolean isOpen() {
        return lock.isOpen();
    }

    /** False for a {@link GuideLock#secret()} category still closed. */
    public boolean isVisible() {
        return lock.isVisible();
    }
}
