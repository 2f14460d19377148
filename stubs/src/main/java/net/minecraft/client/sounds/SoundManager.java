// Stand-in for Minecraft's SoundManager: plays nothing, but keeps every sound it is asked to play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played, oldest first. */
    public synchronized List<SoundInstance> played() {
        return List.copyOf(played);
    }

    /** Forgets the sounds played so far. */
    public synchronized void clear() {
        played.clear();
    }
}
