// Stand-in for SpongePowered Mixin's @ModifyVariable: replaces a variable of a target method with a handler's result.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Only {@code at = @At("HEAD"), argsOnly = true} is supported: the argument of the handler's type is replaced. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModifyVariable {

    /** Target methods: a name (all overloads) or a name with descriptor. */
    String[] method();

    /** Where to modify the variable. */
    At at();

    /** Whether only the method's arguments are considered. */
    boolean argsOnly() default false;
}
