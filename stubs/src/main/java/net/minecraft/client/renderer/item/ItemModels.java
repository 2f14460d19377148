// Stand-in for Minecraft's ItemModels: the registry of item model types, by id, and the codec reading any of them.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class ItemModels {
    /** Item model types: the "type" id in a model JSON to the codec of its unbaked form. */
    public static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new Mapper();

    /** Any unbaked item model: an object whose "type" names its kind in {@link #ID_MAPPER}, with that kind's fields beside it. */
    public static final Codec<ItemModel.Unbaked> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemModel.Unbaked> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T type = fields.get("type");
                if (type == null) return DataResult.error(() -> "An item model needs a \"type\"");
                return Identifier.CODEC.parse(ops, type).flatMap(id -> {
                    MapCodec<? extends ItemModel.Unbaked> codec = ID_MAPPER.get(id);
                    if (codec == null) return DataResult.error(() -> "Unknown item model type " + id);
                    Map<String, T> rest = new LinkedHashMap<>(fields);
                    rest.remove("type");
                    return codec.decode(ops, rest).map(model -> (ItemModel.Unbaked) model);
                });
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemModel.Unbaked value) {
            return encode(ops, value, value.type());
        }

        private <T, M extends ItemModel.Unbaked> DataResult<T> encode(DynamicOps<T> ops, ItemModel.Unbaked value, MapCodec<M> codec) {
            Identifier id = ((Mapper) ID_MAPPER).ids.get(codec);
            if (id == null) return DataResult.error(() -> "Item model type not registered: " + codec);
            @SuppressWarnings("unchecked") M model = (M) value;
            return codec.encode(ops, model).map(fields -> {
                Map<String, T> all = new LinkedHashMap<>();
                all.put("type", ops.createString(id.toString()));
                all.putAll(fields);
                return ops.createMap(all);
            });
        }
    };

    private ItemModels() {}

    /** Also remembers each codec's id, for writing the "type" back. */
    private static final class Mapper extends ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemModel.Unbaked>> {
        private final Map<MapCodec<?>, Identifier> ids = new HashMap<>();

        @Override
        public ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemModel.Unbaked>> put(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) {
            super.put(id, codec);
            ids.put(codec, id);
            return this;
        }
    }
}
