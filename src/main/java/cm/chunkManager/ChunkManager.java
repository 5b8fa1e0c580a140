/*
 * Builds every chunk-management component, connects them to server events, commands and repeating
 * tasks, and exposes them through the public API and plain getters. Player movement marks nearby
 * chunks as keep-loaded and starts asynchronous loads. On unload, a chunk is either put back on
 * the load queue while a player is still in range or handed to the cache, and a per-tick task
 * drains that queue within a budget set by memory and TPS. A performance loop turns maintenance
 * mode, which shrinks the shared dynamic radius, on and off unless an administrator has taken
 * manual control. Components must exist before events are registered and tasks started, and
 * onDisable tears them down only after every task is cancelled.
 */
package cm.chunkManager;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkFreezer;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ChunkTicketManager;
import cm.chunkManager.components.ChunkVisualizer;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.EntityLimiter;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.LoadPriorityQueue;
import cm.chunkManager.components.OptScheduler;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.PreloadGuard;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.RegionTickMonitor;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.components.TeleportPreloader;
import cm.chunkManager.components.TpsThrottler;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.gui.GuiManager;
import cm.chunkManager.gui.GuiUtils;
import cm.chunkManager.gui.TopChunksMenu;
import cm.chunkManager.hooks.MapOverlayManager;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.metrics.MetricsCollector;
import org.bstats.bukkit.Metrics;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as event listener, tab completer, command executor (inherited from
 * JavaPlugin) and API implementation, so the same object is registered for events, set on each
 * command, and handed to API users.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter, ChunkManagerAPI {

    // Core components
    private TaskManager taskManager;
    /**
     * Reassigned by reloadConfigValues, so a caller that kept the object returned by getChunkCache
     * before a reload still holds the earlier instance.
     */
    private ChunkCache chunkCache;
    private ConfigurationManager configManager;
    private PerformanceMonitor performanceMonitor;
    private MemoryManager memoryManager;
    private ChunkProcessor chunkProcessor;
    private SmartChunkUnloader smartUnloader;
    private PreloadGuard preloadGuard;
    private LanguageManager languageManager;

    // Advanced components
    private ChunkAnalyzer chunkAnalyzer;
    private RegionOptimizer regionOptimizer;
    private ChunkPrefetcher chunkPrefetcher;
    private ChunkEventManager eventManager;
    private MetricsCollector metricsCollector;

    /**
     * Created at the end of onEnable rather than in initializeComponents, so it is null while
     * components are being built; onPlayerQuit and onDisable check it for null.
     */
    private GuiManager guiManager;
    private WorldSettingsManager worldSettingsManager;
    private ChunkFreezer chunkFreezer;
    private ChunkVisualizer chunkVisualizer;
    private OptScheduler optScheduler;
    private ChunkPreGen chunkPreGen;

    /**
     * The throttler and entity limiter are built from config values read once at startup;
     * /chunkreload does not rebuild them.
     */
    private TpsThrottler tpsThrottler;
    private EntityLimiter entityLimiter;
    private LoadPriorityQueue loadPriorityQueue;

    /**
     * costTracker is created unconditionally and dereferenced without a null check in
     * onChunkUnload, so it must exist before chunk events are registered.
     */
    private ChunkCostTracker costTracker;
    private RegionTickMonitor regionTickMonitor;
    private MapOverlayManager mapOverlay;

    /**
     * Formats to at most two decimals and drops trailing zeros, so 19.956 prints as "19.96" and
     * 20.0 as "20".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    // Player-specific data
    private final Map<UUID, Integer> playerRadiusOverrides = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last move that crossed a chunk border; the entry is
     * removed when the player quits.
     */
    private final Map<UUID, Long> lastPlayerActivity = new ConcurrentHashMap<>();

    // Plugin state flags
    private boolean maintenanceMode;
    /**
     * Records whether the current maintenance period was started automatically; only such a period
     * may be ended automatically by the performance checks.
     */
    private boolean autoMaintenanceActive;
    /**
     * When true, all automatic maintenance handling stops: monitorPerformance and
     * handlePerformanceChange return early and setMaintenanceMode ignores calls flagged as
     * automatic. It starts as the inverse of maintenance.auto-maintenance, becomes true whenever
     * maintenance is turned off manually, and is flipped by /maintenance auto.
     */
    private boolean manualOverride;
    private boolean advancedFeaturesEnabled;

    @Override
    public void onEnable() {
        // Components are built first because the event handlers, commands and tasks registered
        // next all dereference them; registering this listener earlier could deliver a chunk or
        // move event to null fields.
        initializeComponents();
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();
        startTasks();
        setupEventListeners();

        // The GUI manager is registered as a separate listener of its own.
        guiManager = new GuiManager(this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        // Starts bStats reporting for this plugin.
        new Metrics(this, 22717);
        getLogger().info("ChunkManager v" + getDescription().getVersion() + " enabled");

        getLogger().info("Loaded " + languageManager.getAvailableLanguages().size() + " languages");
        getLogger().info("Advanced features: " + (advancedFeaturesEnabled ? "ENABLED" : "DISABLED"));

        // A saved pre-generation state is only reported here; it is resumed by hand through
        // /cmpregen resume.
        if (chunkPreGen != null && chunkPreGen.hasSavedProgress()) {
            Map<String, String> s = chunkPreGen.getSavedSummary();
            getLogger().info("Interrupted pre-generation found for world " + s.get("world")
                    + " (" + s.get("generated") + "/" + s.get("total") + "). Use /cmpregen resume to continue.");
        }
    }

    /**
     * Builds the components in dependency order: the configuration comes before everything that
     * reads it, the language manager before GuiUtils, the performance monitor before the TPS
     * throttler and the performance handler, the prefetcher before the preloaders, the ticket
     * manager before useTickets, and the cost tracker before the map overlay. The order matters
     * only where one call receives an earlier object, so a new component should go after
     * everything it is given.
     */
    private void initializeComponents() {
        taskManager = new TaskManager(this);
        configManager = new ConfigurationManager(this);
        languageManager = new LanguageManager(this);
        // GuiUtils keeps the language manager statically, so it must be initialised after the
        // language manager exists and before any GUI is opened.
        GuiUtils.init(languageManager);
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        performanceMonitor = new PerformanceMonitor(this);
        memoryManager = new MemoryManager(this);

        // A value of 0 or below in the config means "derive from the CPU count". With 8 available
        // processors and both values unset, core becomes max(2, 4) = 4 and max becomes max(4, 8) =
        // 8; with 2 processors, core is 2 and max is 4.
        int cfgCore = configManager.getProcessorCoreThreads();
        int cfgMax = configManager.getProcessorMaxThreads();
        int coreThreads = (cfgCore > 0) ? cfgCore : Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        int maxThreads = (cfgMax > 0) ? cfgMax : Math.max(4, Runtime.getRuntime().availableProcessors());
        // With core set to 10 and max unset on 8 processors, max would be 8 and is raised to 10
        // here.
        maxThreads = Math.max(maxThreads, coreThreads); // never let max fall below core

        chunkProcessor = new ChunkProcessor(this, coreThreads, maxThreads);
        smartUnloader = new SmartChunkUnloader(this, chunkProcessor);
        worldSettingsManager = new WorldSettingsManager(this);
        preloadGuard = new PreloadGuard(this);
        // PreloadGuard listens to server events itself, so it is registered straight after it is
        // created.
        getServer().getPluginManager().registerEvents(preloadGuard, this);

        // Read once at startup; changing this key requires a restart, because reloadConfigValues
        // does not create or destroy the advanced components.
        advancedFeaturesEnabled = getConfig().getBoolean("advanced-features.enabled", true);
        if (advancedFeaturesEnabled) {
            chunkAnalyzer = new ChunkAnalyzer(this);
            regionOptimizer = new RegionOptimizer(this);
            chunkPrefetcher = new ChunkPrefetcher(this);
            eventManager = new ChunkEventManager(this);
            metricsCollector = new MetricsCollector(this);
            // The metrics-interval value is passed as read, 300 when absent; its unit is decided
            // by MetricsCollector.
            boolean exportMetrics = getConfig().getBoolean("performance.export-metrics", false);
            int metricsInterval = getConfig().getInt("performance.metrics-interval", 300);
            metricsCollector.startExporting(exportMetrics, metricsInterval);
        }

        // If maintenance was saved as on, its radius is applied immediately. It counts as
        // automatically managed only when auto-maintenance is enabled, so that a good performance
        // reading may switch it off.
        maintenanceMode = configManager.isMaintenanceModeEnabled();
        manualOverride = !getConfig().getBoolean("maintenance.auto-maintenance", true);

        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            autoMaintenanceActive = !manualOverride;
        }

        // PerformanceMonitor reports status changes through this callback. It is set before
        // thresholds are applied and before any task runs, so no status change can arrive without
        // a handler.
        performanceMonitor.setPerformanceHandler(this::handlePerformanceChange);
        applyPerformanceThresholds();
        chunkFreezer = new ChunkFreezer(this);
        chunkVisualizer = new ChunkVisualizer(this);

        optScheduler = new OptScheduler(this);
        chunkPreGen = new ChunkPreGen(this);

        tpsThrottler = new TpsThrottler(this, performanceMonitor,
                configManager.getTpsThrottleMin(), configManager.getTpsThrottleTarget());
        entityLimiter = new EntityLimiter(this,
                configManager.getEntityLimitTotal(),
                configManager.getEntityLimitHostile(),
                configManager.getEntityLimitPassive(),
                configManager.getEntityLimitItems());
        // enabled comes from the config; the cull cooldown and protected entity types and items
        // are passed separately through configure.
        entityLimiter.setEnabled(configManager.isEntityLimiterEnabled());
        entityLimiter.configure(
                configManager.getEntityCullCooldown(),
                configManager.getEntityProtectedTypes(),
                configManager.getEntityProtectedItems());
        loadPriorityQueue = new LoadPriorityQueue(this);

        // Created before the preloaders because TeleportPreloader.useTickets receives it; the
        // ticket system's own enabled flag is set from the config.
        ticketManager = new ChunkTicketManager(this);
        ticketManager.setEnabled(configManager.isTicketSystemEnabled());

        // Both preloaders depend on the prefetcher, so they exist only with advanced features on;
        // their fields stay null otherwise, which onPlayerQuit and onPlayerTeleport check for.
        if (advancedFeaturesEnabled && chunkPrefetcher != null) {
            teleportPreloader = new TeleportPreloader(this, chunkPrefetcher,
                    configManager.getTeleportPreloadRadius());
            teleportPreloader.setEnabled(configManager.isTeleportPreloadEnabled());
            teleportPreloader.useTickets(ticketManager, configManager.getTicketDefaultDuration());

            portalPreloader = new PortalPreloader(this, chunkPrefetcher,
                    configManager.getPortalPreloadRadius());
            portalPreloader.setEnabled(configManager.isPortalPreloadEnabled());
            getServer().getPluginManager().registerEvents(portalPreloader, this);
        }

        // The three ping thresholds and the radius reduction passed last are read once here. The
        // loader is created even when disabled, and getEffectiveRadius consults it only when
        // isEnabled() is true.
        adaptiveLoader = new PlayerAdaptiveLoader(this,
                configManager.getPingThresholdLow(),
                configManager.getPingThresholdMed(),
                configManager.getPingThresholdHigh(),
                configManager.getGeyserRadiusReduction());
        adaptiveLoader.setEnabled(configManager.isAdaptiveLoadingEnabled());

        // The cost tracker's chunks-per-pass value sets how much work each updateAll run, started
        // in startTasks, may do.
        costTracker = new ChunkCostTracker(this);
        costTracker.setEnabled(configManager.isChunkCostEnabled());
        costTracker.setChunksPerPass(configManager.getChunkCostChunksPerPass());
        regionTickMonitor = new RegionTickMonitor(this);
        regionTickMonitor.setEnabled(configManager.isRegionTickMonitorEnabled());
        // The overlay receives the cost tracker so it can draw the costliest chunks; the top count
        // caps how many are shown.
        mapOverlay = new MapOverlayManager(this, costTracker,
                configManager.isMapOverlayEnabled(), configManager.getMapOverlayTopCount());

        // The region scan is started only when the bridge is present and keeping regions loaded is
        // on at startup; turning the option on later has no effect until restart.
        if (WgBridge.isAvailable() && configManager.isWgKeepRegionsLoaded())
            startWgRegionScan();
    }

    /**
     * Repeatedly loads every chunk inside whitelisted protected regions, in every world that is
     * not blacklisted, so those chunks keep being requested while the option stays on.
     */
    private void startWgRegionScan() {
        // Seconds are converted at 20 ticks per second, so 60 becomes 1200 ticks. The first run is
        // delayed by 200 ticks.
        int interval = configManager.getWgScanInterval() * 20; // seconds to ticks
        Scheduler.runGlobalTimer(this, () -> {
            // Checked on each run, so turning the option off in the config after a reload stops
            // the loads without cancelling the timer.
            if (!configManager.isWgKeepRegionsLoaded())
                return;
            for (World world : Bukkit.getWorlds()) {
                if (isWorldBlacklisted(world))
                    continue;
                for (long packed : WgBridge.getRegionChunks(world,
                        configManager.getWgRegionWhitelist())) {
                    // Each chunk position arrives packed in one long: the arithmetic shift takes
                    // the high 32 bits as x with its sign, and the narrowing cast keeps the low 32
                    // bits as z.
                    int cx = (int) (packed >> 32), cz = (int) packed;
                    // The returned future is not awaited; each scan run only starts the loads.
                    ChunkUtils.getChunkAtAsync(world, cx, cz, this);
                }
            }
        }, 200L, interval);
    }

    /**
     * All listed commands share this instance as executor and tab completer, and onCommand tells
     * them apart by name.
     */
    private void registerCommands() {
        String[] commands = {
                "chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary",
                "maintenance", "chunklang", "chunkanalyze", "chunkregions", "chunkmetrics",
                "cm", "cmfreeze", "cmviz", "cmpregen", "cmtop", "cmrtps", "cmmap", "cminspect"
        };

        for (String cmdName : commands) {
            PluginCommand cmd = getCommand(cmdName);
            // getCommand returns null for a name not declared in the plugin descriptor, and such
            // names are skipped rather than failing startup.
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
    }

    /**
     * Delay and period are in server ticks, 20 per second at full speed: the loader and tick
     * updater run every tick, unload and performance checks every 10 seconds, and cache cleanup
     * every 30 seconds.
     */
    private void startTasks() {
        taskManager.startTask("chunkLoader", this::processChunkQueue, 1L, 1L);
        taskManager.startTask("smartUnloader", this::performSmartUnload, 200L, 200L);
        taskManager.startTask("cacheCleaner", () -> chunkCache.cleanExpiredCache(), 600L, 600L);
        taskManager.startTask("tickUpdater", () -> performanceMonitor.updateTickTime(), 1L, 1L);
        taskManager.startTask("performanceMonitor", this::monitorPerformance, 200L, 200L);
        // Only the memory check runs as an async task; the others are started with startTask.
        taskManager.startAsyncTask("memoryMonitor", () -> memoryManager.checkMemoryStatus(), 400L, 400L);

        // These tasks dereference advanced components, so they are started only when those exist.
        if (advancedFeaturesEnabled) {
            taskManager.startTask("regionDecay", () -> regionOptimizer.decayActivityScores(), 1200L, 1200L);
            taskManager.startTask("analyzerCleanup", () -> chunkAnalyzer.cleanExpiredCache(), 6000L, 6000L);
            taskManager.startTask("metricsUpdate", this::updateMetrics, 100L, 100L);
        }

        // Interval in ticks, as configured, used as both first delay and period. The task is
        // started even when cost tracking is disabled; updateAll receives the call either way.
        taskManager.startTask("costTracker", () -> costTracker.updateAll(),
                configManager.getChunkCostUpdateInterval(), configManager.getChunkCostUpdateInterval());

        // Region tick monitoring is started only on Folia, where per-region ticking exists, and
        // only when it is enabled at startup.
        if (configManager.isRegionTickMonitorEnabled() && Scheduler.isFolia()) {
            taskManager.startTask("regionTickMonitor", () -> regionTickMonitor.tick(),
                    configManager.getRegionTickUpdateInterval(), configManager.getRegionTickUpdateInterval());
        }

        if (configManager.isMapOverlayEnabled()) {
            taskManager.startTask("mapOverlay", () -> mapOverlay.refresh(),
                    configManager.getMapOverlayRefreshInterval(), configManager.getMapOverlayRefreshInterval());
        }

        // The null check keeps the task harmless if ticket manager creation is moved or made
        // conditional.
        taskManager.startTask("ticketCleanup", () -> {
            if (ticketManager != null)
                ticketManager.cleanup();
        }, 200L, 200L);
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first, so no scheduled task runs against a component that is being
        // shut down below.
        taskManager.cancelAllTasks();
        chunkCache.clearAll();
        memoryManager.cleanup();
        chunkProcessor.shutdown();
        smartUnloader.cleanup();
        if (preloadGuard != null)
            preloadGuard.shutdown();
        if (chunkVisualizer != null)
            chunkVisualizer.shutdown();
        if (optScheduler != null)
            optScheduler.shutdown();
        if (chunkPreGen != null)
            chunkPreGen.shutdown();
        if (ticketManager != null)
            ticketManager.shutdown();
        if (costTracker != null)
            costTracker.cleanup();
        if (regionTickMonitor != null)
            regionTickMonitor.stop();
        if (mapOverlay != null)
            mapOverlay.shutdown();
        // Only the reference is dropped; isBedrockPlayer and getAdaptiveLoader check for null
        // after disable.
        adaptiveLoader = null;
        if (guiManager != null)
            guiManager.shutdown();
        // Tied to the same flag that created these components, because they are null when it was
        // false at startup.
        if (advancedFeaturesEnabled) {
            regionOptimizer.cleanup();
            chunkPrefetcher.shutdown();
            chunkAnalyzer.clearCache();
            metricsCollector.shutdown();
        }

        getLogger().info("ChunkManager disabled");
    }

    /**
     * Dispatches by the registered command name, so aliases reach the same case. It returns false
     * only for a name missing from the switch, which makes Bukkit print the command's usage; every
     * other path, including a denied permission, returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // chunklang is handled before the shared admin check but still requires admin, so
        // behaviour matches the other commands.
        if (cmdName.equals("chunklang")) {
            if (requireAdmin(sender))
                handleLanguageCommand(sender, args);
            return true;
        }

        if (!requireAdmin(sender))
            return true;

        switch (cmdName) {
            case "chunkstatus":
                displayChunkInfo(sender);
                break;
            case "chunkreload":
                reloadConfigValues(sender);
                break;
            case "optimizechunks":
                optimizeChunks(sender);
                break;
            case "chunkgc":
                runChunkGC(sender);
                break;
            case "chunksummary":
                generateChunkSummary(sender);
                break;
            case "maintenance":
                handleMaintenanceCommand(sender, args);
                break;
            case "chunkanalyze":
                // With advanced features off, these three commands send nothing at all, since the
                // switch only breaks. The "advanced-disabled" messages inside the called methods
                // are reached only when a method is called while the flag is true.
                if (advancedFeaturesEnabled)
                    analyzeChunks(sender, args);
                break;
            case "chunkregions":
                if (advancedFeaturesEnabled)
                    displayRegionInfo(sender);
                break;
            case "chunkmetrics":
                if (advancedFeaturesEnabled)
                    displayMetrics(sender);
                break;
            case "cm":
                // The GUI commands need a Player to open an inventory, so console senders get a
                // text reply or, for cmtop, a console listing.
                if (sender instanceof Player p)
                    guiManager.openMainMenu(p);
                else
                    sender.sendMessage(languageManager.getMessage("player-only-gui"));
                break;
            case "cmfreeze":
                handleFreezeCommand(sender, args);
                break;
            case "cmviz":
                if (sender instanceof Player p) {
                    boolean on = chunkVisualizer.toggle(p);
                    p.sendMessage(languageManager.getMessage(on ? "viz-enabled" : "viz-disabled"));
                } else
                    sender.sendMessage(languageManager.getMessage("player-only"));
                break;
            case "cmpregen":
                handlePreGenCommand(sender, args);
                break;
            case "cmtop":
                if (sender instanceof Player p) {
                    // A new TopChunksMenu is built for each call, so the list reflects the cost
                    // data at that moment.
                    guiManager.openMenu(p, new TopChunksMenu(this, p, guiManager));
                } else
                    displayTopChunksConsole(sender);
                break;
            case "cmrtps":
                displayRegionTps(sender);
                break;
            case "cmmap":
                handleMapCommand(sender, args);
                break;
            case "cminspect":
                handleInspectCommand(sender);
                break;
            // Reached only for a command registered in registerCommands but not handled here.
            default:
                return false;
        }
        return true;
    }

    /**
     * Without arguments it lists the current and available languages. With an argument it switches
     * language, writes the code to the "language" config key and saves the file, so the choice
     * survives restarts.
     */
    private void handleLanguageCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("current-lang",
                    Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            sender.sendMessage(languageManager.getMessage("available-langs"));
            languageManager.getAvailableLanguages().forEach((code, name) -> sender.sendMessage(ChatColor.GRAY
                    + "  - " + ChatColor.WHITE + code + ChatColor.GRAY + " (" + name + ")"));
            sender.sendMessage(languageManager.getMessage("usage-lang"));
        } else {
            // Lower-cased because available language codes are matched as map keys; a mixed-case
            // argument like "EN" then finds the "en" entry when one exists.
            String langCode = args[0].toLowerCase();
            if (languageManager.getAvailableLanguages().containsKey(langCode)) {
                languageManager.setLanguage(langCode);
                getConfig().set("language", langCode);
                saveConfig();
                sender.sendMessage(languageManager.getMessage("lang-changed",
                        Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            } else {
                sender.sendMessage(
                        languageManager.getMessage("invalid-lang", Collections.singletonMap("code", langCode)));
            }
        }
    }

    /**
     * Returns true when the sender may proceed. On refusal the message is sent here, so callers
     * only need to stop.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(ChatColor.RED + languageManager.getMessage("no-permission"));
            return false;
        }
        return true;
    }

    /**
     * A bare /maintenance shows the status. "on" and "off" pass autoMode false, so turning it off
     * by command also sets manualOverride.
     */
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
        } else {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "on" -> setMaintenanceMode(true, sender, false);
                case "off" -> setMaintenanceMode(false, sender, false);
                case "status" -> showMaintenanceStatus(sender);
                case "auto" -> toggleAutoMaintenance(sender);
                default -> sender.sendMessage(languageManager.getMessage("usage-maintenance"));
            }
        }
    }

    /**
     * add and remove work on the chunk the player stands in, so they are player-only; list and
     * clear also work from the console.
     */
    private void handleFreezeCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("usage-freeze"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(languageManager.getMessage("player-only"));
                    return;
                }
                // An arithmetic shift by 4 is floor division by 16, so block x = 17 gives chunk 1
                // and block x = -1 gives chunk -1, matching how the server numbers chunks.
                int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                String world = p.getWorld().getName();
                Map<String, String> ph = new HashMap<>();
                ph.put("x", String.valueOf(cx));
                ph.put("z", String.valueOf(cz));
                ph.put("world", world);
                // freeze returns false when the chunk was already frozen, which selects the
                // "already frozen" reply.
                if (chunkFreezer.freeze(world, cx, cz))
                    sender.sendMessage(languageManager.getMessage("chunk-frozen", ph));
                else
                    sender.sendMessage(languageManager.getMessage("chunk-already-frozen", ph));
            }
            case "remove" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(languageManager.getMessage("player-only"));
                    return;
                }
                int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                String world = p.getWorld().getName();
                Map<String, String> ph = new HashMap<>();
                ph.put("x", String.valueOf(cx));
                ph.put("z", String.valueOf(cz));
                ph.put("world", world);
                if (chunkFreezer.unfreeze(world, cx, cz))
                    sender.sendMessage(languageManager.getMessage("chunk-unfrozen", ph));
                else
                    sender.sendMessage(languageManager.getMessage("chunk-not-frozen", ph));
            }
            case "list" -> {
                // Entries are strings of the form world;x;z. Lines that do not split into exactly
                // three parts are left out of the listing but still counted in the header.
                java.util.Set<String> frozen = chunkFreezer.getFrozenChunks();
                if (frozen.isEmpty()) {
                    sender.sendMessage(languageManager.getMessage("frozen-list-empty"));
                    return;
                }
                sender.sendMessage(languageManager.getMessage("frozen-list-header",
                        Collections.singletonMap("count", String.valueOf(frozen.size()))));
                for (String entry : frozen) {
                    String[] parts = entry.split(";");
                    if (parts.length == 3)
                        sender.sendMessage(ChatColor.GRAY + "  " + parts[0] + " [" + parts[1] + ", " + parts[2] + "]");
                }
            }
            case "clear" -> {
                // clear returns how many entries were removed, which is echoed back.
                int count = chunkFreezer.clear();
                sender.sendMessage(languageManager.getMessage("frozen-cleared",
                        Collections.singletonMap("count", String.valueOf(count))));
            }
            default -> sender.sendMessage(languageManager.getMessage("usage-freeze"));
        }
    }

    /**
     * Subcommands are start, stop, resume and status. Only one pre-generation can run at a time,
     * which start and stop check through isActive before acting.
     */
    private void handlePreGenCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("usage-pregen"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> {
                // Checked before parsing arguments, so a second start is rejected even with valid
                // arguments.
                if (chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-already-running"));
                    return;
                }
                // Three arguments mean start, world, radius, centred on that world's spawn chunk.
                // The world and radius are validated first, so a console sender sees errors in its
                // input before the player-only reply.
                if (args.length >= 3) {
                    World world = Bukkit.getWorld(args[1]);
                    if (world == null) {
                        sender.sendMessage(languageManager.getMessage("invalid-world",
                                Collections.singletonMap("world", args[1])));
                        return;
                    }
                    int radius;
                    try {
                        radius = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(languageManager.getMessage("invalid-radius",
                                Collections.singletonMap("value", args[2])));
                        return;
                    }
                    // Radius is in chunks and must lie in 1 to 500; for example 600 or 0 is
                    // refused with the range message.
                    if (radius < 1 || radius > 500) {
                        sender.sendMessage(languageManager.getMessage("radius-range"));
                        return;
                    }
                    // The spawn block is converted to chunk coordinates with the same shift-by-4
                    // floor division used elsewhere.
                    int cx = world.getSpawnLocation().getBlockX() >> 4;
                    int cz = world.getSpawnLocation().getBlockZ() >> 4;
                    if (sender instanceof Player p) {
                        chunkPreGen.start(p, world, cx, cz, radius);
                    } else {
                        sender.sendMessage(languageManager.getMessage("player-only-pregen"));
                    }
                } else if (args.length == 2) {
                    // Two arguments mean start, radius around the sender's current chunk, which
                    // needs a player position.
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage(languageManager.getMessage("console-pregen-usage"));
                        return;
                    }
                    int radius;
                    try {
                        radius = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(languageManager.getMessage("invalid-radius",
                                Collections.singletonMap("value", args[1])));
                        return;
                    }
                    if (radius < 1 || radius > 500) {
                        sender.sendMessage(languageManager.getMessage("radius-range"));
                        return;
                    }
                    // A radius of 10 around chunk (3, -2) passes the player's world and those
                    // coordinates; how the area is walked is up to ChunkPreGen.
                    int cx = p.getLocation().getBlockX() >> 4;
                    int cz = p.getLocation().getBlockZ() >> 4;
                    chunkPreGen.start(p, p.getWorld(), cx, cz, radius);
                } else {
                    sender.sendMessage(languageManager.getMessage("usage-pregen-start"));
                }
            }
            // stop only runs while a job is active, so the "not running" reply covers both the
            // idle and the finished state.
            case "stop" -> {
                if (!chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-not-running"));
                    return;
                }
                chunkPreGen.stop();
            }
            // resume receives the sender and reports by itself whether saved progress exists.
            case "resume" -> chunkPreGen.resume(sender);
            case "status" -> {
                if (!chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.getMessage("pregen-not-running"));
                    return;
                }
                // The progress map serves as the placeholder set for the progress line, and its
                // "skipped" entry fills the count placeholder of the second line.
                Map<String, String> ph = chunkPreGen.getProgress();
                sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "PreGen Status" + ChatColor.GRAY
                        + " ---");
                sender.sendMessage(languageManager.getMessage("pregen-progress", ph));
                sender.sendMessage(languageManager.getMessage("skipped", Collections.singletonMap("count",
                        ph.get("skipped"))));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            }
            default -> sender.sendMessage(languageManager.getMessage("usage-pregen"));
        }
    }

    /**
     * Lists every reason this class can find why the player's current chunk may be held loaded:
     * freeze, tickets, active pre-generation, WorldGuard protection, forced loading, and players
     * whose view radius covers it.
     */
    private void handleInspectCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(languageManager.getMessage("player-only"));
            return;
        }

        World world = player.getWorld();
        int cx = player.getLocation().getBlockX() >> 4;
        int cz = player.getLocation().getBlockZ() >> 4;

        Map<String, String> loc = new HashMap<>();
        loc.put("x", String.valueOf(cx));
        loc.put("z", String.valueOf(cz));
        loc.put("world", world.getName());

        player.sendMessage(languageManager.getMessage("inspect-header"));
        player.sendMessage(languageManager.getMessage("inspect-location", loc));

        List<String> reasons = new ArrayList<>();

        // Each check guards its component for null, so inspection works whatever optional
        // components failed to start.
        if (chunkFreezer != null && chunkFreezer.isFrozen(world.getName(), cx, cz))
            reasons.add(languageManager.getMessage("inspect-frozen"));
        // && binds tighter than ||, so this reads as (a ticket from the ticket manager) or (a
        // plugin ticket known to PreloadGuard); either one adds a single "ticket" reason.
        if (ticketManager != null && ticketManager.hasTicket(world.getName(), cx, cz)
                || (preloadGuard != null && preloadGuard.hasPluginTicket(world, cx, cz)))
            reasons.add(languageManager.getMessage("inspect-ticket"));
        if (preloadGuard != null && preloadGuard.isPregenActive(world))
            reasons.add(languageManager.getMessage("inspect-pregen"));
        // Only applied to loaded chunks, because getChunkAt on an unloaded chunk would load it,
        // and inspecting must not change what is loaded.
        if (WgBridge.isAvailable() && configManager.isWgKeepRegionsLoaded()
                && world.isChunkLoaded(cx, cz)
                && WgBridge.isChunkProtected(world.getChunkAt(cx, cz),
                        configManager.getWgRegionWhitelist()))
            reasons.add(languageManager.getMessage("inspect-worldguard"));
        if (preloadGuard != null && preloadGuard.isForceLoaded(world, cx, cz))
            reasons.add(languageManager.getMessage("inspect-forced"));

        // The inspecting player is in this list at distance 0, so they appear whenever their
        // effective radius is 0 or more.
        List<String> nearby = new ArrayList<>();
        for (Player other : world.getPlayers()) {
            int ox = other.getLocation().getBlockX() >> 4;
            int oz = other.getLocation().getBlockZ() >> 4;
            // Chebyshev distance in chunks, the same square shape as preloadChunksAround. A player
            // at chunk (5, 2) is 3 away from (2, 4) and is listed when their own effective radius
            // is at least 3.
            int dist = Math.max(Math.abs(ox - cx), Math.abs(oz - cz));
            if (dist <= getEffectiveRadius(other))
                nearby.add(other.getName());
        }
        if (!nearby.isEmpty())
            reasons.add(languageManager.getMessage("inspect-players",
                    Collections.singletonMap("players", String.join(", ", nearby))));

        // Reasons are printed in the order checked, one message each.
        if (reasons.isEmpty())
            player.sendMessage(languageManager.getMessage("inspect-none"));
        else
            for (String reason : reasons)
                player.sendMessage(reason);
    }

    /**
     * Flips whether automatic maintenance may act. The saved value is the inverse of
     * manualOverride, because the config stores "auto on" while this field stores "manual
     * control".
     */
    private void toggleAutoMaintenance(CommandSender sender) {
        manualOverride = !manualOverride;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("state", manualOverride ? "disabled" : "enabled");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-toggle", placeholders));
        // Only the flag is changed and saved; the current maintenance state and radius stay as
        // they are until the next performance check.
        configManager.saveAutoMaintenance(!manualOverride);
    }

    /**
     * Central switch for maintenance mode, used both by commands and by the automatic checks.
     * autoMode marks calls from the performance logic, which are dropped under manual override; a
     * non-null sender receives the result message, and the new state is always saved when a change
     * happens.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        if (autoMode && manualOverride)
            return;

        // Asking for the state that already holds only prints the status. Automatic callers avoid
        // this branch by checking maintenanceMode first.
        if (maintenanceMode == enable && sender != null) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        if (enable) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            // Remembers who turned maintenance on, so an automatic start can end automatically and
            // a manual start stays until turned off by hand.
            autoMaintenanceActive = autoMode;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            if (sender != null) {
                sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-enabled", placeholders));
            }
        } else {
            // Leaving maintenance restores the configured default radius, discarding any steps the
            // POOR handling made before maintenance began.
            configManager.setDynamicRadius(configManager.getDefaultRadius());
            autoMaintenanceActive = false;
            // A manual "off" takes over control: the next automatic check would otherwise switch
            // maintenance back on if the server is still slow. The override stays until
            // /maintenance auto flips it.
            if (!autoMode)
                manualOverride = true;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            if (sender != null) {
                sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-disabled", placeholders));
            }
        }

        // Saving runs for automatic changes too, so the state after a restart matches the last
        // switch, whoever made it.
        configManager.saveMaintenanceMode(enable);
    }

    /**
     * Pushes the four configured tick and memory thresholds into the monitor; called at startup
     * and again after a reload so edited values apply.
     */
    private void applyPerformanceThresholds() {
        performanceMonitor.applyThresholds(
                configManager.getHighTickThreshold(),
                configManager.getHighMemoryThreshold(),
                configManager.getLowTickThreshold(),
                configManager.getLowMemoryThreshold());
    }

    /**
     * The console gets the message in the log with color codes stripped. A player sender gets it
     * in chat and, if configured, it is broadcast to everyone; automatic changes pass the console
     * sender and so are never broadcast.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(ChatColor.stripColor(message));
        } else {
            sender.sendMessage(message);
            if (configManager.shouldBroadcastMaintenanceChanges()) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    /**
     * "auto" shows ENABLED when manualOverride is false, the same inversion used in
     * toggleAutoMaintenance.
     */
    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
        placeholders.put("auto", manualOverride ? "DISABLED" : "ENABLED");

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Maintenance Status" + ChatColor.GRAY + " ---");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("maintenance-mode-status", placeholders));
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Reloads configuration, languages and world settings, reapplies thresholds, builds a new
     * cache with the reloaded size and expiry, and tells the unloader and preload guard to reread
     * their settings.
     */
    private void reloadConfigValues(CommandSender sender) {
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;

        configManager.reload();
        languageManager.reloadLanguages();
        worldSettingsManager.reload();

        applyPerformanceThresholds();
        // The new cache starts from its constructor state, so the previous instance's queue and
        // keep-loaded entries are not read by this class after the reload.
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        smartUnloader.reloadConfig();
        if (preloadGuard != null)
            preloadGuard.reloadConfig();

        // The maintenance fields are not touched by the reload calls above, so under manual
        // control this branch ends up applying the maintenance radius again after the
        // configuration has been reloaded; without manual control the radius is left as the reload
        // set it.
        if (previousManualOverride) {
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
            if (maintenanceMode) {
                configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            }
        }

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("config-reloaded"));
    }

    /**
     * Gathers the monitor, memory and heat-map figures first, then sends one status line each. TPS
     * comes from getCurrentTps, so it reflects the Spark value when available.
     */
    private void displayChunkInfo(CommandSender sender) {
        Map<String, String> info = performanceMonitor.getPerformanceInfo();
        MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
        Map<String, Object> heatStats = smartUnloader.getHeatMapStats();

        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = getCurrentTps();

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "ChunkManager v" + getDescription().getVersion()
                + " Status" + ChatColor.GRAY + " ---");

        // TPS colors: 19 and above green, 17 to below 19 yellow, 15 to below 17 gold, below 15
        // red; 18.2 shows yellow.
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW : tps >= 15 ? ChatColor.GOLD
                : ChatColor.RED;
        sender.sendMessage(ChatColor.AQUA + "Server TPS: " + tpsColor + df.format(tps) + "/20.0 " + ChatColor.GRAY
                + "(" + df.format(tickTime) + "ms tick)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-in-queue",
                Collections.singletonMap("size", String.valueOf(chunkCache.getQueueSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-kept-loaded",
                Collections.singletonMap("size", String.valueOf(chunkCache.getKeepLoadedSize()))));
        sender.sendMessage(ChatColor.AQUA
                + languageManager.getMessage("online-players", Collections.singletonMap("count",
                        info.get("online_players"))));
        sender.sendMessage(ChatColor.AQUA
                + languageManager.getMessage("total-loaded-chunks", Collections.singletonMap("count",
                        info.get("total_chunks"))));

        // Memory colors: above 80 percent red, above 60 yellow, else green, so exactly 80.0 is
        // still yellow.
        ChatColor memColor = memStats.usagePercentage > 80 ? ChatColor.RED
                : memStats.usagePercentage > 60 ? ChatColor.YELLOW : ChatColor.GREEN;
        sender.sendMessage(ChatColor.AQUA + "Memory: " + memColor + df.format(memStats.usedMB) + "/"
                + df.format(memStats.maxMB) + " MB " + ChatColor.GRAY + "("
                + df.format(memStats.usagePercentage) + "%)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("dynamic-radius",
                Collections.singletonMap("radius", String.valueOf(configManager.getDynamicRadius()))));

        if (maintenanceMode) {
            sender.sendMessage(languageManager.getMessage("maintenance-active"));
        }

        // Heat map values are taken from the map by key and printed as they are, so a missing key
        // prints "null".
        sender.sendMessage(ChatColor.AQUA + "Heat Map: " + ChatColor.WHITE + "Hot: " + heatStats.get("hotChunks") +
                ", Cold: " + heatStats.get("coldChunks") + ", Total: " + heatStats.get("totalChunks"));

        sender.sendMessage(ChatColor.AQUA + "Processor Queue: " + ChatColor.WHITE + chunkProcessor.getQueueSize() +
                " (Active Threads: " + chunkProcessor.getActiveThreads() + ")");

        if (advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-enabled"));
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Runs an unload pass over every world that is not blacklisted, passing 50 as the second
     * argument and summing the returned counts, then reports the count with current memory and
     * tick time.
     */
    private void optimizeChunks(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("optimizing"));

        // The unload work is put on the global scheduler rather than done inside the command call.
        Scheduler.runGlobal(this, () -> {
            int totalUnloaded = 0;
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    totalUnloaded += smartUnloader.performSmartUnload(world, 50);
                }
            }

            PerformanceMonitor.PerformanceData perfData = performanceMonitor.getCurrentPerformance();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("unloaded_chunks", String.valueOf(totalUnloaded));
            placeholders.put("memory_usage", df.format(perfData.memoryUsage));
            placeholders.put("average_tick_time", df.format(perfData.tickTime));

            // The report is posted as a separate global task after the unload pass has finished
            // and the numbers are fixed.
            Scheduler.runGlobal(this, () -> {
                sender.sendMessage(
                        ChatColor.GRAY + "--- " + ChatColor.AQUA + "Optimization Results" + ChatColor.GRAY + " ---");
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("unloaded-chunks", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-memory-usage", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-average-tick-time", placeholders));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            });
        });
    }

    /**
     * The GC results arrive in a callback whose map has "before", "after" and "freed" values; the
     * messages are sent only once that callback runs.
     */
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("cleaning-memory"));

        performanceMonitor.runGarbageCollection(results -> {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("before_gc", df.format(results.get("before")));
            placeholders.put("after_gc", df.format(results.get("after")));
            placeholders.put("freed_memory", df.format(results.get("freed")));

            sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Memory Cleanup Results" +
                    ChatColor.GRAY + " ---");
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-before-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-after-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("freed-memory", placeholders));
            sender.sendMessage(ChatColor.GRAY + "---------------------------");
        });
    }

    /**
     * Collects statistics for each world that is not blacklisted in one pass, then builds a single
     * newline-separated message in a second pass, where blacklisted worlds get a notice line
     * instead of figures.
     */
    private void generateChunkSummary(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("generating-summary"));

        Scheduler.runGlobal(this, () -> {
            Map<World, PerformanceMonitor.WorldStatistics> worldStats = new HashMap<>();
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    worldStats.put(world, performanceMonitor.gatherWorldStatistics(world));
                }
            }

            StringBuilder summary = new StringBuilder();
            summary.append(ChatColor.GRAY).append("--- ").append(ChatColor.AQUA).append("World Analysis")
                    .append(ChatColor.GRAY).append(" ---\n");

            // Worlds are listed in the order Bukkit.getWorlds returns them; the containsKey check
            // skips a world that appears in this pass but was not measured in the first.
            for (World world : Bukkit.getWorlds()) {
                if (isWorldBlacklisted(world)) {
                    summary.append(ChatColor.RED).append("World '").append(world.getName())
                            .append("' is blacklisted\n\n");
                    continue;
                }

                if (worldStats.containsKey(world)) {
                    appendWorldSummary(summary, world, worldStats.get(world));
                }
            }

            summary.append(ChatColor.GRAY).append("---------------------------");
            sender.sendMessage(summary.toString());
        });
    }

    /**
     * Appends one world's block of lines, ending with a blank line to separate worlds; the
     * statistics object supplies the placeholders for the last four lines.
     */
    private void appendWorldSummary(StringBuilder summary, World world, PerformanceMonitor.WorldStatistics stats) {
        summary.append(ChatColor.AQUA)
                .append(languageManager.getMessage("world-name", Collections.singletonMap("world", world.getName())))
                .append("\n");
        summary.append(ChatColor.AQUA)
                .append(languageManager.getMessage("loaded-chunks",
                        Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length))))
                .append("\n");

        // One placeholder map fills all four messages, so each message takes only the keys it
        // uses.
        Map<String, String> placeholders = stats.toPlaceholderMap();
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("active-chunks", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-tile-entities", placeholders))
                .append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-players", placeholders))
                .append("\n\n");
    }

    /**
     * Move events fire very often; the handler does its work only when the player crosses into
     * another chunk.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null)
            return;

        Location from = event.getFrom();
        Location to = event.getTo();

        int fromCX = from.getBlockX() >> 4;
        int fromCZ = from.getBlockZ() >> 4;
        int toCX = to.getBlockX() >> 4;
        int toCZ = to.getBlockZ() >> 4;

        // Same chunk before and after means the loaded area around the player has not changed, so
        // nothing needs doing.
        if (fromCX == toCX && fromCZ == toCZ)
            return;

        Player player = event.getPlayer();
        World world = to.getWorld();
        if (isWorldBlacklisted(world))
            return;

        // Preloading uses the destination world; the source world matters only for deciding which
        // chunks are new.
        preloadChunksAround(to, from, player);
        lastPlayerActivity.put(player.getUniqueId(), System.currentTimeMillis());
        // The adaptive loader is updated on chunk crossings only, so its radius changes follow
        // movement rather than time.
        if (adaptiveLoader != null && adaptiveLoader.isEnabled())
            adaptiveLoader.updatePlayer(player);

        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerMove(player, from, to);
            chunkPrefetcher.trackPlayerMovement(player);
            metricsCollector.recordMetric("player_movements", 1L);
        }
    }

    /**
     * Removes all per-player state held here and in the components, so data for players who left
     * does not build up.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerRadiusOverrides.remove(player.getUniqueId());
        lastPlayerActivity.remove(player.getUniqueId());
        smartUnloader.onPlayerQuit(player);
        chunkVisualizer.remove(player.getUniqueId());
        if (adaptiveLoader != null)
            adaptiveLoader.onPlayerQuit(player.getUniqueId());
        if (teleportPreloader != null)
            teleportPreloader.onPlayerQuit(player.getUniqueId());
        if (portalPreloader != null)
            portalPreloader.onPlayerQuit(player.getUniqueId());
        if (guiManager != null)
            guiManager.onPlayerQuit(player.getUniqueId());

        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerQuit(player);
            chunkPrefetcher.onPlayerQuit(player);
        }
    }

    /**
     * For chunks outside blacklisted worlds, tells the unloader the chunk is loaded, applies
     * entity limits if enabled, and with advanced features fires the plugin's own load event and
     * counts it.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        if (isWorldBlacklisted(chunk.getWorld()))
            return;

        smartUnloader.onChunkLoad(chunk);
        // Limits are enforced at load time, so an overfull chunk is trimmed when it comes into
        // memory.
        if (entityLimiter != null && entityLimiter.isEnabled())
            entityLimiter.enforceLimit(chunk);

        if (advancedFeaturesEnabled) {
            eventManager.fireLoadEvent(chunk, event.isNewChunk(), null);
            metricsCollector.recordMetric("chunks_loaded", 1L);
        }
    }

    /**
     * Decides what becomes of an unloading chunk. A chunk marked keep-loaded with a player still
     * within the dynamic radius is queued again for loading; a keep-loaded chunk with no player
     * nearby loses that mark and goes to the cache; any other chunk is cached unless it already
     * is.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isWorldBlacklisted(c.getWorld()))
            return;
        smartUnloader.onChunkUnload(c);
        costTracker.onChunkUnload(c.getWorld().getName(), c.getX(), c.getZ());
        // Because processChunkQueue loads queued chunks again, a keep-loaded chunk near a player
        // is reloaded within a few ticks of being unloaded.
        if (chunkCache.shouldKeepLoaded(c)) {

            // Uses the global dynamic radius rather than each player's effective radius, so
            // per-player overrides do not affect this decision.
            if (hasPlayerInRadius(c.getWorld(), c.getX(), c.getZ())) {
                chunkCache.addToQueue(c);
            } else {

                // Dropping the keep-loaded mark first means a later unload of the same chunk takes
                // the plain caching path.
                chunkCache.removeFromKeepLoaded(c);
                chunkCache.addToCache(c);
            }
        } else if (!chunkCache.isCached(c)) {
            // The isCached check keeps one chunk from being added twice.
            chunkCache.addToCache(c);
        }

        if (advancedFeaturesEnabled) {
            eventManager.fireUnloadEvent(c, ChunkEventManager.ChunkUnloadEvent.UnloadReason.AUTOMATIC);
            metricsCollector.recordMetric("chunks_unloaded", 1L);
        }
    }

    /**
     * Marks the square of chunks within the effective radius around the destination as keep-loaded
     * and starts asynchronous loads for those not yet loaded, reporting each loaded chunk to the
     * unloader as an access.
     */
    private void preloadChunksAround(Location to, Location from, Player player) {
        World world = to.getWorld();
        if (world == null)
            return;
        int radius = getEffectiveRadius(player);
        int centerX = to.getBlockX() >> 4;
        int centerZ = to.getBlockZ() >> 4;
        // A teleport or world change gives a from position in another world, or none; then no
        // chunk is treated as already covered.
        boolean sameWorld = from != null && world.equals(from.getWorld());

        // MIN_VALUE serves only as a marker; the distance test below is short-circuited by
        // sameWorld, so it is never subtracted.
        int prevX = sameWorld ? (from.getBlockX() >> 4) : Integer.MIN_VALUE;
        int prevZ = sameWorld ? (from.getBlockZ() >> 4) : Integer.MIN_VALUE;
        String worldName = world.getName();

        // With radius 2 and a move from chunk (0, 0) to (1, 0), the loop covers x from -1 to 3,
        // and only x = 3 lies more than 2 from the old centre, so 5 chunks are processed instead
        // of 25. In another world all (2r+1)² chunks are processed.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int chunkX = centerX + x;
                int chunkZ = centerZ + z;

                // Only process chunks that are new relative to the previous position
                if (sameWorld && Math.max(Math.abs(chunkX - prevX), Math.abs(chunkZ - prevZ)) <= radius)
                    continue;

                // Marked before the loaded check, so chunks already loaded are still protected by
                // the keep-loaded path in onChunkUnload.
                chunkCache.addToKeepLoaded(worldName, chunkX, chunkZ);

                // The load result is used only to tell the unloader the chunk was accessed; a null
                // chunk means the load produced nothing and is ignored.
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    ChunkUtils.getChunkAtAsync(world, chunkX, chunkZ, this)
                            .thenAccept(chunk -> {
                                if (chunk != null) {
                                    smartUnloader.onChunkAccess(chunk);
                                }
                            });
                }
            }
        }
    }

    /**
     * Returns true as soon as any player in the world is within the global dynamic radius of the
     * chunk, measured with the same Chebyshev chunk distance as elsewhere.
     */
    private boolean hasPlayerInRadius(World world, int chunkX, int chunkZ) {
        int radius = configManager.getDynamicRadius();
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            // With radius 4, a player at chunk (10, -3) counts for chunk (7, 0) because max(3, 3)
            // = 3.
            int dist = Math.max(Math.abs((loc.getBlockX() >> 4) - chunkX), Math.abs((loc.getBlockZ() >> 4) - chunkZ));
            if (dist <= radius)
                return true;
        }
        return false;
    }

    /**
     * Works out a player's view radius in chunks, in this order of precedence: low-memory mode, an
     * API override, the first matching permission tier with the adaptive modifier, and finally the
     * dynamic radius with the adaptive modifier.
     */
    private int getEffectiveRadius(Player player) {
        // Low memory overrides everything, including per-player overrides: with a dynamic radius
        // of 6 it returns 5, and with 1 it stays at 1.
        if (memoryManager.isLowMemoryMode())
            return Math.max(1, configManager.getDynamicRadius() - 1);

        // An override is returned as set, without the adaptive modifier or the minimum of 1.
        Integer override = playerRadiusOverrides.get(player.getUniqueId());
        if (override != null)
            return override;

        // Tiers are tried in the order the config manager returns them and the first granted
        // permission wins, so that order decides between tiers a player holds more than once.
        if (configManager.isPermissionRadiusEnabled())
            for (Map.Entry<String, Integer> tier : configManager.getPermissionRadiusTiers()) {
                if (player.hasPermission("chunkmanager.radius." + tier.getKey())) {
                    int permRadius = tier.getValue();
                    if (adaptiveLoader != null && adaptiveLoader.isEnabled())
                        permRadius = Math.max(1, permRadius + adaptiveLoader.getRadiusModifier(player));
                    return permRadius;
                }
            }

        // With dynamic radius 6 and a modifier of -2 the result is 4; with radius 1 and the same
        // modifier, max(1, -1) keeps it at 1.
        int radius = configManager.getDynamicRadius();
        if (adaptiveLoader != null && adaptiveLoader.isEnabled())
            radius = Math.max(1, radius + adaptiveLoader.getRadiusModifier(player));
        return radius;
    }

    /**
     * Runs every tick and takes keys from the cache queue until the budget is used up or the queue
     * is empty, handing loads to the chunk processor's thread pool.
     */
    private void processChunkQueue() {
        if (chunkCache.isQueueEmpty())
            return;
        // Low memory halves the per-tick budget with integer division: 8 becomes 4, and 1 becomes
        // max(1, 0) = 1, so the queue never stalls entirely.
        int maxChunks = memoryManager.isLowMemoryMode()
                ? Math.max(1, configManager.getMaxChunksToLoad() / 2)
                : configManager.getMaxChunksToLoad();
        // The throttler receives the budget and returns the value to use, letting low TPS shrink
        // it further.
        if (tpsThrottler != null && configManager.isTpsThrottleEnabled())
            maxChunks = tpsThrottler.throttle(maxChunks);

        int loaded = 0;
        while (loaded < maxChunks) {
            ChunkCache.ChunkKey key = chunkCache.pollFromQueue();
            if (key == null)
                break;
            World world = Bukkit.getWorld(key.world);
            // Keys for unknown worlds or already loaded chunks are dropped without a load.
            if (world != null && !world.isChunkLoaded(key.x, key.z)) {
                chunkProcessor.submitLoadTask(world, key.x, key.z)
                        .thenAccept(chunk -> {
                            if (chunk != null) {
                                smartUnloader.onChunkAccess(chunk);
                            }
                        });
            }
            // Each key taken counts toward the budget, even when no load was submitted for it.
            loaded++;
        }
    }

    /**
     * Every 200 ticks, runs an unload pass with 10 as the second argument on each world that is
     * not blacklisted, logging at fine level when anything was unloaded.
     */
    private void performSmartUnload() {
        // The flag is read from the Bukkit config on every run rather than cached in a field.
        if (!getConfig().getBoolean("smart-unloading.enabled", true)) return;
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                int unloaded = smartUnloader.performSmartUnload(world, 10);
                if (unloaded > 0) {
                    getLogger().fine("Smart unloaded " + unloaded + " cold chunks from " + world.getName());
                }
            }
        }
    }

    /**
     * The periodic half of automatic maintenance: it asks the monitor to analyse the current data,
     * then compares tick time and memory with the maintenance thresholds. Manual control skips
     * both.
     */
    private void monitorPerformance() {
        if (manualOverride)
            return;

        performanceMonitor.analyzePerformance();
        adjustSettingsBasedOnPerformance();
    }

    /**
     * Handles status changes reported by the monitor. CRITICAL starts maintenance, POOR lowers the
     * dynamic radius by one, and EXCELLENT ends an automatic maintenance period or raises the
     * radius by one toward the default; other statuses change nothing.
     */
    private void handlePerformanceChange(PerformanceMonitor.PerformanceStatus status) {
        if (manualOverride)
            return;

        switch (status) {
            // autoMode true, so a start made here can later be ended automatically.
            case CRITICAL -> {
                if (!maintenanceMode) {
                    setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
                }
            }
            // Each POOR report takes one step off the radius, down to 1 at the lowest: 5 becomes
            // 4, and a radius already at 1 stays there.
            case POOR -> {
                if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    if (currentRadius > 1) {
                        configManager.setDynamicRadius(currentRadius - 1);
                        getLogger().fine(languageManager.getMessage("radius-reduced",
                                Collections.singletonMap("radius", String.valueOf(currentRadius - 1))));
                    }
                }
            }
            // Steps back up one at a time and never above the default, so recovering from 3 to a
            // default of 6 takes three EXCELLENT reports.
            case EXCELLENT -> {
                if (maintenanceMode && autoMaintenanceActive) {
                    setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
                } else if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    if (currentRadius < configManager.getDefaultRadius()) {
                        configManager.setDynamicRadius(currentRadius + 1);
                        getLogger().fine(languageManager.getMessage("radius-increased",
                                Collections.singletonMap("radius", String.valueOf(currentRadius + 1))));
                    }
                }
            }
        }
    }

    /**
     * Enters maintenance when tick time or memory exceeds its maintenance threshold, but leaves
     * only when an automatic period is active and both are below. With thresholds of 45 ms and 85
     * percent, a 50 ms tick starts maintenance, and 40 ms with 90 percent memory keeps it on.
     */
    private void adjustSettingsBasedOnPerformance() {
        PerformanceMonitor.PerformanceData data = performanceMonitor.getCurrentPerformance();

        if (maintenanceMode) {
            // A manual maintenance period is never ended here, because autoMaintenanceActive is
            // false for it.
            if (autoMaintenanceActive && data.tickTime < configManager.getMaintenanceModeTickTimeThreshold() &&
                    data.memoryPercentage < configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
        } else if (data.tickTime > configManager.getMaintenanceModeTickTimeThreshold() ||
                data.memoryPercentage > configManager.getMaintenanceModeMemoryThreshold()) {
            setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
        }
    }

    /**
     * A null world counts as blacklisted, so callers can pass a location's world without checking
     * it first. Names are compared ignoring case, so "World_Nether" in the list matches
     * "world_nether".
     */
    @Override
    public boolean isWorldBlacklisted(World world) {
        if (world == null)
            return true;
        return configManager.getWorldBlacklist().stream()
                .anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    /**
     * Turns the plugin's own chunk events into metric counters; PRE_LOAD events count as cache
     * misses.
     */
    private void setupEventListeners() {
        if (!advancedFeaturesEnabled)
            return;

        eventManager.registerListener(ChunkEventManager.ChunkEventType.PRE_LOAD, event -> {
            metricsCollector.recordMetric("cache_misses", 1L);
        });

        eventManager.registerListener(ChunkEventManager.ChunkEventType.CACHE_HIT, event -> {
            metricsCollector.recordMetric("cache_hits", 1L);
        });

        eventManager.registerListener(ChunkEventManager.ChunkEventType.OPTIMIZATION_START, event -> {
            metricsCollector.recordMetric("optimization_runs", 1L);
        });
    }

    /**
     * MONITOR priority makes this run after other plugins have had their chance to change the
     * destination.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPlayerTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
        if (advancedFeaturesEnabled) {
            Location to = event.getTo();
            if (to != null && !isWorldBlacklisted(to.getWorld())) {
                // Prefetching is called with 3 as its last argument around the destination; worlds
                // on the blacklist are skipped.
                chunkPrefetcher.prefetchArea(to.getWorld(), to, 3);
            }
        }
        // The teleport preloader works independently of the prefetch above and is skipped when it
        // was not created.
        if (teleportPreloader != null && teleportPreloader.isEnabled()) {
            Location to = event.getTo();
            if (to != null)
                teleportPreloader.onTeleport(event.getPlayer(), to);
        }
    }

    /**
     * Every 100 ticks, records TPS, used memory in MB, loaded chunks and online players as time
     * series, plus tick time and memory usage as counters.
     */
    private void updateMetrics() {
        if (!advancedFeaturesEnabled)
            return;

        double tickTime = performanceMonitor.getAverageTickTime();
        // The manager returns a fraction, so 0.73 becomes 73.0 here.
        double memoryUsage = memoryManager.getMemoryUsagePercentage() * 100;
        int loadedChunks = performanceMonitor.getTotalLoadedChunks();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        double tps = getCurrentTps();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, converted from bytes to MB with integer division, so
        // 1,610,612,736 bytes give 1536.
        long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        metricsCollector.recordTimeSeriesPoint("tps", tps);
        metricsCollector.recordTimeSeriesPoint("memory_mb", usedMemoryMB);
        metricsCollector.recordTimeSeriesPoint("loaded_chunks", loadedChunks);
        metricsCollector.recordTimeSeriesPoint("online_players", onlinePlayers);

        // The casts drop fractions, so 47.9 ms is recorded as 47.
        metricsCollector.recordMetric("tick_time", (long) tickTime);
        metricsCollector.recordMetric("memory_usage", (long) memoryUsage);
    }

    /**
     * Without arguments, reports statistics for every world that is not blacklisted. With a world
     * name, analyses a single chunk in that world and prints its details.
     */
    private void analyzeChunks(CommandSender sender, String[] args) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        if (args.length == 0) {
            sender.sendMessage("");
            sender.sendMessage(ChatColor.DARK_GRAY
                    + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "  World Analysis Report");
            sender.sendMessage(ChatColor.DARK_GRAY
                    + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

            // Each world's statistics are gathered in an async task, and each block of messages is
            // posted back through the global scheduler.
            taskManager.runAsyncTask("analyze", () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        Map<String, Object> stats = chunkAnalyzer.getWorldStatistics(world);

                        // stats and world are captured per loop pass, so each posted task prints
                        // the world it was built for.
                        Scheduler.runGlobal(this, () -> {
                            sender.sendMessage("");
                            sender.sendMessage(ChatColor.GOLD + "  " + world.getName().toUpperCase());
                            sender.sendMessage(ChatColor.DARK_GRAY
                                    + "  ─────────────────────────");

                            // A "status" entry replaces the figures, so a world can report a
                            // single message instead of statistics.
                            if (stats.containsKey("status")) {
                                sender.sendMessage(ChatColor.RED + "  " + stats.get("status"));
                            } else {
                                sender.sendMessage(
                                        ChatColor.GRAY + "  Chunks      " + ChatColor.WHITE + stats.get("totalChunks")
                                                + ChatColor.DARK_GRAY + "  |  " + ChatColor.GRAY + "Memory  "
                                                + ChatColor.WHITE + stats.get("totalMemoryUsageMB") + " MB");

                                sender.sendMessage(
                                        ChatColor.GRAY + "  Complexity  " + ChatColor.WHITE
                                                + df.format(stats.get("averageComplexity")) + ChatColor.DARK_GRAY
                                                + "  |  " + ChatColor.GRAY + "Impact  " + ChatColor.WHITE
                                                + df.format(stats.get("averagePerformanceImpact")) + "%");

                                sender.sendMessage("");
                                sender.sendMessage(ChatColor.GRAY + "  Priority    " + ChatColor.YELLOW + "High: "
                                        + stats.get("highPriorityChunks") + ChatColor.DARK_GRAY + "  |  "
                                        + ChatColor.RED + "Extreme: " + stats.get("extremeComplexityChunks"));

                                sender.sendMessage(ChatColor.GRAY + "  Features    " + ChatColor.GREEN + "Struct: "
                                        + stats.get("structureChunks") + ChatColor.DARK_GRAY + " | " + ChatColor.RED
                                        + "Redstone: " + stats.get("redstoneChunks") + ChatColor.DARK_GRAY + " | "
                                        + ChatColor.YELLOW + "Farms: " + stats.get("farmChunks"));

                                sender.sendMessage(ChatColor.GRAY + "  Entities    " + ChatColor.WHITE + "Mobs: "
                                        + stats.get("totalMobs") + ChatColor.DARK_GRAY + " ("
                                        + df.format(stats.get("averageMobsPerChunk")) + "/chunk)" + ChatColor.DARK_GRAY
                                        + "  |  " + ChatColor.GOLD + "Tiles: " + stats.get("totalTileEntities"));
                            }
                        });
                    }
                }

                // The closing rule is posted 5 ticks later, so it follows the per-world blocks
                // posted just before it.
                Scheduler.runGlobalLater(this, () -> {
                    sender.sendMessage("");
                    sender.sendMessage(ChatColor.DARK_GRAY
                            + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                }, 5L);
            });
        } else {
            // An unknown world name gets the invalid-world message.
            World world = Bukkit.getWorld(args[0]);
            if (world != null) {
                // A player's own block x and z are used in the named world, even when the player
                // stands in another world; the console analyses chunk (0, 0).
                Location loc = (sender instanceof Player p) ? p.getLocation() : new Location(world, 0, 64, 0);
                int cx = loc.getBlockX() >> 4;
                int cz = loc.getBlockZ() >> 4;

                // The chunk is loaded if needed before analysis; the report is posted through the
                // global scheduler once it is ready.
                ChunkUtils.getChunkAtAsync(world, cx, cz, this).thenAccept(chunk -> {
                    ChunkAnalyzer.ChunkAnalysisData data = chunkAnalyzer.analyzeChunkSync(chunk);

                    Scheduler.runGlobal(this, () -> {
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.DARK_GRAY
                                + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                        sender.sendMessage(
                                ChatColor.AQUA + "" + ChatColor.BOLD + "  Chunk Analysis " + ChatColor.GRAY
                                        + "[" + chunk.getX() + ", " + chunk.getZ() + "]");
                        sender.sendMessage(ChatColor.DARK_GRAY
                                + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                        sender.sendMessage("");

                        sender.sendMessage(ChatColor.GRAY + "  Complexity   " + ChatColor.WHITE + data.complexity
                                + ChatColor.DARK_GRAY + " (" + data.getComplexityLevel() + ")");
                        sender.sendMessage(ChatColor.GRAY + "  Priority     " + ChatColor.WHITE + data.priority
                                + "/100");
                        sender.sendMessage(ChatColor.GRAY + "  Impact       " + ChatColor.WHITE
                                + df.format(data.performanceImpact) + "%");
                        // estimatedMemoryUsage is divided by 1024 with integer division, so 5,000
                        // becomes 4.
                        sender.sendMessage(ChatColor.GRAY + "  Memory       " + ChatColor.WHITE
                                + (data.estimatedMemoryUsage / 1024) + " KB");
                        sender.sendMessage("");

                        sender.sendMessage(ChatColor.GRAY + "  Features");
                        sender.sendMessage(ChatColor.DARK_GRAY + "    Structures: "
                                + (data.hasPlayerStructures ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No")
                                + ChatColor.DARK_GRAY + "  Redstone: "
                                + (data.hasRedstone ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No")
                                + ChatColor.DARK_GRAY + "  Farms: "
                                + (data.hasFarmland ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                        sender.sendMessage("");

                        sender.sendMessage(ChatColor.GRAY + "  Entities");
                        sender.sendMessage(
                                ChatColor.DARK_GRAY + "    Mobs: " + ChatColor.WHITE + data.mobCount
                                        + ChatColor.DARK_GRAY + "  Passive: " + ChatColor.WHITE
                                        + data.passiveEntityCount + ChatColor.DARK_GRAY + "  Items: "
                                        + ChatColor.WHITE + data.itemCount + ChatColor.DARK_GRAY + "  Tiles: "
                                        + ChatColor.WHITE + data.tileEntityCount);
                        sender.sendMessage(ChatColor.DARK_GRAY + "    Density: " + ChatColor.WHITE
                                + df.format(data.entityDensity) + "/chunk");

                        if (!data.blockCategories.isEmpty()) {
                            sender.sendMessage("");
                            sender.sendMessage(ChatColor.GRAY + "  Block Types");
                            data.blockCategories
                                    .forEach((category, count) -> sender.sendMessage(ChatColor.DARK_GRAY + "    "
                                            + category + ": " + ChatColor.WHITE + count));
                        }

                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.DARK_GRAY
                                + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                    });
                });
            } else {
                sender.sendMessage(languageManager.getMessage("invalid-world",
                        Collections.singletonMap("world", args[0])));
            }
        }
    }

    /**
     * Prints the region optimizer's statistics for each world that is not blacklisted, reading
     * four values by key.
     */
    private void displayRegionInfo(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Region Statistics" + ChatColor.GRAY + " ---");

        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                Map<String, Object> stats = regionOptimizer.getRegionStatistics(world);
                sender.sendMessage(ChatColor.YELLOW + world.getName() + ":");
                sender.sendMessage(ChatColor.WHITE + "  Total Regions: " + stats.get("totalRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Active Regions: " + stats.get("activeRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Optimized Regions: " + stats.get("optimizedRegions"));
                sender.sendMessage(ChatColor.WHITE + "  High Activity: " + stats.get("highActivityRegions"));
            }
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Combines the metrics collector's counters, the prefetcher's statistics and live heap figures
     * into one report.
     */
    private void displayMetrics(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.getMessage("advanced-disabled"));
            return;
        }

        Map<String, Object> metrics = metricsCollector.getCurrentMetrics();
        Map<String, Object> prefetchStats = chunkPrefetcher.getPrefetchStatistics();

        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = getCurrentTps();
        Runtime runtime = Runtime.getRuntime();
        // All heap figures are in whole MB; used is allocated minus free, and the percentage below
        // is taken against the maximum heap.
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long totalMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        long usedMemory = totalMemory - freeMemory;

        sender.sendMessage(
                ChatColor.GRAY + "--- " + ChatColor.AQUA + "Advanced Metrics" + ChatColor.GRAY + " ---");

        sender.sendMessage(ChatColor.YELLOW + "Server Performance:");
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW : tps >= 15 ? ChatColor.GOLD
                : ChatColor.RED;
        sender.sendMessage(ChatColor.WHITE + "  TPS: " + tpsColor + df.format(tps) + "/20.0");
        sender.sendMessage(ChatColor.WHITE + "  Tick Time: " + df.format(tickTime) + "ms (target: 50ms)");
        sender.sendMessage(ChatColor.WHITE + "  Memory: " + usedMemory + "/" + maxMemory + " MB ("
                + df.format((usedMemory / (double) maxMemory) * 100) + "%)");

        sender.sendMessage(ChatColor.YELLOW + "Cache Performance:");
        // Only the presence of cache_hits is checked; the cache_misses entry is expected alongside
        // it.
        if (metrics.containsKey("cache_hits")) {
            Map<String, Object> cacheHits = (Map<String, Object>) metrics.get("cache_hits");
            Map<String, Object> cacheMisses = (Map<String, Object>) metrics.get("cache_misses");
            long hits = (Long) cacheHits.get("count");
            long misses = (Long) cacheMisses.get("count");
            // For 30 hits and 10 misses, 30 / 40 × 100 gives 75.0; zero of both gives 0 instead of
            // dividing by zero.
            double hitRate = hits + misses > 0 ? (double) hits / (hits + misses) * 100 : 0;

            sender.sendMessage(ChatColor.WHITE + "  Hits: " + hits + " | Misses: " + misses);
            sender.sendMessage(ChatColor.WHITE + "  Hit Rate: " + df.format(hitRate) + "%");
        } else {
            sender.sendMessage(ChatColor.GRAY + "  No cache data available yet");
        }

        sender.sendMessage(ChatColor.YELLOW + "Prefetch Statistics:");
        sender.sendMessage(ChatColor.WHITE + "  Total Prefetched: " + prefetchStats.get("totalPrefetched"));
        sender.sendMessage(ChatColor.WHITE + "  Cache Size: " + prefetchStats.get("cacheSize"));
        sender.sendMessage(ChatColor.WHITE + "  Tracked Players: " + prefetchStats.get("trackedPlayers"));
        // averageConfidence is a fraction, so 0.42 shows as 42 percent.
        sender.sendMessage(ChatColor.WHITE + "  Avg Confidence: "
                + df.format((Double) prefetchStats.get("averageConfidence") * 100) + "%");

        if (metrics.containsKey("optimization_runs")) {
            sender.sendMessage(ChatColor.YELLOW + "Optimization Stats:");
            Map<String, Object> optRuns = (Map<String, Object>) metrics.get("optimization_runs");
            sender.sendMessage(ChatColor.WHITE + "  Total Runs: " + optRuns.get("count"));
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Returns suggestions only to admins and only for the first argument, plus the second argument
     * of cmpregen start. Returning null lets Bukkit fall back to its default completion of player
     * names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            return null;
        }

        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("maintenance") && args.length == 1) {
            return Arrays.asList("on", "off", "auto", "status");
        }

        if (cmdName.equals("chunklang") && args.length == 1) {
            return new ArrayList<>(languageManager.getAvailableLanguages().keySet());
        }

        if (cmdName.equals("chunkanalyze") && args.length == 1) {
            return Bukkit.getWorlds().stream()
                    .map(World::getName)
                    .collect(java.util.stream.Collectors.toList());
        }

        if (cmdName.equals("cmfreeze") && args.length == 1) {
            return Arrays.asList("add", "remove", "list", "clear");
        }

        if (cmdName.equals("cmpregen")) {
            if (args.length == 1) {
                return Arrays.asList("start", "stop", "status", "resume");
            }
            // Both start forms are offered together: world names for start <world> <radius> and
            // sample radii for start <radius>.
            if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
                List<String> suggestions = new ArrayList<>(
                        Bukkit.getWorlds().stream().map(World::getName).collect(java.util.stream.Collectors.toList()));
                suggestions.addAll(Arrays.asList("5", "10", "25", "50"));
                return suggestions;
            }
        }

        return null;
    }

    /**
     * The dynamic radius shared by all players, before per-player overrides, permission tiers or
     * the adaptive modifier.
     */
    @Override
    public int getCurrentRadius() {
        return configManager.getDynamicRadius();
    }

    @Override
    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * API calls count as manual changes: they pass autoMode false and the console sender, so
     * turning maintenance off this way also sets manualOverride.
     */
    @Override
    public void setMaintenanceMode(boolean enabled) {
        setMaintenanceMode(enabled, Bukkit.getConsoleSender(), false);
    }

    /**
     * The value is stored as given; getEffectiveRadius returns it unchanged unless low-memory mode
     * is active.
     */
    @Override
    public void setPlayerRadius(Player player, int radius) {
        playerRadiusOverrides.put(player.getUniqueId(), radius);
    }

    /**
     * Same computation the plugin uses for preloading, so the result may differ from the override
     * set through setPlayerRadius.
     */
    @Override
    public int getPlayerRadius(Player player) {
        return getEffectiveRadius(player);
    }

    /**
     * Gathering is posted to the global scheduler and the future completes when that task runs, so
     * callers should not block the scheduler's thread waiting on it.
     */
    @Override
    public CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world) {
        CompletableFuture<PerformanceMonitor.WorldStatistics> future = new CompletableFuture<>();
        Scheduler.runGlobal(this, () -> {
            future.complete(performanceMonitor.gatherWorldStatistics(world));
        });
        return future;
    }

    @Override
    public Map<String, String> getPerformanceInfo() {
        return performanceMonitor.getPerformanceInfo();
    }

    /**
     * Passes 100 as the unload pass argument, twice what /optimizechunks uses, and returns before
     * the work runs.
     */
    @Override
    public void forceChunkOptimization() {
        Scheduler.runGlobal(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    smartUnloader.performSmartUnload(world, 100);
                }
            }
        });
    }

    @Override
    public void forceGarbageCollection() {
        memoryManager.forceGarbageCollection();
    }

    /**
     * Reloads only configuration and languages, unlike /chunkreload, which also rebuilds the cache
     * and reapplies thresholds and component settings.
     */
    @Override
    public void reloadConfiguration() {
        configManager.reload();
        languageManager.reloadLanguages();
    }

    @Override
    public int getLoadedChunksCount() {
        return performanceMonitor.getTotalLoadedChunks();
    }

    @Override
    public int getQueuedChunksCount() {
        return chunkCache.getQueueSize();
    }

    @Override
    public double getAverageTickTime() {
        return performanceMonitor.getAverageTickTime();
    }

    /**
     * Scaled to 0–100 for API callers, while the manager works in fractions.
     */
    @Override
    public double getMemoryUsagePercentage() {
        return memoryManager.getMemoryUsagePercentage() * 100;
    }

    public ConfigurationManager getConfigManager() {
        return configManager;
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public ChunkCache getChunkCache() {
        return chunkCache;
    }

    public boolean isManualOverride() {
        return manualOverride;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    /**
     * Null when advanced features are disabled; the same holds for getChunkAnalyzer and
     * getChunkPrefetcher.
     */
    public RegionOptimizer getRegionOptimizer() {
        return regionOptimizer;
    }

    public ChunkAnalyzer getChunkAnalyzer() {
        return chunkAnalyzer;
    }

    public WorldSettingsManager getWorldSettingsManager() {
        return worldSettingsManager;
    }

    public ChunkFreezer getChunkFreezer() {
        return chunkFreezer;
    }

    public ChunkVisualizer getChunkVisualizer() {
        return chunkVisualizer;
    }

    public SmartChunkUnloader getSmartUnloader() {
        return smartUnloader;
    }

    public PreloadGuard getPreloadGuard() {
        return preloadGuard;
    }

    public ChunkPreGen getChunkPreGen() {
        return chunkPreGen;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TpsThrottler getTpsThrottler() {
        return tpsThrottler;
    }

    public EntityLimiter getEntityLimiter() {
        return entityLimiter;
    }

    public ChunkCostTracker getCostTracker() {
        return costTracker;
    }

    public RegionTickMonitor getRegionTickMonitor() {
        return regionTickMonitor;
    }

    public MapOverlayManager getMapOverlay() {
        return mapOverlay;
    }

    /**
     * Null after onDisable; the teleport and portal preloaders below are null whenever advanced
     * features are disabled.
     */
    public PlayerAdaptiveLoader getAdaptiveLoader() {
        return adaptiveLoader;
    }

    public LoadPriorityQueue getLoadPriorityQueue() {
        return loadPriorityQueue;
    }

    /**
     * Declared here but set in initializeComponents before any use; field order has no effect on
     * initialisation.
     */
    private ChunkTicketManager ticketManager;

    public ChunkTicketManager getTicketManager() {
        return ticketManager;
    }

    private TeleportPreloader teleportPreloader;
    private PortalPreloader portalPreloader;
    private PlayerAdaptiveLoader adaptiveLoader;

    public TeleportPreloader getTeleportPreloader() {
        return teleportPreloader;
    }

    public PortalPreloader getPortalPreloader() {
        return portalPreloader;
    }

    public ChunkPrefetcher getChunkPrefetcher() {
        return chunkPrefetcher;
    }

    /**
     * Lists up to the 10 regions with the highest average milliseconds per tick, colored by load.
     */
    private void displayRegionTps(CommandSender sender) {
        if (regionTickMonitor == null || !regionTickMonitor.isEnabled()) {
            sender.sendMessage(ChatColor.YELLOW + "Region tick monitor is disabled.");
            return;
        }
        List<RegionTickMonitor.RegionStats> list = regionTickMonitor.getLaggiest(10);
        if (list.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No regions tracked yet.");
            return;
        }
        sender.sendMessage(ChatColor.AQUA + "Top " + list.size() + " regions by MSPT:");
        int i = 1;
        for (RegionTickMonitor.RegionStats s : list) {
            // Above 70 ms red, above 55 gold, above 45 yellow, else green; 50 ms is a full tick at
            // 20 TPS, so yellow starts just under that.
            String color = s.avgMspt > 70 ? "" + ChatColor.RED
                    : s.avgMspt > 55 ? "" + ChatColor.GOLD
                            : s.avgMspt > 45 ? "" + ChatColor.YELLOW : "" + ChatColor.GREEN;
            sender.sendMessage(ChatColor.GRAY + " #" + (i++) + " " + ChatColor.WHITE + s.worldName
                    + " r(" + s.regionX + "," + s.regionZ + ") " + color
                    + df.format(s.avgMspt) + " ms" + ChatColor.GRAY
                    + " (tps " + df.format(s.getTps()) + ")");
        }
    }

    /**
     * Without arguments shows whether the overlay is on and whether any map hook is available;
     * refresh, on and off act directly on the overlay.
     */
    private void handleMapCommand(CommandSender sender, String[] args) {
        if (mapOverlay == null) {
            sender.sendMessage(ChatColor.RED + "Map overlay not initialized.");
            return;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "Map overlay: "
                    + (mapOverlay.isEnabled() ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
            sender.sendMessage(ChatColor.GRAY + "Hooks active: "
                    + (mapOverlay.isAnyAvailable() ? ChatColor.GREEN + "yes" : ChatColor.YELLOW + "no"));
            sender.sendMessage(ChatColor.GRAY + "Usage: /cmmap <refresh|on|off>");
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "refresh" -> {
                mapOverlay.refresh();
                sender.sendMessage(ChatColor.GREEN + "Map overlay refreshed.");
            }
            case "on" -> {
                mapOverlay.setEnabled(true);
                sender.sendMessage(ChatColor.GREEN + "Map overlay enabled.");
            }
            case "off" -> {
                mapOverlay.setEnabled(false);
                sender.sendMessage(ChatColor.YELLOW + "Map overlay disabled.");
            }
            default -> sender.sendMessage(ChatColor.GRAY + "Usage: /cmmap <refresh|on|off>");
        }
    }

    /**
     * Text version of the top-chunks menu for the console: up to 10 entries, ranked from 1, each
     * filled from a placeholder map.
     */
    private void displayTopChunksConsole(CommandSender sender) {
        if (costTracker == null || !costTracker.isEnabled()) {
            sender.sendMessage(languageManager.getMessage("cmtop-empty"));
            return;
        }
        List<ChunkCostTracker.ChunkCost> top = costTracker.getTopChunks(10);
        if (top.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("cmtop-empty"));
            return;
        }
        sender.sendMessage(languageManager.getMessage("cmtop-header",
                Collections.singletonMap("count", String.valueOf(top.size()))));
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            Map<String, String> ph = new HashMap<>();
            ph.put("rank", String.valueOf(i + 1));
            ph.put("world", c.worldName);
            ph.put("x", String.valueOf(c.x));
            ph.put("z", String.valueOf(c.z));
            ph.put("cost", df.format(c.costScore));
            ph.put("entities", String.valueOf(c.entityCount));
            ph.put("tiles", String.valueOf(c.tileEntityCount));
            sender.sendMessage(languageManager.getMessage("cmtop-entry", ph));
        }
    }

    /**
     * False when the adaptive loader is absent, including after disable.
     */
    @Override
    public boolean isBedrockPlayer(Player player) {
        return adaptiveLoader != null && adaptiveLoader.isBedrockPlayer(player);
    }

    /**
     * Prefers the TPS reported by SparkBridge; a value of 0 or below means none is available. The
     * fallback derives TPS from the average tick time.
     */
    @Override
    public double getCurrentTps() {
        double sparkTps = cm.chunkManager.hooks.SparkBridge.getTps();
        if (sparkTps > 0)
            return sparkTps;
        // 1000 ms divided by the tick time, capped at 20: 62.5 ms gives 16.0 and 40 ms would give
        // 25, shown as 20. With no tick data yet (0 or below), 20.0 is assumed.
        double tickTime = performanceMonitor.getAverageTickTime();
        return tickTime <= 0 ? 20.0 : Math.min(20.0, 1000.0 / tickTime);
    }
}
