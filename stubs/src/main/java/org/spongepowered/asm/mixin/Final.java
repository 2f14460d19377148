// Stand-in for SpongePowered Mixin's @Final: marks a shadowed field that is final in the target class.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documents that a {@link Shadow} field is final in the target; it changes nothing when applying. */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Final {
}
