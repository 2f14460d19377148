// Stand-in for Minecraft's TranslatableContents: a language key, its fallback and its arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/** The translation is a format where {@code %s} and {@code %1$s} take the arguments in turn or by number, and {@code %%} is a percent sign. */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public @Nullable String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translation cut into literal parts and arguments. */
    private List<FormattedText> parts() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher matcher = ARGUMENT.matcher(format);
        int at = 0;
        int next = 0;
        while (matcher.find()) {
            if (matcher.start() > at) parts.add(FormattedText.of(format.substring(at, matcher.start())));
            at = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%")) {
                parts.add(FormattedText.of("%"));
                continue;
            }
            // An unsupported format type is kept as literal text and the rest of the format goes
            // on being split, unlike Minecraft, which then shows the whole translation text with
            // no arguments filled in.
            if (!type.equals("s")) {
                parts.add(FormattedText.of(matcher.group()));
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                parts.add(arg instanceof FormattedText text ? text : FormattedText.of(String.valueOf(arg)));
            } else {
                // An argument number outside args is kept as its literal token, unlike Minecraft,
                // which falls back to the whole translation text with no arguments filled in.
                parts.add(FormattedText.of(matcher.group()));
            }
        }
        if (at < format.length()) parts.add(FormattedText.of(format.substring(at)));
        return parts;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : parts()) {
            Optional<T> answer = part.visit(consumer);
            if (answer.isPresent()) return answer;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : parts()) {
            Optional<T> answer = part.visit(consumer, style);
            if (answer.isPresent()) return answer;
        }
        return Optional.empty();
    }

    @Override
    public String text() {
        StringBuilder text = new StringBuilder();
        visit(piece -> {
            text.append(piece);
            return Optional.empty();
        });
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents
                && key.equals(contents.key) && Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
