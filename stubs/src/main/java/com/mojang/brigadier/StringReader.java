// Stand-in for Brigadier's StringReader: a cursor over command text for argument parsers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a command string piece by piece; parse errors carry the input and cursor. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    /** Copies another reader, cursor included. */
    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The text already read. */
    public String getRead() {
        return this.string.substring(0, this.cursor);
    }

    /** The text not yet read. */
    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    public int getRemainingLength() {
        return this.string.length() - this.cursor;
    }

    public boolean canRead(int length) {
        return this.cursor + length <= this.string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    /** The character {@code offset} places after the cursor. */
    public char peek(int offset) {
        return this.string.charAt(this.cursor + offset);
    }

    public char read() {
        return this.string.charAt(this.cursor++);
    }

    public void skip() {
        this.cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    /** Consumes the given character, or fails without moving. */
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }

    /** Letters, digits and {@code _ - . +} may appear in an unquoted string. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    /** Reads the characters allowed in an unquoted string; may be empty. */
    public String readUnquotedString() {
        int start = this.cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return this.string.substring(start, this.cursor);
    }

    /** Reads everything up to the next space or the end; may be empty. */
    public String readUntilSpace() {
        int start = this.cursor;
        while (canRead() && peek() != ' ') skip();
        return this.string.substring(start, this.cursor);
    }

    /** Reads a string in double or single quotes, with backslash escapes; empty at the end of input. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Expected quote to start a string");
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    setCursor(this.cursor - 1);
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    /** Reads a quoted string if one starts here, otherwise an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && isQuotedStringStart(peek())) return readQuotedString();
        return readUnquotedString();
    }

    /** Reads {@code true} or {@code false}; on anything else the cursor is left where it was. */
    public boolean readBoolean() throws CommandSyntaxException {
        int start = this.cursor;
        String value = readString();
        if (value.isEmpty()) throw error("Expected bool");
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        this.cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }

    /** Reads a whole number; on a bad number the cursor is left where it was. */
    public int readInt() throws CommandSyntaxException {
        int start = this.cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '+')) skip();
        String number = this.string.substring(start, this.cursor);
        if (number.isEmpty()) throw error("Expected integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            this.cursor = start;
            throw error("Invalid integer '" + number + "'");
        }
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, this.string, this.cursor);
    }
}
