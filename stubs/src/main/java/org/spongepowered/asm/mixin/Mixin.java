// Stand-in for SpongePowered Mixin's @Mixin: marks a class or interface as a mixin into its target classes.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the classes a mixin applies to; mixins with a lower priority are applied first. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Mixin {

    /** The target classes. */
    Class<?>[] value() default {};

    /** Target classes by name, for classes that can't be named with a class literal. */
    String[] targets() default {};

    /** The order of application: lower first. */
    int priority() default 1000;
}
