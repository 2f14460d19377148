// Stand-in for SpongePowered Mixin's @Invoker: a mixin interface method that calls a method of the target.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Generates a method that calls the target's method {@link #value()}, which has the same descriptor. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Invoker {

    /** The name of the method in the target class. */
    String value();
}
