// Stand-in for Minecraft's ConfirmLinkScreen: asks whether to open a link, then goes back to the screen before.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class ConfirmLinkScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private final String url;

    public ConfirmLinkScreen(@Nullable Screen lastScreen, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    /** Opens the question over {@code lastScreen}. */
    public static void confirmLinkNow(@Nullable Screen lastScreen, String url) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    public String url() {
        return url;
    }

    public @Nullable Screen lastScreen() {
        return lastScreen;
    }

    /** Declines: back to the screen before. */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
