// Stand-in for SpongePowered Mixin's @At: where in a target method an injector applies.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An injection point: {@code HEAD}, {@code TAIL}, {@code RETURN}, or {@code INVOKE} with a {@link #target()}. */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {

    /** The kind of injection point. */
    String value();

    /** For {@code INVOKE}: the called method, as {@code Lowner;name(args)ret}. */
    String target() default "";
}
