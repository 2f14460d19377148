// Stand-in for Minecraft's multi-pack resource manager: reads <pack folder>/<assets|data>/<namespace>/<path> from a list of folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Minecraft's multi-pack manager, packs here are bare folders: no pack.mcmeta filter
 * section hides a lower pack's files, and resources carry no metadata.
 */
public class FolderResourceManager implements ResourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(FolderResourceManager.class);

    private final String root;
    private final List<Path> packs;

    /**
     * @param root "assets" for client resources, "data" for server data
     * @param packs the pack folders, bottom first; a later pack's file replaces an earlier one's
     */
    public FolderResourceManager(String root, List<Path> packs) {
        this.root = root;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(root).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(name(packs.get(i)), file));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            Path top = pack.resolve(root);
            if (!Files.isDirectory(top)) continue;
            for (Path namespace : children(top)) {
                Path folder = namespace.resolve(path);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    files.filter(Files::isRegularFile).sorted().forEach(file -> {
                        String relative = namespace.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                        Identifier id;
                        try {
                            id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""), relative);
                        } catch (IllegalArgumentException e) {
                            LOGGER.warn("Ignoring the file {}, its name isn't a valid id: {}", file, e.getMessage());
                            return;
                        }
                        if (filter.test(id)) found.put(id, new Resource(name(pack), file));
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return found;
    }

    /** A pack's name: its folder's, or its archive's. */
    private static String name(Path pack) {
        return pack.getFileName() != null ? pack.getFileName().toString() : pack.getFileSystem().toString();
    }

    private static List<Path> children(Path folder) {
        try (Stream<Path> entries = Files.list(folder)) {
            return new ArrayList<>(entries.filter(Files::isDirectory).sorted().toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
