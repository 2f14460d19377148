// Stand-in for the game that loads the mod: one integrated server and its client in one JVM, with packs read from folders.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.util.Collections;
import java.util.HashMap;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.core.ModConstructor;
import net.lannetra.coolcatcore.api.event.v2.client.ClientChatEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientGuiEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientRenderEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.event.v2.common.CommandEvents;
import net.lannetra.coolcatcore.api.event.v2.common.InteractionEvents;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.coolcatcore.api.registry.ReloadListeners;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.FolderResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector2i;
import org.lwjgl.system.Configuration;

/**
 * The game, as far as the mod meets it: starts the integrated server, constructs the mods found through
 * their {@code META-INF/services} files, reloads the data packs (advancements, shaped recipes, structure
 * templates and the mods' own), lets players join and leave, ticks, runs chat commands, gives items and awards
 * advancements; and runs the local player's client, with its resource reload, input and frames.
 * <p>
 * The first player to join is the local one: their client is connected, so payloads reach it.
 */
public final class Game {
    /** The game's folder, where the settings files are ({@code config/<id>.json}). */
    private final Path folder;
    private final ResourceManager data;
    public final MinecraftServer server;
    /** The local player's client. */
    public final Minecraft client = new Minecraft(new Window(854, 480));
    private final List<ModConstructor> mods = new ArrayList<>();
    private final List<ClientModConstructor> clientMods = new ArrayList<>();
    private final ResourceManager assets;
    /** The players who have joined, by name, as the server keeps them between visits. */
    private final Map<String, ServerPlayer> saved = new HashMap<>();
    private final ShaderManager shaders = new ShaderManager();
    private final CommandDispatcher<ClientCommandEvents.Source> clientCommands = new CommandDispatcher<>();
    /** Reloads run here on one thread, so nothing waits between preparing and applying. */
    private static final PreparableReloadListener.PreparationBarrier BARRIER = new PreparableReloadListener.PreparationBarrier() {
        @Override
        public <T> CompletableFuture<T> wait(T value) {
            return CompletableFuture.completedFuture(value);
        }
    };

    /** Starts the game in its folder, over the given packs, bottom pack first. */
    public Game(Path folder, List<Path> packs) {
        this.folder = folder;
        // No window is opened, so its handle is 0, which LWJGL would refuse before GLFW itself ignores the call.
        Configuration.DISABLE_CHECKS.set(true);
        Config.load(folder);
        Platform.addMod("folios");
        // The vanilla blocks and items are registered as their classes load.
        Blocks.AIR.asItem();
        Items.AIR.asItem();
        data = new FolderResourceManager("data", packs);
        server = new MinecraftServer(data, new RecipeManager(), new StructureTemplateManager());
        ServiceLoader.load(ModConstructor.class).forEach(mods::add);
        mods.forEach(ModConstructor::onConstructMod);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        give(dispatcher);
        CommandEvents.REGISTER.invoker().register(dispatcher, server.registryAccess(), CommandEvents.Selection.INTEGRATED);
        reloadData();
        assets = new FolderResourceManager("assets", withMods(packs));
        ServiceLoader.load(ClientModConstructor.class).forEach(clientMods::add);
        clientMods.forEach(ClientModConstructor::onConstructMod);
        ClientCommandEvents.REGISTER.invoker().register(clientCommands, server.registryAccess());
        reloadAssets();
    }

