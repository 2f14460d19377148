/*
 * Tests BookUpgrader's command line. Given an input and an output root it rewrites 2.x book trees
 * into the 3.0 shape; given --check and a root it prints, per book, what a 3.0 book still has of
 * the old shape, or "clean". Books are written as JSON files under
 * assets/<namespace>/folios/<book> in a temp folder, and printed() captures what main writes to
 * System.out.
 */
package net.lannetra.folios.internal.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookUpgraderTest {

    @Test
    void upgradesA2xTreeAndTheResultChecksClean(@TempDir Path dir) throws IOException {
        Path book = dir.resolve("in/assets/demo/folios/guide");
        // progress "book" is expected to become progress_scope "copy".
        write(book.resolve("book.json"), "{\"name\": \"Guide\", \"progress\": \"book\"}");
        // The integer colour 16711680 is 0xFF0000, written out as "#FF0000".
        write(book.resolve("categories/basics.json"), "{\"name\": \"Basics\", \"color\": 16711680}");
        write(book.resolve("entries/start.json"), "{\"name\": \"Start\", \"category\": \"basics\", \"text\": \"Hello\"}");

        BookUpgrader.main(new String[]{dir.resolve("in").toString(), dir.resolve("out").toString()});

        Path out = dir.resolve("out/assets/demo/folios/guide");
        JsonObject bookJson = read(out.resolve("book.json"));
        assertEquals("3.0", bookJson.get("format_version").getAsString());
        assertEquals("copy", bookJson.get("progress_scope").getAsString());
        assertEquals("#FF0000", read(out.resolve("categories/basics.json")).get("color").getAsString());
        // The entry moves under its category's folder, drops the category field, and its text
        // becomes the first page.
        assertFalse(Files.exists(out.resolve("entries/start.json")));
        JsonObject entry = read(out.resolve("entries/basics/start.json"));
        assertFalse(entry.has("category"));
        assertEquals("Hello", entry.getAsJsonArray("pages").get(0).getAsString());

        // The upgraded tree passes the check.
        assertEquals("guide: clean", check(dir.resolve("out")).strip());
        // the 2.x book itself is left alone by the check: it has no format_version
        assertEquals("", check(dir.resolve("in")).strip());
    }

    @Test
    void checkListsWhatA30BookStillHasOfTheOldShape(@TempDir Path dir) throws IOException {
        Path book = dir.resolve("assets/demo/folios/guide");
        // Check reports the hex accent without a leading # and in lower case, and an entry still
        // using advancement in place of a requires condition.
        write(book.resolve("book.json"), "{\"format_version\": \"3.0\", \"accent\": \"12ab34\"}");
        write(book.resolve("entries/basics/start.json"), "{\"advancement\": \"minecraft:story/root\", \"pages\": []}");

        String printed = check(dir);

        assertEquals("""
                guide:
                  book.json: accent written as "#12AB34"
                  entries/basics/start.json: advancement made a condition of requires""", printed.strip());
    }

    @Test
    void anEntryWhoseCategoryIsNoPlainIdStaysWhereItIsAndIsTold(@TempDir Path dir) throws IOException {
        Path book = dir.resolve("in/assets/demo/folios/guide");
        write(book.resolve("book.json"), "{\"name\": \"Guide\"}");
        // "demo:basics" has a namespace, so it is not a plain category id and the entry can't be
        // moved under a category folder.
        write(book.resolve("entries/start.json"), "{\"name\": \"Start\", \"category\": \"demo:basics\", \"text\": \"Hello\"}");

        String printed = printed(dir.resolve("in").toString(), dir.resolve("out").toString());

        JsonObject entry = read(dir.resolve("out/assets/demo/folios/guide/entries/start.json"));
        assertEquals("demo:basics", entry.get("category").getAsString());
        // printed is passed as the failure message so a mismatch shows the whole output.
        assertTrue(printed.contains("entries/start.json: category is \"demo:basics\", which isn't a category's id: left for you to fix"), printed);
    }

    private static String check(Path tree) throws IOException {
        return printed("--check", tree.toString());
    }

    private static String printed(String... args) throws IOException {
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every line is in the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            BookUpgrader.main(args);
        } finally {
            // Restored in finally so a throw from main doesn't leave System.out redirected.
            System.setOut(was);
        }
        // Line separators become \n so the text-block expectations compare alike on any platform.
        return printed.toString().replace(System.lineSeparator(), "\n");
    }

    private static void write(Path file, String json) throws IOException {
        // Parent folders are created first, since the paths are nested several levels deep.
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
