// Stand-in for Minecraft's Resource: one file in a pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final String sourcePackId;
    private final Path file;

    public Resource(String sourcePackId, Path file) {
        this.sourcePackId = sourcePackId;
        this.file = file;
    }

    /** The pack the file comes from. */
    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    /** The file as UTF-8 text. */
    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(file, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "Resource[" + sourcePackId + ": " + file + "]";
    }
}
