// Stand-in for coolcatcore's Attachment: a typed value kept on an entity or an item stack.
package net.lannetra.coolcatcore.api.attachment;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import io.netty.buffer.ByteBuf;

import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * {@link #get} gives the value, or the default when none was set; never null.
 * <p>
 * Entity values are held here, weakly, per entity object (the server's and the client's entity
 * for one player are two objects, each with its own value). Stack values are a data component
 * on the stack, so they travel with its copies.
 * <p>
 * A {@link SyncPolicy#SELF} value set on the server for a player is sent, through its codec, to
 * that player's client when it is connected (and all of them when it connects), where it is
 * put on the client's player. Listeners added with {@link #onChange} hear every change of an
 * entity's value, on either side.
 */
public final class Attachment<T> {
    private static final Map<Identifier, Attachment<?>> BY_ID = new ConcurrentHashMap<>();

    static {
        Network.registerClientbound(Sync.TYPE, Sync.STREAM_CODEC, (payload, context) -> {
            Attachment<?> attachment = BY_ID.get(payload.attachment());
            Player player = context.getPlayer();
            if (attachment != null && player != null) attachment.receive(player, payload.json());
        });
        Network.onConnect(Attachment.class, () -> {
            ServerPlayer player = Network.connectedPlayer();
            if (player != null) for (Attachment<?> attachment : BY_ID.values()) attachment.sendAll(player);
        });
    }

    private final Identifier id;
    private final Codec<T> codec;
    private final T defaultValue;
    private final @Nullable SyncPolicy sync;
    private final boolean copyOnDeath;
    private final EntityValues<T> entities = new EntityValues<>();
    private final List<ChangeListener<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile @Nullable DataComponentType<T> component;

    Attachment(Identifier id, Codec<T> codec, T defaultValue, @Nullable SyncPolicy sync, boolean copyOnDeath) {
        this.id = id;
        this.codec = codec;
        this.defaultValue = Objects.requireNonNull(defaultValue, "default of " + id);
        this.sync = sync;
        this.copyOnDeath = copyOnDeath;
        if (BY_ID.putIfAbsent(id, this) != null) throw new IllegalArgumentException("An attachment " + id + " already exists");
    }

    public T get(Entity entity) {
        T value = entities.get(entity);
        return value != null ? value : defaultValue;
    }

    public T get(ItemStack stack) {
        T value = stack.get(component());
        return value != null ? value : defaultValue;
    }

    public void set(Entity entity, T value) {
        Objects.requireNonNull(value, id.toString());
        Level level = entity.level();
        boolean clientSide = level != null && level.isClientSide();
        T old = entities.put(entity, value);
        changed(entity, clientSide, old != null ? old : defaultValue, value);
    }

    public void set(ItemStack stack, T value) {
        Objects.requireNonNull(value, id.toString());
        if (value.equals(defaultValue)) stack.remove(component());
        else stack.set(component(), value);
    }

    /** Sets the entity's value to what {@code update} makes of it, and returns that. */
    public T update(Entity entity, UnaryOperator<T> update) {
        T next;
        synchronized (entities) {
            next = update.apply(get(entity));
            set(entity, next);
        }
        return next;
    }

    public void onChange(ChangeListener<T> listener) {
        listeners.add(listener);
    }

    /** The attachment's name; for the host. */
    public Identifier id() {
        return id;
    }

    static void respawned(Entity old, Entity now, boolean died) {
        for (Attachment<?> attachment : BY_ID.values()) attachment.copy(old, now, died);
    }

    private void copy(Entity old, Entity now, boolean died) {
        if (died && !copyOnDeath) return;
        T value = entities.get(old);
        if (value != null) set(now, value);
    }

    private DataComponentType<T> component() {
        DataComponentType<T> made = component;
        if (made == null) {
            synchronized (this) {
                made = component;
                if (made == null) {
                    made = DataComponentType.<T>builder().persistent(codec).build();
                    component = made;
                }
            }
        }
        return made;
    }

    private void changed(Entity entity, boolean clientSide, T old, T now) {
        if (old.equals(now)) return;
        Holder holder = new Holder(entity, clientSide);
        for (ChangeListener<T> listener : listeners) listener.onChange(holder, old, now);
        if (!clientSide && sync == SyncPolicy.SELF && entity instanceof ServerPlayer player) send(player, now);
    }

    private void sendAll(ServerPlayer player) {
        if (sync != SyncPolicy.SELF) return;
        T value = entities.get(player);
        if (value != null) send(player, value);
    }

    private void send(ServerPlayer player, T value) {
        if (!Network.canPlayerReceive(player, Sync.TYPE)) return;
        String json = codec.encodeStart(JsonOps.INSTANCE, value)
                .getOrThrow(message -> new IllegalStateException("Can't encode the attachment " + id + ": " + message)).toString();
        Network.sendToPlayer(player, new Sync(id, json));
    }

    private void receive(Player player, String json) {
        T value = codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json))
                .getOrThrow(message -> new IllegalStateException("Can't decode the attachment " + id + ": " + message));
        T old = entities.put(player, value);
        changed(player, true, old != null ? old : defaultValue, value);
    }

    /** Whose value changed, and on which side. */
    public static final class Holder {
        private final Entity owner;
        private final boolean clientSide;

        Holder(Entity owner, boolean clientSide) {
            this.owner = owner;
            this.clientSide = clientSide;
        }

        public Entity owner() {
            return owner;
        }

        public boolean isClientSide() {
            return clientSide;
        }
    }

    @FunctionalInterface
    public interface ChangeListener<T> {
        void onChange(Holder holder, T old, T now);
    }

    /** A value sent to its owner's client, as the JSON its codec writes. */
    private record Sync(Identifier attachment, String json) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Sync> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("coolcatcore", "attachment_sync"));
        static final StreamCodec<ByteBuf, Sync> STREAM_CODEC = StreamCodec.of((buffer, sync) -> {
            writeString(buffer, sync.attachment().toString());
            writeString(buffer, sync.json());
        }, buffer -> new Sync(Identifier.parse(readString(buffer)), readString(buffer)));

        @Override
        public CustomPacketPayload.Type<Sync> type() {
            return TYPE;
        }

        private static void writeString(ByteBuf buffer, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
        }

        private static String readString(ByteBuf buffer) {
            byte[] bytes = new byte[buffer.readInt()];
            buffer.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** Values by entity object (not by equals), held weakly. */
    private static final class EntityValues<T> {
        private final Map<Key, T> values = new HashMap<>();
        private final ReferenceQueue<Entity> cleared = new ReferenceQueue<>();

        synchronized @Nullable T get(Entity entity) {
            expunge();
            return values.get(new Key(entity, null));
        }

        synchronized @Nullable T put(Entity entity, T value) {
            expunge();
            return values.put(new Key(entity, cleared), value);
        }

        private void expunge() {
            List<Object> gone = new ArrayList<>();
            for (Object ref; (ref = cleared.poll()) != null; ) gone.add(ref);
            values.keySet().removeAll(gone);
        }

        private static final class Key extends WeakReference<Entity> {
            private final int hash;

            Key(Entity entity, @Nullable ReferenceQueue<Entity> queue) {
                super(entity, queue);
                this.hash = System.identityHashCode(entity);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Key key)) return false;
                Entity mine = get();
                return mine != null && mine == key.get();
            }
        }
    }
}
