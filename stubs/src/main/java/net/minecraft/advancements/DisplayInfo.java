// Stand-in for Minecraft's DisplayInfo: an advancement's title and description.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/**
 * Keeps only title and description, unlike Minecraft's DisplayInfo, which also holds an icon and
 * frame type.
 */
public class DisplayInfo {
    private final Component title;
    private final Component description;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }
}
