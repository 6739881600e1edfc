// Stand-in for the server (CraftBukkit's CraftServer): plugins, players, worlds, commands, the
// console grammar and one print method whose lines are also kept for takeOutput().
package org.bukkit.craftbukkit.v1_0_R1;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import eu.ixtator.importer.ImporterCallback;
import eu.ixtator.importer.permissions.PermissionsImporter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_0_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class CraftServer implements Server {
    private final File folder;
    private final File usercache;
    private final List<String> output = new ArrayList<>();
    private final CraftScheduler scheduler;
    private final JavaPluginManager pluginManager;
    private final Console console = new Console();
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    // Offline players made from a name, kept as the server keeps them: looked up by UUID, they have that name.
    private final Map<UUID, String> made = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private volatile boolean stopped;

    private CraftServer(File folder) {
        this.folder = folder;
        folder.mkdirs();
        // The name cache is a YAML file in this stub; the real server keeps it in usercache.json.
        usercache = new File(folder, "usercache.yml");
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(usercache);
        for (String key : cache.getKeys(false)) {
            try {
                known.put(UUID.fromString(key), cache.getString(key));
            } catch (IllegalArgumentException e) {
                // not a UUID
            }
        }
        world("world");
        scheduler = new CraftScheduler(this::print);
        pluginManager = new JavaPluginManager(this, new File(folder, "plugins"));
    }

    /**
     * Starts a server in the folder: loads each plugin location (a jar or a directory with
     * plugin.yml) with its own class loader and enables the plugins in depend order, on the main
     * thread.
     */
    public static synchronized CraftServer start(File folder, List<URL> pluginLocations) {
        if (Bukkit.getServer() != null)
            throw new IllegalStateException("A server is already running: stop it first");
        CraftServer server = new CraftServer(folder.getAbsoluteFile());
        Bukkit.setServer(server);
        try {
            server.scheduler.callSync(() -> {
                server.pluginManager.loadPlugins(pluginLocations);
                server.pluginManager.enablePlugins();
            });
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    // ---- output ----

    /** The one print method: writes to System.out and keeps the line for takeOutput(). */
    public void print(String text) {
        print("", text);
    }

    /** Prints each line of the text with the prefix. */
    public void print(String prefix, String text) {
        synchronized (output) {
            for (String line : String.valueOf(text).split("\n", -1)) {
                System.out.println(prefix + line);
                output.add(prefix + line);
            }
        }
    }

    /** Every line printed since the last call. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    // ---- harness ----

    /** Runs one console line on the main thread and waits for it. */
    public void command(String line) {
        if (line.trim().isEmpty())
            return;
        if (line.trim().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        if (stopped)
            throw new IllegalStateException("The server is stopped");
        try {
            scheduler.callSync(() -> run(line.stripLeading()));
        } catch (RuntimeException e) {
            print("ERROR Error running '" + line + "': " + e);
            e.printStackTrace();
        }
    }

    /** Waits until no task is due within about 1 s and no asynchronous task runs (at most ~30 s). */
    public void drain() {
        scheduler.drain();
    }

    /** Disables the plugins in reverse order on the main thread, then stops the threads. */
    public void stop() {
        synchronized (this) {
            if (stopped)
                return;
            stopped = true;
        }
        try {
            scheduler.callSync(pluginManager::disablePlugins);
        } catch (RuntimeException e) {
            print("ERROR Error disabling plugins: " + e);
            e.printStackTrace();
        }
        scheduler.shutdown();
        pluginManager.close();
        if (Bukkit.getServer() == this)
            Bukkit.setServer(null);
    }

    private void run(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join":
                if (w.length == 2 || w.length == 3)
                    join(w[1], w.length == 3 ? w[2] : "world");
                else
                    print("Usage: join <player> [world]");
                return;
            case "quit":
                if (w.length != 2) {
                    print("Usage: quit <player>");
                    return;
                }
                quit(w[1]);
                return;
            case "world":
                if (w.length != 3) {
                    print("Usage: world <player> <world>");
                    return;
                }
                changeWorld(w[1], w[2]);
                return;
            case "as":
                if (w.length < 3) {
                    print("Usage: as <player> <command line>");
                    return;
                }
                CraftPlayer sender = online(w[1]);
                if (sender != null)
                    dispatchCommand(sender, rest(line, 2).trim());
                return;
            case "op":
                if (w.length != 2) {
                    print("Usage: op <player>");
                    return;
                }
                OfflinePlayer target = getOfflinePlayer(w[1]);
                setOp(target.getUniqueId(), true);
                print("Made " + target.getName() + " a server operator");
                return;
            case "perm":
                if (w.length != 3) {
                    print("Usage: perm <player> <node>");
                    return;
                }
                CraftPlayer permPlayer = online(w[1]);
                if (permPlayer != null)
                    print(String.valueOf(permPlayer.hasPermission(w[2])));
                return;
            case "name":
                if (w.length != 2) {
                    print("Usage: name <player>");
                    return;
                }
                CraftPlayer namePlayer = online(w[1]);
                if (namePlayer != null)
                    print(namePlayer.getDisplayName());
                return;
            case "build":
                if (w.length != 3) {
                    print("Usage: build <player> place|break|ignite|fill|empty|hanging|cauldron");
                    return;
                }
                build(w[1], w[2].toLowerCase(Locale.ROOT));
                return;
            case "tab":
                if (w.length < 3) {
                    print("Usage: tab <player|console> <command line>");
                    return;
                }
                CommandSender tabSender = w[1].equalsIgnoreCase("console") ? console : online(w[1]);
                if (tabSender != null)
                    print(tabComplete(tabSender, rest(line, 2)).toString());
                return;
            case "importer":
                importer(w);
                return;
            default:
                dispatchCommand(console, line.trim());
        }
    }

    /** The line after its first n words (leading blanks removed, trailing ones kept). */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int blank = 0;
            while (blank < s.length() && !Character.isWhitespace(s.charAt(blank)))
                blank++;
            s = s.substring(blank).stripLeading();
        }
        return s;
    }

    private CraftPlayer online(String name) {
        CraftPlayer player = (CraftPlayer) getPlayer(name);
        if (player == null)
            print("Player " + name + " is not online");
        return player;
    }

    private void join(String name, String worldName) {
        if (getPlayer(name) != null) {
            print(name + " is already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CraftPlayer player = new CraftPlayer(this, name, uuid, world(worldName));
        synchronized (online) {
            online.put(name.toLowerCase(Locale.ROOT), player);
        }
        remember(uuid, name);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty())
            print(event.getJoinMessage());
    }

    private void quit(String name) {
        CraftPlayer player = online(name);
        if (player == null)
            return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        synchronized (online) {
            online.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty())
            print(event.getQuitMessage());
    }

    private void changeWorld(String name, String worldName) {
        CraftPlayer player = online(name);
        if (player == null)
            return;
        player.setWorld(world(worldName));
        pluginManager.callEvent(new PlayerChangedWorldEvent(player));
    }

    private void build(String name, String kind) {
        CraftPlayer player = online(name);
        if (player == null)
            return;
        Event event;
        switch (kind) {
            case "place": event = new BlockPlaceEvent(player); break;
            case "break": event = new BlockBreakEvent(player); break;
            case "ignite": event = new BlockIgniteEvent(player); break;
            case "fill": event = new PlayerBucketFillEvent(player); break;
            case "empty": event = new PlayerBucketEmptyEvent(player); break;
            case "hanging": event = new HangingBreakByEntityEvent(player); break;
            case "cauldron": event = new CauldronLevelChangeEvent(player); break;
            default:
                print("Usage: build <player> place|break|ignite|fill|empty|hanging|cauldron");
                return;
        }
        pluginManager.callEvent(event);
        print(((Cancellable) event).isCancelled() ? "cancelled" : "allowed");
    }

    /** Completes the last word of the line ("" after a trailing blank); the command name alone lists commands. */
    private List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (String label : pluginManager.getCommandLabels()) {
                if (label.startsWith(line.toLowerCase(Locale.ROOT)))
                    labels.add(label);
            }
            Collections.sort(labels);
            return labels;
        }
        String label = line.substring(0, space);
        PluginCommand command = pluginManager.getCommand(label);
        if (command == null)
            return new ArrayList<>();
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            List<String> result = command.tabComplete(sender, label.toLowerCase(Locale.ROOT), args);
            return result == null ? new ArrayList<>() : result;
        } catch (Throwable e) {
            print("ERROR Exception when " + sender.getName() + " attempted to tab complete " + line + ": " + e);
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private void importer(String[] w) {
        String usage = "Usage: importer rank|ranks <player> | prefix|suffix <player> [world [ladder]]"
                + " | permission <player> <node> [world]";
        if (w.length < 3) {
            print(usage);
            return;
        }
        PermissionsImporter importer = PermissionsImporter.get("PowerPerms");
        if (importer == null) {
            print("importer: no importer registered for PowerPerms");
            return;
        }
        OfflinePlayer player = getOfflinePlayer(w[2]);
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "rank":
                importer.getRank(player, answer());
                return;
            case "ranks":
                importer.getRanks(player, answer());
                return;
            case "prefix":
                if (w.length == 3)
                    importer.getPrefix(player, answer());
                else if (w.length == 4)
                    importer.getPrefix(player, w[3], answer());
                else
                    importer.getPrefix(player, w[3], w[4], answer());
                return;
            case "suffix":
                if (w.length == 3)
                    importer.getSuffix(player, answer());
                else if (w.length == 4)
                    importer.getSuffix(player, w[3], answer());
                else
                    importer.getSuffix(player, w[3], w[4], answer());
                return;
            case "permission":
                if (w.length < 4)
                    print(usage);
                else if (w.length == 4)
                    importer.hasPermission(player, w[3], answer());
                else
                    importer.hasPermission(player, w[3], w[4], answer());
                return;
            default:
                print(usage);
        }
    }

    private <T> ImporterCallback<T> answer() {
        return new ImporterCallback<T>() {
            @Override
            public void onCall(T value) {
                print("importer: " + value);
            }
        };
    }

    // ---- players, ops, worlds ----

    private void remember(UUID uuid, String name) {
        synchronized (known) {
            if (name.equals(known.get(uuid)))
                return;
            known.put(uuid, name);
            YamlConfiguration cache = new YamlConfiguration();
            known.forEach((id, n) -> cache.set(id.toString(), n));
            try {
                cache.save(usercache);
            } catch (IOException e) {
                print("WARN Could not save " + usercache + ": " + e);
            }
        }
    }

    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    /**
     * Operators are kept only in memory in this stub and start empty at each start, unlike the
     * real server, which saves them to ops.json and loads them from it.
     */
    public void setOp(UUID uuid, boolean value) {
        if (value)
            ops.add(uuid);
        else
            ops.remove(uuid);
    }

    private CraftWorld world(String name) {
        synchronized (worlds) {
            // In this stub, any world name makes a world the first time it is used (case ignored,
            // first spelling kept), while the real server has only the worlds it has loaded or
            // created.
            return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new CraftWorld(name));
        }
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // This stub returns a snapshot copied under the lock, so a player who joins after the
            // call is not in it; the real server returns a live unmodifiable view of its player
            // list.
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    /** The online player with exactly this name, case ignored. */
    @Override
    public Player getPlayer(String name) {
        // Bukkit's getPlayer(String) falls back to an online player whose name starts with the
        // text, but this stub does no prefix match: "Ste" finds no "Steve".
        synchronized (online) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            for (CraftPlayer player : online.values()) {
                if (player.getUniqueId().equals(id))
                    return player;
            }
            return null;
        }
    }

    /** The online player, else a known offline player, else an offline player made from the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        if (player != null)
            return player;
        synchronized (known) {
            for (Map.Entry<UUID, String> e : known.entrySet()) {
                if (e.getValue() != null && e.getValue().equalsIgnoreCase(name))
                    return new CraftOfflinePlayer(e.getKey(), e.getValue());
            }
        }
        // An unknown name always gets the offline-mode UUID built from "OfflinePlayer:" and the
        // name in this stub; a server in online mode asks the profile service for the UUID
        // instead.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        made.put(uuid, name);
        return new CraftOfflinePlayer(uuid, name);
    }

    /** The online player, else an offline player with the remembered or looked-up name (null if neither). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null)
            return player;
        synchronized (known) {
            return new CraftOfflinePlayer(id, known.containsKey(id) ? known.get(id) : made.get(id));
        }
    }

    /** Runs the command that has the line's first word as name or alias (any case). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = parts.length == 0 ? null : pluginManager.getCommand(parts[0]);
        if (command == null) {
            // The real server sends a longer, configurable reply for an unknown command, while
            // this stub always sends this fixed text.
            sender.sendMessage("Unknown command.");
            return false;
        }
        try {
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            System.err.println("Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName());
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    /** Stand-in for the server's CraftWorld: a world by name. */
    public static final class CraftWorld implements World {
        private final String name;

        CraftWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** Stand-in for the server's CraftOfflinePlayer: a player who is not online (not a Player). */
    public final class CraftOfflinePlayer implements OfflinePlayer {
        private final UUID uuid;
        private final String name;

        CraftOfflinePlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOp() {
            return CraftServer.this.isOp(uuid);
        }
    }

    /** Stand-in for the server's console sender: its messages are printed as they are; permissions as for an operator. */
    private final class Console implements ConsoleCommandSender {
        private final PermissibleBase perm = new PermissibleBase(this);

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return perm.hasPermission(name);
        }

        @Override
        public boolean hasPermission(Permission permission) {
            return perm.hasPermission(permission);
        }

        @Override
        public PermissionAttachment addAttachment(Plugin plugin) {
            return perm.addAttachment(plugin);
        }

        @Override
        public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
            return perm.addAttachment(plugin, name, value, ticks);
        }

        @Override
        public void removeAttachment(PermissionAttachment attachment) {
            perm.removeAttachment(attachment);
        }
    }
}
