// Stand-in for SpongePowered Mixin's CallbackInfoReturnable: passed to @Inject handlers of methods that return a value.
package org.spongepowered.asm.mixin.injection.callback;

import org.jspecify.annotations.Nullable;

/**
 * Carries the method's return value (at {@code RETURN} and {@code TAIL}) and lets the handler replace it, which
 * also cancels the method; at {@code HEAD} that makes it return the value at once.
 * Primitive results are boxed; the {@code getReturnValueX} getters unbox them (0 or false if there is none).
 */
public class CallbackInfoReturnable<R> extends CallbackInfo {

    private @Nullable R returnValue;

    public CallbackInfoReturnable(String id, boolean cancellable) {
        super(id, cancellable);
    }

    public CallbackInfoReturnable(String id, boolean cancellable, @Nullable R returnValue) {
        super(id, cancellable);
        this.returnValue = returnValue;
    }

    public @Nullable R getReturnValue() { return returnValue; }

    /** Sets the value the method returns and cancels it. Only for {@code cancellable = true} injections. */
    public void setReturnValue(@Nullable R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public boolean getReturnValueZ() { return returnValue != null && (Boolean) returnValue; }

    public byte getReturnValueB() { return returnValue == null ? 0 : (Byte) returnValue; }

    public char getReturnValueC() { return returnValue == null ? 0 : (Character) returnValue; }

    public short getReturnValueS() { return returnValue == null ? 0 : (Short) returnValue; }

    public int getReturnValueI() { return returnValue == null ? 0 : (Integer) returnValue; }

    public long getReturnValueJ() { return returnValue == null ? 0 : (Long) returnValue; }

    public float getReturnValueF() { return returnValue == null ? 0 : (Float) returnValue; }

    public double getReturnValueD() { return returnValue == null ? 0 : (Double) returnValue; }
}
