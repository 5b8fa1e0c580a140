package cm.chunkManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

import standin.server.StandinServer;

/** Starts the stand-in server in-process (this thread is its main thread) with ChunkManager loaded from its plugin.yml. */
public final class TestServer implements AutoCloseable {
    private final StandinServer server;
    private final Path dir;
    private ChunkManager plugin;
    private int mark;

    private TestServer(StandinServer server, Path dir, ChunkManager plugin) {
        this.server = server;
        this.dir = dir;
        this.plugin = plugin;
    }

    public static TestServer start() {
        return start(Map.of());
    }

    /** {@code config} values are written to config.yml before enable; {@code otherPlugins} (plugin.yml names) load first. */
    public static TestServer start(Map<String, Object> config, String... otherPlugins) {
        System.setProperty("bstats.relocatecheck", "false");
        Path dir;
        StandinServer s;
        try {
            dir = Files.createTempDirectory("cm-server");
            s = new StandinServer(dir.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.echoMessages = false;
        s.echoLogs = Level.WARNING;
        s.awaitAsync = true;
        try {
            for (String name : otherPlugins) s.plugins().loadFromClassPath(name);
            ChunkManager p = (ChunkManager) s.plugins().loadFromClassPath("ChunkManager");
            if (!config.isEmpty()) {
                p.saveDefaultConfig();
                config.forEach(p.getConfig()::set);
                p.saveConfig();
            }
            s.enablePlugins();
            if (!p.isEnabled()) throw new IllegalStateException("ChunkManager did not enable, see the log above");
            return new TestServer(s, dir, p);
        } catch (Exception e) {
            s.shutdown();
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public StandinServer server() { return server; }
    public ChunkManager plugin() { return plugin; }
    public File dataFolder() { return plugin.getDataFolder(); }

    /** Exactly a console line: a host command or a plug-in command run by the console. */
    public void run(String line) { server.runLine(line); }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Lines received by {@code who} ("Alice", "console") since the last clear(), colour codes stripped. */
    public List<String> messages(String who) {
        List<String> all = server.lines(), out = new ArrayList<>();
        String prefix = "[" + who + "] ";
        for (String l : all.subList(Math.min(mark, all.size()), all.size())) if (l.startsWith(prefix)) out.add(l.substring(prefix.length()));
        return out;
    }

    public void clear() { mark = server.lines().size(); }

    /** Disables the plug-in and enables a fresh instance on the same folder. */
    public void restart() {
        restart(() -> {});
    }

    /** As restart(), running {@code whileStopped} in between (what a restarted server does without the plug-in). */
    public void restart(Runnable whileStopped) {
        server.plugins().disablePlugin(plugin);
        whileStopped.run();
        try {
            plugin = (ChunkManager) server.plugins().loadFromClassPath("ChunkManager");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.plugins().enablePlugin(plugin);
    }

    @Override
    public void close() {
        server.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
