// Stand-in for SpongePowered Mixin's @Accessor: a mixin interface method that reads or writes a field of the target.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Generates a getter ({@code T name()}) or setter ({@code void name(T)}) for the target's field {@link #value()}. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Accessor {

    /** The name of the field in the target class. */
    String value();
}
