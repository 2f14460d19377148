// Stand-in for Minecraft's Component: chat text (literal, translated or a key name) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The text as shown, translated, with its siblings. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** A new mutable component with the same contents, style and siblings. */
    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    /** The characters of the text with their styles, in display order. */
    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> answer = getContents().visit(consumer);
        if (answer.isPresent()) return answer;
        for (Component sibling : getSiblings()) {
            answer = sibling.visit(consumer);
            if (answer.isPresent()) return answer;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> answer = getContents().visit(consumer, style);
        if (answer.isPresent()) return answer;
        for (Component sibling : getSiblings()) {
            answer = sibling.visit(consumer, style);
            if (answer.isPresent()) return answer;
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** The name of the key bound to the named key mapping. */
    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }
}
