// Stand-in for Minecraft's SimpleSoundInstance: a sound played once, at a volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Keeps only the sound, volume and pitch, while Minecraft's SimpleSoundInstance also carries a
 * sound source, position, attenuation and looping.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** An interface sound at a quarter of full volume. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    public SoundEvent getSound() {
        return sound;
    }

    @Override
    public Identifier getLocation() {
        return sound.location();
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "sound " + sound.location() + " volume " + volume + " pitch " + pitch;
    }
}
