// Stand-in server: the start. java -jar bukkit-server-1.0.jar [serverDir] loads serverDir/plugins/*.jar, ticks in real time, reads console lines.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "run");
        CompletableFuture<StandinServer> started = new CompletableFuture<>();
        CompletableFuture<Void> stop = new CompletableFuture<>();
        Thread main = new Thread(() -> {
            StandinServer server;
            try {
                server = new StandinServer(dir);
                server.paced = true;
                server.getLogger().info("Starting stand-in server in " + dir.getAbsolutePath());
                server.loadPlugins();
                server.enablePlugins();
                server.getLogger().info("Done! Type a command, or stop.");
            } catch (Throwable t) {
                started.completeExceptionally(t);
                return;
            }
            started.complete(server);
            while (!stop.isDone()) server.tick();
            server.getLogger().info("Stopping the server");
            server.shutdown();
        }, "Server thread");
        main.start();
        StandinServer server = started.join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            if (l.equalsIgnoreCase("stop")) break;
            CompletableFuture<BooleanSupplier> ran = new CompletableFuture<>();
            server.post(() -> {
                try {
                    ran.complete(server.execute(l));
                } catch (Throwable t) {
                    server.getLogger().log(java.util.logging.Level.SEVERE, "Line failed: " + l, t);
                    ran.complete(null);
                }
            });
            // Blocks until the condition the line returned holds; a real console reads on without
            // waiting.
            BooleanSupplier done = ran.join();
            while (done != null && !done.getAsBoolean()) Thread.sleep(10);
        }
        stop.complete(null);
        main.join();
        System.exit(0);
    }
}
