// Stand-in for SpongePowered Mixin's CallbackInfo: passed to @Inject handlers of methods that return nothing.
package org.spongepowered.asm.mixin.injection.callback;

/** Lets an injection handler cancel the method it was called from (when the injection is cancellable). */
public class CallbackInfo {

    private final String id;
    private final boolean cancellable;
    private boolean cancelled;

    /** Made by the injected code: {@code id} is the target method's name. */
    public CallbackInfo(String id, boolean cancellable) {
        this.id = id;
        this.cancellable = cancellable;
    }

    /** The name of the method the handler was called from. */
    public String getId() { return id; }

    public boolean isCancellable() { return cancellable; }

    public boolean isCancelled() { return cancelled; }

    /** Makes the method return right after the handler. Only for {@code cancellable = true} injections. */
    public void cancel() {
        if (!cancellable) throw new IllegalStateException("Injection into " + id + " is not cancellable");
        cancelled = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", cancelled=" + cancelled + "]";
    }
}
