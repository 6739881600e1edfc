// Stand-in for the server's CraftPlayer: one object per login; what it is sent is printed as
// "[<name>] <text>".
package org.bukkit.craftbukkit.v1_0_R1.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_0_R1.CraftServer;
import org.bukkit.entity.Player;

/**
 * Unlike the server's class, sent text and Spigot components, flattened to legacy text, are handed
 * to the server's print method rather than delivered to a client connection.
 */
public class CraftPlayer extends CraftHumanEntity implements Player {
    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private volatile String displayName;
    private volatile World world;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            CraftPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    };

    public CraftPlayer(CraftServer server, String name, UUID uuid, World world) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.displayName = name;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True while this login is the one the server keeps for the name. */
    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] ", message);
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }
}
