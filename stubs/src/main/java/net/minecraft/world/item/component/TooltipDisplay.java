// Stand-in for Minecraft's TooltipDisplay: whether a stack's tooltip is shown.
package net.minecraft.world.item.component;

/**
 * No hidden-components set, unlike Minecraft's.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
