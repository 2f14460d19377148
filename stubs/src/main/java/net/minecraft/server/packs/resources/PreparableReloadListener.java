// Stand-in for Minecraft's PreparableReloadListener: something reloaded from the packs, prepared off-thread then applied.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier preparationBarrier,
            Executor gameExecutor);

    /** What every listener of one reload shares. */
    record SharedState(ResourceManager resourceManager) {
    }

    /** Where each listener waits, once prepared, until all are, before applying. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T prepared);
    }
}
