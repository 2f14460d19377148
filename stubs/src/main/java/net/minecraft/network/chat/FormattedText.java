// Stand-in for Minecraft's FormattedText: styled text that can be visited piece by piece.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/**
 * Styled text visited piece by piece, stopping at the first present answer; unlike Minecraft's
 * interface, this stub has no STOP_ITERATION constant, so a consumer stops a visit by returning
 * any present Optional of its own.
 */
public interface FormattedText {
    /** Nothing. */
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Visits each piece of text; stops at the first piece the consumer answers. */
    <T> Optional<T> visit(ContentConsumer<T> consumer);

    /** Visits each piece with its style applied over {@code style}; stops at the first answer. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** All the pieces, joined. */
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit(piece -> {
            text.append(piece);
            return Optional.empty();
        });
        return text.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        List<FormattedText> kept = List.copyOf(parts);
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText part : kept) {
                    Optional<T> answer = part.visit(consumer);
                    if (answer.isPresent()) return answer;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : kept) {
                    Optional<T> answer = part.visit(consumer, style);
                    if (answer.isPresent()) return answer;
                }
                return Optional.empty();
            }

            @Override
            public String toString() {
                return getString();
            }
        };
    }

    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
