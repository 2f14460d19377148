package net.lannetra.folios.internal.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.lannetra.folios.api.FoliosFormat;

/**
 * Rewrites a book from one Folios format to a later one, by applying the changes
 * each format's upgrade lists.
 * <p>
 * It works on the book as a tree of parsed JSON.
 * <p>
 * A change is applied to every element its {@code where} matches, in whichever file.
 * Anything it cannot do on its own (a colour in a shape it does not recognise, an
 * entry that cannot be moved) becomes a note for the author.
 */
public final class BookUpgrader {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private BookUpgrader() {}

	/** The upgraded book: every file, the translation strings the upgrade adds, and what was done and what was left.
	 * @param files every file of the book, by path
	 * @param lang translation keys the upgrade adds, and their English (US) text
	 * @param changes every file an upgrade touched, with what was done and what was left */
	public record Result(Map<String, JsonObject> files, Map<String, String> lang, Map<String, List<String>> changes) {}

	/** Upgrades a book's files, given by path and parsed JSON.
	 * @param book the book's id (namespace:folder)
	 * @param files every file of the book, by path
	 * @param from the version it is in
	 * @param to the version to bring it to
	 * @return the upgraded files, and the notes for the author */
	public static Result upgrade(String book, Map<String, JsonObject> files, String from, String to) {
		Map<String, JsonObject> out = new LinkedHashMap<>();
		// The work is done on deep copies, so the caller's trees are never changed.
		files.forEach((path, json) -> out.put(path, json.deepCopy()));
		Map<String, String> lang = new LinkedHashMap<>();
		Map<String, List<String>> changes = new TreeMap<>();
		for (String format : FoliosFormat.KNOWN) {
			// Applies every format after from, up to and including to. From "2.0" to "3.0", "2.0"
			// itself is skipped and "3.0" is applied.
			if (FoliosFormat.compare(format, from) > 0 && FoliosFormat.compare(format, to) <= 0) {
				for (JsonElement change : step(format).getAsJsonArray("changes")) {
					apply(book, change.getAsJsonObject(), out, lang, changes, false);
				}
				JsonObject bookJson = out.get("book.json");
				// format_version is set after each format's changes, so the next format's "where"
				// sees the version just reached.
				if (bookJson != null) bookJson.addProperty("format_version", format);
			}
		}
		// A single note with the final version, even when no format lay between from and to.
		if (out.containsKey("book.json")) note(changes, "book.json", "format_version set to \"" + to + "\"");
		return new Result(out, lang, changes);
	}

	/** What the upgrade to {@code format} would do to this book, without changing it.
	 * @param book the book's id
	 * @param files every file of the book, by path
	 * @param format the version whose upgrade is checked
	 * @return the files, with what would be done and what would be left, for the author */
	public static Map<String, List<String>> check(String book, Map<String, JsonObject> files, String format) {
		Map<String, JsonObject> copy = new LinkedHashMap<>();
		files.forEach((path, json) -> copy.put(path, json.deepCopy()));
		Map<String, List<String>> changes = new TreeMap<>();
		Map<String, String> lang = new LinkedHashMap<>();
		for (JsonElement change : step(format).getAsJsonArray("changes")) {
			// apply still changes the copy, so a later change sees what the earlier ones did, as
			// it would in a real upgrade.
			apply(book, change.getAsJsonObject(), copy, lang, changes, true);
		}
		return changes;
	}

