// Stand-in for the Bukkit API (Spigot 1.20.4): the registered handlers of one event type.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] handlers = new RegisteredListener[0];
    private final List<RegisteredListener> list = new ArrayList<>();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        // Registering the same listener twice adds it twice in this stub, whereas Bukkit throws an
        // IllegalStateException for a listener already registered.
        list.add(listener);
        bake();
    }

    public synchronized void unregister(Listener listener) {
        if (list.removeIf(l -> l.getListener() == listener)) bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (list.removeIf(l -> l.getPlugin() == plugin)) bake();
    }

    public synchronized void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        handlers = sorted.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers; }

    public static void unregisterAll() {
        for (HandlerList h : ALL) synchronized (h) { h.list.clear(); h.bake(); }
    }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }

    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.unregister(listener); }
}
