// Stand-in for SpongePowered Mixin's @Inject: calls a mixin method at a point of a target method.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls the annotated handler at {@link #at()} in each {@link #method()}, with the method's arguments (or none)
 * followed by a {@code CallbackInfo}, or a {@code CallbackInfoReturnable} for a method that returns a value.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {

    /** Target methods: a name (all overloads that fit the handler) or a name with descriptor. */
    String[] method();

    /** Where to call the handler. */
    At[] at();

    /** Whether the handler may cancel the method (return early from {@code HEAD}). */
    boolean cancellable() default false;

    /** How many target methods must be found; 0 makes the injection optional. */
    int require() default -1;
}
