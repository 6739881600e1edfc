/*
 * Runs the /powerperms command and its tab completion, which manage the default rank and, for a
 * player or a rank, the ranks, prefix, suffix, build options and permissions. onCommand reads the
 * first argument and resolves a target: a Rank from plugin.ranks, an online PermissiblePlayer, or
 * an offline player loaded through PlayerLoader, whose callback calls back into call. call then
 * branches on args[2] and acts on the target's Ranks, OptionSet or permission list. Changes finish
 * in DataCallback lambdas that report through plugin.notify or reply to the sender. Listings are
 * built as lines of strings and clickable components, paged for players and printed plainly for
 * the console.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.core.MainCommand;
import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.Completes;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.Placeholders;
import eu.ixtator.core.utils.StringUtils;
import eu.ixtator.core.utils.TextList;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;
import eu.ixtator.powerperms.permissible.PowerPermsPermissible;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

@SuppressWarnings("all")
public class PowerPerms extends MainCommand implements TabCompleter {
	
	/**
	 * Narrows the base class's plugin reference to Main, which gives access to ranks, config
	 * handling, notify and the permissible-player lookup used everywhere below.
	 */
	private Main plugin = (Main) super.plugin;
	
	public PowerPerms() {
		// Passes the Main plugin instance, the green color and the command name "powerperms" to
		// MainCommand; the color comes back later as super.color in the help listing.
		super(Main.getPlugin(Main.class), ChatColor.GREEN, "powerperms");
	}
	
	/**
	 * Builds suggestions for the argument now being typed: args.length is the 1-based position of
	 * that argument. Every branch returns completes.list, so an unmatched position yields whatever
	 * Completes holds without additions.
	 */
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String text, String[] args) {
		final Completes completes = new Completes(args);
		switch (args.length){
			case 1:
				// Root subcommands are offered only when the sender has the matching node, e.g.
				// "reload" needs powerperms.reload.
				for(String arg : new String[] { "help", "version", "reload", "player", "rank", "default" }){
					if(cperm(sender, "powerperms."+arg))
						completes.add(arg);
				}
				return completes.list;
			case 2:
				if((args[0].equalsIgnoreCase("default") && cperm(sender, "powerperms.default.set")) || (args[0].equalsIgnoreCase("rank") && cperm(sender, "powerperms.rank")))
					addRanks(completes);
				if(args[0].equalsIgnoreCase("player") && cperm(sender, "powerperms.player"))
					addPlayers(completes);
				return completes.list;
			case 3:
				// At position 3, "rank" is offered only for players, since only players have an
				// assigned rank; prefix, suffix, build and permissions each need their own node,
				// e.g. powerperms.rank.prefix.
				if(args[0].equalsIgnoreCase("player") && cperm(sender, "powerperms.player.rank"))
					completes.add("rank");
				if(args[0].equalsIgnoreCase("player") || args[0].equalsIgnoreCase("rank")) {
					for (String arg : new String[] {"prefix", "suffix", "build", "permissions"}) {
						if (cperm(sender, "powerperms." + args[0] + "." + arg))
							completes.add(arg);
					}
				}
				return completes.list;
			case 4:
				if(args[0].equalsIgnoreCase("player") && args[2].equalsIgnoreCase("rank")
						&& (cperm(sender, "powerperms.player.rank.main") || cperm(sender, "powerperms.player.rank.temp"))){
					// Only online players are checked for the exempt node. Offline or unknown
					// names still get rank suggestions.
					final Player player = Bukkit.getPlayer(args[1]);
					// Passing the sender makes addRanks drop ranks the sender may not assign.
					if(player == null || !player.hasPermission("powerperms.player.rank.exempt"))
						addRanks(completes, sender);
				}
				if(args[0].equalsIgnoreCase("player") || args[0].equalsIgnoreCase("rank")) {
					if (args[2].equalsIgnoreCase("prefix") || args[2].equalsIgnoreCase("suffix") || args[2].equalsIgnoreCase("build"))
						completes.add("global").add("world");
					if (args[2].equalsIgnoreCase("permissions")) {
						completes.add("list");
						if (cperm(sender, "powerperms." + args[0] + ".permissions.add.main") || cperm(sender, "powerperms." + args[0] + ".permissions.add.temp"))
							completes.add("add");
						if (cperm(sender, "powerperms." + args[0] + ".permissions.remove"))
							completes.add("remove");
					}
				}
				return completes.list;
			// At position 5 the scope word is known, so "world" leads to world names, and
			// permission add or remove leads to the global/world choice.
			case 5:
				if(args[0].equalsIgnoreCase("player") || args[0].equalsIgnoreCase("rank")) {
					if (args[2].equalsIgnoreCase("prefix") || args[2].equalsIgnoreCase("suffix") || args[2].equalsIgnoreCase("build")) {
						if (args[3].equalsIgnoreCase("world"))
							addWorlds(completes);
					} else if (args[2].equalsIgnoreCase("permissions") && (args[3].equalsIgnoreCase("add") || args[3].equalsIgnoreCase("remove")))
						completes.add("global").add("world");
				}
				return completes.list;
			// Case 6 is "... global <permission>" or "... world <world>", case 7 "... world <world> <permission>".
			case 6:
			case 7:
				if((args[0].equalsIgnoreCase("player") || args[0].equalsIgnoreCase("rank")) && args[2].equalsIgnoreCase("permissions")) {
					// For "... permissions add|remove world" the sixth argument is the world name.
					// Permission suggestions come only for remove, at position 6 after "global" or
					// position 7 after "world <world>".
					if (args.length == 6 && args[4].equalsIgnoreCase("world"))
						addWorlds(completes);
					else if (args[3].equalsIgnoreCase("remove") && args[4].equalsIgnoreCase(args.length == 6 ? "global" : "world")) {
						final Player player = Bukkit.getPlayer(args[1]);
						final List<Permission> permissions;
						// Only online players and existing ranks can offer their current
						// permissions; for any other target the list is returned with no
						// additions.
						if (args[0].equalsIgnoreCase("player") && player != null) {
							permissions = plugin.getPermissiblePlayer(player).getPermissions();
						} else if (args[0].equalsIgnoreCase("rank") && plugin.ranks.containsKey(args[1])) {
							permissions = plugin.ranks.get(args[1]).getPermissions();
						} else
							return completes.list;
						permissions.forEach(p -> {
							// Denied permissions are suggested with a leading "-", the same form
							// the remove command takes. A typed "-Fly" is lowercased and then
							// matches the stored "fly" with state false, which is suggested as
							// "-fly".
							String perm = (p.getState() ? "" : "-") + p.getPermission().toLowerCase();
							if (perm.startsWith(args[args.length - 1].toLowerCase()))
								completes.add(perm);
						});
					}
				}
				return completes.list;
			default:
				return completes.list;
		}
	}
	
	/**
	 * Silent permission test for tab completion. Unlike perm, it sends no "no-permission" message,
	 * so typing never produces chat noise.
	 */
	private final boolean cperm(CommandSender sender, String perm){
		return sender.hasPermission(perm.toLowerCase());
	}
	
	private final void addWorlds(Completes completes){
		Bukkit.getServer().getWorlds().forEach(w -> completes.add(w.getName()));
	}
	
	private final void addPlayers(Completes completes){
		Bukkit.getOnlinePlayers().forEach(p -> completes.add(p.getName()));
	}
	
	private final void addRanks(Completes completes){
		addRanks(completes, null);
	}
	
	/**
	 * With a null sender every rank key is suggested. Otherwise each rank needs
	 * powerperms.player.rank.assign.<rank>.
	 */
	private final void addRanks(Completes completes, CommandSender sender){
		plugin.ranks.keySet().forEach(r -> {
			if(sender != null && !cperm(sender, "powerperms.player.rank.assign."+r))
				return;
			completes.add(r);
		});
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		// The "processing" line is sent before any argument or permission check, so every
		// invocation produces it.
		sender.sendMessage(StringUtils.colors("&7&oProcessing command..."));
		final LanguagePlayer msg = plugin.getPermissiblePlayer(sender);
		final int len = args.length;
		// The base command gets the first chance at the arguments after the empty case. When it
		// returns true, nothing below runs.
		if(len == 0) return help(msg, label);
		if(super.onCommand(sender, command, label, args)) return true;
		if(args[0].equalsIgnoreCase("default")){
			// Even reading the current default rank needs powerperms.rank.default. Setting it also
			// needs the .set node.
			if(!perm(sender, "powerperms.rank.default")) return true;
			if(len == 1){
				// A null key is looked up as the default rank, which config's "default" names.
				final String rank = plugin.ranks.get(null).name;
				msg.sendMessage("default", new Placeholders().add("%rank%", rank).get());
				return true;
			}else{
				if(!perm(sender, "powerperms.rank.default.set")) return true;
				if(plugin.ranks.get(args[1]) == null){
					msg.sendMessage("rank-does-not-exist", null);
					return true;
				}else{
					// The new default is written to config.yml and saved, and it also replaces the
					// null-keyed entry in memory, so it applies at once without a reload.
					plugin.getConfig("config.yml").set("default", args[1]);
					plugin.saveConfig("config.yml");
					plugin.ranks.put(null, plugin.ranks.get(args[1]));
					plugin.notify("default-set", new Placeholders().add("%sender%", sender.getName()).add("%rank%", args[1]).get());
					return true;
				}
			}
		}
		if(args[0].equalsIgnoreCase("player")){
			// For "player" the usage reply comes before the permission check, so a bare "player"
			// answers even senders without powerperms.player.
			if(len == 1) return usage(msg, label);
			if(!perm(sender, "powerperms.player")) return true;
			// Online players are served from their loaded PermissiblePlayer. Otherwise the offline
			// path loads the player and resumes in PlayerLoader.onCall with the same arguments.
			if(Bukkit.getPlayer(args[1]) != null) {
				final PermissiblePlayer permissiblePlayer = plugin.getPermissiblePlayer(Bukkit.getPlayer(args[1]));
				if (permissiblePlayer != null) {
					call(permissiblePlayer, sender, label, args);
					return true;
				}
			}
			if(Bukkit.getOfflinePlayer(args[1]) != null){
				new PlayerLoader(this, Bukkit.getOfflinePlayer(args[1]), sender, label, args).load();
				return true;
			}
			msg.sendMessage("player-not-found", null);
			return true;
		}
		if(args[0].equalsIgnoreCase("rank")){
			if(!perm(sender, "powerperms.rank")) return true;
			if(len == 1) return usage(msg, label);
			// Rank names are looked up exactly as typed here, while the rank-assignment path
			// lowercases its argument.
			if(!plugin.ranks.containsKey(args[1])){
				msg.sendMessage("rank-does-not-exist", null);
				return true;
			}
			call(plugin.ranks.get(args[1]), sender, label, args);
			return true;
		}
		return help(msg, label);
	}
	
	/**
	 * Handles everything from args[2] on, for a rank or a (possibly offline) player. type
	 * ("player" or "rank") becomes part of every node and message key. For example, "rank" gives
	 * the node prefix "powerperms.rank." and keys such as "rank-global-option-removed". Any other
	 * Permissible subtype is ignored.
	 */
	private final void call(PowerPermsPermissible permissible, CommandSender sender, String label, String[] args){
		final Map<String, String> labelpl = new Placeholders().add("%label%", label).get();
		final String type = args[0].toLowerCase(), name, cname;
		if(permissible instanceof Rank){
			name = ((Rank) permissible).name;
			cname = "rank &9"+name;
		}else if(permissible instanceof OfflinePermissiblePlayer){
			name = ((OfflinePermissiblePlayer) permissible).offlinePlayer.getName();
			cname = "player &9"+name;
		}else
			return;
		final LanguagePlayer msg = plugin.getPermissiblePlayer(sender);
		final String perm = "powerperms."+type+".";
		// With only a target given, players see one clickable SHOW line per section they have
		// permission for. The console gets a hint instead, because the lines are interactive.
		if(args.length == 2){
			sender.sendMessage(StringUtils.colors("&6== &aInfo for "+cname+" &6=="));
			if(sender instanceof Player){
				final String cmd = label+" "+args[0]+" "+name+" ";
				if(type.equals("player"))
					infoComponents(sender, perm+"rank", "Ranks", cmd+"rank");
				infoComponents(sender, perm+"prefix", "Prefixes", cmd+"prefix");
				infoComponents(sender, perm+"suffix", "Suffixes", cmd+"suffix");
				infoComponents(sender, perm+"build", "Build", cmd+"build");
				infoComponents(sender, perm+"permissions", "Permissions", cmd+"permissions list");
			}else{
				sender.sendMessage(StringUtils.colors("&cUse more specific commands to show information about this "+type+"."));
			}
			sender.sendMessage(StringUtils.colors("&6==============="));
			return;
		}
		if(type.equals("player") && args[2].equalsIgnoreCase("rank")){
			if(!perm(sender, perm+"rank")) return;
			final OfflinePermissiblePlayer pl = (OfflinePermissiblePlayer) permissible;
			final Ranks ranks = pl.getRanks();
			if(args.length == 3){
				// An undercover player is shown to senders without the undercover node with their
				// undercover rank as main and no temporary ranks. Senders with the node see the
				// real ranks plus the undercover rank.
				final boolean ucp = sender.hasPermission(perm+"rank.undercover"), uc = pl.isUndercover();
				final Rank main = uc && !ucp ? ranks.getUndercover() : ranks.getMain();
				sender.sendMessage(StringUtils.colors("&6== &aRanks of "+cname+" &6=="));
				sender.sendMessage(StringUtils.colors("&aMain rank: &2" + main.name));
				if(!uc || ucp){
					final TreeMap<Date, Rank> temp = ranks.getTemp();
					if(temp.isEmpty()){
						sender.sendMessage(StringUtils.colors("&aTemporary rank: &2None"));
					}else if(temp.size() == 1){
						// A single temporary rank is printed inline. Several are printed as a list
						// in the TreeMap's key order, one line each with a REMOVE button.
						rankComponents(sender, label, args[1], temp.firstKey(), temp.firstEntry().getValue(), true);
					}else if(temp.size() > 1){
						sender.sendMessage(StringUtils.colors("&aTemporary ranks:"));
						temp.forEach((date, tempRank) -> rankComponents(sender, label, args[1], date, tempRank, false));
					}
				}
				if(uc && ucp) sender.sendMessage(StringUtils.colors("&aUndercover: "+ranks.getUndercover().name));
				sender.sendMessage(StringUtils.colors("&6========================="));
				return;
			}
			// The exempt check runs against the target player, not the sender, and blocks every
			// change to that player's rank.
			if(pl.hasPermission(perm + "rank.exempt")) {
				msg.sendMessage("player-rank-exempt-perm", new Placeholders().add("%player%", name).get());
				return;
			}
			// More than four arguments means a temporary change (a time or an expiry follows), so
			// the .temp node is needed; otherwise .main. "-r 20190101120000" is five arguments and
			// therefore needs .temp.
			if(!perm(sender, perm+"rank."+(args.length > 4 ? "temp" : "main"))) return;
			if(args[3].equalsIgnoreCase("-r")){
				// "-r" with nothing after it resets the main rank to the current default rank.
				if(args.length == 4){
					final Rank def = plugin.ranks.get(null);
					ranks.setMain(def, DataCallback.of(o -> plugin.notify("player-rank-set", new Placeholders()
							.add("%sender%", sender.getName())
							.add("%player%", name)
							.add("%rank%", def.name)
							.get())));
					return;
				}
				Date date;
				try{
					// "-r <expiry>" names a temporary rank by its expiry. The argument is parsed
					// by the single-string Date constructor, and a parse failure reports
					// invalid-date.
					date = new Date(args[4]);
				}catch(IllegalArgumentException e){
					msg.sendMessage("invalid-date", null);
					return;
				}
				// The rank is read before removal so the success message can still name it.
				final Rank tr = ranks.getTemp().get(date);
				ranks.removeTemp(date, DataCallback.of(success -> {
					if(success){
						plugin.notify("player-rank-removed", new Placeholders()
								.add("%sender%", sender.getName())
								.add("%player%", name)
								.add("%rank%", tr.name)
								.add("%expiry%", date.toString())
								.get());
					}else{
						msg.sendMessage("option-not-found", new Placeholders().add("%option%", "rank").get());
					}
				}));
				return;
			}
			// Ranks are looked up lowercased, and the assign node uses the lowercased argument,
			// e.g. powerperms.player.rank.assign.vip.
			Rank rank = plugin.ranks.get(args[3].toLowerCase());
			if(rank == null){
				msg.sendMessage("rank-does-not-exist", null);
				return;
			}
			if(!sender.hasPermission(perm+"rank.assign."+args[3].toLowerCase())){
				msg.sendMessage("player-rank-assign-perm", new Placeholders().add("%rank%", rank.name).get());
				return;
			}
			if(args.length == 4){
				ranks.setMain(rank, DataCallback.of(o -> plugin.notify("player-rank-set", new Placeholders()
						.add("%sender%", sender.getName())
						.add("%player%", name)
						.add("%rank%", rank.name)
						.get())));
				return;
			}
			// Each trailing argument is added to a fresh Date, so "vip 2d 12h" calls add("2d") and
			// then add("12h"). Any piece that fails parsing aborts the whole command before
			// anything changes.
			Date date = new Date();
			try{
				for(int i = 4; i < args.length; i++) date.add(args[i]);
			}catch(IllegalArgumentException e){
				msg.sendMessage("invalid-date", null);
				return;
			}
			ranks.addTemp(date, rank, DataCallback.of(o -> plugin.notify("player-rank-set-temp", new Placeholders()
					.add("%sender%", sender.getName())
					.add("%player%", name)
					.add("%rank%", rank.name)
					.add("%time%", date.toString())
					.get())));
			return;
		}
		// Ranks are handled above, so the RANK option type is left out here. Anything that yields
		// no option type falls through to the permissions and usage handling.
		final OptionType<?> optionType = OptionType.valueOf(args[2]);
		if(optionType != null && optionType != OptionType.RANK){
			final String operm = perm + optionType.name;
			if(!perm(sender, operm)) return;
			final OptionSet<?> optionSet = permissible.getOptions(optionType);
			// Option entries are keyed by world name, with a null key for the global option. The
			// raw cast gives access to the stream of those entries.
			Stream<Map.Entry<String, Option<?>>> stream = ((OptionSet) optionSet).stream();
			// length is the index where a value would start. It is 3 with no scope, 4 after
			// "global" and 5 after "world <w>". For example, "rank admin prefix world nether" has
			// five arguments, so it lists. Adding "&cX" gives six, and args[5] becomes the value.
			int length = 3;
			String world = null;
			if(args.length > 3){
				if(args[3].equalsIgnoreCase("global")){
					length = 4;
					stream = stream.filter(e -> e.getKey() == null);
				}else if(args[3].equalsIgnoreCase("world")){
					length = 5;
					if(args.length == 4){
						msg.sendMessage("option-usage", labelpl);
						return;
					}
					world = args[4];
					stream = stream.filter(e -> e.getKey() != null && e.getKey().equalsIgnoreCase(args[4]));
				}else{
					msg.sendMessage("option-usage", labelpl);
					return;
				}
			}
			// When no value follows the scope, the matching entries are listed instead of changed.
			// Unscoped listing (length 3) adds a global or per-world heading for each entry.
			if(args.length == length){
				final List<Object> lines = new ArrayList<>();
				final String utype = String.valueOf(optionType.data.charAt(0)).toUpperCase()+optionType.data.substring(1);
				final int optionLength = length;
				stream
						.forEach(entry -> {
							// A dash separator line is inserted whenever the line count stands at
							// 1, 11, 21 and so on when an entry starts.
							if(lines.size() % 10 == 1) lines.add(StringUtils.colors("&7-"));
							if(optionLength == 3){
								final String w = entry.getKey() == null ? "&6Global &a"+optionType.data+":" : "&a"+utype+" for world &6"+entry.getKey()+"&a:";
								lines.add(StringUtils.colors(w));
							}
							final Option<?> entryOption = entry.getValue();
							lines.add(StringUtils.colors("&aMain " + optionType.name + ": &2" + none(entryOption.getMain())));
							final TreeMap<Date, ?> tempOptions = entryOption.getTemp();
							if (tempOptions.isEmpty()) {
								lines.add(StringUtils.colors("&aTemporary " + optionType.name + ": &2None"));
							} else if (tempOptions.size() == 1) {
								final String line = StringUtils.colors("&aTemporary " + optionType.name + ": &2" + tempOptions.firstEntry().getValue().toString() + " &7(&aExpires: " + tempOptions.firstKey().toString() + "&7)");
								// A REMOVE button is attached only for players holding the .temp
								// node. Clicking it runs the same command with "-r <expiry>" for
								// that entry's scope.
								if (sender instanceof Player && sender.hasPermission(operm + ".temp")) {
									lines.add(optionComponents(line, label
											+ " " + type + " " + name + " "
											+ optionType.name
											+ " " + (entryOption.world == null ? "global" : "world " + entryOption.world),
											tempOptions.firstKey().rawString()));
								} else {
									lines.add(line);
								}
							} else if (tempOptions.size() > 1) {
								lines.add(StringUtils.colors("&aTemporary " + optionType.data + ":"));
								tempOptions.forEach((date, value) -> {
									final String line = StringUtils.colors("&7- &2"+value.toString()+" &7(&aExpires: "+date.toString()+"&7)");
									if(sender instanceof Player && sender.hasPermission(operm + ".temp")){
										lines.add(optionComponents(line, label
												+ " " + type + " " + name + " "
												+ optionType.name
												+ " " + (entryOption.world == null ? "global" : "world " + entryOption.world),
												date.rawString()));
									}else{
										lines.add(line);
									}
								});
							}
						});
				final StringBuilder topb = new StringBuilder("&6== &a");
				if(length == 4){
					topb.append("Global "+optionType.data);
				}else{
					topb.append(utype);
				}
				topb.append(" of "+cname);
				if(length == 5) topb.append(" &afor world "+world);
				topb.append(" &6==");
				final String top = StringUtils.colors(topb.toString());
				// Console output is only reached by non-players. For them every line added above
				// is a String, because component arrays are added only for Player senders, which
				// keeps the String view from castList consistent.
				if(sender instanceof Player)
					new TextList((Player) sender, top, net.md_5.bungee.api.ChatColor.GOLD, net.md_5.bungee.api.ChatColor.GREEN, lines).show(1);
				else{
					sender.sendMessage(top);
					castList(lines, "").forEach(sender::sendMessage);
					sender.sendMessage(net.md_5.bungee.api.ChatColor.GOLD+"=========================");
				}
				return;
			}
			final String value = args[length];
			final String finalWorld = world;
			// A missing option for the scope is created with a null value, so both removal and
			// setting always have an Option to work on.
			Option<?> option = optionSet.getOption(world);
			if(option == null) option = ((OptionSet) optionSet).newOption(world, permissible, (Object) null);
			if(value.equalsIgnoreCase("-r")){
				// A date after "-r" selects the temporary value with that expiry and needs .temp.
				// Plain "-r" clears the main value and needs .main.
				if(!perm(sender, operm+(args.length > length + 1 ? ".temp" : ".main"))) return;
				final String msgname = type + "-" + (world == null ? "global" : "world") + "-option-removed";
				final Placeholders placeholders = new Placeholders()
						.add("%sender%", sender.getName())
						.add("%"+type+"%", name)
						.add("%option%", optionType.name);
				if(world != null) placeholders.add("%world%", world);
				if(args.length > length + 1){
					final Date expiry;
					try{
						expiry = new Date(args[length + 1]);
					}catch(IllegalArgumentException e){
						msg.sendMessage("invalid-date", null);
						return;
					}
					placeholders.add("%expiry%", expiry.toString());
					// The removed value is captured before removal, because the callback can no
					// longer read it from the option.
					placeholders.add("%value%", option.getTemp().get(expiry) == null ? "none" : option.getTemp().get(expiry).toString());
					option.removeTemp(expiry, DataCallback.of(r -> {
						if(r)
							plugin.notify(msgname+"-temp", placeholders.get());
						else
							msg.sendMessage("option-not-found", new Placeholders().add("%option%", optionType.name).get());
					}));
					return;
				}
				placeholders.add("%value%", option.getMain() == null ? "none" : option.getMain().toString());
				option.setMain(null, DataCallback.of(o -> plugin.notify(msgname, placeholders.get())));
				return;
			}
			final Date expiry;
			// A value with nothing after it sets the main option. Trailing time arguments make it
			// temporary, parsed the same way as for ranks.
			if(args.length == length + 1) expiry = null;
			else{
				expiry = new Date();
				try{
					for(int i = length + 1; i < args.length; i++) expiry.add(args[i]);
				}catch(IllegalArgumentException e){
					msg.sendMessage("invalid-date", null);
					return;
				}
			}
			// The main/temp permission check comes after date parsing, so a bad time reports
			// invalid-date even to senders who lack the node.
			if(!perm(sender, perm + optionType.name + (expiry == null ? ".main" : ".temp"))) return;
			OptionType.set(option, value, expiry, DataCallback.of(o -> {
				final Placeholders setPlaceholders = new Placeholders()
						.add("%sender%", sender.getName())
						.add("%"+type+"%", name)
						.add("%option%", optionType.name)
						.add("%value%", value);
				if(finalWorld != null)
					setPlaceholders.add("%world%", finalWorld);
				if(expiry != null)
					setPlaceholders.add("%time%", expiry.toString());
				// args[3] is always "global" or "world" here, because length 3 only occurs with
				// exactly three arguments, which is the listing case.
				final String msgname = type + "-" + args[3].toLowerCase() + "-option-set" + (expiry != null ? "-temp" : "");
				plugin.notify(msgname, setPlaceholders.get());
			}));
			return;
		}
		if(args[2].equalsIgnoreCase("permissions")){
			if(!perm(sender, perm+"permissions")) return;
			if(args.length < 4){
				msg.sendMessage("permissions-usage", labelpl);
				return;
			}
			// length is the index of the permission argument: 4 with no scope, 5 after "global", 6
			// after "world <w>". Any other fifth argument leaves length at 4 and world null, so
			// for add or remove that argument is itself read as the permission, and it is global.
			int length = 4;
			String world = null;
			if(args.length > 4){
				if(args[4].equalsIgnoreCase("global")){
					length = 5;
				}else if(args.length > 4 && args[4].equalsIgnoreCase("world")){
					if(args.length == 5){
						msg.sendMessage("permissions-usage", labelpl);
						return;
					}
					world = args[5];
					length = 6;
				}
			}else if(!args[3].equalsIgnoreCase("list")){
				msg.sendMessage("permissions-usage", labelpl);
				return;
			}
			final String finalWorld = world;
			if(args[3].equalsIgnoreCase("list")){
				if(permissible.getPermissions().isEmpty()){
					sender.sendMessage(net.md_5.bungee.api.ChatColor.RED+"No permissions found");
					return;
				}
				Stream<Permission> stream = permissible.getPermissions().stream();
				if(length == 5)
					stream = stream.filter(p -> p.getWorld() == null);
				if(length == 6){
					stream = stream.filter(p -> p.getWorld() != null && p.getWorld().equalsIgnoreCase(finalWorld));
				}
				// Global first, then by world, state (granted first), name and expiry (permanent first)
				stream = stream.sorted((p1, p2) -> {
					if((p1.getWorld() == null) ^ (p2.getWorld() == null))
						return p1.getWorld() == null ? -1 : 1;
					final int w = p1.getWorld() == null ? 0 : p1.getWorld().compareTo(p2.getWorld());
					if(w != 0)
						return w;
					if(p1.getState() != p2.getState())
						return p1.getState() ? -1 : 1;
					final int p = p1.getPermission().compareTo(p2.getPermission());
					if(p != 0)
						return p;
					if((p1.getExpiry() == null) ^ (p2.getExpiry() == null))
						return p1.getExpiry() == null ? -1 : 1;
					return p1.getExpiry() == null ? 0 : p1.getExpiry().compareTo(p2.getExpiry());
				});
				final List<Object> lines = new ArrayList<>();
				// Unscoped listing needs no filter, so the emptiness check above guarantees that
				// the first next() succeeds. Because the sort keeps same-world entries adjacent, a
				// new heading is printed only when the world changes from one entry to the next.
				if(length == 4){
					final Iterator<Permission> iterator = stream.iterator();
					Permission cur = iterator.next();
					lines.add(StringUtils.colors(cur.getWorld() == null ? "&6Global&a:" : "&aWorld &6"+cur.getWorld()+"&a:"));
					while(true){
						plugin.logger.debug(
								"Permission "+cur.getPermission()+" "+cur.getState()+" "+cur.getWorld()+" "+cur.getExpiry());
						final String line = StringUtils.colors("&7- "+(cur.getState() ? "&2" : "&c-&2")+cur.getPermission()+
								(cur.getExpiry() == null ? "" : " &7(&aExpires: "+new Date(cur.getExpiry()).toString()+" &7)"));
						// The REMOVE button rebuilds the remove command with the entry's scope,
						// its "-" prefix when denied, and its stored raw expiry.
						if(sender instanceof Player && sender.hasPermission(perm + "permissions.remove")){
							lines.add(permissionComponents(line, label
									+ " " + type + " " + name, cur.getWorld() == null ? "global" : "world "+cur.getWorld(),
									(cur.getState() ? "" : "-") + cur.getPermission(), cur.getExpiry()));
						}else{
							lines.add(line);
						}
						if(!iterator.hasNext())
							break;
						final String w = cur.getWorld();
						cur = iterator.next();
						if(w == null ? cur.getWorld() != null : !w.equalsIgnoreCase(cur.getWorld())){
							lines.add(StringUtils.colors("&aWorld &6"+cur.getWorld()+"&a:"));
						}
					}
				}else{
					stream.forEach(p -> {
						final String line = StringUtils.colors("&7- &f"
								+(p.getState() ? "" : "-")+p.getPermission()+
								(p.getExpiry() == null ? "" : " &7(&aExpires: "+new Date(p.getExpiry()).toString()+" &7)"));
						if(sender instanceof Player && sender.hasPermission(perm + "permissions.remove")){
							lines.add(permissionComponents(line, label
									+ " " + type + " " + name, p.getWorld() == null ? "global" : "world " + p.getWorld(),
									(p.getState() ? "" : "-") + p.getPermission(), p.getExpiry()));
						}else{
							lines.add(StringUtils.colors(line));
						}
					});
				}
				final StringBuilder topb = new StringBuilder("&6== &a");
				if(length == 5){
					topb.append("Global permissions");
				}else{
					topb.append("Permissions");
				}
				topb.append(" of "+cname);
				if(length == 6) topb.append(" &afor world "+world);
				topb.append(" &6==");
				final String top = StringUtils.colors(topb.toString());
				if(sender instanceof Player)
					new TextList((Player) sender, top, net.md_5.bungee.api.ChatColor.GOLD, net.md_5.bungee.api.ChatColor.GREEN, lines).show(1);
				else{
					sender.sendMessage(top);
					castList(lines, "").forEach(sender::sendMessage);
					sender.sendMessage(net.md_5.bungee.api.ChatColor.GOLD+"=========================");
				}
				return;
			}
			if(args[3].equalsIgnoreCase("add")){
				if(!perm(sender, perm + "permissions.add")) return;
				if(args.length <= length){
					msg.sendMessage("permissions-usage", labelpl);
					return;
				}
				// A leading "-" marks a denied permission. It is stripped for storage, with state
				// false, and kept in permissionStr for the message. Everything is lowercased, so
				// "-Essentials.Fly" is stored as "essentials.fly", denied.
				String tperm = args[length].toLowerCase();
				final boolean state = !tperm.startsWith("-");
				final String permissionStr = tperm;
				if(!state)
					tperm = tperm.substring(1);
				final String permission = tperm;
				final Date expiry;
				if(args.length > length+1){
					expiry = new Date();
					// Trailing arguments form the expiry the same way as for options. With none,
					// the permission is permanent and needs the .main add node.
					for(int i = length+1; i < args.length; i++){
						try{
							expiry.add(args[i]);
						}catch(IllegalArgumentException e){
							msg.sendMessage("invalid-date", null);
							return;
						}
					}
				}else
					expiry = null;
				if(!perm(sender, perm + "permissions.add." + (expiry == null ? "main" : "temp"))) return;
				// A false callback result means an identical permission already exists on the
				// target. Only success is announced, using a key such as
				// "player-world-permission-added-temp".
				permissible.addPermission(new Permission(permission, state, finalWorld, expiry == null ? null : expiry.rawString()),
						DataCallback.of(s -> {
							if(!s){
								msg.sendMessage("permission-already-exists", new Placeholders().add("%name%", cname).get());
								return;
							}
							String msgname = type+"-"+(finalWorld == null ? "global" : "world")+"-permission-added";
							if(expiry != null) msgname += "-temp";
							final Placeholders placeholders = new Placeholders()
									.add("%sender%", sender.getName())
									.add("%permission%", permissionStr)
									.add("%"+type+"%", name);
							if(finalWorld != null)
								placeholders.add("%world%", finalWorld);
							if(expiry != null)
								placeholders.add("%time%", expiry.toString());
							plugin.notify(msgname, placeholders.get());
						}));
				return;
			}
			if(args[3].equalsIgnoreCase("remove")){
				if(!perm(sender, perm+"permissions.remove")) return;
				if(args.length <= length){
					msg.sendMessage("permissions-usage", labelpl);
					return;
				}
				// The permission is passed on lowercased and as typed, including any leading "-",
				// which is the form that tab completion and the REMOVE buttons produce.
				final String permission = args[length].toLowerCase();
				final String expiry = args.length > length+1 ? args[length+1] : null;
				// Removal accepts only a 14-digit raw expiry, the yyyyMMddHHmmss form described in
				// the help, rather than durations. "20190101120000" passes, while "2d" is rejected
				// as invalid-date.
				if(expiry != null && !expiry.matches("\\d{14}")){
					msg.sendMessage("invalid-date", null);
					return;
				}
				permissible.removePermission(permission, expiry, finalWorld, DataCallback.of(r -> {
					if(!r){
						msg.sendMessage("permission-not-found", new Placeholders()
								.add("%name%", cname)
								.add("%permission%", permission)
								.get());
						return;
					}
					final String msgname = type+"-"+(finalWorld == null ? "global" : "world")+"-permission-removed"+
							(expiry == null ? "" : "-temp");
					final Placeholders placeholders = new Placeholders()
							.add("%sender%", sender.getName())
							.add("%permission%", permission)
							.add("%"+type+"%", name);
					if(finalWorld != null) placeholders.add("%world%", finalWorld);
					if(expiry != null) placeholders.add("%expiry%", new Date(expiry).toString());
					plugin.notify(msgname, placeholders.get());
				}));
				return;
			}
			msg.sendMessage("permissions-usage", labelpl);
			return;
		}
		msg.sendMessage("usage", labelpl);
	}
	
	/**
	 * Prints one "- Name [SHOW]" line when the sender holds the section's node. Clicking SHOW runs
	 * the matching, more specific command. Console senders get the same text without click events.
	 */
	private final void infoComponents(CommandSender sender, String perm, String name, String cmd){
		if(!sender.hasPermission(perm)) return;
		final BaseComponent[] components =
				concat(BaseComponent.class,
						components("&7- &a"+name+" &7["),
						new ComponentBuilder("SHOW")
						.color(net.md_5.bungee.api.ChatColor.GREEN)
						.bold(true)
						.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/"+cmd))
						.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(net.md_5.bungee.api.ChatColor.GREEN+"Click to show "+name.toLowerCase())))
						.create(),
						components("&7]"));
		if(sender instanceof Player){
			((Player) sender).spigot().sendMessage(components);
		}else{
			sender.sendMessage(BaseComponent.toLegacyText(components));
		}
	}
	
	private final void rankComponents(CommandSender sender, String label, String player, Date date, Rank rank, boolean one){
		final String start = one ? "&aTemporary rank: &2" : "&7- &2";
		// The REMOVE button runs "player <name> rank -r <rawString>", which lands in the
		// temporary-rank removal path of call.
		final String cmd = "/" + label + " player " + player + " rank -r " + date.rawString();
		final BaseComponent[] components =
				concat(BaseComponent.class,
						components(start + rank.name + " &7(&aExpires: " + date.toString() + "&7) ["),
						removeComponents(cmd),
						components("&7]"));
		if(sender instanceof Player){
			((Player) sender).spigot().sendMessage(components);
		}else{
			sender.sendMessage(BaseComponent.toLegacyText(components));
		}
	}
	
	/**
	 * The REMOVE button appends "-r" and, when present, the expiry to the option command, so it
	 * clears the main value or the temporary value with that expiry.
	 */
	private final BaseComponent[] optionComponents(String line, String command, String expiry){
		final String cmd = "/"+command+" -r"+(expiry == null ? "" : " "+expiry);
		return concat(BaseComponent.class, components(line+" &7["), removeComponents(cmd), components("&7]"));
	}
	
	/**
	 * Builds "<label> <type> <name> permissions remove <global|world w> <perm> [expiry]" for the
	 * REMOVE button on a permission line.
	 */
	private final BaseComponent[] permissionComponents(String line, String bcmd, String world, String permission, String expiry){
		final String cmd = "/"+bcmd+" permissions remove "+world+" "+permission+(expiry == null ? "" : " "+expiry);
		return concat(BaseComponent.class, components(line+" &7["), removeComponents(cmd), components("&7]"));
	}
	
	private final BaseComponent[] removeComponents(String cmd){
		return new ComponentBuilder("REMOVE")
				.color(net.md_5.bungee.api.ChatColor.GREEN)
				.bold(true)
				.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
				.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(net.md_5.bungee.api.ChatColor.GREEN+"Click to remove")))
				.create();
	}
	
	/**
	 * Translates the & color codes, then splits the legacy-formatted text into chat components.
	 */
	private final BaseComponent[] components(String text){
		return TextComponent.fromLegacyText(StringUtils.colors(text));
	}
	
	private final <O> String none(O obj){
		return obj == null ? "None" : obj.toString();
	}
	
	// Unchecked re-typing of a list, the target type given by a sample value
	private final <T, C> List<C> castList(List<T> l, C c){
		return (List<C>) l;
	}
	
	private final boolean help(LanguagePlayer msg, String label){
		msg.sendMessage("help", new Placeholders().add("%label%", label).get());
		return true;
	}
	
	private final boolean usage(LanguagePlayer msg, String label){
		msg.sendMessage("usage", new Placeholders().add("%label%", label).get());
		return true;
	}
	
	/**
	 * Unlike cperm, a failed check also sends the sender the "no-permission" message, so callers
	 * just return when it yields false.
	 */
	private final boolean perm(CommandSender sender, String perm){
		if(sender.hasPermission(perm.toLowerCase())) return true;
		final LanguagePlayer player = plugin.getPermissiblePlayer(sender);
		player.sendMessage("no-permission", new HashMap<>());
		return false;
	}
	
	/**
	 * Players get the lines paged through TextList and colored there. The console gets each line
	 * color-translated and sent one by one. The REMOVE-button tip is shown only to players, since
	 * only they can click.
	 */
	public void help(CommandSender sender, String label, String[] args){
		final String s = super.color+"/";
		final String ps = s+label+" ";
		final List<String> items = new ArrayList<>();
		items.add("&6< &aand &6> &7-> &2Required &aargument");
		items.add("&6[ &aand &6] &7-> &2Optional &aargument");
		items.add("&6{arg1|arg2|arg3} &7-> &aUse one of the specified arguments literally");
		items.add("&aTime format: &7<&anumber&7><&ay&7|&ad&7|&ah&7|&am&7|&as&7> -> &aYears, Days, Hours, Minutes, Seconds");
		items.add("&aTime example: 2d 12h 7m 30s &7-> &a2 days, 12 hours, 7 minutes and 30 seconds in total");
		items.add("&aUse &9-r &afor &9[new] &ato remove a rank, prefix, suffix or build option");
		items.add("&aSpecify the expiry date in &9[time] &ain the format &9yyyyMMddHHmmss &ato remove a temporary option");
		items.add("&aExample: the command &9/"+label+" player &7<&9name&7> &9rank -r 20190101120000");
		items.add("&awill remove the temporary rank that expires on 2019-01-01 at 12:00:00");
		if(sender instanceof Player)
			items.add("&aYou can also use the list command and click the &7[&a&lREMOVE&7] &abutton instead.");
		items.add(s+"rank &7<&aplayer&7> [&anew&7] [&atime&7]");
		items.add(s+"nick &7[&anick&7|&areset&7] [&aplayer&7]");
		items.add(ps+"help");
		items.add(ps+"version");
		items.add(ps+"reload");
		items.add(ps+"default &7[&anew&7]");
		items.add(ps+"player &7<&aname&7> &arank &7[&anew&7] [&atime&7]");
		final String cs = ps+"&7{&aplayer&7|&arank&7} <&aname&7> &a";
		items.add(cs+"&7{&aprefix&7|&asuffix&7|&abuild&7} &aglobal &7[&anew&7] [&atime&7]");
		items.add(cs+"&7{&aprefix&7|&asuffix&7|&abuild&7} &aworld &7<&aworld&7> [&anew&7] [&atime&7]");
		items.add(cs+"permissions list");
		items.add(cs+"permissions list global");
		items.add(cs+"permissions list world &7<&aworld&7>");
		items.add(cs+"permissions add global &7<&apermission&7> [&atime&7]");
		items.add(cs+"permissions add world &7<&aworld&7> <&apermission&7> [&atime&7]");
		items.add(cs+"permissions remove global &7<&apermission&7>");
		items.add(cs+"permissions remove world &7<&aworld&7> <&apermission&7>");
		if(sender instanceof Player){
			new TextList((Player) sender, StringUtils.colors("&6PowerPerms help &7(&6Page &a%page%&7)"), net.md_5.bungee.api.ChatColor.GOLD, net.md_5.bungee.api.ChatColor.GREEN, items).show(1);
		}else{
			items.replaceAll(StringUtils::colors);
			items.forEach(sender::sendMessage);
		}
	}
	
	/**
	 * Sums the input lengths, allocates an array of the given component type by reflection (so the
	 * result is a real BaseComponent[]), then copies the arrays in order. With lengths 2, 1 and 1
	 * the result has 4 elements, filled from positions 0, 2 and 3.
	 */
	private final <A> A[] concat(Class<A> clazz, A[]... arrays){
		int length = 0;
		for(A[] array : arrays)
			length += array.length;
		int pos = 0;
		final A[] result = (A[]) java.lang.reflect.Array.newInstance(clazz, length);
		for(A[] array : arrays){
			System.arraycopy(array, 0, result, pos, array.length);
			pos += array.length;
		}
		return result;
	}
	
	/**
	 * Reloads config.yml, then the ranks, then the players, and only then reports success to the
	 * sender.
	 */
	public void reload(CommandSender sender, String label, String[] args){
		plugin.reloadConfig("config.yml");
		plugin.loadRanks();
		plugin.reloadPlayers();
		plugin.getPermissiblePlayer(sender).sendMessage("reload-success", null);
	}
	
	/**
	 * Keeps the command context while an offline player's data loads. load hands this object to
	 * OfflinePermissiblePlayer.load as its callback, and onCall runs the same call logic that
	 * online targets get.
	 */
	private static final class PlayerLoader extends DataCallback<OfflinePermissiblePlayer> {
		
		private final PowerPerms cmd;
		private final OfflinePlayer player;
		private final CommandSender sender;
		private final String label;
		private final String[] args;
		
		private PlayerLoader(PowerPerms cmd, OfflinePlayer player, CommandSender sender, String label, String[] args){
			this.cmd = cmd;
			this.player = player;
			this.sender = sender;
			this.label = label;
			this.args = args;
		}
		
		private final void load(){
			OfflinePermissiblePlayer.load(player, this);
		}
		
		@Override
		public final void onCall(OfflinePermissiblePlayer player){
			cmd.call(player, sender, label, args);
		}
		
	}

}
