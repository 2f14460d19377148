// Stand-in for Minecraft's ShaderManager: finds the shader files during the resource reload (nothing is compiled).
package net.minecraft.client.renderer;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderManager implements PreparableReloadListener {
    private Set<Identifier> shaders = Set.of();

    @Override
    public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier preparationBarrier, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(sharedState.resourceManager()), backgroundExecutor)
                .thenCompose(preparationBarrier::wait)
                .thenAcceptAsync(this::apply, gameExecutor);
    }

    /** Finds every shader file under {@code shaders/}. */
    public Configs prepare(ResourceManager resourceManager) {
        return new Configs(Set.copyOf(resourceManager.listResources("shaders", id -> {
            String path = id.getPath();
            return path.endsWith(".vsh") || path.endsWith(".fsh") || path.endsWith(".glsl") || path.endsWith(".json");
        }).keySet()));
    }

    /** Takes the prepared shaders into use. */
    public void apply(Configs configs) {
        this.shaders = configs.shaders();
    }

    /** The prepared shader files. */
    public record Configs(Set<Identifier> shaders) {
    }
}
