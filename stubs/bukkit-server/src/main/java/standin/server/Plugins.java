// Stand-in server: loads plug-ins by their plugin.yml, enables/disables them, registers commands and dispatches events.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipFile;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Plugins implements PluginManager {
    private final StandinServer server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>(); // in load order
    final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    Plugins(StandinServer server) { this.server = server; }

    /** Loads every plugins/*.jar through one shared class loader, ordered by depend/softdepend. */
    void loadJars(File folder) {
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) return;
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descs = new HashMap<>();
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                var entry = zip.getEntry("plugin.yml");
                if (entry == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                PluginDescriptionFile d = new PluginDescriptionFile(zip.getInputStream(entry));
                files.put(d.getName(), jar);
                descs.put(d.getName(), d);
                urls.add(jar.toURI().toURL());
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", e);
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        for (String name : order(descs)) load(descs.get(name), files.get(name), loader);
    }

    private List<String> order(Map<String, PluginDescriptionFile> descs) {
        List<String> out = new ArrayList<>();
        List<String> left = new ArrayList<>(descs.keySet());
        while (!left.isEmpty()) {
            String next = null;
            for (String n : left) {
                PluginDescriptionFile d = descs.get(n);
                List<String> before = new ArrayList<>(d.getDepend());
                before.addAll(d.getSoftDepend());
                if (before.stream().noneMatch(left::contains)) { next = n; break; }
            }
            if (next == null) next = left.get(0); // a cycle: load in file order
            left.remove(next);
            PluginDescriptionFile d = descs.get(next);
            List<String> missing = d.getDepend().stream().filter(dep -> !descs.containsKey(dep) && !plugins.containsKey(dep)).toList();
            if (missing.isEmpty()) out.add(next);
            else server.getLogger().severe("Could not load '" + d.getName() + "': Unknown/missing dependency plugins: " + missing);
        }
        return out;
    }

    /** Loads the plug-in named {@code name} from the plugin.yml files on the class path (tests). */
    public Plugin loadFromClassPath(String name) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        for (Enumeration<URL> e = cl.getResources("plugin.yml"); e.hasMoreElements(); ) {
            URL url = e.nextElement();
            PluginDescriptionFile d;
            try (InputStream in = url.openStream()) {
                d = new PluginDescriptionFile(in);
            }
            if (!d.getName().equals(name)) continue;
            String u = url.toString();
            String root = u.substring(0, u.length() - "plugin.yml".length());
            File file = root.startsWith("jar:") ? new File(new URL(root.substring(4, root.length() - 2)).toURI()) : new File(new URL(root).toURI());
            return load(d, file, cl);
        }
        throw new IllegalArgumentException("No plugin.yml named " + name + " on the class path");
    }

    @SuppressWarnings("unchecked")
    private Plugin load(PluginDescriptionFile d, File file, ClassLoader loader) {
        try {
            JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", org.bukkit.Server.class, PluginDescriptionFile.class, File.class, File.class, ClassLoader.class);
            init.setAccessible(true);
            init.invoke(p, server, d, new File(server.pluginsFolder(), d.getName()), file, loader);
            try (InputStream in = p.getResource("plugin.yml")) {
                Map<String, Object> yml = in == null ? null : new Yaml().load(in);
                // Only each permission's default is kept; children and descriptions are ignored,
                // whereas Bukkit registers full Permission objects.
                if (yml != null && yml.get("permissions") instanceof Map<?, ?> perms) {
                    perms.forEach((k, v) -> {
                        Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
                        if (def != null) permissionDefaults.put(k.toString(), def.toString().toLowerCase());
                    });
                }
            }
            plugins.put(d.getName(), p);
            server.getLogger().info("[" + d.getName() + "] Loading " + d.getFullName());
            p.onLoad();
            return p;
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Could not load plugin " + d.getFullName(), e);
            return null;
        }
    }

    /** A permission's plugin.yml default (true, false, op, not op); undeclared permissions default to op. */
    boolean permissionDefault(String perm, boolean op) {
        // Only these spellings are read, so any other value, such as yes or no, counts as op,
        // whereas Bukkit also accepts yes, on, no, off and similar.
        return switch (permissionDefaults.getOrDefault(perm, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    void enableAll() { for (Plugin p : new ArrayList<>(plugins.values())) enablePlugin(p); }

    void disableAll() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugins.put(plugin.getName(), plugin);
        for (Command c : PluginCommandYamlParser.parse(plugin)) {
            PluginCommand pc = (PluginCommand) c;
            String prefix = plugin.getName().toLowerCase() + ":";
            commands.put(prefix + pc.getName().toLowerCase(), pc);
            commands.putIfAbsent(pc.getName().toLowerCase(), pc);
            for (String a : pc.getAliases()) {
                commands.put(prefix + a.toLowerCase(), pc);
                commands.putIfAbsent(a.toLowerCase(), pc);
            }
        }
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        // No PluginEnableEvent is fired here, unlike Bukkit.
        setEnabled(plugin, true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        // No PluginDisableEvent is fired here, unlike Bukkit.
        setEnabled(plugin, false);
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        // Commands are removed on disable here; in Bukkit they stay registered and refuse to run
        // while their plug-in is disabled.
        commands.values().removeIf(c -> c.getPlugin() == plugin);
        for (SWorld w : server.worlds.values()) for (SChunk c : w.chunks.values()) c.tickets.remove(plugin);
    }

    private void setEnabled(Plugin plugin, boolean on) {
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(plugin, on);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            server.getLogger().log(Level.SEVERE, "Error occurred while " + (on ? "enabling " : "disabling ") + plugin.getDescription().getFullName(), cause);
            // A plug-in whose onEnable throws is disabled at once here, so its onDisable runs;
            // Bukkit only logs the error and leaves it enabled.
            if (on) disablePlugin(plugin);
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name.replace(' ', '_')); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** Registers each @EventHandler method with the HandlerList of its event class (found through getHandlerList). */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which refuses to register listeners for a disabled plug-in, no enabled
        // check is made here.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) if (!methods.contains(m)) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // A method marked @EventHandler with a wrong signature is skipped silently, whereas
            // Bukkit logs it as an invalid EventHandler method signature.
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            handlers(type).register(new RegisteredListener(listener, (l, ev) -> {
                if (!type.isInstance(ev)) return;
                try {
                    m.invoke(l, ev);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Exception e) {
                    throw new EventException(e);
                }
            }, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException with this message; this stub throws
        // IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }
}
