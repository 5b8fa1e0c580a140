// Stand-in server: an in-memory Bukkit server (worlds, players, plug-ins, scheduler) and the console's line interpreter.
package standin.server;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.World.Environment;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

public class StandinServer implements Server {
    public final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    final Plugins plugins = new Plugins(this);
    final Ticker scheduler = new Ticker(this);
    /** Folia mode: Folia's marker class is on the class path (stubs/folia); regions then tick separately. */
    final boolean folia = present("io.papermc.paper.threadedregions.RegionizedServer");
    final Regions regions = new Regions(this);
    final Map<String, SWorld> worlds = new LinkedHashMap<>();
    final Map<String, SPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Location> lastLocations = new ConcurrentHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandSender console = new ConsoleSender();
    /**
     * In this stub the main thread is whichever thread last ran tick() or shutdown(), or the
     * constructing thread before that, and isPrimaryThread() follows it; a real server has one
     * fixed server thread that runs every tick.
     */
    private volatile Thread primary = Thread.currentThread();
    private volatile boolean stopped;
    volatile long currentTick;
    private volatile long lagMs;
    /** Ticks last at least 50 ms (the console); the test harness runs them back to back. */
    public volatile boolean paced;
    private long nextTickAt;
    /** Logs from this level up, and (if echoMessages) every received message, are printed to stdout. */
    public volatile Level echoLogs = Level.INFO;
    public volatile boolean echoMessages = true;
    /** The tick ends only when the async tasks it started are done (up to 2 s): deterministic tests. */
    public volatile boolean awaitAsync;
    public volatile int viewDistance = 10;
    /** Ticks an unheld chunk stays loaded before the server unloads it. */
    public volatile int unloadDelay = 100;

