// Stand-in for SpongePowered Mixin's @Constant: only here because MixinExtras' @WrapOperation names it; not supported.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A constant in a target method as an injection point; the agent does not support it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Constant {
}
