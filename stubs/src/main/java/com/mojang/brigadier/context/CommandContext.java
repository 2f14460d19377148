// Stand-in for Brigadier's CommandContext: the source and parsed arguments of one command run.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a command or suggestion provider sees: who ran it, the input, and the arguments parsed so far. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public S getSource() {
        return this.source;
    }

    /** The whole command line as typed. */
    public String getInput() {
        return this.input;
    }

    /**
     * The value parsed for the named argument.
     *
     * @throws IllegalArgumentException if there is no such argument or it isn't of the given class
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = this.arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        @SuppressWarnings("unchecked")
        Class<V> boxed = (Class<V>) MethodType.methodType(type).wrap().returnType();
        // The message differs from Brigadier's, which says the argument is defined as its simple
        // class name.
        if (!boxed.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getName()
                    + ", not a " + type.getName());
        return boxed.cast(value);
    }
}
