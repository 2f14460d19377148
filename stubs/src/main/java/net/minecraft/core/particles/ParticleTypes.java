// Stand-in for Minecraft's ParticleTypes: the particle kinds the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's, these three types are built from an id alone and never registered.
 */
public final class ParticleTypes {
    public static final SimpleParticleType TOTEM_OF_UNDYING = particle("totem_of_undying");
    public static final SimpleParticleType HAPPY_VILLAGER = particle("happy_villager");
    public static final SimpleParticleType END_ROD = particle("end_rod");

    private ParticleTypes() {}

    private static SimpleParticleType particle(String name) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(name));
    }
}
