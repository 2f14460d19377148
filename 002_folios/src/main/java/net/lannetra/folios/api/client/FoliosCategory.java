package net.lannetra.folios.api.client;

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.network.chat.Component;

/**
 * A category of a guide book.
 *
 * @param id       id the entries point to
 * @param color    the category color
 */
public record FoliosCategory(
        String id,

        String name,
        String description,
        FoliosIcon icon,

        int sort,
        FoliosLock lock,
        int color
) {

    /**
     * The categories name as a readable {@link Component}.
     */
    public Component title() {
        return FoliosText.inline(name);
    }

    /**
     * {@code false} while the category is still locked
     */
    public boolean isOpen() {
        return lock.isOpen();
    }

    /**
     * {@code false} while the category is hidden from the reader
     */
    public boolean isVisible() {
        return lock.isVisible();
    }
}
