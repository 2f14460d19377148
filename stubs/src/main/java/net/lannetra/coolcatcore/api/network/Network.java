// Stand-in for coolcatcore's Network: payloads between the host's client and server, round-tripped through their stream codecs.
package net.lannetra.coolcatcore.api.network;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * One server and at most one connected client, in one JVM.
 * <p>
 * A payload sent either way is encoded with its registered stream codec into a fresh
 * {@link RegistryFriendlyByteBuf} at once, queued, and decoded and handled when the receiving
 * side next delivers: a decode that leaves bytes unread is an error, as it is for the game.
 * <p>
 * For the host:
 * <ul>
 * <li>{@link #connect(ServerPlayer, Supplier)} when a client's player has joined, giving that
 *     player's ServerPlayer and where the client finds its local player (the context player of
 *     clientbound handlers). Connecting again (say after a respawn) replaces the ServerPlayer.
 *     Only the connected player can receive: {@link #canPlayerReceive} is false for anyone else.</li>
 * <li>{@link #disconnect()} when the client leaves; queued payloads are dropped.</li>
 * <li>{@link #deliverToServer()} from the server's tick and {@link #deliverToClient()} from the
 *     client's tick. Each handles the payloads queued before it was called; payloads the handlers
 *     send wait for the next call.</li>
 * </ul>
 * Connecting also sends the player's synced attachments (see {@code Attachment}).
 */
public final class Network {
    private static final Map<CustomPacketPayload.Type<?>, Channel<?>> CLIENTBOUND = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Channel<?>> SERVERBOUND = new ConcurrentHashMap<>();
    private static final Queue<Message> TO_CLIENT = new ConcurrentLinkedQueue<>();
    private static final Queue<Message> TO_SERVER = new ConcurrentLinkedQueue<>();
    private static final Map<Object, Runnable> ON_CONNECT = new ConcurrentHashMap<>();

    private static volatile @Nullable ServerPlayer connected;
    private static volatile @Nullable UUID connectedId;
    private static volatile Supplier<? extends @Nullable Player> localPlayer = () -> null;

    private Network() {}

    // region - the mod's side

    public static <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        register(CLIENTBOUND, "clientbound", new Channel<>(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        register(SERVERBOUND, "serverbound", new Channel<>(type, codec, handler));
    }

    /** Whether the player has a connected client, which takes this clientbound payload. */
    public static boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return isConnected(player) && CLIENTBOUND.containsKey(type);
    }

    /** Queues a payload for the player's client; dropped if the player has no connected client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<?> channel = channel(CLIENTBOUND, "clientbound", payload);
        if (!isConnected(player)) return;
        TO_CLIENT.add(channel.encode(payload));
    }

    /** Queues a payload for the server; dropped if no client is connected. */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel<?> channel = channel(SERVERBOUND, "serverbound", payload);
        if (connected == null) return;
        TO_SERVER.add(channel.encode(payload));
    }

    // endregion

    // region - the host's side

    /**
     * Handles, at once, a payload from the client of another player than the connected one: the host plays that
     * client, which in the game is on another machine. It is round-tripped through its stream codec.
     */
    public static void receiveFrom(ServerPlayer player, CustomPacketPayload payload) {
        channel(SERVERBOUND, "serverbound", payload).encode(payload).handle(new Context(player));
    }

    /** Connects the client whose player is {@code player} on the server; {@code localPlayer} gives the client's own player. */
    public static void connect(ServerPlayer player, Supplier<? extends @Nullable Player> localPlayer) {
        UUID before = connectedId;
        if (before != null && !before.equals(player.getUUID())) disconnect();
        Network.localPlayer = localPlayer;
        connectedId = player.getUUID();
        connected = player;
        for (Runnable hook : ON_CONNECT.values()) hook.run();
    }

    /** Disconnects the client, dropping everything still queued either way. */
    public static void disconnect() {
        connected = null;
        connectedId = null;
        localPlayer = () -> null;
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    /** The server's player for the connected client, or null. */
    public static @Nullable ServerPlayer connectedPlayer() {
        return connected;
    }

    /** Whether this player is the one with the connected client. */
    public static boolean isConnected(ServerPlayer player) {
        UUID id = connectedId;
        return id != null && id.equals(player.getUUID());
    }

    /** Handles the serverbound payloads queued so far, each with the connected player as its context's player. Returns how many. */
    public static int deliverToServer() {
        return deliver(TO_SERVER, () -> connected);
    }

    /** Handles the clientbound payloads queued so far, each with the local player as its context's player. Returns how many. */
    public static int deliverToClient() {
        return deliver(TO_CLIENT, () -> localPlayer.get());
    }

    /** Runs {@code hook} whenever a client connects, after the connection is made; {@code key} names it, so adding it twice keeps one. */
    public static void onConnect(Object key, Runnable hook) {
        ON_CONNECT.put(key, hook);
    }

    // endregion

    private static int deliver(Queue<Message> queue, Supplier<? extends @Nullable Player> player) {
        int count = queue.size();
        int handled = 0;
        for (; handled < count; handled++) {
            Message message = queue.poll();
            if (message == null) break;
            message.handle(new Context(player.get()));
        }
        return handled;
    }

    private static void register(Map<CustomPacketPayload.Type<?>, Channel<?>> channels, String way, Channel<?> channel) {
        if (channels.putIfAbsent(channel.type(), channel) != null)
            throw new IllegalArgumentException("The " + way + " payload " + channel.type().id() + " is already registered");
    }

    private static Channel<?> channel(Map<CustomPacketPayload.Type<?>, Channel<?>> channels, String way, CustomPacketPayload payload) {
        Channel<?> channel = channels.get(payload.type());
        if (channel == null) throw new IllegalArgumentException("No " + way + " payload " + payload.type().id() + " is registered");
        return channel;
    }

    /** What a handler knows of where its payload came from. */
    public static final class Context {
        private final @Nullable Player player;

        Context(@Nullable Player player) {
            this.player = player;
        }

        /** On the server the sending player; on the client the local player. */
        public @Nullable Player getPlayer() {
            return player;
        }
    }

    @FunctionalInterface
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    private record Channel<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {

        @SuppressWarnings("unchecked")
        Message encode(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            codec.encode(buffer, (T) payload);
            return new Message(this, buffer);
        }

        void handle(RegistryFriendlyByteBuf buffer, Context context) {
            T payload;
            try {
                payload = codec.decode(buffer);
                if (buffer.isReadable())
                    throw new IllegalStateException("The payload " + type.id() + " left " + buffer.readableBytes() + " bytes unread");
            } finally {
                buffer.release();
            }
            handler.handle(payload, context);
        }
    }

    private record Message(Channel<?> channel, RegistryFriendlyByteBuf buffer) {
        void handle(Context context) {
            channel.handle(buffer, context);
        }
    }
}
