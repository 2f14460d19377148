// Stand-in for Minecraft's Options: the client settings and the game's key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps ten key mappings and four options in memory only; unlike Minecraft's, the constructor
 * takes no arguments and loads no saved options file, and keyMappings returns a fresh list of just
 * these ten rather than Minecraft's array field of all its mappings.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, KeyMapping.Category.MISC);

    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5D);
    private final OptionInstance<Boolean> invertMouseX = new OptionInstance<>("options.invertMouseX", false);
    private final OptionInstance<Boolean> invertMouseY = new OptionInstance<>("options.invertMouseY", false);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertMouseX() {
        return invertMouseX;
    }

    public OptionInstance<Boolean> invertMouseY() {
        return invertMouseY;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The game's own key mappings. */
    public List<KeyMapping> keyMappings() {
        return new ArrayList<>(List.of(keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory, keyUse, keyTogglePerspective));
    }
}