	/** One format's upgrade, read from {@code /folios/upgrades/<format>.json}.
	 * @param format the version the upgrade brings the book to
	 * @return {@code {"changes": [...]}} */
	public static JsonObject step(String format) {
		try (InputStream stream = BookUpgrader.class.getResourceAsStream("/folios/upgrades/" + format + ".json")) {
			if (stream == null) throw new IllegalStateException("Folios has no upgrade to format " + format);
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void apply(
			String book, JsonObject change, Map<String, JsonObject> files,
			Map<String, String> lang, Map<String, List<String>> changes, boolean checking) {
		// When checking, a change whose "check" is false is skipped.
		if (checking && change.has("check") && !change.get("check").getAsBoolean()) return;
		// when only checking, a run step is skipped unless its "check" is set
		if (checking && change.has("run") && (!change.has("check") || !change.get("check").getAsBoolean())) return;
		String in = change.get("in").getAsString();
		JsonObject where = change.has("where") ? change.getAsJsonObject("where") : null;
		// entry_folder adds and removes paths in the files map, so it runs once over the whole map
		// and returns before the per-file forEach below, which must not see the map change under
		// it. It ignores "where", but "in" is still read first, so every change needs an "in".
		if (change.has("run") && change.get("run").getAsString().equals("entry_folder")) {
			entryFolders(files, changes);
			return;
		}
		files.forEach((path, json) -> {
			for (Target target : targets(in, path, json)) {
				if (where != null && !matches(target.json, where)) continue;
				List<String> done = new ArrayList<>();
				// the plain steps first
				if (change.has("rename")) {
					for (Map.Entry<String, JsonElement> rename : change.getAsJsonObject("rename").entrySet()) {
						String to = rename.getValue().getAsString();
						if (!target.json.has(rename.getKey())) continue;
						if (present(target.json.get(to))) {
							done.add(kept(rename.getKey(), to));
						} else {
							target.json.add(to, target.json.remove(rename.getKey()));
							done.add(rename.getKey() + " renamed to " + to);
						}
					}
				}
				if (change.has("remove")) {
					for (JsonElement key : change.getAsJsonArray("remove")) {
						if (target.json.remove(key.getAsString()) != null) done.add(key.getAsString() + " removed");
					}
				}
				if (change.has("move")) {
					JsonObject move = change.getAsJsonObject("move");
					move(target.json, move.get("from").getAsString(), move.get("to").getAsString(), done);
				}
				// and a step a plain change cannot do
				if (change.has("run")) {
					done.addAll(run(change.get("run").getAsString(), book, change, target.json, lang));
				}
				for (String line : done) {
					note(changes, path, target.where.isEmpty() ? line : target.where + ": " + line);
				}
			}
		});
	}

	private static List<String> run(
			String name, String book, JsonObject change, JsonObject json, Map<String, String> lang) {
		List<String> done = new ArrayList<>();
		switch (name) {
			case "legacy_name" -> {
				if (!json.has("name")) {
					// the translation key 2.x used for the book's name
					String key = "guide." + book.replace(':', '.').replace('/', '.') + ".name";
					json.addProperty("name", key);
					done.add("name set to the translation 2.x used, " + key);
				}
			}
			case "cover_group" -> {
				if (json.has("cover") && json.get("cover").isJsonPrimitive()) {
					// A plain cover is moved into cover.color before the other moves, so that
					// cover is already an object when cover.texture and the rest are put under it.
					// The other way round, put would replace the plain value with an object and
					// lose it.
					put(json, "cover.color", json.remove("cover"));
					done.add("cover moved to cover.color");
				}
				for (String[] move : new String[][]{
						{"cover_texture", "cover.texture"}, {"cover_text", "cover.text"},
						{"models.cover", "cover.model"}, {"textures.cover", "textures.boards"}}) {
					move(json, move[0], move[1], done);
				}
			}
			case "progress_scope" -> {
				if (json.has("progress") && present(json.get("progress_scope"))) {
					done.add(kept("progress", "progress_scope"));
				} else if (json.has("progress")) {
					// Only "book" maps to "copy"; any other string maps to "player".
					boolean copy = json.remove("progress").getAsString().equals("book");
					json.addProperty("progress_scope", copy ? "copy" : "player");
					done.add("progress is progress_scope: \"" + (copy ? "copy" : "player") + "\"");
				}
			}
			case "color_strings" -> {
				for (String key : new String[]{"accent", "color", "cover.color"}) {
					colorString(json, key, done);
				}
				for (String group : new String[]{"colors", "colors.dark", "panel"}) {
					JsonElement at = get(json, group);
					if (at != null && at.isJsonObject()) {
						// The keys are copied because colorString takes and puts keys in the very
						// object being walked.
						for (String key : List.copyOf(at.getAsJsonObject().keySet())) {
							colorString(json, group + "." + key, done);
						}
					}
				}
			}
			case "entry_text" -> {
				if (json.has("text")) {
					JsonElement text = json.remove("text");
					JsonArray pages = new JsonArray();
					pages.add(text);
					JsonElement had = json.get("pages");
					if (had != null && had.isJsonArray()) pages.addAll(had.getAsJsonArray());
					else if (present(had)) pages.add(had);
					json.add("pages", pages);
					done.add("text made the first of pages");
				}
			}
			case "plural_lists" -> {
				for (String[] keys : new String[][]{{"structures", "structure"}, {"builds", "build"}}) {
					if (json.has(keys[0])) {
						JsonArray all = new JsonArray();
						// The singular goes first. "structure": "a" with "structures": ["b","c"]
						// gives "structure": ["a","b","c"], and a single element is left
						// unwrapped.
						for (JsonElement part : new JsonElement[]{json.remove(keys[1]), json.remove(keys[0])}) {
							if (part == null) continue;
							if (part.isJsonArray()) all.addAll(part.getAsJsonArray());
							else all.add(part);
						}
						json.add(keys[1], all.size() == 1 ? all.get(0) : all);
						done.add(keys[0] + " joined into " + keys[1]);
					}
				}
			}
			case "shown_labels" -> {
				for (String key : new String[]{"structure", "build"}) {
					JsonElement value = json.get(key);
					if (value == null) continue;
					List<JsonElement> shown = new ArrayList<>();
					if (value.isJsonArray()) value.getAsJsonArray().forEach(shown::add);
					else shown.add(value);
					for (JsonElement one : shown) {
						if (one.isJsonObject() && one.getAsJsonObject().has("name")) {
							if (present(one.getAsJsonObject().get("label"))) {
								done.add(key + ": " + kept("name", "label"));
							} else {
								one.getAsJsonObject().add("label", one.getAsJsonObject().remove("name"));
								done.add(key + ": name renamed to label");
							}
						}
					}
				}
			}
			case "spread_multiblock" -> {
				// a build written as an object (blocks in place) becomes the multiblock
				if (json.has("build") && json.get("build").isJsonObject() && present(json.get("multiblock"))) {
					done.add(kept("build", "multiblock"));
				} else if (json.has("build") && json.get("build").isJsonObject()) {
					json.add("multiblock", json.remove("build"));
					done.add("build (blocks written in place) renamed to multiblock");
				}
				// a map place's name becomes its label
				JsonElement nodes = get(json, "map.nodes");
				if (nodes != null && nodes.isJsonArray()) {
					for (JsonElement node : nodes.getAsJsonArray()) {
						if (node.isJsonObject() && node.getAsJsonObject().has("name")) {
							if (present(node.getAsJsonObject().get("label"))) {
								done.add("map: a place's " + kept("name", "label"));
							} else {
								node.getAsJsonObject().add("label", node.getAsJsonObject().remove("name"));
								done.add("map: a place's name renamed to label");
							}
						}
					}
				}
			}
			case "requires" -> {
				// the separate conditions are gathered into requires, with any it already had
				JsonArray conditions = new JsonArray();
				for (String key : new String[]{"advancement", "flag", "obtained"}) {
					if (json.has(key)) {
						JsonObject condition = new JsonObject();
						condition.add(key, json.remove(key));
						conditions.add(condition);
						done.add(key + " made a condition of requires");
					}
				}
				// With no separate conditions, an existing requires is left exactly as it was.
				if (conditions.isEmpty()) break;
				JsonElement had = json.remove("requires");
				if (present(had)) {
					if (had.isJsonArray()) conditions.addAll(had.getAsJsonArray());
					else conditions.add(had);
				}
				// New conditions go first, in the order advancement, flag, obtained, then any old
				// ones. A single condition is written bare, for example {"advancement": "x"}.
				json.add("requires", conditions.size() == 1 ? conditions.get(0) : conditions);
			}
			// An unknown step name stops the whole upgrade instead of being skipped.
			default -> throw new IllegalArgumentException("No upgrade step " + name);
		}
		return done;
	}

	/** Writes a colour as a {@code "#RRGGBB"} or {@code "#AARRGGBB"} string.
	 * A number is taken when it fits a signed or unsigned int; a string when it is six or
	 * eight hex digits, with or without a leading '#'. Anything else is left alone and noted. */
	private static void colorString(JsonObject json, String path, List<String> done) {
		JsonElement value = get(json, path);
		if (value == null || !value.isJsonPrimitive()) return;
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		String written = null;
		if (primitive.isNumber()) {
			try {
				// A fraction fails longValueExact and falls through to the note. Negative ints are
				// read as their unsigned bits: -1 gives "#FFFFFFFF", 16711680 gives "#FF0000", and
				// -16777216 gives "#FF000000".
				long whole = primitive.getAsBigDecimal().longValueExact();
				if (whole >= Integer.MIN_VALUE && whole <= 0xFFFFFFFFL) {
					long argb = whole & 0xFFFFFFFFL;
					// six digits when there is no alpha byte
					written = argb <= 0xFFFFFF
						? String.format("#%06X", argb)
						: String.format("#%08X", argb);
				}
			} catch (ArithmeticException ignored) {}
		} else if (primitive.isString()) {
			String text = primitive.getAsString().strip();
			boolean marked = text.startsWith("#");
			String hex = marked ? text.substring(1) : text;
			if (hex.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
				// Digits after a '#' keep their case; bare digits are upper-cased, so "ff8800"
				// becomes "#FF8800". A value with spaces around it is rewritten even when its
				// digits were already right.
				written = "#" + (marked ? hex : hex.toUpperCase(Locale.ROOT));
				// already written this way
				if (written.equals(primitive.getAsString())) return;
			}
		}
		if (written == null) {
			done.add(path + " is " + value + ", which isn't a colour: left for you to write as \"#RRGGBB\"");
			return;
		}
		take(json, path);
		put(json, path, new JsonPrimitive(written));
		done.add(path + " written as \"" + written + "\"");
	}

	/** Moves each entry that names a category into that category's folder under {@code entries/}, dropping its category.
	 * An entry whose category isn't a plain id, or whose new path is already taken, is left where it is and noted. */
	private static void entryFolders(Map<String, JsonObject> files, Map<String, List<String>> changes) {
		// The keys are copied because a moved entry is removed and re-added under its new path.
		// Entries moved here are not visited a second time.
		for (String path : List.copyOf(files.keySet())) {
			if (!path.startsWith("entries/")) continue;
			JsonObject json = files.get(path);
			if (!json.has("category")) continue;
			JsonElement named = json.get("category");
			if (!named.isJsonPrimitive()) {
				note(changes, path, "category is " + named + ", which isn't a category's id: left for you to fix");
				continue;
			}
			String category = named.getAsString();
			// Only a single plain path segment is taken, so the new path stays one folder under
			// entries/.
			if (category.contains(":") || category.contains("/") || category.contains("\\")
					|| category.equals("..") || category.equals(".")) {
				note(changes, path, "category is " + named + ", which isn't a category's id: left for you to fix");
				continue;
			}
			// Only the first folder counts. entries/a/b/c.json with category "x" moves to
			// entries/x/b/c.json, and with category "a" it only loses its category. entries/c.json
			// with category "x" moves to entries/x/c.json.
			String inside = path.substring("entries/".length());
			int slash = inside.indexOf('/');
			String folder = slash >= 0 ? inside.substring(0, slash) : "";
			if (folder.equals(category)) {
				json.remove("category");
				note(changes, path, "category removed (the folder says it)");
				continue;
			}
			String moved = "entries/" + category + "/" + (slash >= 0 ? inside.substring(slash + 1) : inside);
			if (files.containsKey(moved)) {
				note(changes, path,
					"can't move to " + moved + ", the folder of its category "
						+ category + ": another entry is there. Left where it is, with its category, for you to settle");
				continue;
			}
			json.remove("category");
			files.remove(path);
			files.put(moved, json);
			// The note stays under the old path, the one the author knows.
			note(changes, path,
					"moved to " + moved + ", the folder of its category "
					+ category + " (its id changes: update links to it by hand)");
		}
	}

	/** An element a plain change may touch, and where in its entry it stands, empty when it is the file itself. */
	private record Target(JsonObject json, String where) {}

	private static List<Target> targets(String in, String path, JsonObject json) {
		List<Target> found = new ArrayList<>();
		String kind = path.equals("book.json") ? "book"
			: path.startsWith("categories/") ? "category"
			: path.startsWith("entries/") ? "entry"
			: path.startsWith("builds/") ? "build": "";
		if (in.equals(kind)
				// lockable is both categories and entries
				|| in.equals("lockable") && (kind.equals("category") || kind.equals("entry"))) {
			found.add(new Target(json, ""));
		}
		// pages, their elements and the elements' objectives are only found in entries
		if (kind.equals("entry") && json.has("pages") && json.get("pages").isJsonArray()) {
			// A change for categories or the book never reaches the page walk.
			if (!List.of("page", "element", "objective", "lockable").contains(in)) return found;
		} else {
			return found;
		}
		JsonArray pages = json.getAsJsonArray("pages");
		for (int index = 0; index < pages.size(); index++) {
			if (!pages.get(index).isJsonObject()) continue;
			JsonObject page = pages.get(index).getAsJsonObject();
			// Page, element and objective numbers in the notes count from 1.
			String where = "page " + (index + 1);
			// "lockable" covers the category, the entry and each of its pages, but not elements.
			if (in.equals("page") || in.equals("lockable")) {
				found.add(new Target(page, where));
				continue;
			}
			// a page without an elements list is itself one element
			List<Target> elements = new ArrayList<>();
			if (!page.has("elements")) {
				elements.add(new Target(page, where));
			} else if (page.get("elements").isJsonArray()) {
				JsonArray list = page.getAsJsonArray("elements");
				for (int element = 0; element < list.size(); element++) {
					if (list.get(element).isJsonObject()) {
						elements.add(new Target(list.get(element).getAsJsonObject(),
								where + ", element " + (element + 1)));
					}
				}
			}
			if (in.equals("element")) {
				found.addAll(elements);
				continue;
			}
			for (Target element : elements) {
				if (!element.json.has("objectives") || !element.json.get("objectives").isJsonArray()) continue;
				JsonArray objectives = element.json.getAsJsonArray("objectives");
				for (int objective = 0; objective < objectives.size(); objective++) {
					if (objectives.get(objective).isJsonObject()) {
						found.add(new Target(objectives.get(objective).getAsJsonObject(),
								element.where + ", objective " + (objective + 1)));
					}
				}
			}
		}
		return found;
	}

	private static boolean matches(JsonObject json, JsonObject where) {
		for (Map.Entry<String, JsonElement> value : where.entrySet()) {
			JsonElement has = json.get(value.getKey());
			// an element without a type is text
			if (has == null && value.getKey().equals("type")) has = new JsonPrimitive("text");
			if (!value.getValue().equals(has)) return false;
		}
		return true;
	}

	private static JsonElement get(JsonObject json, String path) {
		// Dotted paths cannot reach a key that itself holds a dot.
		String[] keys = path.split("\\.");
		JsonElement at = json;
		for (String key : keys) {
			if (!at.isJsonObject() || !at.getAsJsonObject().has(key)) return null;
			at = at.getAsJsonObject().get(key);
		}
		return at;
	}

	/** Removes a dotted path, and the objects that it leaves empty.
	 * @param json the element
	 * @param path dotted
	 * @return the value, or null when there was none */
	private static JsonElement take(JsonObject json, String path) {
		String[] keys = path.split("\\.");
		// the objects that hold each part of the path, outermost first
		List<JsonObject> chain = new ArrayList<>();
		JsonObject at = json;
		for (int index = 0; index < keys.length - 1; index++) {
			// A missing or non-object holder means nothing is taken and nothing is changed.
			if (!at.has(keys[index]) || !at.get(keys[index]).isJsonObject()) return null;
			chain.add(at);
			at = at.getAsJsonObject(keys[index]);
		}
		JsonElement value = at.remove(keys[keys.length - 1]);
		if (value == null) return null;
		// drop the objects left empty, innermost first
		for (int index = chain.size() - 1; index >= 0 && at.size() == 0; index--) {
			chain.get(index).remove(keys[index]);
			at = chain.get(index);
		}
		return value;
	}

	/** Moves a dotted path, making what holds the new one, and leaves the old one be when the new one is already there.
	 *
	 * @param json the element
	 * @param from dotted path of the old name
	 * @param to dotted path of the new one
	 * @param done its lines */
	private static void move(JsonObject json, String from, String to, List<String> done) {
		if (get(json, from) == null) return;
		// When the new path is present, the old one is kept untouched and only noted.
		if (present(get(json, to))) {
			done.add(kept(from, to));
			return;
		}
		put(json, to, take(json, from));
		done.add(from + " moved to " + to);
	}

	private static boolean present(JsonElement value) {
		return value != null && !value.isJsonNull();
	}

	private static String kept(String from, String to) {
		return from + " left as it is: " + to + " is already there (merge them by hand)";
	}

	private static void put(JsonObject json, String path, JsonElement value) {
		String[] keys = path.split("\\.");
		JsonObject at = json;
		for (int index = 0; index < keys.length - 1; index++) {
			// A non-object value in the way is replaced by a new object, and its value is lost.
			if (!at.has(keys[index]) || !at.get(keys[index]).isJsonObject()) {
				at.add(keys[index], new JsonObject());
			}
			at = at.getAsJsonObject(keys[index]);
		}
		at.add(keys[keys.length - 1], value);
	}

	private static void note(Map<String, List<String>> changes, String path, String line) {
		changes.computeIfAbsent(path, file -> new ArrayList<>()).add(line);
	}

	// --- the tool: walk a tree of assets, upgrade every book in it, write the result ---

	/** The folios folder a book.json stands under, not counting the book's own folder.
	 * @param bookJson a book.json
	 * @return its folios folder, or null when there is none
	 */
	private static Path folios(Path bookJson) {
		for (Path at = bookJson.getParent(); at != null && at.getParent() != null; at = at.getParent()) {
			// The walk starts at the book's own folder, which never counts even when it is named
			// folios, and it stops before the root.
			if (at.getFileName().toString().equals("folios") && at != bookJson.getParent()) return at;
		}
		return null;
	}

	/** Prints a book's notes, each under the book's line with the file it is about. */
	private static void print(Map<String, List<String>> notes) {
		notes.forEach((path, lines) -> lines.forEach(line -> System.out.println("  " + path + ": " + line)));
	}

	/** Prints, for each book of a tree at format 3.0 or later, what the 3.0 upgrade would still change, or that it is clean.
	 * @param in the tree to check
	 * @throws IOException any reason the tree cannot be read */
	private static void check(Path in) throws IOException {
		List<Path> books;
		try (Stream<Path> walk = Files.walk(in)) {
			books = walk.filter(path -> path.getFileName().toString().equals("book.json") && folios(path) != null).toList();
		}
		for (Path bookJson : books) {
			Path folder = bookJson.getParent();
			Map<String, JsonObject> files = new LinkedHashMap<>();
			try (Stream<Path> walk = Files.walk(folder)) {
				for (Path file : walk.filter(path -> path.toString().endsWith(".json")).toList()) {
					files.put(folder.relativize(file).toString().replace('\\', '/'),
						JsonParser.parseString(Files.readString(file)).getAsJsonObject());
				}
			}
			JsonElement named = files.get("book.json").get("format_version");
			// A book with no format_version, or one below 3.0, is skipped here. The id used is
			// only the folder name.
			if (named == null || FoliosFormat.compare(FoliosFormat.of(named.getAsString()), "3.0") < 0) continue;
			Map<String, List<String>> old = check(folder.getFileName().toString(), files, "3.0");
			System.out.println(folder.getFileName() + (old.isEmpty() ? ": clean" : ":"));
			print(old);
		}
	}

	/**
	 * Upgrades a tree of books to format 3.0: <pre>
	 * BookUpgrader &lt;in&gt; &lt;out&gt;
	 * BookUpgrader --check &lt;in&gt;</pre>
	 * <p>
	 * {@code in} is a tree of assets. Each book is the folder of a {@code book.json}
	 * under a folios folder; a book.json under no folios folder is not a book.
	 * <p>
	 * {@code out} is written with the files upgraded, and the strings the upgrade adds merged
	 * into the {@code lang/en_us.json} of their namespace. {@code --check} writes nothing.
	 * @param args the tree it works on, and the tree it writes to
	 * @throws IOException any reason the tree cannot be read or the books written out
	 */
	public static void main(String[] args) throws IOException {
		if (args[0].equals("--check")) {
			check(Path.of(args[1]));
			return;
		}
		Path in = Path.of(args[0]);
		Path out = Path.of(args[1]);
		List<Path> books;
		try (Stream<Path> walk = Files.walk(in)) {
			books = walk.filter(path -> path.getFileName().toString().equals("book.json") && folios(path) != null).toList();
		}
		Map<Path, Map<String, String>> langs = new LinkedHashMap<>();
		for (Path bookJson : books) {
			Path folder = bookJson.getParent();
			Path folios = folios(bookJson);
			Path assets = folios.getParent();
			// the book's id: its namespace, and its folder under folios
			String id = assets.getFileName() + ":" + folios.relativize(folder).toString().replace(File.separatorChar, '/');
			Map<String, JsonObject> files = new LinkedHashMap<>();
			try (Stream<Path> walk = Files.walk(folder)) {
				for (Path file : walk.filter(path -> path.toString().endsWith(".json")).toList()) {
					// Paths use '/' on every platform, so keys like "book.json" and "entries/..."
					// match on Windows too.
					files.put(folder.relativize(file).toString().replace('\\', '/'),
						JsonParser.parseString(Files.readString(file)).getAsJsonObject());
				}
			}
			JsonElement named = files.get("book.json").get("format_version");
			// A book without format_version is taken to be LEGACY, so every known step is applied.
			String from = named != null ? FoliosFormat.of(named.getAsString()) : FoliosFormat.LEGACY;
			Result result = upgrade(id, files, from, "3.0");
			System.out.println(id + ":");
			print(result.changes());
			for (Map.Entry<String, JsonObject> file : result.files().entrySet()) {
				// Files keep their paths relative to the input tree, including entries moved to
				// new folders.
				Path target = out.resolve(in.relativize(folder.resolve(file.getKey())));
				Files.createDirectories(target.getParent());
				Files.writeString(target, GSON.toJson(file.getValue()) + "\n");
			}
			// Books in one namespace share one lang file. When two books add the same key, the
			// later book's text wins.
			langs.computeIfAbsent(assets.resolve("lang/en_us.json"), path -> new LinkedHashMap<>()).putAll(result.lang());
		}
		for (Map.Entry<Path, Map<String, String>> lang : langs.entrySet()) {
			if (lang.getValue().isEmpty()) continue;
			// The existing strings are read from the input tree and written with the new ones into
			// the output tree, where new keys replace old ones.
			JsonObject merged = Files.exists(lang.getKey())
				? JsonParser.parseString(Files.readString(lang.getKey())).getAsJsonObject() : new JsonObject();
			lang.getValue().forEach(merged::addProperty);
			Path target = out.resolve(in.relativize(lang.getKey()));
			Files.createDirectories(target.getParent());
			Files.writeString(target, GSON.toJson(merged) + "\n");
		}
	}
}
