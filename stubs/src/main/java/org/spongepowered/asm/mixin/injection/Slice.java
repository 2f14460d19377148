// Stand-in for SpongePowered Mixin's @Slice: only here because MixinExtras' @WrapOperation names it; not supported.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A range of a target method to look for injection points in; the agent ignores it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Slice {
}
