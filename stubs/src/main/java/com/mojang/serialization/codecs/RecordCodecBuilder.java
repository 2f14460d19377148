// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a codec for a record from its fields, written from the mod's call sites.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record type {@code O}: a {@link MapCodec} for the field's value of type {@code F} and the getter
 * that reads it from a record. {@link #create} and {@link #mapCodec} build a record codec from fields given to
 * {@code instance.group(...)} and the record's constructor given to {@code apply(instance, ...)}.
 *
 * <p>Reading reads every field in order and fails with the first field that fails; writing writes the fields in
 * order.
 *
 * @param <O> the record type
 * @param <F> the type of the field's value
 */
public final class RecordCodecBuilder<O, F> {
    private static final Instance INSTANCE = new Instance();

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(final Function<O, F> getter, final MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** The field {@code codec} reads and writes, read from a record by {@code getter}; what {@link MapCodec#forGetter} makes. */
    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A codec for the record that {@code builder} describes, read from and written as an object. */
    public static <O> Codec<O> create(final Function<Instance, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** A map codec for the record that {@code builder} describes. */
    public static <O> MapCodec<O> mapCodec(final Function<Instance, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(INSTANCE).codec;
    }

    private <T> DataResult<F> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
        return codec.decode(ops, fields);
    }

    private <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final O record) {
        return codec.encode(ops, getter.apply(record));
    }

    /** The whole record as one builder, read by {@code constructor} from the values of {@code fields}. */
    private static <O> RecordCodecBuilder<O, O> build(final List<RecordCodecBuilder<O, ?>> fields,
                                                      final Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(final DynamicOps<T> ops, final Map<String, T> map) {
                final Object[] values = new Object[fields.size()];
                for (int index = 0; index < values.length; index++) {
                    final DataResult<?> value = fields.get(index).decode(ops, map);
                    if (value.result().isEmpty()) return value.map(failed -> null); // the error, as a result of O
                    values[index] = value.result().get();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final O record) {
                final Map<String, T> map = new LinkedHashMap<>();
                for (final RecordCodecBuilder<O, ?> field : fields) {
                    final DataResult<Map<String, T>> encoded = field.encode(ops, record);
                    if (encoded.result().isEmpty()) return encoded;
                    map.putAll(encoded.result().get());
                }
                return DataResult.success(map);
            }
        });
    }

    /** What a record codec's builder is handed: it groups the fields with {@code group(...)}. */
    public static final class Instance {
        private Instance() {}

        public <O, F1> Group1<O, F1> group(final RecordCodecBuilder<O, F1> f1) {
            return new Group1<>(List.of(f1));
        }

        public <O, F1, F2> Group2<O, F1, F2> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2) {
            return new Group2<>(List.of(f1, f2));
        }

        public <O, F1, F2, F3> Group3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3) {
            return new Group3<>(List.of(f1, f2, f3));
        }

        public <O, F1, F2, F3, F4> Group4<O, F1, F2, F3, F4> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4) {
            return new Group4<>(List.of(f1, f2, f3, f4));
        }

        public <O, F1, F2, F3, F4, F5> Group5<O, F1, F2, F3, F4, F5> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5) {
            return new Group5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <O, F1, F2, F3, F4, F5, F6> Group6<O, F1, F2, F3, F4, F5, F6> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6) {
            return new Group6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <O, F1, F2, F3, F4, F5, F6, F7> Group7<O, F1, F2, F3, F4, F5, F6, F7> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7) {
            return new Group7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <O, F1, F2, F3, F4, F5, F6, F7, F8> Group8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8) {
            return new Group8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <O, F1, F2, F3, F4, F5, F6, F7, F8, F9> Group9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9) {
            return new Group9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
        }

        public <O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> Group10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10) {
            return new Group10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }
    }

    /** 1 field of a record, waiting for the constructor. */
    public static final class Group1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group1(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function<F1, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0]));
        }
    }

    /** 2 fields of a record, waiting for the constructor. */
    public static final class Group2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group2(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final BiFunction<F1, F2, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1]));
        }
    }

    /** 3 fields of a record, waiting for the constructor. */
    public static final class Group3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group3(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function3<F1, F2, F3, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2]));
        }
    }

    /** 4 fields of a record, waiting for the constructor. */
    public static final class Group4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group4(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function4<F1, F2, F3, F4, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3]));
        }
    }

    /** 5 fields of a record, waiting for the constructor. */
    public static final class Group5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group5(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function5<F1, F2, F3, F4, F5, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4]));
        }
    }

    /** 6 fields of a record, waiting for the constructor. */
    public static final class Group6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group6(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function6<F1, F2, F3, F4, F5, F6, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4], (F6) values[5]));
        }
    }

    /** 7 fields of a record, waiting for the constructor. */
    public static final class Group7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group7(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function7<F1, F2, F3, F4, F5, F6, F7, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4], (F6) values[5], (F7) values[6]));
        }
    }

    /** 8 fields of a record, waiting for the constructor. */
    public static final class Group8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group8(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4], (F6) values[5], (F7) values[6], (F8) values[7]));
        }
    }

    /** 9 fields of a record, waiting for the constructor. */
    public static final class Group9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group9(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4], (F6) values[5], (F7) values[6], (F8) values[7], (F9) values[8]));
        }
    }

    /** 10 fields of a record, waiting for the constructor. */
    public static final class Group10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group10(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /** The record, made by {@code constructor} from the fields' values. */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance instance, final Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> constructor) {
            return build(fields, values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4], (F6) values[5], (F7) values[6], (F8) values[7], (F9) values[8], (F10) values[9]));
        }
    }

    /** A function of 3 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    /** A function of 4 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    /** A function of 5 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    /** A function of 6 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    /** A function of 7 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    /** A function of 8 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    /** A function of 9 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    /** A function of 10 arguments, for a record constructor. */
    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }
}