    /** The packs behind the given ones: every folder or jar on the class path that has {@code assets}, as the mods' own. */
    private static List<Path> withMods(List<Path> packs) {
        List<Path> all = new ArrayList<>();
        try {
            for (URL url : Collections.list(Game.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    URI jar = URI.create(uri.toString().substring(0, uri.toString().indexOf("!/")));
                    FileSystem files;
                    try {
                        files = FileSystems.newFileSystem(jar, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        files = FileSystems.getFileSystem(jar);
                    }
                    all.add(files.getPath("/"));
                } else {
                    all.add(Path.of(uri).getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Couldn't find the mods' assets", e);
        }
        all.addAll(packs);
        return all;
    }

    /**
     * The client's resource reload: the languages of the resource packs, then the shaders, which the game
     * reloads through {@link ShaderManager} (the mods hook in there).
     */
    public void reloadAssets() {
        client.setResourceManager(assets);
        Map<String, String> strings = new HashMap<>();
        // Only the selected language's files are read, while the game loads en_us beneath it, so a
        // key that only en_us has shows untranslated here.
        String file = "lang/" + client.getLanguageManager().getSelected() + ".json";
        for (Map.Entry<Identifier, Resource> lang : assets.listResources("lang", id -> id.getPath().equals(file)).entrySet()) {
            try (Reader reader = lang.getValue().openAsReader()) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> strings.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (Exception e) {
                System.err.println("Couldn't read the language file " + lang.getKey() + ": " + e.getMessage());
            }
        }
        Language.inject(new Language(strings));
        shaders.reload(new PreparableReloadListener.SharedState(assets), Runnable::run, BARRIER, Runnable::run).join();
    }

    /** The host's reload: the settings files again, then the data packs. */
    public void reload() {
        Config.load(folder);
        reloadData();
    }

    /** Reads the advancements of the data packs, then runs the server's reload listeners. */
    private void reloadData() {
        read("advancement", (id, json) -> {
            // The title and description must be plain strings, and the icon is ignored. A title
            // written as a text component object makes this advancement fail to load, where the
            // game reads any component.
            JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
            server.getAdvancements().add(new AdvancementHolder(id, new Advancement(
                    Optional.ofNullable(display).map(shown -> new DisplayInfo(
                            Component.literal(shown.get("title").getAsString()),
                            Component.literal(shown.get("description").getAsString()))),
                    List.copyOf(json.getAsJsonObject("criteria").keySet()))));
        });
        // Shaped crafting recipes: the pattern's rows, each key an item, and the result.
        read("recipe", (id, json) -> {
            // Only shaped recipes are understood. A recipe without a pattern throws, and read logs
            // and skips it, where the game loads every recipe type.
            List<String> rows = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
            JsonObject key = json.getAsJsonObject("key");
            List<SlotDisplay> slots = new ArrayList<>();
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    // A key must be one item id. A tag or a list of items fails the whole recipe,
                    // though the game accepts both.
                    slots.add(c == ' ' ? SlotDisplay.Empty.INSTANCE
                            : new SlotDisplay.ItemStackSlotDisplay(new ItemStack(item(key.get(String.valueOf(c)).getAsString()))));
                }
            }
            JsonObject result = json.getAsJsonObject("result");
            // Components on the result are ignored, unlike in the game.
            SlotDisplay made = new SlotDisplay.ItemStackSlotDisplay(new ItemStack(item(result.get("id").getAsString()),
                    result.has("count") ? result.get("count").getAsInt() : 1));
            RecipeDisplay shown = new ShapedCraftingRecipeDisplay(rows.getFirst().length(), rows.size(), slots, made, SlotDisplay.Empty.INSTANCE);
            Recipe<Object> recipe = () -> List.of(shown);
            server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        });
        // Structure templates, as the game saves them: gzipped NBT, each block a position and an index into the palette
        // (whose block states are taken as their blocks' defaults).
        read("structure", ".nbt", (id, file) -> {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(file.open())))) {
                in.readByte(); // the root compound, and its empty name
                in.readUTF();
                Map<?, ?> root = (Map<?, ?>) nbt(in, 10);
                List<BlockState> palette = new ArrayList<>();
                for (Object state : (List<?>) root.get("palette"))
                    palette.add(BuiltInRegistries.BLOCK.getOptional(Identifier.parse((String) ((Map<?, ?>) state).get("Name"))).orElseThrow().defaultBlockState());
                List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
                for (Object each : (List<?>) root.get("blocks")) {
                    List<?> pos = (List<?>) ((Map<?, ?>) each).get("pos");
                    blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos((Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2)),
                            palette.get((Integer) ((Map<?, ?>) each).get("state")), null));
                }
                server.getStructureManager().add(id, new StructureTemplate(List.of(new StructureTemplate.Palette(blocks))));
            }
        });
        Executor now = Runnable::run;
        // Each listener prepares and applies before the next one starts. In the game every
        // listener prepares before any applies, so here a later listener's preparation can see
        // what an earlier one applied.
        for (PreparableReloadListener listener : ReloadListeners.server().values()) {
            listener.reload(new PreparableReloadListener.SharedState(data), now, BARRIER, now).join();
        }
    }

    /** Reads each {@code data/<namespace>/<folder>/<path>.json} of the data packs as the {@code <namespace>:<path>}. */
    private void read(String folder, BiConsumer<Identifier, JsonObject> into) {
        read(folder, ".json", (id, file) -> {
            try (Reader reader = file.openAsReader()) {
                into.accept(id, JsonParser.parseReader(reader).getAsJsonObject());
            }
        });
    }

    /** Reads each {@code data/<namespace>/<folder>/<path><suffix>} of the data packs as the {@code <namespace>:<path>}. */
    private void read(String folder, String suffix, Reading into) {
        for (Map.Entry<Identifier, Resource> file : data.listResources(folder, id -> id.getPath().endsWith(suffix)).entrySet()) {
            String path = file.getKey().getPath();
            Identifier id = file.getKey().withPath(path.substring(folder.length() + 1, path.length() - suffix.length()));
            try {
                into.read(id, file.getValue());
            } catch (Exception e) {
                System.err.println("Couldn't read " + folder + " " + id + ": " + e);
            }
        }
    }

    /** Reads one file of the data packs. */
    @FunctionalInterface
    private interface Reading {
        void read(Identifier id, Resource file) throws Exception;
    }

    /** One NBT value of a tag type: a compound as a map, a list or an array as a list. */
    private static Object nbt(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 7, 9, 11, 12 -> {
                int of = type == 7 ? 1 : type == 11 ? 3 : type == 12 ? 4 : in.readByte();
                List<Object> values = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) values.add(nbt(in, of));
                yield values;
            }
            case 10 -> {
                Map<String, Object> values = new HashMap<>();
                for (int tag = in.readByte(); tag != 0; tag = in.readByte()) values.put(in.readUTF(), nbt(in, tag));
                yield values;
            }
            default -> throw new IOException("No NBT tag of type " + type);
        };
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("No item " + id));
    }

    /**
     * A player joins the server; the first to join while no client is connected is the local player, whose client
     * connects. A player who joined before comes back as the server saved them, with what is attached to them.
     */
    public ServerPlayer join(String name, int permissionLevel) {
        // The same ServerPlayer object comes back on rejoining, so even state the game would not
        // save survives. The game makes a new player and loads what it saved.
        ServerPlayer player = saved.computeIfAbsent(name, named -> new ServerPlayer(server, server.overworld(), named));
        player.setPermissionLevel(permissionLevel);
        server.getPlayerList().add(player);
        if (Network.connectedPlayer() == null) {
            client.level = new ClientLevel();
            client.player = new LocalPlayer(client.level, name);
            client.player.setId(player.getId());
            for (ServerPlayer other : server.getPlayerList().getPlayers()) if (other != player) see(other);
            client.setConnection(new ClientPacketListener());
            Network.connect(player, () -> client.player);
            server.getAdvancements().getAllAdvancements().forEach(holder -> sendAdvancement(player, holder));
        } else {
            see(player);
        }
        PlayerEvents.JOIN.invoker().onJoin(player);
        return player;
    }

    /**
     * A player leaves; for the local player, the client leaves the world too: it closes its screen first, so that what
     * is open saves, and what it sent reaches the server before the player leaves it.
     */
    public void leave(ServerPlayer player) {
        boolean local = Network.isConnected(player);
        if (local) {
            client.gui.setScreen(null);
            Network.deliverToServer();
        }
        PlayerEvents.LEAVE.invoker().onLeave(player);
        if (local) {
            ClientPlayerEvents.LEAVE.invoker().onLeave(client.player);
            Network.disconnect();
            client.setConnection(null);
            client.player = null;
            client.level = null;
        } else if (client.level != null && client.level.getEntity(player.getId()) instanceof RemotePlayer seen) seen.discard();
        server.getPlayerList().remove(player);
    }

    /** The client sees another player, where they stand. */
    private void see(ServerPlayer other) {
        RemotePlayer seen = new RemotePlayer(client.level, other.getName().getString());
        seen.setId(other.getId());
        seen.setPos(other.getX(), other.getY(), other.getZ());
        client.level.addFreshEntity(seen);
    }

    /**
     * One game tick, 50 ms of the clock: the server handles what reached it and ticks, then the client
     * handles what reached it, ticks and draws a frame.
     */
    public void tick() {
        Util.advance(50);
        Network.deliverToServer();
        server.tick();
        // The players tick, and what they carry with them.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.tick();
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, player.level(), player, null);
            }
        }
        ServerTickEvents.END.invoker().onEndTick(server);
        ServerPlayer local = Network.connectedPlayer();
        if (local != null && client.player != null) {
            // The client's copy of the inventory follows the server's, as the game syncs it.
            Inventory from = local.getInventory();
            Inventory to = client.player.getInventory();
            for (int slot = 0; slot < from.getContainerSize(); slot++) {
                ItemStack stack = from.getItem(slot);
                if (!ItemStack.matches(stack, to.getItem(slot))) to.setItem(slot, stack.copy());
            }
            to.setSelectedSlot(from.getSelectedSlot());
        }
        Network.deliverToClient();
        if (client.player != null) client.player.tick();
        // The client sees the other players where the server has them.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (client.level != null && client.level.getEntity(other.getId()) instanceof RemotePlayer seen)
                seen.setPos(other.getX(), other.getY(), other.getZ());
        }
        client.tick();
        ClientTickEvents.END.invoker().onEndTick(client);
        // What the client commands answered since shows in chat.
        showClientErrors();
        // The game draws frames all the time; here, one a tick.
        frame();
    }

    /**
     * The local player uses the held item: the client's use first, then the server's, each offered to
     * {@link InteractionEvents#USE_ITEM} before the item.
     */
    public InteractionResult use() {
        ServerPlayer local = Network.connectedPlayer();
        if (local == null || client.player == null) return InteractionResult.PASS;
        InteractionResult result = use(client.player, client.level);
        if (result == InteractionResult.FAIL) return result;
        use(local, local.level());
        return result;
    }

    private static InteractionResult use(Player player, Level level) {
        // Only the main hand is tried. The game tries the off hand as well when the main hand
        // passes.
        InteractionResult result = InteractionEvents.USE_ITEM.invoker().useItem(player, InteractionHand.MAIN_HAND);
        if (result != InteractionResult.PASS) return result;
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        return held.isEmpty() ? InteractionResult.PASS : held.getItem().use(level, player, InteractionHand.MAIN_HAND);
    }

    /**
     * Runs a chat command as the local player: the client's commands first, then the server's. What it
     * answers at once (client errors, or the server's feedback) goes to chat, and is returned; what a client
     * command answers later shows in chat at the next tick.
     */
    public List<Component> chat(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        ClientCommandEvents.clearErrors();
        try {
            clientCommands.execute(command, new ClientCommandEvents.Source());
            return showClientErrors();
        } catch (CommandSyntaxException notTheClients) {
            return command(Network.connectedPlayer(), command).stream().map(this::receive).toList();
        }
    }

    /** Shows in chat the errors the client commands sent, and forgets them; returns them. */
    private List<Component> showClientErrors() {
        List<Component> errors = ClientCommandEvents.errors();
        errors.forEach(client.gui::addChatMessage);
        ClientCommandEvents.clearErrors();
        return errors;
    }

    /** The client receives a chat message, which shows in chat as the client's hooks leave it; returns that. */
    public Component receive(Component message) {
        Component shown = ClientChatEvents.RECEIVE.invoker().onReceive(message);
        client.gui.addChatMessage(shown);
        return shown;
    }

    /** A key pressed ({@code GLFW_PRESS}), repeated or released, with the modifier bits held. */
    public void key(int key, int action, int modifiers) {
        // The scancode is always 0 here, where GLFW passes the key's own.
        client.keyboardHandler.keyPress(client.getWindow().handle(), action, new KeyEvent(key, 0, modifiers));
    }

    public void type(String text) {
        text.codePoints().forEach(c -> client.keyboardHandler.charTyped(client.getWindow().handle(), c, 0));
    }

    /** Moves the cursor to a point of the GUI. */
    public void move(double x, double y) {
        int scale = client.getWindow().getGuiScale();
        client.mouseHandler.onMove(client.getWindow().handle(), x * scale, y * scale);
    }

    /** Moves the cursor over the slot of the open container screen that shows this slot of its container. */
    public void hover(int containerSlot) {
        Vector2i centre = ((AbstractContainerScreen<?>) client.gui.screen()).centre(containerSlot);
        move(centre.x, centre.y);
    }

    /** A mouse button (0 left, 1 right) pressed ({@code GLFW_PRESS}) or released where the cursor is. */
    public void button(int button, int action) {
        // The modifier bits are always 0, so a click never carries Shift or Control, where GLFW
        // passes those held.
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(button, 0), action);
    }

    public void scroll(double amount) {
        client.mouseHandler.onScroll(client.getWindow().handle(), 0, amount);
    }

    /**
     * One frame: what goes after the level, the hands (or, seen from outside, the player), the HUD, then the open
     * screen with its background, the toasts, and the tooltip last; then the GUI renderer draws it, as the game does
     * at the end of a frame.
     */
    public Frame frame() {
        GuiRenderState state = new GuiRenderState();
        int x = (int) (client.mouseHandler.xpos() / client.getWindow().getGuiScale());
        int y = (int) (client.mouseHandler.ypos() / client.getWindow().getGuiScale());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client, state, x, y);
        List<GhostBlocks.Placed> ghosts = List.of();
        List<String> inHand = List.of();
        if (client.player != null) {
            // The level is drawn (here, nothing of it) from the player's eyes, then whatever goes after it.
            CameraRenderState camera = new CameraRenderState();
            camera.pos = client.player.getEyePosition();
            GhostBlocks.drawn();
            ClientRenderEvents.AFTER_LEVEL.invoker().onRenderLevel(camera, 0F);
            ghosts = GhostBlocks.drawn();
            List<String> hands = List.of();
            if (client.options.getCameraType().isFirstPerson()) {
                client.gameRenderer.renderItemInHand(camera, 0F, new Matrix4f());
                hands = client.gameRenderer.featureRenderDispatcher().drawnTexts().stream().map(Game::string).toList();
            }
            // The players in view: the others, and, seen from outside, the player's own avatar rather than the hands.
            List<Player> players = new ArrayList<>(client.level.players());
            if (!client.options.getCameraType().isFirstPerson()) players.add(client.player);
            SubmitNodeStorage submitted = new SubmitNodeStorage();
            for (Player seen : players) {
                if (!(seen instanceof AbstractClientPlayer shown) || shown.isRemoved()) continue;
                AvatarRenderState avatar = new AvatarRenderState();
                avatar.id = shown.getId();
                avatar.bodyRot = shown.yBodyRot;
                avatar.isCrouching = shown.isShiftKeyDown();
                avatar.isInvisible = shown.isInvisible();
                avatar.lightCoords = 0xF000F0;
                client.getEntityRenderDispatcher().getPlayerRenderer(shown).submit(avatar, new PoseStack(), submitted, camera);
            }
            client.gameRenderer.featureRenderDispatcher().renderAllFeatures(submitted);
            inHand = new ArrayList<>(hands);
            inHand.addAll(client.gameRenderer.featureRenderDispatcher().drawnTexts().stream().map(Game::string).toList());
        }
        ClientGuiEvents.RENDER_HUD.invoker().onRenderHud(graphics, 0F);
        Screen screen = client.gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, x, y, 0F);
            screen.extractRenderState(graphics, x, y, 0F);
        }
        client.gui.toastManager().extractRenderState(graphics, client.font);
        int tooltipFrom = state.texts().size();
        graphics.extractDeferredTooltip();
        new GuiRenderer(state, client.gameRenderer.featureRenderDispatcher(), List.of()).render();
        List<GuiTextRenderState> texts = new ArrayList<>();
        for (GuiRenderState.Drawn drawn : state.drawn()) {
            if (drawn.state() instanceof GuiTextRenderState text && state.texts().indexOf(text) < tooltipFrom) texts.add(text);
            // A texture the GUI was drawn into shows the texts drawn there, where it is pasted.
            if (drawn.state() instanceof BlitRenderState blit && blit.textureSetup().texture() != null) {
                Vector2f from = blit.pose().transformPosition(blit.x0(), blit.y0(), new Vector2f());
                Vector2f to = blit.pose().transformPosition(blit.x1(), blit.y1(), new Vector2f());
                for (GuiTextRenderState text : blit.textureSetup().texture().texture().drawn()) {
                    Vector2f at = text.pose.transformPosition(text.x, text.y, new Vector2f());
                    if (at.x >= Math.min(from.x, to.x) && at.x < Math.max(from.x, to.x)
                            && at.y >= Math.min(from.y, to.y) && at.y < Math.max(from.y, to.y)) texts.add(text);
                }
            }
        }
        return new Frame(texts, state.texts().subList(tooltipFrom, state.texts().size()), inHand, ghosts, List.copyOf(state.pictures()));
    }

    private static String string(SubmitNodeStorage.Text text) {
        StringBuilder string = new StringBuilder();
        text.text().accept((index, style, codePoint) -> {
            string.appendCodePoint(codePoint);
            return true;
        });
        return string.toString();
    }

    /**
     * What a frame showed: its texts in the order drawn, the tooltip's, the texts of the books held in the world (in
     * the player's hands, then the other players'), the ghost blocks drawn after the level, and the GUI's pictures in
     * picture (drawn apart, then pasted).
     */
    public record Frame(List<GuiTextRenderState> texts, List<GuiTextRenderState> tooltip, List<String> inHand,
                        List<GhostBlocks.Placed> ghosts, List<PictureInPictureRenderState> pictures) {
    }

    /** Runs a chat command as the player; what it answers goes to the player's chat, and is returned. */
    public List<Component> command(ServerPlayer player, String line) {
        CommandSourceStack source = new CommandSourceStack(server, player, player.getPermissionLevel());
        List<Component> said = new ArrayList<>();
        try {
            server.getCommands().getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            said.add(Component.literal(e.getMessage()));
        }
        said.addAll(0, source.successes());
        said.addAll(source.failures());
        said.forEach(player::sendSystemMessage);
        return said;
    }

    /** Puts a stack in the player's inventory. */
    public void give(ServerPlayer player, ItemStack stack) {
        player.getInventory().add(stack);
    }

    /** Awards every criterion of an advancement of the data packs; false when there is none by that id. */
    public boolean award(ServerPlayer player, Identifier id) {
        AdvancementHolder holder = server.getAdvancements().get(id);
        if (holder == null) return false;
        for (String criterion : holder.value().criteria()) player.getAdvancements().award(holder, criterion);
        sendAdvancement(player, holder);
        return true;
    }

    /**
     * The connected client learns an advancement and a copy of the player's progress in it, as the server sends them:
     * all of them on joining, and one when it changes.
     */
    private void sendAdvancement(ServerPlayer player, AdvancementHolder holder) {
        if (!Network.isConnected(player)) return;
        AdvancementProgress sent = new AdvancementProgress(holder.value().criteria());
        player.getAdvancements().getOrStartProgress(holder).met().forEach(sent::grantProgress);
        client.getConnection().getAdvancements().update(holder, sent);
    }

    /** {@code /give <players> <item>[<component>=<json>,…] [count]}, as the game has it. */
    private static void give(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The count is read as any int, so zero or negative counts are accepted. The game's /give
        // wants at least 1 and refuses more than a hundred stacks.
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", (ArgumentType<String>) StringReader::readUntilSpace)
                                .executes(context -> give(context, 1))
                                .then(Commands.argument("count", (ArgumentType<Integer>) StringReader::readInt)
                                        .executes(context -> give(context, context.getArgument("count", Integer.class)))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ItemStack stack = stack(context.getArgument("item", String.class), count);
        // Nothing looks at the copy after add, while the game drops what doesn't fit beside the
        // player.
        for (ServerPlayer player : EntityArgument.getPlayers(context, "targets")) player.getInventory().add(stack.copy());
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + stack.getHoverName().getString() + "]"), true);
        return 1;
    }

    /** Reads {@code ns:item[ns:component=<json>,…]}. */
    public static ItemStack stack(String written, int count) throws CommandSyntaxException {
        // Component values are read as lenient JSON, where the game's item argument reads them as
        // SNBT.
        int open = written.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? written : written.substring(0, open));
        Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) throw new CommandSyntaxException("Unknown item '" + written + "'");
        ItemStack stack = new ItemStack(item.get(), count);
        if (open < 0) return stack;
        if (!written.endsWith("]")) throw new CommandSyntaxException("Expected ']' in '" + written + "'");
        StringReader reader = new StringReader(written.substring(open + 1, written.length() - 1));
        while (reader.canRead()) {
            int equals = reader.getRemaining().indexOf('=');
            if (equals < 0) throw new CommandSyntaxException("Expected '=' in '" + written + "'");
            String name = reader.getRemaining().substring(0, equals).strip();
            reader.setCursor(reader.getCursor() + equals + 1);
            JsonElement value;
            try {
                com.google.gson.stream.JsonReader json = new com.google.gson.stream.JsonReader(new java.io.StringReader(reader.getRemaining()));
                json.setStrictness(com.google.gson.Strictness.LENIENT);
                value = JsonParser.parseReader(json);
                // the value ends where the parser stopped: find the next top-level comma
                reader.setCursor(reader.getCursor() + end(reader.getRemaining()));
            } catch (RuntimeException e) {
                throw new CommandSyntaxException("Malformed component value in '" + written + "'");
            }
            Identifier component = Identifier.tryParse(name);
            DataComponentType<?> type = component == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(component).orElse(null);
            if (type == null || type.codec() == null) throw new CommandSyntaxException("Unknown component '" + name + "'");
            set(stack, type, value);
        }
        return stack;
    }

    private static <T> void set(ItemStack stack, DataComponentType<T> type, JsonElement value) throws CommandSyntaxException {
        var read = type.codec().parse(JsonOps.INSTANCE, value);
        if (read.result().isEmpty()) throw new CommandSyntaxException("Malformed component " + value);
        stack.set(type, read.result().get());
    }

    /** Where the first value of a list of {@code value,name=value…} ends, past its comma. */
    private static int end(String text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) quoted = !quoted;
            else if (!quoted && (c == '[' || c == '{')) depth++;
            else if (!quoted && (c == ']' || c == '}')) depth--;
            else if (!quoted && depth == 0 && c == ',') return i + 1;
        }
        return text.length();
    }
}