    public StandinServer(File folder) throws IOException {
        this.folder = folder;
        File bstats = new File(pluginsFolder(), "bStats/config.yml");
        bstats.getParentFile().mkdirs();
        if (!bstats.exists()) Files.writeString(bstats.toPath(), "enabled: false\n");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " " + r.getLevel() + "]: " + r.getMessage();
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    line += "\n" + sw.toString().stripTrailing();
                }
                logs.add(line);
                if (r.getLevel().intValue() >= echoLogs.intValue()) print(line);
            }
            public void flush() {}
            public void close() {}
        });
        for (Environment e : List.of(Environment.NORMAL, Environment.NETHER, Environment.THE_END)) {
            String name = e == Environment.NORMAL ? "world" : e == Environment.NETHER ? "world_nether" : "world_the_end";
            worlds.put(name, new SWorld(this, name, e));
        }
        Bukkit.setServer(this);
        if (folia) logger.info("Folia mode: regions of 32x32 chunks tick separately; use the Folia schedulers");
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public File pluginsFolder() { return new File(folder, "plugins"); }
    public Plugins plugins() { return plugins; }
    public void loadPlugins() { plugins.loadJars(pluginsFolder()); }
    public void enablePlugins() { plugins.enableAll(); }
    public long currentTick() { return currentTick; }
    public SPlayer player(String name) { return players.get(name); }
    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }
    public List<String> logs() { synchronized (logs) { return new ArrayList<>(logs); } }

    /** Disables the plug-ins and releases the server. */
    public void shutdown() {
        primary = Thread.currentThread();
        plugins.disableAll();
        stopped = true;
        regions.timer.shutdownNow();
        scheduler.async.shutdownNow();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
    }

    static synchronized void print(String s) { System.out.println(s); }

    /** Records and prints what {@code who} receives, one line per line, colour codes stripped. */
    void receive(String who, String message) {
        for (String l : ChatColor.stripColor(String.valueOf(message)).split("\n")) {
            String line = "[" + who + "] " + l;
            lines.add(line);
            if (echoMessages) print(line);
        }
    }

    /** Runs {@code job} on the main thread and waits for it, as a real server does with off-thread chunk loads. */
    <T> T onMain(Supplier<T> job) {
        if (isPrimaryThread()) return job.get();
        CompletableFuture<T> f = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                f.complete(job.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        while (true) {
            if (stopped) throw new IllegalStateException("The server has stopped");
            try {
                return f.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // keep waiting for the main thread
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            }
        }
    }

    /** Queues a job for the main thread (the console hands its lines over this way). */
    public void post(Runnable job) { mainQueue.add(job); }

    /** One server tick on the calling thread, which becomes the main thread. */
    public void tick() {
        primary = Thread.currentThread();
        long start = System.nanoTime();
        long t = ++currentTick;
        scheduler.heartbeat(t);
        regions.tick();
        for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
        for (SPlayer p : players.values()) step(p);
        for (SPlayer p : players.values()) loadView(p);
        if (t % 20 == 0) for (SWorld w : worlds.values()) w.unloadIdle(t);
        try {
            if (lagMs > 0) Thread.sleep(lagMs);
            long work = System.nanoTime() - start; // the tick's work (Paper's tick duration), the tests' wait for async tasks left out
            plugins.callEvent(new ServerTickEndEvent((int) t, work / 1e6, 50_000_000L - work));
            for (long end = System.nanoTime() + 2_000_000_000L; awaitAsync && scheduler.asyncRunning.get() > 0 && System.nanoTime() < end; ) {
                for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
                Thread.sleep(1);
            }
            if (paced) { // fixed rate, as a real server: a late tick is caught up by the next ones (up to 1 s)
                nextTickAt = Math.max(nextTickAt == 0 ? start : nextTickAt + 50_000_000L, System.nanoTime() - 1_000_000_000L);
                long wait = nextTickAt - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads the chunks within view distance of the player (only when its chunk changed). */
    void loadView(SPlayer p) {
        Location l = p.getLocation();
        String key = l.getWorld().getName() + " " + (l.getBlockX() >> 4) + " " + (l.getBlockZ() >> 4) + " " + viewDistance;
        if (key.equals(p.viewKey)) return;
        p.viewKey = key;
        int cx = l.getBlockX() >> 4, cz = l.getBlockZ() >> 4, vd = viewDistance;
        for (int dx = -vd; dx <= vd; dx++) for (int dz = -vd; dz <= vd; dz++) l.getWorld().getChunkAt(cx + dx, cz + dz);
    }

    /** One block of a walk per tick, each step a PlayerMoveEvent; a cancelled step ends the walk. */
    private void step(SPlayer p) {
        double[] target = p.walkTarget;
        if (target == null) return;
        Location from = p.getLocation();
        double dx = target[0] - from.getX(), dz = target[1] - from.getZ(), d = Math.sqrt(dx * dx + dz * dz);
        Location to = from.clone();
        if (d <= 1) {
            to.setX(target[0]);
            to.setZ(target[1]);
        } else {
            to.add(dx / d, 0, dz / d);
        }
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        plugins.callEvent(e);
        if (e.isCancelled()) {
            p.walkTarget = null;
            return;
        }
        p.moveTo(e.getTo());
        if (d <= 1) p.walkTarget = null;
    }

    // ---- the console's line interpreter ----

    /** Inline run of a line (tests): executes it, then ticks until it is done (wait, walk). */
    public void runLine(String line) {
        BooleanSupplier done = execute(line);
        while (done != null && !done.getAsBoolean()) tick();
    }

    /**
     * Executes a console line on the main thread: a host command or a plug-in command run by the console.
     * Returns what must become true before the next line (null when the line is done).
     */
    public BooleanSupplier execute(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(a[1], List.of(a).contains("op"), List.of(a).contains("bedrock"));
                case "quit" -> quit(online(a[1]));
                case "sudo" -> {
                    String cmd = line.trim().split("\\s+", 3)[2];
                    dispatchCommand(online(a[1]), cmd.startsWith("/") ? cmd.substring(1) : cmd);
                }
                case "tp" -> {
                    SPlayer p = online(a[1]);
                    World w = a.length > 5 ? world(a[5]) : p.getWorld();
                    if (p.teleport(new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])), TeleportCause.COMMAND)) {
                        say("Teleported " + p.getName() + " to " + where(p.getLocation()));
                    }
                }
                case "walk" -> {
                    SPlayer p = online(a[1]);
                    p.walkTarget = new double[] {Double.parseDouble(a[2]), Double.parseDouble(a[3])};
                    return () -> p.walkTarget == null || !p.online;
                }
                case "portal" -> portal(online(a[1]), a[2]);
                case "ping" -> {
                    online(a[1]).ping = Integer.parseInt(a[2]);
                    say(a[1] + "'s ping is now " + a[2] + " ms");
                }
                case "setblock" -> {
                    SWorld w = world(a[1]);
                    int x = Integer.parseInt(a[2]), y = Integer.parseInt(a[3]), z = Integer.parseInt(a[4]);
                    Material m = Material.matchMaterial(a[5]);
                    if (m == null) throw new IllegalArgumentException("Unknown block type " + a[5]);
                    if (y < w.getMinHeight() || y >= w.getMaxHeight()) throw new IllegalArgumentException("Cannot place blocks outside of the world");
                    w.getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, m);
                    say("Changed the block at " + x + ", " + y + ", " + z);
                }
                case "summon" -> {
                    SWorld w = world(a[1]);
                    int x = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]), n = a.length > 5 ? Integer.parseInt(a[5]) : 1;
                    EntityType type = EntityType.valueOf(a[4].toUpperCase(Locale.ROOT));
                    SChunk c = w.getChunkAt(x >> 4, z >> 4);
                    Location at = new Location(w, x + 0.5, c.highest(x & 15, z & 15) + 1, z + 0.5);
                    for (int i = 0; i < n; i++) c.entities.add(SEntity.create(this, type, at.clone()));
                    say("Summoned " + n + " " + type + " at " + where(at));
                }
                case "forceload" -> {
                    SChunk c = world(a[1]).getChunkAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                    c.setForceLoaded(!c.forced);
                    say("Chunk " + c.x + ", " + c.z + " in " + a[1] + (c.forced ? " is now force-loaded" : " is no longer force-loaded"));
                }
                case "lag" -> {
                    if (a.length > 2) { // lag <ms> <world> <x> <z>: only the region (32x32 chunks) holding that block
                        int x = Integer.parseInt(a[3]), z = Integer.parseInt(a[4]);
                        regions.lag(world(a[2]), x >> 4, z >> 4, Long.parseLong(a[1]));
                        say("Each tick of region " + (x >> 9) + ", " + (z >> 9) + " in " + a[2] + " now does " + a[1] + " ms of extra work");
                        return null;
                    }
                    lagMs = Long.parseLong(a[1]);
                    say("Every tick now does " + lagMs + " ms of extra work");
                }
                case "wait" -> {
                    long until = currentTick + Long.parseLong(a[1]);
                    return () -> currentTick >= until;
                }
                case "chunks" -> {
                    for (SWorld w : worlds.values()) {
                        if (a.length > 1 && !w.getName().equals(a[1])) continue;
                        List<SChunk> loaded = w.loaded();
                        say(w.getName() + ": " + loaded.size() + " loaded chunks (" + w.getForceLoadedChunks().size() + " force-loaded, "
                                + loaded.stream().filter(c -> !c.tickets.isEmpty()).count() + " with plug-in tickets), "
                                + (w.getEntities().size() - w.getPlayers().size()) + " entities, " + w.getPlayers().size() + " players");
                    }
                    if (a.length > 1 && !worlds.containsKey(a[1])) throw new IllegalArgumentException("No world named " + a[1]);
                }
                case "click" -> click(online(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("right"));
                case "look" -> look(online(a[1]));
                case "stop" -> shutdown();
                default -> dispatchCommand(console, line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            say("Missing arguments: " + line.trim());
        } catch (IllegalArgumentException e) {
            say(e.getMessage());
        }
        return null;
    }

    private void say(String message) { console.sendMessage(message); }

    private SPlayer online(String name) {
        SPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("No player was found: " + name);
        return p;
    }

    private SWorld world(String name) {
        SWorld w = worlds.get(name);
        if (w == null) throw new IllegalArgumentException("No world named " + name);
        return w;
    }

    private static String where(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    private void join(String name, boolean op, boolean bedrock) {
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        Location spawn = worlds.get("world").getSpawnLocation().add(0.5, 0, 0.5);
        SPlayer p = new SPlayer(this, name, lastLocations.getOrDefault(name, spawn));
        if (op) ops.add(name);
        p.op = ops.contains(name);
        p.bedrock = bedrock;
        players.put(name, p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        plugins.callEvent(e);
        if (e.getJoinMessage() != null) broadcastMessage(e.getJoinMessage());
        loadView(p);
    }

    private void quit(SPlayer p) {
        p.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        plugins.callEvent(e);
        players.remove(p.getName());
        p.online = false;
        p.walkTarget = null;
        lastLocations.put(p.getName(), p.getLocation());
        if (e.getQuitMessage() != null) broadcastMessage(e.getQuitMessage());
    }

    /** Nether portals scale by 8 between the overworld and the nether; end portals lead to the end platform and back to spawn. */
    private void portal(SPlayer p, String kind) {
        Location from = p.getLocation();
        Environment env = from.getWorld().getEnvironment();
        Location to;
        TeleportCause cause;
        if (kind.equalsIgnoreCase("nether")) {
            cause = TeleportCause.NETHER_PORTAL;
            // The destination keeps the scaled x and z at a fixed height of 64, with no search for
            // a portal and no portal built there, unlike a real server.
            to = env == Environment.NETHER
                    ? new Location(worlds.get("world"), from.getX() * 8, 64, from.getZ() * 8)
                    : new Location(worlds.get("world_nether"), from.getX() / 8, 64, from.getZ() / 8);
        } else if (kind.equalsIgnoreCase("end")) {
            cause = TeleportCause.END_PORTAL;
            // Leaving the end always leads to the overworld spawn here, while a real server sends
            // a player with a respawn point there instead.
            to = (env == Environment.THE_END ? worlds.get("world") : worlds.get("world_the_end")).getSpawnLocation().add(0.5, 0, 0.5);
        } else {
            throw new IllegalArgumentException("portal <player> <nether|end>");
        }
        PlayerPortalEvent e = new PlayerPortalEvent(p, from, to, cause);
        plugins.callEvent(e);
        if (e.isCancelled() || e.getTo() == null) {
            say(p.getName() + "'s portal trip was cancelled");
            return;
        }
        p.moveTo(e.getTo());
        say(p.getName() + " went through the " + kind.toLowerCase(Locale.ROOT) + " portal to " + where(p.getLocation()));
    }

    /** A click in the open window; unless a plug-in cancels it, the item is picked up as a client would. */
    private void click(SPlayer p, int slot, boolean right) {
        InventoryView v = p.view;
        if (v.getTopInventory() == p.crafting) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        int top = v.getTopInventory().getSize();
        if (slot < 0 || slot >= top + v.getBottomInventory().getSize()) throw new IllegalArgumentException("No slot " + slot);
        SlotType type = slot >= top + 27 ? SlotType.QUICKBAR : SlotType.CONTAINER;
        InventoryClickEvent e = new InventoryClickEvent(v, type, slot, right ? ClickType.RIGHT : ClickType.LEFT,
                right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL);
        plugins.callEvent(e);
        // Unlike a real client and server, a right click (PICKUP_HALF) still moves the whole stack
        // to the cursor, and a click while the cursor holds an item changes nothing instead of
        // placing or swapping it.
        if (e.isCancelled() || p.view != v || p.cursor != null) return;
        Inventory inv = v.getInventory(slot);
        ItemStack item = inv.getItem(v.convertSlot(slot));
        if (item != null) {
            p.cursor = item;
            inv.setItem(v.convertSlot(slot), null);
        }
    }

    /** What the player sees: where he is, the open window with each item, particles and sounds since the last look. */
    private void look(SPlayer p) {
        Location l = p.getLocation();
        say(p.getName() + " is at " + where(l) + " (chunk " + (l.getBlockX() >> 4) + ", " + (l.getBlockZ() >> 4) + "), ping " + p.ping + " ms");
        InventoryView v = p.view;
        if (v.getTopInventory() == p.crafting) {
            say(p.getName() + " has no inventory open");
        } else {
            say(p.getName() + " sees \"" + v.getTitle() + "\" (" + v.getTopInventory().getSize() + " slots)");
            ItemStack[] items = v.getTopInventory().getContents();
            int fillers = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) continue;
                ItemMeta m = items[i].getItemMeta();
                if (m != null && m.hasDisplayName() && m.getDisplayName().isBlank() && !m.hasLore()) fillers++;
                else say("  " + i + ": " + describe(items[i]));
            }
            if (fillers > 0) say("  and " + fillers + " unnamed filler items");
            if (p.cursor != null) say("  cursor: " + describe(p.cursor));
        }
        say(p.getName() + " got particles: " + counts(p.particles) + "; sounds: " + counts(p.sounds));
    }

    private static String describe(ItemStack item) {
        ItemMeta m = item.getItemMeta();
        String s = m != null && m.hasDisplayName() ? m.getDisplayName() + " (" + item.getType() + ")" : item.getType().toString();
        if (m != null && m.hasLore()) s += " | " + String.join(" | ", m.getLore());
        return s;
    }

    private static String counts(List<String> list) {
        Map<String, Integer> n = new TreeMap<>();
        synchronized (list) {
            list.forEach(s -> n.merge(s, 1, Integer::sum));
            list.clear();
        }
        if (n.isEmpty()) return "none";
        List<String> out = new ArrayList<>();
        n.forEach((k, v) -> out.add(k + " x" + v));
        return String.join(", ", out);
    }

    /** The completions a client gets on Tab for {@code line} (a command line without the slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] a = line.split(" ", -1);
        PluginCommand c = plugins.commands.get(a[0].toLowerCase(Locale.ROOT));
        if (c == null) return List.of();
        return c.tabComplete(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
    }

    // ---- org.bukkit.Server ----

    public String getName() { return "Standin"; }
    public String getVersion() { return "standin-1.0 (MC: 1.20.4)"; }
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    /**
     * Always false in this stub, whatever the settings; a real server reports its online-mode
     * setting.
     */
    public boolean getOnlineMode() { return false; }
    /**
     * The result is a snapshot that later joins and quits do not change, whereas a real server
     * returns a live, unmodifiable view of its player list.
     */
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }
    public Player getPlayer(UUID id) { return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    /**
     * The exact lookup here is case-sensitive, and among several prefix matches the first in map
     * order wins; a real server matches the exact name ignoring case and then prefers the prefix
     * match closest in length to the name.
     */
    public Player getPlayer(String name) {
        Player exact = players.get(name);
        if (exact != null) return exact;
        return players.values().stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).findFirst().orElse(null);
    }

    public Ticker getScheduler() { return scheduler; }
    public Regions.Global getGlobalRegionScheduler() { return regions.global; }
    public Regions.Chunks getRegionScheduler() { return regions.region; }
    public Regions.Async getAsyncScheduler() { return regions.async; }
    public PluginManager getPluginManager() { return plugins; }
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** Loads the world of that name, creating it first if it does not exist yet. */
    public World createWorld(WorldCreator creator) {
        // Only the creator's name and environment are used: its seed, type, generator and other
        // settings are ignored, and a world already present is returned as it is.
        return onMain(() -> worlds.computeIfAbsent(creator.name(), n -> new SWorld(this, n, creator.environment())));
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == primary; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Logger getLogger() { return logger; }
    public PluginCommand getPluginCommand(String name) { return plugins.commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        if (sender instanceof Player) logger.info(sender.getName() + " issued server command: /" + commandLine);
        String[] a = commandLine.split(" ");
        // Only plug-in commands are known, so vanilla and built-in server commands such as help or
        // version get the unknown-command reply here, unlike a real server.
        PluginCommand c = getPluginCommand(a[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, a[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(a, 1, a.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "null", new RuntimeException("Unhandled exception executing command '" + a[0] + "' in plugin " + c.getPlugin().getDescription().getFullName(), t));
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        return new SInventory(owner, size, title);
    }

    public int broadcastMessage(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    class ConsoleSender implements ConsoleCommandSender {
        public void sendMessage(String message) { receive("console", message); }
        public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        public Server getServer() { return StandinServer.this; }
        public String getName() { return "CONSOLE"; }
        public boolean isOp() { return true; }
        public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
        /**
         * Every permission is granted here; a real console is an operator whose permissions follow
         * their defaults, so one registered with a default of false or not-op is denied.
         */
        public boolean hasPermission(String name) { return true; }
    }
}
