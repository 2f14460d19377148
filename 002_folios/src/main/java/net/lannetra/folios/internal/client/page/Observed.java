/*
 * Builds page text from the rows of a data source. `read` parses an `"observe"` JSON block into an
 * `Observed`. `text()` then takes the rows from `FoliosSources`, drops those `keeps` rejects,
 * orders them, trims them to `limit` and joins each row as filled by `fill`. `compare` serves both
 * sorting and the `above`/`below` filters, so both treat numeric strings as numbers and other
 * strings case-insensitively. `MISSING` is static and shared by every instance, so an absent
 * source is warned about only the first time any instance renders it.
 */
package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannetra.folios.api.FoliosSources;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * {@code "observe"} renders a source into the prose: fields via
 * {@code {$field}}, filtered ({@code "where"}: {@code is}/{@code not}/
 * {@code above}/{@code below}), {@code sort} (a {@code -} prefix descends),
 * capped by {@code limit}, with no rows falling back to the {@code empty}
 * text. Sources nothing has given warn once.
 */
public record Observed(Identifier source, @Nullable String of, String row, String header,
                       String footer, String separator, @Nullable String sort,
                       @Nullable JsonObject where, int limit, String empty) {

    /**
     * Matches `{$name}` where the name is letters, digits or underscores; group 1 is the bare name
     * handed to `Row.field`.
     */
    private static final Pattern FIELD = Pattern.compile("\\{\\$([a-zA-Z0-9_]+)}");
    /**
     * `add` returns true only on the first insertion of a source, which is what limits the warning
     * in `text()` to once per source.
     */
    private static final Set<Identifier> MISSING = ConcurrentHashMap.newKeySet();

    /**
     * Returns null when there is no `"observe"` key. The defaults are row `"- {$id}"`, a newline
     * separator, no sort, no filter and an unbounded limit. A limit below 1 is raised to 1, so
     * `-5` or `0` shows a single row.
     */
    public static @Nullable Observed read(JsonObject json) {
        if (!json.has("observe")) return null;
        JsonObject observe = json.getAsJsonObject("observe");
        return new Observed(
                Identifier.parse(observe.get("source").getAsString()),
                observe.has("of") ? observe.get("of").getAsString() : null,
                text(observe, "row", "- {$id}"),
                text(observe, "header", ""),
                text(observe, "footer", ""),
                observe.has("separator") ? observe.get("separator").getAsString() : "\n",
                observe.has("sort") ? observe.get("sort").getAsString() : null,
                observe.has("where") ? observe.getAsJsonObject("where") : null,
                observe.has("limit") ? Math.max(1, observe.get("limit").getAsInt()) : Integer.MAX_VALUE,
                text(observe, "empty", ""));
    }

    /**
     * Only `row`, `header`, `footer` and `empty` go through `FoliosText.read`; `separator`, `sort`
     * and `of` are taken as raw strings.
     */
    private static String text(JsonObject json, String key, String otherwise) {
        return json.has(key) ? FoliosText.read(json.get(key)) : otherwise;
    }

    /** Renders the source into page text. */
    public String text() {
        // The `&&` order means `MISSING` only records sources that are actually absent. Rendering
        // still goes on, and usually yields the `empty` text.
        if (!FoliosSources.exists(this.source) && MISSING.add(this.source)) {
            Folios.LOGGER.warn("A book observes the source {}, which nothing has given (yet)", this.source);
        }

        List<FoliosSources.Row> rows = new ArrayList<>();
        for (FoliosSources.Row candidate : FoliosSources.rows(this.source, this.of)) {
            if (keeps(candidate)) rows.add(candidate);
        }

        // A sort of `"-level"` orders by the `level` field descending. Numeric values compare as
        // numbers, so ascending puts `"9"` before `"10"`.
        if (this.sort != null) {
            boolean descending = this.sort.startsWith("-");
            String field = descending ? this.sort.substring(1) : this.sort;
            Comparator<FoliosSources.Row> order = (a, b) -> compare(a.field(field), b.field(field));
            rows.sort(descending ? order.reversed() : order);
        }
        // The cut comes after sorting, so the limit keeps the first rows of the chosen order.
        if (rows.size() > this.limit) rows = rows.subList(0, this.limit);

        // With no rows, the `empty` text is returned alone, without header or footer.
        if (rows.isEmpty()) return this.empty;

        StringBuilder out = new StringBuilder();
        // The header and footer are each joined by a newline only when non-empty; the separator
        // goes between rows, never after the last.
        if (!this.header.isEmpty()) out.append(this.header).append('\n');
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) out.append(this.separator);
            out.append(fill(rows.get(i)));
        }
        if (!this.footer.isEmpty()) out.append('\n').append(this.footer);
        return out.toString();
    }

    /** One row, the {@code {$field}}s filled - wrapped in {@code {lang:…}} where they name a translation key. */
    private String fill(FoliosSources.Row row) {
        Matcher matcher = FIELD.matcher(this.row);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = row.field(matcher.group(1));
            // A value that is a translation key is wrapped as `{lang:key}` so that later text
            // handling can translate it.
            if (FoliosText.hasTranslation(value)) value = "{lang:" + value + "}";
            // `quoteReplacement` keeps a `$` or `\` inside a field value from being read as a
            // group reference by `appendReplacement`.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Only the first operator present, checked in the order `is`, `not`, `above`, `below`,
     * applies. A `where` without `field`, or with no known operator, keeps every row. For example,
     * `{"field":"level","above":"5"}` keeps `"7"` but drops `"5"`.
     */
    private boolean keeps(FoliosSources.Row row) {
        if (this.where == null || !this.where.has("field")) return true;
        String value = row.field(this.where.get("field").getAsString());
        if (this.where.has("is")) return value.equals(this.where.get("is").getAsString());
        if (this.where.has("not")) return !value.equals(this.where.get("not").getAsString());
        if (this.where.has("above")) return compare(value, this.where.get("above").getAsString()) > 0;
        if (this.where.has("below")) return compare(value, this.where.get("below").getAsString()) < 0;
        return true;
    }

    /**
     * `"10"` against `"9"` gives a positive result because both parse as numbers. If either side
     * fails to parse, as with `"10"` against `"abc"`, the strings are compared case-insensitively
     * instead.
     */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException notNumeric) {
            return a.compareToIgnoreCase(b);
        }
    }
}
