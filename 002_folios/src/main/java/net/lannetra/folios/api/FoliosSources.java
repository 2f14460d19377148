package net.lannetra.folios.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lannetra.folios.internal.FoliosSourceData;
import net.lannetra.folios.internal.client.FoliosProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Named row sources.
 *
 * <p>Client rows merge built-in sources, rows received from the server and client suppliers;
 * server rows merge registered functions with rows from packs. Rows are matched by id.</p>
 */
public final class FoliosSources {
    /* Client-side suppliers; server-side functions live in SERVER. */
    private static final Map<Identifier, Supplier<List<Row>>> CLIENT = new ConcurrentHashMap<>();
    private static final Map<Identifier, Function<MinecraftServer, List<Row>>> SERVER = new ConcurrentHashMap<>();

    private FoliosSources() {}

    /**
     * A row: {@link #id}, plus whatever string fields a source brings along.
     */
    public record Row(String id, Map<String, String> fields) {
        public Row { fields = Map.copyOf(fields); }

        /**
         * A field's value; {@code "id"} falls back to the row id, any other missing field to {@code ""}.
         */
        public String field(String name) {
            String value = fields.get(name);
            return value != null ? value : (name.equals("id") ? id : "");
        }

        /**
         * This row with the other's fields laid over its own.
         */
        public Row with(Row other) {
            Map<String, String> merged = new LinkedHashMap<>(fields);
            merged.putAll(other.fields);
            return new Row(id, merged);
        }
    }

    /** Starts building a row with the given id. */
    public static Builder row(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private final Map<String, String> fields = new LinkedHashMap<>();

        private Builder(String id) { this.id = id; }

        public Builder field(String field, Object value) { fields.put(field, String.valueOf(value)); return this; }

        public Row build() { return new Row(id, fields); }
    }

    /**
     * Registers a client-side row source.
     */
    public static void register(Identifier source, Supplier<List<Row>> rows) {
        CLIENT.put(source, rows);
    }

    /**
     * Tells the client that a source's rows changed.
     */
    public static void changed(Identifier source) {
        FoliosProgress.changed();
    }

    /**
     * The source's rows; see {@link #rows(Identifier, String)}.
     */
    public static List<Row> rows(Identifier source) { return rows(source, null); }

    /**
     * The source's rows: built-in rows first, then rows received from the server and rows of the
     * registered supplier laid over them by id; ids the server removed are dropped.
     */
    public static List<Row> rows(Identifier source, @Nullable String of) {
        Map<String, Row> rows = new LinkedHashMap<>();
        List<Row> builtin = net.lannetra.folios.internal.client.FoliosBuiltinSources.rows(source, of);
        if (builtin != null) for (Row row : builtin) rows.put(row.id(), row);
        for (Row row : FoliosSourceData.received(source)) rows.merge(row.id(), row, Row::with);
        Supplier<List<Row>> supplier = CLIENT.get(source);
        if (supplier != null) for (Row row : supplier.get()) rows.merge(row.id(), row, Row::with);
        for (String id : FoliosSourceData.removed(source)) rows.remove(id);
        return List.copyOf(rows.values());
    }

    /** Whether a built-in, registered or received source exists under the id. */
    public static boolean exists(Identifier source) {
        return net.lannetra.folios.internal.client.FoliosBuiltinSources.has(source)
                || CLIENT.containsKey(source) || FoliosSourceData.hasReceived(source);
    }

    /**
     * Registers a server-side row source.
     */
    public static void registerServer(Identifier source, java.util.function.Function<MinecraftServer, List<Row>> rows) {
        SERVER.put(source, rows);
    }

    /**
     * Sends the source's rows from the server after they changed.
     */
    public static void changedServer(MinecraftServer server, Identifier source) {
        FoliosSourceData.send(server, source);
    }

    /** The source's server rows: the registered function's rows, without pack removals, with pack rows laid over. */
    public static List<Row> serverRows(MinecraftServer server, Identifier source) {
        Map<String, Row> rows = new LinkedHashMap<>();
        Function<MinecraftServer, List<Row>> supplier = SERVER.get(source);
        if (supplier != null) {
            for (Row row : supplier.apply(server)) rows.merge(row.id(), row, Row::with);
        }
        for (String id : FoliosSourceData.packRemoved(source)) rows.remove(id);
        for (Row row : FoliosSourceData.packRows(source)) rows.merge(row.id(), row, Row::with);
        return List.copyOf(rows.values());
    }

    /** Every server source, registered or from packs. */
    public static List<Identifier> serverSources() {
        List<Identifier> all = new java.util.ArrayList<>(SERVER.keySet());
        for (Identifier id : FoliosSourceData.packSources()) if (!all.contains(id)) all.add(id);
        return all;
    }

}
