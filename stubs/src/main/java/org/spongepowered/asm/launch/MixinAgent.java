// Stand-in for SpongePowered Mixin: a Java agent that applies the mod's mixins to classes as they load, with ASM.
package org.spongepowered.asm.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The agent's entry point: {@code java -javaagent:stubs.jar=folios.mixins.json -cp ... Main}.
 * <p>
 * The argument names mixin config resources on the class path (several may be separated by commas), shaped like
 * Mixin's own: {@code {"package": "a.b.mixin", "mixins": ["XMixin"], "client": ["client.YMixin"]}}. The mixins of
 * the {@code mixins}, {@code client} and {@code server} lists are all applied, by a {@link MixinTransformer}.
 */
public final class MixinAgent {

    private MixinAgent() {}

    public static void premain(String arg, Instrumentation inst) {
        if (arg == null || arg.isBlank()) {
            System.err.println("[Mixin] No mixin config given: use -javaagent:<jar>=<config>.mixins.json");
            return;
        }
        MixinTransformer transformer = new MixinTransformer();
        for (String config : arg.split(","))
            readConfig(config.strip(), transformer);
        inst.addTransformer(transformer);
    }

    /** Reads one config and hands each mixin's class bytes to the transformer. */
    private static void readConfig(String config, MixinTransformer transformer) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) {
                System.err.println("[Mixin] Mixin config " + config + " is not on the class path");
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Mixin] Could not read mixin config " + config + ": " + e);
            return;
        }
        String pkg = json.has("package") ? json.get("package").getAsString() + "." : "";
        for (String list : new String[] {"mixins", "client", "server"}) {
            if (!(json.get(list) instanceof JsonArray names)) continue;
            for (JsonElement name : names) {
                String resource = (pkg + name.getAsString()).replace('.', '/') + ".class";
                try (InputStream in = loader.getResourceAsStream(resource)) {
                    if (in == null) System.err.println("[Mixin] Mixin " + resource + " of " + config + " not found");
                    else transformer.addMixin(in.readAllBytes());
                } catch (IOException | RuntimeException e) {
                    System.err.println("[Mixin] Could not read mixin " + resource + ": " + e);
                }
            }
        }
    }
}
