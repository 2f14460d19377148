// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file under a folder through a codec, then applies them.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);

    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /** Reads every file; one that can't be read is logged and left out. */
    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> read = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> file : lister.listMatchingResources(manager).entrySet()) {
            Identifier id = lister.fileToId(file.getKey());
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
                Optional<T> value = result.result();
                if (value.isEmpty()) {
                    LOGGER.error("Couldn't parse the data file {} from {}: {}", id, file.getKey(), result);
                    continue;
                }
                // Because this catch takes every Exception, the duplicate-ID exception is caught
                // here too, so a duplicate is logged and the first file kept; Minecraft's catch
                // does not take that exception, so there a duplicate fails the reload.
                if (read.putIfAbsent(id, value.get()) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (Exception e) {
                LOGGER.error("Couldn't parse the data file {} from {}", id, file.getKey(), e);
            }
        }
        return read;
    }

    protected abstract void apply(Map<Identifier, T> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier preparationBarrier,
            Executor gameExecutor) {
        ResourceManager manager = sharedState.resourceManager();
        return CompletableFuture.supplyAsync(() -> prepare(manager, ProfilerFiller.EMPTY), backgroundExecutor)
                .thenCompose(preparationBarrier::wait)
                .thenAcceptAsync(files -> apply(files, manager, ProfilerFiller.EMPTY), gameExecutor);
    }
}
