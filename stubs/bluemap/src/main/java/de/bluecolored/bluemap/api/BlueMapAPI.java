// Stand-in for BlueMap's API entry point: worlds, and the static onEnable/onDisable callbacks fired when BlueMap
// (un)registers its API instance.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only worlds are offered here; BlueMap's own API class also exposes its maps, web app, render
 * manager and version.
 */
public abstract class BlueMapAPI {

    private static BlueMapAPI instance;
    private static final Set<Consumer<BlueMapAPI>> onEnableConsumers = new LinkedHashSet<>();
    private static final Set<Consumer<BlueMapAPI>> onDisableConsumers = new LinkedHashSet<>();

    public abstract Collection<BlueMapWorld> getWorlds();

    public abstract Optional<BlueMapWorld> getWorld(Object world);

    public static synchronized void onEnable(Consumer<BlueMapAPI> consumer) {
        onEnableConsumers.add(consumer);
        if (instance != null) consumer.accept(instance);
    }

    public static synchronized void onDisable(Consumer<BlueMapAPI> consumer) {
        onDisableConsumers.add(consumer);
    }

    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) return false;
        instance = api;
        notify(onEnableConsumers, api);
        return true;
    }

    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) return false;
        notify(onDisableConsumers, api);
        instance = null;
        return true;
    }

    private static void notify(Set<Consumer<BlueMapAPI>> consumers, BlueMapAPI api) {
        for (Consumer<BlueMapAPI> c : consumers) {
            try {
                c.accept(api);
            } catch (Throwable t) {
                Logger.getLogger("BlueMap").log(Level.WARNING, "BlueMapAPI listener failed", t);
            }
        }
    }
}
