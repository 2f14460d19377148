// Stand-in for Minecraft's MinecraftServer: the integrated server's state (its level, players, recipes, structures, packs, commands, ticks).
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class MinecraftServer {
    private final ResourceManager resourceManager;
    private final RecipeManager recipeManager;
    private final StructureTemplateManager structureManager;
    private final RegistryAccess registryAccess = RegistryAccess.BUILT_IN;
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final ServerLevel level;
    private int tickCount;

    /** A server over the given data packs, recipes and structures, with one level. */
    public MinecraftServer(ResourceManager resourceManager, RecipeManager recipeManager, StructureTemplateManager structureManager) {
        this.resourceManager = resourceManager;
        this.recipeManager = recipeManager;
        this.structureManager = structureManager;
        this.level = new ServerLevel(this);
    }

    /** Counts one tick. */
    public void tick() {
        // Only counts the tick, unlike Minecraft, whose tick also runs the levels, connections and
        // players.
        tickCount++;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return level;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    /** A console source with full permissions. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, Commands.LEVEL_OWNERS);
    }
}
